/*
 * Wraps an XML-RPC connection to a XooNIps server behind a session token that it gets by logging
 * in, and turns the wire-level index, item, type and file objects into the public XooNIps classes.
 * Nearly every server call runs in a loop of at most two attempts: on failure,
 * reconnectIfSessionTimeout either rethrows or logs in again with the stored credentials, and the
 * loop then repeats the call. Item type descriptions are cached per session in typeMap, so each
 * type id is fetched once. close() marks the session invalid, and from then on a timed-out call is
 * rethrown instead of triggering a new login.
 */
package jp.quadevex.xoonips;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

/**
 * XooNIpsServer に接続するためのセッションクラスです。
 * 
 * XooNIpsSession は {@link XnpRpc}を隠蔽し、意識すること無く
 * 機能を利用できるようにします。また、XooNIpsSessionは{@link XooNIpsItem},
 * {@link XooNIpsIndex}を返します。 {@link XooNIpsItem}, {@link XooNIpsIndex}を組み合わせて
 * XooNIps サーバー上の情報を自由に操作することが出来ます。
 * 
 * @see XooNIpsIndex
 * @see XooNIpsItem
 */
public class XooNIpsSession {
    /**
     * Token returned by login; every call through port passes it and reconnectIfSessionTimeout
     * replaces it.
     */
    private String session;
    /**
     * Cleared by close() and during a relogin attempt; while false, reconnectIfSessionTimeout
     * rethrows instead of logging in again.
     */
    private boolean isSessionValid;
    /**
     * Credentials kept so an expired session can be renewed without the caller; both are empty
     * strings for a guest session.
     */
    private String lastUserid;
    private String lastPassword;
    /**
     * Low-level XML-RPC client created once per session and shared by every method here.
     */
    private XnpRpc port;
    /**
     * Cache of XooNIpsItemType keyed by Integer type id, filled lazily by getItemTypeInformation.
     */
    private Map typeMap;

    public static Map getSiteInfomation(URL url) throws IOException {
        return null;
    }

    /**
     * 指定されたユーザー名とパスワードでログインし、 セッションを開始します。
     * 
     * @param site
     *            XooNIps が動作しているURL、例えば http://XooNIps.example.com/
     * @param userid
     *            XooNIps サイトで登録されているユーザid。
     * @param password
     *            XooNIps サイトで登録されているユーザパスワード。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public XooNIpsSession(URL site, String userid, String password) throws XooNIpsException, Exception {
        // Empty credentials are rejected before any network call; guest access goes through the
        // one-argument constructor instead.
        if ((userid == null) || (userid.equals(""))) {
            throw new XooNIpsException("Error No User Name");
        }
        if ((password == null) || (password.equals(""))) {
            throw new XooNIpsException("Error No Password");
        }
        // Only XmlRpcException is converted to a XooNIpsException here; other failures from
        // creating the client or logging in propagate unchanged.
        try {
            port = new XnpRpc(site);
            session = port.login(userid, password);
        } catch (XmlRpcException e) {
            throw XooNIpsException.extractXooNIpsServerError(e);
        }
        // The state is set only after login succeeds, so a failed constructor never yields a
        // half-initialised session.
        isSessionValid = true;
        lastUserid = userid;
        lastPassword = password;
        typeMap = new TreeMap();
    }

    /**
     * ゲストユーザーでログインし、セッションを開始します。
     * 
     * @param site
     *            XooNIps が動作しているURL。例えば http://XooNIps.example.com/
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public XooNIpsSession(URL site) throws XooNIpsException, Exception {

        // Logs in with empty credentials, which are also stored below so a timed-out guest session
        // reconnects as guest again.
        try {
            port = new XnpRpc(site);
            session = port.login("", "");
        } catch (XmlRpcException e) {
            throw XooNIpsException.extractXooNIpsServerError(e);
        }
        isSessionValid = true;
        lastUserid = "";
        lastPassword = "";
        typeMap = new TreeMap();
    }

    /**
     * Decides whether a failed call may be retried: it returns normally only when the error
     * carries exactly one message with code 101 and a new login succeeds. In every other case,
     * including a session already closed, it throws, which ends the caller's retry loop. The
     * caller then repeats the call using the refreshed session token.
     */
    private void reconnectIfSessionTimeout(Exception e) throws XooNIpsException, Exception {
        XooNIpsException e1 = XooNIpsException.extractXooNIpsServerError(e);
        if (!isSessionValid) {
            throw e1;
        }
        if (e1.countMessage() == 1 && e1.getCode(0) == 101) {
            // session timeout and reconnect
            isSessionValid = false;
            try {
                session = port.login(lastUserid, lastPassword);
                isSessionValid = true;
            } catch (Exception e2) {
                throw XooNIpsException.extractXooNIpsServerError(e2);
            }
        } else {
            throw e1;
        }
    }

    /**
     * セッションを終了させます。 この後でどのようなリクエストを発行しても正しく処理されません。
     */
    public void close() {
        // The flag is cleared before logout, so the session counts as closed even if logout fails.
        // Logout errors are only printed, never thrown, and a single code-101 error is silently
        // ignored.
        try {
            isSessionValid = false;
            port.logout(session);
        } catch (Exception e) {
            try {
                XooNIpsException e2 = XooNIpsException.extractXooNIpsServerError(e);
                if (e2.countMessage() != 1) {
                    e2.printStackTrace();
                    return;
                }
                if (e2.getCode(0) != 101) {
                    e2.printStackTrace();
                }
            } catch (Exception e3) {
                // If the error cannot be converted, the original exception is printed instead.
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a wire index to the public form, reporting a parent id of 1 as -1; for example a
     * wire parent of 1 becomes -1 while a parent of 7 stays 7.
     */
    private XooNIpsIndex xnpRpcIndex2XooNIpsIndex(XnpRpcIndex ind) {
        int parent = ind.getParent();
        if (parent == 1) {
            parent = -1;
        }
        return new XooNIpsIndex(this, ind.getId(), ind.getName(), parent, ind.getOpenLevel());
    }

    /**
     * ルートインデックスを取得します。
     * 
     * @return ルートインデックス
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * @see XooNIpsIndex
     */
    public XooNIpsIndex getRootIndex(String openLevel) throws XooNIpsException, Exception {
        XnpRpcIndex ind = null;
        int retry;

        // Same two-attempt retry pattern as the other calls: a successful call breaks out,
        // otherwise a reconnect may allow one more try.
        for (retry = 0; retry < 2; retry++) {
            try {
                ind = port.getRootIndex(session, openLevel);
                break;
            } catch (Exception e1) {
                reconnectIfSessionTimeout(e1);
            }
        }
        return xnpRpcIndex2XooNIpsIndex(ind);
    }

    /**
     * サブインデックスのリストを取得します。
     * 
     * @return 指定されたインデックスに属するサブインデックスの配列です。
     * @param index
     *            調べるインデックス
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsIndex
     */
    public XooNIpsIndex[] getSubIndex(XooNIpsIndex index) throws XooNIpsException, Exception {
        return getSubIndex(index.getIndexNo());
    }

    /**
     * サブインデックスのリストを取得します。
     * 
     * @param index
     *            調べるINDEXのID xooNips_index の index_id
     * @return 指定されたインデックスに属するサブインデックスの配列です。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsIndex
     */
    public XooNIpsIndex[] getSubIndex(int index) throws XooNIpsException, Exception {
        XnpRpcIndex[] ind = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                ind = port.getChildIndexes(session, index);
                break;
            } catch (Exception e1) {
                reconnectIfSessionTimeout(e1);
            }
        }
        // Each child returned by the server is converted one-to-one, keeping the server's order.
        XooNIpsIndex[] list = new XooNIpsIndex[ind.length];

        for (int i = 0; i < ind.length; i++) {
            list[i] = xnpRpcIndex2XooNIpsIndex(ind[i]);
        }
        return list;
    }

    /**
     * インデックス番号からインデックスクラスの参照を返します
     * 
     * @param indexNo
     *            インデックス番号
     * @return {@link XooNIpsIndex}
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public XooNIpsIndex getIndex(int indexNo) throws XooNIpsException, Exception {
        XnpRpcIndex ind = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                ind = port.getIndex(session, indexNo);
                break;
            } catch (Exception e1) {
                reconnectIfSessionTimeout(e1);
            }
        }
        return xnpRpcIndex2XooNIpsIndex(ind);
    }

    /**
     * XooNIpsクエリーを行います。
     * 
     * @param query
     *            XooNIpsクエリー。
     * @return XooNIpsクエリーに合致した結果を持つXooNIpsSearchResult
     */
    public XooNIpsSearchResult search(XooNIpsQuery query) throws Exception, XooNIpsException {
        XnpRpcSearchResult[] r = null;
        int retry;
        String field = query.getSortField();
        String direction = query.getSortDirection();
        // Missing sort settings default to ascending by title, so the server always receives a
        // field and a direction.
        if (field == null) {
            field = "title";
        }
        if (direction == null) {
            direction = "asc";
        }
        for (retry = 0; retry < 2; retry++) {
            try {
                // Both numeric arguments are passed as 0 for every search.
                r = port.searchItem(session, query.getQueryXML(), 0, 0, field, direction);
                break;
            } catch (Exception e) {
                reconnectIfSessionTimeout(e);
            }
        }
        // The result object is built here and given every hit from this single call, r.length of
        // them.
        XooNIpsSearchResult result = new XooNIpsSearchResult(query, this, 50);
        result.addResult(r.length, r);
        return result;
    }

    /**
     * Fills the caller's XooNIpsFile in place with the contents, name, caption, MIME type and type
     * name from the server, and returns that same object.
     */
    XooNIpsFile downloadFile(XooNIpsFile file, boolean get_thumb) throws Exception, XooNIpsException {
        XnpRpcFile f = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                f = port.getFile(session, file.getFileID(), get_thumb);
                break;
            } catch (Exception e) {
                reconnectIfSessionTimeout(e);
            }
        }
        file.assignFile(f.getContents(), f.getOriginalname());
        file.assignCaption(f.getCaption());
        file.assignMimeType(f.getMimetype());
        file.assignFileTypeName(f.getFileType());
        // A thumbnail is stored only when the server sent one, so an earlier thumbnail on the
        // object is kept otherwise.
        if (f.getThumbnail() != null) {
            file.setThumbnail(f.getThumbnail());
        }
        return file;
    }

    /**
     * 登録可能なアイテムタイプのリストを取得します。
     * 
     * @return 登録可能なアイテムタイプのリスト。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsItemType
     * @see XooNIpsItem
     */
    public XooNIpsItemType[] getItemTypeList() throws Exception, XooNIpsException {
        XnpRpcItemTypeHeader[] l = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                l = port.getItemTypes(session);
                break;
            } catch (Exception e1) {
                reconnectIfSessionTimeout(e1);
            }
        }
        // The server sends only type headers, and each id is then resolved to a full type through
        // the per-session cache.
        XooNIpsItemType[] list = new XooNIpsItemType[l.length];

        for (int i = 0; i < l.length; i++) {
            list[i] = getItemTypeInformation(l[i].getId());
        }
        return list;
    }

    /**
     * Fetches and builds a type only on a cache miss, then always answers from typeMap.
     */
    XooNIpsItemType getItemTypeInformation(int typeid) throws Exception, XooNIpsException {
        if (!typeMap.containsKey(new Integer(typeid))) {
            XnpRpcItemType dt = null;
            int retry;

            for (retry = 0; retry < 2; retry++) {
                try {
                    dt = port.getItemType(session, typeid);
                    break;
                } catch (Exception e) {
                    reconnectIfSessionTimeout(e);
                }
            }
            XooNIpsItemType type;
            XooNIpsItemTypeFactory factory = XooNIpsItemTypeFactory.instance();

            // The factory may supply a type-specific subclass; when it throws
            // ClassNotFoundException, a generic XooNIpsItemType is used instead.
            try {
                type = factory.create(dt.getId(), dt.getName(), dt.getTitle(), dt.getDescription());
            } catch (ClassNotFoundException e) {
                type = new XooNIpsItemType(dt.getId(), dt.getName(), dt.getTitle(), dt.getDescription());
            }

            XnpRpcField[] fields = dt.getFields();

            for (int i = 0; i < fields.length; i++) {
                String field_type;

                // Server field types are translated to this library's names: "string" to STRING,
                // "int" to FILE, "calendar" to DATE. Any other type throws, which aborts the
                // build, and nothing is cached for that id.
                if (fields[i].getType().equals("string")) {
                    field_type = "STRING";
                } else if (fields[i].getType().equals("int")) {
                    field_type = "FILE";
                } else if (fields[i].getType().equals("calendar")) {
                    field_type = "DATE";
                } else {
                    throw new XooNIpsException("unknown data type:" + fields[i].getType());
                }

                type.addField(fields[i].getName(), fields[i].getDisplayName(), field_type, fields[i].isMultiple(), fields[i].isReadonly(), fields[i].isRequired(), fields[i].hasOptions(), fields[i].getOptions(), fields[i].getOptionDisplayNames());
            }
            // Main and preview file fields are set only when the server gave a non-empty name.
            if (dt.getMainFile().length() > 0) {
                type.setMainFileField(dt.getMainFile());
            }
            if (dt.getPreviewFile().length() > 0) {
                type.setPreviewField(dt.getPreviewFile());
            }
            // Stored under the id the built type reports, which the lookup below expects to match
            // typeid.
            typeMap.put(new Integer(type.getItemTypeID()), type);
        }
        return (XooNIpsItemType) typeMap.get(new Integer(typeid));
    }

    /**
     * Pairs a wire file with the item field it belongs to, along with flags telling putXooNIpsItem
     * whether to upload it, re-upload it or delete it.
     */
    private class XnpRpcFileHolder {
        String field;
        XnpRpcFile file;
        boolean isNew;
        boolean isModified;
        boolean isRemove;

        XnpRpcFileHolder(String field, XnpRpcFile file, boolean isNew,
                boolean isChanged, boolean isRemove) {
            this.field = field;
            this.file = file;
            this.isNew = isNew;
            this.isModified = isChanged;
            this.isRemove = isRemove;
        }
    }

    /**
     * Copies id, type name, file name, caption and data into a wire file, and fills the remaining
     * constructor slots with 0, an empty string and null.
     */
    private XnpRpcFile copyFromXooNIpsFile(XooNIpsFile file) {
        return new XnpRpcFile(file.getFileID(), file.getFileTypeName(), file
                .getFileName(), 0, "", file.getCaption(), null, file.getFile());
    }

    /**
     * 指定されたアイテムデータをサーバに登録・更新します。
     * 
     * @param item
     *            登録・更新するアイテム。
     * @param update
     *            既存のアイテムを更新する場合は true、新規に登録する場合は false。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsItem
     */
    public void putXooNIpsItem(XooNIpsItem item, boolean update) throws Exception, XooNIpsException {
        List list = new ArrayList();
        List existFileList = new ArrayList();
        List removeFileList = new ArrayList();
        String[] fields = item.getFieldNames();
        // When the item already has an id, the server is queried first. When creating, an existing
        // item is an error, and when updating, a single-code 104 error is rethrown; any other
        // lookup error is ignored.
        if (item.getItemID() != -1) {
            try {
                getXooNIpsItem(item.getItemID());
                if (!update) {
                    throw new XooNIpsException("Error Already Exists");
                }
            } catch (XooNIpsException e) {
                if (!update && "Error Already Exists" == e.getMessage()) {
                    throw e;
                } else if (update
                        && (e.countMessage() == 1 && 104 == e.getCode(0))) {
                    throw e;
                }
            }
        }

        for (int i = 0; i < fields.length; i++) {
            String fld = fields[i];

            // remove file.
            if (item.getFieldType(fld).equals("FILE")) {
                XooNIpsFile[] xnpremovefiles = item.getRemoveFiles(fld);
                for (int j = 0; j < xnpremovefiles.length; j++) {
                    if (xnpremovefiles[j].getFileID() != 0) {
                        removeFileList.add(new XnpRpcFileHolder(fld,
                                copyFromXooNIpsFile(xnpremovefiles[j]), false,
                                xnpremovefiles[j].isChanged(), true));
                        list.add(new XnpRpcKeyValue(fld, xnpremovefiles[j]
                                .getFileID()));
                    }
                }
            }
            
            // Fields with no values add nothing further, although their removals above are already
            // queued.
            if (item.getCount(fld) <= 0) {
                continue;
            }
            // basic fields are passed to the item itself, not as detail fields
            if ((fld.equals(XooNIpsItem.USERNAME))
                    || (fld.equals(XooNIpsItem.REGISTRATION_DATE))
                    || (fld.equals(XooNIpsItem.COMMENT))                    
                    || (fld.equals(XooNIpsItem.EXT_ID)) 
                    || (fld.equals(XooNIpsItem.KEYWORDS))
                    || (fld.equals(XooNIpsItem.LANG))
                    || (fld.equals(XooNIpsItem.LAST_UPDATE_DATE))
                    || (fld.equals(XooNIpsItem.CREATION_DATE))
                    || (fld.equals(XooNIpsItem.TITLES))
                    || (fld.equals(XooNIpsItem.URL))
                    ) {
                continue;
            }
            if (item.getFieldType(fld).equals("FILE")) {

                try {
                    // When creating, every file gets a temporary id equal to its 1-based position
                    // in existFileList, counted across all fields. That same number goes into the
                    // detail values; for example, two files in field A then one in field B get ids
                    // 1, 2 and 3. putItem later sends the files in that same order, so the numbers
                    // match.
                    if (!update) {
                        // create item
                        XooNIpsFile[] xnpfiles = item.getFiles(fld);
                        for (int j = 0; j < xnpfiles.length; j++) {
                            XnpRpcFile f = copyFromXooNIpsFile(xnpfiles[j]);
                            existFileList.add(new XnpRpcFileHolder(fld, f, true,
                                    xnpfiles[j].isChanged(), false));
                            int n=existFileList.size();
                            f.setId(n);
                            list.add(new XnpRpcKeyValue(fld,n));
                        }
                    } else {
                        // update item
                        XooNIpsFile[] xnpfiles = item.getFiles(fld,false);
                        for (int j = 0; j < xnpfiles.length; j++) {
                            // When updating, a file with id 0 and data is a new upload, and it is
                            // added without a detail value. A file with a server id is kept and
                            // referenced by that id.
                            if ((xnpfiles[j].getFileID() == 0)
                                    && (xnpfiles[j].getFile() != null)) {
                                existFileList
                                        .add(new XnpRpcFileHolder(fld,
                                                copyFromXooNIpsFile(xnpfiles[j]),
                                                true, xnpfiles[j].isChanged(),
                                                false));
                            } else if (xnpfiles[j].getFileID() != 0) {
                                existFileList.add(new XnpRpcFileHolder(fld,
                                        copyFromXooNIpsFile(xnpfiles[j]),
                                        false, xnpfiles[j].isChanged(), false));
                                
                                list.add(new XnpRpcKeyValue(fld, xnpfiles[j].getFileID()));
                            }
                        }
                    }

                } catch (XooNIpsException e) {
                    // An "Error Invalid File Data" error only drops the rest of this field; every
                    // other error ends the whole put.
                    if (!e.getMessage().equals("Error Invalid File Data")) {
                        throw e;
                    }
                }
            } else {
                // Non-file fields send one key/value pair per value, so a multi-valued field
                // repeats its key.
                String[] v = item.getValues(fld);
                for (int j = 0; j < v.length; j++) {
                    list.add(new XnpRpcKeyValue(fld, v[j]));
                }
            }            
        }

        // The update path sends the item with its detail values first, then uploads new or changed
        // files, then deletes the removals still left.
        if (update) {
            XnpRpcItemFactory factory = XnpRpcItemFactory.instance();
            XooNIpsItemType itemtype = item.getItemType();
            XnpRpcItem it = factory.create(itemtype.getTypeName(), item
                    .getItemID(), item.getItemTypeID(),"", item.getTitles(), item
                    .getKeywords(), item.getComment(), item.getExt_id(), item
                    .getLastUpdateDate(), item.getRegistrationDate(), item
                    .getCreationDate(), item.getLang(), item.getUrl(), item
                    .getIndexes(), item.getRelatedTos(),
                    (XnpRpcKeyValue[]) list.toArray(new XnpRpcKeyValue[0]));
            int retry;

            for (retry = 0; retry < 2; retry++) {
                try {
                    port.updateItem(session, it);
                    break;
                } catch (Exception e) {
                    reconnectIfSessionTimeout(e);
                }
            }
            // uploading new files.
            Iterator file_it = existFileList.iterator();
            while (file_it.hasNext()) {
                XnpRpcFileHolder h = (XnpRpcFileHolder) file_it.next();

                // Only new files (id 0) or changed files are uploaded, and unchanged existing
                // files are skipped.
                if (!(h.file.getId() == 0 || h.isModified)){
                    continue;
                }
                    
                // A new file takes the id of the first pending removal in the same field, and that
                // removal is dropped from the delete list. The upload then replaces the old file
                // instead of deleting it.
                if (h.file.getId() == 0) {
                    for (int j = 0; j < removeFileList.size(); j++) {
                        XnpRpcFileHolder hRemove = (XnpRpcFileHolder) (removeFileList
                                .get(j));
                        if (hRemove.isRemove && (h.field==hRemove.field)) {
                            removeFileList.remove(j);
                            h.file.setId(hRemove.file.getId());
                            break;
                        }
                    }
                }
                for (retry = 0; retry < 2; retry++) {
                    try {
                        port.updateFile(session, String.valueOf(it.getId()),
                                ITEMID_TYPE, h.field, h.file);
                        break;
                    } catch (Exception e) {
                        reconnectIfSessionTimeout(e);
                    }
                }
            }
            // Deletes the removals still queued, that is those not consumed as replacement targets
            // above.
            Iterator file_it2 = removeFileList.iterator();
            while (file_it2.hasNext()) {
                XnpRpcFileHolder h = (XnpRpcFileHolder) file_it2.next();

                if (!h.isRemove)
                    continue;
                    
                for (retry = 0; retry < 2; retry++) {
                    try {
                        port.removeFile(session, h.file.getId());
                        break;
                    } catch (Exception e) {
                        reconnectIfSessionTimeout(e);
                    }
                }
            }
        } else {
            XnpRpcItemFactory factory = XnpRpcItemFactory.instance();
            XooNIpsItemType itemtype = item.getItemType();
            XnpRpcItem it = factory.create(itemtype.getTypeName(), item
                    .getItemTypeID(), item.getTitles(), item.getKeywords(), item
                    .getComment(), item.getExt_id(), item.getCreationDate(), 
                    item.getLang(), item.getIndexes(), item.getRelatedTos(),
                    (XnpRpcKeyValue[]) list.toArray(new XnpRpcKeyValue[0]));
            int retry;

            for (retry = 0; retry < 2; retry++) {
                try {
                    // The file array is built in existFileList order, which keeps the
                    // position-based temporary ids valid.
                    XnpRpcFileHolder[] holders = (XnpRpcFileHolder[]) existFileList
                            .toArray(new XnpRpcFileHolder[0]);
                    XnpRpcFile[] files = new XnpRpcFile[holders.length];
                    for (int i=0;i<holders.length;i++)
                    {
                        files[i]=holders[i].file;
                    }
                    int itemid = port.putItem(session, it, files);
                    // The id assigned by the server is written back, so a later call on this item
                    // works as an update.
                    item.setItemID(itemid);
                    break;
                } catch (Exception e) {
                    reconnectIfSessionTimeout(e);
                }
            }
        }

    }

    /**
     * 指定されたアイテムデータをサーバから取得します。 呼び出し後、{@link XooNIpsItem#getDownloadedFile}
     * {@link XooNIpsItem#getFile}によって、アイテムに紐付けられたファイルデータを 取得できるようになります。
     * 
     * @param itemid
     *            取得するアイテムID。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsItem
     */
    public XooNIpsItem getXooNIpsItem(int itemid) throws Exception, XooNIpsException {
        XnpRpcItem dt = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                dt = port.getItem(session, String.valueOf(itemid), ITEMID_TYPE);
                break;
            } catch (Exception e1) {
                reconnectIfSessionTimeout(e1);
            }
        }
        XooNIpsItemFactory factory = XooNIpsItemFactory.instance();
        // The item is created through the factory for its type, using the cached type description.
        XooNIpsItem item = factory.create(getItemTypeInformation(dt.getItemType()));

        item.setItemID(itemid);

        // Each basic attribute is copied only when the server sent it, so the factory's defaults
        // stay in place for missing ones.
        if (dt.getExt_id() != null) {
            item.setExt_id(dt.getExt_id());
        }
        if (dt.getComment() != null) {
            item.setComment(dt.getComment());
        }
        if (dt.getKeywords() != null) {
            item.setKeywords(dt.getKeywords());
        }
        if (dt.getTitles() != null) {
            item.setTitles(dt.getTitles());
        }
        if (dt.getIndexes() != null) {
            item.setIndexes(dt.getIndexes());
        }
        if (dt.getLang() != null) {
            item.setLang(dt.getLang());
        }
        if (dt.getUrl() != null) {
            item.putValue(XooNIpsItem.URL, dt.getUrl());
        }
        if (dt.getRelated_to() != null) {
            item.setRelatedTos(dt.getRelated_to());
        }
        if (dt.getUsername() != null) {
            item.putValue(XooNIpsItem.USERNAME, dt.getUsername());
        }
        if (dt.getRegistration_date() != null) {
            item.putDateValue(XooNIpsItem.REGISTRATION_DATE, dt.getRegistration_date());
        }
        if (dt.getLast_modified_date() != null) {
            item.putDateValue(XooNIpsItem.LAST_UPDATE_DATE, dt.getLast_modified_date());
        }
        if (dt.getCreation_date() != null) {
            item.putDateValue(XooNIpsItem.CREATION_DATE, dt.getCreation_date());
        }
        
        // Detail values with a null value are skipped, and repeated keys add multiple values to
        // the same field.
        XnpRpcKeyValue[] values = dt.getDetail_field();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getValue() != null) {
                item.addValue(values[i].getKey(), values[i].getValue());
            }
        }
        // Binds the item to this session and id, so its file data can be fetched later as
        // described above.
        item.setDownloadParameter(itemid, this);
        return item;
    }

    /**
     * 指定されたアイテムデータをサーバから取得します。
     * 
     * @param itemid
     *            取得するアイテムID。
     * @param size
     *            取得するアイテム数。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsItem
     */
    public XooNIpsSimpleItem[] getXooNIpsSimpleItems(int[] itemid, int size) throws Exception {
        // Only the first size ids are requested, and a size larger than the array throws before
        // any network call.
        if (size > itemid.length) {
            throw new XooNIpsException("Error Index Out of Bounds");
        }
        String[] searchingList = new String[size];
        for (int i = 0; i < size; i++) {
            searchingList[i] = String.valueOf(itemid[i]);
        }

        XnpRpcSimpleItem[] l = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                l = port.getSimpleItems(session, searchingList, ITEMID_TYPE);
                break;
            } catch (Exception e) {
                reconnectIfSessionTimeout(e);
            }
        }
        // Results are indexed by id, because the server's order is not relied on.
        Map m = new Hashtable();
        for (int i = 0; i < l.length; i++) {
            m.put(new Integer(l[i].getId()), l[i]);
        }

        // The output follows the order of the whole itemid array and skips ids the server did not
        // return. For example, ids {5,3,9} with size 2 request 5 and 3, then yield 5 and 3 in that
        // order, while 9 is absent from the map. A repeated id yields repeated entries.
        List list = new Vector();
        for (int i = 0; i < itemid.length; i++) {
            if (m.containsKey(new Integer(itemid[i]))) {
                XnpRpcSimpleItem simple = (XnpRpcSimpleItem) (m.get(new Integer(
                        itemid[i])));
                XooNIpsItemType type = getItemTypeInformation(simple.getItemType());
                StringBuffer buf = new StringBuffer();
                String[] titles = simple.getTitle();
                // Multiple titles are joined with single spaces into one string.
                for (int j = 0; j < titles.length; j++) {
                    if (j > 0)
                        buf.append(' ');
                    buf.append(titles[j]);
                }
                list.add(new XooNIpsSimpleItem(this, simple.getId(), type,
                        buf.toString(), simple.getText()));
            }
        }

        return (XooNIpsSimpleItem[]) list
                .toArray(new XooNIpsSimpleItem[0]);
    }

    /**
     * 指定されたアイテムを削除します。
     * 
     * @param itemid
     *            削除するアイテムID。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     * @see XooNIpsItem
     */
    public void removeXooNIpsItem(int itemid) throws Exception, XooNIpsException {
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                port.removeItem(session, String.valueOf(itemid), ITEMID_TYPE);
                break;
            } catch (Exception e) {
                reconnectIfSessionTimeout(e);
            }
        }
    }

    /**
     * Returns the integer value of the first preference whose key matches, or 0 when no key
     * matches. The whole preference list is fetched on every call.
     */
    long getPreferenceValue(String key) throws Exception, XooNIpsException {
        XnpRpcKeyValue[] list = null;
        int retry;

        for (retry = 0; retry < 2; retry++) {
            try {
                list = port.getPreference(session);
                break;
            } catch (XmlRpcException e) {
                reconnectIfSessionTimeout(e);
            }
        }
        for (int i = 0; i < list.length; i++) {
            XnpRpcKeyValue v = list[i];
            if (v.getKey().equals(key)) {
                return v.getIntValue();
            }
        }
        return 0;
    }

    /**
     * サーバーが登録できるアイテム数の最大数を取得します。
     * 
     * @return サーバーが登録できるアイテム数の最大数。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public long getMaximumItems() throws Exception, XooNIpsException {
        return getPreferenceValue("private_item_number_limit");
    }

    /**
     * サーバーが保持できるファイル容量の最大値を取得します。
     * 
     * @return サーバーが保持できる全アイテムデータの総ファイルサイズ。
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public long getMaximumDiskSize() throws Exception, XooNIpsException {
        return getPreferenceValue("private_item_storage_limit");
    }

    /**
     * 現在までに登録されているアイテムの数を取得します。
     * 
     * @return 現在までに登録されているアイテムの数
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public long getUsedItems() throws Exception, XooNIpsException {
        return getPreferenceValue("private_item_number");
    }

    /**
     * 現在までに登録されているアイテムの総ファイルサイズを取得します。
     * 
     * @return 現在までに登録されているアイテムの総ファイルサイズ
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     */
    public long getUsedDiskSize() throws Exception, XooNIpsException {
        return getPreferenceValue("private_item_storage");
    }

    /**
     * アップロード許可されているファイルの最大サイズを取得します。
     * 
     * @return アップロード許可されているファイルの最大サイズ
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     */
    public long getMaximumFileSize() throws Exception, XooNIpsException {
        return getPreferenceValue("maximum_filesize");
    }

    /**
     * XooNIpsServer のバージョンを取得します。
     * 
     * @return XooNIpsServer のバージョン
     * @exception Exception
     *                通信中のエラー。
     * @exception XooNIpsException
     *                サーバーからのエラー。
     * 
     */
    public long getVersion() throws Exception, XooNIpsException {
        return getPreferenceValue("version");
    }
    /**
     * Identifier kind sent with every string item id, telling the server the string is an item id.
     */
    private static String ITEMID_TYPE="item_id";

}
