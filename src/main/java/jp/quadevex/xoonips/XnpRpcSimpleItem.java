package jp.quadevex.xoonips;

import java.util.Map;

/**
 * A simple item of the XooNIps API (struct members <code>item_id</code>, <code>itemtype</code>,
 * <code>titles</code>, <code>text</code>).
 */
public class XnpRpcSimpleItem {
    private int id;
    private int itemType;
    private String[] title;
    private String text;

    XnpRpcSimpleItem(Map m) {
        id = XnpRpc.integer(m, "item_id");
        itemType = XnpRpc.integer(m, "itemtype");
        title = XnpRpc.strings(m, "titles");
        text = XnpRpc.str(m, "text");
    }

    public int getId() {
        return id;
    }

    /**
     * @return item type id
     */
    public int getItemType() {
        return itemType;
    }

    /**
     * @return titles
     */
    public String[] getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
