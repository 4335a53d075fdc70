package jp.fentania.dbpfclient.dynamicbrain.entities;

/**
 * The item whose model file is fetched, parsed from a detail link: id is the external id (the
 * link's "id" parameter), itemId the internal item id (its "item_id" parameter).
 */
public class DBPFDownloadFileEntity implements DBPFEntity {
    private String id;
    private String itemId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.ENTITY_DOWNLOAD_FILE;
    }
}
