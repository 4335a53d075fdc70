package jp.quadevex.xoonips;

/**
 * query factory
 */
public class XooNIpsQueryFactory {
	/**
	 * create simple query
	 * 
	 * @param keywords
	 *            keywords
	 * @param sortKey
	 *            sort key
	 * @param sortOrd
	 *            sort order
	 * @return XooNIpsQuery object
	 * @throws XooNIpsException
	 *             keywords is illegal
	 */
	public static XooNIpsQuery createSimpleQuery(String keywords,
			String sortKey, String sortOrd) throws XooNIpsException {
		// Any failure while building the keyword query or applying the sort option is rethrown as
		// XooNIpsException carrying only the message.
		try {
			XooNIpsQuery query = new XooNIpsKeywordQuery(keywords);
			query.setSortOption(sortKey, sortOrd);
			return query;
		} catch (Exception e) {
			throw new XooNIpsException(e.getMessage());
		}
	}

	/**
	 * create index query
	 * 
	 * @param index
	 *            XooNipsIndex object
	 * @param sortKey
	 *            sort key
	 * @param sortOrd
	 *            sort order
	 * @return XooNIpsQuery object
	 * @throws XooNIpsException
	 *             index is illegal
	 */
	public static XooNIpsQuery createIndexQuery(XooNIpsIndex index,
			String sortKey, String sortOrd) throws XooNIpsException {
		// Same rewrapping as the keyword query; the original exception type and cause are not
		// kept.
		try {
			XooNIpsQuery query = new XooNIpsIndexQuery(index);
			query.setSortOption(sortKey, sortOrd);
			return query;
		} catch (Exception e) {
			throw new XooNIpsException(e.getMessage());
		}
	}

}
