package jp.quadevex.xoonips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An item of the XooNIps server: its basic fields (the constants of this class), the detail
 * fields of its item type, its indexes and related items.
 * 
 * Every field holds a list of string values. A DATE value is the number of seconds since
 * 1970-01-01 00:00:00 UTC. A FILE field holds {@link XooNIpsFile} objects and its values are
 * their file ids. An item read by {@link XooNIpsSession#getXooNIpsItem(int)} downloads its files
 * when they are asked for ({@link #getFiles(String)}, {@link #getDownloadedFile(String, int)},
 * {@link #getFile(String, int)}).
 * 
 * @see XooNIpsItemFactory
 * @see XooNIpsSession#putXooNIpsItem(XooNIpsItem, boolean)
 */
public class XooNIpsItem {
    /** titles */
    public static final String TITLES = "titles";
    /** keywords */
    public static final String KEYWORDS = "keywords";
    /** comment */
    public static final String COMMENT = "comment";
    /** external id (e.g. the model ID) */
    public static final String EXT_ID = "ext_id";
    /** language */
    public static final String LANG = "lang";
    /** URL of the item's page */
    public static final String URL = "url";
    /** user name of the owner */
    public static final String USERNAME = "username";
    /** registration date (DATE) */
    public static final String REGISTRATION_DATE = "registration_date";
    /** last update date (DATE) */
    public static final String LAST_UPDATE_DATE = "last_modified_date";
    /** creation date (DATE) */
    public static final String CREATION_DATE = "creation_date";

    private static final String[] BASIC_FIELDS = { TITLES, KEYWORDS, COMMENT, EXT_ID, LANG, URL, USERNAME, REGISTRATION_DATE, LAST_UPDATE_DATE, CREATION_DATE };

    private XooNIpsItemType itemType;
    private int itemID = -1;
    private int[] indexes = new int[0];
    private int[] relatedTos = new int[0];
    /** values of the fields that are not FILE fields */
    private Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    /** files of the FILE fields */
    private Map<String, List<XooNIpsFile>> files = new LinkedHashMap<String, List<XooNIpsFile>>();
    /** files removed from the FILE fields */
    private Map<String, List<XooNIpsFile>> removeFiles = new LinkedHashMap<String, List<XooNIpsFile>>();
    /** the session the files are downloaded with; null: none */
    private XooNIpsSession session;

    /**
     * An empty item of the type, not yet on the server (item id -1).
     * 
     * @param itemType
     *            item type
     */
    public XooNIpsItem(XooNIpsItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * @return the names of the basic fields, of the item type's fields, and of any other field
     *         that holds values
     */
    public String[] getFieldNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < BASIC_FIELDS.length; i++) {
            names.add(BASIC_FIELDS[i]);
        }
        XooNIpsItemType.Field[] fields = itemType.getFields();
        for (int i = 0; i < fields.length; i++) {
            names.add(fields[i].getName());
        }
        names.addAll(values.keySet());
        names.addAll(files.keySet());
        names.addAll(removeFiles.keySet());
        return names.toArray(new String[0]);
    }

    /**
     * @param fld
     *            field name
     * @return "STRING", "FILE" or "DATE"; a field the item type does not know is "STRING"
     */
    public String getFieldType(String fld) {
        if (fld.equals(REGISTRATION_DATE) || fld.equals(LAST_UPDATE_DATE) || fld.equals(CREATION_DATE)) {
            return "DATE";
        }
        XooNIpsItemType.Field f = itemType.getField(fld);
        if (f != null) {
            return f.getType();
        }
        return "STRING";
    }

    private boolean isFileField(String fld) {
        return getFieldType(fld).equals("FILE");
    }

    /** the list of a field, for reading; an empty list when the field has none */
    private static <T> List<T> read(Map<String, List<T>> map, String fld) {
        List<T> list = map.get(fld);
        return list == null ? Collections.<T>emptyList() : list;
    }

    /** the list of a field, for writing */
    private static <T> List<T> listOf(Map<String, List<T>> map, String fld) {
        List<T> list = map.get(fld);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(fld, list);
        }
        return list;
    }

    /**
     * @param fld
     *            field name
     * @return number of values (of files, for a FILE field)
     */
    public int getCount(String fld) {
        if (isFileField(fld)) {
            return read(files, fld).size();
        }
        return read(values, fld).size();
    }

    /**
     * @param fld
     *            field name
     * @return the values, an empty array when none; for a FILE field the file ids
     */
    public String[] getValues(String fld) {
        if (isFileField(fld)) {
            List<XooNIpsFile> list = read(files, fld);
            String[] ids = new String[list.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = String.valueOf(list.get(i).getFileID());
            }
            return ids;
        }
        return read(values, fld).toArray(new String[0]);
    }

    /**
     * @param fld
     *            field name
     * @return the first value, or null when none
     */
    public String getValue(String fld) {
        String[] v = getValues(fld);
        return v.length > 0 ? v[0] : null;
    }

    /**
     * Sets the value of a field, replacing its values. A null value empties the field. For a FILE
     * field the value is a file id; its former files are dropped (not removed from the server,
     * see {@link #removeFile}).
     * 
     * @param fld
     *            field name
     * @param value
     *            value
     */
    public void putValue(String fld, String value) {
        if (isFileField(fld)) {
            listOf(files, fld).clear();
        } else {
            listOf(values, fld).clear();
        }
        addValue(fld, value);
    }

    /**
     * Adds a value to a field. A null value is ignored. For a FILE field the value is a file id,
     * and a file of that id (downloaded when asked for) is added.
     * 
     * @param fld
     *            field name
     * @param value
     *            value
     */
    public void addValue(String fld, String value) {
        if (value == null) {
            return;
        }
        if (isFileField(fld)) {
            listOf(files, fld).add(new XooNIpsFile(Integer.parseInt(value.trim()), fld));
        } else {
            listOf(values, fld).add(value);
        }
    }

    /**
     * Sets a date as the value of a field (seconds since the epoch). A null date empties the
     * field.
     * 
     * @param fld
     *            field name
     * @param date
     *            date
     */
    public void putDateValue(String fld, Date date) {
        putValue(fld, date == null ? null : String.valueOf(date.getTime() / 1000));
    }

    /**
     * @param fld
     *            field name
     * @return the first value read as a date (seconds since the epoch), or null when none
     * @exception NumberFormatException
     *                the value is not a number
     */
    public Date getDateValue(String fld) {
        String v = getValue(fld);
        if (v == null) {
            return null;
        }
        return new Date(Long.parseLong(v.trim()) * 1000);
    }

    private void setValues(String fld, String[] v) {
        listOf(values, fld).clear();
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                addValue(fld, v[i]);
            }
        }
    }

    /**
     * Gets the files of a FILE field, downloading those not downloaded yet.
     * 
     * @param fld
     *            field name
     * @return the files
     * @exception XooNIpsException
     *                "Error Invalid File Data" when a file has no contents and cannot be
     *                downloaded, or an error of the server
     * @exception Exception
     *                通信中のエラー。
     */
    public XooNIpsFile[] getFiles(String fld) throws Exception, XooNIpsException {
        return getFiles(fld, true);
    }

    /**
     * Gets the files of a FILE field.
     * 
     * @param fld
     *            field name
     * @param download
     *            true to download the files not downloaded yet, false to return them as they are
     * @return the files
     * @exception XooNIpsException
     *                "Error Invalid File Data" when a file has no contents and cannot be
     *                downloaded, or an error of the server
     * @exception Exception
     *                通信中のエラー。
     */
    public XooNIpsFile[] getFiles(String fld, boolean download) throws Exception, XooNIpsException {
        XooNIpsFile[] list = read(files, fld).toArray(new XooNIpsFile[0]);
        if (download) {
            for (int i = 0; i < list.length; i++) {
                download(list[i]);
            }
        }
        return list;
    }

    private void download(XooNIpsFile file) throws Exception, XooNIpsException {
        if (file.getFile() != null) {
            return;
        }
        if (file.getFileID() == 0 || session == null) {
            throw new XooNIpsException("Error Invalid File Data");
        }
        session.downloadFile(file, true);
    }

    /**
     * Gets a file of a FILE field with its data, downloading it if not done yet.
     * 
     * @param fld
     *            field name
     * @param n
     *            number of the file in the field, from 0
     * @return the file
     * @exception XooNIpsException
     *                "Error Index Out of Bounds", "Error Invalid File Data", or an error of the
     *                server
     * @exception Exception
     *                通信中のエラー。
     */
    public XooNIpsFile getDownloadedFile(String fld, int n) throws Exception, XooNIpsException {
        List<XooNIpsFile> list = read(files, fld);
        if (n < 0 || n >= list.size()) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        XooNIpsFile file = list.get(n);
        download(file);
        return file;
    }

    /**
     * Gets the contents of a file of a FILE field, downloading it if not done yet.
     * 
     * @param fld
     *            field name
     * @param n
     *            number of the file in the field, from 0
     * @return file contents
     * @see #getDownloadedFile(String, int)
     */
    public byte[] getFile(String fld, int n) throws Exception, XooNIpsException {
        return getDownloadedFile(fld, n).getFile();
    }

    /**
     * Adds a file to a FILE field, e.g. a new one made by {@link XooNIpsFile#XooNIpsFile(byte[], String)}.
     * To replace a file, remove the old one and add the new one, or change the old one with
     * {@link XooNIpsFile#setFile}.
     * 
     * @param fld
     *            field name
     * @param file
     *            file
     */
    public void addFile(String fld, XooNIpsFile file) {
        file.assignFileTypeName(fld);
        listOf(files, fld).add(file);
    }

    /**
     * Removes a file from a FILE field. A file that is on the server is removed from it when the
     * item is updated.
     * 
     * @param fld
     *            field name
     * @param file
     *            one of the field's files
     */
    public void removeFile(String fld, XooNIpsFile file) {
        if (read(files, fld).remove(file) && file.getFileID() != 0) {
            listOf(removeFiles, fld).add(file);
        }
    }

    /**
     * @param fld
     *            field name
     * @return the files removed from the field
     */
    public XooNIpsFile[] getRemoveFiles(String fld) {
        return read(removeFiles, fld).toArray(new XooNIpsFile[0]);
    }

    /**
     * Sets the session the item's files are downloaded with; a file is fetched by its own id, so
     * the item id is not kept.
     */
    void setDownloadParameter(int itemid, XooNIpsSession session) {
        this.session = session;
    }

    /**
     * @return item id, -1 for an item not on the server
     */
    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public XooNIpsItemType getItemType() {
        return itemType;
    }

    public int getItemTypeID() {
        return itemType.getItemTypeID();
    }

    public String[] getTitles() {
        return getValues(TITLES);
    }

    public void setTitles(String[] titles) {
        setValues(TITLES, titles);
    }

    public String[] getKeywords() {
        return getValues(KEYWORDS);
    }

    public void setKeywords(String[] keywords) {
        setValues(KEYWORDS, keywords);
    }

    public String getComment() {
        return getValue(COMMENT);
    }

    public void setComment(String comment) {
        putValue(COMMENT, comment);
    }

    public String getExt_id() {
        return getValue(EXT_ID);
    }

    public void setExt_id(String ext_id) {
        putValue(EXT_ID, ext_id);
    }

    public String getLang() {
        return getValue(LANG);
    }

    public void setLang(String lang) {
        putValue(LANG, lang);
    }

    public String getUrl() {
        return getValue(URL);
    }

    public String getUsername() {
        return getValue(USERNAME);
    }

    public Date getRegistrationDate() {
        return getDateValue(REGISTRATION_DATE);
    }

    public Date getLastUpdateDate() {
        return getDateValue(LAST_UPDATE_DATE);
    }

    public Date getCreationDate() {
        return getDateValue(CREATION_DATE);
    }

    /**
     * @return ids of the indexes the item is in
     */
    public int[] getIndexes() {
        return indexes;
    }

    public void setIndexes(int[] indexes) {
        this.indexes = indexes;
    }

    /**
     * @return ids of the related items
     */
    public int[] getRelatedTos() {
        return relatedTos;
    }

    public void setRelatedTos(int[] relatedTos) {
        this.relatedTos = relatedTos;
    }
}
