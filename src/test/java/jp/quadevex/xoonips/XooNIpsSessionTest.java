/*
 * Runs the XooNIps session library against a repository server started from stubs/repository/data
 * and checks each call. The calls covered are login and its error codes, index trees, keyword and
 * index searches with their bounds, and item types. It also covers reading, registering, updating
 * and removing items, and the account figures. Failures are checked through the code or message of
 * XooNIpsException. Tests that write register items in index 10 and remove them before closing, so
 * the fixed counts the searches read are not disturbed.
 */
package jp.quadevex.xoonips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.repository.RepositoryServer;

/**
 * The library's jobs, against the repository stand-in. Items are written as alice;
 * the figures are read as bob, whose items stay as they are.
 */
public class XooNIpsSessionTest {
    private static final String MODEL = "detail_field.model_data";
    private static final String CREATOR = "detail_field.creator";
    private static RepositoryServer server;
    private static URL api;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RepositoryServer(new File("stubs/repository/data"), 600000);
        // The port that the server reports from start(0) goes into the API URL, so the test never
        // depends on a fixed port.
        api = new URL("http://localhost:" + server.start(0) + "/modules/xoonips/xoonipsapi.php");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static XooNIpsSession alice() throws Exception {
        return new XooNIpsSession(api, "alice", "alice2024");
    }

    /** Asserts that the call fails with the server's code. */
    private static void assertCode(int code, Call call) throws Exception {
        try {
            call.run();
            // Reaching this line means the call returned normally, so the test fails and names the
            // code it expected.
            fail("no error " + code);
        } catch (XooNIpsException e) {
            // Only the first code the exception carries, getCode(0), is compared.
            assertEquals(code, e.getCode(0));
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(XooNIpsFile f) {
        return new String(f.getFile(), StandardCharsets.UTF_8);
    }

    /** Registers a model item of alice with one file; returns its id. */
    private static XooNIpsItem register(XooNIpsSession s, String content) throws Exception {
        // The first listed type is used; itemTypes shows there is exactly one, xnpmodel.
        XooNIpsItem item = XooNIpsItemFactory.instance().create(s.getItemTypeList()[0]);
        item.setTitles(new String[] { "Test model" });
        item.setIndexes(new int[] { 10 });
        item.putValue(CREATOR, "Tester");
        item.addFile(MODEL, new XooNIpsFile(bytes(content), "test.xml"));
        // false registers a new item, and the item then holds the id the server gave it, which
        // callers read. The update tests pass true for an existing item, and passing false again
        // for the same item fails with Error Already Exists.
        s.putXooNIpsItem(item, false);
        return item;
    }

    @Test
    public void login() throws Exception {
        // Bad credentials, a guest, close().
        assertCode(102, () -> new XooNIpsSession(api, "alice", "wrong"));
        XooNIpsSession guest = new XooNIpsSession(api);
        // A guest can still read public indexes; the public root is index 2.
        assertEquals(2, guest.getRootIndex("public").getIndexNo());
        assertCode(103, () -> guest.getUsedItems());
        XooNIpsSession s = alice();
        assertTrue(s.getUsedItems() > 0);
        s.close();
        assertCode(101, () -> s.getUsedItems());
    }

    @Test
    public void indexes() throws Exception {
        XooNIpsSession s = alice();
        XooNIpsIndex root = s.getRootIndex("public");
        assertEquals("Public", root.getName());
        // The root has no parent, which reads as -1.
        assertEquals(-1, root.getParent());
        XooNIpsIndex[] subs = root.getSubIndex();
        assertEquals(3, subs.length);
        assertEquals(5, subs[0].getIndexNo());
        // getSubIndex(5) must agree with the tree walked from the root: index 5's first child is
        // 8.
        assertEquals(8, s.getSubIndex(5)[0].getIndexNo());
        XooNIpsIndex ion = s.getIndex(8);
        assertEquals("Ion channels", ion.getName());
        assertEquals(5, ion.getParent());
        assertEquals("public", ion.getOpenLevel());
        s.close();
    }

    @Test
    public void keywordSearch() throws Exception {
        // Found-in, simple items, their details, the sort option, positions out of bounds.
        XooNIpsSession s = alice();
        XooNIpsSearchResult r = s.search(XooNIpsQueryFactory.createSimpleQuery("squid", "item_id", "asc"));
        assertEquals(6, r.getCount());
        // getFoundIn gives one number per hit in result order; the first four hits share one value
        // and the last two another.
        assertArrayEquals(new int[] { 3, 3, 3, 3, 2, 2 }, r.getFoundIn());
        XooNIpsSimpleItem[] simple = r.getXooNIpsSimpleItem();
        assertEquals(54, simple[5].getItemID());
        assertEquals("Hodgkin-Huxley model of the squid giant axon", simple[0].getTitle());
        assertTrue(simple[0].getText().startsWith("DBPF-000101"));
        assertEquals("DBPF-000101", simple[0].getDetail().getExt_id());
        // The range (0, 6) covers all six hits as full items, so [5] is again id 54, as in the
        // simple list.
        assertEquals(54, r.getXooNIpsItem(0, 6)[5].getItemID());
        XooNIpsSearchResult desc = s.search(XooNIpsQueryFactory.createSimpleQuery("squid", "item_id", "desc"));
        // Sorted descending, the highest id, 54, comes first.
        assertEquals(54, desc.getXooNIpsSimpleItem(0).getItemID());
        // Each of these must fail with the same message: getFoundIn(6) and getXooNIpsItem(6) are
        // one past the last position, -1 is below zero, and (4, 3) is refused as well.
        for (Call c : new Call[] { () -> r.getFoundIn(6), () -> r.getXooNIpsSimpleItem(-1), () -> r.getXooNIpsItem(6),
                () -> r.getXooNIpsSimpleItem(4, 3) }) {
            try {
                c.run();
                fail("no error");
            } catch (XooNIpsException e) {
                assertEquals("Error Index Out of Bounds", e.getMessage());
            }
        }
        s.close();
    }

    @Test
    public void indexSearchAndBatches() throws Exception {
        // An index query with its full items; more simple items than one batch (50).
        XooNIpsSession s = alice();
        XooNIpsSearchResult r = s.search(XooNIpsQueryFactory.createIndexQuery(s.getIndex(8), "item_id", "asc"));
        assertEquals(4, r.getCount());
        // An index query marks each hit as found in the index itself.
        assertEquals(XooNIpsSearchResult.FOUND_IN_INDEX, r.getFoundIn(0));
        XooNIpsItem[] items = r.getXooNIpsItem();
        assertEquals(5, items[3].getItemID());
        // Item 5 is filed under index 8 only.
        assertArrayEquals(new int[] { 8 }, items[3].getIndexes());
        XooNIpsSimpleItem[] all = s.search(XooNIpsQueryFactory.createSimpleQuery("DBPF", "item_id", "asc")).getXooNIpsSimpleItem();
        // All 60 hits must come back in id order, the 51st included, so the items after the first
        // batch must be fetched too.
        assertEquals(60, all.length);
        for (int i = 0; i < all.length; i++) {
            assertEquals(i + 1, all[i].getItemID());
        }
        s.close();
    }

    @Test
    public void itemTypes() throws Exception {
        // The fields, and one cached type a session.
        XooNIpsSession s = alice();
        XooNIpsItemType[] types = s.getItemTypeList();
        assertEquals(1, types.length);
        assertEquals("xnpmodel", types[0].getTypeName());
        assertEquals(5, types[0].getFields().length);
        assertEquals("FILE", types[0].getField(MODEL).getType());
        assertEquals("STRING", types[0].getField(CREATOR).getType());
        assertEquals(MODEL, types[0].getMainFileField());
        assertNull(types[0].getPreviewField());
        assertSame(types[0], s.getItemTypeList()[0]);
        // An item fetched later is built on the same cached type object, not on a new one.
        assertSame(types[0], s.getXooNIpsItem(1).getItemType());
        s.close();
    }

    @Test
    public void readItem() throws Exception {
        // Basic and detail fields, and the file through the item.
        XooNIpsSession s = alice();
        XooNIpsItem item = s.getXooNIpsItem(1);
        assertEquals("Hodgkin-Huxley model of the squid giant axon", item.getTitles()[0]);
        assertEquals("alice", item.getUsername());
        assertArrayEquals(new int[] { 5, 8 }, item.getIndexes());
        // SimpleDateFormat uses the default time zone, and only the day is compared.
        assertEquals("2009-06-18", new SimpleDateFormat("yyyy-MM-dd").format(item.getRegistrationDate()));
        assertEquals("Keiko Sato", item.getValue(CREATOR));
        // The file field's value is the file id as text, 501, not the file name; the file itself
        // is reached through getDownloadedFile.
        assertEquals("501", item.getValue(MODEL));
        XooNIpsFile f = item.getDownloadedFile(MODEL, 0);
        assertEquals("hh_squid_axon.xml", f.getFileName());
        assertEquals("text/xml", f.getMimeType());
        // getFile gives the raw bytes, which must match the server's copy on disk.
        assertArrayEquals(Files.readAllBytes(new File("stubs/repository/data/files/hh_squid_axon.xml").toPath()),
                item.getFile(MODEL, 0));
        s.close();
    }

    @Test
    public void register() throws Exception {
        // A new item with a file; registering it again.
        XooNIpsSession s = alice();
        XooNIpsItem item = register(s, "<model>new</model>");
        // The item is read back by the id the put gave it, to prove what the server stored rather
        // than what the local object holds.
        XooNIpsItem read = s.getXooNIpsItem(item.getItemID());
        assertEquals("Test model", read.getTitles()[0]);
        assertEquals("Tester", read.getValue(CREATOR));
        assertArrayEquals(new int[] { 10 }, read.getIndexes());
        assertEquals("test.xml", read.getDownloadedFile(MODEL, 0).getFileName());
        assertEquals("<model>new</model>", text(read.getDownloadedFile(MODEL, 0)));
        try {
            s.putXooNIpsItem(item, false);
            fail("registered twice");
        } catch (XooNIpsException e) {
            assertEquals("Error Already Exists", e.getMessage());
        }
        // Removing the item leaves the data as the other tests expect it.
        s.removeXooNIpsItem(item.getItemID());
        s.close();
    }

    @Test
    public void update() throws Exception {
        // A value, a changed file and a new file; then a removed file.
        XooNIpsSession s = alice();
        int id = register(s, "<model>a</model>").getItemID();
        XooNIpsItem item = s.getXooNIpsItem(id);
        XooNIpsFile a = item.getFiles(MODEL, false)[0];
        item.putValue(CREATOR, "Reviser");
        a.setFile(bytes("<model>a2</model>"), "a2.xml");
        item.addFile(MODEL, new XooNIpsFile(bytes("<model>b</model>"), "b.xml"));
        s.putXooNIpsItem(item, true);
        item = s.getXooNIpsItem(id);
        assertEquals("Reviser", item.getValue(CREATOR));
        XooNIpsFile[] files = item.getFiles(MODEL);
        assertEquals(2, files.length);
        // Changing a file's content keeps its file id, and the added file comes second.
        assertEquals(a.getFileID(), files[0].getFileID());
        assertEquals("<model>a2</model>", text(files[0]));
        assertEquals("<model>b</model>", text(files[1]));
        item.removeFile(MODEL, files[0]);
        s.putXooNIpsItem(item, true);
        XooNIpsItem after = s.getXooNIpsItem(id);
        // After the first file is removed, the field holds only the second file's id, as text.
        assertArrayEquals(new String[] { String.valueOf(files[1].getFileID()) }, after.getValues(MODEL));
        // Adding the removed file's id back by hand makes position 1 point at a file the server no
        // longer has, which must fail with code 105.
        after.addValue(MODEL, String.valueOf(a.getFileID()));
        assertCode(105, () -> after.getDownloadedFile(MODEL, 1));
        s.removeXooNIpsItem(id);
        s.close();
    }

    @Test
    public void updateNewFileTakesOverRemovedId() throws Exception {
        // A removed file and a new one in the same field: the id stays, the content is new.
        XooNIpsSession s = alice();
        int id = register(s, "<model>old</model>").getItemID();
        XooNIpsItem item = s.getXooNIpsItem(id);
        XooNIpsFile old = item.getFiles(MODEL, false)[0];
        item.removeFile(MODEL, old);
        item.addFile(MODEL, new XooNIpsFile(bytes("<model>new</model>"), "new.xml"));
        s.putXooNIpsItem(item, true);
        item = s.getXooNIpsItem(id);
        assertEquals(1, item.getCount(MODEL));
        assertEquals(old.getFileID(), item.getDownloadedFile(MODEL, 0).getFileID());
        assertEquals("<model>new</model>", text(item.getDownloadedFile(MODEL, 0)));
        s.removeXooNIpsItem(id);
        s.close();
    }

    @Test
    public void remove() throws Exception {
        XooNIpsSession s = alice();
        int id = register(s, "<model>gone</model>").getItemID();
        s.removeXooNIpsItem(id);
        // Reading a removed item fails with code 104.
        assertCode(104, () -> s.getXooNIpsItem(id));
        s.close();
    }

    @Test
    public void figures() throws Exception {
        // The figures, as bob (22 items, 31818 bytes of files).
        XooNIpsSession s = new XooNIpsSession(api, "bob", "bob2024");
        assertEquals(100, s.getMaximumItems());
        // The limits are compared as exact numbers: the disk limit is 10485760 bytes, which is 10
        // × 1048576, and the file limit is 2097152, which is 2 × 1048576.
        assertEquals(10485760, s.getMaximumDiskSize());
        assertEquals(22, s.getUsedItems());
        assertEquals(31818, s.getUsedDiskSize());
        assertEquals(2097152, s.getMaximumFileSize());
        assertEquals(340, s.getVersion());
        s.close();
    }
}
