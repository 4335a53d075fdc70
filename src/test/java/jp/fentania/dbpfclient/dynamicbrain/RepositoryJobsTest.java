/*
 * Drives searches, logins, auto-login and file downloads through the DBPFCommunicator singleton
 * against a local repository server started once for the class, and checks the HTML and files they
 * produce. startRepository must run first, because RepositoryFixture.start sets the host and home
 * properties that the client reads when it is initialised. search and download hand a Waiter to
 * the communicator and block on its first COMPLETED event for up to 30 seconds. itemIds reduces a
 * result page to the ordered ids of its detail links, which the tests compare with expected lists.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import jp.fentania.dbpfclient.RepositoryFixture;
import jp.fentania.dbpfclient.RepositoryFixture.Waiter;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFDownloadFileEntity;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFEntity;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFEntityUtility;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFSearchEntity;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.preferences.PropertyKies;
import jp.fentania.dbpfclient.utility.Utility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs against the repository stand-in, through DBPFCommunicator as the window uses
 * it.
 */
public class RepositoryJobsTest {
    private static DBPFCommunicator comm;

    @BeforeClass
    public static void startRepository() throws Exception {
        // A 60 s session timeout keeps the server from expiring a login between the steps of a
        // test.
        RepositoryFixture.start(60000);
        comm = RepositoryFixture.initClient();
    }

    @AfterClass
    public static void stopRepository() {
        RepositoryFixture.server.stop();
    }

    /**
     * Blocks until the search reports SearchModelDb.COMPLETED and returns that event's new value,
     * the result HTML; if no such event comes within 30 s, the Waiter throws an AssertionError.
     */
    static String search(DBPFSearchEntity entity) throws Exception {
        Waiter<String> done = new Waiter<String>(SearchModelDb.COMPLETED);
        DBPFCommunicator.getInstance().search(entity, done);
        return done.await();
    }

    private static DBPFSearchEntity keyword(String keyword) {
        DBPFSearchEntity entity = new DBPFSearchEntity();
        entity.setKeyword(keyword);
        return entity;
    }

    /** The item ids of the detail links in a result, in order. */
    static List<Integer> itemIds(String html) {
        List<Integer> ids = new ArrayList<Integer>();
        // Picks the id out of each link such as detail.php?item_id=21, in page order with repeats
        // kept, so a link shown twice appears twice in the list.
        Matcher m = Pattern.compile("detail\\.php\\?item_id=(\\d+)").matcher(html);
        while (m.find()) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        return ids;
    }

    /**
     * Both ends are included: range(51, 60) gives the ten ids 51 to 60.
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = from; i <= to; i++) {
            ids.add(i);
        }
        return ids;
    }

    @Test
    public void theFirstSearchListsEveryModelAndItsPagingLinksLoadTheNextPage() throws Exception {
        // An empty entity lists every model: ids 1 to 50 on the first page, then 51 to 60 on the
        // second.
        String first = search(new DBPFSearchEntity());
        assertEquals(range(1, 50), itemIds(first));

        Matcher next = Pattern.compile("href=\"([^\"]*)\"[^>]*>NEXT<").matcher(first);
        assertTrue(first, next.find());
        // The link comes out of HTML, so each &amp; must become & again before createFromQuery
        // parses the query string.
        String link = next.group(1).replace("&amp;", "&");
        DBPFSearchEntity page2 = (DBPFSearchEntity) DBPFEntityUtility.createFromQuery(link,
                DBPFEntity.EntityType.ENTITY_SEARCH);
        assertEquals(2, page2.getCurrentPage());
        String second = search(page2);
        assertEquals(range(51, 60), itemIds(second));
        assertTrue(second.contains(">PREV<"));
    }

    @Test
    public void aQuickSearchShowsItsHitsOrSaysThatNothingWasFound() throws Exception {
        assertEquals(range(1, 4), itemIds(search(keyword("squid"))));

        // The angle brackets check that the not-found message shows the keyword HTML-escaped, not
        // as markup.
        String none = search(keyword("zebrafish<b>"));
        assertTrue(none, none.contains("Does not found the Item : zebrafish&lt;b&gt;"));
        assertTrue(itemIds(none).isEmpty());
    }

    @Test
    public void anAdvancedSearchLooksOnlyInTheTargetedFields() throws Exception {
        // With a target flag set, the keyword is matched only in the flagged fields; the model id
        // search also flags paper title and still hits only item 7.
        DBPFSearchEntity byCreator = keyword("Ito");
        byCreator.setModelCreator(true);
        assertEquals(Arrays.asList(13, 15, 51, 52, 53, 55), itemIds(search(byCreator)));

        DBPFSearchEntity byModelId = keyword("DBPF-000107");
        byModelId.setModelId(true);
        byModelId.setPaperTitle(true);
        assertEquals(Arrays.asList(7), itemIds(search(byModelId)));
    }

    @Test
    public void loginStoresTheCredentialsAndLogoutClearsThem() throws Exception {
        Property prop = Property.getInstance();
        try {
            // A rejected login must throw LoginException and leave the communicator logged out.
            comm.login("alice", "wrong");
            fail("a wrong password logged in");
        } catch (LoginException expected) {
            assertFalse(comm.isLogined());
        }

        comm.login("alice", "alice2024");
        assertTrue(comm.isLogined());
        assertEquals("alice", comm.getUserId());
        // The password is stored encrypted, so it is compared only after Utility.decrypt.
        assertEquals("alice2024", Utility.decrypt(prop.getValue(PropertyKies.PASSWORD)));

        comm.logout();
        assertFalse(comm.isLogined());
        // Logout stores empty strings, not nulls, under both keys.
        assertEquals("", prop.getValue(PropertyKies.USERNAME));
        assertEquals("", prop.getValue(PropertyKies.PASSWORD));
    }

    @Test
    public void autoLoginUsesTheStoredCredentials() throws Exception {
        Property prop = Property.getInstance();
        prop.setValue(PropertyKies.USERNAME, "bob");
        // The credentials are seeded in the encrypted form that login writes, so autologin has to
        // read and decrypt them itself.
        prop.setValue(PropertyKies.PASSWORD, Utility.encrypt("bob2024"));
        comm.autologin();
        assertTrue(comm.isLogined());
        assertEquals("bob", comm.getUserId());
    }

    @Test
    public void aModelFileIsFetchedIntoTheSettingsFolder() throws Exception {
        comm.login("carol", "carol2024");
        // The detail link is built from the dbpf.host property, so it points at the port the
        // fixture chose.
        DBPFDownloadFileEntity entity = (DBPFDownloadFileEntity) DBPFEntityUtility.createFromQuery(
                System.getProperty("dbpf.host") + "/modules/xoonips/detail.php?item_id=21",
                DBPFEntity.EntityType.ENTITY_DOWNLOAD_FILE);
        Map<String, Object> result = download(entity);

        File file = (File) result.get("file");
        // The file is saved under .dbpfclient in the temporary home with the model's file name,
        // and its bytes must match the server's copy.
        assertEquals(new File(RepositoryFixture.home, ".dbpfclient/ventricular_myocyte.xml"), file);
        assertEquals("xml", result.get("extension"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/repository/data/files/ventricular_myocyte.xml").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(file, comm.getLastDownloadFileInfo().get("file"));
    }

    /**
     * Static and package-private so that SessionExpiryTest can reuse it; a null COMPLETED value
     * means nothing was fetched and fails the test.
     */
    static Map<String, Object> download(DBPFDownloadFileEntity entity) throws InterruptedException {
        Waiter<Map<String, Object>> done = new Waiter<Map<String, Object>>(DownloadFromModelDb.COMPLETED);
        DBPFCommunicator.getInstance().downloadFile(entity, done);
        Map<String, Object> result = done.await();
        if (result == null) {
            throw new AssertionError("nothing was fetched");
        }
        return result;
    }
}
