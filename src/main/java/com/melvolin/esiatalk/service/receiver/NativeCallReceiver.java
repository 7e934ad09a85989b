/*
 * Tracks the phone's native call state from broadcast extras, setting the native_call_offhook
 * preference to true when a call goes off hook and back to false when the phone returns to idle.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.utils.Log;

public class NativeCallReceiver extends BroadcastReceiver {
    private static final String TAG = NativeCallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        Bundle bundle = intent.getExtras();
        // Intents without extras, or with a state other than the three checked, change nothing.
        if (bundle != null){
            String callState = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)){
                Log.d(TAG, "STATE_OFFHOOK");
                PreferencesManager.setBoolean(R.string.native_call_offhook, true);
            }else if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)){
                Log.d(TAG, "STATE_IDLE");
                PreferencesManager.setBoolean(R.string.native_call_offhook, false);
            }
            else if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)){
                Log.d(TAG, "STATE_RINGING");
            }
        }
    }
}
