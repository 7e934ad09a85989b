/*
 * Wraps one non-counted partial wake lock with a set of holders. The lock is taken on the first
 * acquire and released once the set is empty, or on reset.
 */
package com.melvolin.esiatalk.service;

import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the CPU awake while at least one task of the SIP executor is pending.
 */
public class SipWakeLock {
	private final PowerManager.WakeLock wakeLock;
	private final Set<Object> holders = new HashSet<Object>();

	public SipWakeLock(PowerManager powerManager) {
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melvolin.esiatalk:SipWakeLock");
		// Not reference counted, so one release frees it; the holder set does the counting
		// instead.
		wakeLock.setReferenceCounted(false);
	}

	public synchronized void acquire(Object holder) {
		// A set, so acquiring twice with the same holder needs only one release.
		holders.add(holder);
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public synchronized void release(Object holder) {
		holders.remove(holder);
		if (holders.isEmpty() && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public synchronized void reset() {
		holders.clear();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
