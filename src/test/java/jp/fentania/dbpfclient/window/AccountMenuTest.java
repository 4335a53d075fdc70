/*
 * Drives the logged-out client window: opens the login dialog from the Account menu, types into
 * it, and watches the menu and status line change. Both tests share the one client from
 * startClient and run in name order, so c8 leaves a logged-in session for c9 to log out. Each read
 * of a Swing component goes through edt or await so it runs on the event thread.
 */
package jp.fentania.dbpfclient.window;

import static jp.fentania.dbpfclient.window.ClientWindow.*;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.fentania.dbpfclient.components.AccountSettingPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login dialog names empty fields and rejects wrong credentials, and a good login turns the
 * Account menu to Logout; Logout turns it back and the status line asks to log in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountMenuTest {
    private static JMenu account;

    @BeforeClass
    public static void startClient() throws Exception {
        // Null credentials write no stored settings, so the client starts logged out and the menu
        // offers Login.
        start(null, null);
        account = edt(() -> find(client, JMenu.class, "Account"));
    }

    /** Types the credentials into the dialog, presses Login and waits for the error it shows. */
    private static void login(AccountSettingPane pane, String user, String password, String error) throws Exception {
        edt(() -> {
            // JPasswordField is itself a JTextField, so the user name field is found as the text
            // field that is not one.
            find(pane, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            find(pane, JPasswordField.class).setText(password);
            find(pane, JButton.class, "Login").doClick();
            return null;
        });
        if (error != null) {
            // Only a label that is showing with exactly this text ends the wait.
            await("the error " + error, () -> find(pane, JLabel.class, l -> l.isShowing() && error.equals(l.getText())));
        }
    }

    @Test
    public void c8_theLoginDialogNamesEmptyFieldsAndAGoodLoginTurnsTheMenuToLogout() throws Exception {
        // invokeLater lets the test thread go on without waiting for the click to return;
        // awaitDialog then finds the dialog once it shows.
        SwingUtilities.invokeLater(() -> find(account, JMenuItem.class, "Login").doClick());
        AccountSettingPane pane = awaitDialog(AccountSettingPane.class);

        login(pane, "", "", "username and password is empty, please input it.");
        login(pane, "carol", "", "password is empty, please input it.");
        login(pane, "carol", "wrong", "invalid username or password, please tray again.");
        login(pane, "carol", "carol2024", null);

        await("Logout in the Account menu", () -> find(account, JMenuItem.class, "Logout") != null && !pane.isShowing());
        assertNull(edt(() -> find(account, JMenuItem.class, "Login")));
    }

    @Test
    public void c9_logoutTurnsTheMenuBackToLogin() throws Exception {
        String message = "You must log in the DBPF for download the files or send files to Garuda";
        // The status must differ beforehand, so the later wait can only be ended by the logout.
        assertNotEquals(message, status());
        edt(() -> {
            find(account, JMenuItem.class, "Logout").doClick();
            return null;
        });
        awaitStatus(message);
        assertNull(edt(() -> find(account, JMenuItem.class, "Logout")));
        await("Login in the Account menu", () -> find(account, JMenuItem.class, "Login"));
    }
}
