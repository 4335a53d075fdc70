/*
 * Key names for the preferences file, grouped by dotted prefix: "user." for credentials and "map."
 * for file formats.
 */
package jp.fentania.dbpfclient.preferences;

public class PropertyKies {
	private static final String NAMESPACE_USER = "user.";
	private static final String NAMESPACE_FORMAT = "map.";

	public static final String USERNAME = NAMESPACE_USER + "username";
	public static final String PASSWORD = NAMESPACE_USER + "password";
	public static final String FILE_FORMATS = NAMESPACE_FORMAT + "fileformats";
}
