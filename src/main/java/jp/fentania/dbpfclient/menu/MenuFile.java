/*
 * File menu whose single Save As item copies the last downloaded file to a location the user
 * chooses. saveAs needs a selected row and a download record from DBPFCommunicator. It proposes
 * the record's filename in the home directory and asks before overwriting. The table is disabled
 * while this runs and re-enabled in every outcome. Any error is shown in a message dialog instead
 * of being thrown.
 */
package jp.fentania.dbpfclient.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;
import jp.fentania.dbpfclient.dynamicbrain.DownloadFromModelDb;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.utility.FileUtility;

public class MenuFile extends JMenu {

    public static final String ACTION_SAVE_AS = "SaveAs";
    final public DBPFClient mClient;
    private ActionListener mActionListenerHandler;
    private JMenuItem mSaveAs;
    private JFileChooser mFileChooser;
    private DownloadFromModelDb mDownloader;

    public MenuFile(final DBPFClient client) {
        mClient = client;
        initComponent();
        initEvents();
    }

    /**
     * コンポーネントの初期化
     */
    private void initComponent() {
        this.setMnemonic('F');
        this.setText("File");

        mSaveAs = new JMenuItem();
        mSaveAs.setText("Save As ...");
        mSaveAs.setName(ACTION_SAVE_AS);
        mSaveAs.setActionCommand(ACTION_SAVE_AS);

        // Stays disabled until a caller enables it through setMenuEnabled.
        mSaveAs.setEnabled(false);

        this.add(mSaveAs);

        mFileChooser = new JFileChooser();
    }

    private void initEvents() {
        mActionListenerHandler = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                String actionCommand = evt.getActionCommand();
                if (ACTION_SAVE_AS.equals(actionCommand)) {
                    saveAsActionPerformed(evt);
                }
            }
        };

        mSaveAs.addActionListener(mActionListenerHandler);
    }

    /**
     * 選択されたモデルをローカルに保存する
     *
     * @param evt
     */
    private void saveAsActionPerformed(final ActionEvent evt) {
        saveAs();
    }

    private void saveFile(final File tofile) throws FileNotFoundException, IOException, LoginException {
        try {
            DBPFCommunicator dbpcomm = DBPFCommunicator.getInstance();
            final Map<String, Object> fileInfo = dbpcomm.getLastDownloadFileInfo();
            // A missing record is reported as a missing file when logged in, and as a login error
            // otherwise.
            if (fileInfo == null) {
                if (dbpcomm.isLogined()) {
                    throw new FileNotFoundException("attached file does not exists");
                } else {
                    throw new LoginException("You need to be logged in DynamicBrainPalatfom");
                }
            }
            final File downloadFile = (File) fileInfo.get("file");
            // The source is the "file" entry of the record; the target is the chosen path.
            FileUtility.copy(downloadFile, tofile);
        } catch (FileNotFoundException ex) {
            Log.e(MenuFile.class.getSimpleName(), ex.getMessage(), ex);
            throw ex;
        } catch (IOException ex) {
            Log.e(MenuFile.class.getSimpleName(), ex.getMessage(), ex);
            throw ex;
        }
    }

    public void setMenuEnabled(final boolean enable) {
        mSaveAs.setEnabled(enable);
    }

    /**
     * ダウンロード済みのファイルを名前を付けて保存する。
     */
    public void saveAs() {
        try {
            // モデルエディタコンポーネントの操作をできないようにする。
            mClient.setTableEnabled(false);
            DBPFCommunicator dbpcomm = DBPFCommunicator.getInstance();
            HashMap<String, String> selectedRow = mClient.getSelectedRow();
            // Both a null and an empty selection stop before any dialog opens.
            if (selectedRow == null || selectedRow.isEmpty()) {
                throw new FileNotFoundException("You need to choose \"File\"");
            }

            // 上書きを確認されなかった場合は保存先を選び直す
            while (true) {
                // Read again on each pass, so a record that disappears between attempts is
                // detected.
                final Map<String, Object> fileInfo = dbpcomm.getLastDownloadFileInfo();
                if (fileInfo == null) {
                    if (dbpcomm.isLogined()) {
                        throw new FileNotFoundException("attached file does not exists");
                    } else {
                        throw new LoginException("You need to be logged in DynamicBrainPalatfom");
                    }
                }
                final String orgname = (String) fileInfo.get("filename");
                // Proposes the original filename inside the user's home directory.
                mFileChooser.setSelectedFile(new File(System.getProperty("user.home"), orgname));
                int selected = mFileChooser.showSaveDialog(this);
                // Cancelling returns at once; the finally block still re-enables the table.
                if (selected != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                final File tofile = mFileChooser.getSelectedFile();
                if (tofile.exists()) {
                    // With OK_CANCEL_OPTION, OK returns the same value as YES_OPTION. Cancel or
                    // closing the dialog repeats the loop, so the user picks another target.
                    int confirm = JOptionPane.showConfirmDialog(
                            mFileChooser,
                            "\"" + tofile.getName() + "\"already exists. Do you want to replace it?",
                            "Save As",
                            JOptionPane.OK_CANCEL_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        saveFile(tofile);
                        break;
                    }
                } else {
                    saveFile(tofile);
                    break;
                }
            }
        } catch (Exception ex) {
            // Every failure, including LoginException and the empty-selection check, ends here as
            // an error dialog.
            JOptionPane.showMessageDialog(mClient, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // モデルエディタコンポーネントの操作ができるようにする。
            mClient.setTableEnabled(true);
        }
    }
}
