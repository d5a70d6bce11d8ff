package se.fenvifen.opera4everyone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, for the tests and the README's start: it hands the app's
 * ForegroundService to the app's bindService and startService calls, runs the AsyncTasks that the
 * app queued, idles the main looper, joins a Wi-Fi network, plugs a wired headset in or out, and
 * plays media files (noting which players were made).
 */
final class Host {

    final android.app.Application app = RuntimeEnvironment.getApplication();
    final ServiceController<ForegroundService> service =
        Robolectric.buildService(ForegroundService.class).create();
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> main;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ForegroundService.class), service.get().onBind(null));
    }

    MainActivity startMainActivity() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return boundMainActivity();
    }

    /** Turns the phone: the main screen is made again from its saved state. */
    MainActivity turnMainActivity() {
        main.recreate();
        return boundMainActivity();
    }

    private MainActivity boundMainActivity() {
        // Robolectric notes the app's bindService call as a started service too; a phone only
        // binds it.
        shadowOf(app).clearStartedServices();
        idle();
        return main.get();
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

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    void connectToWifi(String ssid) {
        final WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        final NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    void plugHeadset(boolean plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    /** @return the player that was made for the file, or null */
    ShadowMediaPlayer player(File file) {
        for (ShadowMediaPlayer player : players) {
            if (DataSource.toDataSource(app, Uri.fromFile(file)).equals(player.getDataSource())) {
                return player;
            }
        }
        return null;
    }

    /** Lays the main screen's play list out on a phone-sized screen and gives the row's view. */
    static View row(MainActivity activity, int position) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
