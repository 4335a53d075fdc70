/*
 * Request entities that report which kind they are: search or file download.
 */
package jp.fentania.dbpfclient.dynamicbrain.entities;

public interface DBPFEntity {    
    public EntityType getEntityType();
    
    static enum EntityType {
        ENTITY_SEARCH,
        ENTITY_DOWNLOAD_FILE;
    }
}
