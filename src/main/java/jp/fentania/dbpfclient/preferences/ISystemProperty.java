/*
 * Contract for platform-specific path lookups; SystemProperty forwards each of its static path
 * getters to one instance of it.
 */
package jp.fentania.dbpfclient.preferences;

import java.util.List;

public interface ISystemProperty {
	String getSystemWorkingDir();

	String getApplicationDir();

	String getResourceDir();

	String getResource(String fname);

	List<String> getScreenshotPaths();

	String getIconPath();

	String getBootstrap();

	String getPropertyPath();
}
