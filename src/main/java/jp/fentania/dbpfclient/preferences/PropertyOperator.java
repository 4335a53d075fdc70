/*
 * Reads and writes single key/value pairs in the properties file inside the working directory.
 * Nothing is cached: each call reloads the whole file. initialize creates the file if it is
 * absent, writeValue loads the file, changes one key and rewrites it, and readValue loads the file
 * and looks up the key. I/O errors are printed and swallowed, and readValue then returns an empty
 * string.
 */
package jp.fentania.dbpfclient.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import jp.fentania.dbpfclient.exception.InitializationException;
import jp.fentania.dbpfclient.logger.Log;

public class PropertyOperator {
	private final static String D_TAG = "PropertyOperator";
	
	private String mCurNode = null;
	
	/**
	 * Relies on SystemProperty.init having chosen a path provider; the working directory already
	 * ends with a separator, so the file name is appended directly.
	 */
	public static String getPropertyFilePath() {
		return new StringBuilder(SystemProperty.getSystemWorkingDir())
				.append(SystemProperty.PROPERTY_PROPERTIES)
				.toString();
	}
	
	@SuppressWarnings("unused")
	private static String getTmpFilePath(String fname) {
		return new StringBuilder(SystemProperty.getSystemWorkingDir())
				.append(".")
				.append(fname)
				.toString();
	}
	
	public void initialize() throws InitializationException {
		String proppath = getPropertyFilePath();
		Log.d(D_TAG, "PropertyFile: "+ proppath);
		File propfile = new File(proppath);
		try {
			if (!propfile.exists()) {
				propfile.createNewFile();
			}
		}
		catch (IOException ex) {
			throw new InitializationException(ex);
		}
	}

	public void writeValue(String key, String val) {
		String proppath = getPropertyFilePath();

		Properties props = new Properties();
		try {
			// Loading the existing file first keeps the other keys; storing a fresh Properties
			// object would erase them.
			try (FileInputStream fis = new FileInputStream(proppath)) {
				props.load(fis);
			}
			props.setProperty(key, val);
			
			try (FileOutputStream fos = new FileOutputStream(proppath)) {
				props.store(fos, null);
			}
		}
		catch(FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public String readValue(String key) {
		String proppath = getPropertyFilePath();
		
		try (FileInputStream fis = new FileInputStream(proppath)) {
			Properties props = new Properties();
			props.load(fis);
			// A missing key also yields "", so callers cannot tell an absent key from an empty
			// value.
			return props.getProperty(key, "");
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
	}
}
