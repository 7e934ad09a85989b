/*
 * Stores the install referrer carried by a broadcast in preferences, then hands the same intent to
 * the Google Analytics campaign receiver and to AppsFlyer so both see the unchanged data.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.utils.Log;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampaignReceiver extends BroadcastReceiver {

    private static final String TAG = CampaignReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        intent.getAction();
        // A broadcast without the referrer extra yields null here, and that null is still stored
        // and logged.
        String referrer = intent.getStringExtra("referrer");
        PreferencesManager.setString(R.string.referrer, referrer);
        Log.d(TAG, "referrer is : " + referrer);

        // Forward the install referrer to the analytics receivers
        new CampaignTrackingReceiver().onReceive(context, intent);
        new AppsFlyerLib().onReceive(context, intent);
    }
}
