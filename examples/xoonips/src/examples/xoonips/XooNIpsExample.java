/*
 * Drives one session of the XooNIps client against a live server, taking the API URL, user and
 * password from the command line. It logs in and prints the public root index and its sub-indexes.
 * It runs a keyword search and reads the first hit in detail, with its model file. It then
 * registers, updates and removes an item of its own, prints the server's figures and closes the
 * session in a finally block. The steps after the search depend on earlier results: the first hit,
 * the first sub-index and the new item's id.
 */
package examples.xoonips;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemFactory;
import jp.quadevex.xoonips.XooNIpsItemType;
import jp.quadevex.xoonips.XooNIpsQuery;
import jp.quadevex.xoonips.XooNIpsQueryFactory;
import jp.quadevex.xoonips.XooNIpsSearchResult;
import jp.quadevex.xoonips.XooNIpsSession;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

/**
 * Example of the XooNIps client library: logs in, walks the public indexes, searches, reads an
 * item and its file, registers, updates and removes an item, prints the server's figures and
 * closes the session.
 * 
 * Arguments: API URL (e.g. http://localhost:8080/modules/xoonips/xoonipsapi.php), user, password.
 */
public class XooNIpsExample {
    /**
     * Detail field key under which the model file is read, added and replaced; the same key is
     * passed to getDownloadedFile, getFile, addFile, getFiles and removeFile.
     */
    private static final String MODEL_DATA = "detail_field.model_data";

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments ends the run with status 2 before any connection is
        // attempted.
        if (args.length < 3) {
            System.err.println("usage: XooNIpsExample <API URL> <user> <password>");
            System.exit(2);
        }
        // Log in.
        XooNIpsSession session = new XooNIpsSession(new URL(args[0]), args[1], args[2]);
        System.out.println("Logged in as " + args[1]);
        try {
            // Indexes: the root of "public" and its sub-indexes.
            XooNIpsIndex root = session.getRootIndex("public");
            System.out.println("Root index: " + root.getIndexNo() + " " + root.getName());
            XooNIpsIndex[] subs = root.getSubIndex();
            for (int i = 0; i < subs.length; i++) {
                System.out.println("  sub-index: " + subs[i].getIndexNo() + " " + subs[i].getName()
                        + " (" + subs[i].getSubIndex().length + " sub-indexes)");
            }

            // Search: a keyword query, sorted by title.
            XooNIpsQuery query = XooNIpsQueryFactory.createSimpleQuery("squid", "title", "asc");
            XooNIpsSearchResult result = session.search(query);
            System.out.println("Search 'squid': " + result.getCount() + " items");
            // Asks for at most three hits from position 0: a count of 10 gives three, a count of 2
            // gives two and a count of 0 gives none.
            XooNIpsSimpleItem[] simple = result.getXooNIpsSimpleItem(0, Math.min(3, result.getCount()));
            for (int i = 0; i < simple.length; i++) {
                System.out.println("  " + simple[i].getItemID() + " [found in " + result.getFoundIn(i) + "] "
                        + simple[i].getTitle() + " - " + simple[i].getText());
            }

            // Read an item and download its file through it.
            XooNIpsItem item = simple[0].getDetail();
            // Index 0 selects the first file stored under the model data field.
            XooNIpsFile file = item.getDownloadedFile(MODEL_DATA, 0);
            System.out.println("Item " + item.getItemID() + ": " + item.getTitles()[0] + ", model ID "
                    + item.getExt_id() + ", creator " + item.getValue("detail_field.creator"));
            System.out.println("  file " + file.getFileID() + " " + file.getFileName() + " (" + file.getMimeType()
                    + ", " + item.getFile(MODEL_DATA, 0).length + " bytes)");

            // Register a new item with a file.
            XooNIpsItemType type = session.getItemTypeList()[0];
            // The new item takes the first item type the server lists.
            XooNIpsItem created = XooNIpsItemFactory.instance().create(type);
            created.setTitles(new String[] { "Example model" });
            created.setExt_id("EXAMPLE-0001");
            // Files the item under the first sub-index of the public root, so that root needs at
            // least one sub-index.
            created.setIndexes(new int[] { subs[0].getIndexNo() });
            created.putValue("detail_field.creator", "Example Writer");
            created.addFile(MODEL_DATA, new XooNIpsFile(bytes("<model>first</model>"), "example.xml"));
            // false is passed for this registration and true for the update of the same item
            // below.
            session.putXooNIpsItem(created, false);
            // The id is read only after the put, and the get, update and remove below all address
            // the item by it.
            int id = created.getItemID();
            System.out.println("Registered item " + id + " (type " + type.getTypeName() + ")");

            // Update it: change a value and replace its file.
            XooNIpsItem stored = session.getXooNIpsItem(id);
            stored.putValue("detail_field.creator", "Example Reviser");
            // Takes the first file of the field, which here is example.xml, added at registration.
            XooNIpsFile old = stored.getFiles(MODEL_DATA, false)[0];
            // The old file is removed before its replacement is added under the same field.
            stored.removeFile(MODEL_DATA, old);
            stored.addFile(MODEL_DATA, new XooNIpsFile(bytes("<model>second</model>"), "example2.xml"));
            session.putXooNIpsItem(stored, true);
            // The item is fetched again so the printout shows what the server returns, not the
            // local copy.
            XooNIpsItem updated = session.getXooNIpsItem(id);
            XooNIpsFile now = updated.getDownloadedFile(MODEL_DATA, 0);
            System.out.println("Updated item " + id + ": creator " + updated.getValue("detail_field.creator")
                    + ", file " + now.getFileID() + " " + now.getFileName() + ": "
                    + new String(now.getFile(), StandardCharsets.UTF_8));

            // Remove it.
            session.removeXooNIpsItem(id);
            System.out.println("Removed item " + id);

            // Figures.
            System.out.println("Maximum items:     " + session.getMaximumItems());
            System.out.println("Maximum disk size: " + session.getMaximumDiskSize());
            System.out.println("Used items:        " + session.getUsedItems());
            System.out.println("Used disk size:    " + session.getUsedDiskSize());
            System.out.println("Maximum file size: " + session.getMaximumFileSize());
            System.out.println("Version:           " + session.getVersion());
        } finally {
            // Runs even when a step above throws, so the session is closed on failure too.
            session.close();
            System.out.println("Closed");
        }
    }

    /**
     * Used for both uploaded files; the same charset decodes the updated file when it is printed.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
