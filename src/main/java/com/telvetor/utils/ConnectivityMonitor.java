/*
 * Tracks network connectivity and the BSSID of the current Wi-Fi access point, and reports changes
 * to a listener and to AppState. The owner calls register to start receiving connectivity
 * broadcasts and unregister to stop. On each broadcast, onReceive records whether the active
 * network is connected and compares the current BSSID with the last one stored. It sets
 * AppState.isNotificationOn when the access point changes and then calls the listener.
 */
package com.telvetor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import unnamed.AppState;

/**
 * To monitor connectivity for internet and AP.
 */
public class ConnectivityMonitor extends BroadcastReceiver {

    /**
     * Interface
     */
    public interface NetworkListener {
        void onConnected(NetworkInfo networkInfo);

        void onNetworkChanged();
    }

    /**
     * Constants
     */
    private static final IntentFilter connectivityFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    private final static String TAG = ConnectivityMonitor.class.getSimpleName();

    /**
     * Fields
     */
    private final Context context;
    /**
     * May be null; onReceive then updates its fields and AppState but calls nothing.
     */
    private NetworkListener listener;
    private boolean connected;
    /**
     * Keeps its last value when a broadcast carries no usable BSSID reading.
     */
    private boolean bssidChanged;
    /**
     * An empty string means no BSSID has been recorded yet.
     */
    private String connectedBssid = "";
    private String currentBssid = "";

    /**
     * The context given here is the one used for both registerReceiver and unregisterReceiver.
     */
    public ConnectivityMonitor(Context context, NetworkListener listener) {
        this.context = context;
        setListener(listener);
        connected = false;
    }

    /**
     * Register this receiver
     */
    public void register() {
        // Each register call needs a matching unregister on the same context; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        context.registerReceiver(this, connectivityFilter);
    }

    /**
     * Set the listener
     */
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Unregister this receiver
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * Override
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // There is no active network when getActiveNetworkInfo returns null, and that counts
            // as disconnected.
            connected = ((activeNetwork != null) && activeNetwork.isConnected());

            WifiInfo currentWifi = wm.getConnectionInfo();
            if (currentWifi != null) {
                currentBssid = currentWifi.getBSSID();

                // getBSSID can return null. Such a reading is skipped, so connectedBssid never
                // holds null.
                if (connectedBssid != null && currentBssid != null) {
                    // For example, broadcasts with BSSIDs A, A, B give: first connect (A stored,
                    // notification off), unchanged (notification off), then changed (B stored,
                    // notification on).
                    if (connectedBssid.equalsIgnoreCase("")) {
                        connectedBssid = currentBssid;
                        Log.d(TAG, "first connect to ssid = " + connectedBssid);

                        AppState.isNotificationOn = false;
                    } else if (connectedBssid.equalsIgnoreCase(currentBssid)) {
                        bssidChanged = false;
                        Log.d(TAG, "wifi connect not change");

                        AppState.isNotificationOn = false;
                    } else {
                        bssidChanged = true;
                        connectedBssid = currentBssid;

                        Log.d(TAG, "wifi connect change");
                        Log.d(TAG, "wifi connect to bssid = " + connectedBssid);

                        AppState.isNotificationOn = true;
                    }
                }

                Log.d(TAG, "wifi bssid = " + currentWifi.getBSSID());
                Log.d(TAG, "wifi ssid = " + currentWifi.getSSID());
            }

            // A connected network goes to onConnected; otherwise onNetworkChanged is called.
            if (listener != null) {
                if (connected) {
                    listener.onConnected(activeNetwork);
                } else if (!connected) {
                    Log.d(TAG, "wifi connect change notification");
                    listener.onNetworkChanged();
                }
                // This condition holds on every broadcast, so while AppState.isRebooting is set,
                // onNetworkChanged is called here too. On a disconnect, that makes two calls for
                // one broadcast.
                if (bssidChanged || !bssidChanged) {
                    Log.d(TAG, "wifi is connecting notification");
                    if (AppState.isRebooting) {
                        listener.onNetworkChanged();
                    }
                }
            }
        }
    }

}
