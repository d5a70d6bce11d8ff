/*
 * Writes a crash report file for each uncaught exception and then passes the exception on to the
 * handler that was installed before. register reads package and device details into an Info holder
 * and installs a handler that carries them as the default. On a crash, a new file in appLogDir
 * gets those details followed by the stack trace.
 */
package se.fenvifen.opera4everyone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Date;

public final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = UncaughtExceptionHandler.class.getSimpleName();

	private static class Info {
		String packageName;
		String versionName;
		String phoneModel;
		String manufacturer;
		String appLogDir;
		String appLogName;
		String androidVersion;
		int versionCode;
	}

	private final Info info;
	private final Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Returns null without installing anything when the package lookup fails.
	 */
	public static PackageInfo register(Context context, String appLogDir, String appLogName) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			final Info info = new Info();
			info.packageName = context.getPackageName();
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
			info.phoneModel = Build.MODEL;
			info.manufacturer = Build.MANUFACTURER;
			info.androidVersion = Build.VERSION.RELEASE;
			info.appLogDir = appLogDir;
			info.appLogName = appLogName;
			Thread.setDefaultUncaughtExceptionHandler(
					new UncaughtExceptionHandler(info, Thread.getDefaultUncaughtExceptionHandler()));
			return packageInfo;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(TAG, "register() failed", e);
			return null;
		}
	}

	private UncaughtExceptionHandler(Info info, Thread.UncaughtExceptionHandler defaultHandler) {
		this.info = info;
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		PrintStream printStream = null;
		try {
			// The file name is appLogName, then Crash, then the DATE_TIME_FORMAT stamp and .txt,
			// so crashes in different seconds get separate files.
			final File file = new File(info.appLogDir, info.appLogName + "Crash"
					+ L.DATE_TIME_FORMAT.format(new Date()) + L.FILE_EXTENSION);
			printStream = new PrintStream(file);

			final String information = String.format(
					"package name: %s\r\n" +
							"version name: %s\r\n" +
							"version code: %d\r\n" +
							"phone model: %s\r\n" +
							"manufacturer: %s\r\n" +
							"android version: %s\r\n",
					info.packageName,
					info.versionName,
					info.versionCode,
					info.phoneModel,
					info.manufacturer,
					info.androidVersion
			);
			printStream.print(information);

			throwable.printStackTrace(printStream);
		} catch (FileNotFoundException ignore) {
			// Only the PrintStream constructor can throw FileNotFoundException here, so the stream
			// is still null and the previous handler runs at once.
			if (printStream == null) {
				defaultHandler.uncaughtException(thread, throwable);
				return;
			}
		} finally {
			if (printStream != null) {
				printStream.close();
			}
		}

		defaultHandler.uncaughtException(thread, throwable);
	}

}
