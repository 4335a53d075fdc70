/*
 * Windows paths use the same flat layout as the other-OS variant, with resources directly in
 * user.dir plus a separator. The bootstrap, however, points to the "DBPF Client.exe" launcher in
 * user.dir instead of a java command.
 */
package jp.fentania.dbpfclient.preferences;

public class SystemPropertyForWindows extends BasicSystemProperty {
	@Override
	public String getApplicationDir() {
		return System.getProperty("user.dir");
	}
	
	@Override
	public String getResourceDir() {
		String separator = System.getProperty("file.separator");
		String userDir = getApplicationDir();
		userDir += separator;
		return userDir;
	}
	
	@Override
	public String getResource(String fname) {
		// With user.dir "C:\app", the name "icon.png" becomes "C:\app\icon.png".
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}
	
	@Override
	public String getBootstrap() {
		String separator = System.getProperty("file.separator");
		return new StringBuilder(System.getProperty("user.dir"))
				.append(separator).append("DBPF Client.exe")
				.toString();
	}

}
