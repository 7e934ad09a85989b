package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvolin.esiatalk.data.ScreenManager;

/**
 * Hands screen on/off broadcasts to ScreenManager, which registers this receiver.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenManager.getInstance().onScreen(intent);
    }
}
