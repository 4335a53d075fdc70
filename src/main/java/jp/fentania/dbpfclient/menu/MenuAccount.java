/*
 * Account menu that shows either Login or Logout, depending on the shared DBPFCommunicator login
 * state. Choosing Login opens the account dialog. Choosing Logout logs out. Either way updateMenu
 * runs afterwards so the visible item matches the new state. Every action is then re-fired to
 * listeners registered on this menu.
 */
package jp.fentania.dbpfclient.menu;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.components.AccountSettingDialog;
import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;

public class MenuAccount extends JMenu {

    public static final String ACTION_LOGIN = "menu.account.login";
    public static final String ACTION_LOGOUT = "menu.account.logout";
    private final DBPFClient mClient;
    /**
     * Field initializers run before the constructor body, so this handler exists when
     * initComponents attaches it.
     */
    private final ActionListener mActionListenerHandler = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent evt) {
            String actionCmd = evt.getActionCommand();
            if (ACTION_LOGIN.equals(actionCmd)) {
                loginActionPerformed(evt);
            } else if (ACTION_LOGOUT.equals(actionCmd)) {
                logoutActionPerformed(evt);
            }
            // Runs for every command, after the login or logout handling. Listeners on this menu
            // therefore see the event only after the state change.
            fireActionPerformed(evt);
        }
    };
    private JMenuItem menu_Login;
    private JMenuItem menu_Logout;
    private JDialog mAccountSettings;

    public MenuAccount(final DBPFClient client) {
        this.mClient = client;

        initComponents();
    }

    private void initComponents() {
        setMnemonic('D');
        setText("Account");

        // Created once and reused for each login. Document-modal blocks the owning window while it
        // is open.
        mAccountSettings = new AccountSettingDialog(mClient, Dialog.ModalityType.DOCUMENT_MODAL);


        menu_Login = new JMenuItem("Login");
        menu_Login.setActionCommand(ACTION_LOGIN);
        menu_Login.addActionListener(mActionListenerHandler);

        menu_Logout = new JMenuItem("Logout");
        menu_Logout.setActionCommand(ACTION_LOGOUT);
        menu_Logout.addActionListener(mActionListenerHandler);

        // Picks the starting item from the login state at construction time.
        updateMenu();
    }

    /**
     * ログイン状態によって表示名を変える。
     */
    public void updateMenu() {
        DBPFCommunicator dbpfclient = DBPFCommunicator.getInstance();
        if (dbpfclient.isLogined()) {
            // Removing an absent item leaves the menu unchanged, and add moves an existing child
            // instead of duplicating it. Repeated calls therefore keep exactly one of the two
            // items.
            remove(menu_Login);
            add(menu_Logout);
        } else {
            remove(menu_Logout);
            add(menu_Login);
        }
    }

    /**
     * Loginメニュー呼び出し時の処理
     *
     * @param evt
     */
    private void loginActionPerformed(final ActionEvent evt) {
        // For a modal dialog setVisible blocks until it closes, so updateMenu sees the login
        // result.
        mAccountSettings.setVisible(true);
        updateMenu();
    }

    /**
     * Logoutメニュー呼び出し時の処理
     *
     * @param evt
     */
    private void logoutActionPerformed(final ActionEvent evt) {
        DBPFCommunicator dbpfclient = DBPFCommunicator.getInstance();
        dbpfclient.logout();
        updateMenu();
    }
}
