package se.fenvifen.opera4everyone;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs this in place of the manifest's Application. It does the phone's part before
 * the app starts: the installer grants the install-time permissions, and the runtime's own handler
 * of uncaught exceptions is in place (here it records what reaches it).
 */
public class TestApplication extends Application {

    static final List<Throwable> uncaught = new ArrayList<>();

    @Override public void onCreate() {
        shadowOf(this).grantPermissions(
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_STATE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.BLUETOOTH);
        uncaught.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> uncaught.add(throwable));
        super.onCreate();
    }
}
