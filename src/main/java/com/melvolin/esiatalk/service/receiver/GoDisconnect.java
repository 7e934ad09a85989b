/*
 * Decides on each broadcast whether to call AccountManager.disconnect(), using the save-mode
 * preference and the battery fields kept in BatteryStatusManager; createIntent builds the explicit
 * intent that targets this receiver.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.BatteryStatusManager;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;

public class GoDisconnect extends BroadcastReceiver {
    private static final String TAG = GoDisconnect.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing preference counts as save mode being on.
        boolean isSaveMode = PreferencesManager.getBoolean(R.string.save_mode_chat_key, true);
        // Only AC charging counts; charging over USB or wireless leaves isCharging false, so USB
        // charging at procentase 50 still leads to a disconnect in save mode.
        boolean isCharging = BatteryStatusManager.getInstance().charging && BatteryStatusManager.getInstance().plugged == BatteryManager.BATTERY_PLUGGED_AC;
        boolean isHealth = BatteryStatusManager.getInstance().procentase > 70;
        LogManager.d(TAG, "[GoDisconnect] isSaveMode: " + isSaveMode + " isCharging: " + isCharging +" isHealth: "+isHealth+ " System.currentTimeMillis(): " + System.currentTimeMillis());

        // Disconnect only in save mode while not charging on AC and battery is not above 70%
        if (isSaveMode && !isCharging && !isHealth) {
            LogManager.d(TAG, "[[chat]] onReceive: GoDisconnect");
            AccountManager.getInstance().disconnect();
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GoDisconnect.class);
    }
}
