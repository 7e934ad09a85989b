/*
 * Reports a stored campaign referrer to the server once, and parses URL query strings into maps.
 * sendTracker checks the referrer and a success flag in preferences. It then collects the
 * advertising ID, device IP and primary email on a background thread and posts them through
 * RestClientController. A successful response sets the flag so later calls do nothing, while a
 * failed one calls sendTracker again until the shared retry counter runs out.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class GlispaHelper {
    private final static String TAG = "GlispaHelper";
    private static final int MAX_RETRY = 3;
    private static final GlispaHelper instance = new GlispaHelper();

    /**
     * Counts failed posts and only ever grows, so the three retries are shared by every
     * sendTracker call on this instance rather than given to each call.
     */
    private int count = 0;
    private Context context;

    public static GlispaHelper getInstance() {
        return instance;
    }

    public GlispaHelper() {
        context = Application.getInstance().getApplicationContext();
    }

    public void sendTracker() {
        final String referrer = PreferencesManager.getString(R.string.referrer, "");
        // All work is skipped when the referrer was already delivered or none was stored.
        if (!PreferencesManager.getBoolean(R.string.send_referrer_success, false) && !referrer.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        final String adId = adInfo.getId();

                        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                                .put("campaign_code", referrer)
                                .put("deviceip", Utils.getIPAddress(true))
                                .put("email", Utils.getPrimaryEmailDevice(context))
                                .put("gaid", adId);
                        // ImmutableMap rejects null values, so a null IP, email or ad ID throws
                        // here and lands in the catch below, which does not retry.
                        Map<String, String> postParam = builder.build();

                        RestClientController.getInstance().sendDownloadCampaign(TAG, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                Log.d(TAG, jsonObject.toString());
                                // Setting this flag is what stops later sendTracker calls from
                                // posting again.
                                PreferencesManager.setBoolean(R.string.send_referrer_success, true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                String messageError = "Unknown Error!";
                                if (volleyError instanceof TimeoutError) {
                                    messageError = Application.getInstance().getString(R.string.error_timeout);
                                } else if (volleyError instanceof NoConnectionError || volleyError instanceof NetworkError) {
                                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                                } else if (volleyError.getMessage() != null) {
                                    messageError = volleyError.getMessage();
                                }
                                // Retry sending the tracker a limited number of times
                                if( count < MAX_RETRY) {
                                    // Starting from 0, failures at counts 0, 1 and 2 each retry
                                    // and raise the count to 3; the next failure only logs.
                                    count++;
                                    // The retry re-reads preferences and starts a new thread, so
                                    // it does nothing if success was recorded in the meantime.
                                    sendTracker();
                                }
                                Log.e(TAG, messageError);
                            }
                        }, postParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Splits on '&' and then at the first '=' of each pair, URL-decoding both sides as UTF-8, and
     * a pair without '=' gets an empty value. A later duplicate overwrites the earlier value but
     * keeps the first key's position, so "a=1&b&a=x%3D2" gives {a=x=2, b=""}.
     */
    public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                // Parameter without a value
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
