/*
 * Process-wide holder of one PropertyOperator. initialize must run once before getInstance, which
 * returns null until then. getValue and setValue forward to the operator, which reads or writes
 * the file on each call.
 */
package jp.fentania.dbpfclient.preferences;

import jp.fentania.dbpfclient.exception.InitializationException;
import jp.fentania.dbpfclient.logger.Log;

public class Property {
	private final static String D_TAG = "Property";

	private static Property instance = null;

	private PropertyOperator mOperator = null;

	private Property() {
	}

	public static void initialize() throws InitializationException {
		Log.i(D_TAG, "Setting up Property ...");
		
		if (instance != null) {
			String msg = "Property has initialized";
			throw new InitializationException(msg);
		}

		// instance is assigned before the operator initializes, so if that step throws, a later
		// call to initialize still fails here with "has initialized".
		instance = new Property();
		instance.mOperator = new PropertyOperator();
		instance.mOperator.initialize();
	}

	public static Property getInstance() {
		return instance;
	}

	public String getValue(String key) {
		return mOperator.readValue(key);
	}

	public void setValue(String key, String val) {
		mOperator.writeValue(key, val);
	}

	
}
