/*
 * Holds one item of the XooNIps XML-RPC API and converts it in both directions. The Map
 * constructor reads each struct member through the XnpRpc helpers, so a missing member becomes 0,
 * null or an empty array. toStruct builds the outgoing struct with XnpRpc.put, which leaves null
 * members out and turns int arrays into arrays of Integer. Arrays are kept by reference, not
 * copied, so an array changed through a getter is what toStruct later sends.
 */
package jp.quadevex.xoonips;

import java.util.Date;
import java.util.Map;

/**
 * An item of the XooNIps API (struct members <code>item_id</code>, <code>itemtype</code>,
 * <code>username</code>, <code>titles</code>, <code>keywords</code>, <code>comment</code>,
 * <code>ext_id</code>, <code>lang</code>, <code>url</code>, <code>indexes</code>,
 * <code>related_to</code>, <code>registration_date</code>, <code>last_modified_date</code>,
 * <code>creation_date</code>, <code>detail_field</code>).
 * 
 * @see XnpRpcItemFactory
 */
public class XnpRpcItem {
    /**
     * toStruct always sends the item id, 0 included, because the boxed value is never null.
     */
    private int id;
    private int itemType;
    private String username;
    private String[] titles;
    private String[] keywords;
    private String comment;
    private String ext_id;
    private String lang;
    private String url;
    private int[] indexes;
    private int[] related_to;
    private Date registration_date;
    private Date last_modified_date;
    private Date creation_date;
    private XnpRpcKeyValue[] detail_field;

    /**
     * Package-private, so only code in jp.quadevex.xoonips can build an item from separate values.
     */
    XnpRpcItem(int id, int itemType, String username, String[] titles, String[] keywords, String comment, String ext_id, String lang, String url, int[] indexes, int[] related_to, Date registration_date, Date last_modified_date, Date creation_date, XnpRpcKeyValue[] detail_field) {
        this.id = id;
        this.itemType = itemType;
        this.username = username;
        this.titles = titles;
        this.keywords = keywords;
        this.comment = comment;
        this.ext_id = ext_id;
        this.lang = lang;
        this.url = url;
        this.indexes = indexes;
        this.related_to = related_to;
        this.registration_date = registration_date;
        this.last_modified_date = last_modified_date;
        this.creation_date = creation_date;
        this.detail_field = detail_field;
    }

    /**
     * Reading and sending are not symmetric: absent titles, keywords, indexes, related_to and
     * detail_field read as empty arrays, so toStruct sends them back as empty arrays instead of
     * leaving them out, while an absent date reads as null and is left out. For example, a struct
     * without indexes gives int[0], which goes out as an empty array.
     */
    XnpRpcItem(Map m) {
        this(XnpRpc.integer(m, "item_id"), XnpRpc.integer(m, "itemtype"), XnpRpc.str(m, "username"), XnpRpc.strings(m, "titles"), XnpRpc.strings(m, "keywords"), XnpRpc.str(m, "comment"), XnpRpc.str(m, "ext_id"), XnpRpc.str(m, "lang"), XnpRpc.str(m, "url"), XnpRpc.ints(m, "indexes"), XnpRpc.ints(m, "related_to"), XnpRpc.date(m, "registration_date"), XnpRpc.date(m, "last_modified_date"), XnpRpc.date(m, "creation_date"), XnpRpc.keyValues(m.get("detail_field")));
    }

    Map toStruct() {
        Map m = XnpRpc.newStruct();
        XnpRpc.put(m, "item_id", Integer.valueOf(id));
        XnpRpc.put(m, "itemtype", Integer.valueOf(itemType));
        XnpRpc.put(m, "username", username);
        XnpRpc.put(m, "titles", titles);
        XnpRpc.put(m, "keywords", keywords);
        XnpRpc.put(m, "comment", comment);
        XnpRpc.put(m, "ext_id", ext_id);
        XnpRpc.put(m, "lang", lang);
        XnpRpc.put(m, "url", url);
        // put turns an int[] such as {3, 5} into an Object[] of Integer 3 and 5, so it goes out as
        // an array of integers.
        XnpRpc.put(m, "indexes", indexes);
        XnpRpc.put(m, "related_to", related_to);
        XnpRpc.put(m, "registration_date", registration_date);
        XnpRpc.put(m, "last_modified_date", last_modified_date);
        XnpRpc.put(m, "creation_date", creation_date);
        // detail_field is converted here rather than by put, which passes such values through
        // unchanged; each key/value becomes its own struct through its toStruct. It is null only
        // when the first constructor was given null.
        if (detail_field != null) {
            Object[] list = new Object[detail_field.length];
            for (int i = 0; i < detail_field.length; i++) {
                list[i] = detail_field[i].toStruct();
            }
            m.put("detail_field", list);
        }
        return m;
    }

    public int getId() {
        return id;
    }

    /**
     * @return item type id
     */
    public int getItemType() {
        return itemType;
    }

    public String getUsername() {
        return username;
    }

    public String[] getTitles() {
        return titles;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getComment() {
        return comment;
    }

    public String getExt_id() {
        return ext_id;
    }

    public String getLang() {
        return lang;
    }

    public String getUrl() {
        return url;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public int[] getRelated_to() {
        return related_to;
    }

    public Date getRegistration_date() {
        return registration_date;
    }

    public Date getLast_modified_date() {
        return last_modified_date;
    }

    public Date getCreation_date() {
        return creation_date;
    }

    /**
     * @return detail fields; a key is the item type's field name, e.g.
     *         <code>detail_field.model_data</code>
     */
    public XnpRpcKeyValue[] getDetail_field() {
        return detail_field;
    }
}
