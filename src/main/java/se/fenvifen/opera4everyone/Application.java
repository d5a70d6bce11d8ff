/*
 * Runs once at process start to set up logging and shared state: it opens a log file named with
 * the current date and time in the app files directory, registers a crash handler that writes into
 * that log directory, and then builds the Globals object that getGlobals hands out.
 */
package se.fenvifen.opera4everyone;

import android.content.pm.PackageInfo;

import java.util.Date;

import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.StorageUtils;
import se.fenvifen.opera4everyone.utils.UncaughtExceptionHandler;

public class Application extends android.app.Application {
    private static final String TAG = Application.class.getSimpleName();
    private Globals globals;

    @Override public void onCreate() {
        super.onCreate();

        L.open(
            StorageUtils.getApplicationFilesDirectory(getApplicationContext()),
            "Log" + L.DATE_TIME_FORMAT.format(new Date()) + L.FILE_EXTENSION,
            false);

        final PackageInfo packageInfo =
            UncaughtExceptionHandler.register(
                getApplicationContext(),
                L.getLogDirectory().getAbsolutePath(),
                "Log");

        L.d(TAG, "*** onCreate() ***");
        globals = new Globals(this, packageInfo.versionName);

    }

    Globals getGlobals() {
        return globals;
    }
}
