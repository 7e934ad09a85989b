/*
 * Shows the signed-in user's account screen: a greeting, the balance and account status from the
 * profile, and one row for each remaining voice or text package fetched from a quota endpoint.
 * Lifecycle callbacks drive it: onCreateView binds the views, onViewCreated wires retry and the
 * toolbar, onActivityCreated starts the quota request, and every onResume refreshes the profile
 * balance. A quota response fills remainingQuotas, and displayRemainingQuota then inflates one row
 * per entry; a network failure swaps the content for an ErrorView whose retry repeats the request.
 * Logout goes through a confirmation dialog and a second request. Both requests carry TAG, so
 * onDestroy can cancel them together and release the connectivity receiver.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.service.NetworkStateReceiverListener;
import com.melvolin.esiatalk.service.receiver.DeviceStateReceiver;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.listener.OnRequestProfileListener;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.PackageBarView;
import com.melvolin.esiatalk.widgets.RegularTextView;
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

public class MyAccountFragment extends Fragment implements View.OnClickListener, NetworkStateReceiverListener {

    private static final String TAG = MyAccountFragment.class.getSimpleName();


    /**
     * Plain holder for one package entry of the quota response. The numeric unit values arrive as
     * strings and are parsed with Float.parseFloat before this constructor runs, so a non-numeric
     * value never reaches it. Only name, expiryDate, type, unitsRemaining and unitsMax are read
     * when rows are drawn.
     */
    public static class RemainingQuota {
        public String packageBreakupId, packageId, name, expiryDate, type, toNetwork, percentage;
        public float initialUnits, unitsRemaining, unitsMax;

        public RemainingQuota(String packageBreakupId, String packageId, String name, String expiryDate,
                              float initialUnits, float unitsRemaining, String type, String toNetwork,
                              float unitsMax, String percentage) {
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
    //type
    public static String CALL_PACKAGE = "VOICE";
    /**
     * Compared with equalsIgnoreCase against each package's type, so "text" or "Text" also select
     * the SMS bar; CALL_PACKAGE plays the same role for the voice bar.
     */
    public static String SMS_PACKAGE = "TEXT";
    public static String WORLD_CALL_PACKAGE = "World Call";
    public static String ME_CALL = "Me Call";
    public static String ACTIVATION_BONUS = "Activation Bonus";

    /**
     * Created in onActivityCreated before the first request, appended to by the quota success
     * listener and read by displayRemainingQuota; the shown code only ever adds entries.
     */
    private ArrayList<RemainingQuota> remainingQuotas;

    /**
     * Codes that showAlertDialog switches on: the logout code opens the confirmation dialog, and
     * the other codes open a one-button dialog with the given message.
     */
    public static final int DIALOG_SUCCESS_API_ID = 49;
    public static final int DIALOG_LOGOUT_ID =  50;
    public final static int DIALOG_HELP_TEMP_NUMBER = 65;
    public final static int DIALOG_ERROR_RESPONSES_API_ID = 81;
    public final static int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 82;
    public final static int DIALOG_ERROR_INPUT_FORMAT_ID = 83;

    private LinearLayout listRemainingQuota;
    private DeviceStateReceiver networkStateReceiver;
    private Tracker tracker;

    /**
     * Header views, bound in onCreateView and written only from the profile callback in
     * requestBalanceChanged.
     */
    private  TextView balanceValue, account_status, expr_date;
    private LinearLayout status_container;
    ProgressBar loading;
    LinearLayout contentview;
    ErrorView errorView;


    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the hosting activity here and unregistered from it in
        // onDestroy, so the two calls must stay paired across these lifecycle methods; its
        // callbacks here only log.
        networkStateReceiver = new DeviceStateReceiver();
        networkStateReceiver.addListener(this);
        tracker = Application.getInstance().getGaTracker();
        getActivity().registerReceiver(networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        remainingQuotas = new ArrayList<RemainingQuota>();
        // This runs after onCreateView and onViewCreated, so loading, errorView and contentview
        // are already bound. remainingQuotas must exist before any response arrives.
        requestRemainingQuota();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every view that the request and display code touches is looked up here once, so the
        // layout must contain these ids or later calls on them throw NullPointerException.
        View v = inflater.inflate(R.layout.my_account, container, false);
        listRemainingQuota = (LinearLayout) v.findViewById(R.id.list_consumed_package);
        loading = (ProgressBar) v.findViewById(R.id.loading);
        errorView = (ErrorView) v.findViewById(R.id.error_view);
        contentview = (LinearLayout) v.findViewById(R.id.content_view);



        balanceValue = (TextView) v.findViewById(R.id.balance_value);
        status_container = (LinearLayout) v.findViewById(R.id.status_container);
        account_status = (TextView) v.findViewById(R.id.account_status);
        expr_date= (TextView) v.findViewById(R.id.expr_date);
        return v;
    }

    @Override
    public void networkAvailable() {
        LogManager.i(TAG, "networkAvailable");
    }

    @Override
    public void networkUnavailable() {
        LogManager.i(TAG, "networkUnavailable");
    }


    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The greeting is set only when AccountManager already holds a profile; otherwise the
        // layout's own text stays.
        Profile profile = AccountManager.getInstance().getProfile();
        if (profile != null) {
            ((TextView) v.findViewById(R.id.user_fullName)).setText("Hi " + profile.getFullname());
        }

        // Retry runs the full quota request again, which hides the ErrorView and shows the spinner
        // before sending.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                requestRemainingQuota();
            }
        });
        topBar(v);

    }
    /**
     * Installs the layout's toolbar as the support action bar only when the host is an
     * ActionBarActivity and the layout has a toolbar; otherwise the method does nothing. The
     * built-in title is hidden, and the custom title text replaces the title icon and shows the
     * my_account string.
     */
    private void topBar(View v) {
        if (getActivity() instanceof ActionBarActivity && v.findViewById(R.id.toolbar) != null) {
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

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is the class's simple name, so each resume sends one screen-view hit
        // under that name.
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // Runs on every resume, so returning from another screen, such as password change,
        // refreshes the balance and status.
        requestBalanceChanged();
    }

    public void requestBalanceChanged() {
        Log.i(TAG, "requestBalanceChange");
        AccountManager.getInstance().requestProfile(getActivity(), new OnRequestProfileListener() {
            @Override
            public void onComplete(Profile profile) {
                // The formatted balance goes to the header, and the raw value is handed on to
                // AccountManager.balanceChanged.
                balanceValue.setText(Utils.formatCurency(getActivity(), profile.getBalance()));
                AccountManager.getInstance().balanceChanged(profile.getBalance());
                // Without an expiry the whole status row is hidden; with one, the expiry is shown
                // using the date4j pattern "MMMM D, YYYY" in the device locale.
                if(profile.getMdn_state_expiry() != null){
                    status_container.setVisibility(View.VISIBLE);
                    DateTime exp = new DateTime(profile.getMdn_state_expiry());
                    expr_date.setText(String.format(getString(R.string.expr_date), exp.format("MMMM D, YYYY", Locale.getDefault())));
                    String status = getString(R.string.active);
                    // A state id below 4 reads active unless the expiry is at or before now in the
                    // default time zone, and any state id of 4 or more reads expired regardless of
                    // date. Example: state 2 with an expiry yesterday gives expired, state 2
                    // expiring next month gives active, and state 5 gives expired.
                    if(profile.getMdn_state_id() < 4){
                        if(exp.lteq(DateTime.now(TimeZone.getDefault()))){
                            status = getString(R.string.expired);
                        }
                    }else{
                        status = getString(R.string.expired);

                    }

                    account_status.setText(String.format(getString(R.string.account_status), status));
                }else{
                    status_container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both requestRemainingQuota and logoutRequest send under TAG, so this one call covers
        // both. The listener is removed before the receiver is unregistered from the same activity
        // it was registered on in onCreate.
        RestClientController.getInstance().cancel(TAG);
        networkStateReceiver.removeListener(this);
        getActivity().unregisterReceiver(networkStateReceiver);



    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View view) {
        // Only the change_password and logout_account ids act. Logout passes an empty message
        // because the logout dialog builds its own text.
        switch(view.getId()){
            case R.id.change_password:
                startActivity(ChangePasswordActivity.createIntent(getActivity()));
                break;
            case R.id.logout_account:
                showAlertDialog(getActivity(), DIALOG_LOGOUT_ID, "");
                break;

        }

    }
    /**
     * Turns the spinner on and hides the error and content views before sending; each response
     * path later hides the spinner again.
     */
    private void requestRemainingQuota(){

        loading.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        contentview.setVisibility(View.GONE);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if(response != null){
                    String alertMessage = "";
                    int ecode = 0;
                    try {
                        LogManager.d(TAG, response.toString());
                        // ecode arrives as a string and is parsed, and a missing or JSON-null
                        // ecode counts as 0, which means success. A non-numeric ecode throws
                        // NumberFormatException into the outer catch.
                        if(!response.isNull("ecode")){
                            ecode = Integer.parseInt(response.getString("ecode"));
                        }else{
                            ecode = 0;
                        }
                        if(ecode == 0) {
                            JSONArray dataArray = response.getJSONArray("data");
                            // Each item is parsed in its own try, so one item with a missing key
                            // or a non-numeric unit value is logged and skipped while the rest
                            // still display.
                            for(int i = 0; i < dataArray.length(); i++){
                                JSONObject item = (JSONObject) dataArray.get(i);
                                try {
                                    remainingQuotas.add(new RemainingQuota(item.getString("package_breakup_id"), item.getString("package_id"),
                                            item.getString("name"), item.getString("expiry_date"), Float.parseFloat(item.getString("initial_units")),
                                            Float.parseFloat(item.getString("units_remaining")), item.getString("type"), item.getString("to_network"),
                                            Float.parseFloat(item.getString("units_max")), item.getString("percentage")));
                                }catch (Exception e){
                                    Log.e(TAG, e.getMessage());
                                }

                            }
                            displayRemainingQuota();
                        } else if(ecode == 40002){
                            alertMessage = response.getString("emsg");
                            loading.setVisibility(View.GONE);
                            contentview.setVisibility(View.VISIBLE);

                        }else if(ecode == 94007 || ecode == 95003 || ecode == 95005){
                            // The account or its session is gone: logout ends it and opens the
                            // sign-in screen once.
                            AccountManager.getInstance().logout();
                        }else {
                            // Every other nonzero ecode keeps the user signed in and shows emsg.
                            alertMessage = response.getString("emsg");

                        }
                    } catch (Exception e) {
                        // Any exception in parsing becomes the alert text: its message when it has
                        // one, else "Unknown Error!".
                        e.printStackTrace();
                        alertMessage = "Unknown Error!";
                        if (e.getMessage() != null) {
                            alertMessage = e.getMessage();
                        }
                    } finally {
                        loading.setVisibility(View.GONE);
                        // A dialog appears only when a message was collected and the code is not
                        // 40002. The logout codes leave alertMessage empty, so no dialog follows
                        // the logout.
                        if (alertMessage.length() != 0 && ecode != 40002) {
                            Log.e(TAG, alertMessage);
                            showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, alertMessage);
                        }
                    }
                }

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Application.getInstance().hideProgressDialog(getActivity());
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else {
                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }
                }
                loading.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(messageError);

            }


        };
        // Guava's ImmutableMap.Builder rejects null values with NullPointerException, so a missing
        // username or session fails here, before any request is sent.
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put("mdn", AccountManager.getInstance().getUsername())
                .put("session_id", AccountManager.getInstance().getSession());
        Map<String, String> parameters = builder.build();
        RestClientController.getInstance().remainingQuota(TAG, success, error, parameters);
    }

    /**
     * Builds one row per stored entry. Each row is inflated without a parent, then given
     * match-parent width, wrap-content height and a 10 px top margin before it is added to the
     * list.
     */
    private void displayRemainingQuota(){
        loading.setVisibility(View.GONE);
        contentview.setVisibility(View.VISIBLE);

        for(int i = 0; i<remainingQuotas.size(); i++){
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_my_package, null, false);
            TextView textName = (TextView) view.findViewById(R.id.package_name);
            TextView textExpiry = (TextView) view.findViewById(R.id.package_expiry);
            PackageBarView packageBarCall = (PackageBarView) view.findViewById(R.id.package_bar_call);
            PackageBarView packageBarSMS = (PackageBarView) view.findViewById(R.id.package_bar_sms);
            RemainingQuota item = remainingQuotas.get(i);
            textName.setText(item.name);
            DateTime expDate = new DateTime(item.expiryDate);
            // The expiry string is parsed by date4j and shown as "Valid until " followed by the
            // pattern "D MMM, YYYY" in the device locale.
            textExpiry.setText("Valid until " + expDate.format("D MMM, YYYY", Locale.getDefault()));

            int colorStartV = Color.parseColor("#00aa18");
            int colorEndV = Color.parseColor("#8cc63f");

            // The voice bar's percentage is remaining over max, truncated to a whole number.
            // Example: remaining 1500 and max 6000 give 0.25, so perc is 25. Both labels pass
            // their values through Utils.secondToMinutes and truncate the result to int.
            if(item.type.equalsIgnoreCase(CALL_PACKAGE)){
                float max = item.unitsMax;
                float remaining = item.unitsRemaining;
                int perc = (int) ((remaining/max) * 100);
                packageBarCall.setStartText((int)Utils.secondToMinutes(remaining) + " min");
                packageBarCall.setEndText((int)Utils.secondToMinutes(max) + " min");
                packageBarCall.setPBProgress(perc);
                packageBarCall.setVisibility(View.VISIBLE);
                // The bar color is blended from colorEndV at 0 percent toward colorStartV at 100
                // percent, so perc 25 gives a color a quarter of the way along.
                int color = interpolateColor(colorEndV, colorStartV, perc / 100f);
                packageBarCall.setPBColor(color);
            }else{

                packageBarCall.setVisibility(View.GONE);
            }
            // An entry whose type matches neither constant hides both bars and shows only its name
            // and expiry. The text bar uses raw units truncated to int: remaining 37.0 of 100.0
            // shows "37 sms", "100 sms" and progress 37.
            if(item.type.equalsIgnoreCase(SMS_PACKAGE)){
                float max = item.unitsMax;
                float remaining = item.unitsRemaining;
                int perc = (int)((remaining/max) * 100);
                packageBarSMS.setStartText((int)remaining + " sms");
                packageBarSMS.setEndText((int)max + " sms");
                packageBarSMS.setPBProgress((int)((remaining/max) * 100));
                packageBarSMS.setVisibility(View.VISIBLE);
                int color = interpolateColor(colorEndV, colorStartV, perc / 100f);
                packageBarSMS.setPBColor(color);
            }else{

                packageBarSMS.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 10, 0, 0);

            view.setLayoutParams(params);
            listRemainingQuota.addView(view);
        }


    }
    /**
     * Linear blend: proportion 0 returns a and 1 returns b. Example: a 10, b 30 and proportion
     * 0.25 give 10 + 20 × 0.25 = 15.
     */
    private float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }
    /**
     * Hue, saturation and value are each blended separately, with the results written back into
     * hsvb. Hue is blended as a plain number, so it moves between the two endpoint hues without
     * wrapping around 360. Color.HSVToColor with no alpha argument returns a fully opaque color.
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
    public void showAlertDialog(final Activity activity, final int code,
                                final String message) {

        // The dialog is built inside a Runnable handed to Application.runOnUiThread. The message
        // is ignored for the logout code, and unknown codes do nothing.
        Application.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (code) {
                    case DIALOG_ERROR_RESPONSES_API_ID:
                    case DIALOG_SUCCESS_API_ID:
                    case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
                    case DIALOG_ERROR_INPUT_FORMAT_ID:
                    case DIALOG_HELP_TEMP_NUMBER:

                        singleButtonDialog(activity, message);
                        break;

                    case  DIALOG_LOGOUT_ID:
                        logoutDialog(activity);
                        break;
                    default:
                        break;
                }
            }
        });

    }
    private void singleButtonDialog(Activity activity, String message){

        Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
    }

    /**
     * The confirmation text is centered and sized to 90 percent of the display width, so a 1080 px
     * display gives 972 px. "Yes" starts logoutRequest and then dismisses the dialog; "No" only
     * dismisses it.
     */
    private void logoutDialog(Activity activity){
        DialogCenter dialog = new DialogCenter(activity);
        RegularTextView textView = new RegularTextView(activity);
        textView.setText(R.string.popup_logout);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding (15, 15, 15, 15);
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width*0.9), LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(parms);
        dialog.setView(textView);
        dialog.setLeftButton("Yes", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
             logoutRequest();
             dialog.dismiss();
         }
        });
        dialog.setRightButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        dialog.show();

    }
    private void logoutRequest(){
        // The progress dialog shown here is hidden in the success listener's finally block and
        // first thing in the error listener.
        Application.getInstance().showProgressDialog(getActivity(), null);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    String alertMessage = "";
                    try {
                        Log.d(TAG, response.toString());
                        // Unlike the quota response, ecode here is read with getInt, so a missing
                        // ecode throws JSONException into the catch. Codes 0 and 95003 both end in
                        // AccountManager.logout, and any other code shows emsg.
                        int ecode = response.getInt("ecode");
                        if(ecode == 0 || ecode == 95003){
                            AccountManager.getInstance().logout();
                        }else{
                            alertMessage = response.getString("emsg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogManager.d(this, e.getMessage());
                        // When the exception carries no message, alertMessage stays empty and no
                        // dialog appears.
                        if(e.getMessage() != null) alertMessage =  e.getMessage();

                    } finally {
                        Application.getInstance().hideProgressDialog(getActivity());
                        if(alertMessage.length() != 0){
                            showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, alertMessage);
                        }

                    }
                }


            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Application.getInstance().hideProgressDialog(getActivity());
                error.printStackTrace();
                String messageError = "";
                // Uses the same timeout and connection mapping as the quota request. Here
                // messageError starts empty, so a failure with no message opens the dialog with
                // empty text.
                if ( error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if ( error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else {
                    if(error.getMessage() != null){
                        messageError = error.getMessage();
                    }
                }
                showAlertDialog(getActivity(), DIALOG_ERROR_RESPONSES_API_ID, messageError);
            }


        };

        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put("mdn", AccountManager.getInstance().getUsername())
                .put("session_id", AccountManager.getInstance().getSession());
        Map<String, String> parameters = builder.build();
        RestClientController.getInstance().logout(TAG, success, error, parameters);
    }


}
