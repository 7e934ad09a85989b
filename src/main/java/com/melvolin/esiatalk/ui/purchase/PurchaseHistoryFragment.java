/*
 * Shows the account screen: a header with the user's name, balance, account status and expiry and
 * a row per remaining package quota, above a list of past purchases. onCreateView builds the list
 * and its header, shows any cached profile and asks AccountManager for a fresh one.
 * onActivityCreated creates the adapter and the quota list, then starts requestRemainingQuota. For
 * a non-null quota response, its callback ends by calling requestHistory, so the two requests run
 * in that order and the history callback hides the spinner. Both requests carry TAG so onDestroy
 * can cancel them together.
 */
package com.melvolin.esiatalk.ui.purchase;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.PurchaseHistoryAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.service.receiver.DeviceStateReceiver;
import com.melvolin.esiatalk.ui.listener.OnRequestProfileListener;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.PackageBarView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableMap;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class PurchaseHistoryFragment extends Fragment {

    /**
     * Serves as the log tag, the analytics screen name and the Volley request tag that onDestroy
     * cancels by.
     */
    private static final String TAG = PurchaseHistoryFragment.class.getSimpleName();

    /**
     * These four ids are read only by showAlertDialog, which sends any of them to the same
     * single-button dialog.
     */
    public static final int DIALOG_SUCCESS_API_ID = 49;
    public static final int DIALOG_ERROR_RESPONSES_API_ID = 81;
    public static final int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 82;
    public static final int DIALOG_ERROR_INPUT_FORMAT_ID = 83;

	/**
	 * Matched against each quota's type ignoring case, so "voice" and "Voice" both select the call
	 * bar.
	 */
	public static String CALL_PACKAGE = "VOICE";
	public static String SMS_PACKAGE = "SMS";

    private ListView listView;

    private PurchaseHistoryAdapter adapter;

    private TextView noData;

    private LinearLayout listRemainingQuota;

    private TextView balanceValue;

    private ProgressBar loadingPurchaseHistory;

    private ErrorView errorView;

    /**
     * Holds the quotas parsed from the latest quota response. It is cleared at the start of every
     * request so a retry does not duplicate rows.
     */
    private ArrayList<RemainingQuota> remainingCollection;

    private Tracker tracker;

    private DeviceStateReceiver networkStateReceiver;

    private TextView nameText;

    /**
     * Status row in the list header, filled by displayProfile and hidden when the profile has no
     * expiry date.
     */
    private LinearLayout status_container;
    private TextView account_status;
    private TextView expr_date;

    private LinearLayout purchase_history_container;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public PurchaseHistoryFragment () {

    }

    public static PurchaseHistoryFragment newInstance () {
        return new PurchaseHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here and used on every onResume to record a screen view.
        tracker = Application.getInstance().getGaTracker();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView. The retry listener set there can only fire
        // after a request has run, and by then this list exists.
        remainingCollection = new ArrayList<>();
        // Starts empty. requestHistory appends rows through addDataFromJSON and then refreshes the
        // list.
        adapter = new PurchaseHistoryAdapter(getActivity(), new ArrayList<PurchaseHistoryAdapter.PurchaseHistory>());

        listView.setAdapter(adapter);

        requestRemainingQuota();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View purchaseLayout = inflater.inflate(
                R.layout.purchase_history_fragment, container, false);

        listView = (ListView) purchaseLayout.findViewById(R.id.history_list);
        noData = (TextView) purchaseLayout.findViewById(R.id.no_purchase_history);
        loadingPurchaseHistory = (ProgressBar) purchaseLayout.findViewById(R.id.loading);
        errorView = (ErrorView) purchaseLayout.findViewById(R.id.error_view);

        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                requestRemainingQuota();
            }
        });

        // Add Header For List
        View myAccountLayout = inflater.inflate(R.layout.my_account, null, false);

        purchase_history_container = (LinearLayout) myAccountLayout.findViewById(R.id.purchase_history_container);

        nameText = (TextView) myAccountLayout.findViewById(R.id.user_fullName);
        listRemainingQuota = (LinearLayout) myAccountLayout.findViewById(R.id.list_consumed_package);
        balanceValue = (TextView) myAccountLayout.findViewById(R.id.balance_value);

        // The header is attached here, before onActivityCreated calls setAdapter; older platform
        // ListViews only accept header views added before the adapter is set.
        listView.addHeaderView(myAccountLayout);

        status_container = (LinearLayout) myAccountLayout.findViewById(R.id.status_container);
        account_status = (TextView) myAccountLayout.findViewById(R.id.account_status);
        expr_date = (TextView) myAccountLayout.findViewById(R.id.expr_date);

        // Initial Toolbar
        topBar(purchaseLayout);
        
        // Display profile if already here
        Profile profile = AccountManager.getInstance().getProfile();
        // Fills the header from the cached profile at once, so it is not blank while the refresh
        // below is in flight.
        if (profile != null) { 
            displayProfile(profile);
        }

        // Request update Profile
        AccountManager.getInstance().requestProfile(getActivity(), new OnRequestProfileListener() {

            // Redraws the header with the fresh profile, overwriting whatever the cached copy
            // showed.
            @Override
            public void onComplete(Profile profile) {
                displayProfile(profile);
            }

            // A failed refresh is ignored, and the header keeps the cached values or stays empty.
            @Override
            public void onError(String error) {

            }
        });

        return purchaseLayout;
    }

    /**
     * Also reports the balance to AccountManager through balanceChanged, so each profile displayed
     * here updates its balance state.
     */
    private void displayProfile (Profile profile) {
        balanceValue.setText(Utils.formatCurency(getActivity(), profile.getBalance()));

        nameText.setText("Hi " + profile.getFullname());

        AccountManager.getInstance().balanceChanged(profile.getBalance());

        // A profile without an expiry date hides the whole status row instead of showing a partial
        // status.
        if (profile.getMdn_state_expiry() != null) { 
            status_container.setVisibility(View.VISIBLE);

            // The expiry string is wrapped in a date4j DateTime and formatted as full month name,
            // day and four-digit year for the current locale.
            DateTime exp = new DateTime(profile.getMdn_state_expiry());
            expr_date.setText( String.format( getString(R.string.expr_date),
                exp.format("MMMM D, YYYY", Locale.getDefault()) ) );
            
            String status = getString(R.string.active);

            // States below 5 count as active unless the expiry time is at or before now. State 5
            // or above is always expired. For example, state 3 with yesterday's expiry shows
            // "expired" and hides the date.
            if (profile.getMdn_state_id() < 5) {
                DateTime now = DateTime.now(TimeZone.getDefault());
                if (exp.lteq(now)) {
                    status = getString(R.string.expired);
                    expr_date.setVisibility(View.GONE);
                }
            } else {
                status = getString(R.string.expired);
                expr_date.setVisibility(View.GONE);
            }

            account_status.setText(String.format( 
                getString(R.string.account_status), status )
            );

            Log.i(TAG, "Display Expired date");

        } else {
            status_container.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen sends another screen-view hit.
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Volley does not deliver callbacks for cancelled requests, so pending quota or history
        // responses cannot reach views after the fragment is destroyed.
        RestClientController.getInstance().cancel(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only acts when the host is an ActionBarActivity and the layout has a toolbar. It then makes
     * the toolbar the action bar with an up button and swaps the title icon for the "my account"
     * text.
     */
    private void topBar(View v) {

        // Initial Toolbar
        if(getActivity() instanceof ActionBarActivity && 
            v.findViewById(R.id.toolbar) != null) { 
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ActionBarActivity abc = (ActionBarActivity) getActivity();
            abc.setSupportActionBar(toolbar);
            abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
            abc.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            abc.getSupportActionBar().setHomeButtonEnabled(true);
            v.findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);
            v.findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.my_account);
        }
    }

    /**
     * Called only from the quota callback's finally block. Its success or error path is what
     * finally hides the loading spinner.
     */
    private void requestHistory() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    int ecode = 0;
                    String alertMessage = "";

                    try {

                        Log.d(TAG, response.toString());

                        // A missing or null ecode is treated as 0. A non-numeric ecode makes
                        // parseInt throw, and the catch below turns its message into the error
                        // text.
                        if (!response.isNull("ecode")) {
                            ecode = Integer.parseInt(response.getString("ecode"));
                        }

                        if (ecode == 0) {

                            JSONArray dataArray = response.getJSONArray("data");

                            // An empty data array shows the "no purchase history" text instead of
                            // touching the adapter.
                            if (dataArray.length() != 0) {
                                noData.setVisibility(View.GONE);

                                for (int i=0; i < dataArray.length(); i++) {
                                    JSONObject item = (JSONObject) dataArray.get(i);
                                    adapter.addDataFromJSON(item);
                                }

                                // One notify after the loop redraws the list once instead of once
                                // per added item.
                                adapter.notifyDataSetChanged();
                            } else {
                                noData.setVisibility(View.VISIBLE);
                            }

                        } else {

                            // For a non-zero ecode, AccountManager decides whether the session
                            // still holds. If it does, the server's emsg is shown. If not, the
                            // user is logged out and no error view appears.
                            if (AccountManager.getInstance().isSessionAvailable(ecode)) {
                                alertMessage = response.getString("emsg");
                            } else {
                                AccountManager.getInstance().logout();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        Log.d(TAG, e.getMessage());

                        if (e.getMessage() != null) {
                            alertMessage = e.getMessage();
                        }

                    } finally {

                        // remove progress bar; the error listener hides it on transport failure
                        loadingPurchaseHistory.setVisibility(View.GONE);

                        // The error view appears only when some message was collected, so a
                        // successful or logout path leaves it hidden.
                        if (alertMessage.length() != 0) {
                            Log.e(TAG, alertMessage);
                            errorView.setErrorSubtitle(alertMessage);
                            errorView.setVisibility(View.VISIBLE);
                        }

                    }

                }

            }

        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Dismisses any app-level progress dialog for the activity. The fragment's own
                // spinner is hidden below.
                Application.getInstance().hideProgressDialog(getActivity());

                String messageError = "";

                // A timeout and a lost connection get fixed localized texts. Any other failure
                // shows the error's own message, or an empty subtitle if it has none.
                if ( error instanceof TimeoutError ) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if ( error instanceof NoConnectionError || error instanceof NetworkError ) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else {

                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }

                }

                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);
                loadingPurchaseHistory.setVisibility(View.GONE);

            }
        };
        
         // Guava's ImmutableMap rejects null values, so a missing username or session throws here
         // before anything is sent. The date range is sent as two empty strings.
         ImmutableMap.Builder<String,String> builder = ImmutableMap.<String, String>builder()
                .put("mdn", AccountManager.getInstance().getUsername())
                .put("session_id", AccountManager.getInstance().getSession())
                .put("from_date", "").put("until_date", "");

        Map<String, String> parameters = builder.build();

        RestClientController.getInstance().purchaseHistory(TAG, success, error, parameters);

    }

    /**
     * Hides any earlier error and quota rows and shows the spinner before sending, so a retry from
     * the ErrorView starts from a clean loading state.
     */
    private void requestRemainingQuota() {
        errorView.setVisibility(View.GONE);
        loadingPurchaseHistory.setVisibility(View.VISIBLE);
        remainingCollection.clear();
        listRemainingQuota.removeAllViews();

        // Unlike requestHistory, this callback never shows the error view. A server message is
        // only logged, and only when the ecode is not 40002.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    int ecode = 0;
                    String alertMessage = "";

                    try {

                        LogManager.d(TAG, response.toString());

                        // The explicit else keeps ecode at 0 when the field is absent, so such a
                        // response is parsed as data.
                        if (!response.isNull("ecode")) {
                            ecode = Integer.parseInt(response.getString("ecode"));
                        } else {
                            ecode = 0;
                        }

                        if (ecode == 0) {

                            JSONArray dataArray = response.getJSONArray("data");

                            for (int i=0; i < dataArray.length(); i++) {
                                JSONObject item = (JSONObject) dataArray.get(i);

                                // Each item is parsed in its own try. A missing key or a
                                // non-numeric units string such as "abc" drops just that quota,
                                // and the rest are still shown.
                                try {

                                    RemainingQuota quota = new RemainingQuota(
                                            item.getString("package_breakup_id"),
                                            item.getString("package_id"),
                                            item.getString("name"),
                                            item.getString("expiry_date"),
                                            Float.parseFloat(item.getString("initial_units")),
                                            Float.parseFloat(item.getString("units_remaining")),
                                            item.getString("type"),
                                            item.getString("to_network"),
                                            Float.parseFloat(item.getString("units_max")),
                                            item.getString("percentage")
                                    );

                                    remainingCollection.add(quota);

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    if (e.getMessage() != null) {
                                        Log.e(TAG, e.getMessage());
                                    }

                                }

                            }

                            // Rows are drawn only for ecode 0. An error ecode leaves the quota
                            // area empty because it was cleared when the request started.
                            displayRemainingQuota();

                        } else {

                            // 40002 reads emsg like the session check below, but bypasses
                            // isSessionAvailable, so that code never causes a logout.
                            if (ecode == 40002) {
                                alertMessage = response.getString("emsg");
                            } else if (AccountManager.getInstance().isSessionAvailable(ecode)) {
                                alertMessage = response.getString("emsg");
                            } else {
                                AccountManager.getInstance().logout();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Used when the exception has no message, for example a
                        // NullPointerException.
                        alertMessage = "Unknown Error!";

                        if (e.getMessage() != null) {
                            alertMessage = e.getMessage();
                        }

                    } finally {

                        if (alertMessage.length() != 0 && ecode != 40002) {
                            Log.e(TAG, alertMessage);
                        }

                        // Runs whether parsing succeeded, failed or logged the user out, so the
                        // history request always follows a non-null quota response.
                        requestHistory();
                    }

                }

            }

        };

        // A transport failure does not call requestHistory. The history loads only after the user
        // retries from the error view.
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Application.getInstance().hideProgressDialog(getActivity());

                String messageError = "Unknown Error!";

                if ( error instanceof TimeoutError ) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if ( error instanceof NoConnectionError || error instanceof NetworkError ) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else {

                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }

                }

                errorView.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(messageError);
                loadingPurchaseHistory.setVisibility(View.GONE);

            }
        };

        // Same session parameters as the history request but without a date range. A null username
        // or session also throws here.
        ImmutableMap.Builder<String,String> builder = ImmutableMap.<String, String>builder()
                .put("mdn", AccountManager.getInstance().getUsername())
                .put("session_id", AccountManager.getInstance().getSession());

        Map<String, String> parameters = builder.build();

        RestClientController.getInstance().remainingQuota(TAG, success, error, parameters);
    }

    /**
     * Builds one view_my_package row per parsed quota and appends it to the header's quota
     * container. A row shows at most one bar, because a type cannot equal both "VOICE" and "SMS".
     */
    private void displayRemainingQuota() {

        for (int i=0; i < remainingCollection.size(); i++) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.view_my_package, null, false);

            TextView textName = (TextView) view.findViewById(R.id.package_name);
            TextView textExpiry = (TextView) view.findViewById(R.id.package_expiry);
            PackageBarView packageBarCall = (PackageBarView) view.findViewById(R.id.package_bar_call);
            PackageBarView packageBarSMS = (PackageBarView) view.findViewById(R.id.package_bar_sms);

            RemainingQuota item = remainingCollection.get(i);
            textName.setText(item.name);

            DateTime expDate = new DateTime(item.expiryDate);
            // Formats as day, short month name and four-digit year, for example "Valid until 5
            // Mar, 2015" in an English locale.
            textExpiry.setText("Valid until " + expDate.format("D MMM, YYYY", Locale.getDefault()));

            // The two end colors of the bar. interpolateColor below gives colorEnd at 0% remaining
            // and colorStart at 100%.
            int colorStart = Color.parseColor("#00aa18");
            int colorEnd = Color.parseColor("#8cc63f");

            if (item.type.equalsIgnoreCase(CALL_PACKAGE)) {

                float totalUnits = 0;
                float totalRemaining = 0;

                totalUnits = item.unitsMax;
                totalRemaining = item.unitsRemaining;

                // Percentage is truncated toward zero: 1800 remaining of 6000 gives 30. A unitsMax
                // of 0 makes the float ratio NaN or infinite, and the int cast turns that into 0
                // or Integer.MAX_VALUE.
                int progress = (int) ((totalRemaining / totalUnits) * 100);

                // Both labels pass the raw units through Utils.secondToMinutes and drop the
                // fraction with an int cast.
                packageBarCall.setStartText(
                        (int)Utils.secondToMinutes(totalRemaining) + " min"
                );

                packageBarCall.setEndText(
                        (int)Utils.secondToMinutes(totalUnits) + " min"
                );

                packageBarCall.setPBProgress(progress);
                packageBarCall.setVisibility(View.VISIBLE);

                int color =
                        interpolateColor(colorEnd, colorStart, progress / 100f);

                packageBarCall.setPBColor(color);

            } else {
                // Types other than CALL_PACKAGE hide the call bar. A type matching neither
                // constant leaves a row with only the name and expiry.
                packageBarCall.setVisibility(View.GONE);
            }

            if (item.type.equalsIgnoreCase(SMS_PACKAGE)) {

                float totalUnits = 0;
                float totalRemaining = 0;

                totalUnits = item.unitsMax;
                totalRemaining = item.unitsRemaining;

                // Same ratio as the call branch, for example 40 of 100 SMS gives 40. The raw units
                // are shown without conversion.
                int progress = (int) ((totalRemaining / totalUnits) * 100);

                packageBarSMS.setStartText(
                        (int) totalRemaining + " sms"
                );

                packageBarSMS.setEndText(
                        (int) totalUnits + " sms"
                );

                packageBarSMS.setPBProgress(
                        (int) ((totalRemaining / totalUnits) * 100)
                );

                packageBarSMS.setVisibility(View.VISIBLE);

                int color =
                        interpolateColor(colorEnd, colorStart, progress / 100f);

                packageBarSMS.setPBColor(color);

            } else {
                packageBarSMS.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            // setMargins takes pixels, so the 10-pixel gap between rows changes size with screen
            // density.
            params.setMargins(0, 10, 0, 0);

            view.setLayoutParams(params);

            listRemainingQuota.addView(view);

        }

    }

    /**
     * Straight linear blend: a=10, b=20, proportion 0.3 gives 13. A proportion outside 0..1
     * extrapolates past either end.
     */
    private float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    /**
     * Blends hue, saturation and value one component at a time, writing results back into hsvb.
     * Hue moves in a straight line and does not wrap: hues 0 and 120 at 0.5 give 60. HSVToColor
     * returns an opaque color, so any alpha in the inputs is dropped.
     */
    private int interpolateColor(int a, int b, float proportion) {
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);
        for (int i = 0; i < 3; i++) {
            hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
        }
        return Color.HSVToColor(hsvb);
    }

    /**
     * Hands the dialog to Application.runOnUiThread so it can be called from any thread. Codes
     * outside the four listed do nothing.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message ) {
        Application.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (code) {

                        case DIALOG_SUCCESS_API_ID:
                        case DIALOG_ERROR_RESPONSES_API_ID:
                        case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
                        case DIALOG_ERROR_INPUT_FORMAT_ID:

                            singleButtonDialog(activity, message);

                            break;

                    }
                }

        });

    }

    /**
     * getString needs the fragment attached to an activity; called after detach, it throws
     * IllegalStateException.
     */
    private void singleButtonDialog(Activity activity, String message) {
            Application.getInstance().showSingleButtonDialog(
                activity,
                message,
                getString(R.string.close)
            );

    }

    /**
     * Holds one quota entry from the remaining-quota response. The three unit fields are parsed
     * from strings to floats by the caller. displayRemainingQuota reads only name, expiryDate,
     * type, unitsRemaining and unitsMax, and it computes its own percentage instead of using the
     * stored string.
     */
    public static class RemainingQuota {

        public String packageBreakupId;
        public String packageId;
        public String name;
        public String expiryDate;
        public float initialUnits;
        public float unitsRemaining;
        public String type;
        public String toNetwork;
        public float unitsMax;
        public String percentage;

        public RemainingQuota(String packageBreakupId,
                  String packageId,
                  String name,
                  String expiryDate,
                  float initialUnits,
                  float unitsRemaining,
                  String type,
                  String toNetwork,
                  float unitsMax,
                  String percentage) {

            this.packageBreakupId = packageBreakupId;
            this.packageId = packageId;
            this.name = name;
            this.expiryDate = expiryDate;
            this.initialUnits = initialUnits;
            this.unitsRemaining = unitsRemaining;
            this.type = type;
            this.toNetwork = toNetwork;
            this.unitsMax = unitsMax;
            this.percentage = percentage;
        }

    }

}
