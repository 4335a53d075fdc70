package jp.quadevex.xoonips;

/**
 * Creates {@link XooNIpsItem} objects of an item type.
 */
public class XooNIpsItemFactory {
    private static XooNIpsItemFactory instance = new XooNIpsItemFactory();

    private XooNIpsItemFactory() {
    }

    /**
     * @return the factory
     */
    public static XooNIpsItemFactory instance() {
        return instance;
    }

    /**
     * Creates an empty item of the type, not yet on the server (item id -1).
     * 
     * @param type
     *            item type, e.g. one of {@link XooNIpsSession#getItemTypeList()}
     */
    public XooNIpsItem create(XooNIpsItemType type) {
        return new XooNIpsItem(type);
    }
}
