/*
 * Hands each received broadcast intent unchanged to the shared BatteryStatusManager instance,
 * whose charging, plugged and procentase fields GoDisconnect later reads.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvolin.esiatalk.data.BatteryStatusManager;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryStatusManager.getInstance().onChange(intent);
    }
}
