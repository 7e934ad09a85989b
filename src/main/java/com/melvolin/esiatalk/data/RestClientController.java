/*
 * Turns each backend operation into a Volley JSON request against a server base URL, which is read
 * from preferences when the single shared instance is first created. Each endpoint method picks a
 * path, sometimes appends path segments, and hands off to addGetRequest or addPostRequest. Map
 * parameters are first copied into a JSONObject, while the Google Play methods parse a raw JSON
 * string instead. Both request builders attach the same JSON content type and a User-agent header
 * carrying the app version, set a no-retry policy, and enqueue through Application under the
 * caller's tag, which cancel later uses to drop pending requests. Results reach callers only
 * through the listeners they supply.
 */
package com.melvolin.esiatalk.data;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClientController {

	/**
	 * Within this class only addGetRequest uses this value; POST requests set their own, much
	 * longer timeout.
	 */
	public final static int REQUEST_TIMEOUT = 30000; // 30 seconds
	public static final String TAG = RestClientController.class.getSimpleName();
	public static String PRODUCTION = "https://api-production.example/api/";
	public static String STAGING = "https://api-staging.example/api/";
	public static String DEVELOPMENT = "https://api-development.example/api/";



	private static RestClientController instance;

	public static RestClientController getInstance() {
		// The instance is built on the first call and reused afterwards, so every endpoint URL
		// below is fixed from that moment on.
		if (instance == null) {
			instance = new RestClientController();
		}

		return instance;
	}

	/**
	 * Read once, while the instance is being built: a later change to the server preference never
	 * reaches these URLs. The server_default resource string is what gets passed as the default.
	 */
	private final String BASE_API_URL = PreferencesManager.getString(R.string.server, Application.getInstance().getString(R.string.server_default));

	/**
	 * Field initializers run top to bottom, so every endpoint field must stay below BASE_API_URL;
	 * declared above it, a field would concatenate null and start with the text "null".
	 */
	private final String SETTOKEN = BASE_API_URL + "logon/set-token";

	private final String REQUEST_LIST_DENOM = BASE_API_URL + "google-purchases/list-denom";
	private final String REQUEST_INIT_TOPUP = BASE_API_URL + "google-purchases/init-topup";
	private final String REQUEST_INIT_TOPUP_CONFIRM = BASE_API_URL + "google-purchases/iab-topup-confirm";
	private final String REQUEST_INIT_IAB_LOGGER = BASE_API_URL + "google-purchases/iab-logger";

	private final String SIGNIN = BASE_API_URL + "logon/signin";
	private final String SIGNUP = BASE_API_URL + "registration/signup-form";
	private final String FORGOT_PASSWORD = BASE_API_URL + "logon/forgot-password";
	private final String COUNTRIES = BASE_API_URL + "registration/country";
	private final String CITIES = BASE_API_URL + "registration/city";
	private final String TERM_CO = BASE_API_URL + "registration/term-condition";
	private final String VERIFICATION_CODE = BASE_API_URL + "registration/verfication-code";
	private final String EPR = BASE_API_URL + "registration/submit-epr";
	private final String CHANGE_PASSWORD = BASE_API_URL + "account/change-password";
	private final String REQUEST_VERIFICATION_CODE_SMS = BASE_API_URL + "registration/resend-pin-sms";
	private final String REQUEST_VERIFICATION_CODE_WA = BASE_API_URL + "registration/resend-pin-wa";
	private final String REQUEST_VERIFICATION_CODE_VOICE_RECORDER = BASE_API_URL + "registration/resend-pin-ivr";

	private final String REQUEST_TOPUP_HISTORY = BASE_API_URL + "account/topup-history";
	private final String EDIT_PROFILE = BASE_API_URL + "account/edit-profile";
	private final String REQUEST_TOPUP_SUBMIT = BASE_API_URL + "voucher/submit";
	private final String REQUEST_PROFILE = BASE_API_URL + "account/profile";
	private final String REQUEST_PURCHASE_HISTORY = BASE_API_URL + "account/purchased-history";
	private final String REQUEST_AVAILABLE_PACKAGE = BASE_API_URL + "account/available-packages";
	/**
	 * These two equal what subscribePackage builds for pack 5005 and pack 5007.
	 */
	private final String REQUEST_SUBSCRIBE_ME_CALL_PACKAGE = BASE_API_URL + "account/subscribe-package/5005";
	private final String REQUEST_SUBSCRIBE_WORLD_CALL_PACKAGE = BASE_API_URL + "account/subscribe-package/5007";
	private final String REQUEST_SUBSCRIBE = BASE_API_URL + "account/subscribe-package/";
	private final String REQUEST_LOGOUT = BASE_API_URL + "logon/signout";
	private final String REMAINING_QUOTA = BASE_API_URL + "account/purchased-package";

	private final String RATE_SERVICE = BASE_API_URL + "rate-service/prefix-mvoip";
	private final String RTP_STATISTIC = BASE_API_URL + "rtcp-xr/rtp-statistic";
	private final String SENDING_SMS = BASE_API_URL + "sms/sending";
	private final String INVITE = BASE_API_URL + "promo/invite-wording-text";
	private final String SENDING_CAMPAIGN_DOWNLOAD_TRACKER = BASE_API_URL + "registration/campaign-download-logger";

	private final String CHANGE_ALTERNATE_NUMBER_VERIFICATION_CODE = BASE_API_URL + "account/change-alternate-number-verification";
	private final String REQUEST_VERIFICATION_CODE_ALTERNATE_NUMBER_SMS = BASE_API_URL + "account/change-alternate-number-resend-pin-sms";
	private final String REQUEST_VERIFICATION_CODE_ALTERNATE_NUMBER_IVR = BASE_API_URL + "account/change-alternate-number-resend-pin-ivr";


	// Request Google Play
	public void requestIabLogger(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, String json_params) {
		// json_params must be the text of a JSON object. If parsing fails, the exception is only
		// printed: no request is queued and neither listener is ever called.
		try {
			JSONObject parameters = new JSONObject(json_params);
			addPostRequest(tag, REQUEST_INIT_IAB_LOGGER, succesListener, errorListener, parameters);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void requestIabTopUpConfirm(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, String json_params) {
		// Same rule as requestIabLogger: malformed json_params means nothing is sent and no
		// callback fires.
		try {
			JSONObject parameters = new JSONObject(json_params);
			addPostRequest(tag, REQUEST_INIT_TOPUP_CONFIRM, succesListener, errorListener, parameters);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void requestInitTopup(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		// Map-based methods like this one go through the Map overload of addPostRequest, which
		// logs the URL and masks every value before building the body.
		addPostRequest(tag, REQUEST_INIT_TOPUP, succesListener, errorListener, parameters);
	}

	public void requestListDenom(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_LIST_DENOM, succesListener, errorListener, parameters);
	}

	// Request Change Alternate
	public void requestCodeAlternateIVR(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_VERIFICATION_CODE_ALTERNATE_NUMBER_IVR, succesListener, errorListener, parameters);
	}

	public void requestCodeAlternateSMS(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_VERIFICATION_CODE_ALTERNATE_NUMBER_SMS, succesListener, errorListener, parameters);
	}

	public void verificationCodeChangeAlternate(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, CHANGE_ALTERNATE_NUMBER_VERIFICATION_CODE, succesListener, errorListener, parameters);
	}

	public void sendDownloadCampaign(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, SENDING_CAMPAIGN_DOWNLOAD_TRACKER, succesListener, errorListener, parameters);
	}

	public void sendRTPStatistic(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, RTP_STATISTIC, succesListener, errorListener, parameters);
	}

	public void requestRateServicePrefix(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		// Logs the full URL at debug level, in addition to the POST line that the Map overload
		// logs.
		LogManager.d(TAG, "requestRateServicePrefix: " + RATE_SERVICE);

		addPostRequest(tag, RATE_SERVICE, succesListener, errorListener, parameters);
	}

	public void editProfile(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, EDIT_PROFILE, succesListener, errorListener, parameters);
	}

	public void signIn(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, SIGNIN, succesListener, errorListener, parameters);
	}

	public void signUp(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, SIGNUP, succesListener, errorListener, parameters);
	}

	public void forgotPassword(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, FORGOT_PASSWORD, succesListener, errorListener, parameters);
	}

	public void changePassword(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, CHANGE_PASSWORD, succesListener, errorListener, parameters);
	}

	public void termCoText(String tag, String language, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener) {
		// The language becomes a path segment: "en" gives BASE_API_URL +
		// "registration/term-condition/en". The request is a GET with no body.
		String url = TERM_CO + "/" + language;
		com.melvolin.esiatalk.utils.Log.d(TAG, "URL TermCo: " + url);
		addGetRequest(tag, url, succesListener, errorListener, null);
	}

	public void inviteText(String tag, String language, String dn, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener) {
		// dn comes before language in the path, so dn "x" and language "en" give BASE_API_URL +
		// "promo/invite-wording-text/x/en".
		String url = INVITE + "/" + dn + "/" + language;
		com.melvolin.esiatalk.utils.Log.d(TAG, "URL " + url);
		addGetRequest(tag, url, succesListener, errorListener, null);
	}

	public void termCoSubmit(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		// Posts to the bare term-condition path, while termCoText reads the same path with a GET
		// plus a language segment.
		addPostRequest(tag, TERM_CO, succesListener, errorListener, parameters);
	}

	public void verificationCodeSubmit(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, VERIFICATION_CODE, succesListener, errorListener, parameters);
	}

	public void EPRSubmit(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, EPR, succesListener, errorListener, parameters);
	}

	public void getCountries(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener) {
		// Countries are fetched with a GET and no parameters, whereas getCities below sends its
		// filter as a POST body.
		addGetRequest(tag, COUNTRIES, succesListener, errorListener, null);
	}

	public void getCities(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, CITIES, succesListener, errorListener, parameters);
	}

	public void requestCodeVerificationBySMS(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_VERIFICATION_CODE_SMS, succesListener, errorListener, parameters);
	}

	public void requestCodeVerificationByWA(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_VERIFICATION_CODE_WA, succesListener, errorListener, parameters);
	}

	public void requestCodeVerificationByVoiceRecorder(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_VERIFICATION_CODE_VOICE_RECORDER, succesListener, errorListener, parameters);
	}

	public void topupHistory(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_TOPUP_HISTORY, succesListener, errorListener, parameters);
	}

	public void topupSubmit(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_TOPUP_SUBMIT, succesListener, errorListener, parameters);
	}

	public void remainingQuota(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REMAINING_QUOTA, succesListener, errorListener, parameters);
	}

	public void profile(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_PROFILE, succesListener, errorListener, parameters);
	}

	public void purchaseHistory(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_PURCHASE_HISTORY, succesListener, errorListener, parameters);
	}

	public void availablePackage(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_AVAILABLE_PACKAGE, succesListener, errorListener, parameters);
	}

	public void subscribePackage(String tag, int pack, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		// The package number is appended straight to the path: pack 5005 gives BASE_API_URL +
		// "account/subscribe-package/5005".
		StringBuffer sb = new StringBuffer();
		sb.append(REQUEST_SUBSCRIBE);
		sb.append(pack);
		addPostRequest(tag, sb.toString(), succesListener, errorListener, parameters);
	}

	public void logout(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, REQUEST_LOGOUT, succesListener, errorListener, parameters);
	}

	public void setToken(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, SETTOKEN, succesListener, errorListener, parameters);
	}

	//ultility

	public void cancel(Object tag) {
		// Only works for requests queued with an equal tag, because both builders pass their tag
		// to addToRequestQueue.
		Application.getInstance().cancelPendingRequests(tag);
	}

	private void addGetRequest(String tag, String url, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener,
	                           Map<String, String> parameters) {
		// getHeaders is overridden in an anonymous subclass, so the headers are rebuilt each time
		// Volley asks for them rather than stored once.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, succesListener, errorListener) {

			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				// With version name 2.1, version code 21, Android release 9 and a release build,
				// the value reads "EsiaTalkv2.1/21/Android/VE3/9;" followed by the manufacturer,
				// ";REL".
				headers.put("User-agent", "EsiaTalkv" + Utils.getAppVersionName(Application.getInstance()) + "/" + String.valueOf(Utils.getAppVersionCode(Application.getInstance())) + "/Android/VE3/" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + ";" + Build.VERSION.CODENAME);
				return headers;
			}
		};

		// DefaultRetryPolicy takes the timeout in milliseconds, the maximum retry count and a
		// backoff multiplier. With zero retries, each GET fails after one 30-second attempt and
		// the multiplier never comes into play.
		req.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Application.getInstance().addToRequestQueue(req, tag);
	}

	private void addPostRequest(String tag, String url, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener,
	                            JSONObject params) {
		// params becomes the JSON request body, and this overload is the only one that actually
		// builds and queues a POST.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, succesListener, errorListener) {

			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("User-agent", "EsiaTalkv" + Utils.getAppVersionName(Application.getInstance()) + "/" + String.valueOf(Utils.getAppVersionCode(Application.getInstance())) + "/Android/VE3/" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + ";" + Build.VERSION.CODENAME);
				return headers;
			}
		};

		// 500 seconds, no retries
		req.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag is handed to the queue along with the request so that cancel(tag) can find it
		// later.
		Application.getInstance().addToRequestQueue(req, tag);
	}

	private void addPostRequest(String tag, String url, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener,
	                            Map<String, String> parameters) {
		// The whole conversion is inside the try, so a null map throws on keySet and is only
		// printed: no request is sent and no listener is called.
		try {
			Log.i(TAG, "POST " + url);
			JSONObject params = new JSONObject();

			// Each entry is copied one to one. With org.json, putting a null value removes the
			// key, so entries with null values are left out of the body.
			for (String key : parameters.keySet()) {
				params.put(key, parameters.get(key));
				// Only the key is logged; the value is replaced with "***", so passwords and codes
				// never reach the log.
				Log.d(TAG, key + " : ***");
			}
			// Java picks an overload by static type, so passing a JSONObject here reaches the
			// builder above rather than calling this method again.
			addPostRequest(tag, url, succesListener, errorListener, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the map as a JSON body to the SMS endpoint, like the other Map-based calls.
	 */
	public void sendSms(String tag, Response.Listener<JSONObject> succesListener, Response.ErrorListener errorListener, Map<String, String> parameters) {
		addPostRequest(tag, SENDING_SMS, succesListener, errorListener, parameters);
	}

}
