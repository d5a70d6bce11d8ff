/*
 * Tracks the device's WiFi adapter state and WiFi network connection state, and tells registered
 * listeners when either changes. The constructor reads both current states and then registers this
 * receiver for the two WiFi broadcast actions, so listeners added later hear only changes after
 * that snapshot. onReceive routes each broadcast to a handler that stores the new state. The
 * handler notifies the matching listener list only when the new value differs from the stored one.
 * Callers can also poll the stored states, the current connection info and the expected SSID from
 * Preferences.
 */
package se.fenvifen.opera4everyone.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.Preferences;

public final class NetworkMonitor extends BroadcastReceiver {
    private static final String TAG = NetworkMonitor.class.getSimpleName();

    /**
     * Used to read the expected SSID from Preferences; it is also the context this receiver is
     * registered with.
     */
    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Plain lists: listeners are called in the order they were added, and a listener added twice
     * is called twice per change.
     */
    private final ArrayList<WifiAdapterStateListener> wifiAdapterStateListeners = new ArrayList<>();
    private final ArrayList<WifiNetworkStateListener> wifiNetworkStateListeners = new ArrayList<>();

    /**
     * One of the WifiManager.WIFI_STATE_* values as last reported, starting from getWifiState at
     * construction.
     */
    private int wifiAdapterState;
    /**
     * Last detailed state of the WiFi network; getConnectionInfo depends on it being CONNECTED.
     */
    private NetworkInfo.DetailedState wifiNetworkState;

    public NetworkMonitor(final Context context) {
        this.context = context;

        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Initial states come from the system managers, so the getters return real values before
        // any broadcast arrives.
        this.wifiAdapterState = this.wifiManager.getWifiState();
        L.d(TAG, "initialize(): wifiAdapterState = " + getWifiStateDescription(this.wifiAdapterState));

        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiNetworkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
        L.d(TAG, "initialize(): wifiNetworkState = " + this.wifiNetworkState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registration comes after both states are set, so the handlers always compare against an
        // initialized previous state.
        context.registerReceiver(this, filter);
    }

    // ---------------------------------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------------------------------

    public int getWifiAdapterState() {
        return this.wifiAdapterState;
    }

    public NetworkInfo.DetailedState getWifiNetworkState() {
        return this.wifiNetworkState;
    }

    public WifiInfo getConnectionInfo() {
        // Returns null unless the last seen network state is CONNECTED, so in states such as
        // CONNECTING or DISCONNECTED callers get null.
        return (this.wifiNetworkState == NetworkInfo.DetailedState.CONNECTED) ? this.wifiManager.getConnectionInfo() : null;
    }

    /**
     * Reads Preferences on each call, so an SSID newly saved from the test settings dialog is
     * returned at once.
     */
    public String getExpectedSSID() {
        return Preferences.getSSID(this.context);
    }

    public void addWifiAdapterStateListener(final WifiAdapterStateListener listener) {
        this.wifiAdapterStateListeners.add(listener);
    }

    public void removeWifiAdapterStateListener(final WifiAdapterStateListener listener) {
        this.wifiAdapterStateListeners.remove(listener);
    }

    public void addWifiNetworkStateListener(final WifiNetworkStateListener listener) {
        this.wifiNetworkStateListeners.add(listener);
    }

    public void removeWifiNetworkStateListener(final WifiNetworkStateListener listener) {
        this.wifiNetworkStateListeners.remove(listener);
    }

    // ---------------------------------------------------------------------------------------------
    // BroadcastReceiver
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action matches no case and is ignored; only the two registered actions are
        // handled.
        switch (intent.getAction()) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                handleWifiAdapterStateChangedIntent(intent);
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                handleWifiNetworkStateChangedIntent(intent);
                break;
        }
    }

    private void handleWifiAdapterStateChangedIntent(final Intent intent) {
        final int prevState = this.wifiAdapterState;
        // Stored before the comparison, so the field holds the latest reported value even when no
        // listener is called.
        this.wifiAdapterState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);

        // Example: a broadcast of ENABLING followed by one of ENABLED notifies listeners twice,
        // while a repeated ENABLED broadcast notifies nobody.
        if (this.wifiAdapterState != prevState) {
            L.d(TAG, "handleWifiAdapterStateChangedIntent(): " + getWifiStateDescription(prevState) + " -> " + getWifiStateDescription(this.wifiAdapterState));
            for (WifiAdapterStateListener listener : this.wifiAdapterStateListeners) {
                listener.onWifiAdapterStateChanged(this.wifiAdapterState);
            }
        }
    }

    private void handleWifiNetworkStateChangedIntent(final Intent intent) {
        // A network state change occurred, a Wi-Fi network connection state is given by the extra field EXTRA_NETWORK_INFO
        final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Broadcasts whose network info is not of WiFi type leave the stored state untouched.
        if ((ConnectivityManager.TYPE_WIFI == networkInfo.getType())) {
            final NetworkInfo.DetailedState prevState = this.wifiNetworkState;
            this.wifiNetworkState = networkInfo.getDetailedState();
            // DetailedState is an enum, so reference comparison is exact, and listeners get only
            // real transitions such as CONNECTING to CONNECTED.
            if (prevState != this.wifiNetworkState) {
                L.d(TAG, "handleWifiNetworkStateChangedIntent():  " + prevState + " -> " + this.wifiNetworkState);
                for (WifiNetworkStateListener listener : this.wifiNetworkStateListeners) {
                    listener.onWifiNetworkStateChanged(this.wifiNetworkState);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    public static final String getWifiStateDescription(int wifiState) {
        // Text used in logs; any value outside the four listed states, such as WIFI_STATE_UNKNOWN,
        // maps to Unknown.
        String stateDescription;
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING: stateDescription = "Disabling ..."; break;
            case WifiManager.WIFI_STATE_DISABLED: stateDescription = "Off"; break;
            case WifiManager.WIFI_STATE_ENABLING: stateDescription = "Enabling ..."; break;
            case WifiManager.WIFI_STATE_ENABLED: stateDescription = "On"; break;
            default: stateDescription = "Unknown"; break;
        }
        return stateDescription;
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------------

    public interface WifiAdapterStateListener {
        /**
         * Receives the new WifiManager.WIFI_STATE_* value on the main thread, where this
         * receiver's broadcasts are delivered.
         */
        void onWifiAdapterStateChanged(int wifiState);
    }

    public interface WifiNetworkStateListener {
        /**
         * Receives the new detailed state, and only when it differs from the previous one.
         */
        void onWifiNetworkStateChanged(NetworkInfo.DetailedState state);
    }
}
