/*
 * Walks the app end to end from the launcher screen and prints what each step shows. It clicks the
 * launcher's second button, has Host start MainActivity and run its background work, then reads
 * the plays from the Controller's DataModel, opens one, downloads its package if needed and starts
 * playback. Each step reads state the earlier ones left, so the order of clicks and of host.idle
 * and host.runBackground calls matters.
 */
package se.fenvifen.opera4everyone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import se.fenvifen.opera4everyone.utils.Preferences;

/**
 * Starts the app under Robolectric, as the README says: the Application and LauncherActivity from
 * the manifest, then Opera. Host does the phone's part. It prints what the screens show; with the
 * stand-ins served it opens play -Dplay (0 by default), downloads its package, starts playback on
 * the opera Wi-Fi with a headset plugged in, and prints the sounds played for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void start() throws Exception {
        final LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The content view's first child is the layout holding the buttons; indexes 0 and 1 rely
        // on that layout's order.
        final ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher screen: [" + text(buttons.getChildAt(0)) + "] [" + text(buttons.getChildAt(1)) + "]");

        // Robolectric only records the intent the click fires and does not launch it, which is why
        // Host starts MainActivity itself afterwards.
        buttons.getChildAt(1).performClick();
        System.out.println("Opera starts " + shadowOf(launcher).getNextStartedActivity().getComponent().getShortClassName());
        final Host host = new Host();
        final MainActivity activity = host.startMainActivity();
        host.runBackground();
        final DataModel plays = Controller.getInstance(activity).getDataModel();
        // An empty play list ends the run, and the latest toast text is printed as the reason.
        if (plays.getPlayListSize() == 0) {
            System.out.println("No plays: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        for (int i = 0; i < plays.getPlayListSize(); i++) {
            System.out.println("Play " + i + ": " + plays.getPlayListItem(i).play_name()
                + (plays.getPlayListItem(i).isPackageDownloaded() ? " (downloaded)" : ""));
        }

        // The row index comes from the system property play, so -Dplay=2 opens the third row and
        // no property opens the first.
        Host.row(activity, Integer.getInteger("play", 0)).performClick();
        host.idle();
        final View button = activity.findViewById(R.id.play_or_download_group);
        System.out.println("Play screen: " + text(activity.findViewById(R.id.play_name_view))
            + " [" + text(activity.findViewById(R.id.play_or_download_text)) + "]");
        // The download branch re-checks the package after the click, idle and runBackground, and
        // stops the run if it is still missing.
        if (!plays.getSelectedPlayListItem().isPackageDownloaded()) {
            button.performClick();
            host.idle();
            host.runBackground();
            System.out.println("After the download: [" + text(activity.findViewById(R.id.play_or_download_text)) + "]");
            if (!plays.getSelectedPlayListItem().isPackageDownloaded()) {
                System.out.println("No package: " + ShadowToast.getTextOfLatestToast());
                return;
            }
        }

        // Joining the SSID stored in Preferences and plugging the headset before the second click
        // is what makes that click start playback.
        host.connectToWifi(Preferences.getSSID(host.app));
        host.plugHeadset(true);
        button.performClick();
        host.idle();
        System.out.println("On the opera Wi-Fi with a headset: [" + text(activity.findViewById(R.id.play_or_download_text)) + "]");

        final File packageDir = Controller.getInstance(activity).getPackageDir(plays.getSelectedPlayListItem().packageName());
        final Set<String> played = new HashSet<>();
        // The loop runs for -Dseconds of wall time, so the default of 0 skips it. Each pass
        // advances the main looper by 100 ms and then sleeps 100 ms.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
                System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (File sound : packageDir.listFiles()) {
                // A sound may have a player over many passes, but the set's add returns false
                // after the first, so each name prints once.
                if (host.player(sound) != null && played.add(sound.getName())) {
                    System.out.println("Playing " + sound.getName());
                }
            }
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
