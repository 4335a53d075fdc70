/*
 * Logs in as alice once for the whole class and drives the Garuda menu from clicks on model rows.
 * After a model row is clicked, Send To must list by name the gadgets that load that model's
 * format, and choosing one must copy the model's file into that gadget's folder under
 * garuda.gadgets.dir. Other tests hold the gadget reply back to see the menu's notice and check
 * the status line for a refused extension. One reaches into the backend to hand the client a file
 * from a gadget and read the answer the client sent.
 */
package jp.fentania.dbpfclient.window;

import static jp.fentania.dbpfclient.window.ClientWindow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.fentania.dbpfclient.garuda.Communicator;
import jp.fentania.dbpfclient.menu.MenuGaruda;
import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.Gadget;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fetched SBML model is offered to the gadgets that load SBML and sent to the chosen one; a
 * format Garuda can't take is flashed. A file loaded from Garuda is answered with whether it
 * exists.
 */
public class GarudaTest {

    @BeforeClass
    public static void startClient() throws Exception {
        start("alice", "alice2024");
    }

    /** The names in Garuda > Send To once it is on and filled (on the event thread). */
    private static List<String> sendToGadgets() {
        JMenu sendTo = find(client, JMenu.class, "Send To");
        List<String> names = new ArrayList<String>();
        for (Component c : sendTo.getMenuComponents()) {
            names.add(((JMenuItem) c).getText());
        }
        // Gives null until the submenu is both enabled and holds at least one item, so a caller
        // waiting on it sees nothing while the gadget list is still on its way.
        return sendTo.isEnabled() && !names.isEmpty() ? names : null;
    }

    @Test
    public void anSbmlModelIsSentToTheChosenGadgetThatLoadsSbml() throws Exception {
        clickModel(1);
        // Model 1's file is SBML, so only the gadgets that list that type are offered, in the
        // alphabetical order the backend reads them in.
        assertEquals(Arrays.asList("Pathway Simulator", "SBML Viewer"), await("the gadgets", GarudaTest::sendToGadgets));

        edt(() -> {
            find(client, JMenuItem.class, "SBML Viewer").doClick();
            return null;
        });
        // The backend copies a sent file into a folder named after the gadget and keeps the file's
        // own name, so the copy must match the original byte for byte.
        File sent = new File(System.getProperty("garuda.gadgets.dir"), "SBML Viewer/hh_squid_axon.xml");
        assertArrayEquals(Files.readAllBytes(original("hh_squid_axon.xml").toPath()), Files.readAllBytes(sent.toPath()));
        // Only the chosen gadget gets the file; no folder may appear for the other one.
        assertFalse(new File(System.getProperty("garuda.gadgets.dir"), "Pathway Simulator").exists());
    }

    @Test
    public void anIsmlModelIsOfferedToTheGadgetsThatLoadPhml() throws Exception {
        clickModel(34);
        assertEquals(Arrays.asList("PHML Editor", "Pathway Simulator"), await("the gadgets", () -> {
            List<String> names = sendToGadgets();
            // Waits for a list without SBML Viewer, so a list left over from an earlier SBML model
            // is not taken for model 34's.
            return names != null && !names.contains("SBML Viewer") ? names : null;
        }));
    }

    @Test
    public void openingTheMenuWhileTheGadgetsAreAwaitedSaysSo() throws Exception {
        String gotSoftwares = "jp.sbi.garuda.client.backend.gotSoftwares";
        MenuGaruda menu = edt(() -> find(client, MenuGaruda.class));
        // the reply is held back from the menu, so it keeps waiting for it
        client.getCommunicator().removePropertyChangeListener(gotSoftwares, menu);
        try {
            clickModel(2);
            // Waiting for Download puts the click's fetch behind the test before the menu is
            // opened.
            await("the download", () -> find(client, JButton.class, "Download").isEnabled());
            edt(() -> {
                // Selecting and then deselecting the menu opens and closes it as a user would,
                // while it still has no gadget list.
                menu.setSelected(true);
                menu.setSelected(false);
                return null;
            });
            JOptionPane notice = awaitDialog(JOptionPane.class);
            assertEquals("Attached file was not sent to Garuda", notice.getMessage());
            edt(() -> {
                SwingUtilities.getWindowAncestor(notice).dispose();
                return null;
            });
        } finally {
            // The listener goes back even if an assertion fails, because every test in the class
            // shares the client and later ones need the gadget reply.
            client.getCommunicator().addPropertyChangeListener(gotSoftwares, menu);
        }
    }

    @Test
    public void aFormatGarudaCannotTakeIsFlashed() throws Exception {
        clickModel(15);
        // Model 15 carries a .hoc file, and the status line must name that extension.
        awaitStatus("This file format (.hoc) cannot be sent to Garuda.");
    }

    @Test
    public void aFileLoadedFromGarudaIsAnsweredWithWhetherItExists() throws Exception {
        // The backend is a private field of the Communicator, so it is read by reflection in order
        // to play the platform's side of the exchange.
        Field field = Communicator.class.getDeclaredField("mGarudaClientBackend");
        field.setAccessible(true);
        GarudaClientBackend backend = (GarudaClientBackend) field.get(client.getCommunicator());

        File file = original("hh_squid_axon.xml");
        backend.receiveFileFromGadget(new Gadget("SBML Viewer"), file.getAbsolutePath());
        // The backend's fire delivers the loadFile event on the calling thread, and the answer is
        // read straight after it; true means the path was found.
        assertTrue(backend.getLoadDataResponse("SBML Viewer"));
        backend.receiveFileFromGadget(new Gadget("SBML Viewer"), file.getAbsolutePath() + ".missing");
        // A path with .missing appended does not exist, so the stored answer for the same gadget
        // is replaced with false.
        assertFalse(backend.getLoadDataResponse("SBML Viewer"));
    }
}
