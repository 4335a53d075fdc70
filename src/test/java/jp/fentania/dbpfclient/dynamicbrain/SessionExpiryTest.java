/*
 * Checks that a download still succeeds after the server has expired the session, with the
 * communicator logging in again by itself. The server gets a 1 s session timeout and the test
 * sleeps 2 s after login, so the session is past its timeout before the download starts.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.fentania.dbpfclient.RepositoryFixture;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFDownloadFileEntity;

import org.junit.AfterClass;
import org.junit.Test;

public class SessionExpiryTest {

    @AfterClass
    public static void stopRepository() {
        RepositoryFixture.server.stop();
    }

    @Test
    public void aDownloadLogsInAgainAfterTheServerExpiredTheSession() throws Exception {
        RepositoryFixture.start(1000);
        DBPFCommunicator comm = RepositoryFixture.initClient();
        comm.login("alice", "alice2024");
        Thread.sleep(2000);

        DBPFDownloadFileEntity entity = new DBPFDownloadFileEntity();
        entity.setId("DBPF-000115");
        File file = (File) RepositoryJobsTest.download(entity).get("file");
        assertTrue(file.getName(), file.getName().equals("pyramidal_cell.hoc") && file.isFile());
        assertTrue(comm.isLogined());
    }
}
