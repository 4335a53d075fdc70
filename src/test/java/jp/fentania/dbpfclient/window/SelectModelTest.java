/*
 * Starts the client with no user and then clicks model links in the listing. Logged out, a click
 * must mark exactly one row with the cur-select id and turn More Info on, while Download and Save
 * As stay off and the status line asks for a login. A hover that ends before the click must select
 * nothing. Logged in as alice, a click must fetch the model's file and turn both on.
 */
package jp.fentania.dbpfclient.window;

import static jp.fentania.dbpfclient.window.ClientWindow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.event.HyperlinkEvent;

import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A click on a model's link marks its row and turns More Info on; logged in, the model's file
 * is fetched and Download and Save As are on; logged out, the status line asks to log in.
 */
public class SelectModelTest {

    @BeforeClass
    public static void startClient() throws Exception {
        start(null, null);
    }

    /** Whether Download and File > Save As are on (on the event thread). */
    private static boolean downloadOn() {
        return find(client, JButton.class, "Download").isEnabled() && find(client, JMenuItem.class, "SaveAs").isEnabled();
    }

    @Test
    public void loggedOutAClickMarksTheRowAndAsksToLogIn() throws Exception {
        // Logging out through the shared instance keeps this test independent of whether the
        // logged-in test ran first.
        DBPFCommunicator.getInstance().logout();
        clickModel(6);

        awaitStatus("You must log in the DBPF for download the files or send files to Garuda.");
        TagNode page = new HtmlCleaner().clean(edt(() -> table.getText()));
        // The page is parsed to count the cur-select marks; exactly one means the click moved the
        // mark rather than adding a second.
        assertEquals(1, page.getElementsByAttValue("id", "cur-select", true, true).length);
        TagNode row = page.findElementByAttValue("id", "cur-select", true, true);
        // The marked row must hold the link to item 6 on the host that the dbpf.host property
        // names.
        assertNotNull(row.findElementByAttValue("href", System.getProperty("dbpf.host")
                + "/modules/xoonips/detail.php?item_id=6", true, true));
        assertTrue(edt(() -> find(client, JButton.class, "MoreInfo").isEnabled()));
        assertFalse(edt(() -> find(client, JButton.class, "Download").isEnabled()
                || find(client, JMenuItem.class, "SaveAs").isEnabled()));
    }

    @Test
    public void aClickAfterThePointerLeftALinkSelectsNothing() throws Exception {
        hyperlink(3, HyperlinkEvent.EventType.ENTERED);
        hyperlink(3, HyperlinkEvent.EventType.EXITED);
        // The click comes after the pointer has left link 3, so it must not pick that item; a null
        // row also passes.
        click();
        HashMap<String, String> row = edt(() -> table.getSelectedRow());
        assertFalse(row != null && "3".equals(row.get("item_id")));
    }

    @Test
    public void loggedInAClickFetchesTheModelFileAndTurnsDownloadOn() throws Exception {
        DBPFCommunicator.getInstance().login("alice", "alice2024");
        clickModel(1);

        await("Download and Save As on", SelectModelTest::downloadOn);
        // The fetched copy must match the original byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(original("hh_squid_axon.xml").toPath()),
                Files.readAllBytes(fetched("hh_squid_axon.xml").toPath())));
    }
}
