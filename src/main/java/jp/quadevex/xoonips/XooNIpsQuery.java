package jp.quadevex.xoonips;

/**
 * A query given to {@link XooNIpsSession#search}.
 * 
 * @see XooNIpsQueryFactory
 */
public abstract class XooNIpsQuery {
    private String sortField;
    private String sortDirection;

    /**
     * Sets the sort order of the results. A null field or direction leaves the server's default
     * (title, ascending).
     * 
     * @param key
     *            sort field, e.g. "title"
     * @param ord
     *            "asc" or "desc"
     */
    public void setSortOption(String key, String ord) {
        this.sortField = key;
        this.sortDirection = ord;
    }

    /**
     * @return sort field, or null
     */
    public String getSortField() {
        return sortField;
    }

    /**
     * @return sort direction, or null
     */
    public String getSortDirection() {
        return sortDirection;
    }

    /**
     * @return the query XML sent to the server
     */
    public abstract String getQueryXML();
}
