/*
 * Mac bundle layout. The application directory is the "DBPF Client.app" bundle inside user.dir,
 * and resources live in its Contents/Resources folder. That folder path ends with a separator, so
 * getResource appends names directly. The bootstrap is an open command on the bundle path.
 */
package jp.fentania.dbpfclient.preferences;

/**
 * The system properties for Mac OS X
 */
public class SystemPropertyForMacOS extends BasicSystemProperty {
	@Override
	public String getApplicationDir() {
		String separator = System.getProperty("file.separator");
		return new StringBuilder(super.getApplicationDir()).append(separator)
				.append(SystemProperty.APPLICATION_NAME).append(".app")
				.toString();
	}

	@Override
	public String getResource(String fname) {
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}

	@Override
	public String getResourceDir() {
		String separator = System.getProperty("file.separator");
		// With user.dir "/Apps" the inherited icon resolves to "/Apps/DBPF
		// Client.app/Contents/Resources/icon.png".
		return new StringBuilder(getApplicationDir()).append(separator)
				.append("Contents").append(separator)
				.append("Resources").append(separator)
				.toString();
	}

	@Override
	public String getBootstrap() {
		return new StringBuilder("open ").append(getApplicationDir()).toString();
	}

}
