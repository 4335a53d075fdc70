package jp.quadevex.xoonips;

/**
 * Index query: <code>&lt;query type="index"&gt;index id&lt;/query&gt;</code>, the items of an
 * index.
 */
public class XooNIpsIndexQuery extends XooNIpsQuery {
    private XooNIpsIndex index;

    /**
     * @param index
     *            the index
     * @exception XooNIpsException
     *                index is null
     */
    public XooNIpsIndexQuery(XooNIpsIndex index) throws XooNIpsException {
        if (index == null) {
            throw new XooNIpsException("Error No Index");
        }
        this.index = index;
    }

    public String getQueryXML() {
        return "<query type=\"index\">" + index.getIndexNo() + "</query>";
    }
}
