/*
 * Wraps a space-separated keyword string into the keyword query XML that XooNIpsSession.search
 * sends, escaping it so that any input text gives well-formed XML. The constructor rejects null,
 * so getQueryXML reads keywords without a check; the sort options from XooNIpsQuery are not part
 * of this XML.
 */
package jp.quadevex.xoonips;

/**
 * Keyword query: <code>&lt;query type="keyword"&gt;words&lt;/query&gt;</code>. Every word must
 * occur in the item.
 */
public class XooNIpsKeywordQuery extends XooNIpsQuery {
    private String keywords;

    /**
     * @param keywords
     *            words separated by spaces
     * @exception XooNIpsException
     *                keywords is null
     */
    public XooNIpsKeywordQuery(String keywords) throws XooNIpsException {
        if (keywords == null) {
            throw new XooNIpsException("Error No Keywords");
        }
        this.keywords = keywords;
    }

    public String getQueryXML() {
        StringBuffer buf = new StringBuffer("<query type=\"keyword\">");
        // Each of the five XML special characters becomes its entity reference and every other
        // character is copied as is: a&b<c gives a&amp;b&lt;c, and an empty string gives an empty
        // query element.
        for (int i = 0; i < keywords.length(); i++) {
            char c = keywords.charAt(i);
            switch (c) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            case '\'':
                buf.append("&apos;");
                break;
            default:
                buf.append(c);
            }
        }
        buf.append("</query>");
        return buf.toString();
    }
}
