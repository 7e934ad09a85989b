/*
 * Wraps Google Play's in-app billing service, API version 3, for one-time in-app items. startSetup
 * binds the service and fills the shared service field. launchPurchaseFlow, queryPurchases and
 * consume all read that field and report billing unavailable while it is null, and dispose unbinds
 * and clears it. A purchase takes two steps: launchPurchaseFlow stores the request code and
 * listener, then the activity must pass its result to handleActivityResult, which checks the
 * signature with verifyPurchase before reporting. Inventory queries and consumption each run on a
 * new thread and post their result to the main looper through handler.
 */
package com.melvolin.esiatalk.utils.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.melvolin.esiatalk.utils.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): set-up, owned purchases, the
 * purchase flow and consumption. Purchases are accepted only with a valid signature for the
 * app's public key. Results come back on the main thread through the listeners.
 */
public class IabHelper {
    /**
     * Codes returned by the billing service itself; isSuccess in IabResult treats only 0 as
     * success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Negative codes this helper makes up for failures on the device side, kept apart from the
     * service's own non-negative codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Keys of the Bundle and Intent extras in the billing service's replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases sets this when more owned items remain; passing it back fetches the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Only logDebug checks this flag; logError always writes under debugTag.
     */
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    /**
     * The application context supplies the package name for every billing call and is the context
     * both bound and unbound.
     */
    private Context context;
    /**
     * Base64 X.509 RSA public key, decoded anew by verifyPurchase on every check.
     */
    private final String signatureBase64;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Handler on the main looper, so async listeners run on the UI thread whatever thread did the
     * work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * State of the purchase flow in progress: handleActivityResult matches requestCode and clears
     * purchaseListener, so each flow is reported at most once.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. Without the service
     * the listener gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and that case is reported as billing
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service's code is passed to the listener unchanged, so a non-zero answer
                    // carries the service's own reason.
                    int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls then fail with billing unavailable until setup is run again.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService rejects implicit service intents on Android 5.0 and later, so the Play Store
        // package is set explicitly.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            logError("bindService failed: " + e);
        }
        // When the bind fails or throws, onServiceConnected never runs, so the listener is told
        // here; clearing serviceConn keeps dispose from unbinding a connection that was never
        // made.
        if (!bound) {
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds, then drops the service and any pending purchase listener, so a later
     * handleActivityResult returns false; unbind errors are only logged.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (serviceConn != null) {
            try {
                context.unbindService(serviceConn);
            } catch (Exception e) {
                logError("unbindService failed: " + e);
            }
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Asks the billing service for a buy intent and starts it; the result arrives through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        // Without setup the listener is called at once, on the caller's thread, with a null
        // purchase.
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
            listener.onIabPurchaseFinished(result, null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is sent as the developer payload, which Purchase later reads back from the
            // purchase JSON.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Flow state is stored only after a good buy intent; if the send below fails, the
            // catch clears the listener again.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // Flags and masks are all 0; the result comes back to act's onActivityResult under
            // requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Remote errors, a missing intent and a failed send all end here and are reported
            // alike as IABHELPER_SEND_INTENT_FAILED.
            logError("Failed to launch purchase flow: " + e);
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when the result is not the purchase flow's; otherwise reports it to the
     * purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode starts at 0, so before any flow a result with code 0 passes the first test
        // but still returns false on the null listener.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so a listener that starts a new flow keeps its new listener
        // instead of having it wiped.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // There are three outcomes: RESULT_OK with code 0 checks the purchase, RESULT_OK with
        // another code reports that code, and any other resultCode counts as a user cancel
        // whatever the code says.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // The purchase is parsed before verifying so a failed check can still hand it,
                // with its SKU, to the listener; bad JSON throws and ends in the catch.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /**
     * Lists the owned in-app purchases in the background.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Any exception, such as a remote failure or bad purchase JSON, becomes
        // IABHELPER_REMOTE_EXCEPTION, and inv may then hold the items added before the failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory (querying owned items).");
                }
                final IabResult finalResult = result;
                // The listener always runs on the main thread, with a result of success or
                // failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inv page by page. Each getPurchases reply carries parallel lists of purchase JSON and
     * signatures plus an optional continuation token, and the loop ends when that token is null or
     * empty. A page with a non-zero code stops the query at once with that code, and the items
     * from earlier pages stay in inv.
     */
    private IabResult queryPurchases(Inventory inv) throws Exception {
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
        }
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Both lists are read by the same index; a null data list counts as an empty page.
            for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // An item that fails the signature check is skipped and logged, and the overall
                // result stays OK.
                if (verifyPurchase(purchaseData, signature)) {
                    Purchase purchase = new Purchase(purchaseData, signature);
                    // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
                    inv.purchases.put(purchase.getSku(), purchase);
                } else {
                    logError("Purchase signature verification failed. Not adding item.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Single-purchase form; the listener receives the one purchase and its result.
     */
    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Purchases are consumed one after another in list order, so results.get(i)
                // belongs to purchases.get(i).
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each public consumeAsync sets at most one of the two listeners.
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Never throws: a missing service, an empty token and a remote failure each become a failed
     * IabResult. Consumption goes by the purchase token, which Purchase takes from token or
     * purchaseToken.
     */
    private IabResult consume(Purchase purchase) {
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku());
            int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData for the app's
     * public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Missing data, key or signature fails at once, before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature)) {
            logError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // A malformed key, bad Base64 or unavailable algorithm throws, and the catch turns
            // that into false instead of passing it on.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, UTF-8 on Android, to produce the bytes
            // checked against the signature.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * A missing bundle or key counts as OK, an Integer is used as is, a Long is cut to int, and
     * any other type gives IABHELPER_BAD_RESPONSE. For example, a Long 3 yields 3, billing
     * unavailable.
     */
    private int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Gives a label for the codes it knows, e.g. 3 gives 3:Billing Unavailable; any other code,
     * such as 6 or -1002, comes back as the bare number.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case IABHELPER_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            default:
                return String.valueOf(code);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(debugTag, msg);
    }

    private void logError(String msg) {
        Log.e(debugTag, "In-app billing error: " + msg);
    }
}
