package jp.quadevex.xoonips;

import java.util.Date;

/**
 * Builds the {@link XnpRpcItem} sent to the server by putItem and updateItem.
 */
public class XnpRpcItemFactory {
    private static XnpRpcItemFactory instance = new XnpRpcItemFactory();

    private XnpRpcItemFactory() {
    }

    /**
     * @return the factory
     */
    public static XnpRpcItemFactory instance() {
        return instance;
    }

    /**
     * Creates an item to update an existing one. The type name is not sent; the struct names
     * the item type by its id.
     */
    public XnpRpcItem create(String typeName, int itemId, int itemTypeId, String username, String[] titles, String[] keywords, String comment, String extId, Date lastModifiedDate, Date registrationDate, Date creationDate, String lang, String url, int[] indexes, int[] relatedTo, XnpRpcKeyValue[] detailField) {
        return new XnpRpcItem(itemId, itemTypeId, username, titles, keywords, comment, extId, lang, url, indexes, relatedTo, registrationDate, lastModifiedDate, creationDate, detailField);
    }

    /**
     * Creates an item to register. Its id is 0 until the server assigns one. The type name is
     * not sent.
     */
    public XnpRpcItem create(String typeName, int itemTypeId, String[] titles, String[] keywords, String comment, String extId, Date creationDate, String lang, int[] indexes, int[] relatedTo, XnpRpcKeyValue[] detailField) {
        return new XnpRpcItem(0, itemTypeId, null, titles, keywords, comment, extId, lang, null, indexes, relatedTo, null, null, creationDate, detailField);
    }
}
