/*
 * Builds the main search window: a Swing frame whose header collects a keyword and search-field
 * checkboxes, whose body shows results as HTML merged from Velocity templates, and whose footer
 * holds a busy label plus Download and More Info buttons. Searches go through the shared
 * DBPFCommunicator singleton, which reports back through PropertyChangeListener events; the string
 * carried by a COMPLETED event is merged into search.vm and placed in the result pane. Clicking a
 * result link is routed by its URL path: a detail link highlights that row and, for a logged-in
 * user, downloads the file and sets up compatible Garuda gadgets, while an item-select link runs a
 * new search for that page. The constructor creates widgets before menus and events, connects to
 * Garuda, then runs a first search and waits on its future before showing the frame.
 */
package jp.fentania.dbpfclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.fentania.dbpfclient.command.WebBrowser;
import jp.fentania.dbpfclient.components.DatabaseTablePane;
import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFDownloadFileEntity;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFEntity;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFEntityUtility;
import jp.fentania.dbpfclient.dynamicbrain.entities.DBPFSearchEntity;
import jp.fentania.dbpfclient.garuda.Communicator;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.menu.MenuAccount;
import jp.fentania.dbpfclient.menu.MenuFile;
import jp.fentania.dbpfclient.menu.MenuGaruda;
import jp.fentania.dbpfclient.preferences.SystemProperty;
import jp.fentania.dbpfclient.utility.Utility;
import jp.fentania.dbpfclient.utility.XMLFormatDetector;
import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.jdesktop.swingx.JXBusyLabel;
import org.w3c.dom.Document;

/**
 * Implements TableHyperlinkListener so the result pane hands its link events to onHyperlinkUpadte.
 */
public class DBPFClient extends javax.swing.JFrame
    implements DatabaseTablePane.TableHyperlinkListener
{
    private static final String D_TAG = "DBPClient";

    /**
     * initEvents dispatches on these command strings. "Search" is both the search button's text
     * and the text field's command, so Enter in the field and a button click take the same path;
     * the Download button gets no explicit command, so its command falls back to its text,
     * "Download".
     */
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_DOWNLOAD = "Download";
    public static final String ACTION_MORE_INFOMATION = "MoreInfo";

    private static VelocityEngine sVelocity = null;

    private final Communicator mCommunicator;
    /**
     * Shared cleaner for the result pane's HTML; onHyperlinkUpadte sets its properties before
     * parsing, and clickedDetailLink then reuses it with those settings.
     */
    private final HtmlCleaner mHtmlCleaner;
    private ActionListener mActionListenerHandler;
    /**
     * Written on the event thread and read inside flash threads; volatile so a thread's finally
     * check sees the latest assignment.
     */
    private volatile Thread mMessageThread = null;

    /**
     * When false, onHyperlinkUpadte drops every link event; toggled through setTableEnabled.
     */
    private boolean isTableEnabled = true;
    /**
     * Used as the window icon and as the icon of the search error dialog; stays null if the PNG
     * resource cannot be read.
     */
    private ImageIcon mIcon;

    /**
     * Builds a new engine on every call, set to discard its own log output and to resolve names
     * such as "resources/templates/search.vm" on the classpath. It returns null when converting
     * the code-source location throws URISyntaxException.
     */
    static public VelocityEngine getVelocityEngine()
    {
        VelocityEngine engine = new VelocityEngine();
        try {
            // The resulting path is not kept; the only effect of this chain here is that a
            // URISyntaxException sends the method to its null return.
            DBPFClient.class.
                getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS,
                               NullLogChute.class.getName());
            // Registers a loader named "classpath"; the next property gives that name its class,
            // so templates are read through the class loader from the jar or classes directory.
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            engine.setProperty("classpath.resource.loader.class",
                               ClasspathResourceLoader.class.getName());

            // Initialization must follow the property settings, since the engine reads its
            // configuration when it initializes.
            engine.init();
            return engine;

        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Creates the frame titled appName. The order matters: initComponents must create
     * tbl_ModelDatabase before the welcome page is written to it, the menus must exist before
     * initEvents registers on menu_Account, and menu_Garuda must exist before it becomes a
     * property listener.
     */
    public DBPFClient(String appName)
    {
        super(appName);

        try {
            // The PNG is decoded from the classpath and re-encoded to bytes, and the ImageIcon is
            // built from those bytes.
            String src = "/resources/image/icon32x32.png";
            BufferedImage bitmap = ImageIO.read(getClass().getResource(src));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(bitmap, "PNG", bytes);
            mIcon = new ImageIcon(bytes.toByteArray());
        } catch (IOException ex) {
            /* ignore */
        }

        setIconImage(mIcon.getImage());

        mHtmlCleaner = new HtmlCleaner();
        mCommunicator = new Communicator();
        initComponents();

        try {
            HtmlCleaner htmlCleaner = new HtmlCleaner();
            CleanerProperties props = htmlCleaner.getProperties();
            props.setAllowHtmlInsideAttributes(true);
            props.setAllowMultiWordAttributes(true);
            props.setRecognizeUnicodeChars(false);

            StringWriter writer = new StringWriter();
            VelocityContext context = new VelocityContext();
            // The value is bound to the template variable "message" and goes into the HTML
            // unescaped, so the entity renders as an arrow pointing at the search field.
            context.put("message", "&uarr; Please type a keyword.");

            VelocityEngine engine = DBPFClient.getVelocityEngine();
            Template tmplate = engine.getTemplate("resources/templates/welcome.vm", "UTF-8");
            tmplate.merge(context, writer);

            // Any exception here, such as a missing template, is swallowed and leaves the pane
            // without the welcome text; the finally block still makes the pane read-only.
            this.tbl_ModelDatabase.setText(writer.toString());
            this.tbl_ModelDatabase.setCaretPosition(0);

        } catch (Exception ignored) {
        } finally {
            this.tbl_ModelDatabase.setEditable(false);
        }

        // A null reference centres the frame on the screen.
        this.setLocationRelativeTo(null);
        this.menu_File = new MenuFile(this);
        this.menu_Garuda = new MenuGaruda(this);
        this.menu_Account = new MenuAccount(this);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu_File);
        menuBar.add(menu_Garuda);
        menuBar.add(menu_Account);
        this.setJMenuBar(menuBar);

        initEvents();
        // Registered before initialize, so any software-list event fired during initialization
        // also reaches the Garuda menu.
        mCommunicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.gotSoftwares", menu_Garuda);

        try {
            // Registration is skipped when SystemProperty reports a Garuda platform run. Both
            // caught failures disable the Garuda menu and log an error, and the window still
            // opens.
            mCommunicator.initialize();
            if (!SystemProperty.isGarudaPlatform()) {
                mCommunicator.registerSoftwareToGaruda();
            }
        }
        catch (BackendAlreadyInitializedException ex) {
            menu_Garuda.setMenuEnabled(false);
            Log.e(D_TAG, "Garuda is already initialized.");
        }
        catch (GarudaConnectionNotInitializedException ex) {
            menu_Garuda.setMenuEnabled(false);
            Log.e(D_TAG, "Could initialize the Garuda.");
        }

        DBPFCommunicator dbpfclient = DBPFCommunicator.getInstance();
        // A logged-in user sees a greeting for two seconds; otherwise the login prompt stays until
        // replaced.
        if (dbpfclient.isLogined()) {
            setFlashMessage(String.format("You are logged in as %s", dbpfclient.getUserId()));
        } else {
            setMessage("You must log in the DBPF for download the files or send files to Garuda");
        }

        // The first query uses the field and checkboxes as initialComponents left them (empty
        // keyword, boxes unchecked), and join=true blocks here until the search future finishes.
        searchAndUpdateTable(buildSearchQuery(), true);
        this.setVisible(true);
    }

    /**
     * Routes every button, the search field and the account menu through one ActionListener keyed
     * by action command; unrecognised commands are ignored.
     */
    private void initEvents()
    {
        tbl_ModelDatabase.addTableHyperlinkListener(this);

        mActionListenerHandler = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String actionCommand = evt.getActionCommand();

                if (ACTION_SEARCH.equals(actionCommand)) {
                    searchActionPerformed(evt);
                }
                else if (ACTION_MORE_INFOMATION.equals(actionCommand)) {
                    moreInfoActionPerfored(evt);
                }
                else if (ACTION_DOWNLOAD.equals(actionCommand)) {
                    downloadActionPerfored(evt);
                }
                else if ("menu.account.logout".equals(actionCommand)) {
                    logoutActionPerformed(evt);
                }
            }
        };

        this.btn_Search.addActionListener(mActionListenerHandler);
        this.btn_MoreInfo.addActionListener(mActionListenerHandler);
        this.btn_Download.addActionListener(mActionListenerHandler);
        this.txt_SearchWordField.addActionListener(mActionListenerHandler);
        this.menu_Account.addActionListener(mActionListenerHandler);
    }

    /**
     * DBPFに検索を実行しテーブルの内容をアップデートします。
     * 非同期に機能するので、渡すPropertyChangeListener
     * がイベントを受け取るのは非同期です。
     */
    private void searchAndUpdateTable(DBPFSearchEntity entity)
    {
        // Non-blocking form: returns once the search is submitted, and the page is replaced later
        // when COMPLETED arrives.
        searchAndUpdateTable(entity, false);
    }

    /**
     * DBPFに検索を実行しテーブルの内容をアップデートします。
     * 非同期に機能するので、渡すPropertyChangeListener
     * がイベントを受け取るのは非同期です。
     *
     * joinにtrueがセットされた場合、プログラムは検索が完了するまで
     * プログラムの実行を止めます。この機能はプログラムの起動時に利用されています。
     */
    private void searchAndUpdateTable(DBPFSearchEntity entity, boolean join)
    {
        try {
            // Before searching, shows the spinner and disables Download, More Info and the Garuda
            // menu, because any row selected on the old page is about to be replaced.
            setBusy(true, "");
            setDownloadButtonEnabled(false);
            setMoreInfoButtonEnabled(false);
            menu_Garuda.setMenuEnabled(false);

            DBPFCommunicator dbpcomm = DBPFCommunicator.getInstance();
            // Cancels, with interruption, the communicator's download future, so a detail download
            // from the old page stops before the page changes.
            dbpcomm.getDownloadFuture().cancel(true);
            dbpcomm.search(entity, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pce)
                {
                    String propertyName = pce.getPropertyName();
                    // Only COMPLETED is handled; every other property name is ignored by this
                    // listener.
                    if (propertyName.equals("COMPLETED")) {
                        String retval = (String) pce.getNewValue();

                        StringWriter writer = new StringWriter();
                        VelocityContext context = new VelocityContext();
                        // The result HTML string is bound to the template variable "contents" of
                        // search.vm.
                        context.put("contents", retval);

                        VelocityEngine engine = DBPFClient.getVelocityEngine();
                        Template tmplate = engine.getTemplate("resources/templates/search.vm", "UTF-8");
                        tmplate.merge(context, writer);

                        tbl_ModelDatabase.setText(writer.toString());
                        tbl_ModelDatabase.setCaretPosition(1);
                        // This may run off the event thread; setBusy then hands the label update
                        // to the event thread.
                        setBusy(false, "");
                    }
                }
            });

            // With join set, the calling thread blocks on the search future; an ExecutionException
            // shows an error dialog, and an interruption simply ends the wait.
            if (join) dbpcomm.getSearchFuture().get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            JOptionPane.showMessageDialog(this, "Could not search the DBPF. Please try again later.", "ERROR",
                    JOptionPane.ERROR_MESSAGE, mIcon);
        }
    }

    /**
     * Copies the header widgets into a new query: the keyword is trimmed, and each checkbox sets
     * one flag. For example, "  glucose " with only Model Name checked gives keyword "glucose" and
     * only the model-name flag true; the Model Description box feeds setModelDiscription.
     */
    private DBPFSearchEntity buildSearchQuery()
    {
        DBPFSearchEntity searchQuery = new DBPFSearchEntity();
        searchQuery.setKeyword(txt_SearchWordField.getText().trim());
        searchQuery.setModelCreator(chk_ModelCreator.isSelected());
        searchQuery.setModelDiscription(chk_ModelDescription.isSelected());
        searchQuery.setModelId(chk_ModelId.isSelected());
        searchQuery.setModelName(chk_ModelName.isSelected());
        searchQuery.setPaperTitle(chk_PaperTitle.isSelected());
        searchQuery.setPaperAuthors(chk_PaperAuthor.isSelected());
        return searchQuery;
    }

    /**
     * Handles a detail link. Case 2 has no break, so a double click opens the link in the native
     * browser and then also does all single-click work; other click counts do nothing.
     */
    private void clickedDetailLink(DatabaseTablePane.TableHyperlinkEvent evt) throws
            XPatherException, TransformerException, ParserConfigurationException, GarudaConnectionNotInitializedException
    {
        DatabaseTablePane parent = (DatabaseTablePane) evt.getSource();
        int count = evt.getClickCount();
        String url = evt.getURL().toString();

        switch (count) {
            case 2:
                WebBrowser browser = new WebBrowser();
                browser.openFromNativeBrowser(url);
            case 1:
                // Re-parses the pane's current HTML on each click, so the highlight from the
                // previous click is present in what is parsed.
                TagNode node = mHtmlCleaner.clean(parent.getText());
                Object anchors[] = node.evaluateXPath("//a");

                // A page with no anchors is left unchanged, with no selection and no download.
                if (anchors.length <= 0) {
                    return;
                }

                // Each anchor's fifth ancestor is taken as its result row, so this relies on every
                // anchor sitting exactly five element levels below its row. Emptying the id on all
                // rows removes the previous "cur-select" mark before the new one is set.
                for (Object anchor : anchors) {
                    TagNode row = ((TagNode) anchor).getParent().getParent().getParent().getParent().getParent();
                    row.addAttribute("id", "");
                }
                // Finds the anchor whose href equals the event URL, searching recursively with
                // case-sensitive matching.
                TagNode selectedAnchor =
                    node.findElementByAttValue("href", evt.getURL().toString(), true, true);
                TagNode targetTag =
                    selectedAnchor.getParent().getParent().getParent().getParent().getParent();
                targetTag.addAttribute("id", "cur-select");

                // The marked tree is turned into a DOM and serialized back to a string for the
                // pane.
                Document doc = new DomSerializer(new CleanerProperties()).createDOM(node);
                String html = Utility.doctos(doc);
                // The serialized DOM escapes ampersands a second time; this collapses "&amp;amp;"
                // to a plain "&" so the links in the new text compare equal to the event URL on
                // the next click.
                html = html.replaceAll("&amp;amp;", "&");
                parent.setText(html);

                // Garuda menu and Download stay disabled until the download confirms the file,
                // while More Info is enabled because a row is now selected.
                menu_Garuda.setMenuEnabled(false);
                setDownloadButtonEnabled(false);
                btn_MoreInfo.setEnabled(true);
                // Moves the caret to the document position under the click, so the view stays near
                // the clicked row after the text is replaced.
                parent.setCaretPosition(parent.viewToModel(evt.getPoint()));

                DBPFCommunicator dbpcomm = DBPFCommunicator.getInstance();
                // The download request is built from the clicked link URL, the same one opened in
                // the browser on a double click.
                DBPFDownloadFileEntity dlEntity = (DBPFDownloadFileEntity)
                        DBPFEntityUtility.createFromQuery(url, DBPFEntity.EntityType.ENTITY_DOWNLOAD_FILE);

                setBusy(true, "Checking file detail...");
                // Without a login, setMessage clears the spinner just shown and puts up the
                // prompt, and no download starts.
                if (!dbpcomm.isLogined()) {
                    setMessage("You must log in the DBPF for download the files or send files to Garuda.");
                    return;
                }

                // On COMPLETED the new value is a map with "extension" and "file" entries; a null
                // map only stops the spinner.
                dbpcomm.downloadFile(dlEntity, new PropertyChangeListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void propertyChange(PropertyChangeEvent pce)
                    {
                        String propertyName = pce.getPropertyName();
                        if ("COMPLETED".equals(propertyName)) {
                            Log.i("DBPClient", "download complete.");
                            try {
                                Map<String, Object> result = (Map<String, Object>) pce.getNewValue();
                                if (result == null) {
                                    setBusy(false, "");
                                    return;
                                }
                                String fileExt = (String) result.get("extension");
                                String fileType = fileExt;

                                boolean isSendable = false;
                                // The file counts as sendable when its extension equals the
                                // extension of any format in Communicator.OUTPUT_FILEFORMAT.
                                for (FileFormat fileFormat : Communicator.OUTPUT_FILEFORMAT) {
                                    if (fileFormat.getFileExtension().equals(fileExt)) {
                                        isSendable = true;
                                        break;
                                    }
                                }
                                // Download is enabled before the sendable check, so Save As works
                                // even for a format Garuda cannot receive.
                                setDownloadButtonEnabled(true);
                                
                                if (!isSendable) {
                                    // The flash message also stops the spinner, because setMessage
                                    // calls setBusy(false, ...).
                                    setFlashMessage( String.format(
                                        "This file format (.%s) cannot be sent to Garuda.",
                                        fileExt
                                    ));
                                    return;
                                }

                                File file = (File) result.get("file");
                                // For the "xml" extension the file content decides the type; a
                                // non-empty detected name replaces "xml", and an empty one keeps
                                // it.
                                if ("xml".equals(fileType)) {
                                    fileType = XMLFormatDetector.detect(file);
                                    if (fileType.isEmpty()) {
                                        fileType = fileExt;
                                    }
                                }

                                // ISMLファイルはPHMLとしてガジェットに渡す。
                                if ("isml".equals(fileType)) {
                                    fileType = "phml";
                                }

                                setBusy(false, "");
                                // The final type, after any ISML-to-PHML switch, selects the
                                // gadgets offered for this file.
                                menu_Garuda.setupCompatibleGadgets(fileType, file);

                            } catch (FileNotFoundException ex) {
                                // On either failure the Download button keeps the state set above,
                                // while the Garuda menu is disabled.
                                setFlashMessage("File was not found.");
                                menu_Garuda.setMenuEnabled(false);
                            } catch (GarudaConnectionNotInitializedException ex) {
                                setFlashMessage("Could not access to garuda.");
                                menu_Garuda.setMenuEnabled(false);
                            }
                        }

                        // An aborted download is only logged.
                        if ("ABORTED".equals(propertyName)) {
                            Log.e("DBPClient", "download aborted.");
                        }
                    }
                });


                break;
            default:
        }
    }

    /**
     * Handles a result-page link: only single clicks act, and the new search query is built from
     * the link URL's own parameters, not from the header fields.
     */
    private void clickedPaggingLink(DatabaseTablePane.TableHyperlinkEvent evt) throws
            XPatherException, TransformerException
    {
        if (evt.getClickCount() == 1) {
            DBPFSearchEntity searchQuery = (DBPFSearchEntity) DBPFEntityUtility.createFromQuery(
                    evt.getURL().toString(),
                    DBPFEntity.EntityType.ENTITY_SEARCH
            );
            searchAndUpdateTable(searchQuery);
        }
    }

    // ==========================================================================
    // Swing Events
    // ==========================================================================
    private void downloadActionPerfored(ActionEvent evt) {
        // Same save action as the File menu, which setDownloadButtonEnabled keeps enabled in step
        // with this button.
        this.menu_File.saveAs();
    }

    private void moreInfoActionPerfored(ActionEvent evt) {
        // Opens the "detail_link" value of the row the pane reports as selected.
        HashMap<String, String> row = getSelectedRow();
        String url = row.get("detail_link");
        WebBrowser browser = new WebBrowser();
        browser.openFromNativeBrowser(url);
    }

    private void searchActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Builds the query from the current header fields and searches without blocking.
        searchAndUpdateTable(buildSearchQuery());
    }

    private void logoutActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Only resets the status text to the login prompt.
        setMessage("You must log in the DBPF for download the files or send files to Garuda");
    }

    // ==========================================================================
    // Public methods
    // ==========================================================================
    public void setMessage(String msg)
    {
        // Any message also stops the spinner, so showing text and ending the busy state always go
        // together.
        setBusy(false, msg);
    }

    /**
     * The message stays for 2000 ms and is then cleared. A newer flash interrupts the older
     * thread; the finally block clears the text only while no newer flash has replaced it.
     */
    public void setFlashMessage(final String msg)
    {
        if (mMessageThread != null) {
            mMessageThread.interrupt();
        }

        mMessageThread = new Thread() {
            @Override
            public void run()
            {
                try {
                    // This runs on the flash thread, so setBusy passes the label update to the
                    // event thread through invokeAndWait.
                    setMessage(msg);
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                } finally {
                    if (mMessageThread == this) {
                        setMessage("");
                    }
                }
            }
        };
        mMessageThread.start();
    }

    public void setDownloadButtonEnabled(boolean b)
    {
        // Keeps the footer button and the File menu enabled or disabled together.
        this.btn_Download.setEnabled(b);
        this.menu_File.setMenuEnabled(b);
    }

    public void setMoreInfoButtonEnabled(boolean b)
    {
        this.btn_MoreInfo.setEnabled(b);
    }

    public HashMap<String, String> getSelectedRow()
    {
        // Returns the pane's map for the selected row; moreInfoActionPerfored reads its
        // "detail_link" key.
        return this.tbl_ModelDatabase.getSelectedRow();
    }

    public Communicator getCommunicator()
    {
        return this.mCommunicator;
    }

    public void setTableEnabled(boolean b)
    {
        // Only gates link handling in onHyperlinkUpadte; the pane's appearance is not changed.
        this.isTableEnabled = b;
    }

    public boolean isTableEnabled()
    {
        return this.isTableEnabled;
    }

    public void setBusy(final boolean b, final String msg)
    {
        // invokeAndWait throws an Error when called on the event thread, so the label is updated
        // directly there. From any other thread the caller blocks until the update runs;
        // interruption and exceptions from the update are swallowed.
        if (SwingUtilities.isEventDispatchThread()) {
            this.lbl_Busy.setBusy(b);
            this.lbl_Busy.setText(msg);

        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run()
                    {
                        lbl_Busy.setBusy(b);
                        lbl_Busy.setText(msg);
                    }
                });
            } catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    public boolean isBusy()
    {
        return this.lbl_Busy.isBusy();
    }

    /**
     * Entry point for every link event from the result pane. It configures the shared cleaner,
     * re-parses the pane, finds the anchor whose href equals the event URL, and routes by that
     * href's path; paths other than the two compared are ignored, and the checked exceptions of
     * both handlers are logged.
     */
    @Override
    public void onHyperlinkUpadte(DatabaseTablePane.TableHyperlinkEvent evt)
    {
        if (! isTableEnabled) {
            return;
        }

        try {
            DatabaseTablePane parent = (DatabaseTablePane) evt.getSource();
            CleanerProperties props = mHtmlCleaner.getProperties();
            props.setAllowHtmlInsideAttributes(true);
            props.setAllowMultiWordAttributes(true);
            props.setRecognizeUnicodeChars(false);

            TagNode node = mHtmlCleaner.clean(parent.getText());
            TagNode selectedAnchor =
                    node.findElementByAttValue("href", evt.getURL().toString(), true, true);
            // Only the path of the href is compared, so the host and query string never affect
            // routing; any href whose path is /modules/xoonips/itemselect.php, whatever its
            // parameters, goes to the paging handler.
            URI uri = URI.create(selectedAnchor.getAttributeByName("href"));
            String linkpath = uri.getPath();

            if ("/modules/xoonips/detail.php".equals(linkpath)) {
                clickedDetailLink(evt);
            } else if ("/modules/xoonips/itemselect.php".equals(linkpath)) {
                clickedPaggingLink(evt);
            }

        } catch (XPatherException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        } catch (TransformerException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        } catch (ParserConfigurationException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        } catch (GarudaConnectionNotInitializedException ex) {
            Log.e(D_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Lays out three regions: a NORTH head with four rows stacked by a vertical BoxLayout, a
     * scrollable result pane in the CENTER, and a SOUTH footer with the busy label on the left and
     * the buttons on the right. pack() sizes the frame from the preferred sizes, with a 700x730
     * minimum.
     */
    private void initComponents() {
        pnl_Head = new JPanel();
        pnl_ConditionRow = new JPanel();
        lbl_Condition = new JLabel();
        pnl_SearchTargetRow1 = new JPanel();
        chk_ModelId = new JCheckBox();
        chk_ModelCreator = new JCheckBox();
        chk_PaperTitle = new JCheckBox();
        pnl_SearchTargetRow2 = new JPanel();
        chk_ModelName = new JCheckBox();
        chk_ModelDescription = new JCheckBox();
        chk_PaperAuthor = new JCheckBox();
        pnl_WordRow = new JPanel();
        lbl_Word = new JLabel();
        pnl_SearchWordRow = new JPanel();
        txt_SearchWordField = new JTextField();
        btn_Search = new JButton();
        pnl_Body = new JPanel();
        jScrollPane1 = new JScrollPane();
        tbl_ModelDatabase = new DatabaseTablePane();
        pnl_Foot = new JPanel();
        pnl_Progress = new JPanel();
        lbl_Busy = new JXBusyLabel();
        pnl_GeneralBtn = new JPanel();
        btn_Download = new JButton();
        btn_MoreInfo = new JButton();

        // Closing this window exits the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(700, 730));

        pnl_Head.setPreferredSize(new java.awt.Dimension(700, 110));
        pnl_Head.setLayout(new javax.swing.BoxLayout(pnl_Head, javax.swing.BoxLayout.PAGE_AXIS));

        pnl_ConditionRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 20, 0));

        lbl_Condition.setText("Condition : ");
        lbl_Condition.setPreferredSize(new java.awt.Dimension(110, 16));
        lbl_Condition.setSize(new java.awt.Dimension(110, 16));
        pnl_ConditionRow.add(lbl_Condition);

        pnl_Head.add(pnl_ConditionRow);

        pnl_SearchTargetRow1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 20, 0));

        chk_ModelId.setText("Model ID");
        chk_ModelId.setPreferredSize(new java.awt.Dimension(110, 23));
        pnl_SearchTargetRow1.add(chk_ModelId);

        chk_ModelCreator.setText("Model Creator");
        chk_ModelCreator.setPreferredSize(new java.awt.Dimension(150, 23));
        pnl_SearchTargetRow1.add(chk_ModelCreator);

        chk_PaperTitle.setText("Paper Title");
        pnl_SearchTargetRow1.add(chk_PaperTitle);

        pnl_Head.add(pnl_SearchTargetRow1);

        pnl_SearchTargetRow2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 20, 0));

        chk_ModelName.setText("Model Name");
        pnl_SearchTargetRow2.add(chk_ModelName);

        chk_ModelDescription.setText("Model Description");
        chk_ModelDescription.setPreferredSize(new java.awt.Dimension(150, 23));
        pnl_SearchTargetRow2.add(chk_ModelDescription);

        chk_PaperAuthor.setText("Paper Authors");
        pnl_SearchTargetRow2.add(chk_PaperAuthor);

        pnl_Head.add(pnl_SearchTargetRow2);

        pnl_WordRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 20, 0));

        lbl_Word.setText("Word :");
        pnl_WordRow.add(lbl_Word);

        pnl_Head.add(pnl_WordRow);

        pnl_SearchWordRow.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 20, 0, 20));
        pnl_SearchWordRow.setLayout(new java.awt.BorderLayout(0, 20));

        // Gives the text field the Search command, so pressing Enter runs a search.
        txt_SearchWordField.setActionCommand(ACTION_SEARCH);
        txt_SearchWordField.setName("SearchWorldField"); // NOI18N
        pnl_SearchWordRow.add(txt_SearchWordField, java.awt.BorderLayout.CENTER);

        btn_Search.setText(ACTION_SEARCH);
        btn_Search.setName(ACTION_SEARCH); // NOI18N
        pnl_SearchWordRow.add(btn_Search, java.awt.BorderLayout.EAST);

        pnl_Head.add(pnl_SearchWordRow);

        getContentPane().add(pnl_Head, java.awt.BorderLayout.NORTH);

        pnl_Body.setPreferredSize(new java.awt.Dimension(700, 550));
        pnl_Body.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setViewportView(tbl_ModelDatabase);

        pnl_Body.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(pnl_Body, java.awt.BorderLayout.CENTER);

        pnl_Foot.setPreferredSize(new java.awt.Dimension(700, 40));
        pnl_Foot.setLayout(new java.awt.BorderLayout());

        pnl_Progress.setPreferredSize(new java.awt.Dimension(248, 39));
        pnl_Progress.setSize(new java.awt.Dimension(248, 39));
        pnl_Progress.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 20, 0));

        lbl_Busy.setMaximumSize(new java.awt.Dimension(420, 40));
        lbl_Busy.setMinimumSize(new java.awt.Dimension(420, 40));
        lbl_Busy.setPreferredSize(new java.awt.Dimension(420, 40));
        pnl_Progress.add(lbl_Busy);

        pnl_Foot.add(pnl_Progress, java.awt.BorderLayout.CENTER);

        pnl_GeneralBtn.setPreferredSize(new java.awt.Dimension(226, 39));
        pnl_GeneralBtn.setSize(new java.awt.Dimension(226, 39));
        pnl_GeneralBtn.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // Download starts disabled and has no explicit action command; its text "Download" serves
        // as the command.
        btn_Download.setText(ACTION_DOWNLOAD);
        btn_Download.setEnabled(false);
        btn_Download.setName(ACTION_DOWNLOAD); // NOI18N
        pnl_GeneralBtn.add(btn_Download);

        btn_MoreInfo.setText("More Info");
        // The visible text "More Info" differs from the dispatch key, so the command is set
        // explicitly.
        btn_MoreInfo.setActionCommand(ACTION_MORE_INFOMATION);
        btn_MoreInfo.setEnabled(false);
        btn_MoreInfo.setName(ACTION_MORE_INFOMATION); // NOI18N
        pnl_GeneralBtn.add(btn_MoreInfo);

        pnl_Foot.add(pnl_GeneralBtn, java.awt.BorderLayout.EAST);

        getContentPane().add(pnl_Foot, java.awt.BorderLayout.SOUTH);

        pack();
    }

    // Declair Variables
    private MenuFile menu_File;
    /**
     * The three menus are created in the constructor after initComponents, not by initComponents.
     */
    private MenuGaruda menu_Garuda;
    private MenuAccount menu_Account;
    private JButton btn_Download;
    private JButton btn_MoreInfo;
    private JButton btn_Search;
    private JCheckBox chk_ModelCreator;
    private JCheckBox chk_ModelDescription;
    private JCheckBox chk_ModelId;
    private JCheckBox chk_ModelName;
    private JCheckBox chk_PaperAuthor;
    private JCheckBox chk_PaperTitle;
    private JScrollPane jScrollPane1;
    private JXBusyLabel lbl_Busy;
    private JLabel lbl_Condition;
    private JLabel lbl_Word;
    private JPanel pnl_Body;
    private JPanel pnl_ConditionRow;
    private JPanel pnl_Foot;
    private JPanel pnl_GeneralBtn;
    private JPanel pnl_Head;
    private JPanel pnl_Progress;
    private JPanel pnl_SearchTargetRow1;
    private JPanel pnl_SearchTargetRow2;
    private JPanel pnl_SearchWordRow;
    private JPanel pnl_WordRow;
    /**
     * Result pane holding the rendered HTML; its text is the source that link routing and row
     * highlighting re-parse.
     */
    private DatabaseTablePane tbl_ModelDatabase;
    private JTextField txt_SearchWordField;
    // End of variables declaration
}
