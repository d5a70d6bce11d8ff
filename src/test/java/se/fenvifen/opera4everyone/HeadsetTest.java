/*
 * Sends wired headset and Bluetooth broadcasts through Host to the application's AudioEngine. The
 * tests check the engine's connected state and how often its listeners are told. They also check
 * that losing the headset ends a playing player, and that a new engine starts its players at the
 * stored balance. Each broadcast is followed by idling the main looper, so the receivers have run
 * before anything is asserted.
 */
package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import se.fenvifen.opera4everyone.audio.AudioEngine;
import se.fenvifen.opera4everyone.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    private static final String BLUETOOTH_HEADSET_CHANGED =
        "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private final Host host = new Host();
    private final AudioEngine engine = ((Application) host.app).getGlobals().audioEngine;

    @Test public void wiredAndBluetoothBroadcastsChangeTheStateAndTellListenersOncePerChange() {
        // A one-element array holds the count because the lambda can only capture effectively
        // final locals.
        final int[] told = { 0 };
        engine.addHeadsetListener(() -> told[0]++);
        assertFalse(engine.isHeadsetConnected());

        host.plugHeadset(true);
        // A second plug-in event with the same state changes nothing, so the listeners stay at one
        // call.
        host.plugHeadset(true);
        assertTrue(engine.isHeadsetConnected());
        assertEquals(1, told[0]);

        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // Bluetooth connecting makes the second call. Unplugging the wired headset makes the
        // third, yet the engine still counts as connected through Bluetooth. Listeners are
        // therefore told of each source's change, not only of changes to the combined state.
        host.plugHeadset(false);
        assertTrue(engine.isHeadsetConnected());
        assertEquals(3, told[0]);

        // CONNECTING is neither connected nor disconnected, so only the DISCONNECTED broadcast
        // that follows changes the state, making four calls.
        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING);
        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(engine.isHeadsetConnected());
        assertEquals(4, told[0]);

        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // Bluetooth connecting makes five calls. The adapter turning off then counts as losing the
        // headset, making six.
        bluetooth(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        assertFalse(engine.isHeadsetConnected());
        assertEquals(6, told[0]);
    }

    @Test public void unpluggingTheWiredHeadsetOrLosingTheBluetoothOneStopsThePlayingAudio() throws Exception {
        final File sound = new File(host.app.getFilesDir(), "ss_001.wav");
        assertTrue(sound.createNewFile());
        host.plugHeadset(true);
        engine.enqueue("spoken_subtitles", sound, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, host.player(sound).getState());

        host.plugHeadset(false);
        // END is the state of a released player, so unplugging ended playback rather than pausing
        // it.
        assertEquals(ShadowMediaPlayer.State.END, host.player(sound).getState());

        final File cue = new File(host.app.getFilesDir(), "ad_001.wav");
        assertTrue(cue.createNewFile());
        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        engine.enqueue("audio_description", cue, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, host.player(cue).getState());

        bluetooth(BLUETOOTH_HEADSET_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // Bluetooth disconnecting stops audio just as unplugging the wired headset does.
        assertEquals(ShadowMediaPlayer.State.END, host.player(cue).getState());
    }

    @Test public void aNewPlayerStartsAtTheStoredBalance() throws Exception {
        Preferences.setAudioBalance(host.app, 20);
        // A separate engine is built after the balance is stored, so its players take the stored
        // value.
        final AudioEngine balanced = new AudioEngine(host.app, new String[] { "spoken_subtitles" });
        final File sound = new File(host.app.getFilesDir(), "ss_001.wav");
        assertTrue(sound.createNewFile());
        host.plugHeadset(true);

        balanced.enqueue("spoken_subtitles", sound, 0);
        // With the stored balance 20, the left channel plays at 0.8 and the right at 0.2.
        assertEquals(0.8f, host.player(sound).getLeftVolume(), 0.001f);
        assertEquals(0.2f, host.player(sound).getRightVolume(), 0.001f);
    }

    /**
     * Idling after the broadcast delivers it to the registered receivers before the caller
     * asserts.
     */
    private void bluetooth(String action, String extra, int state) {
        host.app.sendBroadcast(new Intent(action).putExtra(extra, state));
        host.idle();
    }
}
