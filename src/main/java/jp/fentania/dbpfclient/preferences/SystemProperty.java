/*
 * Static entry point that configures startup from command-line flags and then answers path
 * queries. init parses the flags and picks one ISystemProperty implementation. It then optionally
 * silences stdout and stderr, prepares the working directory and a fresh log file, and initializes
 * Log. Unless --test is given, it also records whether this is the first launch and makes sure the
 * properties file exists. Every path getter forwards to the chosen implementation, so all of them
 * require init to have run first.
 */
package jp.fentania.dbpfclient.preferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import jp.fentania.dbpfclient.logger.Log;

/**
 * システムプロパティクラス
 * スタティックなメソッドの提供
 *
 */
public class SystemProperty {
	public final static String APPLICATION_NAME = "DBPF Client";
	public final static String CONFIGURATION_SUBDIRECTORY = ".dbpfclient";

	public final static String PROPERTY_USER_HOME = "user.home";
	public final static String PROPERTY_USER_DIR = "user.dir";
	public final static String PROPERTY_PROPERTIES = "dbpf-client.properties";

	/**
	 * Null until init runs; calling a path getter before then throws NullPointerException.
	 */
	private static ISystemProperty mPropertyProxy = null;

	private static boolean mIsGarudaPlatform = false;
	static boolean mIsDevelopment = false;
	private static boolean mIsTest = false;
	private static boolean mIsFirstTime = false;

	// ロガーを有効化するかどうか
	private static boolean mLoggingEnabled = false;

	private SystemProperty() {
	}

	/**
	 * パラメータを受け取りシステム設定を初期化する
	 *
	 * @param args ::メインメソッドの引数をそのまま渡す。
	 */
	public static void init(String[] args) throws IOException {
		if (isMacOS()) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", APPLICATION_NAME);
		}

		// Flags must be parsed before the factory runs, because the factory reads the development
		// and Garuda flags.
		parseArguments(args);
		mPropertyProxy = factorySystemProperty();

		// ログイベントを無効化する
		if (!mLoggingEnabled) {
			// Without --log, both streams become a sink that discards every byte, so the error
			// message below is also lost.
			PrintStream nullStream = new PrintStream(new OutputStream() {
				public void write(int b) throws IOException {
				}
			});
			System.setOut(nullStream);
			System.setErr(nullStream);
		}

		File workingDir = new File(mPropertyProxy.getSystemWorkingDir());
		// logger
		if (!workingDir.exists() && !workingDir.mkdirs()) {
			System.err.println("Couldn't create the working directory.");
		}

		String separator = System.getProperty("file.separator");

		File logFile = new File(workingDir + separator + "log");
		// Any log from an earlier run is removed and an empty one is created; deleteOnExit removes
		// it again when the JVM exits.
		if (logFile.exists()) {
			logFile.delete();
		}

		logFile.createNewFile();
		logFile.deleteOnExit();

		Log.initialize(logFile, isLoggingEnabled());

		// properties
		File propFile = new File(getPropertyPath());
		// Test mode returns before the first-launch marker and the properties file are touched.
		if (mIsTest) {
			return;
		}
		// 2回目以降の起動かどうか判定するファイル
		File lastLoginFile = new File(getSystemWorkingDir() + "lastlogin");
		// The marker is deleted and recreated in either case, so mIsFirstTime is set only when no
		// earlier run left the file behind.
		if (lastLoginFile.exists()) {
			lastLoginFile.delete();
		} else {
			mIsFirstTime = true;
		}
		lastLoginFile.createNewFile();

		// 1回目以降はプロパティ設定ファイルを生成
		if (!propFile.exists()) {
			File parentDir = propFile.getParentFile();
			parentDir.mkdirs();
			propFile.createNewFile();
		}
		else {
			if (propFile.isDirectory()) {
				propFile.delete();
				propFile.createNewFile();
			}
		}
	}

	private static void parseArguments(String[] args) {
		// Each flag must match exactly. Unknown "--" flags and single-dash arguments are ignored,
		// and neither order nor repetition matters.
		for (int i = 0, length = args.length; i < length; i++) {
			String argument = args[i];
			if (argument.startsWith("--")) {
				if ("--garuda".equals(argument)) {
					mIsGarudaPlatform = true;
				} else if ("--development".equals(argument)) {
					mIsDevelopment = true;
				} else if ("--test".equals(argument)) {
					mIsTest = true;
				} else if ("--log".equals(argument)) {
					mLoggingEnabled = true;
				}
			} else if (argument.startsWith("-")) {
			}
		}
	}

	/**
	 * Priority is --development, then --garuda, then the OS name. isOtherOS is true whenever the
	 * Mac and Windows checks fail, so one of the three OS branches matches any name.
	 */
	private static ISystemProperty factorySystemProperty() {
		if (mIsDevelopment) {
			return new BasicSystemProperty();
		}
		if (isGarudaPlatform()) {
			return new SystemPropertyForGaruda();
		}
		if (isMacOS()) {
			return new SystemPropertyForMacOS();
		}
		if (isWinOS()) {
			return new SystemPropertyForWindows();
		}
		if (isOtherOS()) {
			return new SystemPropertyForOtherOS();
		}
		System.err.println("Does not found ostype.");
		return null;
	}

	// デバッグ用のメソッド。JREの保持するプロパティをすべて走査する
	private static void outputSystemProperties() {
		Properties p = System.getProperties();
		TreeMap map = new TreeMap();
		map.putAll(p);
		Iterator itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = (String) map.get(key);
		}
	}

	public static boolean isLoggingEnabled() {
		return mLoggingEnabled;
	}

	public static boolean isFirstTime() {
		// Only meaningful after init, and it stays false in test mode.
		return mIsFirstTime;
	}

	// OS判別用のメソッド

	public static boolean isMacOS() {
		// Case-insensitive substring test; for example, "Mac OS X" lowercases to "mac os x", which
		// contains "mac".
		return getOSName()
				.indexOf("mac") >= 0;
	}

	public static boolean isWinOS() {
		return getOSName()
				.indexOf("win") >= 0;
	}

	public static boolean isOtherOS() {
		return !isMacOS() && !isWinOS();
	}

	// Garudaかどうかを判定する。これはGarudaのコンテナ用。
	public static boolean isGarudaPlatform() {
		return mIsGarudaPlatform;
	}

	public static String getOSName() {
		return System.getProperty("os.name")
				.toLowerCase();
	}

	/**
	 * ワークディレクトリ（主にログファイル等を出力）へのパスを返す。
	 *
	 * 「ホームディレクトリ/.dbpfclient/」
	 */
	public static String getSystemWorkingDir() {
		return mPropertyProxy.getSystemWorkingDir();
	}

	public static String getApplicationDir() {
		return mPropertyProxy.getApplicationDir();
	}

	public static String getResourceDir() {
		return mPropertyProxy.getResourceDir();
	}

	public static String getResource(String fname) {
		return mPropertyProxy.getResource(fname);
	}

	public static List<String> getScreenshotPaths() {
		return mPropertyProxy.getScreenshotPaths();
	}

	public static String getIconPath() {
		return mPropertyProxy.getIconPath();
	}

	public static String getAppBootstrap() {
		return mPropertyProxy.getBootstrap();
	}

	public static String getPropertyPath() {
		return mPropertyProxy.getPropertyPath();
	}
}
