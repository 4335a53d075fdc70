/*
 * Shows an ownerless 400x300 window centred on screen, with an HTML message from a bundled
 * resource in a scroll pane and a Close button at the bottom. The inner panel relays its button's
 * action events to listeners registered on it. The window registers one that hides and disposes
 * itself on the close command, which lets a caller's windowClosed listener react. Links clicked in
 * the message open in the system browser through WebBrowser, and the panel paints a tiled
 * background with a logo over it.
 */
package jp.fentania.dbpfclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.fentania.dbpfclient.command.WebBrowser;
import jp.fentania.dbpfclient.utility.FileUtility;

public class SplashWindow extends Window {

  private static final int WINDOW_WIDTH = 400;
  private static final int WINDOW_HEIGHT = 300;

  private JLabel lbl_Logo;

  private BufferedImage mBackgroundImage;

  public SplashWindow() {
    // A null owner makes this a top-level Window, which has no title bar or borders.
    super(null);
    initComponents();
  }

  private void initComponents() {
    setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
    setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
    // With a null argument the window is centred on the screen, using the 400x300 size set just
    // above.
    setLocationRelativeTo(null);

    BorderLayout contentPaneLayout = new BorderLayout();
    ContentPane contentPane = new ContentPane(contentPaneLayout);
    contentPane.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          String actionCommand = e.getActionCommand();
          if (ContentPane.ACTION_CLOSE.equals(actionCommand)) {
            SplashWindow.this.setVisible(false);
            // Disposing, not only hiding, is what makes windowClosed fire for listeners such as
            // the launcher's.
            SplashWindow.this.dispose();
          }
        }
      });
    contentPane.setOpaque(true);
    add(contentPane);
    pack();
  }

  /**
   * Each event that is neither ENTERED nor EXITED, so ACTIVATED, opens the link through the
   * desktop browser. A URL that cannot be turned into a URI is reported on stderr.
   */
  private void hyperlinkUpdate(HyperlinkEvent evt) {
    URL link = evt.getURL();
    WebBrowser browser = new WebBrowser();
    try {
      HyperlinkEvent.EventType type = evt.getEventType();
      // only activation opens the link; hover events are ignored
      if (type != HyperlinkEvent.EventType.ENTERED &&
          type != HyperlinkEvent.EventType.EXITED) {
        browser.openFromNativeBrowser(link.toURI().toString());
      }
    }
    catch (URISyntaxException ex) {
      System.err.println(ex.getMessage());
    }
  }

  /**
   * Acts as an action source itself. The Close button's events pass through mActionListenerHandler
   * to fireActionListener, which hands the original event to each registered listener in
   * registration order, so its action command is still ACTION_CLOSE.
   */
  private class ContentPane extends JPanel {

    public static final String ACTION_CLOSE = "splashwindow.contentpane.close";
    private final ArrayList<ActionListener> mActionListener = new ArrayList<>();
    private JButton btn_Close;
    private JEditorPane edit_MessageBox;
    private final ActionListener mActionListenerHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          fireActionListener(e);
        }
      };

    public ContentPane(LayoutManager layout) {
      super(layout);
      initComponents();
    }

    private void initComponents() {
      setDoubleBuffered(true);
      JPanel headPanel = new JPanel();
      JPanel contentPanel = new JPanel();
      JPanel footPanel = new JPanel();

      edit_MessageBox = new JEditorPane();
      btn_Close = new JButton();

      setMinimumSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
      setLayout(new BorderLayout());

      // The header is an empty, transparent strip 100 pixels tall, which leaves room for the logo
      // that paintComponent draws at the top left.
      headPanel.setMinimumSize(new Dimension(WINDOW_WIDTH, 100));
      headPanel.setPreferredSize(new Dimension(WINDOW_WIDTH, 100));
      headPanel.setSize(new Dimension(WINDOW_WIDTH, 100));
      headPanel.setOpaque(false);
      add(headPanel, BorderLayout.NORTH);

      // Empty borders of 20 pixels left and right inset the message, and the panel stays
      // transparent so the painted background shows around it.
      contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.LINE_AXIS));
      contentPanel.setOpaque(false);

      // The message is read as UTF-8 from the classpath root and shown as HTML. Making the editor
      // read-only is what lets JEditorPane fire hyperlink events when links are clicked.
      String msg = FileUtility.readStreamToString(
        getClass().getResourceAsStream("/resources/message/splash.html"),
        "UTF-8");
      edit_MessageBox.setContentType("text/html");
      edit_MessageBox.setText(msg);
      edit_MessageBox.setEditable(false);
      edit_MessageBox.setOpaque(true);

      edit_MessageBox.addHyperlinkListener(new HyperlinkListener() {

          @Override
          public void hyperlinkUpdate(HyperlinkEvent he) {
            SplashWindow.this.hyperlinkUpdate(he);
          }
        });
      JScrollPane scrollMessageBox = new JScrollPane();
      scrollMessageBox.setViewportView(edit_MessageBox);
      contentPanel.add(scrollMessageBox);
      add(contentPanel, BorderLayout.CENTER);

      footPanel.setMinimumSize(new Dimension(WINDOW_WIDTH, 30));
      footPanel.setPreferredSize(new Dimension(WINDOW_WIDTH, 30));
      // The button is right-aligned with 15-pixel horizontal gaps and no vertical gap, inside a
      // transparent strip 30 pixels high.
      footPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 15, 0));
      footPanel.setOpaque(false);

      btn_Close.setText("Close");
      btn_Close.setActionCommand(ContentPane.ACTION_CLOSE);
      btn_Close.addActionListener(mActionListenerHandler);
      footPanel.add(btn_Close);
      add(footPanel, BorderLayout.SOUTH);
    }

    /**
     * Duplicates are kept, and each copy is notified; removeActionListener drops only the first
     * match.
     */
    public void addActionListener(ActionListener l) {
      mActionListener.add(l);
    }

    public void removeActionListener(ActionListener l) {
      mActionListener.remove(l);
    }

    protected void fireActionListener(ActionEvent evt) {
      for (ActionListener l : mActionListener) {
        l.actionPerformed(evt);
      }
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      try {
        // tile the background vertically, then draw the logo on top
        BufferedImage bg = ImageIO.read(
          getClass().getResource("/resources/image/background.gif"));
        int w = bg.getWidth();
        int h = bg.getHeight();
        for (int y = 0; y < getHeight(); y += h) {
          g.drawImage(bg, 0, y, null);
        }

        BufferedImage logo = ImageIO.read(
          getClass().getResource("/resources/image/logo.gif"));
        g.drawImage(logo, 0, 0, null);
      }
      catch (IOException e) {
        System.err.println("Cannot load background image.");
      }
    }

  }

}
