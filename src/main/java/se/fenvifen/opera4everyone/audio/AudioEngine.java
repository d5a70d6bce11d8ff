package se.fenvifen.opera4everyone.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.Misc;
import se.fenvifen.opera4everyone.utils.Preferences;

/**
 * Tracks wired and Bluetooth headset state, owns one AudioQueue per id, and keeps the left/right
 * balance. It registers itself as a broadcast receiver on construction.
 */
public final class AudioEngine extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

  private static final String TAG = AudioEngine.class.getSimpleName();

  // broadcast action sent on Bluetooth headset connection state change
  private static final String CONNECTION_STATE_CHANGED = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
  // int extra holding the wired headset state
  private static final String STATE_EXTRA = "state";

  public interface HeadsetListener {
    void onHeadsetStateChanged();
  }

  private boolean isWiredHeadsetPlugged;
  private boolean isBluetoothHeadsetConnected;
  private final ArrayList<HeadsetListener> headsetListeners = new ArrayList<>();
  /**
   * Parent {@link android.content.Context}
   */
  public final Context context;
  private final BluetoothAdapter bluetoothAdapter;
  private final AudioQueue[] queues;
  /**
   * 0 sends everything to the left channel, 100 to the right, 50 plays both equally.
   */
  private int balance; // in [0..100]

  /**
   * @param queueIds queue identifiers
   */
  public AudioEngine(Context context, String[] queueIds) {
    this.context = context;
    // BluetoothManager is available from API 18; older versions use the default adapter.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    } else {
      final BluetoothManager bluetoothManager
        = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
    }
    // A null adapter means no Bluetooth, so the Bluetooth headset stays disconnected.
    if (bluetoothAdapter != null) {
      L.d(TAG, "initialize(): calling getProfileProxy");
      // The proxy arrives asynchronously in onServiceConnected(int, BluetoothProfile).
      bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
    }
    final AudioManager audioManager =
      (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    isWiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
    L.d(TAG, "initialize(): isWiredHeadsetPlugged = " + isWiredHeadsetPlugged);
    final IntentFilter headsetPlugFilter = new IntentFilter();
    // this intent is sent on wired headset plug/unplug event
    headsetPlugFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    // this intent is sent when the Bluetooth headset connects or disconnects
    headsetPlugFilter.addAction(CONNECTION_STATE_CHANGED);
    // this intent is sent on Bluetooth adapter state change
    headsetPlugFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    context.registerReceiver(this, headsetPlugFilter);
    // balance used when the preference is not set
    final int defaultBalance = 50;
    // initialize the current balance from stored preferences
    balance = Preferences.getAudioBalance(context);
    // A negative stored value means the preference was never set.
    if (balance < 0) {
      balance = defaultBalance;
    }
    queues = new AudioQueue[queueIds.length];
    for (int i=0; i < queueIds.length; i++) {
      queues[i] = new AudioQueue(queueIds[i], this);
    }
  }

  public boolean isHeadsetConnected() {
    // Under an emulator a headset always counts as connected, so play() never refuses there.
    return Misc.isUnderEmulator()
      || isWiredHeadsetPlugged || isBluetoothHeadsetConnected;
  }

  public int getBalance() {
    return balance;
  }

  public void setBalance(int balance) {
    this.balance = balance;
    Preferences.setAudioBalance(context, balance);
    for(AudioQueue queue: queues) {
      queue.setBalance();
    }
  }

  public void stop() {
    for(AudioQueue queue: queues) {
      queue.stop();
    }
  }

  /**
   * Every queue with a matching id is stopped; an unknown id does nothing.
   */
  public void stop(String queueId) {
    for(AudioQueue queue: queues) {
      if (queue.id.equals(queueId)) {
        queue.stop();
      }
    }
  }

  /**
   * Adds {@link HeadsetListener} to listen
   * {@link HeadsetListener#onHeadsetStateChanged} events.
   *
   * @param listener the listener to add, must not be null
   */
  public void addHeadsetListener(HeadsetListener listener) {
    headsetListeners.add(listener);
  }

  /**
   * Removes the given {@code listener}
   * from listeners added by {@link AudioEngine#addHeadsetListener}.
   *
   * @param listener listener to remove from listeners
   */
  public void removeHeadsetListener(HeadsetListener listener) {
    headsetListeners.remove(listener);
  }

  /**
   * Plays the given {@code file} after `delay` seconds.
   *
   * @param queueId the sound queue identifier
   * @param file must not be null
   * @param delay must be less than {@link Long#MAX_VALUE}/1000 seconds
   */
  public void enqueue(String queueId, File file, long delay) {
    // An unknown queue id drops the file silently.
    for(AudioQueue queue: queues) {
      if (queue.id.equals(queueId)) {
        queue.enqueue(file, delay);
      }
    }
  }

  /**
   * This method is called when the BroadcastReceiver is receiving
   * an Intent broadcast.
   *
   * @param context The Context in which the receiver is running.
   * @param intent The Intent being received.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    L.d(TAG, "onReceive(" + action + ")");
    switch (action) {
      // both headset & headphones plug/unplug cause this intent to be sent
      case Intent.ACTION_HEADSET_PLUG:
        handleHeadsetIntent(intent);
        break;
      case CONNECTION_STATE_CHANGED:
        handleBluetoothHeadsetConnectionStateChange(intent);
        break;
      case BluetoothAdapter.ACTION_STATE_CHANGED:
        handleBluetoothAdapterStateChange(intent);
        break;
    }
  }

  /**
   * Called to notify the client when this proxy object has been connected to the system service.
   * Once we have the profile proxy object, we can use it to monitor the connection state of the
   * profile.
   *
   * @param profile The type of profile.
   * @param proxy One of the {@link BluetoothProfile} types defining which profile is currently
   *              supported.
   */
  @Override
  public void onServiceConnected(int profile, BluetoothProfile proxy) {
    final BluetoothHeadset headset = (BluetoothHeadset) proxy;
    final List<BluetoothDevice> devices = headset.getConnectedDevices();
    L.d(TAG, String.format("onServiceConnected(%d,%s): %d device(s) connected",
      profile, proxy.getClass().getSimpleName(), devices.size()));
    // The initial state is read only when exactly one device is connected; with zero or several it
    // stays unchanged.
    if (devices.size() == 1) {
      setBluetoothHeadsetConnected(BluetoothHeadset.STATE_CONNECTED
        == headset.getConnectionState(devices.get(0)));
    }
    // The proxy is used once for the initial state; later changes come through the broadcasts
    // registered in the constructor.
    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
  }

  /**
   * Called to notify the client when this proxy object has been disconnected from the system service.
   */
  @Override
  public void onServiceDisconnected(int profile) {
    L.d(TAG, String.format("onServiceDisconnected(%d)", profile));
    setBluetoothHeadsetConnected(false);
  }

  /**
   * Processes wired headphones/headset plug/unplug events.
   *
   * @param intent must not be null
   */
  private void handleHeadsetIntent(Intent intent) {
    final boolean oldState = isWiredHeadsetPlugged;
    // The state extra is 1 when plugged and 0 when unplugged.
    isWiredHeadsetPlugged = 1 == intent.getExtras().getInt(STATE_EXTRA);
    if (oldState != isWiredHeadsetPlugged) {
      L.d(TAG, "handleHeadsetIntent(): isWiredHeadsetPlugged -> " + isWiredHeadsetPlugged);
      // Unplugging stops all queues so nothing keeps playing through the speaker.
      if (!isWiredHeadsetPlugged) {
        stop();
      }
      // Listeners are told only when the state actually changes.
      for (HeadsetListener listener : headsetListeners) {
        listener.onHeadsetStateChanged();
      }
    }
  }

  /**
   * Processes Bluetooth headset connection state change events.
   *
   * @param intent must not be null
   */
  private void handleBluetoothHeadsetConnectionStateChange(Intent intent) {
    final Bundle data = intent.getExtras();
    final int state = data.getInt(BluetoothProfile.EXTRA_STATE);
    L.d(TAG, String.format("handleBluetoothHeadsetConnectionStateChange(%d)", state));
    // Intermediate states such as connecting or disconnecting leave the flag unchanged.
    if (state == BluetoothHeadset.STATE_CONNECTED) {
      setBluetoothHeadsetConnected(true);
    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
      setBluetoothHeadsetConnected(false);
    }
  }

  /**
   * Processes Bluetooth adapter state change events.
   *
   * @param intent must not be null
   */
  private void handleBluetoothAdapterStateChange(Intent intent) {
    final Bundle data = intent.getExtras();
    final int state = data.getInt(BluetoothAdapter.EXTRA_STATE);
    L.d(TAG, String.format("handleBluetoothAdapterStateChange(%d)", state));
    // Only a fully off adapter clears the flag; turning it on waits for a headset connection
    // broadcast.
    if (BluetoothAdapter.STATE_OFF == state) {
      setBluetoothHeadsetConnected(false);
    }
  }

  /**
   * Sets the {@code isBluetoothHeadsetConnected} value
   * and calls {@link HeadsetListener#onHeadsetStateChanged} on listeners
   * added by {@link AudioEngine#addHeadsetListener}.
   *
   * @param connected true to set the value to be true
   */
  private void setBluetoothHeadsetConnected(boolean connected) {
    final boolean oldState = isBluetoothHeadsetConnected;
    isBluetoothHeadsetConnected = connected;
    // Listeners are notified only on a real change, so repeated identical events do nothing.
    if (oldState != isBluetoothHeadsetConnected) {
      L.d(TAG, "setBluetoothHeadsetConnected(): isBluetoothHeadsetConnected -> " + isBluetoothHeadsetConnected);
      // Losing the Bluetooth headset stops all queues, as unplugging the wired one does.
      if (!isBluetoothHeadsetConnected) {
        stop();
      }
      for (HeadsetListener listener : headsetListeners) {
        listener.onHeadsetStateChanged();
      }
    }
  }

  /**
   * Example: balance 20 gives left 0.8 and right 0.2; balance 50 gives 0.5 on both.
   */
  float getLeftChannelVolume() {
    return (100 - balance) / 100.0f;
  }

  float getRightChannelVolume() {
    return balance / 100.0f;
  }
}
