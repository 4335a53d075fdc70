/*
 * Fetches the detail fields of one repository item on a background thread and hands them to
 * listeners as a key to value map. The lookup retries once after asking the shared
 * DBPFCommunicator to reconnect, and done() stores the outcome in result before firing COMPLETED,
 * or fires ABORTED on cancellation or failure.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import jp.fentania.dbpfclient.logger.Log;
import jp.quadevex.xoonips.XnpRpc;
import jp.quadevex.xoonips.XnpRpcItem;
import jp.quadevex.xoonips.XnpRpcKeyValue;

public class GetItemInformation extends SwingWorker<Map<String,String>, Void> {
    private static final String D_TAG = "GetItemInfomation";
    public static final String ABORTED= "ABORTED";
    public static final String READY= "READY";
    public static final String START= "START";
    public static final String COMPLETED= "COMPLETED";
    private XnpRpc port;
    private String session;
    private String id;
    private String itemType;

    private Map<String,String> result;

    public GetItemInformation(XnpRpc port) {
		super();
        this.port = port;
    }
    /**
     * Also resets the session to the empty string, so setSession must be called after setId for
     * the lookup to use a real session.
     */
    public void setId(String id) {
        this.id = id;
        session = "";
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
    /**
     * Filled by done() on the Event Dispatch Thread; it stays null for a worker whose task was
     * cancelled or failed.
     */
    public Map<String,String> getResult() {
        return result;
    }


    String getSession() {
        return session;
    }

    /**
     * Two attempts with a reconnect between them; if both fail it returns null, and only an
     * exception from the reconnect step itself propagates.
     */
    private Map<String,String> getItemInfo() throws Exception {
        Map<String,String> retval = null;
        for(int retry = 0; retry < 2; retry++) {
            try {
                retval = new HashMap<String, String>();
                XnpRpcItem dt = port.getItem(getSession(), getId(),getItemType());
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

    @Override
    protected void done() {
        try {
            // item information result
            Map<String,String> retval = result = get();
            firePropertyChange(COMPLETED, null, retval);
        }
        catch (InterruptedException ex) {
            Log.e(D_TAG, ex.getMessage(),ex);
            firePropertyChange(ABORTED, null, null);
        }
        catch(ExecutionException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
            firePropertyChange(ABORTED, null, null);
        }
        catch(CancellationException ex) {
            Log.e(D_TAG, ex.getMessage(),ex);
            firePropertyChange(ABORTED, null, null);
        }
    }

    @Override
    protected Map<String, String> doInBackground() {
        try {
            firePropertyChange(START, null, null);
            // Cancellation is checked before and after the remote call; the InterruptedException
            // thrown here is caught below so the task returns null, and done() then sees the
            // cancellation through get() and fires ABORTED.
            if (isCancelled()) {
                throw new InterruptedException("thread canceled");
            }
            Map<String,String> itemInfo = getItemInfo();
            if (isCancelled()) {
                throw new InterruptedException("thread canceled");
            }
            return itemInfo;
            
        }
        catch(InterruptedException ex) {
            Log.e(D_TAG, ex.getMessage(),ex);
        }
        catch (Exception ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        }
        return null;

    }
}
