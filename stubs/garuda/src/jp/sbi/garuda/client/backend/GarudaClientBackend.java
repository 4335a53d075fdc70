/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 *
 * The gadgets and the file types they load are read from stubs/garuda/gadgets.properties, or from the
 * file that the system property garuda.gadgets names. A file sent to a gadget is copied into a folder
 * named after it, under <user.home>/garuda-gadgets or the folder that garuda.gadgets.dir names.
 */
package jp.sbi.garuda.client.backend;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.exception.NetworkException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

public class GarudaClientBackend {
    public static final String GOT_SOFTWARES = "jp.sbi.garuda.client.backend.gotSoftwares";
    public static final String LOAD_FILE = "jp.sbi.garuda.client.backend.loadFile";
    public static final String CONNECTION_ESTABLISHED = "jp.sbi.garuda.client.backend.gadgetConnectionEstablished";

    private final String id;
    private final String name;
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    private final Map<Gadget, List<String>> gadgets = new LinkedHashMap<Gadget, List<String>>();
    private final Map<String, Boolean> loadDataResponses = new LinkedHashMap<String, Boolean>();
    private volatile List<Gadget> compatibleGadgets = Collections.emptyList();
    private boolean initialized = false;
    private String registeredBootstrap = null;

    public GarudaClientBackend(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public GarudaClientBackend(String id, String name, String iconPath, List<FileFormat> outputFormats,
            List<FileFormat> inputFormats, List<String> categories, String provider, String description,
            List<String> screenshots) {
        this(id, name);
    }

    public void addGarudaChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Connects to the stand-in platform: reads the gadgets it knows.
     */
    public synchronized void initialize() throws GarudaConnectionNotInitializedException,
            BackendAlreadyInitializedException {
        if (initialized) {
            throw new BackendAlreadyInitializedException("The backend of " + name + " is already initialized.");
        }
        String path = System.getProperty("garuda.gadgets", "stubs/garuda/gadgets.properties");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException ex) {
            throw new GarudaConnectionNotInitializedException("Could not reach Garuda: " + ex.getMessage());
        }
        for (String gadgetName : new java.util.TreeSet<String>(props.stringPropertyNames())) {
            gadgets.put(new Gadget(gadgetName), Arrays.asList(props.getProperty(gadgetName).trim().split("\\s*,\\s*")));
        }
        initialized = true;
        fire(CONNECTION_ESTABLISHED, null, null);
    }

    public void registerGadgetToGaruda(String bootstrap) throws NetworkException, BackendNotInitializedException,
            GarudaConnectionNotInitializedException {
        if (!initialized) {
            throw new BackendNotInitializedException("The backend is not initialized.");
        }
        registeredBootstrap = bootstrap;
    }

    public List<Gadget> getCompatibleGadgetList() {
        return compatibleGadgets;
    }

    public void requestForLoadableGadgets(String fileType, File file) throws GarudaConnectionNotInitializedException {
        requestForLoadableGadgets(fileType, file.getName());
    }

    /**
     * Asks the platform for the gadgets that load fileType. The answer comes as a gotSoftwares event
     * on another thread, as a reply from the network would, with the list as its first property.
     */
    public void requestForLoadableGadgets(final String fileType, String fileExtension)
            throws GarudaConnectionNotInitializedException {
        if (!initialized) {
            throw new GarudaConnectionNotInitializedException("The backend is not initialized.");
        }
        final List<Gadget> found = new ArrayList<Gadget>();
        for (Map.Entry<Gadget, List<String>> entry : gadgets.entrySet()) {
            if (entry.getValue().contains(fileType.toLowerCase())) {
                found.add(entry.getKey());
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                compatibleGadgets = Collections.unmodifiableList(found);
                fire(GOT_SOFTWARES, compatibleGadgets, null);
            }
        }).start();
    }

    /**
     * Sends the file to the gadget: it is copied into the gadget's folder.
     */
    public void sentFileToGadget(Gadget gadget, File file) throws NetworkException {
        if (!initialized) {
            throw new IllegalStateException("The backend is not initialized.");
        }
        File inbox = new File(System.getProperty("garuda.gadgets.dir",
                System.getProperty("user.home") + File.separator + "garuda-gadgets"), gadget.getName());
        try {
            Files.createDirectories(inbox.toPath());
            Files.copy(file.toPath(), new File(inbox, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new NetworkException("Could not send " + file + " to " + gadget.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * The platform's side of a gadget sending this program a file: a loadFile event with the gadget
     * and the file's path.
     */
    public void receiveFileFromGadget(Gadget gadget, String filePath) {
        fire(LOAD_FILE, gadget, filePath);
    }

    public void sentLoadDataResponse(boolean result, Gadget gadget) {
        loadDataResponses.put(gadget.getName(), result);
    }

    /**
     * The last answer sent to the gadget of that name, or null.
     */
    public Boolean getLoadDataResponse(String gadgetName) {
        return loadDataResponses.get(gadgetName);
    }

    private void fire(String propertyName, Object first, Object second) {
        GarudaBackendPropertyChangeEvent evt = new GarudaBackendPropertyChangeEvent(this, propertyName, first, second);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(evt);
        }
    }
}
