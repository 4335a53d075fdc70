/*
 * Downloads one model file from the repository on a background thread: it looks up the item's
 * detail fields, reads the numeric file id stored under detail_field.model_data, fetches that file
 * and writes its contents into the system working directory. Both remote steps retry once after
 * asking the shared DBPFCommunicator to reconnect, which also pushes a fresh session into this
 * worker when it is the communicator's current one. Listeners receive START when work begins and
 * COMPLETED with the file map or ABORTED when it ends; the map is also kept in result for
 * DBPFCommunicator.getLastDownloadFileInfo.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.SystemProperty;
import jp.fentania.dbpfclient.utility.FileUtility;
import jp.quadevex.xoonips.XnpRpc;
import jp.quadevex.xoonips.XnpRpcFile;
import jp.quadevex.xoonips.XnpRpcItem;
import jp.quadevex.xoonips.XnpRpcKeyValue;

public class DownloadFromModelDb extends SwingWorker<Map<String,Object>, Void> {
    private static final String D_TAG = "DownloadFromModeldb";
    public static final String ABORTED= "ABORTED";
    public static final String READY= "READY";
    public static final String START= "START";
    public static final String COMPLETED= "COMPLETED";
    private XnpRpc port;
    private String session;
    private String id;
    private String itemType;

    /**
     * Written on the worker thread and read from other threads, hence volatile; it stays null
     * until a file has been saved.
     */
    private volatile Map<String,Object> result;

    public DownloadFromModelDb(XnpRpc port) {
		super();
        this.port = port;
        session = "";
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
    public String getItemType() {
        return itemType;
    }
    public void setSession(String session) {
        this.session = session;
    }
    String getSession() {
        return session;
    }

    /**
     * Makes at most two attempts: a failure clears the map and calls reconnect before the next
     * pass, so if both fail the method returns null rather than throwing. Only an exception from
     * the reconnect step itself, such as a null communicator, propagates.
     */
    private Map<String,String> getItemInfo() throws Exception {
        Map<String,String> retval = null;
        for(int retry = 0; retry < 2; retry++) {
            try {
                retval = new HashMap<String, String>();
                // Reads the session through getSession on each pass so a session refreshed by
                // reconnect is used on the retry.
                XnpRpcItem dt = port.getItem(getSession(), getId(), getItemType());
                XnpRpcKeyValue[] detail = dt.getDetail_field();
                for(int i = 0; i < detail.length;i++) {
                    retval.put(detail[i].getKey(), detail[i].getValue());
                }
                break;
            }
            catch(Exception e) {
                try {
                    retval = null;
                    DBPFCommunicator comm = DBPFCommunicator.getInstance();
                    // if session faild then retry
                    comm.reconnect(e);
                }
                catch(Exception ex) {
                    Log.e(D_TAG, ex.getMessage(),ex);
                    throw ex;
                }
            }
        }
        return retval;

    }
    /**
     * Same two-attempt pattern as getItemInfo; an invalid file name or a failed copy also counts
     * as a failure and triggers a reconnect and retry.
     */
    private Map<String, Object> getFileInfo(int fileId) throws Exception {
        Map<String,Object> retval = null;
        for(int retry = 0; retry < 2; retry++) {
            try {
                retval = new HashMap<String, Object>();
                XnpRpcFile xpf = port.getFile(session, fileId,true);

                // The file keeps the name the server sends, so the canonical-path check below
                // refuses names such as ../x that would resolve outside the working directory.
                String saveDir = SystemProperty.getSystemWorkingDir() + File.separator;
                String savePath = saveDir + xpf.getOriginalname();
                File saveTo = new File(savePath);
                if (!isInsideDir(new File(saveDir), saveTo)) {
                    throw new IOException("Invalid file name: " + xpf.getOriginalname());
                }
                // The saved copy is removed when the JVM exits.
                saveTo.deleteOnExit();
                
                FileUtility.copy(xpf.getContents(), saveTo);
                
                retval.put("id",String.valueOf(xpf.getId()));
                retval.put("filename", xpf.getOriginalname());
                retval.put("mimetype", xpf.getMimetype());
                retval.put("caption", xpf.getCaption());
                retval.put("extension", FileUtility.getSuffix(xpf.getOriginalname()));
                retval.put("file", saveTo);


                // Published only after every key is filled, so readers of result never see a
                // partial map.
                result = retval;
                break;

            }
            catch(Exception e) {
                try {
                    retval = null;
                    DBPFCommunicator comm = DBPFCommunicator.getInstance();
                    // if session faild then retry
                    comm.reconnect(e);
                }
                catch (Exception ex) {
                    Log.e(D_TAG, "GetFileInfo Exception: " + ex.getMessage(), ex);
                    throw ex;
                }
            }
            
        }
        return retval;
    }
    public Map<String,Object> getResult() {
        return result;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the trailing separator keeps
     * a sibling such as /work2/a from passing for base /work.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

	/**
	 * Executed on the <i>EDT</i> thread after the
	 * <code>doInBackground</code> method is finished. The default
	 * <code>done</code> implementation does nothing. Subclasses may override
	 * this method to perform completion actions on the <i>EDT</i> thread.
	 * Note that you can query status inside the implementation of this method to
	 * determine the result of this task or whether this task has been cancelled.
	 *
	 * @see #doInBackground
	 * @see #isCancelled()
	 * @see #get
	 */
    @Override
    protected void done() {
        // get() does not block here because the task has finished; a cancelled task raises
        // CancellationException and a failed one ExecutionException, both turned into ABORTED,
        // which still reaches listeners because PropertyChangeSupport only suppresses events whose
        // old and new values are equal and non-null. A null result from doInBackground fires
        // COMPLETED with a null new value.
        try {
            Map<String,Object> retval = get();
            firePropertyChange(COMPLETED, null, retval);
        }
        catch (InterruptedException ex) {
            Log.e(D_TAG, "download was canceled",ex);
            firePropertyChange(ABORTED, null, null);
        }
        catch(ExecutionException ex) {
            Log.e(D_TAG, "execution error", ex);
            firePropertyChange(ABORTED, null, null);
        }
        catch(CancellationException ex) {
            Log.e(D_TAG, "download was canceled",ex);
            firePropertyChange(ABORTED, null, null);
        }
    }

    /**
     * Any exception, including a null item map or a missing or non-numeric model_data value, is
     * logged and turns into a null result instead of an ExecutionException.
     */
    @Override
    protected Map<String, Object> doInBackground() {
        try {
            // SwingWorker delivers this event to listeners on the Event Dispatch Thread.
            firePropertyChange(START, null, null);
            Map<String,String> itemInfo = getItemInfo();
            int fileId = Integer.parseInt(itemInfo.get("detail_field.model_data"));
            return getFileInfo(fileId);
        }
        catch(InterruptedException ex) {
            Log.e(D_TAG, "download is canceled",ex);
        }
        catch (Exception ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        }
        return null;

    }
}
