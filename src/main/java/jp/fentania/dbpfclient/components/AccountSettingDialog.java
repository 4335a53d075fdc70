/*
 * Shows a login dialog, with the modality the caller passes, that wraps an AccountSettingPane and
 * refills it from stored preferences each time it is shown. Pressing the login button or Enter in
 * either text field runs the same listener. That listener rejects empty fields with an inline
 * message, then marks the pane busy and hands the login call to a SwingWorker. The worker's done
 * step runs back on the event thread: it hides the dialog on success, shows an error otherwise,
 * and clears the busy state in every case.
 */
package jp.fentania.dbpfclient.components;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.security.auth.login.LoginException;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

import jp.fentania.dbpfclient.DBPFClient;
import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;
import jp.fentania.dbpfclient.exception.InvalidFieldException;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.utility.Utility;

public class AccountSettingDialog extends JDialog 
{
    private static final String D_TAG = "AccountSettingDialog";

//------------------------------------------------------------------------------
//  Static fields
//------------------------------------------------------------------------------    
    private static final String WINDOW_TITLE = "Login";
//------------------------------------------------------------------------------
//  Instance fields
//------------------------------------------------------------------------------
    private AccountSettingPane accountSettingsPane;        

    /**
     * The listener fields declared further down are initialised before this body runs, so they are
     * non-null when registered here; the size is fixed at 500 by 300 and pack() lays the pane out
     * at that size.
     */
    public AccountSettingDialog(DBPFClient client, Dialog.ModalityType modalityType) 
    {
        super(client, WINDOW_TITLE, modalityType);

        accountSettingsPane = new AccountSettingPane();
        accountSettingsPane.addLoginButtonActionListener(loginBtnListener);
        accountSettingsPane.addCancelButtonActionListener(cancelBtnListener);
        
        this.setPreferredSize(new Dimension(500, 300));
        this.setMinimumSize(new Dimension(500, 300));
        this.setResizable(false);                
        this.add(accountSettingsPane);
        this.pack();
        
        // Enter in either text field fires the same login listener as the button, so both paths
        // share validation and the worker.
        accountSettingsPane.addUsernameFieldActionListener(this.loginBtnListener);
        accountSettingsPane.addPasswordFieldActionListener(this.loginBtnListener);
    }
    
    /**
     * Copies the saved username and the decrypted saved password into the pane and hides any error
     * from an earlier attempt, so each showing starts from stored values rather than whatever was
     * last typed.
     */
    private void initOnVisible()
    {
        Property prop = Property.getInstance();

        accountSettingsPane.setUsername(prop.getValue("user.username"));
        accountSettingsPane.setPassword(Utility.decrypt(prop.getValue("user.password")));        
        accountSettingsPane.hideErrorMessage();                
    }

    @Override
    public void setVisible(boolean visible) 
    {
        // Fields are refreshed before super.setVisible, because for a modal dialog that call
        // blocks until the dialog is hidden.
        if(visible)
        {
            this.initOnVisible();
        }
        super.setVisible(visible);    
    }    
//------------------------------------------------------------------------------
// ActionListener
//------------------------------------------------------------------------------     
    private ActionListener cancelBtnListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent ae) {
            AccountSettingDialog.this.setVisible(false);
        }
    };             
    
    private ActionListener loginBtnListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent ae) {
            String username = accountSettingsPane.getUsername();
            String passwd = accountSettingsPane.getPassword();
            
            try
            {
                // Collects the names of the empty fields: both empty gives "username and password
                // is empty, please input it.", only the password gives "password is empty, please
                // input it.".
                String target = "";
                
                if(username.equals(""))
                {
                    target += "username";
                    if(passwd.equals(""))
                    {
                        target += " and ";
                    }
                }                
                
                if(passwd.equals(""))
                {
                    target += "password";
                }
                
                // Throwing here jumps to the catch at the end, which shows the message inline and
                // skips starting any login.
                if(username.equals("") || passwd.equals(""))
                {
                    String msg = target + " is empty, please input it.";
                    throw new InvalidFieldException(msg);
                }                    

                // Busy is set on the event thread before the worker starts and cleared in done's
                // finally block whatever the outcome.
                accountSettingsPane.setBusy(true);
                
                (new SwingWorker<Boolean, Void>()
                {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        DBPFCommunicator dbpcomm = DBPFCommunicator.getInstance();
                        dbpcomm.login(username, passwd);
                        return dbpcomm.isLogined();
                    }

                    @Override
                    public void done()
                    {
                        try
                        {
                            Boolean logined = get();
                            
                            // A false result becomes a LoginException so it shares the logging and
                            // error-display path of the catch below.
                            if(!logined)
                            {
                                throw new LoginException("invalid username or password, please tray again.");
                            }
                            AccountSettingDialog.this.setVisible(false);
                        }catch(InterruptedException ex)
                        {
                            Log.e(D_TAG, ex.getMessage(), ex);
                        }catch(ExecutionException ex)
                        {
                            accountSettingsPane.setErrorMessage("invalid username or password, please tray again.");
                            accountSettingsPane.showErrorMessage();
                        }catch(LoginException ex)
                        {
                            Log.e(D_TAG, ex.getMessage(), ex);
                            accountSettingsPane.setErrorMessage(ex.getMessage());
                            accountSettingsPane.showErrorMessage();                            
                        }finally
                        {
                            accountSettingsPane.setBusy(false);
                        }
                    }
                    
                }).execute();                
            }catch(InvalidFieldException ex)
            {
                Log.e(D_TAG, ex.getMessage(), ex);
                accountSettingsPane.setErrorMessage(ex.getMessage());
                accountSettingsPane.showErrorMessage();
            }            
        }
    };    
}
