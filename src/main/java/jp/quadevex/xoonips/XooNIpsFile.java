package jp.quadevex.xoonips;

/**
 * A file of an item, held in a FILE field of {@link XooNIpsItem}.
 * 
 * A file read from the server has its id and is filled (contents, name, caption, MIME type,
 * thumbnail) when it is downloaded through the item. A new file has id 0 and its contents.
 * Changing the contents or the caption marks the file changed, so that
 * {@link XooNIpsSession#putXooNIpsItem} uploads it.
 */
public class XooNIpsFile {
    private int fileID;
    private String fileTypeName;
    private String fileName;
    private String caption;
    private String mimeType;
    private byte[] contents;
    private byte[] thumbnail;
    private boolean changed;

    /**
     * A new file, not yet on the server (id 0).
     * 
     * @param contents
     *            file contents
     * @param fileName
     *            file name
     */
    public XooNIpsFile(byte[] contents, String fileName) {
        this.fileID = 0;
        this.contents = contents;
        this.fileName = fileName;
        this.changed = true;
    }

    /**
     * A file on the server, not yet downloaded.
     */
    XooNIpsFile(int fileID, String fileTypeName) {
        this.fileID = fileID;
        this.fileTypeName = fileTypeName;
        this.changed = false;
    }

    /**
     * @return file id, 0 for a new file
     */
    public int getFileID() {
        return fileID;
    }

    /**
     * @return name of the field the file belongs to
     */
    public String getFileTypeName() {
        return fileTypeName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCaption() {
        return caption;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return file contents, null when not downloaded
     */
    public byte[] getFile() {
        return contents;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * @return true when the contents or the caption were changed since the file was read
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Replaces the contents and the file name; the file is uploaded when its item is updated.
     * 
     * @param contents
     *            file contents
     * @param fileName
     *            file name
     */
    public void setFile(byte[] contents, String fileName) {
        assignFile(contents, fileName);
        changed = true;
    }

    /**
     * Replaces the caption; the file is uploaded when its item is updated.
     * 
     * @param caption
     *            caption
     */
    public void setCaption(String caption) {
        assignCaption(caption);
        changed = true;
    }

    // The assign methods fill the file with what the server holds; they do not mark it changed.

    void assignFile(byte[] contents, String fileName) {
        this.contents = contents;
        this.fileName = fileName;
    }

    void assignCaption(String caption) {
        this.caption = caption;
    }

    void assignMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void assignFileTypeName(String fileTypeName) {
        this.fileTypeName = fileTypeName;
    }
}
