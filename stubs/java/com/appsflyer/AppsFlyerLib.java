// Stand-in for the AppsFlyer SDK's AppsFlyerLib (install and in-app event attribution, AppsFlyer's
// service): logs what it would report and sends nothing.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppsFlyerLib extends BroadcastReceiver {
    private static final String TAG = "AppsFlyer";

    private static String appUserId;
    private static String currencyCode;

    /**
     * The referrer is only logged and never kept, so no later call here reports it; the AppsFlyer
     * SDK's receiver stores it for attribution.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "install referrer " + intent.getStringExtra("referrer"));
    }

    public static void setAppUserId(String id) {
        appUserId = id;
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "launch of " + context.getPackageName() + " user " + appUserId);
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, "event " + eventName + " value " + eventValue + " " + currencyCode + " user " + appUserId);
    }
}
