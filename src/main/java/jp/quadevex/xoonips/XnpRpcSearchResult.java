package jp.quadevex.xoonips;

import java.util.Map;

/**
 * A search result of the XooNIps API (struct members <code>item_id</code>, <code>matchfor</code>).
 */
public class XnpRpcSearchResult {
    private int itemid;
    private int matchFor;

    XnpRpcSearchResult(Map m) {
        itemid = XnpRpc.integer(m, "item_id");
        matchFor = XnpRpc.integer(m, "matchfor");
    }

    public int getItemid() {
        return itemid;
    }

    /**
     * @return where it was found: 1 item, 2 file, 3 both, 4 index
     * @see XooNIpsSearchResult#FOUND_IN_ITEM
     */
    public int getMatchFor() {
        return matchFor;
    }
}
