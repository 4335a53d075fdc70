/*
 * Starts the client. main configures log4j and reads the command-line arguments into
 * SystemProperty, and exits after an error dialog if either throws IOException. On a first run it
 * shows a splash window and defers launch until that window closes; otherwise it launches at once.
 * launch builds a launcher whose constructor initializes everything on the calling thread, then
 * queues run on the Swing event thread, which goes on only if initialization completed and
 * otherwise logs and exits.
 */
package jp.fentania.dbpfclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.fentania.dbpfclient.dynamicbrain.DBPFCommunicator;
import jp.fentania.dbpfclient.exception.InitializationException;
import jp.fentania.dbpfclient.logger.Log;
import jp.fentania.dbpfclient.preferences.Property;
import jp.fentania.dbpfclient.preferences.SystemProperty;

import org.apache.log4j.xml.DOMConfigurator;

public class DBPFClientLauncher implements Runnable {

  private static final String D_TAG = "DBPFClientLaucnher";

  private DBPFClient mainframe = null;
  private boolean isInitialized = false;

  public static void main(String[] args) {
    try {
      // The log4j configuration file is resolved on the classpath relative to this class's
      // package.
      DOMConfigurator.configure(DBPFClientLauncher.class.getResource("log4j.xml"));
      SystemProperty.init(args);
    }
    catch (IOException ex) {
      String msg = "Could not initialize the application : \n" + ex.getMessage();
      JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }

    // These properties are set before the splash or main frame exists, so they are in effect when
    // Swing first builds a window.
    if (SystemProperty.isMacOS()) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "DBPF Client");
    }

    if (SystemProperty.isFirstTime()) {
      SplashWindow splashWindow = new SplashWindow();
      // windowClosed fires only once the splash is disposed, which its Close button does, so the
      // application starts when the user dismisses the splash.
      splashWindow.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent we) {
            launch();
          }
        });
      splashWindow.setVisible(true);
    }
    else {
      launch();
    }
  }

  public static void launch() {
    DBPFClientLauncher launcher = new DBPFClientLauncher();
    SwingUtilities.invokeLater(launcher);
  }

  public DBPFClientLauncher() {
    try {
      initSystem();
    }
    catch (InitializationException ex) {
      // A failure leaves isInitialized false, so run will log and exit instead of starting.
      Log.e(getClass().getName(), ex.getMessage(), ex);
      isInitialized = false;
    }
  }

  @Override
  public void run() {
    if (isInitialized) {
      start();
    }
    else {
      Log.e(getClass().getName(), "System not initialized.");
      System.exit(0);
    }
  }

  /**
   * Property and DBPFCommunicator are initialized before getInstance is used for autologin. A
   * LoginException is only logged, so the client still comes up without a session. isInitialized
   * becomes true only if every step through building the main frame returns without throwing.
   */
  public void initSystem() throws InitializationException {
    Log.setLevel(Log.VERBOSE);
    Log.i(D_TAG, "Application Initialize...");
    Log.d(D_TAG, "application directory="
          + SystemProperty.getApplicationDir());
    Log.d(D_TAG, "system working directory="
          + SystemProperty.getSystemWorkingDir());
    Log.d(D_TAG, "resources directory="
          + SystemProperty.getResourceDir());
    Log.d(D_TAG, "icon path="
          + SystemProperty.getIconPath());
    Log.d(D_TAG, "screenshots path="
          + SystemProperty.getScreenshotPaths());
    Log.d(D_TAG, "bootstrap="
          + SystemProperty.getAppBootstrap());
    Property.initialize();

    DBPFCommunicator.initialize();
    Log.d(D_TAG, "attempt login to dynamicbrain api.");
    try {
      DBPFCommunicator.getInstance().autologin();
      Log.d(D_TAG, "success.");
    }
    catch (LoginException ex) {
      Log.d(D_TAG, "failed.");
    }

    mainframe = new DBPFClient("DBPF Client");
    Log.i(D_TAG, "Application has Initialized");
    isInitialized = true;
  }

  public void start() {
  }
}
