/*
 * Logs messages at five levels to logcat and, once opened, to a text file as well, all gated by
 * the static ENABLED switch. open creates one shared writer, and every v/d/i/w/e call goes through
 * the synchronized log method, which prints to logcat and then appends a timestamped line to that
 * writer. close releases the writer so a later open can create a new one. With ENABLED false, no
 * level call writes anything, and open only records the directory.
 */
package se.fenvifen.opera4everyone.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class L {
	public static final String FILE_EXTENSION = ".txt";

	public static final SimpleDateFormat DATE_TIME_FORMAT =
			new SimpleDateFormat("_yyyy_MM_dd_HH-mm-ss");

	/**
	 * Checked at each log call and in open, so turning it on after open has run sends lines only
	 * to logcat until open is called again.
	 */
	public static boolean ENABLED = false;
	private static PrintWriter printWriter;

	private static final SimpleDateFormat TIMESTAMP_FORMAT =
			new SimpleDateFormat("MMM d HH:mm:ss.SSS");

	private static File logDirectory;

	public static void open(File logDirectory, String logFileName, final boolean append) {
		// Stored before the ENABLED check, so getLogDirectory returns it even when logging is off.
		L.logDirectory = logDirectory;

		final String TAG = L.class.getSimpleName();
		if (ENABLED) {
			if (printWriter == null) {
				try {
					final File logFile = new File(logDirectory, logFileName);
					// With append false, an existing file of that name is truncated; a failure
					// leaves printWriter null, so later lines reach only logcat.
					printWriter = new PrintWriter(new FileOutputStream(logFile, append));
					Log.d(TAG, logFile.getAbsolutePath() + " log created");
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Failed to open log file", e);
				}
			} else {
				Log.w(TAG, "Log file is already opened");
			}
		}
	}

	public static File getLogDirectory() {
		return logDirectory;
	}

	synchronized public static void close() {
		if (printWriter != null) {
			printWriter.close();
			printWriter = null;
		}
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable t) {
		log(Log.VERBOSE, tag, msg, t);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		log(Log.DEBUG, tag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		log(Log.INFO, tag, msg, t);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		log(Log.WARN, tag, msg, t);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	synchronized private static void log(int priority, String tag, String msg, Throwable t) {
		if (ENABLED) {
			if (t != null) {
				msg += "\n" + Log.getStackTraceString(t);
			}

			Log.println(priority, tag, msg);

			char logTypeChar;
			switch (priority) {
				case Log.VERBOSE:
					logTypeChar = 'V';
					break;
				case Log.INFO:
					logTypeChar = 'I';
					break;
				case Log.WARN:
					logTypeChar = 'W';
					break;
				case Log.ERROR:
					logTypeChar = 'E';
					break;
				case Log.DEBUG:
				// Any other priority, such as Log.ASSERT, is tagged D in the file.
				default:
					logTypeChar = 'D';
					break;
			}

			if (printWriter != null) {
				final String timestamp = TIMESTAMP_FORMAT.format(new Date());
				final long tid = Thread.currentThread().getId();

				// The thread id is written as eight upper-case hex digits, so id 42 gives
				// [0000002A]; a stack trace in msg adds extra lines after the first.
				printWriter.printf("%s [%08X] [%C]-[%s] %s\n", timestamp, tid, logTypeChar, tag, msg);
				printWriter.flush();
			}
		}
	}

}
