/*
 * Paths for systems that are neither Mac nor Windows. user.dir is the application directory and,
 * with a trailing separator, also the resource directory, so resources sit directly in it rather
 * than in a "resources" subfolder. The bootstrap is a java -jar command for dbpfclient.jar in
 * user.dir.
 */
package jp.fentania.dbpfclient.preferences;

public class SystemPropertyForOtherOS extends BasicSystemProperty {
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
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}
	
	@Override
	public String getBootstrap() {
		String separator = System.getProperty("file.separator");
		return new StringBuilder("java ").append("-jar")
				.append(" ").append(System.getProperty("user.dir"))
				.append(separator).append("dbpfclient.jar")
				.toString();
	}
}
