/*
 * Keeps one shared connection to the repository's XnpRpc web API and the login state around it,
 * and starts the background workers that search items, fetch item details and download model
 * files. initialize() must run once before getInstance() returns anything but null; it builds the
 * port and the first download and item workers. login, logout and reconnect obtain a session from
 * the port and push it through setSession into the current workers, while each search or download
 * request replaces its worker with a new one that copies the session current at that moment.
 * Credentials are kept in memory for reconnect and in Property, with the password passed through
 * Utility.encrypt.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.security.auth.login.LoginException;
import javax.swing.SwingWorker;

import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFDownloadFileEntity;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFSearchEntity;
import jp.fentania.dbpfclient.exception.InitializationException;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.utility.Utility;
import jp.quadevex.xoonips.XnpRpc;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.velocity.app.Velocity;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

public class DBPFCommunicator {
    private static final String D_TAG = "DBPCommunicator";

    /**
     * The host can be overridden with the dbpf.host system property; both URIs below are built
     * from it once, when the class loads.
     */
    public static final String DYNAMIC_BRAIN_HOSTNAME = System.getProperty("dbpf.host", "https://repository.example");

    public static final String DBP_WEBAPI_URI   = DYNAMIC_BRAIN_HOSTNAME + "/modules/xoonips/xoonipsapi.php";
    public static final String DBP_SEARCH_URI   = DYNAMIC_BRAIN_HOSTNAME + "/modules/xoonips/itemselect.php";

    private final List<PropertyChangeListener> propListeners = new ArrayList<PropertyChangeListener>();

    private static final int ITEM_PER_PAGE = 50;

    /**
     * Set only by initialize(); stays null until then.
     */
    private static DBPFCommunicator instance = null;
    private DefaultHttpClient mHttpClient = new DefaultHttpClient();

    private XnpRpc port;
    private String session;
    private String lastLoginUserId;
    private String lastLoginPasswd;

    private DownloadFromModelDb downloadModelDb = null;
    private GetItemInformation getItemInformation = null;
    private SearchModelDb searchModeldb = null;

    /**
     * True only after a login with a non-empty user and password succeeded; anonymous sessions,
     * failed logins, logout and the start of reconnect all set it false.
     */
    private boolean logined = false;

    private HtmlCleaner htmlCleaner;

    /**
     * A second call throws, so the singleton is never replaced; the Velocity logging property is
     * set before that check on every call.
     */
    public static void initialize() throws InitializationException {
        Log.i(D_TAG, "Setting up Server handler ...");
        // Disable velocity log
        Velocity.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM_CLASS, 
            "org.apache.velocity.runtime.log.NullLogSystem");

        if (instance != null) {
            String msg = "DBPCommunicator has initilaized";
            Log.e(D_TAG, msg);
            throw new InitializationException(msg);
        }
        if (!siteIsAlived()) {
            String msg = "repository.example: host is down.";
            Log.e(D_TAG, msg);
            throw new InitializationException(msg);
        }

        instance = new DBPFCommunicator();
    }

    public static DBPFCommunicator getInstance() {
        return instance;
    }

    private static boolean siteIsAlived() {
        Log.d(D_TAG, "check host is alived ...");
        // TODO have to check host alive.
        return true;
    }

    /**
     * Creates the port from DBP_WEBAPI_URI and the initial download and item workers so that
     * setSession has targets before any request; the search worker stays null until search() runs.
     * Any failure, such as a malformed URL, is logged and rethrown as InitializationException.
     */
    private DBPFCommunicator() throws InitializationException {
        try {
            port = new XnpRpc(new URL(DBP_WEBAPI_URI));
            downloadModelDb = new DownloadFromModelDb(port);
            getItemInformation = new GetItemInformation(port);
            htmlCleaner = new HtmlCleaner();

            CleanerProperties props = htmlCleaner.getProperties();
            props.setAllowHtmlInsideAttributes(true);
            props.setAllowMultiWordAttributes(true);
            props.setRecognizeUnicodeChars(false);
        } catch (Exception ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
            throw new InitializationException(ex);
        }
    }

    /**
     * Updates the download and item workers held at this moment, but not the search worker, which
     * gets the session only when search() creates it; workers created later copy this.session.
     */
    private void setSession(String session) {
        this.session = session;
        this.downloadModelDb.setSession(session);
        this.getItemInformation.setSession(session);
    }

    public void login(String user, String passwd) throws LoginException {
        try {
            // for Anonymouse access
            if (user == null || user.isEmpty() || passwd == null || passwd.isEmpty()) {
                String session = port.login(user,passwd);
                setSession(session);
                this.setLogined(false);
            }
            else {
                if (port == null) {
                    throw new LoginException("XnpRpc has not been initialized");
                }
                String validsess = port.login(user, passwd);
                setSession(validsess);
                this.setLogined(true);
            }
            // Both paths remember the credentials for reconnect and persist them; the password is
            // stored only in the form Utility.encrypt returns, which autologin reverses with
            // Utility.decrypt.
            lastLoginUserId = user;
            lastLoginPasswd = passwd;
            Property prop = Property.getInstance();
            prop.setValue("user.username", user);
            prop.setValue("user.password", Utility.encrypt(passwd));
        } catch (Exception ex) {
            this.setLogined(false);
            throw new LoginException(ex.getMessage());
        }
    }
    /**
     * Marks the client logged out before contacting the server, then ends the session and opens a
     * fresh anonymous one so the workers keep a session; errors are only logged. The finally block
     * clears the stored credentials even when the server calls fail, so a later autologin reads
     * empty values.
     */
    public void logout() {
        try {
            this.setLogined(false);
            port.logout(session);
            setSession(port.login("", ""));
        } catch (Exception ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        } finally {
            Property prop = Property.getInstance();
            prop.setValue("user.username", "");
            prop.setValue("user.password", "");
        }

    }

    /**
     * It returns the value it stored.
     */
    private boolean setLogined(boolean _logined) {
        this.logined = _logined;
        return this.logined;
    }

    public boolean isLogined() {
        return this.logined;
    }

    /**
     * Reads the persisted user name rather than in-memory state, so it returns the empty value
     * after logout.
     */
    public String getUserId() {
        Property prop = Property.getInstance();
        return prop.getValue("user.username");
    }
    
    /**
     * Only a worker in the STARTED state is cancelled; a PENDING one is simply dropped. The
     * listener is attached to the new worker only, so a caller must pass it on every search.
     */
    public void search(DBPFSearchEntity entity, PropertyChangeListener pcl) {
        if (searchModeldb != null && searchModeldb.getState() == SwingWorker.StateValue.STARTED) {
            searchModeldb.cancel(true);
        }
        searchModeldb = new SearchModelDb(port);
        searchModeldb.setSession(session);
        searchModeldb.setEntity(entity);
        searchModeldb.addPropertyChangeListener(pcl);
        searchModeldb.execute();
    }

    /**
     * Returns the most recent search worker, or null before the first search.
     */
    public Future getSearchFuture() {
        return this.searchModeldb;
    }


    /**
     * Busy-waits without sleeping while the current download worker is STARTED and unfinished,
     * returning null if it gets cancelled; a worker still PENDING skips the wait. The map is
     * copied so callers can change it without touching the worker's own map, and a map without a
     * file entry is reported as FileNotFoundException.
     */
    public Map<String,Object> getLastDownloadFileInfo() throws FileNotFoundException {
        // waiting for process
        while (!downloadModelDb.isDone()
                && downloadModelDb.getState() == SwingWorker.StateValue.STARTED) {
            if (downloadModelDb.isCancelled()) {
                Log.d(D_TAG, "download process was cancelled");
                return null;
            }
        }

        Map<String, Object> result = downloadModelDb.getResult();
        if (result == null) return null;
        result = new HashMap<String, Object>(result);
        if (result.get("file") == null) {
            throw new FileNotFoundException("Download file not found");
        }
        return result;
    }

    /**
     * Logs in with the persisted user name and the decrypted stored password; an empty stored user
     * name leads login into its anonymous path.
     */
    public void autologin() throws LoginException {
        Property prop = Property.getInstance();
        String userid = prop.getValue("user.username");
        String passwd = Utility.decrypt(prop.getValue("user.password"));

        this.login(userid, passwd);

    }

    /**
     * A non-empty external id wins over the item id: for example id "" and item id "42" sends "42"
     * with type item_id. An unfinished earlier download is cancelled before its field is replaced,
     * and the new worker takes the current session and the given listener before it starts.
     */
    public void downloadFile(DBPFDownloadFileEntity entity, PropertyChangeListener pcs) {
        String id, itemType;
        if (entity.getId() != null && !entity.getId().isEmpty()) {
            id = entity.getId();
            itemType = "ext_id";
        } else {
            id = entity.getItemId();
            itemType = "item_id";
        }

        if (downloadModelDb != null && !downloadModelDb.isCancelled() &&  !downloadModelDb.isDone()) {
            downloadModelDb.cancel(true);
        }
        downloadModelDb = new DownloadFromModelDb(port);
        downloadModelDb.setSession(session);
        downloadModelDb.setId(id);
        downloadModelDb.setItemType(itemType);
        downloadModelDb.addPropertyChangeListener(pcs);
        downloadModelDb.execute();
    }
    /**
     * Returns the current download worker, which is the constructor's idle worker until
     * downloadFile runs.
     */
    public Future getDownloadFuture() {
        return this.downloadModelDb;
    }

    /**
     * Picks the id and type the same way as downloadFile. The new worker gets no listener and no
     * session from here: setId leaves its session empty until a later login, logout or reconnect
     * pushes one through setSession, and its map is read through getResult after completion.
     */
    public void requestItemInformation(DBPFDownloadFileEntity entity) {
        String id, itemType;
        if (entity.getId() != null && !entity.getId().isEmpty()) {
            id = entity.getId();
            itemType = "ext_id";
        } else {
            id = entity.getItemId();
            itemType = "item_id";
        }

        // A SwingWorker runs only once, so an unfinished request is cancelled and replaced by a new
        // worker.
        if (getItemInformation != null && !getItemInformation.isDone()) {
            getItemInformation.cancel(true);
        }
        getItemInformation = new GetItemInformation(port);
        
        getItemInformation.setId(id);
        getItemInformation.setItemType(itemType);
        getItemInformation.execute();

    }


    /**
     * The exception argument is not used. The client is first marked logged out, then logged in
     * again with the credentials of the last login call, which also refreshes the workers'
     * sessions; logined becomes true again only if those credentials were non-empty.
     */
    public String reconnect(Exception e) throws Exception {
        this.setLogined(false);
        try {
            try  {
                login(lastLoginUserId, lastLoginPasswd);
            }
            catch (Exception ex) {
                throw new Exception("Login failed", ex);
            }
        }
        catch (Throwable e1) {
            // login failure is ignored; the current session is returned
            return this.session;
        }
        return this.session;
    }
     
}
