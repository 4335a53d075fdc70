/*
 * Runs the launcher the way a first start does, with the repository fixture already serving. It
 * checks that the splash window appears before any client window, and that its Close button
 * disposes the splash and lets the client appear. It then checks that the first listing links item
 * ids 1 through 50 in order.
 */
package jp.fentania.dbpfclient.window;

import static jp.fentania.dbpfclient.window.ClientWindow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.DBPFClientLauncher;
import jp.fentania.dbpfclient.RepositoryFixture;
import jp.fentania.dbpfclient.SplashWindow;

import org.junit.Test;

/**
 * A first run shows the splash window, and its Close starts the client with the first listing.
 */
public class FirstRunTest {

    @Test
    public void theSplashShowsItsMessageAndItsCloseOpensTheListing() throws Exception {
        // The fixture is started before the launcher so the client has a repository to list from
        // once it opens.
        RepositoryFixture.start(60000);
        DBPFClientLauncher.main(new String[] { "--log" });

        // The lambda gives back a SplashWindow only once one is showing, and null before that.
        SplashWindow splash = await("the splash window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SplashWindow && w.isShowing()) {
                    return (SplashWindow) w;
                }
            }
            return null;
        });
        String message = edt(() -> find(splash, JEditorPane.class).getText());
        assertTrue(message, message.contains("Welcome to the DBPF Client.") && message.contains("Press Close to start."));
        // Before the click no DBPFClient window may exist, so the client must wait for Close
        // rather than start alongside the splash.
        assertTrue("the client started before Close", edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DBPFClient) {
                    return false;
                }
            }
            return true;
        }));

        edt(() -> {
            find(splash, JButton.class, "Close").doClick();
            return null;
        });
        awaitClient();
        // The splash must be disposed, not merely hidden; isDisplayable turns false only once a
        // window's resources are released.
        assertTrue(edt(() -> !splash.isDisplayable()));

        List<Integer> ids = new ArrayList<Integer>();
        // Each item link in the listing's HTML yields its item_id in page order; for example,
        // detail.php?item_id=7 adds 7.
        Matcher m = Pattern.compile("detail\\.php\\?item_id=(\\d+)").matcher(edt(() -> table.getText()));
        while (m.find()) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 1; i <= 50; i++) {
            expected.add(i);
        }
        // The first listing must hold exactly items 1 to 50, ascending, with no gaps or repeats.
        assertEquals(expected, ids);
    }
}
