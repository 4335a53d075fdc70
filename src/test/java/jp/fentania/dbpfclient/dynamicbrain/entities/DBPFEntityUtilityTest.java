/*
 * Checks how createFromQuery turns a detail link into a download entity: an item_id parameter
 * fills only the item id, and an id parameter fills only the external id.
 */
package jp.fentania.dbpfclient.dynamicbrain.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DBPFEntityUtilityTest {

    private DBPFDownloadFileEntity fromLink(String link) {
        return (DBPFDownloadFileEntity) DBPFEntityUtility.createFromQuery(link,
                DBPFEntity.EntityType.ENTITY_DOWNLOAD_FILE);
    }

    @Test
    public void theDownloadEntityIsReadFromADetailLink() {
        DBPFDownloadFileEntity byItemId = fromLink("http://localhost:8080/modules/xoonips/detail.php?item_id=42");
        assertEquals("42", byItemId.getItemId());
        assertNull(byItemId.getId());
        assertEquals(DBPFEntity.EntityType.ENTITY_DOWNLOAD_FILE, byItemId.getEntityType());

        // %2D is the URL-encoded hyphen, so the id is expected back decoded.
        DBPFDownloadFileEntity byExtId = fromLink("http://localhost:8080/modules/xoonips/detail.php?id=DBPF%2D0007");
        assertEquals("DBPF-0007", byExtId.getId());
        assertNull(byExtId.getItemId());
    }
}
