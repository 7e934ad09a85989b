/*
 * Forwards headset hook presses from media button broadcasts to the UAStateReceiver registered
 * through setService. It aborts the ordered broadcast when that receiver reports that it handled
 * the press. Nothing is forwarded while no receiver is set.
 */
package com.melvolin.esiatalk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.melvolin.esiatalk.pjsip.UAStateReceiver;
import com.melvolin.esiatalk.utils.Log;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    private static final String THIS_FILE = "HeadsetButtonReceiver";

    private static UAStateReceiver uaReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(THIS_FILE, "onReceive");
        if(uaReceiver != null) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    Log.d(THIS_FILE,"Key : " + event.getKeyCode());
                    // Only the key-down event acts, so the matching key-up does not trigger a
                    // second handling of the same press.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK){
                            if(uaReceiver.handleHeadsetButton()){
                                abortBroadcast();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing null switches the forwarding off.
     */
    public static void setService(UAStateReceiver aUAReceiver){
        uaReceiver = aUAReceiver;
    }

}
