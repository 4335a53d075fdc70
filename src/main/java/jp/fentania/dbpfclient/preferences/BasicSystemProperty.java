/*
 * Builds the default set of filesystem paths from JVM system properties. The working directory
 * sits under user.home, the application directory is user.dir, and resources live in its
 * "resources" subfolder. getResource, getIconPath and getScreenshotPaths reach the directory
 * getters through dynamic dispatch, so a subclass that overrides getApplicationDir or
 * getResourceDir changes every path derived from them.
 */
package jp.fentania.dbpfclient.preferences;

import java.util.ArrayList;
import java.util.List;

public class BasicSystemProperty implements ISystemProperty {
	/**
	 * Protected, so instances come only from this package or from subclasses, such as the choice
	 * made in SystemProperty's factory.
	 */
	protected BasicSystemProperty() {
	}

	@Override
	public String getSystemWorkingDir() {
		String separator = System.getProperty("file.separator");
		// The result ends with a separator, so getPropertyPath appends the file name with no
		// separator of its own.
		return System.getProperty("user.home") + separator
				+ ".dbpfclient" + separator;
	}

	@Override
	public String getApplicationDir() {
		return System.getProperty("user.dir");
	}

	@Override
	public String getResourceDir() {
		String separator = System.getProperty("file.separator");
		String userDir = getApplicationDir();
		userDir += separator;
		userDir += "resources";
		return userDir;
	}

	@Override
	public String getResource(String fname) {
		String separator = System.getProperty("file.separator");
		// A separator is inserted here because getResourceDir has none at its end; with user.dir
		// "/app" this gives "/app/resources/icon.png".
		return new StringBuilder(getResourceDir()).append(separator).append(fname).toString();
	}

	@Override
	public List<String> getScreenshotPaths() {
		List<String> result = new ArrayList<String>();
		result.add(getResource("phdb_preview1.png"));
		result.add(getResource("phdb_preview2.png"));
		return result;
	}

	@Override
	public String getIconPath() {
		return getResource("icon.png");
	}

	@Override
	public String getBootstrap() {
		String separator = System.getProperty("file.separator");
		// Built from user.dir directly, not from getApplicationDir, so overriding the application
		// directory does not move this path.
		return new StringBuilder(System.getProperty("user.dir"))
			.append(separator).append("dist").append(separator).append("PHDBClient.jar").toString();
	}

	@Override
	public String getPropertyPath() {
		return getSystemWorkingDir() + "dbpf-client.properties";
	}
}
