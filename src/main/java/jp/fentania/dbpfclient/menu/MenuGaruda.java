/*
 * Garuda menu holding a Send To submenu filled with gadgets that can load the downloaded file.
 * setupCompatibleGadgets clears the submenu, remembers the file and asks the Communicator for
 * loadable gadgets by extension. The answer arrives later as a "gotSoftwares" property event, and
 * propertyChange rebuilds the submenu from it on the Swing event thread. Opening the menu while a
 * request is still pending shows a notice. Choosing a gadget sends the remembered file to it.
 */
package jp.fentania.dbpfclient.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.garuda.Communicator;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.utility.FileUtility;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

/**
 * MenuGaruda
 */
public class MenuGaruda extends JMenu implements PropertyChangeListener {

    private static final String D_TAG = MenuGaruda.class.getSimpleName();
    private final DBPFClient mClient;
    private final Communicator mCommunicator;
    private JMenu menu_SendTo;
    /**
     * True from a request until the matching "gotSoftwares" event. The menu listener reads it to
     * decide whether to warn.
     */
    private boolean isAwaitingGadgets = false;
    /**
     * Read when a gadget item is clicked, not when the item is built.
     */
    private File mDownloadedFile = null;

    public MenuGaruda(final DBPFClient client) {
        mClient = client;
        mCommunicator = client.getCommunicator();
        initComponents();
    }

    private void initComponents() {
        setMnemonic('G');
        setText("Garuda");

        menu_SendTo = new JMenu("Send To");
        menu_SendTo.setEnabled(false);

        add(menu_SendTo);
        // Field initializers run before the constructor body, so menuListener is already set
        // despite being declared below.
        addMenuListener(menuListener);
    }

    public void setMenuEnabled(boolean b) {
        menu_SendTo.setEnabled(b);
    }

    /**
     * Enables the submenu with a disabled placeholder item. The next removeAll replaces it.
     */
    public void prepareCompaitbleGadgets() {
        menu_SendTo.setEnabled(true);
        final JMenuItem item = new JMenuItem("Loading...");
        item.setEnabled(false);
        menu_SendTo.add(item);
    }

    /**
     * ロードデータの取得
     *
     * @param fileType 取得対象のファイルのContentType
     * @param file 対象ファイル
     * @throws jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException
     */
    public void setupCompatibleGadgets(final String fileType, final File file) throws GarudaConnectionNotInitializedException {

        // Returns without error when Garuda is not initialized, so no request is made and the flag
        // stays unchanged.
        if (mCommunicator == null || !mCommunicator.isGarudaAvailable()) {
            return;
        }

        isAwaitingGadgets = true;
        //Runnableインターフェイスを実装するオブジェクトの作成
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                menu_SendTo.removeAll();
            }
        };
        // Clearing is queued on the event thread. It runs after the current event finishes, not
        // before the request below.
        SwingUtilities.invokeLater(runner);
        // Stored before the request so the reply's items send this file.
        mDownloadedFile = file;
        final String fileExt = FileUtility.getFileExtension(file);
        Log.i(getClass().getName(), String.format("request file type: %s, file extension: %s", fileType, fileExt));
        // Only the extension is sent, not the file itself.
        mCommunicator.requestForLoadableSoftwares(fileType, fileExt);

    }


    /**
     * 互換Gadget一覧の受信
     *
     * @param evt
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();
        if ("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName)) {
            // Cleared on this thread before the rebuild is queued, so opening the menu in between
            // shows no warning.
            isAwaitingGadgets = false;
            // コンパチブルアプリケーションの取得
            //Runnableインターフェイスを実装するオブジェクトの作成
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    setMenuEnabled(true);
                    // The list is read from the backend here, not taken from the event value.
                    final List<Gadget> gadgets = mCommunicator.getCompatibleSoftwareList();
                    menu_SendTo.removeAll();

                    for (final Gadget gadget : gadgets) {
                        final JMenuItem menuItem = new JMenuItem(gadget.getName());
                        menuItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // Reads the field at click time, so a later setupCompatibleGadgets
                                // call changes what existing items send.
                                mCommunicator.sendFile(gadget, mDownloadedFile);
                            }
                        });
                        menu_SendTo.add(menuItem);
                    }
                    setMenuEnabled(true);
                    // Gadgetsの数が0の場合
                    if (gadgets.isEmpty()) {
                        final JMenuItem item = new JMenuItem("Nothing...");
                        item.setEnabled(false);
                        menu_SendTo.add(item);
                    }
                }
            };
            SwingUtilities.invokeLater(runner);
        }
    }
    private MenuListener menuListener = new MenuListener() {
        public void menuSelected(
                MenuEvent me) {

            // Only warns while a gadget request is outstanding; otherwise opening the menu does
            // nothing.
            if (!isAwaitingGadgets) {
                return;
            }
            //Runnableインターフェイスを実装するオブジェクトの作成
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    String msg = "Attached file was not sent to Garuda";
                    String title = "";
                    JOptionPane.showMessageDialog(mClient, msg, title, JOptionPane.INFORMATION_MESSAGE);
                }
            };
            SwingUtilities.invokeLater(runner);
        }
        // 表示時にも非表示時にもなにもしない。

        public void menuDeselected(
                MenuEvent me) {
        }

        public void menuCanceled(
                MenuEvent me) {
        }
    };
}
