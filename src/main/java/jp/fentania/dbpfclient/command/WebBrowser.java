/*
 * Opens web pages either in the desktop's default browser or in a separate JVM that runs a bundled
 * browser jar chosen by operating system. openFromNativeBrowser goes through java.awt.Desktop and
 * does nothing where that API is unsupported. open tests SystemProperty's OS checks in the order
 * Mac, other, Windows, and logs any IOException instead of throwing it. Each instance tracks the
 * last process it launched, and isFinished reports whether that process has exited.
 */
package jp.fentania.dbpfclient.command;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.SystemProperty;

public class WebBrowser {

  private final String D_TAG = "WebBrowser";
  /**
   * Null until a bundled browser is launched; isFinished treats null as finished.
   */
  private Process process = null;

  public void openFromNativeBrowser(String url) {
    try {
      if (!Desktop.isDesktopSupported()) {
        return;
      }
      Desktop desktop = Desktop.getDesktop();
      // url must be a valid URI string, because URI.create reports a malformed one with
      // IllegalArgumentException, which the catch below does not cover.
      desktop.browse(URI.create(url));
    }
    catch (IOException ex) {
      Log.d(D_TAG, ex.getMessage(), ex);
    }
  }

  public void open(final String url, final String tmppath) {
    try {
      if (SystemProperty.isMacOS()) {
        openForMacOS(url, tmppath);
      }
      else if (SystemProperty.isOtherOS()) {
        openForOtherOS(url, tmppath);
      }
      else if (SystemProperty.isWinOS()) {
        openForWinOS(url);
      }
    }
    catch (IOException ex) {
      Log.d(D_TAG, ex.getMessage(), ex);
    }
  }

  public boolean isFinished() {
    if (process == null) {
      return true;
    }
    try {
      // exitValue throws while the process is still running
      process.exitValue();
      return true;
    }
    catch (IllegalThreadStateException ex) {
      return false;
    }
  }

  private void openForMacOS(String url, String tmppath) throws IOException {
    String javaCmd = new StringBuilder(System.getProperty("java.home"))
      .append(File.separator).append("/bin/java")
      .toString();

    String browserPath = SystemProperty.getResource("browser/MacBrowser.jar");
    // Only one browser process per instance may run at a time. A still-running one makes this
    // throw, and open turns that into a log entry.
    if (!isFinished()) {
      throw new IOException("already, browser was opened.");
    }

    // The child gets the temp path and then the URL as arguments and shares this process's
    // standard streams through inheritIO. -XstartOnFirstThread runs its main method on the
    // process's first thread.
    ProcessBuilder pb = new ProcessBuilder(
      javaCmd, "-XstartOnFirstThread", "-jar", browserPath, tmppath, url);
    process = pb.inheritIO().start();
  }

  private void openForOtherOS(String url, String tmppath) throws IOException {
    String javaCmd = new StringBuilder(System.getProperty("java.home"))
      .append(File.separator).append("/bin/java")
      .toString();

    String browserPath = SystemProperty.getResource("browser/LinuxBrowser.jar");
    if (!isFinished()) {
      throw new IOException("already, browser was opened.");
    }

    // The same launch as on macOS, but without the first-thread flag.
    ProcessBuilder pb = new ProcessBuilder(
      javaCmd, "-jar", browserPath, tmppath, url);
    process = pb.inheritIO().start();
  }

  private void openForWinOS(String url) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
