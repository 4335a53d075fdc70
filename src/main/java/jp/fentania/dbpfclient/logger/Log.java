/*
 * Static logging utility that writes formatted lines to one file. Nothing is written until
 * initialize opens the file with logging enabled. Each convenience method (d, e, i, v, w, a)
 * builds a line with a timestamp, tag, level label and message. That line is printed only if its
 * numeric level is at least the current threshold. All state is static, so initialize and setLevel
 * affect every caller.
 */
package jp.fentania.dbpfclient.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * ログ出力機能を提供するユーティリティクラス。 ログ情報には、ログレベルとログ出力タグを出力できる。
 */
public class Log {

    /**
     * ログ情報表示なし
     */
    public static final int NONE = 0;
    /**
     * 詳細ログ
     */
    public static final int VERBOSE = 2;
    /**
     * 主にデバッグ用ログ
     */
    public static final int DEBUG = 3;
    /**
     * 情報ログ
     */
    public static final int INFO = 4;
    /**
     * 警告ログ
     */
    public static final int WARN = 5;
    /**
     * エラーログ
     */
    public static final int ERROR = 6;
    /**
     * The highest level, so it passes any threshold set to one of these constants.
     */
    public static final int ASSERT = 7;
    /**
     * Null means logging is disabled, and write discards everything.
     */
    private static PrintStream mOut = null;
    /**
     * The default threshold DEBUG (3) drops VERBOSE (2) messages until setLevel lowers it.
     */
    private static int mLevel = DEBUG;
    /**
     * Fields in order: timestamp, tag in brackets, level label, then two message slots.
     */
    private static final String LOG_FORMAT = "%s [%s] %s %s %s";
    /**
     * Formats as the abbreviated month, day, four-digit year and 24-hour time. One instance is
     * shared by all calls.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");

    /**
     * 初期化
     *
     * @param logFile ログ出力先ファイル
     * @param enabled ログ出力を有効にするか
     */
    public static void initialize(final File logFile, boolean enabled) throws FileNotFoundException {
        if (enabled) {
            // FileOutputStream opened this way overwrites an existing file, so each initialize
            // starts an empty log.
            mOut = new PrintStream(new FileOutputStream(logFile));
        } else {
            mOut = null;
        }
    }

    /**
     * ログ出力のレベルを設定します。
     *
     * @param level
     * @see Log.DEBUG
     * @see Log.INFO
     * @see Log.WARN
     * @see Log.ERROR
     */
    public static void setLevel(final int level) {
        // Messages below this value are dropped. For example, with INFO (4), a DEBUG (3) call
        // prints nothing and a WARN (5) call prints.
        mLevel = level;
    }

    /**
     * Logを指定レベルに出力する
     */
    public static void log(final String method, final int level, final String tag, final String msg) {
        // The last slot gets an empty string, so plain lines end with a trailing space.
        String log = String.format(LOG_FORMAT,
                dateFormat.format(Calendar.getInstance().getTime()), tag, method, msg, "");
        write(level, log);
    }

    /**
     * Logを指定レベルに出力する
     */
    public static void log(final String method, final int level, final String tag, final String msg, final Throwable tr) {
        String log = String.format(LOG_FORMAT,
                dateFormat.format(Calendar.getInstance().getTime()), tag, method, tr.toString(), msg);
        write(level, log);
    }

    private static void write(final int level, final String msg) {
        if (mOut != null) {
            // Both the open-stream check and the threshold must pass for a line to be printed.
            if (level >= mLevel) {
                mOut.println(msg);
            }
        }
    }

    /**
     * DEBUGログを出力する
     */
    public static void d(final String tag, final String msg) {
        log("DEBUG", DEBUG, tag, msg);
    }

    /**
     * DEBUGログを出力する
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        log("DEBUG", DEBUG, tag, msg, tr);
    }

    /**
     * ERRORログを出力する
     */
    public static void e(final String tag, final String msg) {
        log("ERROR", ERROR, tag, msg);
    }

    /**
     * ERRORログを出力する
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        log("ERROR", ERROR, tag, msg, tr);
    }

    /**
     * INFOログを出力する
     */
    public static void i(final String tag, final String msg) {
        log("INFO", INFO, tag, msg);
    }

    /**
     * INFOログを出力する
     */
    public static void i(final String tag, final String msg, final Throwable tr) {
        log("INFO", INFO, tag, msg, tr);
    }

    /**
     * VERBOSEログを出力する
     */
    public static void v(final String tag, final String msg) {
        log("VERBOSE", VERBOSE, tag, msg);
    }

    /**
     * VERBOSEログを出力する
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        log("VERBOSE", VERBOSE, tag, msg, tr);
    }

    /**
     * WARNログを出力する
     */
    public static void w(final String tag, final String msg) {
        log("WARN", WARN, tag, msg);
    }

    /**
     * WARNログを出力する
     */
    public static void w(final String tag, final String msg, final Throwable tr) {
        log("WARN", WARN, tag, msg, tr);
    }

    /**
     * ASSERTログを出力する
     */
    public static void a(final String tag, final String msg) {
        log("ASSERT", ASSERT, tag, msg);
    }

    /**
     * ASSERTログを出力する
     */
    public static void a(final String tag, final String msg, final Throwable tr) {
        log("ASSERT", ASSERT, tag, msg, tr);
    }
}
