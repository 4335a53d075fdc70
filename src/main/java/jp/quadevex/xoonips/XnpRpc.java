package jp.quadevex.xoonips;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * XML-RPC client of the XooNIps repository API (xoonipsapi.php).
 * 
 * Each method calls <code>XooNIps.&lt;method name&gt;</code> with its arguments in order and
 * converts the returned structs and arrays into the <code>XnpRpc*</code> value classes. A fault
 * of the server arrives as {@link XmlRpcException} whose <code>code</code> is the fault code and
 * whose message is the fault string.
 */
public class XnpRpc {
    private XmlRpcClient client;

    /**
     * Creates a client for the given API URL. No connection is opened here.
     * 
     * @param url
     *            URL of the XML-RPC API, e.g. http://xoonips.example.com/modules/xoonips/xoonipsapi.php
     */
    public XnpRpc(URL url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        client = new XmlRpcClient();
        client.setConfig(config);
    }

    /**
     * Calls XooNIps.&lt;method&gt; with the given arguments.
     */
    private Object call(String method, Object[] args) throws XmlRpcException {
        return client.execute("XooNIps." + method, args);
    }

    /**
     * Logs in. Empty (or null) user and password log in as guest.
     * 
     * @return session id
     */
    public String login(String user, String password) throws XmlRpcException {
        // XML-RPC has no null; a null credential is sent as "", the guest login.
        Object r = call("login", new Object[] { user == null ? "" : user, password == null ? "" : password });
        return r == null ? null : r.toString();
    }

    /**
     * Ends the session.
     */
    public void logout(String session) throws XmlRpcException {
        call("logout", new Object[] { session });
    }

    /**
     * Gets an item.
     * 
     * @param id
     *            item id or ext id
     * @param idType
     *            "item_id" or "ext_id"
     */
    public XnpRpcItem getItem(String session, String id, String idType) throws XmlRpcException {
        return new XnpRpcItem(struct(call("getItem", new Object[] { session, id, idType })));
    }

    /**
     * Gets a file with its contents, and its thumbnail when asked.
     */
    public XnpRpcFile getFile(String session, int fileId, boolean thumbnail) throws XmlRpcException {
        return new XnpRpcFile(struct(call("getFile", new Object[] { session, Integer.valueOf(fileId), Boolean.valueOf(thumbnail) })));
    }

    /**
     * Gets the simple items of the given ids.
     */
    public XnpRpcSimpleItem[] getSimpleItems(String session, String[] ids, String idType) throws XmlRpcException {
        Object[] a = array(call("getSimpleItems", new Object[] { session, ids, idType }));
        XnpRpcSimpleItem[] list = new XnpRpcSimpleItem[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = new XnpRpcSimpleItem(struct(a[i]));
        }
        return list;
    }

    /**
     * Gets the headers of every item type.
     */
    public XnpRpcItemTypeHeader[] getItemTypes(String session) throws XmlRpcException {
        Object[] a = array(call("getItemTypes", new Object[] { session }));
        XnpRpcItemTypeHeader[] list = new XnpRpcItemTypeHeader[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = new XnpRpcItemTypeHeader(struct(a[i]));
        }
        return list;
    }

    /**
     * Gets an item type with its fields.
     */
    public XnpRpcItemType getItemType(String session, int itemTypeId) throws XmlRpcException {
        return new XnpRpcItemType(struct(call("getItemType", new Object[] { session, Integer.valueOf(itemTypeId) })));
    }

    /**
     * Gets the root index of an open level ("public", "group", "private").
     */
    public XnpRpcIndex getRootIndex(String session, String openLevel) throws XmlRpcException {
        return new XnpRpcIndex(struct(call("getRootIndex", new Object[] { session, openLevel })));
    }

    /**
     * Gets the child indexes of an index.
     */
    public XnpRpcIndex[] getChildIndexes(String session, int indexId) throws XmlRpcException {
        Object[] a = array(call("getChildIndexes", new Object[] { session, Integer.valueOf(indexId) }));
        XnpRpcIndex[] list = new XnpRpcIndex[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = new XnpRpcIndex(struct(a[i]));
        }
        return list;
    }

    /**
     * Gets an index by its id.
     */
    public XnpRpcIndex getIndex(String session, int indexId) throws XmlRpcException {
        return new XnpRpcIndex(struct(call("getIndex", new Object[] { session, Integer.valueOf(indexId) })));
    }

    /**
     * Searches items.
     * 
     * @param query
     *            query XML
     * @param start
     *            first result
     * @param limit
     *            number of results, 0 for all
     * @param sortField
     *            sort field
     * @param sortDirection
     *            "asc" or "desc"
     */
    public XnpRpcSearchResult[] searchItem(String session, String query, int start, int limit, String sortField, String sortDirection) throws XmlRpcException {
        Object[] a = array(call("searchItem", new Object[] { session, query, Integer.valueOf(start), Integer.valueOf(limit), sortField, sortDirection }));
        XnpRpcSearchResult[] list = new XnpRpcSearchResult[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = new XnpRpcSearchResult(struct(a[i]));
        }
        return list;
    }

    /**
     * Registers a new item with its files. A file's id is the temporary number its detail value
     * names.
     * 
     * @return id of the new item
     */
    public int putItem(String session, XnpRpcItem item, XnpRpcFile[] files) throws XmlRpcException {
        Object[] f = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            f[i] = files[i].toStruct();
        }
        return toInt(call("putItem", new Object[] { session, item.toStruct(), f }));
    }

    /**
     * Updates an item.
     */
    public void updateItem(String session, XnpRpcItem item) throws XmlRpcException {
        call("updateItem", new Object[] { session, item.toStruct() });
    }

    /**
     * Uploads a file of an item: a file with id 0 is added, otherwise the file of that id is
     * replaced.
     */
    public void updateFile(String session, String itemId, String idType, String fieldName, XnpRpcFile file) throws XmlRpcException {
        call("updateFile", new Object[] { session, itemId, idType, fieldName, file.toStruct() });
    }

    /**
     * Removes a file.
     */
    public void removeFile(String session, int fileId) throws XmlRpcException {
        call("removeFile", new Object[] { session, Integer.valueOf(fileId) });
    }

    /**
     * Removes an item.
     */
    public void removeItem(String session, String id, String idType) throws XmlRpcException {
        call("removeItem", new Object[] { session, id, idType });
    }

    /**
     * Gets the preferences of the server as key/value pairs.
     */
    public XnpRpcKeyValue[] getPreference(String session) throws XmlRpcException {
        return keyValues(call("getPreference", new Object[] { session }));
    }

    // Helpers for reading and writing struct members. A missing member reads as null, 0, false
    // or an empty array.

    static Map struct(Object v) {
        return (Map) v;
    }

    static Object[] array(Object v) {
        if (v == null) {
            return new Object[0];
        }
        if (v instanceof Object[]) {
            return (Object[]) v;
        }
        if (v instanceof List) {
            return ((List) v).toArray();
        }
        return new Object[] { v };
    }

    static int toInt(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String && ((String) v).length() > 0) {
            return Integer.parseInt((String) v);
        }
        return 0;
    }

    static String str(Map m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    static int integer(Map m, String key) {
        return toInt(m.get(key));
    }

    static boolean bool(Map m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    static Date date(Map m, String key) {
        Object v = m.get(key);
        return (v instanceof Date) ? (Date) v : null;
    }

    static byte[] bytes(Map m, String key) {
        Object v = m.get(key);
        return (v instanceof byte[]) ? (byte[]) v : null;
    }

    static String[] strings(Map m, String key) {
        Object[] a = array(m.get(key));
        String[] list = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = a[i] == null ? null : a[i].toString();
        }
        return list;
    }

    static int[] ints(Map m, String key) {
        Object[] a = array(m.get(key));
        int[] list = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            list[i] = toInt(a[i]);
        }
        return list;
    }

    static XnpRpcKeyValue[] keyValues(Object v) {
        Object[] a = array(v);
        XnpRpcKeyValue[] list = new XnpRpcKeyValue[a.length];
        for (int i = 0; i < a.length; i++) {
            Map m = struct(a[i]);
            list[i] = new XnpRpcKeyValue(str(m, "key"), str(m, "value"));
        }
        return list;
    }

    /**
     * Puts a member into a struct being sent, leaving it out when the value is null. An int[]
     * is sent as an array of int.
     */
    static void put(Map m, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof int[]) {
            int[] a = (int[]) value;
            Object[] list = new Object[a.length];
            for (int i = 0; i < a.length; i++) {
                list[i] = Integer.valueOf(a[i]);
            }
            value = list;
        }
        m.put(key, value);
    }

    static Map newStruct() {
        return new HashMap();
    }
}
