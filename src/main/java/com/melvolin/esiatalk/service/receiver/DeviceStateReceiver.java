/*
 * Turns each connectivity broadcast into a yes/no answer and passes it to every registered
 * listener. onReceive asks ConnectivityManager for the active network and counts the device as
 * connected only when a network exists and reports isConnected. A missing manager or no active
 * network both count as unavailable. Listeners can be added once each and removed at any time.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvolin.esiatalk.service.NetworkStateReceiverListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for CONNECTIVITY_ACTION; tells its listeners whether a network is connected.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

	private final List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		// Iterates over a copy so a listener may add or remove listeners inside its callback
		// without breaking the loop.
		for (NetworkStateReceiverListener listener : new ArrayList<NetworkStateReceiverListener>(listeners)) {
			if (connected) {
				listener.networkAvailable();
			} else {
				listener.networkUnavailable();
			}
		}
	}

	public void addListener(NetworkStateReceiverListener listener) {
		// A repeated add is ignored, so each listener gets one callback per broadcast.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(NetworkStateReceiverListener listener) {
		listeners.remove(listener);
	}
}
