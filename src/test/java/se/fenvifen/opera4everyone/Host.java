package se.fenvifen.opera4everyone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone's part under Robolectric, for the tests and the README's start: it hands the app's
 * ForegroundService to the app's bindService and startService calls, runs the AsyncTasks that the
 * app queued, and idles the main looper.
 */
final class Host {

    final android.app.Application app = RuntimeEnvironment.getApplication();
    final ServiceController<ForegroundService> service =
        Robolectric.buildService(ForegroundService.class).create();
    private final PausedExecutorService background = new PausedExecutorService();

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ForegroundService.class), service.get().onBind(null));
    }

    MainActivity startMainActivity() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Delivers what the app posted to the main looper and the services that it started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the AsyncTasks that the app queued, then delivers their results. */
    void runBackground() {
        while (background.runAll() > 0) {
            idle();
        }
    }
}
