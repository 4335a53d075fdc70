/*
 * Logs in as bob and checks Save As in two steps that run in name order, so the a_ test sees a
 * client with nothing fetched yet. With nothing fetched, Save As must raise an error dialog. After
 * model 1 is fetched, the file picked in the chooser must receive the model. A second save onto
 * that file, now holding other bytes, must wait on an OK/Cancel confirm before replacing it.
 */
package jp.fentania.dbpfclient.window;

import static jp.fentania.dbpfclient.window.ClientWindow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.fentania.dbpfclient.RepositoryFixture;
import jp.fentania.dbpfclient.menu.MenuFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save As with nothing fetched shows the error dialog; a fetched file is written where the
 * file chooser says, and an existing file is replaced only after the confirm's OK.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAsTest {

    @BeforeClass
    public static void startClient() throws Exception {
        start("bob", "bob2024");
    }

    /** Waits for the file chooser and chooses the file in it. */
    private static void choose(File file) throws Exception {
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        edt(() -> {
            // approveSelection is the same step the chooser's approve button takes, so the client
            // receives this file as the user's choice.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    @Test
    public void a_withNothingFetchedSaveAsShowsTheErrorDialog() throws Exception {
        // saveAs is queued with invokeLater so that this thread can go on to find and answer the
        // dialog it opens.
        SwingUtilities.invokeLater(() -> find(client, MenuFile.class).saveAs());
        JOptionPane error = awaitDialog(JOptionPane.class);
        assertEquals(JOptionPane.ERROR_MESSAGE, (int) edt(error::getMessageType));
        edt(() -> {
            // Setting the value answers the pane as a click on OK would, which closes its dialog.
            error.setValue(JOptionPane.OK_OPTION);
            return null;
        });
    }

    @Test
    public void b_saveAsWritesTheFetchedFileAndAsksBeforeReplacingOne() throws Exception {
        byte[] model = Files.readAllBytes(original("hh_squid_axon.xml").toPath());
        clickModel(1);
        await("Save As on", () -> find(client, JMenuItem.class, "SaveAs").isEnabled());

        File target = new File(RepositoryFixture.home, "saved/model.xml");
        // The folder is made first so that the chooser can select a file inside it.
        target.getParentFile().mkdirs();
        SwingUtilities.invokeLater(() -> find(client, JMenuItem.class, "SaveAs").doClick());
        choose(target);
        await("the saved file", () -> target.isFile() && Arrays.equals(model, Files.readAllBytes(target.toPath())));

        // The saved file is overwritten with other bytes so the later comparison can tell whether
        // it was replaced.
        Files.write(target.toPath(), "old".getBytes());
        // Download leads to the same chooser; since the target now exists, a confirm must come
        // before anything is written.
        SwingUtilities.invokeLater(() -> find(client, JButton.class, "Download").doClick());
        choose(target);
        JOptionPane confirm = awaitDialog(JOptionPane.class);
        assertEquals(JOptionPane.OK_CANCEL_OPTION, (int) edt(confirm::getOptionType));
        // Until OK is chosen, the file must still hold the old bytes.
        assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
        edt(() -> {
            confirm.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // After OK, the target must hold the model's bytes again.
        await("the replaced file", () -> Arrays.equals(model, Files.readAllBytes(target.toPath())));
    }
}
