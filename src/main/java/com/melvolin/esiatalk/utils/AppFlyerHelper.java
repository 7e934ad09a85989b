/*
 * Wraps AppsFlyer SDK calls in one eagerly built instance that holds the application context.
 * Callers use it to send a plain tracking ping, a registration event tied to a given user name,
 * and top-up or purchase events tied to the account user name stored in preferences.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;

public class AppFlyerHelper {
    private final static String TAG = "AppFlyerHelper";
    /**
     * Built when the class loads, and the constructor reads the application context, so
     * Application.getInstance() must already return the app before this class is first used.
     */
    private static final AppFlyerHelper instance = new AppFlyerHelper();

    private Context context;

    public static AppFlyerHelper getInstance() {
        return instance;
    }

    public AppFlyerHelper() {
        context = Application.getInstance().getApplicationContext();
    }

    public void trackingEvent() {
        AppsFlyerLib.sendTracking(context);
    }

    public void trackingRegistration(String userName) {
        AppsFlyerLib.setAppUserId(userName);
        AppsFlyerLib.sendTrackingWithEvent(context, "registration", "");
    }

    public void trackingTopUp() {
        AppsFlyerLib.setAppUserId(PreferencesManager.getString(R.string.account_username_key, ""));
        AppsFlyerLib.sendTrackingWithEvent(context, "topup", "");
    }

    public void trackingSubscribePackage(String price) {
        // The currency is set before the purchase event so the price string is reported in rupiah.
        AppsFlyerLib.setCurrencyCode("IDR");
        AppsFlyerLib.setAppUserId(PreferencesManager.getString(R.string.account_username_key, ""));
        AppsFlyerLib.sendTrackingWithEvent(context, "purchase", price);
    }
}
