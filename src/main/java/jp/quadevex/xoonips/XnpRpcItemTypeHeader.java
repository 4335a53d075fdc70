package jp.quadevex.xoonips;

import java.util.Map;

/**
 * The header of an item type (struct members <code>itemtype_id</code>, <code>name</code>).
 */
public class XnpRpcItemTypeHeader {
    private int id;
    private String name;

    XnpRpcItemTypeHeader(Map m) {
        id = XnpRpc.integer(m, "itemtype_id");
        name = XnpRpc.str(m, "name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
