/*
 * Adapts events from the Garuda backend into the Communicator's property-change events. Events
 * that are not Garuda backend events are dropped. Known event names get their payload reshaped: a
 * map for file loads, the gadget list for query results, the raw event for streams. Any other name
 * is passed on with a null value. For file loads it also sends the load-success reply back through
 * the Communicator before notifying listeners.
 */
package jp.fentania.dbpfclient.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.fentania.dbpfclient.logger.Log;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

public class Receiver implements PropertyChangeListener {

    public Communicator mCommunicator;

    public Receiver(final Communicator communicator) {
        mCommunicator = communicator;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();

        // Returning here also skips the debug log line at the end, so ignored events leave no
        // trace.
        if (!(evt instanceof GarudaBackendPropertyChangeEvent)) {
            return;
        }

        final GarudaBackendPropertyChangeEvent garudaPropertyEvt = (GarudaBackendPropertyChangeEvent) evt;

        if ("jp.sbi.garuda.client.backend.gadgetConnectionEstablished".equals(propertyName)) {
            mCommunicator.firePropertyChange(propertyName, null);
        } else if ("jp.sbi.garuda.client.backend.loadFile".equals(propertyName)) {
            // The backend puts the requesting gadget first and the file path second. Listeners
            // receive both in a map under the keys "gadget" and "filepath".
            final Gadget gadget = (Gadget) garudaPropertyEvt.getFirstProperty();
            final String filePath = (String) garudaPropertyEvt.getSecondProperty();
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gadget", gadget);
            params.put("filepath", filePath);

            // Fileの読込確認
            final File file = new File(filePath);
            // The reply is true only when the path names an existing regular file. A missing path
            // or a directory answers false, yet listeners are still notified below.
            mCommunicator.responseLoadData(file.isFile(), gadget);

            mCommunicator.firePropertyChange(propertyName, params);
        } else if ("jp.sbi.garuda.client.backend.loadStream".equals(propertyName)) {
            // Stream loads are forwarded as the whole event, leaving listeners to unpack its
            // properties.
            mCommunicator.firePropertyChange(propertyName, evt);
        } else if ("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName)) {
            // This is the reply to requestForLoadableSoftwares. MenuGaruda listens for this name
            // to rebuild its Send To menu.
            final List<Gadget> gadgets = (List<Gadget>) garudaPropertyEvt.getFirstProperty();
            mCommunicator.firePropertyChange(propertyName, gadgets);
        } else {
            // Unrecognised names still reach listeners, with a null value.
            mCommunicator.firePropertyChange(propertyName, null);
        }
        // Logged only after forwarding, at DEBUG level, so it appears only when the log threshold
        // allows DEBUG.
        Log.d(getClass().getName(), "PropertyName : " + propertyName);
    }

    /**
     * プロトコルエラーの通知
     *
     * @param errormsg エラーメッセージ
     */
    public void protocolError(final String errormsg) {
        Log.e(getClass().getName(), "Listened Protocol Error: " + errormsg);
    }
}
