/*
 * Connects the application to the Garuda client backend: it registers the gadget, asks which
 * gadgets can load a file, sends files to them and answers their load requests. The constructor
 * creates the backend and attaches a Receiver. The Receiver turns backend events into this class's
 * own property-change events, which menus and other listeners subscribe to through
 * addPropertyChangeListener. Callers must run initialize before relying on the backend;
 * isGarudaAvailable reports whether that has happened. Most backend failures are printed to
 * standard error instead of being thrown.
 */
package jp.fentania.dbpfclient.garuda;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.fentania.dbpfclient.preferences.SystemProperty;
import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.client.backend.BackendNotInitializedException;
import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.exception.NetworkException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

public class Communicator {

    /**
     * Both constructor branches pass the identifier and name to the backend. The other descriptive
     * constants below are used only when the full registration branch runs.
     */
    public final static String GADGET_ID = "688bc12a-493d-4133-8e49-08912b39a4ce";
    public final static String NAME = "Dynamic Brain Platform";
    public final static String PROVIDER = "OIST, DBPF";
    public final static String DESCRIPTION = "Dynamic Brain Platform is one of platform developed at INCF Japan Node, trying to promote studies on the dynamic principles of brain functions through unifying experimental and computational approaches in cellular, local circuit, global network and behavioral levels.";
    /**
     * Arrays.asList gives a fixed-size list of five format pairs. The first value "xml" appears
     * with three different second values, so the pairs are distinct even where the first values
     * repeat.
     */
    public final static List<FileFormat> OUTPUT_FILEFORMAT = Arrays.asList(new FileFormat("phml", "phml"),
            new FileFormat("xml", "phml"),
            new FileFormat("sbml", "sbml"),
            new FileFormat("xml", "sbml"),
            new FileFormat("xml", "xml"));
    /**
     * An empty list, so the full registration declares no input formats.
     */
    private final static List<FileFormat> INPUT_FILEFORMAT = Arrays.asList();
    private final static List<String> APP_CATEGORY = Arrays.asList("Database");
    /**
     * Holds the application-side listeners. Events reach them only through firePropertyChange,
     * which the Receiver calls.
     */
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    private final GarudaClientBackend mGarudaClientBackend;

    public Communicator() {
        final String iconPath = SystemProperty.getIconPath();
        final List<String> screenshots = SystemProperty.getScreenshotPaths();
        // Inside the platform only the identifier and name are passed. Outside it, the full
        // descriptor is sent, with icon, formats, category, provider, description and screenshots.
        if (SystemProperty.isGarudaPlatform()) {
            mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME);
        } else {
            mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME, iconPath, OUTPUT_FILEFORMAT, INPUT_FILEFORMAT, APP_CATEGORY, PROVIDER, DESCRIPTION, screenshots);
        }
        // Each backend event goes to the Receiver, which re-publishes it through this instance.
        mGarudaClientBackend.addGarudaChangeListener(new Receiver(this));
    }

    public boolean isGarudaAvailable() {
        // Stays false until initialize has completed on the backend.
        return (mGarudaClientBackend != null && mGarudaClientBackend.isInitialized());
    }

    public void initialize() throws GarudaConnectionNotInitializedException, BackendAlreadyInitializedException {
        // Must run before registration, gadget queries or file sends. A second call throws
        // BackendAlreadyInitializedException.
        mGarudaClientBackend.initialize();
    }

    public List<Gadget> getCompatibleSoftwareList() {
        return mGarudaClientBackend.getCompatibleGadgetList();
    }

    public void registerSoftwareToGaruda() {
        try {
            // Each failure is only printed, so the caller cannot tell whether registration worked.
            mGarudaClientBackend.registerGadgetToGaruda(SystemProperty.getAppBootstrap());
        } catch (NetworkException ex) {
            System.err.println(ex.getMessage());
        } catch (BackendNotInitializedException ex) {
            System.err.println(ex.getMessage());
        } catch (GarudaConnectionNotInitializedException ex) {
            System.err.println(ex.getMessage());
        }
    }

    @Deprecated
    public void deregisterSoftwareFromGaruda() {
    }

    /**
     * ファイルを開けるアプリケーションの問い合わせ
     *
     * @param fileType ファイルの種類
     * @param file 対象ファイル
     */
    public void requestForLoadableSoftwares(final String fileType, File file) throws GarudaConnectionNotInitializedException {
        // The answer is not returned here. The matching gadgets arrive later as the "gotSoftwares"
        // event, which the Receiver forwards.
        mGarudaClientBackend.requestForLoadableGadgets(fileType, file);
    }

    public void requestForLoadableSoftwares(final String fileType, String fileExtension) throws GarudaConnectionNotInitializedException {
        // This overload identifies the file by extension only, which is the form MenuGaruda uses.
        mGarudaClientBackend.requestForLoadableGadgets(fileType, fileExtension);
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(final String propertyName, final Object newValue) {
        // Because the old value is always null, PropertyChangeSupport delivers every event, even
        // when the new value equals the previous one or is null.
        mPropertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

    /**
     * ファイル送信
     *
     * @param  gadget  送信先のGadget
     * @param  filePath  送信対象のファイルパス
     */
    public void sendFile(final Gadget gadget, final String filePath) {
        // The path is wrapped without any check. Whether the file exists is left to the backend.
        final File file = new File(filePath);
        try {
            mGarudaClientBackend.sentFileToGadget(gadget, file);
        } catch (NetworkException e) {
            System.err.println(e.getMessage());
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * ファイル送信
     *
     * @param gadget 送信先のGadget
     * @param file 送信対象のファイル
     */
    public void sendFile(final Gadget gadget, final File file) {
        try {
            // Network errors and IllegalStateException are printed and swallowed, so a failed send
            // is silent to the caller.
            mGarudaClientBackend.sentFileToGadget(gadget, file);
        } catch (NetworkException e) {
            System.err.println(e.getMessage());
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Garudaに読み込みの成否を返す。
     *
     * @param result 読み込みの成否
     * @param gadget 応答先のGadget
     */
    public void responseLoadData(boolean result, Gadget gadget) {
        // Called by the Receiver with whether the requested path is an existing regular file.
        mGarudaClientBackend.sentLoadDataResponse(result, gadget);
    }
    
    
}
