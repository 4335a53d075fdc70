/*
 * Renders HTML table pages in an editor pane and turns clicks on table links into row selections.
 * Hyperlink events are stored as they arrive and cleared when the pointer leaves a link. A later
 * mouse click takes the stored event, finds the matching anchor in the page's HTML and turns its
 * query string into a map of row values. It then hands a TableHyperlinkEvent carrying the click
 * details to every registered TableHyperlinkListener. The selected row stays available through
 * getSelectedRow until a later click replaces it or setText is asked to drop it.
 */
package jp.fentania.dbpfclient.components;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFEntityUtility;
import jp.fentania.dbpfclient.preferences.SystemProperty;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

@SuppressWarnings("serial")
public class DatabaseTablePane extends JEditorPane implements HyperlinkListener, MouseListener {
    private static final String D_TAG = "WebBrowserPane";
//------------------------------------------------------------------------------
//  Static fields
//------------------------------------------------------------------------------
    public static final String DETAIL_LINK_PATH = "/modules/xoonips/detail.php";
    public static final String PAGGING_LINK_PATH = "/modules/xoonips/itemselect.php";
//------------------------------------------------------------------------------
//  Instance fields
//------------------------------------------------------------------------------    
    private final HtmlCleaner mHtmlCleaner = new HtmlCleaner();
    private final List<TableHyperlinkListener> mTableHyperlinkListeners = new ArrayList<TableHyperlinkListener>();
    /**
     * The last hyperlink event that was not EXITED, or null; hyperlinkUpdate writes it, and
     * mouseClicked reads and clears it through the synchronized accessors.
     */
    private HyperlinkEvent mEvent;
    /**
     * Query parameters of the last clicked link plus a detail_link entry holding the full href;
     * null before any click.
     */
    private HashMap<String, String> mSelectedRow;

    public DatabaseTablePane() {
        super();
        initEvents();
    }

    private void initEvents() {

        addHyperlinkListener(this);
        addMouseListener(this);
    }

    private synchronized void setHyperlinkEvent(HyperlinkEvent event) {
        mEvent = event;
    }

    private synchronized HyperlinkEvent getHyperlinkEvent() {
        return mEvent;
    }

    public HashMap<String, String> getSelectedRow() {
        return mSelectedRow;
    }

    void setSelectedTableRow(HashMap<String, String> rowData) {
        mSelectedRow = rowData;
    }

    public void addTableHyperlinkListener(DatabaseTablePane.TableHyperlinkListener l) {
        mTableHyperlinkListeners.add(l);
    }

    public void removeTableHyperlinkListener(DatabaseTablePane.TableHyperlinkListener l) {
        mTableHyperlinkListeners.remove(l);
    }

    @Override
    public void setText(String htmlText) {
        // Plain setText keeps the current selection.
        this.setText(htmlText, false);
    }

    public void setText(String htmlText, boolean detachSelectedForus) {
        if (detachSelectedForus) {
            mSelectedRow = null;
        }
        // On Windows the &#13; character references are stripped before rendering.
        if (SystemProperty.isWinOS()) {
            htmlText = htmlText.replace("&#13;", "");
        }
        // Double-escaped ampersands collapse to a bare one, e.g. "a=1&amp;amp;b=2" becomes
        // "a=1&b=2".
        htmlText = htmlText.replaceAll("&amp;amp;", "&");
        
        // setContentType installs an HTML kit with a fresh document, so the charset property is
        // set afterwards on that new document; it makes a charset declared inside the page be
        // ignored while loading.
        this.setContentType("text/html");
        this.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);        
        super.setText(htmlText);

    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent he) {
        // Only the most recent hyperlink event is kept, and leaving the link clears it. mouseClicked
        // consumes it.
        this.setHyperlinkEvent(he.getEventType() == HyperlinkEvent.EventType.EXITED ? null : he);
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        HyperlinkEvent event = getHyperlinkEvent();

        if (event == null) {
            return;
        }

        try {
            // The pane's current HTML is re-parsed with HtmlCleaner, and the anchor is found by an
            // exact, case-sensitive match of its href against the event URL, searching the whole
            // tree.
            TagNode node = mHtmlCleaner.clean(getText());
            TagNode selectedAnchor = node.findElementByAttValue("href", event.getURL().toString(), true, true);
            URI uri = URI.create(selectedAnchor.getAttributeByName("href"));

            // The raw href of the anchor, not the resolved event URL, is split into parameters by
            // DBPFEntityUtility.parseQuery and also kept whole under detail_link.
            HashMap<String, String> rowData = (HashMap<String, String>)DBPFEntityUtility.parseQuery(uri.toString());
            rowData.put("detail_link", uri.toString());
            
            this.setSelectedTableRow(rowData);

            DatabaseTablePane.TableHyperlinkEvent evt = new TableHyperlinkEvent(this, getHyperlinkEvent(), me);

            // Listeners run in registration order after the selection is stored, so they can
            // already read getSelectedRow.
            for (TableHyperlinkListener listener : this.mTableHyperlinkListeners) {
                listener.onHyperlinkUpadte(evt);
            }
            
            // Cleared, so further clicks are ignored until another hyperlink event arrives.
            this.setHyperlinkEvent(null);
        } catch (Exception ex) {
            // Any failure, including no anchor matching the URL, is printed to standard error, and
            // the stored event is then left in place.
            System.err.println(ex.getMessage());
        }
    }

    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    @Override
    public void mousePressed(MouseEvent me) {
    }

    @Override
    public void mouseReleased(MouseEvent me) {
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    public interface TableHyperlinkListener {

        public void onHyperlinkUpadte(DatabaseTablePane.TableHyperlinkEvent evt);
    }

    /**
     * Copies type, URL, description and source element from the hyperlink event and adds the mouse
     * click, so listeners can tell single from double clicks and where the click landed.
     */
    public static class TableHyperlinkEvent extends HyperlinkEvent {
        private MouseEvent mMouseEvent = null;

        public TableHyperlinkEvent(Object source, HyperlinkEvent he, MouseEvent me) {
            super(source, he.getEventType(), he.getURL(), he.getDescription(), he.getSourceElement());
            mMouseEvent = me;
        }

        public int getClickCount() {
            return mMouseEvent.getClickCount();
        }

        /**
         * Coordinates come from the original mouse event, relative to the pane the listener is
         * attached to.
         */
        public int getX() {
            return mMouseEvent.getX();
        }

        public int getY() {
            return mMouseEvent.getY();
        }

        public Point getPoint() {
            return mMouseEvent.getPoint();
        }
    }
}
