package jp.quadevex.xoonips;

import java.util.Map;

/**
 * An index of the XooNIps API (struct members <code>index_id</code>, <code>name</code>,
 * <code>parent</code>, <code>open_level</code>).
 */
public class XnpRpcIndex {
    private int id;
    private String name;
    private int parent;
    private String openLevel;

    XnpRpcIndex(Map m) {
        id = XnpRpc.integer(m, "index_id");
        name = XnpRpc.str(m, "name");
        parent = XnpRpc.integer(m, "parent");
        openLevel = XnpRpc.str(m, "open_level");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParent() {
        return parent;
    }

    /**
     * @return "public", "group" or "private"
     */
    public String getOpenLevel() {
        return openLevel;
    }
}
