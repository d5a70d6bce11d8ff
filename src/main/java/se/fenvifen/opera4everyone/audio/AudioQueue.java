package se.fenvifen.opera4everyone.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.fenvifen.opera4everyone.utils.L;

/**
 * Several players can run at once; each stays listed until it completes or stop() releases it.
 */
public final class AudioQueue implements MediaPlayer.OnCompletionListener {

  private static final String TAG = AudioQueue.class.getSimpleName();

  private static final int PLAY_FILE = 0;

  private final AudioEngine audioEngine;
  private final ArrayList<MediaPlayer> players = new ArrayList<>();

  // plays files whose playback was delayed by enqueue()
  private final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      play((File) msg.obj);
    }
  };

  public final String id;

  AudioQueue(String id, AudioEngine audioEngine) {
    this.id = id;
    this.audioEngine = audioEngine;
  }

  void enqueue(File file, long delay) {
    if (!file.exists()) {
      L.e(TAG, String.format("enqueue(%s,%d): file not found", file.getAbsolutePath(), delay));
      return;
    }
    // A zero or negative delay plays at once.
    if (delay > 0) {
      // The delay is given in seconds: 3 becomes 3000 ms.
      handler.sendMessageDelayed(handler.obtainMessage(PLAY_FILE, file), delay * 1000);
    } else {
      play(file);
    }
  }

  void setBalance() {
    for(MediaPlayer player: players) {
      // Applies the engine's current balance to the players that are already playing.
      player.setVolume(audioEngine.getLeftChannelVolume(), audioEngine.getRightChannelVolume());
    }
  }

  void stop() {
    // Pending delayed plays are dropped first so none start after the stop.
    handler.removeMessages(PLAY_FILE);
    for (MediaPlayer player : players) {
      player.stop();
      player.release();
    }
    players.clear();
    L.d(TAG, id + " stop() done");
  }

  /**
   * Called when the end of the media source has been reached during playback.
   * Releases the player and removes it from the queue.
   *
   * @param completed the MediaPlayer to release all allocated resources, must not be null
   */
  @Override
  public void onCompletion(MediaPlayer completed) {
    completed.release();
    // Removing it keeps stop() from touching a released player.
    remove(completed);
  }

  private void play(File file) {
    // Without a headset the file is dropped, not retried later.
    if (audioEngine.isHeadsetConnected()) {
      final MediaPlayer player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        player.setDataSource(audioEngine.context, Uri.fromFile(file));
        player.setOnCompletionListener(this);
        // synchronous preparation before starting playback
        player.prepare();
        // Starts at the engine's balance, as setBalance() gives the players already playing.
        player.setVolume(audioEngine.getLeftChannelVolume(), audioEngine.getRightChannelVolume());
        player.start();
        // Listed only after start() succeeds; a player that failed is released and never listed.
        players.add(player);
        L.d(TAG, id + " play(" + file.getAbsolutePath() + ") Ok, " + players.size() + " player(s) total");
      } catch (IOException ex) {
        // setDataSource() and prepare() throw IOException if an I/O error occurs
        player.release();
        L.e(TAG, id + " play(" + file.getAbsolutePath() + ")", ex);
      }
    } else {
      L.e(TAG, id + " play(" + file.getAbsolutePath() + "): no plugged headset");
    }
  }

  private void remove(MediaPlayer player) {
    if (players.remove(player)) {
      L.d(TAG, id + " remove() OK, " + players.size() + " player(s) left");
    } else {
      L.e(TAG, id + " remove() FAILED, " + players.size() + " player(s) queued");
    }
  }
}
