/*
 * Runs one search against the remote item database on a background thread and turns the returned
 * page into an HTML fragment for display. The caller sets a search entity and then executes the
 * worker. doInBackground builds the query URL from the entity's target flags, keyword and page,
 * and fetches the page. It cleans the HTML and picks out the result table and the pager by XPath,
 * rewriting pager links into full request URLs that differ only in their page value. done()
 * publishes the fragment as a COMPLETED property change, or ABORTED when get() throws.
 */
package jp.fentania.dbpfclient.dynamicbrain;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFSearchEntity;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.utility.Utility;
import jp.quadevex.xoonips.XnpRpc;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;

/**
 * The worker's String result is the HTML fragment, or an empty string when any step of the search
 * fails.
 */
public class SearchModelDb extends SwingWorker<String, Void> {

    private static final String D_TAG = "SearchDatabase";

    public static final String ABORTED = "ABORTED";
    public static final String READY = "READY";
    public static final String START = "START";
    public static final String COMPLETED = "COMPLETED";

    /**
     * One client per instance, shut down in the finally block after the single request, so each
     * instance serves exactly one search.
     */
    private DefaultHttpClient mHttpClient = new DefaultHttpClient();
    /**
     * Sent as item_per_page on every request, whichever search type is chosen.
     */
    private static final int ITEM_PER_PAGE = 50;
    private static final int QUICK_SEARCH = 0;
    private static final int ADVANCED_SEARCH = 1;
    private static final int ITEMTYPE_SEARCH = 2;
    
    private DBPFSearchEntity entity;
    private final XnpRpc port;
    private HtmlCleaner htmlCleaner;
    private String session;

    /**
     * Configures the cleaner once here, so every page this worker parses uses the same
     * attribute-handling settings.
     */
    public SearchModelDb(XnpRpc port) {
        this.port = port;

        htmlCleaner = new HtmlCleaner();
        CleanerProperties props = htmlCleaner.getProperties();
        props.setAllowHtmlInsideAttributes(
                true);   // allow html tags inside attributes
        props.setAllowMultiWordAttributes(
                true);    // allow something="my value"
        props.setRecognizeUnicodeChars(
                false);
    }

    /**
     * Must be called before execute(); a null entity makes doInBackground log an exception and
     * return an empty string.
     */
    public void setEntity(DBPFSearchEntity entity) {
        this.entity = entity;
    }

    @Override
    protected String doInBackground() throws Exception {
        String retval = "";
        try {
            if (entity == null) {
                throw new Exception("entity is null");
            }

            String location;
            String contents;
            String pagging;
            String pgLocation;
            boolean mc = entity.isModelCreatorTargeted();
            boolean md = entity.isModelDiscriptionTargeted();
            boolean mi = entity.isModelIdTargeted();
            boolean mn = entity.isModelNameTargeted();
            boolean pt = entity.isPaperTitleTargeted();
            boolean pa = entity.isPaperAuthorsTargeted();
            HttpGet requestGet = new HttpGet(DBPFCommunicator.DBP_SEARCH_URI);
            URIBuilder ub = new URIBuilder(requestGet.getURI());
            ub.addParameter("item_per_page", String.valueOf(ITEM_PER_PAGE));
            // Any target flag selects an advanced search, and every selected field gets the same
            // keyword. For example, creator and paper title set with keyword "x" give
            // op=advancedsearch, xnpmodel=on, xnpmodel_creator=x, xnppaper=on and
            // xnppaper_title=x.
            if (mc || md || mi || mn || pt || pa) {
                ub.setParameter("op", "advancedsearch");
                if (mc || md || mi || mn) {
                    ub.setParameter("xnpmodel", "on");
                    if (mc) {
                        ub.setParameter("xnpmodel_creator", entity.getKeyword());
                    }
                    if (md) {
                        ub.setParameter("xnpmodel_description", entity.getKeyword());
                    }
                    if (mi) {
                        ub.setParameter("xnpmodel_doi", entity.getKeyword());
                    }
                    if (mn) {
                        ub.setParameter("xnpmodel_title", entity.getKeyword());
                    }
                }
                if (pt || pa) {
                    ub.setParameter("xnppaper", "on");
                    if (pt) {
                        ub.setParameter("xnppaper_title", entity.getKeyword());
                    }
                    if (pa) {
                        ub.setParameter("xnppaper_author", entity.getKeyword());
                    }
                }
                // Advanced and item type results use the same table and pager locations; quick
                // search reads a different layout.
                location = "//form[@id='xoonips_item_list_header']/table[@cellspacing='5']";
                pgLocation = "//*[@id=\"xoonips_item_list_header\"]/table[3]";
            } else {
                // With no flags and an empty keyword, every model item is listed by item type
                // instead of running an empty quick search.
                if (entity.getKeyword().equals("")) {
                    ub.setParameter("op", "itemtypesearch");
                    ub.setParameter("search_itemtype", "xnpmodel");
                    location = "//form[@id='xoonips_item_list_header']/table[@cellspacing='5']";
                    pgLocation = "//*[@id=\"xoonips_item_list_header\"]/table[3]";
                } else {
                    ub.setParameter("op", "quicksearch");
                    ub.setParameter("keyword", entity.getKeyword());
                    ub.setParameter("search_itemtype", "xnpmodel");
                    location = "//div[@class='shade']/table";
                    pgLocation = "//*[@id=\"xoonips_itemselect\"]/table[5]";
                }
            }
            // Set after the op branch so every request type carries the page. The same value is
            // kept in curpage as a fallback for the pager arithmetic.
            ub.setParameter("page", String.valueOf(entity.getCurrentPage()));
            
            int curpage = entity.getCurrentPage();
            URI uri = ub.build();
            requestGet.setURI(uri);
            
            Log.i(D_TAG, "request url:" + uri.toString());
            HttpResponse res = mHttpClient.execute(requestGet);
            HttpEntity httpEntity = res.getEntity();
            String html = EntityUtils.toString(httpEntity);            
            
            TagNode node = htmlCleaner.clean(html);
            Log.d(D_TAG, "location : " + location);
            Object[] info_nodes = node.evaluateXPath(location);
            // Only the first match is used; if nothing matches, indexing the empty array throws
            // and the catch below yields an empty result.
            TagNode contentsTag = (TagNode) info_nodes[0];
            
            info_nodes = node.evaluateXPath(pgLocation);
            TagNode paggingTag = (TagNode) info_nodes[0];
            // The pager's class is replaced with "pagging", the same class as the wrapper div
            // added around it at the end.
            paggingTag.removeAttribute("class");
            paggingTag.addAttribute("class", "pagging");
            
            Document contentsDoc = new DomSerializer(new CleanerProperties()).createDOM(contentsTag);
            contents = Utility.doctos(contentsDoc);
            
            Object[] anchorObjs = paggingTag.evaluateXPath("//a");
            // findElementByName searches by tag name, recursively. If an element named page is
            // found, its value attribute overrides the requested page; a non-numeric value makes
            // parseInt throw, which is caught below.
            TagNode curpageTag = node.findElementByName("page", true);
            if (curpageTag != null) {
                curpage = Integer.parseInt(curpageTag.getAttributeByName("value"));            
            }
            
            if (anchorObjs != null) {                
                Log.i(D_TAG, "current page: " + curpage);
                // Each pager link gets a full request URL whose page parameter comes from its
                // text. With curpage 3, NEXT becomes page=4, PREV becomes page=2 and "5" stays
                // page=5. Removing onclick leaves href as the link's only navigation.
                for (int i=0; i<anchorObjs.length; i++) {
                    TagNode anchor = (TagNode)anchorObjs[i];
                    // Starting from the request URI keeps the search type, keyword, target fields
                    // and item count, so only page changes.
                    URIBuilder href = new URIBuilder(uri.toString());
                    String paggingNumber = anchor.getText().toString();            
                    
                    if (paggingNumber.equals("NEXT")) {
                        paggingNumber = String.valueOf(curpage + 1);
                    }
                    if (paggingNumber.equals("PREV")) {
                        paggingNumber = String.valueOf(curpage - 1);
                    }                    
                    href.setParameter("page", paggingNumber);
                    anchor.removeAttribute("href");
                    anchor.removeAttribute("onclick");
                    anchor.addAttribute("href", href.build().toString());
                }
            }
            
            Document paggingDoc = new DomSerializer(new CleanerProperties()).createDOM(paggingTag);
            pagging = Utility.doctos(paggingDoc);
            
                // Removes carriage-return entities, the XML declaration written by serialization,
                // and every img tag. The lazy .+? ends each match at the first following '>'.
                contents = contents.replaceAll("&#13;", "")
                        .replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"\\?>", "")
                        .replaceAll("<img(\\s)+.+?>", "");                
                pagging = pagging.replaceAll("&#13;", "")
                        .replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"\\?>", "")
                        .replaceAll("<img(\\s)+.+?>", "");
                
                // A fragment containing url_for_get is treated as a no-results page, so the pager
                // is dropped and a message carrying the HTML-escaped keyword is returned instead.
                if (contents.contains("url_for_get")) {
                    contents = "<p style='margin-left: 5px; font-size:18px;'>Does not found the Item : " + escapeHtml(entity.getKeyword()) + "</p><br/>";
                } else {                    
                    contents += "<div class=\"pagging\">" + pagging +"</div>";
                }
                
                retval = contents;
            
        } catch (Exception ex) {
            // Failures such as a missing node, a bad page number or a network error end here, so
            // the worker completes normally with an empty string.
            Log.e(D_TAG, ex.getMessage(), ex);
        } catch (Throwable e) {
            // errors are swallowed; an empty result is returned
        } finally {
            // Runs after success and failure alike and releases the client's connections; the
            // client cannot issue further requests afterwards.
            mHttpClient.getConnectionManager().shutdown();
        }
        return retval;
    }

    @Override
    protected void done() {
        try {
            // Because doInBackground catches its own exceptions, a failed search usually arrives
            // here as an empty string and fires COMPLETED, not ABORTED.
            String retval = this.get();
            this.firePropertyChange(COMPLETED, null, retval);            
        } catch (InterruptedException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
            this.firePropertyChange(ABORTED, null, null);
        } catch (ExecutionException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
            this.firePropertyChange(ABORTED, null, null);
        } catch (CancellationException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
            this.firePropertyChange(ABORTED, null, null);
        }
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Escapes the five HTML-special characters; null returns null. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
