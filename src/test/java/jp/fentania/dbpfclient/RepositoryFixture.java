package jp.fentania.dbpfclient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.preferences.SystemProperty;
import stubs.repository.RepositoryServer;

/**
 * Test helper: starts the repository stand-in on a free port and points the client at it, with
 * a new settings folder. Call start before anything loads DBPFCommunicator.
 */
public class RepositoryFixture {
    public static RepositoryServer server;
    public static File home;

    public static void start(long sessionTimeoutMillis) throws IOException {
        home = Files.createTempDirectory("dbpf-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("garuda.gadgets.dir", new File(home, "garuda-gadgets").getPath());
        server = new RepositoryServer(new File("stubs/repository/data"), sessionTimeoutMillis);
        System.setProperty("dbpf.host", "http://localhost:" + server.start(0));
    }

    /**
     * Sets up the settings and the communicator as DBPFClientLauncher.initSystem does, without the
     * window.
     */
    public static DBPFCommunicator initClient() throws Exception {
        SystemProperty.init(new String[] { "--test", "--log" });
        Property.initialize();
        DBPFCommunicator.initialize();
        return DBPFCommunicator.getInstance();
    }

    /**
     * A listener that keeps the value of the first event of the given name.
     */
    public static class Waiter<T> implements PropertyChangeListener {
        private final String name;
        private final BlockingQueue<Object[]> values = new ArrayBlockingQueue<Object[]>(1);

        public Waiter(String name) {
            this.name = name;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (name.equals(evt.getPropertyName())) {
                values.offer(new Object[] { evt.getNewValue() });
            }
        }

        @SuppressWarnings("unchecked")
        public T await() throws InterruptedException {
            Object[] value = values.poll(30, TimeUnit.SECONDS);
            if (value == null) {
                throw new AssertionError(name + " did not come");
            }
            return (T) value[0];
        }
    }
}
