/*
 * Rebuilds request entities from URL strings. createFromQuery dispatches on the requested kind.
 * Both builders take their fields from parseQuery's key-to-value map, which holds decoded
 * parameters taken from the part after the '?'. Search entities get their target flags, keyword
 * and page from the same parameter names that SearchModelDb writes, so a pager link it produces
 * can be turned back into an entity.
 */
package jp.fentania.dbpfclient.dynamicbrain.entities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.fentania.dbpfclient.logger.Log;

public class DBPFEntityUtility {
    private static final String D_TAG = "DBPEntityUtils";
    
    /**
     * Returns the search or download entity for the given kind; a null type throws
     * NullPointerException at the switch.
     */
    public static DBPFEntity createFromQuery(String urlQuery, DBPFEntity.EntityType type) {
        DBPFEntity entity = null;
        switch(type) {
            case ENTITY_SEARCH:
                entity = createSearchEntity(urlQuery);
                break;
            case ENTITY_DOWNLOAD_FILE:
                entity = createDownloadFileEntity(urlQuery);
                break;                
        }
        return entity;
    }
    
    /**
     * Keys missing from the query leave the matching fields unset on the new entity.
     */
    private static DBPFDownloadFileEntity createDownloadFileEntity(String urlQuery) {
        Map<String, String> query = parseQuery(urlQuery);
        DBPFDownloadFileEntity entity = new DBPFDownloadFileEntity();
        
        if (query.containsKey("id")) {
            entity.setId(query.get("id"));
        }
        if (query.containsKey("item_id")) {
            entity.setItemId(query.get("item_id"));
        }
        return entity;
    }
    
    private static DBPFSearchEntity createSearchEntity(String urlQuery) {
        String op;
        String keyword;
        Map<String, String> query = parseQuery(urlQuery);
        DBPFSearchEntity entity = new DBPFSearchEntity();
            
        // A query without op makes op null, so the equals call throws NullPointerException.
        op = query.get("op");
        if (op.equals("advancedsearch")) {
            // When several fields are present, each one sets its flag, but the keyword ends up as
            // the last one found in this order. For example, xnpmodel_title=a&xnppaper_author=b
            // gives keyword b.
            keyword = "";
            if (query.containsKey("xnpmodel_creator")) {
                entity.setModelCreator(true);
                keyword = query.get("xnpmodel_creator");
            }
            if (query.containsKey("xnpmodel_description")) {
                entity.setModelDiscription(true);
                keyword = query.get("xnpmodel_description");
            }
            if (query.containsKey("xnpmodel_doi")) {
                entity.setModelId(true);
                keyword = query.get("xnpmodel_doi");
            }
            if (query.containsKey("xnpmodel_title")) {
                entity.setModelName(true);
                keyword = query.get("xnpmodel_title");
            }
            if (query.containsKey("xnppaper_title")) {
                entity.setPaperTitle(true);
                keyword = query.get("xnppaper_title");
            }
            if (query.containsKey("xnppaper_author")) {
                entity.setPaperAuthors(true);
                keyword = query.get("xnppaper_author");
            }
            entity.setKeyword(keyword);            
        } else if (op.equals("itemtypesearch")) {
            // item type search needs no keyword
        } else if (op.equals("quicksearch")) {
            entity.setKeyword(query.get("keyword"));
        }
        if (query.containsKey("page")) {
            // A present but empty or non-numeric page value makes parseInt throw
            // NumberFormatException to the caller.
            entity.setCurrentPage(Integer.parseInt(query.get("page")));
        }
        return entity;
    }
    
    /**
     * Only the text between the first and second '?' is read; with no '?', the map is empty. For
     * example, "s?op=quicksearch&keyword=a%20b&page" gives op=quicksearch, keyword "a b" and page
     * "". A repeated key keeps its last value, and in "a=1=2" the value is 1.
     */
    public static Map<String, String> parseQuery(String urlQuery) {        
        Map<String, String> params = new HashMap<String, String>();
        String[] urlParts = urlQuery.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            String[] paramArray = query.split("&");
            for (String param : paramArray) {
                try {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }
                    params.put(key, value);
                } catch (UnsupportedEncodingException ex) {
                    Log.e(D_TAG, ex.getMessage());
                    // Returns null rather than a partial map if decoding throws; UTF-8 is always
                    // supported on Java platforms.
                    return null;
                }
            }
        }
        return params;
    }   
}
