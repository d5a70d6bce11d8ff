/*
 * Keeps an Axity session alive as a foreground service, with a notification that reopens
 * MainActivity. A start command puts the service in the foreground, tells listeners and starts the
 * Axity engine through the Controller. stop undoes this and is triggered by a headset disconnect,
 * an Axity error or removal of the app task. Bound clients get the service object through
 * LocalBinder to register listeners and toggle audio types while it runs. The started flag makes
 * stop and audio toggles act only between a start command and the next stop.
 */
package se.fenvifen.opera4everyone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;

import se.fenvifen.opera4everyone.audio.AudioEngine;
import se.fenvifen.opera4everyone.network.NetworkMonitor;
import se.fenvifen.opera4everyone.utils.L;

/**
 * The foreground service implementation. While started, the service shows a notification
 * and keeps the Axity engine running; it stops when the headset is disconnected or on Axity errors.
 */
public final class ForegroundService
    extends Service
    implements
        AudioEngine.HeadsetListener,
        NetworkMonitor.WifiNetworkStateListener,
        Controller.AxityErrorListener {

    private static final String TAG = ForegroundService.class.getSimpleName();

    /**
     * Must be non-zero for startForeground; the same ID identifies the notification that
     * stopForeground removes.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;

    /** Handler for foreground service stop/start events. */
    public interface Listener {
        /** Called when the foreground service has been started. */
        void onForegroundServiceStarted();
        /** Called when the foreground service has been stopped. */
        void onForegroundServiceStopped();
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private NotificationCompat.Builder notificationBuilder;
    private Controller controller;
    /**
     * Set by onStartCommand and cleared by stop.
     */
    private boolean started;

    private final LocalBinder binder = new LocalBinder();

    /** Binder returned to clients bound to the service. */
    public final class LocalBinder extends Binder {

        /** Getter method for the service. */
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /** Adds a listener for foreground service start/stop events */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Removes a listener for foreground service start/stop events. */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Stops the foreground service if it is running. */
    public void stop() {
        // Guarded by started, so the several triggers can call it repeatedly without stopping
        // twice. Listeners are notified after the flag is cleared, so isStarted returns false
        // inside their callbacks.
        if(started) {
            controller.stopAxityEngine();
            // Passing true removes the notification as the service leaves the foreground.
            stopForeground(true);
            stopSelf();
            L.d(TAG, "stop() : service stopped");
            started = false;
            for(Listener listener : listeners)
                listener.onForegroundServiceStopped();
        }
    }

    /** @return true if the service is running. */
    public boolean isStarted() {
        L.d(TAG, "isStarted(): " + started);
        return started;
    }

    /** Toggles audio support on the axity connection. */
    public void handleAudioToggle(String typeName, boolean enable) {

        // Ignored when not started, so a toggle before a start command connects nothing.
        if(isStarted())
            controller.handleAudioToggle(typeName, enable);
    }


    @Override
    public void onCreate() {
        L.d(TAG, "onCreate() enter");

        controller = Controller.getInstance(this);

        final Context applicationContext = getApplicationContext();
        final Intent intent = new Intent(applicationContext, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The content intent reopens MainActivity as a launcher entry; FLAG_UPDATE_CURRENT keeps
        // an existing pending intent but replaces its extras.
        notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(applicationContext)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(getString(R.string.service_notification_text))
            .setSubText(getString(R.string.service_notification_sub_text));

        // Registered once per service instance and removed again in onDestroy.
        controller.addAxityErrorListener(this);
        controller.addWifiNetworkStateListener(this);
        controller.addHeadsetListener(this);

        L.d(TAG, "onCreate() exit");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d(TAG,String.format("onStartCommand(%s,%08X,%d)", intent, flags, startId));

        startForeground(SERVICE_NOTIFICATION_ID, notificationBuilder.build());
        started = true;

        for(Listener listener : listeners)
            listener.onForegroundServiceStarted();

        // The engine starts last, after listeners are told, and runs for the currently selected
        // play list item.
        controller.startAxityEngine();

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy() enter");

        // The engine is stopped here regardless of started, which covers a destroy that had no
        // prior stop call.
        controller.removeAxityErrorListener(this);
        controller.stopAxityEngine();

        controller.removeHeadsetListener(this);
        controller.removeWifiNetworkStateListener(this);

        L.d(TAG, "onDestroy() exit");
    }

    @Nullable @Override
    public IBinder onBind(Intent intent) {
        L.d(TAG, String.format("onBind(%s) is started[%b]",intent, started));
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.d(TAG, String.format("onUnbind(%s)", intent));
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        L.d(TAG, String.format("onTaskRemoved(%s)", rootIntent));
        stop();
    }

    @Override
    public void onWifiNetworkStateChanged(NetworkInfo.DetailedState state) {
    }

    @Override
    public void onHeadsetStateChanged() {
        // Only a disconnect while started stops the service; other headset changes are ignored.
        if(!controller.isHeadsetConnected() && started)
            stop();
    }

    @Override
    public void onAxityError() {
        stop();
    }
}
