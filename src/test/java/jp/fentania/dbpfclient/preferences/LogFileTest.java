/*
 * Checks that debug and error lines reach the log file under .dbpfclient in the home folder only
 * when SystemProperty.init is given --log. user.home points at a fresh temporary folder, so the
 * file starts absent and File.length reads 0 until something is written.
 */
package jp.fentania.dbpfclient.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.fentania.dbpfclient.logger.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void onlyTheLogFlagWritesTheLogIntoTheSettingsFolder() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        File log = new File(home.getRoot(), ".dbpfclient" + File.separator + "log");

        SystemProperty.init(new String[] { "--test" });
        Log.d("LogFileTest", "not written");
        assertEquals(0, log.length());

        SystemProperty.init(new String[] { "--test", "--log" });
        Log.d("LogFileTest", "written to the log");
        // Each line is expected as the tag in brackets, then the level, then the message.
        Log.e("LogFileTest", "an error is written too");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("[LogFileTest] DEBUG written to the log"));
        assertTrue(text, text.contains("[LogFileTest] ERROR an error is written too"));
    }
}
