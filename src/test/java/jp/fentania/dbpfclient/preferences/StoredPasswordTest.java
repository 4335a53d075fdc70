/*
 * Checks that Property keeps the password only in Utility.encrypt form and that Utility.decrypt
 * gives back the plain text, with an empty stored value decrypting to an empty password. The home
 * folder is a fresh temporary one, so Property.initialize starts with no saved settings.
 */
package jp.fentania.dbpfclient.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jp.fentania.dbpfclient.utility.Utility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoredPasswordTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void thePasswordIsStoredEncryptedAndReadBack() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        SystemProperty.init(new String[] { "--log" });
        Property.initialize();
        Property prop = Property.getInstance();

        // the first run has stored nothing, which reads back as no password
        assertEquals("", Utility.decrypt(prop.getValue(PropertyKies.PASSWORD)));

        prop.setValue(PropertyKies.PASSWORD, Utility.encrypt("s3cret pass"));
        String stored = prop.getValue(PropertyKies.PASSWORD);
        // The plain text must not appear anywhere in the stored value.
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", Utility.decrypt(stored));

        // what logout stores
        prop.setValue(PropertyKies.PASSWORD, "");
        assertEquals("", Utility.decrypt(prop.getValue(PropertyKies.PASSWORD)));
    }
}
