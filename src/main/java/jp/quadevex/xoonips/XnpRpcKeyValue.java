package jp.quadevex.xoonips;

import java.util.Map;

/**
 * A key/value pair of the XooNIps API (struct members <code>key</code>, <code>value</code>).
 * The value is always a string on the wire; an int is sent as its decimal string.
 */
public class XnpRpcKeyValue {
    private String key;
    private String value;

    /**
     * @param key
     *            key, e.g. a detail field name
     * @param value
     *            value
     */
    public XnpRpcKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @param key
     *            key, e.g. a detail field name
     * @param value
     *            value, kept as its decimal string
     */
    public XnpRpcKeyValue(String key, int value) {
        this(key, String.valueOf(value));
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the value read as a decimal number (preference values such as storage sizes may
     * exceed an int).
     * 
     * @exception NumberFormatException
     *                the value is not a number.
     */
    public long getIntValue() {
        return Long.parseLong(value.trim());
    }

    Map toStruct() {
        Map m = XnpRpc.newStruct();
        XnpRpc.put(m, "key", key);
        XnpRpc.put(m, "value", value);
        return m;
    }
}
