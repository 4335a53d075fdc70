package jp.quadevex.xoonips;

/**
 * Creates {@link XooNIpsItemType} objects.
 */
public class XooNIpsItemTypeFactory {
    private static XooNIpsItemTypeFactory instance = new XooNIpsItemTypeFactory();

    private XooNIpsItemTypeFactory() {
    }

    /**
     * @return the factory
     */
    public static XooNIpsItemTypeFactory instance() {
        return instance;
    }

    /**
     * Creates an item type. Every type is a plain {@link XooNIpsItemType}, so the declared
     * ClassNotFoundException (no class for the type) does not occur.
     */
    public XooNIpsItemType create(int id, String name, String title, String description) throws ClassNotFoundException {
        return new XooNIpsItemType(id, name, title, description);
    }
}
