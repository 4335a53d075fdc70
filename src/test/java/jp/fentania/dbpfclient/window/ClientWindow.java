package jp.fentania.dbpfclient.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.DBPFClientLauncher;
import jp.fentania.dbpfclient.RepositoryFixture;
import jp.fentania.dbpfclient.components.DatabaseTablePane;
import jp.fentania.dbpfclient.utility.Utility;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Test helper for the tests through the window: starts the repository stand-in and the client as
 * DBPFClientLauncher builds it, finds components by walking the windows, and clicks as a user does.
 */
public class ClientWindow {
    public static DBPFClient client;
    public static DatabaseTablePane table;

    /**
     * Starts the client with --test, logged in by the auto-login when user is not null, and waits
     * for the first listing.
     */
    public static void start(String user, String password) throws Exception {
        RepositoryFixture.start(60000);
        if (user != null) {
            File settings = new File(RepositoryFixture.home, ".dbpfclient");
            settings.mkdirs();
            Properties props = new Properties();
            props.setProperty("user.username", user);
            props.setProperty("user.password", Utility.encrypt(password));
            try (OutputStream out = new FileOutputStream(new File(settings, "dbpf-client.properties"))) {
                props.store(out, null);
            }
        }
        DBPFClientLauncher.main(new String[] { "--test", "--log" });
        awaitClient();
    }

    /** Waits for the main window to show the first listing. */
    public static void awaitClient() throws Exception {
        client = await("the main window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DBPFClient && w.isShowing()) {
                    return (DBPFClient) w;
                }
            }
            return null;
        });
        table = edt(() -> find(client, DatabaseTablePane.class));
        await("the first listing", () -> table.getText().contains("detail.php?item_id=") ? true : null);
        // A flash message of the start ("You are logged in as ...") clears the status line when it
        // ends, even if setMessage has put another message there by then: let it end first.
        Field flash = DBPFClient.class.getDeclaredField("mMessageThread");
        flash.setAccessible(true);
        Thread flashing = (Thread) flash.get(client);
        if (flashing != null) {
            flashing.join();
        }
    }

    /** Runs the call on the event thread and returns its value. */
    public static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> value = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                value.set(call.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return value.get();
    }

    /** Polls the call on the event thread until it gives a value that is not null (or false). */
    public static <T> T await(String what, Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = edt(call);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The first component of the type under root, menus included. */
    public static <T extends Component> T find(Container root, Class<T> type) {
        return find(root, type, c -> true);
    }

    /** The first component of the type under root whose name or button text is label. */
    public static <T extends Component> T find(Container root, Class<T> type, String label) {
        return find(root, type, c -> label.equals(c.getName())
                || (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())));
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<? super T> test) {
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a showing window holding a component of the type, and returns that component. */
    public static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
        return await("a window with a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() && w != client ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    /** The text of the status line. */
    public static String status() throws Exception {
        return edt(() -> find(client, JXBusyLabel.class).getText());
    }

    /** Waits for the status line to show the message; a flash message stays only 2 s. */
    public static void awaitStatus(String message) throws Exception {
        await("the status \"" + message + "\"", () -> message.equals(find(client, JXBusyLabel.class).getText()));
    }

    /** Clicks the link of a model in the table as a user does: its hyperlink event, then the click. */
    public static void clickModel(int itemId) throws Exception {
        hyperlink(itemId, HyperlinkEvent.EventType.ACTIVATED);
        click();
    }

    /** Fires the table's hyperlink event for a model's link, as the pointer on that link does. */
    public static void hyperlink(int itemId, HyperlinkEvent.EventType type) throws Exception {
        URL url = new URL(System.getProperty("dbpf.host") + "/modules/xoonips/detail.php?item_id=" + itemId);
        edt(() -> {
            table.fireHyperlinkUpdate(new HyperlinkEvent(table, type, url));
            return null;
        });
    }

    /** A click in the table. */
    public static void click() throws Exception {
        edt(() -> {
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    1, 1, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** The settings folder's copy of a fetched model file. */
    public static File fetched(String name) {
        return new File(RepositoryFixture.home, ".dbpfclient/" + name);
    }

    /** The stand-in's copy of a model file. */
    public static File original(String name) {
        return new File("stubs/repository/data/files/" + name);
    }
}
