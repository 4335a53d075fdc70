/*
 * Paths for running inside the Garuda container. The application directory, which doubles as the
 * resource directory, is a gadget folder under user.dir that ends with a separator. Resource names
 * are therefore appended directly, including the subfolder paths for screenshots and the icon. The
 * bootstrap is a java -jar command that passes --garuda, so the relaunched process takes the
 * Garuda branch of SystemProperty's factory unless --development is also present.
 */
package jp.fentania.dbpfclient.preferences;

import java.util.ArrayList;
import java.util.List;

public class SystemPropertyForGaruda extends BasicSystemProperty {
	@Override
	public String getApplicationDir() {
		String separator = System.getProperty("file.separator");
		// With user.dir "/opt/g" this gives "/opt/g/gadgets/YOUR_GADGET_ID/".
		return new StringBuilder(super.getApplicationDir()).append(separator)
						   .append("gadgets").append(separator)
						   .append("YOUR_GADGET_ID").append(separator)
						   .toString();
	}
	
	@Override
	public String getResourceDir() {
		return getApplicationDir();
	}
	
	@Override
	public String getResource(String fname) {
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}

	@Override
	public List<String> getScreenshotPaths() {
		List<String> result = new ArrayList<String>();
		// The subfolder is joined with a literal "/" rather than the platform separator.
		result.add(getResource("snapshot/screenshot0.png"));
		result.add(getResource("snapshot/screenshot1.png"));
		return result;
	}

	@Override
	public String getIconPath() {
		return getResource("icons/dbpfclient.png");
	}
	
	@Override
	public String getBootstrap() {
		return new StringBuilder("java ")
				.append("-jar").append(" ")
				.append(getApplicationDir()).append("dbpfclient.jar")
				.append(" ")
				.append("--garuda")
				.toString();
	}

}
