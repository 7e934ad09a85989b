/*
 * Wraps the app's REST calls: each public method builds a Volley success listener and error
 * listener, assembles a body, and hands both to RestClientController with TAG. The body is either
 * Gson JSON of an IabLogs or an immutable string map, usually holding mdn and session id.
 * Responses are read by their "ecode" field, where 0 takes the success branch, and results go to
 * caller-supplied listeners or only to the log. The singleton registers itself with Application
 * when the class loads, and onLoad starts the prefix sync. That sync seeds the local Prefix table
 * from a bundled asset chosen by the server setting, asks the server with the stored hash at most
 * once a day, and writes new prefixes in one ActiveAndroid transaction.
 */
package com.melvolin.esiatalk.data;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.listener.OnLoadListener;
import com.melvolin.esiatalk.model.IabLogDBModel;
import com.melvolin.esiatalk.model.IabLogs;
import com.melvolin.esiatalk.model.Prefix;
import com.melvolin.esiatalk.model.PrefixHash;
import com.melvolin.esiatalk.model.RTPStatistic;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.iab.Denom;
import com.melvolin.esiatalk.utils.iab.InitTopUp;
import com.melvolin.esiatalk.utils.iab.OnRequestInitTopUp;
import com.melvolin.esiatalk.utils.iab.OnRequestListDenom;
import com.melvolin.esiatalk.utils.iab.OnSendingRequest;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClientManager implements OnLoadListener, OnInitializedListener {
    /**
     * Built eagerly during class initialisation. Static initialisers run in textual order, so this
     * exists before the static block below registers it.
     */
    private static final RestClientManager instance = new RestClientManager();
    /**
     * Passed to RestClientController as the request tag for every call and used as the log tag.
     */
    private static String TAG = RestClientManager.class.getSimpleName();
    private final Application application;
    /**
     * Shared handler used only by logoutByToken and sendRTPStatistic. It only logs, so those
     * callers never learn of a failure.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            String messageError = "Unknown Error!";
            // Order matters: a timeout is checked first, then connection or network failures, then
            // any message Volley supplied. If none of these match, the text stays "Unknown
            // Error!".
            if (error instanceof TimeoutError) {
                messageError = Application.getInstance().getString(R.string.error_timeout);
            } else if (error instanceof NoConnectionError
                    || error instanceof NetworkError) {
                messageError = Application.getInstance().getString(R.string.error_no_connection);
            } else if (error.getMessage() != null) {
                messageError = error.getMessage();
            }
            Log.e(TAG, messageError);
        }
    };

    /**
     * Captures Application once. sendRTPStatistic later takes its base context for the network
     * type and operator lookups.
     */
    public RestClientManager(){
        application = Application.getInstance();
    }

    static {
        // Hands the already-built instance to Application, so it receives onLoad and onInitialized
        // callbacks through those listener interfaces.
        Application.getInstance().addManager(instance);
    }

    public static RestClientManager getInstance() {
        return instance;
    }

    @Override
    public void onInitialized() {

    }

    @Override
    public void onLoad() {
        // Loading triggers the prefix sync; all other requests start only when a caller asks.
        requestRateServicePrefix();
    }

    /**
     * Posts the whole IabLogs as JSON. For each response or error, request.onFinish is called once
     * with an ecode, the same iabLogs with one more entry appended, and logDBModel passed through
     * unchanged.
     */
    public void sendIabLogger(final Activity activity, final IabLogs iabLogs, final IabLogDBModel logDBModel, final OnSendingRequest request){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // Stays 999 when "ecode" is missing or not an int, because getInt throws before
                // the assignment. The finally block then reports 999.
                int ecode = 999;
                String message = "";
                try {
                    ecode = response.getInt("ecode");
                    message = response.getString("emsg");
                    // Only ecode 0 is logged as finished. Any other code is tagged as an
                    // empty-confirm error with the server's emsg.
                    if (ecode == 0) {
                        iabLogs.appendTrx_Logs(new IabLogs.Logs(
                                "IAB_LOG_TRX_FINISHED",
                                response.getString("emsg")
                                ));
                    } else {
                        iabLogs.appendTrx_Logs(new IabLogs.Logs(
                                "IAB_LOG_TOPUP_CONF_API_EMPTY_ERR",
                                response.getString("emsg")
                        ));
                    }
                } catch (JSONException e) {
                    // If ecode was read but emsg is missing, the server's ecode is kept while
                    // message becomes the exception text. For example, {"ecode":0} reports 0 with
                    // a JSON error message.
                    e.printStackTrace();
                    iabLogs.appendTrx_Logs(new IabLogs.Logs(
                            "IAB_LOG_TOPUP_CONF_API_EMPTY_ERR",
                            e.getMessage()));
                    message = e.getMessage();
                } finally {
                    // Runs on both the parse and the exception path, so the caller is always told
                    // once, even when the response is malformed.
                    request.onFinish(ecode, iabLogs, logDBModel, message);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                // Every transport failure is tagged as a server error here, including timeouts.
                // IabTopUpConfirm tags timeouts separately.
                iabLogs.appendTrx_Logs(new IabLogs.Logs(
                        "IAB_LOG_TOPUP_CONF_API_SERVER_ERR",
                        messageError));
                request.onFinish(999, iabLogs, logDBModel, messageError);
                Log.e(TAG, messageError);
            }
        };
        Gson gson = new Gson();
        // Gson serialises iabLogs now, so entries the listeners append later are not part of this
        // request body.
        RestClientController.getInstance().requestIabLogger(TAG, success, error, gson.toJson(iabLogs));
    }

    public void IabTopUpConfirm(final Activity activity, final IabLogs iabLogs, final OnSendingRequest response){
        // Delegates with a null database model, which the listener then receives in onFinish.
        IabTopUpConfirm(activity, iabLogs, null, response);
    }

    /**
     * Parses the response exactly as sendIabLogger does but hits the top-up confirm endpoint.
     * dbModel is passed through to onFinish untouched.
     */
    public void IabTopUpConfirm(final Activity activity, final IabLogs iabLogs, final IabLogDBModel dbModel, final OnSendingRequest response){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                int ecode = 999;
                String message = "";
                try {
                    ecode = jsonObject.getInt("ecode");
                    message = jsonObject.getString("emsg");
                    if (ecode == 0) {
                        iabLogs.appendTrx_Logs(new IabLogs.Logs(
                                "IAB_LOG_TRX_FINISHED",
                                jsonObject.getString("emsg")
                                ));
                    } else {
                        iabLogs.appendTrx_Logs(new IabLogs.Logs(
                                "IAB_LOG_TOPUP_CONF_API_EMPTY_ERR",
                                jsonObject.getString("emsg")
                        ));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    iabLogs.appendTrx_Logs(new IabLogs.Logs(
                            "IAB_LOG_TOPUP_CONF_API_EMPTY_ERR",
                            e.getMessage()));
                    message = e.getMessage();
                } finally {
                    response.onFinish(ecode, iabLogs, dbModel, message);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                String messageError = "Unknown Error!";
                // Log tags depend on the failure type: timeouts get TIMEOUT_ERR, and connection,
                // network or other messaged errors get SERVER_ERR. An error with no message
                // appends nothing, yet onFinish still gets 999 and "Unknown Error!".
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                    iabLogs.appendTrx_Logs(new IabLogs.Logs(
                            "IAB_LOG_TOPUP_CONF_API_TIMEOUT_ERR",
                            messageError));
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                    iabLogs.appendTrx_Logs(new IabLogs.Logs(
                            "IAB_LOG_TOPUP_CONF_API_SERVER_ERR",
                            messageError));
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                    iabLogs.appendTrx_Logs(new IabLogs.Logs(
                            "IAB_LOG_TOPUP_CONF_API_SERVER_ERR",
                            messageError));
                }
                response.onFinish(999, iabLogs, dbModel, messageError);
                Log.e(TAG, messageError);
            }
        };
        Gson gson = new Gson();
        // The body is the JSON of iabLogs as it stands before any response arrives.
        RestClientController.getInstance().requestIabTopUpConfirm(TAG, success, error, gson.toJson(iabLogs));
    }

    /**
     * Exactly one of onSuccess or onError fires for each response or transport error. mdn and
     * session id come from preferences, defaulting to empty strings.
     */
    public void requestInitTopUp(Denom denom, final OnRequestInitTopUp listener){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    int ecode = response.getInt("ecode");
                    if (ecode == 0) {
                        Gson gson = new Gson();
                        // getString returns the "data" value as JSON text, which Gson then maps
                        // onto InitTopUp.
                        InitTopUp initTopUp = gson.fromJson(response.getString("data"), InitTopUp.class);
                        listener.onSuccess(initTopUp);
                    } else {
                        // A non-zero ecode sends the server's emsg. If emsg is absent, the
                        // JSONException path reports the exception text instead.
                        listener.onError(response.getString("emsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                listener.onError(messageError);
            }
        };

        // ImmutableMap.Builder rejects null values, so a null product id throws here before any
        // request is made.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("mdn", PreferencesManager.getString(R.string.account_username_key, "" ))
                .put("session_id", PreferencesManager.getString(R.string.account_sessionid_key, ""))
                .put("iab_product_id", denom.getProduct_id());

        Map<String, String> parameters = builder.build();
        RestClientController.getInstance().requestInitTopup(TAG, success, error, parameters);
    }

    public void requestListDenom(final OnRequestListDenom listener){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    int ecode = response.getInt("ecode");
                    if (ecode == 0) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the List<Denom> element type at
                        // runtime, so Gson builds Denom objects rather than generic maps.
                        Type type = new TypeToken<List<Denom>>(){}.getType();
                        List<Denom> denoms = gson.fromJson(response.getString("data"), type);
                        listener.onSuccess(denoms);
                    } else {
                        listener.onError(response.getString("emsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                listener.onError(messageError);
            }
        };
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("mdn", PreferencesManager.getString(R.string.account_username_key, "" ))
                .put("session_id", PreferencesManager.getString(R.string.account_sessionid_key, ""));

        Map<String, String> parameters = builder.build();
        // Carries only the account credentials; the server decides which denominations to return.
        RestClientController.getInstance().requestListDenom(TAG, success, error, parameters);
    }

    /**
     * Sends the device token and platform. The reply is only logged and failures go to the shared
     * errorListener, so nothing reports back to the caller. A null token makes the map builder
     * throw.
     */
    public void logoutByToken(String token) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, response.toString());

            }
        };

        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("apns_devicetoken", token)
                .put("platform", "android");

        Map<String, String> parameters = builder.build();
        RestClientController.getInstance().logout(TAG, success, errorListener, parameters);
    }

    public void sendRTPStatistic(RTPStatistic statistic, String call_type, String call_id, String call_to) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, response.toString());
            }
        };

        // Checked after the success listener is built but before any telephony or Wi-Fi access, so
        // a null statistic sends nothing.
        if (statistic == null){
            Log.e(TAG, "statistic null");
            return;
        }

        // These defaults survive when the device reports neither a GSM nor a CDMA location. In
        // that case the report says "cdma" with cell id and area 0, and only Wi-Fi or GPS data
        // varies.
        String cell_type = "cdma";
        int cell_id = 0;
        int cell_lac = 0;
        double lat = 0;
        double lon = 0;

        StringBuilder bssds = new StringBuilder();
        TelephonyManager tel = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Both operator strings are sent unchanged, under cell_mnc and cell_mcc respectively.
        String cell_mnc = tel.getNetworkOperator();
        String cell_mcc = tel.getNetworkCountryIso();

        if (tel.getCellLocation() instanceof GsmCellLocation) {
            GsmCellLocation cellLocation = (GsmCellLocation) tel.getCellLocation();
            cell_type = "gsm";
            // The remainder keeps values below 65535; for example 70000 % 65535 = 4465. Java's %
            // keeps the dividend's sign, so -1 stays -1.
            cell_id = cellLocation.getCid() % 65535;
            cell_lac = cellLocation.getLac() % 65535;

        } else if (tel.getCellLocation() instanceof CdmaCellLocation) {
            CdmaCellLocation cellLocation = (CdmaCellLocation) tel.getCellLocation();
            cell_type = "cdma";
            // For CDMA, the base station id and network id fill the same cell_id and cell_lac
            // fields that GSM uses.
            cell_id = cellLocation.getBaseStationId();
            cell_lac = cellLocation.getNetworkId();
        } else {
            // count tracks the 1-based position so the comma goes only between entries. Results A,
            // B and C give "A,B,C", and an empty list gives "".
            int count = 1;
            WifiManager wifiManager = (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);
            try {
                List<ScanResult> results = wifiManager.getScanResults();
                for (ScanResult result: results) {
                    bssds.append(result.BSSID);
                    if (count != results.size()) bssds.append(",");
                    count++;
                }
            } catch (NullPointerException ne) {
                // No Wi-Fi scan results available: fall back to the current location
                Map<String, Double> locations = Utils.getCurrentLocation();
                // If either key is missing, lat and lon stay 0 and the report carries "0.0" for
                // both GPS fields. GPS is only consulted on this exception path.
                if (locations.containsKey("lat") && locations.containsKey("long")) {
                    lat = locations.get("lat");
                    lon = locations.get("long");
                }
            }
        }

        // For mobile-terminated calls the caller and callee are swapped
        String call_from = AccountManager.getInstance().getUsername();
        String call_to_sort = call_to;
        // call_type must be non-null. With "MT", a call from B to user A is reported as from B to
        // A; any other type reports from the user to call_to.
        if (call_type.equals("MT")) {
            call_to_sort = AccountManager.getInstance().getUsername();
            call_from = call_to;
        }

        // Every value must be non-null or build fails. Numeric statistics are stringified with
        // String.valueOf, and "info" is always sent empty.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
            .put("mdn", AccountManager.getInstance().getUsername())
            .put("session_id", AccountManager.getInstance().getSession())
            .put("call_id", call_id)
            .put("call_type", call_type)
            .put("call_from", call_from)
            .put("call_to", call_to_sort)
            .put("realm", PreferencesManager.getString(R.string.rtsipserver, "sip.example"))
            .put("network_type", Utils.getNetworkClass(application.getBaseContext()))
            .put("network_info", Utils.getNetworkOperatorName(application.getBaseContext()))
            .put("device_platform", "android")
            .put("user_agent", PreferencesManager.getString(R.string.user_agent, ""))
            .put("roundtrip_delay", String.valueOf(statistic.getRoundtrip_delay()))
            .put("min_jitter", String.valueOf(statistic.getMin_jitter()))
            .put("avg_jitter", String.valueOf(statistic.getAvg_jitter()))
            .put("max_jitter", String.valueOf(statistic.getMax_jitter()))
            .put("rcvd_pkt_cnt", String.valueOf(statistic.getRcvd_pkt_cnt()))
            .put("dcard_pkt_cnt",String.valueOf(statistic.getDcard_pkt_cnt()))
            .put("avg_nwloss_per", String.valueOf(statistic.getAvg_nwloss_per()))
            .put("avg_dscrd_pkt_per", String.valueOf(statistic.getAvg_dscrd_pkt_per()))
            .put("avg_e_mos", String.valueOf(statistic.getAvg_e_mos()))
            .put("avg_r_factor", String.valueOf(statistic.getAvg_r_factor()))
            .put("min_kbps_transmitd", String.valueOf(statistic.getMin_kbps_transmitd()))
            .put("avg_kbps_transmitd", String.valueOf(statistic.getAvg_kbps_transmitd()))
            .put("max_kbps_transmitd", String.valueOf(statistic.getMax_kbps_transmitd()))
            .put("min_kbps_received", String.valueOf(statistic.getMin_kbps_received()))
            .put("avg_kbps_received", String.valueOf(statistic.getAvg_kbps_received()))
            .put("max_kbps_received", String.valueOf(statistic.getMax_kbps_received()))
            .put("info", "")
            .put("cell_type", cell_type)
            .put("cell_mnc", cell_mnc)
            .put("cell_mcc", cell_mcc)
            .put("cell_id", String.valueOf(cell_id))
            .put("cell_lac", String.valueOf(cell_lac))
            .put("wifi_ap_lists", bssds.toString())
            .put("gps_long", String.valueOf(lon))
            .put("gps_lat", String.valueOf(lat));

        Map<String, String> parameters = builder.build();
        // Fire-and-forget: the reply is only logged and failures go to the shared errorListener.
        RestClientController.getInstance().sendRTPStatistic(TAG, success, errorListener, parameters);
    }

    public void requestRateServicePrefix() {
        Log.d(TAG, "requestRateServicePrefix");
        // Read once and captured by the success listener. A response is stored against the hash
        // that was current when this call began, even if seeding below changes the preference.
        final String hash = PreferencesManager.getString(R.string.prefix_hash, "");
        JSONObject jObj;
        String server = PreferencesManager.getString(R.string.server, Application.getInstance().getString(R.string.server_default));
        // Compared case-insensitively, and any value other than staging or production falls
        // through to the dev asset. The asset is loaded on every call but used only when no hash
        // is stored.
        if (server.equalsIgnoreCase(RestClientController.STAGING)) {
            jObj = Utils.loadJSONFromAsset(Application.getInstance(), "prefixs_stage.json");
        } else if (server.equalsIgnoreCase(RestClientController.PRODUCTION)) {
            jObj = Utils.loadJSONFromAsset(Application.getInstance(), "prefixs_prod.json");
        } else {
            jObj = Utils.loadJSONFromAsset(Application.getInstance(), "prefixs_dev.json");
        }
        // No stored hash yet: seed the prefixes from the bundled asset
        if (TextUtils.isEmpty(hash)) {
            try {
                // Seeding passes the empty hash, so storePrefixs creates a new PrefixHash dated
                // one day before today and saves the asset's hash. That row is older than today
                // for the daily check below. A missing asset or "data" key is caught and the
                // method carries on to the server request.
                JSONObject data = jObj.getJSONObject("data");
                storePrefixs(data, hash);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response is ignored without logging.
                if (response == null) {
                    return;
                }

                Log.d(TAG, response.toString());
                String message = "";
                try {
                    // Only ecode 0 stores data. Any other code just logs the server's emsg,
                    // leaving the local prefixes as they were.
                    int ecode = response.getInt("ecode");
                    if (ecode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        storePrefixs(data, hash);
                    } else {
                        Log.e(TAG, "Rate Service "+response.getString("emsg"));
                    }

                } catch (Exception e) {
                    // Catches database errors from storePrefixs as well as JSON errors. If the
                    // exception has no message, only the stack trace is printed.
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        message = e.getMessage();
                    }
                } finally {
                    if (message.length() != 0){
                        Log.e(TAG, message);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                Log.e(TAG, messageError);
            }
        };

        // Both username and session must be non-empty; otherwise the asset seeding above is the
        // method's only effect.
        if (!AccountManager.getInstance().getUsername().equalsIgnoreCase("")
                && !AccountManager.getInstance().getSession().equalsIgnoreCase("")) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("mdn", AccountManager.getInstance().getUsername())
                    .put("session_id", AccountManager.getInstance().getSession())
                    .put("hash", hash);
            Map<String, String> parameters = builder.build();

            // Request the prefix list at most once per day
            PrefixHash prefixHash = new Select().from(PrefixHash.class).executeSingle();
            DateTime today = DateTime.today(TimeZone.getDefault());
            if (prefixHash != null) {
                DateTime dbTimestamp = DateTime.forInstant(prefixHash.timestamp,TimeZone.getDefault());
                Log.d(TAG, "Prefix date "+dbTimestamp.toString()+" today "+today.toString());
                // The timestamp moves to today as soon as the request is queued, whatever its
                // outcome, so later calls the same day send nothing.
                if (dbTimestamp.lt(today)) {
                    RestClientController.getInstance().requestRateServicePrefix(TAG, success, error, parameters);
                    prefixHash.timestamp = today.getMilliseconds(TimeZone.getDefault());
                    prefixHash.save();
                }
            } else {
                // With no row yet, the request goes out and no timestamp is written here.
                // storePrefixs creates the row when a non-empty list arrives.
                RestClientController.getInstance().requestRateServicePrefix(TAG, success, error, parameters);
            }
        }
    }

    /**
     * Does nothing when "list_prefixs" is absent, JSON null or empty, because isNull is true for a
     * missing key. In that case neither the database nor the stored preference hash changes.
     */
    private void storePrefixs(JSONObject data, String hash) throws JSONException {
        if(!data.isNull("list_prefixs")) {
            JSONArray prefixs = data.getJSONArray("list_prefixs");
            if (prefixs.length() > 0) {
                PrefixHash prefixHash = new PrefixHash();
                // A known hash reuses the row saved under that hash. An empty hash starts a fresh
                // row dated a day before today, so the daily check treats it as stale.
                if (!TextUtils.isEmpty(hash)) {
                    prefixHash = new Select().from(PrefixHash.class).where("hash = ?", hash).executeSingle();
                } else {
                    DateTime today = DateTime.today(TimeZone.getDefault());
                    today = today.minusDays(1);
                    prefixHash.timestamp = today.getMilliseconds(TimeZone.getDefault());
                }
                // The new hash and all inserts share one transaction. If setTransactionSuccessful
                // is not reached, endTransaction discards them.
                ActiveAndroid.beginTransaction();
                try {
                    // The row is relabelled with the hash of the list being stored, so it now
                    // stands for this list.
                    prefixHash.hash = data.getString("hash");
                    prefixHash.save();

                    for (int i = 0; i < prefixs.length(); i++) {
                        JSONObject prefixObj = prefixs.getJSONObject(i);
                        // Prefixes are deduplicated by their string. Existing rows are left
                        // unchanged even if their lengths differ, and prefixes missing from the
                        // new list are not deleted. Stored "62" plus incoming "62" and "81"
                        // inserts only "81", linked to this PrefixHash.
                        Prefix prefix = new Select().from(Prefix.class).where("prefix = ?", prefixObj.getString("prefix")).executeSingle();
                        if (prefix == null) {
                            prefix = new Prefix();
                            prefix.hash = prefixHash;
                            prefix.prefix = prefixObj.getString("prefix");
                            prefix.min_length = prefixObj.getInt("min_length");
                            prefix.max_length = prefixObj.getInt("max_length");
                            prefix.save();
                            Log.d(TAG, "store prefix: " + prefixObj.getString("prefix"));
                        }
                    }
                    // Marks success only after every insert; an exception skips this line, so
                    // endTransaction rolls back.
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // Reached only when every entry was stored, so a rolled-back list keeps the old
                // hash and the server sends the list again.
                PreferencesManager.setString(R.string.prefix_hash, prefixHash.hash);
            }
        }
    }
}
