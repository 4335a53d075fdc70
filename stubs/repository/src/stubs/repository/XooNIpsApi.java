/*
 * Stand-in for the repository server (the XooNIps site of the Dynamic Brain Platform), written for
 * tests and local runs: the XML-RPC methods of /modules/xoonips/xoonipsapi.php.
 */
package stubs.repository;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.w3c.dom.Element;

import stubs.repository.Repository.Field;
import stubs.repository.Repository.Index;
import stubs.repository.Repository.Item;
import stubs.repository.Repository.ItemType;
import stubs.repository.Repository.StoredFile;

/**
 * The methods <code>XooNIps.&lt;name&gt;</code> of the repository's XML-RPC API, with its
 * sessions. Faults: 101 unknown or timed-out session, 102 bad user or password, 103 not allowed
 * for a guest, 104 no such item, 105 no such file, 106 no such index or item type, 100 a query
 * that cannot be read. A method that returns nothing returns the int 0.
 */
class XooNIpsApi implements XmlRpcHandlerMapping {
    private static final String PREFIX = "XooNIps.";
    private static final Integer NOTHING = Integer.valueOf(0);

    private final Repository repository;
    private final long sessionTimeoutMillis;
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    XooNIpsApi(Repository repository, long sessionTimeoutMillis) {
        this.repository = repository;
        this.sessionTimeoutMillis = sessionTimeoutMillis;
    }

    /** A logged-in session; the user is "" for a guest. */
    private static class Session {
        String user;
        long lastUse;
    }

    @Override
    public XmlRpcHandler getHandler(String name) throws XmlRpcNoSuchHandlerException {
        if (!name.startsWith(PREFIX)) {
            throw new XmlRpcNoSuchHandlerException("No such method: " + name);
        }
        final String method = name.substring(PREFIX.length());
        return request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            synchronized (repository) {
                return call(method, params);
            }
        };
    }

    private Object call(String method, Object[] p) throws XmlRpcException {
        switch (method) {
            case "login":
                return login(str(p, 0), str(p, 1));
            case "logout":
                session(p);
                sessions.remove(str(p, 0));
                return NOTHING;
            case "getItem":
                session(p);
                return itemStruct(item(str(p, 1), str(p, 2)));
            case "getFile":
                session(p);
                return fileStruct(file(intOf(arg(p, 1))));
            case "getSimpleItems":
                return getSimpleItems(p);
            case "getItemTypes":
                session(p);
                return new Object[] { struct("itemtype_id", repository.modelType.id, "name", repository.modelType.name) };
            case "getItemType":
                session(p);
                return itemTypeStruct(intOf(arg(p, 1)));
            case "getRootIndex":
                session(p);
                return getRootIndex(str(p, 1));
            case "getChildIndexes":
                return getChildIndexes(p);
            case "getIndex":
                session(p);
                return indexStruct(index(intOf(arg(p, 1))));
            case "searchItem":
                return searchItem(p);
            case "putItem":
                return putItem(p);
            case "updateItem":
                return updateItem(p);
            case "updateFile":
                return updateFile(p);
            case "removeFile":
                user(p);
                file(intOf(arg(p, 1)));
                repository.removeFile(intOf(arg(p, 1)));
                return NOTHING;
            case "removeItem":
                return removeItem(p);
            case "getPreference":
                return getPreference(p);
            default:
                throw new XmlRpcNoSuchHandlerException("No such method: " + PREFIX + method);
        }
    }

    // ---------------------------------------------------------------- sessions

    private String login(String user, String password) throws XmlRpcException {
        if (!(user.isEmpty() && password.isEmpty())) {
            String known = repository.users.get(user);
            if (known == null || !known.equals(password)) {
                throw new XmlRpcException(102, "Error Invalid Username or Password");
            }
        }
        Session s = new Session();
        s.user = user;
        s.lastUse = System.currentTimeMillis();
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, s);
        return id;
    }

    /**
     * The session named by the first argument, refreshed; fault 101 when it is unknown or has
     * been idle too long.
     */
    private Session session(Object[] p) throws XmlRpcException {
        String id = str(p, 0);
        Session s = sessions.get(id);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUse > sessionTimeoutMillis) {
            sessions.remove(id);
            s = null;
        }
        if (s == null) {
            throw new XmlRpcException(101, "Error Invalid Session");
        }
        s.lastUse = now;
        return s;
    }

    /**
     * The user of the session; fault 103 for a guest.
     */
    private String user(Object[] p) throws XmlRpcException {
        Session s = session(p);
        if (s.user.isEmpty()) {
            throw new XmlRpcException(103, "Error Access Forbidden for Guest");
        }
        return s.user;
    }

    // ---------------------------------------------------------------- lookups

    private Item item(String id, String idType) throws XmlRpcException {
        Item item = repository.findItem(id, idType);
        if (item == null) {
            throw new XmlRpcException(104, "Error No Such Item: " + id);
        }
        return item;
    }

    private StoredFile file(int id) throws XmlRpcException {
        StoredFile f = repository.files.get(id);
        if (f == null) {
            throw new XmlRpcException(105, "Error No Such File: " + id);
        }
        return f;
    }

    private Index index(int id) throws XmlRpcException {
        Index index = repository.indexes.get(id);
        if (index == null) {
            throw new XmlRpcException(106, "Error No Such Index: " + id);
        }
        return index;
    }

    // ---------------------------------------------------------------- methods

    private Object getSimpleItems(Object[] p) throws XmlRpcException {
        session(p);
        String idType = str(p, 2);
        List<Object> list = new ArrayList<Object>();
        for (Object id : array(arg(p, 1))) {
            Item item = repository.findItem(String.valueOf(id), idType);
            if (item == null) {
                continue;
            }
            String text = item.extId + ", " + item.detail(Repository.CREATOR) + ": "
                    + item.detail(Repository.DESCRIPTION);
            if (text.length() > 100) {
                text = text.substring(0, 97) + "...";
            }
            list.add(struct("item_id", item.id, "itemtype", item.itemType, "titles", item.titles.toArray(),
                    "text", text));
        }
        return list.toArray();
    }

    private Object itemTypeStruct(int id) throws XmlRpcException {
        ItemType type = repository.itemType(id);
        if (type == null) {
            throw new XmlRpcException(106, "Error No Such Item Type: " + id);
        }
        List<Object> fields = new ArrayList<Object>();
        for (Field f : type.fields) {
            fields.add(struct("name", f.name, "display_name", f.displayName, "type", f.type,
                    "multiple", f.multiple, "readonly", f.readonly, "required", f.required,
                    "options", new Object[0], "option_display_names", new Object[0]));
        }
        return struct("itemtype_id", type.id, "name", type.name, "title", type.title,
                "description", type.description, "mainfile", type.mainFile, "previewfile", type.previewFile,
                "fields", fields.toArray());
    }

    private Object getRootIndex(String openLevel) throws XmlRpcException {
        for (Index index : repository.indexes.values()) {
            if (index.parent == 1 && index.openLevel.equals(openLevel)) {
                return indexStruct(index);
            }
        }
        throw new XmlRpcException(106, "Error No Such Index: " + openLevel);
    }

    private Object getChildIndexes(Object[] p) throws XmlRpcException {
        session(p);
        Index parent = index(intOf(arg(p, 1)));
        List<Object> list = new ArrayList<Object>();
        for (Index index : repository.indexes.values()) {
            if (index.parent == parent.id) {
                list.add(indexStruct(index));
            }
        }
        return list.toArray();
    }

    private Object searchItem(Object[] p) throws XmlRpcException {
        session(p);
        String query = str(p, 1);
        int start = Math.max(0, intOf(arg(p, 2)));
        int limit = intOf(arg(p, 3));
        String sortField = p.length > 4 ? str(p, 4) : "title";
        boolean desc = p.length > 5 && "desc".equalsIgnoreCase(str(p, 5));

        String type;
        String text;
        try {
            Element q = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            type = q.getAttribute("type");
            text = q.getTextContent();
        } catch (Exception ex) {
            throw new XmlRpcException(100, "Error Bad Query: " + ex.getMessage());
        }
        Map<Item, Integer> found = new HashMap<Item, Integer>();
        if (type.equals("keyword")) {
            List<String> words = Repository.words(text);
            for (Item item : repository.items.values()) {
                int matchfor = (Repository.containsAll(repository.itemText(item), words) ? 1 : 0)
                        | (Repository.containsAll(repository.fileText(item), words) ? 2 : 0);
                if (matchfor != 0) {
                    found.put(item, matchfor);
                }
            }
        } else if (type.equals("index")) {
            Index index;
            try {
                index = index(Integer.parseInt(text.trim()));
            } catch (NumberFormatException ex) {
                throw new XmlRpcException(106, "Error No Such Index: " + text);
            }
            for (Item item : repository.items.values()) {
                if (item.indexes.contains(index.id)) {
                    found.put(item, 4);
                }
            }
        } else {
            throw new XmlRpcException(100, "Error Bad Query: type " + type);
        }
        List<Item> sorted = new ArrayList<Item>(found.keySet());
        sorted.sort(Repository.order(sortField));
        if (desc) {
            Collections.reverse(sorted);
        }
        List<Object> list = new ArrayList<Object>();
        for (int i = start; i < sorted.size() && (limit <= 0 || i < start + limit); i++) {
            Item item = sorted.get(i);
            list.add(struct("item_id", item.id, "matchfor", found.get(item)));
        }
        return list.toArray();
    }

    private Object putItem(Object[] p) throws XmlRpcException {
        String user = user(p);
        Map<?, ?> m = struct(arg(p, 1));
        Item item = new Item();
        item.id = repository.newItemId();
        item.owner = user;
        item.itemType = m.containsKey("itemtype") ? intOf(m.get("itemtype")) : repository.modelType.id;
        if (repository.itemType(item.itemType) == null) {
            throw new XmlRpcException(106, "Error No Such Item Type: " + item.itemType);
        }
        Date now = new Date();
        item.registrationDate = now;
        item.lastModifiedDate = now;
        item.creationDate = now;
        readItem(m, item);

        // The files carry temporary ids that the item's file field values name: give them real
        // ids and rewrite those values.
        List<String> fileFields = repository.fileFields(item);
        Map<String, String> newIds = new HashMap<String, String>();
        List<StoredFile> added = new ArrayList<StoredFile>();
        for (Object o : array(p.length > 2 ? p[2] : null)) {
            Map<?, ?> fm = struct(o);
            StoredFile f = new StoredFile();
            f.id = repository.newFileId();
            readFile(fm, f);
            newIds.put(String.valueOf(intOf(fm.get("file_id"))), String.valueOf(f.id));
            added.add(f);
        }
        for (String field : fileFields) {
            List<String> values = item.values(field);
            for (int i = 0; i < values.size(); i++) {
                String real = newIds.get(values.get(i).trim());
                if (real != null) {
                    values.set(i, real);
                }
            }
        }
        for (StoredFile f : added) {
            repository.files.put(f.id, f);
            // A file no value names goes to the field it says it belongs to.
            String id = String.valueOf(f.id);
            if (f.fileType != null && !item.values(f.fileType).contains(id)) {
                item.add(f.fileType, id);
            }
        }
        repository.items.put(item.id, item);
        return item.id;
    }

    private Object updateItem(Object[] p) throws XmlRpcException {
        user(p);
        Map<?, ?> m = struct(arg(p, 1));
        Item item = item(String.valueOf(intOf(m.get("item_id"))), "item_id");
        readItem(m, item);
        item.lastModifiedDate = new Date();
        return NOTHING;
    }

    private Object updateFile(Object[] p) throws XmlRpcException {
        user(p);
        Item item = item(str(p, 1), str(p, 2));
        String field = str(p, 3);
        Map<?, ?> fm = struct(arg(p, 4));
        int id = intOf(fm.get("file_id"));
        StoredFile f;
        if (id == 0) {
            f = new StoredFile();
            f.id = repository.newFileId();
        } else {
            f = file(id);
        }
        readFile(fm, f);
        f.fileType = field;
        repository.files.put(f.id, f);
        if (!item.values(field).contains(String.valueOf(f.id))) {
            item.add(field, String.valueOf(f.id));
        }
        item.lastModifiedDate = new Date();
        return NOTHING;
    }

    private Object removeItem(Object[] p) throws XmlRpcException {
        user(p);
        Item item = item(str(p, 1), str(p, 2));
        for (StoredFile f : repository.filesOf(item)) {
            repository.files.remove(f.id);
        }
        repository.items.remove(item.id);
        return NOTHING;
    }

    private Object getPreference(Object[] p) throws XmlRpcException {
        String user = user(p);
        long number = 0;
        long storage = 0;
        for (Item item : repository.items.values()) {
            if (item.owner.equals(user)) {
                number++;
                for (StoredFile f : repository.filesOf(item)) {
                    storage += f.contents.length;
                }
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (String key : new String[] { "private_item_number_limit", "private_item_storage_limit",
                "maximum_filesize", "version" }) {
            list.add(struct("key", key, "value", repository.preferences.getProperty(key, "0").trim()));
        }
        list.add(struct("key", "private_item_number", "value", String.valueOf(number)));
        list.add(struct("key", "private_item_storage", "value", String.valueOf(storage)));
        return list.toArray();
    }

    // ---------------------------------------------------------------- structs

    /**
     * Copies the members of an item struct the client sent into the item; a member left out
     * keeps the item's value. The detail values replace all of the item's details.
     */
    private void readItem(Map<?, ?> m, Item item) throws XmlRpcException {
        if (m.containsKey("titles")) {
            item.titles = strings(m.get("titles"));
        }
        if (m.containsKey("keywords")) {
            item.keywords = strings(m.get("keywords"));
        }
        if (m.containsKey("comment")) {
            item.comment = String.valueOf(m.get("comment"));
        }
        if (m.containsKey("ext_id")) {
            item.extId = String.valueOf(m.get("ext_id"));
        }
        if (m.containsKey("lang")) {
            item.lang = String.valueOf(m.get("lang"));
        }
        if (m.containsKey("url")) {
            item.url = String.valueOf(m.get("url"));
        }
        if (m.containsKey("indexes")) {
            item.indexes = ints(m.get("indexes"));
        }
        if (m.containsKey("related_to")) {
            item.relatedTo = ints(m.get("related_to"));
        }
        if (m.get("creation_date") instanceof Date) {
            item.creationDate = (Date) m.get("creation_date");
        }
        if (m.containsKey("detail_field")) {
            item.details.clear();
            for (Object o : array(m.get("detail_field"))) {
                Map<?, ?> kv = struct(o);
                if (kv.get("key") != null && kv.get("value") != null) {
                    item.add(String.valueOf(kv.get("key")), String.valueOf(kv.get("value")));
                }
            }
        }
    }

    /**
     * Copies a file struct the client sent (name, caption, type, contents) into the file.
     */
    private static void readFile(Map<?, ?> fm, StoredFile f) {
        if (fm.get("file_type") != null) {
            f.fileType = String.valueOf(fm.get("file_type"));
        }
        if (fm.get("originalname") != null) {
            f.originalName = String.valueOf(fm.get("originalname"));
        }
        if (f.originalName == null) {
            f.originalName = "file" + f.id;
        }
        Object caption = fm.get("caption");
        f.caption = caption != null ? String.valueOf(caption) : f.caption != null ? f.caption : "";
        Object mimetype = fm.get("mimetype");
        f.mimetype = mimetype != null && !String.valueOf(mimetype).isEmpty() ? String.valueOf(mimetype)
                : Repository.mimetypeOf(f.originalName);
        Object contents = fm.get("contents");
        if (contents instanceof byte[]) {
            f.contents = (byte[]) contents;
        } else if (contents != null) {
            f.contents = String.valueOf(contents).getBytes(StandardCharsets.UTF_8);
        }
        if (f.contents == null) {
            f.contents = new byte[0];
        }
    }

    private Map<String, Object> itemStruct(Item item) {
        List<Object> details = new ArrayList<Object>();
        for (Map.Entry<String, List<String>> e : item.details.entrySet()) {
            for (String v : e.getValue()) {
                details.add(struct("key", e.getKey(), "value", v));
            }
        }
        Map<String, Object> m = struct("item_id", item.id, "itemtype", item.itemType, "username", item.owner,
                "titles", item.titles.toArray(), "keywords", item.keywords.toArray(), "comment", item.comment,
                "ext_id", item.extId, "lang", item.lang, "url", item.url, "indexes", item.indexes.toArray(),
                "related_to", item.relatedTo.toArray(), "detail_field", details.toArray(),
                "registration_date", item.registrationDate, "last_modified_date", item.lastModifiedDate,
                "creation_date", item.creationDate);
        return m;
    }

    private static Map<String, Object> fileStruct(StoredFile f) {
        return struct("file_id", f.id, "file_type", f.fileType, "originalname", f.originalName,
                "size", f.contents.length, "mimetype", f.mimetype, "caption", f.caption, "contents", f.contents);
    }

    private static Map<String, Object> indexStruct(Index index) {
        return struct("index_id", index.id, "name", index.name, "parent", index.parent,
                "open_level", index.openLevel);
    }

    /**
     * A struct of key, value, key, value...; null values are left out (XML-RPC has no null).
     */
    private static Map<String, Object> struct(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                m.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- argument reading

    private static Object arg(Object[] p, int i) throws XmlRpcException {
        if (i >= p.length) {
            throw new XmlRpcException(0, "Error Missing Argument " + (i + 1));
        }
        return p[i];
    }

    private static String str(Object[] p, int i) throws XmlRpcException {
        Object v = arg(p, i);
        return v == null ? "" : String.valueOf(v);
    }

    /** An int sent as int or as a decimal string; anything else is 0. */
    private static int intOf(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Repository.number(v == null ? null : String.valueOf(v), 0);
    }

    private static Map<?, ?> struct(Object v) throws XmlRpcException {
        if (v instanceof Map) {
            return (Map<?, ?>) v;
        }
        throw new XmlRpcException(0, "Error Struct Expected");
    }

    /** An array sent as array (or a lone value as an array of one). */
    private static Object[] array(Object v) {
        if (v == null) {
            return new Object[0];
        }
        if (v instanceof Object[]) {
            return (Object[]) v;
        }
        if (v instanceof List) {
            return ((List<?>) v).toArray();
        }
        return new Object[] { v };
    }

    private static List<String> strings(Object v) {
        List<String> list = new ArrayList<String>();
        for (Object o : array(v)) {
            list.add(String.valueOf(o));
        }
        return list;
    }

    private static List<Integer> ints(Object v) {
        List<Integer> list = new ArrayList<Integer>();
        for (Object o : array(v)) {
            list.add(intOf(o));
        }
        return list;
    }
}
