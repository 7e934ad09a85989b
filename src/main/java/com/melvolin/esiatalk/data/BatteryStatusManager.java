/*
 * Keeps the latest battery readings in public fields of one shared object, which adds itself to
 * Application as soon as the class loads. onInitialized registers a BatteryReceiver for
 * ACTION_BATTERY_CHANGED and onClose unregisters it, so the two calls must come in pairs. onChange
 * copies the broadcast's extras into the fields and logs them.
 */
package com.melvolin.esiatalk.data;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.listener.OnCloseListener;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.service.receiver.BatteryReceiver;

public class BatteryStatusManager implements OnInitializedListener, OnCloseListener {
	private static final String TAG = BatteryStatusManager.class.getSimpleName();
	private static final BatteryStatusManager instance = new BatteryStatusManager();

	static {
		Application.getInstance().addManager(instance);
	}

	public boolean charging = false;
	public int plugged = 0;
	public int status = 0;
	public int health = 0;
	public int procentase = 0;

	private final BatteryReceiver batteryReceiver = new BatteryReceiver();

	private BatteryStatusManager() {

	}

	public static BatteryStatusManager getInstance() {
		return instance;
	}


	@Override
	public void onInitialized() {
		Application.getInstance().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onClose() {
		Application.getInstance().unregisterReceiver(batteryReceiver);
	}

	public void onChange(Intent intent) {
		int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		// Both CHARGING and FULL count as charging, so a full battery that is still plugged in
		// reports true.
		charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
		health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
		plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		// The cast truncates the percentage: level 57 with scale 100 gives 57, and level 1 with
		// scale 3 gives 33.
		procentase = (int)((level / (double)scale) * 100);

		LogManager.d(TAG, "health: " + health + " level: " + level + " scale: " + scale + " procentase: " + procentase + " plugged: " + plugged + " status: " + status);
	}
}
