package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import axity.AxityServer;
import se.fenvifen.opera4everyone.fragments.ErrorTextDialogFragment;
import se.fenvifen.opera4everyone.fragments.HeadsetDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperaPlayFragment;
import se.fenvifen.opera4everyone.fragments.WifiDialogFragment;
import se.fenvifen.opera4everyone.fragments.WifiInstructionsDialogFragment;
import se.fenvifen.opera4everyone.utils.Preferences;

/** Playback with the Axity stand-in on localhost:8766, where default_axity_server points. */
public class PlaybackTest extends AppTest {

    private AxityServer axity;
    private File sounds;

    @Before public void startTheAxityStandIn() throws Exception {
        axity = startAxity(8766, Paths.get("stubs/axity/plays.json"));
        // This is the folder that download(0) unzips the first play's package into, and the cue
        // files are looked up there.
        sounds = new File(soundsDir(), "barberaren_sv");
    }

    @After public void stopTheAxityStandIn() throws Exception {
        axity.stop();
    }

    @Test public void startNeedsTheOperaWifiAndAHeadsetThenPlaysTheCuesOfEachEnabledType()
            throws Exception {
        startApp();
        download(0);
        final View start = view(R.id.play_or_download_group);

        click(start);
        // Without the opera Wi-Fi, Start opens the Wi-Fi dialog, which leads to the instructions
        // dialog and then to the system Wi-Fi settings.
        click(dialog(WifiDialogFragment.class).getView().findViewById(R.id.connect_to_network_obligatory));
        click(dialog(WifiInstructionsDialogFragment.class).getView().findViewById(R.id.open_wifi_settings));
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // Returning from the settings closes both dialogs, even though no network has been joined
        // yet.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.idle();
        assertNull(dialog(WifiInstructionsDialogFragment.class));
        assertNull(dialog(WifiDialogFragment.class));

        // With the opera network joined, the next tap on Start asks for a headset instead.
        // Plugging one in closes that dialog without a further tap.
        host.connectToWifi("OperaWiFi");
        click(start);
        assertNotNull(dialog(HeadsetDialogFragment.class));
        host.plugHeadset(true);
        assertNull(dialog(HeadsetDialogFragment.class));

        click(start);
        // Playback runs in ForegroundService, which must be started and must show a foreground
        // notification.
        assertTrue(host.service.get().isStarted());
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals("Pause", text(R.id.play_or_download_text));

        host.await(() -> axity.send("12", "ad_001.wav", null) == 1);
        host.await(() -> host.player(new File(sounds, "ad_001.wav")) != null);
        // Cues of one type arrive in order: once the second plays, the first waits its delay.
        host.await(() -> axity.send("11", "ss_002.wav", "2") == 1);
        axity.send("11", "ss_001.wav", null);
        host.await(() -> host.player(new File(sounds, "ss_001.wav")) != null);
        // After 1900 ms ss_002 has no player yet. After 100 ms more, 2000 ms in all, it has one,
        // which matches the delay "2" counted in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(host.player(new File(sounds, "ss_002.wav")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(host.player(new File(sounds, "ss_002.wav")));
    }

    @Test public void switchingSpokenSubtitlesOffDisconnectsAndStopsThemAndOnConnectsAgain()
            throws Exception {
        startPlaying();
        host.await(() -> axity.send("11", "ss_001.wav", null) == 1);
        host.await(() -> host.player(new File(sounds, "ss_001.wav")) != null);

        final View toggle = view(R.id.spoken_subtitles_group);
        click(toggle);
        // Switching the type off ends its playing player at once.
        assertEquals(ShadowMediaPlayer.State.END, host.player(new File(sounds, "ss_001.wav")).getState());
        assertEquals("Spoken subtitles disabled. Tap to activate", toggle.getContentDescription());
        assertEquals(R.drawable.audio_source_disabled_bg,
            shadowOf(view(R.id.spoken_subtitles_icon).getBackground()).getCreatedFromResId());
        // While spoken subtitles are off, type 11 eventually reaches no one, but type 12 is still
        // delivered.
        host.await(() -> axity.send("11", "ss_002.wav", null) == 0);
        assertEquals(1, axity.send("12", "ad_001.wav", null));

        click(toggle);
        assertEquals("Spoken subtitles enabled. Tap to deactivate", toggle.getContentDescription());
        host.await(() -> axity.send("11", "ss_002.wav", null) == 1);

        // An equal type id that was made elsewhere names the same connection.
        ((Application) host.app).getGlobals().axityEngine.disconnect(new String("11"));
        host.await(() -> axity.send("11", "ss_002.wav", null) == 0);
    }

    @Test public void turningThePhoneDuringPlaybackKeepsPlayingAndComesBackToThePlayScreen()
            throws Exception {
        startPlaying();
        host.await(() -> axity.send("11", "ss_001.wav", null) == 1);

        // The recreated activity must be bound again and the background run, so that the play
        // screen comes back showing Pause.
        activity = host.turnMainActivity();
        host.runBackground();
        assertTrue(screen() instanceof OperaPlayFragment);
        assertEquals("Pause", text(R.id.play_or_download_text));
        assertEquals(1, axity.send("11", "ss_002.wav", null));
    }

    @Test public void pauseUnpluggingTheHeadsetAndRemovingTheTaskStopTheServiceAndBackWaits() throws Exception {
        startPlaying();
        // Back keeps the play screen while playback is on.
        activity.onBackPressed();
        host.idle();
        assertTrue(screen() instanceof OperaPlayFragment);
        final View button = view(R.id.play_or_download_group);
        click(button);
        assertFalse(host.service.get().isStarted());
        assertEquals("Start", text(R.id.play_or_download_text));
        host.await(() -> axity.send("11", "ss_001.wav", null) == 0);

        click(button);
        host.await(() -> axity.send("11", "ss_001.wav", null) == 1);
        // Losing the headset during playback stops the service, resets the button to Start and
        // opens the headset dialog.
        host.plugHeadset(false);
        assertFalse(host.service.get().isStarted());
        assertEquals("Start", text(R.id.play_or_download_text));
        assertNotNull(dialog(HeadsetDialogFragment.class));

        host.plugHeadset(true);
        click(button);
        assertTrue(host.service.get().isStarted());
        // Removing the task also stops the service. The null intent is enough for onTaskRemoved
        // here.
        host.service.get().onTaskRemoved(null);
        assertFalse(host.service.get().isStarted());
    }

    @Test public void aServerThatClosesWithoutAPlayListStopsPlaybackWithTheAxityError()
            throws Exception {
        final AxityServer withoutCatalogue = startAxity(8767, Paths.get("stubs/axity/no-such-catalogue.json"));
        Preferences.setAxityServer(host.app, "localhost:8767");
        try {
            startPlaying();
            host.await(() -> dialog(ErrorTextDialogFragment.class) != null);
        } finally {
            withoutCatalogue.stop();
        }
        // The error dialog is shown, the service has stopped and the button is back to Start.
        assertEquals("Connection to the subtitle server failed", ((TextView) dialog(ErrorTextDialogFragment.class)
            .getView().findViewById(R.id.error_text)).getText().toString());
        assertFalse(host.service.get().isStarted());
        assertEquals("Start", text(R.id.play_or_download_text));
    }

    private static AxityServer startAxity(int port, Path catalogue) throws InterruptedException {
        final AxityServer server = new AxityServer(new InetSocketAddress("127.0.0.1", port), catalogue);
        server.start();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException notYetListening) {
                // try again
            }
        }
        // The loop ends without returning only when no probe connected within the ten seconds.
        throw new AssertionError("the Axity stand-in does not listen on " + port);
    }

    /** Downloads the first play's package and starts playback on the opera Wi-Fi with a headset. */
    private void startPlaying() {
        // The package, the opera Wi-Fi and the headset are all in place before Start is tapped, so
        // none of the condition dialogs open and playback starts straight away.
        startApp();
        download(0);
        host.connectToWifi("OperaWiFi");
        host.plugHeadset(true);
        click(view(R.id.play_or_download_group));
    }
}
