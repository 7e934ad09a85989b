package com.android.vending.billing;

import android.os.Bundle;

/**
 * The binding interface of Google Play's in-app billing service (API version 3), as IabHelper
 * calls it. The service itself is Google Play's and is not part of this app.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
