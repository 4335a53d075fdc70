package jp.quadevex.xoonips;

import java.util.Map;

/**
 * An item type of the XooNIps API (struct members <code>itemtype_id</code>, <code>name</code>,
 * <code>title</code>, <code>description</code>, <code>mainfile</code>, <code>previewfile</code>,
 * <code>fields</code>).
 */
public class XnpRpcItemType {
    private int id;
    private String name;
    private String title;
    private String description;
    private String mainFile;
    private String previewFile;
    private XnpRpcField[] fields;

    XnpRpcItemType(Map m) {
        id = XnpRpc.integer(m, "itemtype_id");
        name = XnpRpc.str(m, "name");
        title = XnpRpc.str(m, "title");
        description = XnpRpc.str(m, "description");
        // "" stands for none, so a missing member reads as "" too.
        mainFile = XnpRpc.str(m, "mainfile");
        if (mainFile == null) {
            mainFile = "";
        }
        previewFile = XnpRpc.str(m, "previewfile");
        if (previewFile == null) {
            previewFile = "";
        }
        Object[] a = XnpRpc.array(m.get("fields"));
        fields = new XnpRpcField[a.length];
        for (int i = 0; i < a.length; i++) {
            fields[i] = new XnpRpcField(XnpRpc.struct(a[i]));
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return name of the main file field, "" when none
     */
    public String getMainFile() {
        return mainFile;
    }

    /**
     * @return name of the preview file field, "" when none
     */
    public String getPreviewFile() {
        return previewFile;
    }

    public XnpRpcField[] getFields() {
        return fields;
    }
}
