package jp.quadevex.xoonips;

/**
 * An index of the XooNIps server. Its sub-indexes are read through the session it came from.
 * 
 * @see XooNIpsSession#getRootIndex(String)
 * @see XooNIpsSession#getIndex(int)
 */
public class XooNIpsIndex {
    private XooNIpsSession session;
    private int indexNo;
    private String name;
    private int parent;
    private String openLevel;

    XooNIpsIndex(XooNIpsSession session, int indexNo, String name, int parent, String openLevel) {
        this.session = session;
        this.indexNo = indexNo;
        this.name = name;
        this.parent = parent;
        this.openLevel = openLevel;
    }

    /**
     * @return index number (index_id)
     */
    public int getIndexNo() {
        return indexNo;
    }

    /**
     * @return name of the index
     */
    public String getName() {
        return name;
    }

    /**
     * @return number of the parent index, -1 for a root index
     */
    public int getParent() {
        return parent;
    }

    /**
     * @return "public", "group" or "private"
     */
    public String getOpenLevel() {
        return openLevel;
    }

    /**
     * Gets the sub-indexes of this index.
     * 
     * @return sub-indexes
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public XooNIpsIndex[] getSubIndex() throws XooNIpsException, Exception {
        return session.getSubIndex(this);
    }
}
