/*
 * Stands in for Google Play's in-app billing service (IInAppBillingService, API 3), which
 * utils/iab/IabHelper binds to (action com.android.vending.billing.InAppBillingService.BIND,
 * package com.android.vending). It answers unpaid: billing is supported, SKU details name the SKUs
 * asked for, nothing is owned, a buy ends cancelled by the user, and consuming an unknown token
 * fails. Only test code may switch it to paid with setPaid(privateKey): a buy then returns a
 * purchase signed with that key (SHA1withRSA, as IabHelper verifies it), which is owned until it
 * is consumed. install() registers it with Robolectric (unpaid, nothing owned); Robolectric starts
 * no buy screen, so finishPurchase(activity) plays Play's purchase screen and returns its result.
 */
package com.melvolin.esiatalk.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
            RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    private static PrivateKey paidKey;
    private static final Map<String, String[]> owned = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    private static Bundle lastBuy;
    private static int orders;

    /** Registers the service for IabHelper's bind intent; it answers unpaid and owns nothing. */
    public static IBinder install() {
        paidKey = null;
        owned.clear();
        lastBuy = null;
        PlayBillingService service = Robolectric.setupService(PlayBillingService.class);
        Intent intent = new Intent(ACTION_BIND).setPackage(PACKAGE);
        IBinder binder = service.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PlayBillingService.class.getName()), binder);
        return binder;
    }

    /** Test code only: buys are paid from now on and signed with this key. */
    public static void setPaid(PrivateKey key) {
        paidKey = key;
    }

    /** Test code only: makes the app's IabHelper verify purchases with the test's public key. */
    public static void trustKey(Object iabHelper, PublicKey key) throws Exception {
        Field field = iabHelper.getClass().getDeclaredField("signatureBase64");
        field.setAccessible(true);
        field.set(iabHelper, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
    }

    /**
     * Plays Play's purchase screen for the buy the activity started last, and hands its result to
     * the activity's onActivityResult: cancelled by the user when unpaid, the signed purchase when
     * paid.
     */
    public static void finishPurchase(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        if (paidKey == null || lastBuy == null) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
            return;
        }
        String token = "token." + lastBuy.getString("packageName") + "." + (++orders);
        String json = new JSONObject()
                .put("orderId", "order." + orders)
                .put("packageName", lastBuy.getString("packageName"))
                .put("productId", lastBuy.getString("productId"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", lastBuy.getString("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(paidKey);
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[]{lastBuy.getString("productId"), json, signature});
        lastBuy = null;
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            try {
                for (int i = 0; skus != null && i < skus.size(); i++) {
                    details.add(new JSONObject().put("productId", skus.get(i)).put("type", type)
                            .put("title", skus.get(i)).toString());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (owned) {
                for (String[] purchase : owned.values()) {
                    if (purchase[0].equals(sku)) {
                        result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                        return result;
                    }
                }
            }
            lastBuy = new Bundle();
            lastBuy.putString("packageName", packageName);
            lastBuy.putString("productId", sku);
            lastBuy.putString("developerPayload", developerPayload);
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtras(lastBuy);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (owned) {
                for (String[] purchase : owned.values()) {
                    skus.add(purchase[0]);
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
