package com.melvolin.esiatalk.service;

/**
 * Told by DeviceStateReceiver when the network comes and goes.
 */
public interface NetworkStateReceiverListener {
	void networkAvailable();

	void networkUnavailable();
}
