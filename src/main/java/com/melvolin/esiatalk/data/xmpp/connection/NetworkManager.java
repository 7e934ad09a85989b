/*
 * Tracks whether the device has a connected default network. The state is read once when the
 * singleton is created and again on every connectivity broadcast. Each broadcast that finds a
 * network makes ConnectionManager try to connect every account. ConnectionItem checks getState
 * before a delayed retry, so retries wait while the network is down.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.melvolin.esiatalk.Application;

/**
 * Follows the device's connectivity; when it changes, the accounts are connected again.
 */
public class NetworkManager {

    private static final NetworkManager instance;

    static {
        instance = new NetworkManager();
    }

    public static NetworkManager getInstance() {
        return instance;
    }

    private final ConnectivityManager connectivityManager;
    private NetworkState state;

    private NetworkManager() {
        connectivityManager = (ConnectivityManager) Application.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        state = readState();
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // ConnectionItem's delayed retry check.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChange();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The system's broadcast reaches a receiver that is not exported too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Application.getInstance().registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        else
            Application.getInstance().registerReceiver(receiver, filter);
    }

    public NetworkState getState() {
        return state;
    }

    private NetworkState readState() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected() ? NetworkState.available
                : NetworkState.unavailable;
    }

    private void onNetworkChange() {
        // When the network is unavailable, only the state changes.
        state = readState();
        if (state == NetworkState.available)
            ConnectionManager.getInstance().updateConnections(false);
    }
}
