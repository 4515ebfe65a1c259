/*
 * Logs each connectivity broadcast and forwards to an optional listener whether the active network
 * is connected or connecting. register creates a new receiver on each call, attaches the listener
 * and registers it for CONNECTIVITY_ACTION on the given context.
 */
package com.valravik.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    private ConnectivityListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, and a network that is still connecting counts
        // as connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            Logger.infoTagged("NET", "connected" + isConnected);
        } else {
            Logger.infoTagged("NET", "not connected" + isConnected);
        }

        // Only register sets the listener; without one, the receiver only logs.
        if (listener != null) {
            listener.onConnectivityChanged(isConnected);
        }
    }

    public static void register(Context context, ConnectivityListener listener) {
        NetworkReceiver receiver = new NetworkReceiver();
        receiver.listener = listener;

        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
