package jp.quadevex.xoonips;

/**
 * Search result class.
 */
public class XooNIpsSearchResult {

    /**
	 * search in item
	 */
    public static final int FOUND_IN_ITEM = 1;
    /**
	 * search in file
	 */
    public static final int FOUND_IN_FILE = 2;
    /**
	 * search in both
	 */
    public static final int FOUND_IN_BOTH = 3;
    /**
	 * search in index
	 */
    public static final int FOUND_IN_INDEX = 4;

    private XooNIpsSession session;
    private XooNIpsQuery query;
    private XnpRpcSearchResult[] resultList;
    private int count;
    private int pageSize;

    /**
	 * construct object
	 * 
	 * @param query
	 *            query
	 * @param session
	 *            XooNIps session
	 * @param pageSize
	 *            page size
	 */
    XooNIpsSearchResult(XooNIpsQuery query, XooNIpsSession session, int pageSize) {
        this.query = query;
        this.session = session;
        this.pageSize = pageSize;
        // Initial capacity is one page; addResult enlarges the array as results arrive.
        this.resultList = new XnpRpcSearchResult[pageSize];
        this.count = 0;
    }

    /**
	 * add serach result
	 * 
	 * @param count
	 *            number of results to add from list
	 * @param list
	 *            XnpRpcSeachResult array
	 */
    public void addResult(int count, XnpRpcSearchResult[] list) {
        // Grows to the needed size plus two pages. With pageSize 10, count 8 and 5 added, the new
        // array has 33 slots. The >= test also grows on an exact fit. Only the first count entries
        // are copied.
        if (this.count + count >= this.resultList.length) {
            XnpRpcSearchResult[] alist = new XnpRpcSearchResult[this.count
                    + count + 2 * this.pageSize];
            for (int i = 0; i < this.count; i++) {
                alist[i] = this.resultList[i];
            }
            this.resultList = alist;
        }
        // Takes the first count entries of list, so list must hold at least that many.
        for (int i = 0; i < count; i++) {
            this.resultList[this.count] = list[i];
            this.count++;
        }
    }

    /**
	 * get XooNIpsQuery object
	 * 
	 * @return query
	 */
    public XooNIpsQuery getQuery() {
        return query;
    }

    /**
	 * search result total size
	 * 
	 * @return total size
	 */
    public int getCount() {
        return count;
    }

    /**
	 * get XooNIpsItem object
	 * 
	 * @param pos
	 *            index
	 * @return XooNIpsItem
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsItem getXooNIpsItem(int pos) throws Exception,
            XooNIpsException {
        // Valid positions are 0 to count - 1; slots beyond count may exist but are unset.
        if (pos < 0 || pos >= count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        return session.getXooNIpsItem(resultList[pos].getItemid());
    }

    /**
	 * get XooNIpsItem objects
	 * 
	 * @return XooNIpsItem array
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsItem[] getXooNIpsItem() throws Exception, XooNIpsException {
        return this.getXooNIpsItem(0, count);
    }

    /**
	 * get XooNIpsItem objects
	 * 
	 * @param start
	 *            search position
	 * @param size
	 *            data size
	 * @return XooNIpsItem array
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsItem[] getXooNIpsItem(int start, int size) throws Exception,
            XooNIpsException {
        // start + size may equal count; size 0 returns an empty array without calling the session.
        if (start < 0 || size < 0 || start + size > count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        XooNIpsItem[] list = new XooNIpsItem[size];
        for (int i = 0; i < size; i++) {
            // One session call per item; the ranged getXooNIpsSimpleItem batches its lookups
            // instead.
            list[i] = session.getXooNIpsItem(resultList[start + i].getItemid());
        }
        return list;
    }

    /**
	 * get XooNIpsSimpleItem object
	 * 
	 * @param pos
	 *            index
	 * @return XooNIpsSimpleItem
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsSimpleItem getXooNIpsSimpleItem(int pos) throws Exception,
            XooNIpsException {
        if (pos < 0 || pos >= count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        // Wraps the single id in an array to use the batch lookup with a count of 1.
        int p[] = new int[1];
        p[0] = resultList[pos].getItemid();
        XooNIpsSimpleItem[] list = session.getXooNIpsSimpleItems(p, 1);
        return list[0];
    }

    /**
	 * get XooNIpsSimpleItem objects
	 * 
	 * @return XooNIpsSimpleItem array
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsSimpleItem[] getXooNIpsSimpleItem() throws Exception,
            XooNIpsException {
        return this.getXooNIpsSimpleItem(0, count);
    }

    /**
	 * get XooNIpsSimpleItem objects
	 * 
	 * @param start
	 *            search position
	 * @param size
	 *            data size
	 * @return XooNIpsSimpleItem array
	 * @throws Exception
	 *             connection error
	 * @throws XooNIpsException
	 *             index is illegal
	 */
    public XooNIpsSimpleItem[] getXooNIpsSimpleItem(int start, int size)
            throws Exception, XooNIpsException {
        if (start < 0 || size < 0 || start + size > count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        XooNIpsSimpleItem[] list = new XooNIpsSimpleItem[size];
        XooNIpsSimpleItem[] work;
        int st, max, i, k;
        max = start + size;
        // Reused for every batch; only the first k slots are filled, and k is passed with it.
        int p[] = new int[pageSize];
        // Fetches simple items in batches of at most pageSize ids per session call, so pageSize
        // must be positive or st never advances. With start 5, size 23 and pageSize 10, the
        // batches hold 10, 10 and 3 ids.
        for (st = start; st < max; st += pageSize) {
            // get simple item
            k = (((st + pageSize) > max) ? (max - st) : pageSize);
            for (i = 0; i < k; i++) {
                p[i] = resultList[st + i].getItemid();
            }
            work = session.getXooNIpsSimpleItems(p, k);
            // copy
            for (i = 0; i < k; i++) {
                // st - start maps the result position to the slot in the returned array.
                list[st - start + i] = work[i];
            }
        }
        return list;
    }

    /**
	 * get found area
	 * 
	 * @param pos
	 *            index
	 * @return area (FOUND_IN_ITEM / FOUND_IN_FILE / FOUND_IN_BOTH)
	 * @throws XooNIpsException
	 *             bad index position
	 */
    public int getFoundIn(int pos) throws XooNIpsException {
        if (pos < 0 || pos >= count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        return resultList[pos].getMatchFor();
    }

    /**
	 * get found area
	 * 
	 * @return area (FOUND_IN_ITEM / FOUND_IN_FILE / FOUND_IN_BOTH / FOUND_IN_INDEX)
	 */
    public int[] getFoundIn() throws XooNIpsException {
        return this.getFoundIn(0, count);
    }

    /**
	 * get found area
	 * 
	 * @param start
	 *            search position
	 * @param size
	 *            data size
	 * @return area (FOUND_IN_ITEM / FOUND_IN_FILE / FOUND_IN_BOTH / FOUND_IN_INDEX)
	 * @throws XooNIpsException
	 *             bad index or size
	 */
    public int[] getFoundIn(int start, int size) throws XooNIpsException {
        if (start < 0 || size < 0 || start + size > count) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        int i;
        int list[] = new int[size];
        for (i = 0; i < size; i++) {
            list[i] = resultList[start + i].getMatchFor();
        }
        return list;
    }
}
