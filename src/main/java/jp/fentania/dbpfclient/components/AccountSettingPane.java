/*
 * Builds the username and password form hosted by AccountSettingDialog, together with a busy
 * spinner, a hidden error line and a clickable registration link. Construction fills both fields
 * from the stored preferences, passing the saved password through Utility.decrypt, and then hides
 * the error line. Logging in is done by owners, who attach listeners to the buttons and text
 * fields through the add methods and drive feedback through setErrorMessage, showErrorMessage,
 * hideErrorMessage and setBusy. Clicking the link reads the address back out of the label's own
 * HTML with an XPath query and opens it in the system browser.
 */
package jp.fentania.dbpfclient.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import jp.fentania.dbpfclient.command.WebBrowser;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.utility.Utility;

import org.jdesktop.swingx.JXBusyLabel;
import org.w3c.dom.Document;

public class AccountSettingPane extends JPanel {

//------------------------------------------------------------------------------
//  Static fields
//------------------------------------------------------------------------------    
    private static final String D_TAG = "AccountSettingsPane";
//------------------------------------------------------------------------------
//  Instance fields
//------------------------------------------------------------------------------
    private Property prop = Property.getInstance();

    private JButton cancelBtn;
    /**
     * Red message line under the password field; it starts hidden and is toggled by
     * showErrorMessage and hideErrorMessage.
     */
    private JLabel errMsg;
    private JLabel titleLabel;
    private JLabel registerLabel;
    /**
     * Spinner beside the title, switched through setBusy and read through isBusy.
     */
    private JXBusyLabel busyLabel;
    private JButton loginBtn;
    private JPasswordField passwdField;
    /**
     * Its text is an HTML anchor that the click handler parses to find the address to open, so
     * that text has to stay well-formed XML.
     */
    private JLabel registeredLink;
    private JTextField userField;
    private JLabel userLabel;
    private JLabel userPasswd;
    
    /**
     * Creates new form AccountSettingsPane
     */
    public AccountSettingPane() {
        // errMsg is hidden only after initComponents has built it; its placeholder text is
        // replaced through setErrorMessage before the dialog shows it.
        initComponents();
        
        errMsg.setVisible(false);
    }


// ------------------------------------------------------------------------------
//  Initialisation methods
// ------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        titleLabel = new JLabel();
        userLabel = new JLabel();
        userField = new JTextField();
        passwdField = new JPasswordField();
        userPasswd = new JLabel();
        errMsg = new JLabel();
        registerLabel = new JLabel();
        registeredLink = new JLabel();
        loginBtn = new JButton();
        cancelBtn = new JButton();
        busyLabel = new JXBusyLabel();

        titleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 14));
        titleLabel.setText("Login to Dynamic Brain Platform");

        userLabel.setText("Username :");

        // The stored username is copied in once here; AccountSettingDialog sets it again each time
        // it is shown, so later preference changes still appear.
        String username = prop.getValue("user.username");
        
        userField.setText(username);
        // Enter in this field calls userFieldActionPerformed as well as any listener added later
        // through addUsernameFieldActionListener.
        userField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                userFieldActionPerformed(evt);
            }
        });
        
        // The stored password value goes through Utility.decrypt before it fills the field, and
        // the dialog repeats this on every showing.
        String passwd = Utility.decrypt(prop.getValue("user.password"));        
        
        passwdField.setText(passwd);

        userPasswd.setText("Password :");

        errMsg.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        errMsg.setForeground(new Color(255, 51, 51));
        // Placeholder only; the text is replaced before the label is made visible.
        errMsg.setText("error message");

        registerLabel.setText("if you don't have an account, please register for");

        registeredLink.setFont(new Font("Lucida Grande", Font.BOLD, 12)); // NOI18N
        // registeredLinkMouseClicked reads this anchor's href back, so changing the target needs
        // only this string; the quoted attribute and closed tags keep it parseable as XML.
        registeredLink.setText("<html><head></head><body><a href='http://portal.example/modules/xoonips/registeruser.php'>DBPF site</a></body></html>");
        // A JLabel does not follow links by itself, so the mouse listener below does the opening;
        // the cursor stays the default arrow.
        registeredLink.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        registeredLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                registeredLinkMouseClicked(evt);
            }
        });

        loginBtn.setText("Login");
        // Owners add the working login listener through addLoginButtonActionListener; this wiring
        // only forwards to loginBtnActionPerformed.
        loginBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loginBtnActionPerformed(evt);
            }
        });

        // No listener is attached here; the owner closes the form through
        // addCancelButtonActionListener.
        cancelBtn.setText("Cancel");

        // Horizontally, the two text fields are fixed at 300 pixels and right-aligned beside their
        // labels. The title and spinner share a row pushed apart by a stretching gap, and the
        // cancel and login buttons are 100 pixels wide at the bottom right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(23, 23, 23)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 39, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(userLabel)
                                        .addGap(27, 27, 27)
                                        .addComponent(userField, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(userPasswd)
                                        .addGap(24, 24, 24)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(errMsg)
                                            .addComponent(passwdField, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE))))
                                .addGap(21, 21, 21))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(titleLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(registerLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(registeredLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(9, 9, 9))))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cancelBtn, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(loginBtn, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addGap(19, 19, 19))
        );
        // From top to bottom: title and spinner, the username row, the password row, a gap that
        // prefers 37 and can stretch, the error line, the registration row, then the buttons; each
        // row is aligned on its text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(16, 16, 16)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(titleLabel)
                    .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(44, 44, 44)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(userLabel)
                    .addComponent(userField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(userPasswd)
                    .addComponent(passwdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                .addComponent(errMsg)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(registerLabel)
                    .addComponent(registeredLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(16, 16, 16)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(loginBtn)
                    .addComponent(cancelBtn))
                .addGap(15, 15, 15))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void registeredLinkMouseClicked(MouseEvent evt) {
        JLabel parent = (JLabel)evt.getSource();
        
        String html = parent.getText();
        
        try
        {
            Log.d(D_TAG, parent.getText());
            
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
            // With no XML declaration the parser assumes UTF-8, so the string is turned into bytes
            // in that encoding.
            Document doc = docbuilder.parse(new ByteArrayInputStream(html.getBytes("UTF-8")));

            String location = "/html/body/a/@href";
            
            // evaluate returns the attribute as a string, or an empty string when no anchor
            // matches the path.
            String url = xpath.evaluate(location, doc);
            
            Log.d(D_TAG, url);
            
            WebBrowser browser = new WebBrowser();
            browser.openFromNativeBrowser(url);
        }catch(Exception ex)
        {
            Log.e(D_TAG, ex.getMessage(), ex);
        }
        
    }

    private void loginBtnActionPerformed(ActionEvent evt) {
        
    }

    private void userFieldActionPerformed(ActionEvent evt) {
        
    }
//------------------------------------------------------------------------------
//  Event handler
//------------------------------------------------------------------------------    
    public void addUsernameFieldActionListener(ActionListener l)
    {
        // Listeners added here fire when Enter is pressed in the username field.
        userField.addActionListener(l);
    }
    
    public void removeUsernameFieldActionListener(ActionListener l)
    {
        userField.removeActionListener(l);
    }
    
    public void addPasswordFieldActionListener(ActionListener l)
    {
        // Listeners added here fire when Enter is pressed in the password field.
        passwdField.addActionListener(l);
    }
    
    public void removePasswordFieldActionListener(ActionListener l)
    {
        passwdField.removeActionListener(l);
    }
//----    
    public String getUsername()
    {
        return userField.getText();
    }
    
    public String getPassword()
    {
        // JPasswordField hands back a char array, which is copied into a String for the caller.
        return new String(passwdField.getPassword());
    }   
    
    public void setUsername(String username)
    {
        userField.setText(username);
    }
    
    public void setPassword(String passwd)
    {
        // Takes plain text; callers decrypt stored values first, as AccountSettingDialog does.
        passwdField.setText(passwd);
    }
        
    public void addCancelButtonActionListener(ActionListener l)
    {
        cancelBtn.addActionListener(l);
    }
    
    public void addLoginButtonActionListener(ActionListener l)
    {
        loginBtn.addActionListener(l);
    }
//------------------------------------------------------------
    public void setErrorMessage(String msg)
    {
        // Changes the text only; visibility is controlled separately by showErrorMessage and
        // hideErrorMessage.
        errMsg.setText(msg);
    } 
    
    public void showErrorMessage()
    {
        errMsg.setVisible(true);
    }
    
    public void hideErrorMessage()
    {
        errMsg.setVisible(false);
    }        
//-------------------------------------------------------
    public boolean setBusy(boolean b)
    {        
        // Returns the spinner's state as read back after setting it, not the argument.
        busyLabel.setBusy(b);
        return busyLabel.isBusy();
    }
//-------------------------------------------------------
    public boolean isBusy()
    {
        return busyLabel.isBusy();
    }
//-------------------------------------------------------
}
