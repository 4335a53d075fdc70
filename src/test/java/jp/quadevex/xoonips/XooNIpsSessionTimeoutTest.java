package jp.quadevex.xoonips;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.repository.RepositoryServer;

/**
 * A session the server timed out (code 101) is logged in again, as the same user.
 */
public class XooNIpsSessionTimeoutTest {
    private static RepositoryServer server;
    private static URL api;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RepositoryServer(new File("stubs/repository/data"), 1000);
        api = new URL("http://localhost:" + server.start(0) + "/modules/xoonips/xoonipsapi.php");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void timedOutSessionLogsInAgain() throws Exception {
        XooNIpsSession s = new XooNIpsSession(api, "bob", "bob2024");
        Thread.sleep(1500);
        // A guest would get code 103 here.
        assertEquals(22, s.getUsedItems());
        s.close();
    }
}
