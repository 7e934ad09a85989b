// Stand-in for Crashlytics Answers (Fabric's analytics service): logs the events it is given and
// sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, "login " + event.attributes);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "purchase " + event.attributes);
    }
}
