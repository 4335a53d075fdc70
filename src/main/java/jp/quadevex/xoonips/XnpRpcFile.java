package jp.quadevex.xoonips;

import java.util.Map;

/**
 * A file of the XooNIps API (struct members <code>file_id</code>, <code>file_type</code>,
 * <code>originalname</code>, <code>size</code>, <code>mimetype</code>, <code>caption</code>,
 * <code>thumbnail</code>, <code>contents</code>).
 */
public class XnpRpcFile {
    private int id;
    private String fileType;
    private String originalname;
    private int size;
    private String mimetype;
    private String caption;
    private byte[] thumbnail;
    private byte[] contents;

    /**
     * @param id
     *            file id (0 for a new file; in putItem the temporary number the detail value names)
     * @param fileType
     *            name of the field the file belongs to
     * @param originalname
     *            file name
     * @param size
     *            size in bytes
     * @param mimetype
     *            MIME type
     * @param caption
     *            caption
     * @param thumbnail
     *            thumbnail image, or null
     * @param contents
     *            file contents
     */
    public XnpRpcFile(int id, String fileType, String originalname, int size, String mimetype, String caption, byte[] thumbnail, byte[] contents) {
        this.id = id;
        this.fileType = fileType;
        this.originalname = originalname;
        this.size = size;
        this.mimetype = mimetype;
        this.caption = caption;
        this.thumbnail = thumbnail;
        this.contents = contents;
    }

    XnpRpcFile(Map m) {
        this(XnpRpc.integer(m, "file_id"), XnpRpc.str(m, "file_type"), XnpRpc.str(m, "originalname"), XnpRpc.integer(m, "size"), XnpRpc.str(m, "mimetype"), XnpRpc.str(m, "caption"), XnpRpc.bytes(m, "thumbnail"), XnpRpc.bytes(m, "contents"));
    }

    Map toStruct() {
        Map m = XnpRpc.newStruct();
        XnpRpc.put(m, "file_id", Integer.valueOf(id));
        XnpRpc.put(m, "file_type", fileType);
        XnpRpc.put(m, "originalname", originalname);
        XnpRpc.put(m, "size", Integer.valueOf(size));
        XnpRpc.put(m, "mimetype", mimetype);
        XnpRpc.put(m, "caption", caption);
        XnpRpc.put(m, "thumbnail", thumbnail);
        XnpRpc.put(m, "contents", contents);
        return m;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileType() {
        return fileType;
    }

    public String getOriginalname() {
        return originalname;
    }

    public int getSize() {
        return size;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getCaption() {
        return caption;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public byte[] getContents() {
        return contents;
    }
}
