/*
 * Drives a combined sign-in and sign-up page inside a SlideView: it switches which tab layout is
 * visible and saves the chosen screen in AccountConfig. Country codes are first set from the
 * countries.txt asset and the SIM country, then fetched from the server the first time a code
 * field is tapped; the city list is fetched using cell, Wi-Fi or GPS data. Both submit buttons
 * read the form, build an ImmutableMap of form and device data, and send it through
 * RestClientController under TAG, so onBackPressed and onDestroyActivity can cancel it. Results go
 * to AccountConfig, AccountSession and PreferencesManager, while navigation and alerts go through
 * delegate. A first sign-in may require accepting terms in a dialog.
 */
package com.melvolin.esiatalk.ui.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.CityAdapter;
import com.melvolin.esiatalk.adapter.CountryAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.data.phone.PhoneFormat;
import com.melvolin.esiatalk.ui.ForgotPasswordActivity;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.signup.SignupTabLayout;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.DialogMessage;
import com.melvolin.esiatalk.widgets.SlideView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class SigninNSignupView extends SlideView implements View.OnClickListener {
  /**
   * Serves as the log tag and as the request tag passed to every RestClientController call, so
   * cancel(TAG) drops every pending request started by this view.
   */
  private String TAG = SigninNSignupView.class.getSimpleName();

  /**
   * onSignupButtonClicked fills phone, password, fullName, email and city before
   * validateSignupForm and the sign-up request read them. country instead holds the upper-cased
   * SIM country ISO set in initializeCountryCode, and it stays "" if that lookup fails.
   */
  private String country = "", city = "", phone = "", password = "", fullName = "", email = "";
  /**
   * Set from the sign-up success response and passed to the next page by onNextPressed.
   */
  private String tempUserId = "";
  /**
   * Reset to the text "NULL" whenever the matching hidden form field is left blank on submit.
   */
  private String rsId = "NULL";
  private EditText codeField, codeFieldOnSignin, phoneField;
  private Spinner countrySpinner, countrySpinnerOnSignin, citySpinner;
  /**
   * True while a sign-in request is pending. The response finally block, the error listener, and
   * the terms dialog's disagree and dismiss handlers clear it, so a second tap during a request
   * sends nothing new.
   */
  private boolean loginRequest = false;
  /**
   * Tap counters for the two form containers. Taps one to five raise the count from 0 to 5; the
   * sixth tap finds 5, fails the < 5 test and reveals the matching rs id field.
   */
  private int signin_rsid_count = 0;
  private int signup_rsid_count = 0;

  private SigninTabLayout signinTab;
  private SignupTabLayout signupTab;
  private TextView signup_login_btn;

  private CityAdapter cityAdapter;
  private CountryAdapter countryAdapter;

  /**
   * Assigned only in onRestoreInstanceState and written back out by onSaveInstanceState through
   * SavedState.
   */
  private Bundle currentParams;

  /**
   * Country code text followed by the phone with its leading zero removed. It is built on each
   * sign-up click and saved as the account phone number on success.
   */
  private String number;

  /**
   * Sorted country names from countries.txt, used to check whether the SIM lookup found a known
   * name.
   */
  private ArrayList<String> countriesArray = new ArrayList<>();
  private HashMap<String, String> countriesMap = new HashMap<>(); // country name -> code
  private HashMap<String, String> codesMap = new HashMap<>(); // code -> country name
  /**
   * Maps the second column of countries.txt to the country name. initializeCountryCode looks it up
   * with the upper-cased SIM country ISO, so a hit needs that column to match that form exactly.
   */
  private HashMap<String, String> languageMap = new HashMap<String, String>();

  public SigninNSignupView(Context context) {
    super(context);
  }

  public SigninNSignupView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SigninNSignupView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    signinTab = (SigninTabLayout) findViewById(R.id.signin_tab_layout);
    signupTab = (SignupTabLayout) findViewById(R.id.signup_tab_layout);
    signup_login_btn = (TextView) findViewById(R.id.signin_signup_btn);
    findViewById(R.id.f_pass_txt).setOnClickListener(this);
    findViewById(R.id.icon_help_number).setOnClickListener(this);
    findViewById(R.id.icon_help_password).setOnClickListener(this);
    findViewById(R.id.icon_help_city).setOnClickListener(this);
    findViewById(R.id.icon_help_login_number).setOnClickListener(this);
    findViewById(R.id.frag_login_btn).setOnClickListener(this);
    findViewById(R.id.frag_register_btn).setOnClickListener(this);
    signup_login_btn.setOnClickListener(this);

    ((EditText) findViewById(R.id.login_password_etxt)).setTransformationMethod(new PasswordTransformationMethod());
    ((EditText) findViewById(R.id.login_password_etxt)).setTypeface(Typeface.DEFAULT);

    countrySpinner = (Spinner) findViewById(R.id.country_code_select);
    countrySpinnerOnSignin = (Spinner) findViewById(R.id.country_code_signin_select);

    citySpinner = (Spinner) findViewById(R.id.city_spinner_thumb);
    // The listener returns true for every event, so the spinner never opens by itself. On
    // finger-up it either starts the city fetch, while no adapter exists yet, or opens the list
    // with performClick.
    citySpinner.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        LogManager.d(TAG, "citySpinner onTouch");
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (cityAdapter == null)
            initializeCitySpinner("");
          else {
            citySpinner.performClick();
            // Installed again on each tap once the adapter exists. It restyles the selected item
            // view and the drop icon in white, marking the field as filled.
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                view.setBackgroundResource(R.drawable.bg_text_field_shape_filled);
                TextView paddingTxtView = (TextView) view.findViewById(R.id.spinner_text);
                paddingTxtView.setTextColor(getContext().getResources().getColor(R.color.white));
                ((ImageView) findViewById(R.id.drop_icon)).setImageResource(R.drawable.select_input_white);
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView) {
              }
            });

          }
        }

        return true;
      }
    });
    // One shared instance re-hides either password field when its checkbox is cleared; a null
    // transformation shows the plain text.
    final PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
    final EditText passwordEditText = (EditText) findViewById(R.id.password_etxt);
    final EditText passwordLoginEditText = (EditText) findViewById(R.id.login_password_etxt);
    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
    passwordEditText.setTypeface(Typeface.DEFAULT);
    // A single listener serves both show-password checkboxes and tells them apart by view id; any
    // other id is ignored.
    CompoundButton.OnCheckedChangeListener showPassChangeListener = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
          case R.id.show_pass_cbox:
            if (isChecked) {
              passwordEditText.setTransformationMethod(null);
            } else {
              passwordEditText.setTransformationMethod(passwordTransformationMethod);
            }
            passwordEditText.setSelection(passwordEditText.getText().length());
            break;
          case R.id.login_show_pass_cbox:
            if (isChecked) {
              passwordLoginEditText.setTransformationMethod(null);
            } else {
              passwordLoginEditText.setTransformationMethod(passwordTransformationMethod);
            }
            // keep the cursor at the end after toggling visibility
            passwordLoginEditText.setSelection(passwordLoginEditText.getText().length());
            break;

          default:
            break;
        }

      }
    };
    ((CheckBox) findViewById(R.id.show_pass_cbox)).setOnCheckedChangeListener(showPassChangeListener);
    ((CheckBox) findViewById(R.id.login_show_pass_cbox)).setOnCheckedChangeListener(showPassChangeListener);

    // Prefills the sign-up email with the device's primary email. onSignupButtonClicked later
    // reads the field again, so edits by the user take effect.
    email = Utils.getPrimaryEmailDevice(getContext());
    ((EditText) findViewById(R.id.signup_email_etxt)).setText(email);

    // Sets codeField, codeFieldOnSignin and phoneField, which onNextPressed, both submit handlers
    // and validateSignupForm later dereference.
    initializeCountryCode();
    if (!AccountSession.isLogin())
      initializeCitySpinner("");
  }

  /**
   * Casts delegate to SigninNSignupActivity, so this view works only when hosted by that activity.
   * It hides the action bar's home and up affordance.
   */
  private void topBar() {
    ((SigninNSignupActivity) delegate).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    ((SigninNSignupActivity) delegate).getSupportActionBar().setHomeButtonEnabled(false);
  }

  @Override
  public String getHeaderName() {
    return getResources().getString(R.string.app_name);
  }

  @Override
  public void setParams(Bundle params) {
    // The params are not read; each call, including the one from onRestoreInstanceState, only
    // resets the action bar.
    topBar();
  }

  @Override
  public void onNextPressed() {
    // The phone passed to page 1 is codeField text followed by the phone stored at the last
    // sign-up click. For example, "+62" and "8123456789" give "+628123456789".
    String phoneFormat = PhoneFormat.stripExceptNumbers("" + codeField.getText() + phoneField.getText());
    Bundle params = new Bundle();
    phoneFormat = codeField.getText() + phone;
    params.putString("phone", phoneFormat);
    params.putString("tempUserId", tempUserId);
    delegate.setPage(1, true, params, true);
  }

  @Override
  public void onBackPressed() {
    // Cancels every request tagged with TAG, including sign-in, sign-up, country, city and terms
    // fetches.
    RestClientController.getInstance().cancel(TAG);
  }

  @Override
  public void onDestroyActivity() {
    super.onDestroyActivity();
    RestClientController.getInstance().cancel(TAG);
  }

  @Override
  public void onShow() {
    super.onShow();
    // Every time the page is shown, the saved registration state goes back to its initial value,
    // even if an earlier sign-in had saved another one.
    AccountConfig.saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_INIT);
  }

  /**
   * Shows the sign-up layout, sets the toggle button text and saves the matching screen state so
   * the persisted state follows the visible tab. invalidate forces a redraw.
   */
  public void onSignupTabClicked() {

    signinTab.setVisibility(GONE);
    signupTab.setVisibility(VISIBLE);
    signup_login_btn.setText(getContext().getString(R.string.dont_have_account));
    AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_SIGNUP);
    invalidate();
  }

  /**
   * Mirror of onSignupTabClicked for the sign-in layout and login screen state.
   */
  public void onSigninTabClicked() {

    signupTab.setVisibility(GONE);
    signinTab.setVisibility(VISIBLE);
    signup_login_btn.setText(getContext().getString(R.string.already_have_account));
    AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_LOGIN);
    invalidate();
  }

  /**
   * Reads the sign-in fields, strips one leading zero from the number, prefixes the selected
   * country code, checks for blanks and then sends one guarded request.
   */
  private void onSigninButtonClicked() {
    String username = ((EditText) findViewById(R.id.login_number)).getText().toString();
    String password = ((EditText) findViewById(R.id.login_password_etxt)).getText().toString();
    String ccSelected = codeFieldOnSignin.getText().toString();
    rsId = ((EditText) findViewById(R.id.signin_rs_id)).getText().toString();
    if (rsId.isEmpty())
      rsId = "NULL";

    if (username.startsWith("0")) {
      // Only one zero is removed. For example, "08123" with "+62" becomes "+628123", while
      // "008123" keeps its second zero.
      username = username.substring(1, username.length()); // remove 0
      // in front
    }

    String usernameWithCC = ccSelected + username;
    LogManager.d(TAG, "usernameWithCC: " + usernameWithCC);
    // The check runs after the zero is stripped, so a number typed as just "0" counts as blank.
    // The username is tested first, so when both fields are empty the form-blank message wins.
    if (username.trim().length() == 0 || password.trim().length() == 0) {
      int message = 0;
      if (username.trim().length() == 0)
        message = R.string.error_login_forms_blank;
      else if (password.trim().length() == 0)
        message = R.string.error_password_blank;

      delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_FORM_FIELD_EMPTY_ID, message));
      return;
    }

    // Shown before the loginRequest test. While a request is already pending no new one is sent,
    // and the pending request's callbacks hide the progress.
    delegate.needShowProgress();

    if (!loginRequest) {
      loginRequest = true;
      // Reads ecode first, then branches on emsg: "SUCCESS" logs in or opens the terms dialog,
      // ecode 90003 saves partial registration state, and any other case shows emsg as an alert.
      Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          String alertMessage = "";
          LoginEvent loginEvent = new LoginEvent().putMethod("Login");
          int code = 0;
          try {
            code = response.getInt("ecode");
            Log.d(TAG, "ecode: " + code);
            if (response.getString("emsg").equalsIgnoreCase("SUCCESS")) {
              JSONObject data = response.getJSONObject("data");
              // A SUCCESS reply without sessionid does not log in and produces the "No session id"
              // alert.
              if (!data.isNull("sessionid")) {

                String session = data.getString("sessionid");
                String mdn = data.getString("mdn");

                // The terms dialog appears unless the account is already marked agreed or this mdn
                // equals the one stored when terms were last accepted. So a repeat login of the
                // same number goes straight in.
                if (!AccountConfig.accountAgreed
                    && !mdn.equalsIgnoreCase(PreferencesManager.getString(R.string.account_temp_mdn_key, ""))) {
                  termConditionDialog((Activity) getContext(), mdn, password, session);
                } else {
                  // Same persistence as the dialog's agree button, minus the agreed flag and the
                  // stored mdn. Then CallHome starts, the account is added and this activity
                  // finishes.
                  AccountConfig.saveAccountState(1);
                  AccountConfig.saveAccountUsername(mdn);
                  AccountConfig.saveAccountPassword(password);
                  AccountSession.saveAccountSession(session);
                  AccountConfig.saveIsAccountActivated(true);
                  AccountConfig.saveIsAccountRegistered(true);

                  loginEvent.putCustomAttribute("message", response.getString("emsg"));
                  loginEvent.putSuccess(true);
                  delegate.needStartActivity(CallHome.createIntent((Activity) delegate));
                  delegate.addAccount();
                  delegate.needFinishActivity();

                }
              } else {
                alertMessage = "No session id";
                loginEvent.putCustomAttribute("message", alertMessage);
                loginEvent.putSuccess(false);
              }
            } else if (code == 30001) {
              // Handled like the generic else branch: emsg becomes the alert and the login event
              // is marked failed.
              alertMessage = response.getString("emsg");
              loginEvent.putCustomAttribute("message", alertMessage);
              loginEvent.putSuccess(false);
            } else if (code == 90003) {
              // The number with country code is saved as both phone number and username, with the
              // password, before the data fields are read. So these survive even if a later key is
              // missing.
              AccountConfig.saveAccountPhoneNumber(usernameWithCC);
              AccountConfig.saveAccountUsername(usernameWithCC);
              AccountConfig.saveAccountPassword(password);

              alertMessage = response.getString("emsg");
              JSONObject data = response.getJSONObject("data");
              int signup_state = data.getInt("signup_state");
              int curr_screen_state = data.getInt("curr_screen_state");
              AccountConfig.saveAccountId(data.getInt("temp_user_id"));

              // signup_state 0 to 3 maps to a registration state. State 2 also marks the account
              // activated and state 3 marks it registered; other values leave the saved state
              // unchanged.
              switch (signup_state) {
                case 0:
                  AccountConfig.saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_INIT);
                  break;
                case 1:
                  AccountConfig.saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_USER_TEMP);
                  break;
                case 2:
                  AccountConfig
                      .saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_USER_VERIFICATED);
                  AccountConfig.saveIsAccountActivated(true);
                  break;
                case 3:
                  AccountConfig
                      .saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_USER_ACTIVATED);
                  AccountConfig.saveIsAccountRegistered(true);
                  break;
                default:

                  break;
              }

              // curr_screen_state picks the saved screen state. Value 4 also marks activated, 5
              // marks agreed and 20 marks registered; unlisted values leave the screen state
              // unchanged.
              switch (curr_screen_state) {
                case 0:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_INVALID);
                  break;
                case 1:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_LOGIN);
                  break;
                case 2:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_SIGNUP);
                  break;
                case 3:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_INPUT_PIN);
                  break;
                case 4:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_EULA);
                  AccountConfig.saveIsAccountActivated(true);
                  break;
                case 5:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_EPR);
                  AccountConfig.saveIsAccountAgreed(true);
                  break;
                case 6:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_POPUP_PROMO);
                  break;
                case 20:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_HOME);
                  AccountConfig.saveIsAccountRegistered(true);
                  break;
                case 999:
                  AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_UPNORMAL);
                  break;
                default:
                  break;
              }

            } else {
              alertMessage = response.getString("emsg");
              loginEvent.putCustomAttribute("message", alertMessage);
              loginEvent.putSuccess(false);

            }

          } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            loginEvent.putCustomAttribute("message", e.getMessage());
            loginEvent.putSuccess(false);
            if (e.getMessage() != null)
              alertMessage = e.getMessage();
          } finally {
            // Runs on every response path: progress is hidden, loginRequest is cleared and the
            // login event is sent. An alert appears only when a message was collected, so the
            // direct-login and terms-dialog paths show none.
            delegate.needHideProgress();
            loginRequest = false;
            if (alertMessage.length() != 0) {
              // Code 90003 uses the continue-registration dialog id; every other non-empty message
              // uses the API connection error id.
              if (code == 90003) {
                delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_CONTINUE_REGISTRATION_ID, alertMessage));
              } else {
                delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID, alertMessage));
              }
            }
            Answers.getInstance().logLogin(loginEvent);
          }
        }
      };
      // Volley errors map to a message. Timeout is tested first, then no-connection and network
      // errors, then the raw message; if that is null, the alert shows an empty string.
      Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          error.printStackTrace();
          Log.d(TAG, "onSigninButtonClicked error: " + error.getMessage());
          delegate.needHideProgress();
          String messageError = "";
          if (error instanceof TimeoutError) {
            messageError = Application.getInstance().getString(R.string.error_timeout);
          } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            messageError = Application.getInstance().getString(R.string.error_no_connection);
          } else if (error.getMessage() != null) {
            messageError = error.getMessage();
          }

          loginRequest = false;
          delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID, messageError));
        }
      };

      // Element 0 and element 1 are formatted into display_size through the screen_info string
      // resource.
      int[] screenInfo = Utils.getScreenInfo((Activity) getContext());

      // Guava's ImmutableMap.Builder throws NullPointerException on a null value. A null device
      // token, CPU info or carrier therefore aborts the sign-in with loginRequest still set and
      // progress showing.
      ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String> builder()
          .put("password", password).put("username", usernameWithCC)
          .put("apns_devicetoken", Application.getInstance().getDeviceToken()).put("platform", "Android")
          .put("device_type", Build.DEVICE + "/" + Build.MODEL)
          .put(
              "client_version",
              Utils.getAppVersionName(getContext()) + "/"
                  + String.valueOf(Utils.getAppVersionCode(getContext())) + "/" + "Android")
          .put("os_version", Build.VERSION.RELEASE)
          .put("display_size", String.format(getContext().getString(R.string.screen_info), screenInfo[0], screenInfo[1]))
          .put("processor_type", Utils.getCPUInfo())
          .put("campaign_code", PreferencesManager.getString(R.string.referrer, ""))
          .put("VE_version", Constans.VE_VERSION).put("carrier", Utils.getNetworkOperatorName(getContext()));
      // The stored server name, or "rtsip.example" if none is stored, is compared
      // case-insensitively with RestClientController.PRODUCTION. A match sends push_version "1";
      // anything else sends "2".
      String server = PreferencesManager.getString(R.string.server, "rtsip.example");
      if (server.equalsIgnoreCase(RestClientController.PRODUCTION))
        builder.put("push_version", "1");
      else
        builder.put("push_version", "2");

      Map<String, String> parameters = builder.build();
      RestClientController.getInstance().signIn(TAG, success, error, parameters);
    }
  }

  /**
   * Copies the form into the instance fields, validates them, gathers cell or Wi-Fi location, then
   * sends the sign-up request. Unlike sign-in, there is no pending-request guard here.
   */
  private void onSignupButtonClicked() {
    phone = phoneField.getText().toString();
    if (phone.startsWith("0")) {
      phone = phone.substring(1, phone.length()); // remove 0
      // in front
    }

    // For example, codeField "+62" and input "08123456789" give phone "8123456789" and number
    // "+628123456789".
    number = codeField.getText() + phone;

    password = ((EditText) findViewById(R.id.password_etxt)).getText().toString();
    fullName = ((EditText) findViewById(R.id.first_last_name_etxt)).getText().toString().trim();
    email = ((EditText) findViewById(R.id.signup_email_etxt)).getText().toString();
    rsId = ((EditText) findViewById(R.id.signup_rs_id)).getText().toString();
    if (rsId.isEmpty())
      rsId = "NULL";

    // Without a selected City, city stays "" and validateSignupForm rejects the form. sel is
    // captured final so the success listener can store its cityName.
    final CityAdapter.City sel = (CityAdapter.City) citySpinner.getSelectedItem();
    city = "";
    if (sel != null)
      city = sel.id;

    // validateSignupForm shows its own alert on failure, so nothing else happens here when it
    // returns false.
    if (validateSignupForm()) {

      delegate.needShowProgress();

      Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          Log.d(TAG, "responses: " + response);

          if (response != null) {
            String alertMessage = "";
            try {

              if (response.getString("emsg").equalsIgnoreCase("SUCCESS")) {
                JSONObject data = response.getJSONObject("data");
                String id;
                // The id comes from temp_user_id when present and not null, otherwise from id. If
                // both are absent the JSON exception becomes the alert.
                if (!data.isNull("temp_user_id"))
                  id = data.getString("temp_user_id");
                else
                  id = data.getString("id");

                tempUserId = id;
                AccountConfig.saveAccountState(1);
                // Integer.valueOf throws NumberFormatException for a non-numeric id. The catch
                // below turns that into an alert, and nothing after this line is saved.
                AccountConfig.saveAccountId( Integer.valueOf( tempUserId ) );
                AccountConfig.saveAccountPhoneNumber(number);
                AccountConfig.saveAccountPassword(password);
                AccountConfig.saveAccountName(fullName);
                AccountConfig
                .saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_USER_TEMP);

                PreferencesManager.setString(R.string.city, sel.cityName);
                // Hands control to the delegate's next step once all account values are stored.
                delegate.onNextAction();
              } else {
                alertMessage = response.getString("emsg");
              }

            } catch (Exception e) {
              e.printStackTrace();
              Log.d(TAG, e.getMessage());
              if (e.getMessage() != null)
                alertMessage = e.getMessage();
            } finally {
              delegate.needHideProgress();
              if (alertMessage.length() != 0)
                delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID, alertMessage));
            }
          }
        }
      };
      Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          error.printStackTrace();
          Log.d(TAG, "onSignupButtonClicked error: " + error.getMessage());
          delegate.needHideProgress();
          // Unlike sign-in, this default stays when the Volley error has no message, so the alert
          // is never empty.
          String messageError = "Application error!";
          if (error instanceof TimeoutError) {
            messageError = Application.getInstance().getString(R.string.error_timeout);
          } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            messageError = Application.getInstance().getString(R.string.error_no_connection);
          } else if (error.getMessage() != null) {
            messageError = error.getMessage();
          }

          delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID, messageError));
        }
      };

      String language;
      // country holds the SIM ISO code, so only "ID" (case-insensitive) gives language "id"; every
      // other country, including an unknown one, gives "en".
      if (country.equalsIgnoreCase("ID")) {
        language = country.toLowerCase();
      } else {
        language = "en";
      }

      // These defaults reach the request when the device reports neither a GSM nor a CDMA cell
      // location, and also in the Wi-Fi branch.
      String cellType = "cdma";
      String cellMnc = "10623";
      String cellMcc = "510";
      int cellId = 0;
      int cellLac = 0;
      double lat = 0;
      double lon = 0;
      StringBuilder sb = new StringBuilder();

      TelephonyManager tel = (TelephonyManager) getContext()
          .getSystemService(Context.TELEPHONY_SERVICE);
      // getCellLocation is asked again for each instanceof test and again for the cast. The GSM
      // branch reads cell id and area code from the returned object.
      if (tel.getCellLocation() instanceof GsmCellLocation) {
        GsmCellLocation gsmCellLocation = (GsmCellLocation) tel.getCellLocation();
        cellType = "gsm";
        // Java's % keeps the sign. For example, 70000 % 65535 = 4465, values below 65535 pass
        // unchanged, and -1 stays -1.
        cellId = gsmCellLocation.getCid() % 65535;
        cellLac = gsmCellLocation.getLac() % 65535;
        // The operator string is split after three characters: for example, "12345" gives mcc
        // "123" and mnc "45". When it is null or empty, the defaults above remain.
        String networkOperator = tel.getNetworkOperator();
        if(networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
          cellMcc = networkOperator.substring(0,
              3);
          cellMnc = networkOperator.substring(3);
        }
      } else if (tel.getCellLocation() instanceof CdmaCellLocation) {
        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tel.getCellLocation();
        cellType = "cdma";
        cellId = cdmaCellLocation.getBaseStationId();
        cellLac = cdmaCellLocation.getNetworkId();
        String networkOperator = tel.getNetworkOperator();
        if(networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
          cellMcc = networkOperator.substring(0,
              3);
          cellMnc = networkOperator.substring(3);
        }

      } else {


        // Without a cell location, Wi-Fi BSSIDs are gathered. If getScanResults returns null, the
        // for loop throws NullPointerException and the catch uses Utils.getCurrentLocation
        // instead.
        WifiManager manager = (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);

        try {
          List<ScanResult> results = manager.getScanResults();
          // i counts from 1, so a comma goes between entries but not after the last: three results
          // give "a,b,c", and none give "".
          int i = 1;
          for(ScanResult result : results) {
            sb.append(result.BSSID);
            if(i != results.size())
              sb.append(",");
            i++;
          }
        } catch (NullPointerException ex) {
          Map<String, Double> locationMap = Utils.getCurrentLocation();
          // Latitude and longitude are copied only when both keys exist; otherwise both stay 0.
          if(locationMap.containsKey("lat") && locationMap.containsKey("long"))
          {
            lat = locationMap.get("lat");
            lon  = locationMap.get("long");
          }
        }

      }
      // country_code drops the plus sign, so "+62" is sent as "62". wifi_ap_lists is "" unless the
      // Wi-Fi branch ran. As with sign-in, any null value makes put throw.
      ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String> builder()
          .put("alt_number", number).put("password", password).put("fullname", fullName)
          .put("email", email).put("city_id", city).put("user_agent", "client@me")
          .put(
              "client_version",
              Utils.getAppVersionName(getContext()) + "/"
                  + String.valueOf(Utils.getAppVersionCode(getContext())) + "/" + "Android")
                  .put("language_code", language).put("partner_id", "5")
                  .put("apns_devicetoken", Application.getInstance().getDeviceToken())
                  .put("device_type", Build.DEVICE + "/" + Build.MODEL)
                  .put("campaign_code", PreferencesManager.getString(R.string.referrer, ""))
                  .put("os_version", Build.VERSION.RELEASE)
                  .put("country_code", codeField.getText().toString().replace("+", ""))
                  .put("cell_mnc", String.valueOf(cellMnc))
                  .put("cell_mcc", String.valueOf(cellMcc)).put("cell_type", cellType)
                  .put("cell_id", String.valueOf(cellId)).put("cell_lac", String.valueOf(cellLac))
                  .put("gps_lat", String.valueOf(lat))
                  .put("gps_long", String.valueOf(lon))
                  .put("platform", "Android")
                  .put("appstore_account", Utils.getPrimaryEmailDevice(getContext()))
                  .put("wifi_ap_lists", sb.toString()
              )
          ;

      // Same production test as sign-in, deciding push_version "1" or "2".
      String server = PreferencesManager.getString(R.string.server, "rtsip.example");
      if (server.equalsIgnoreCase(RestClientController.PRODUCTION))
        builder.put("push_version", "1");
      else
        builder.put("push_version", "2");

      Map<String, String> parameters = builder.build();

      RestClientController.getInstance().signUp(TAG, success, error, parameters);
    }
  }

  /**
   * Checks run in order, and the first failure shows one alert and returns false. Blank fields are
   * checked first, then number length, password length, spaces in the password, and a phone that
   * starts with its own country code.
   */
  private boolean validateSignupForm() {
    boolean validated = false;

    // Rebuilt from codeField and the stored phone, which already lost its leading zero.
    String number = new StringBuilder(codeField.getText()).append(phone).toString();
    if (number.trim().length() == 0 || password.trim().length() == 0 || fullName.trim().length() == 0
        || city.length() == 0 || city == null) {
      Log.d(TAG, "phone: " + number.length() + " password: " + password.length() + " fullname:" + fullName.length()
          + " city: " + city.length());
      delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_FORM_FIELD_EMPTY_ID, R.string.error_forms_blank));
    } else if (number.substring(1).length() < 9 || number.length() > 21) {
      delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_INPUT_FORMAT_ID, R.string.error_phone_format));
    } else if (password.length() < 4 || password.length() > 15) {
      delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_INPUT_FORMAT_ID, R.string.error_password_format));
    } else {
      // The space test runs on the trimmed password: "ab cd" is rejected, while " abcd " passes
      // both this and the length check.
      boolean containSpace = password.trim().indexOf(" ") != -1;
      if (containSpace)
        delegate
        .needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_INPUT_FORMAT_ID, R.string.error_password_format));
      else if (phone.startsWith(codeField.getText().toString().replace("+", ""))) // reject numbers that repeat the country code
      {
        delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_INPUT_FORMAT_ID, R.string.error_phone_format));
      } else
        validated = true;
    }

    return validated;
  }

  /**
   * Wires both country code fields to one adapter that starts empty. It then reads countries.txt,
   * finds the SIM country and prefills both code fields when that country is known.
   */
  private void initializeCountryCode() {
    Log.d(TAG, "initializeCountryCode");
    codeField = (EditText) findViewById(R.id.country_code_input);
    codeFieldOnSignin = (EditText) findViewById(R.id.country_code_signin_input);
    // Shared by both spinners, so one server fetch fills the sign-in and sign-up lists together.
    countryAdapter = new CountryAdapter(getContext(), R.layout.spinner_item, new ArrayList<CountryAdapter.Country>());
    countryAdapter.setDropDownViewResource(R.layout.spinner_item);

    countrySpinner.setAdapter(countryAdapter);
    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Adds "+" only when missing: "62" becomes "+62" and "+62" stays as it is.
        CountryAdapter.Country item = (CountryAdapter.Country) countrySpinner.getSelectedItem();
        codeField
        .setText(new StringBuilder().append(item.countryCodeNumber.startsWith("+") ? "" : "+").append(
            item.countryCodeNumber));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    codeField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
        // While the adapter is empty, the first tap fetches countries and preselects the current
        // code without its plus sign; later taps just open the list.
        if (countryAdapter.getCount() == 0)
          initializeCountryCodeSpinner(codeField.getText().toString().replace("+", ""));
        else
          countrySpinner.performClick();
      }
    });

    // dropdown signin
    countrySpinnerOnSignin.setAdapter(countryAdapter);
    countrySpinnerOnSignin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        CountryAdapter.Country item = (CountryAdapter.Country) countrySpinnerOnSignin.getSelectedItem();
        codeFieldOnSignin.setText(new StringBuilder().append(item.countryCodeNumber.startsWith("+") ? "" : "+").append(
            item.countryCodeNumber));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    codeFieldOnSignin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
        if (countryAdapter.getCount() == 0)
          initializeCountryCodeSpinner(codeFieldOnSignin.getText().toString().replace("+", ""));
        else
          countrySpinnerOnSignin.performClick();
      }
    });

    phoneField = (EditText) findViewById(R.id.m_number_etxt);

    // spinner country code
    // The reader, and the asset stream under it, close when the block ends on either path.
    try (BufferedReader buffReader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(
          "countries.txt")))) {
      String mLine;
      while ((mLine = buffReader.readLine()) != null) {
        // Each line needs at least three ";"-separated columns: code, lookup key and name. A
        // shorter line throws, the catch logs it, and reading stops. Repeated names or codes
        // overwrite earlier map entries.
        String args[] = mLine.split(";");

        countriesArray.add(0, args[2]);
        countriesMap.put(args[2], args[0]);
        codesMap.put(args[0], args[2]);
        languageMap.put(args[1], args[2]);
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage());
    }

    // Plain String order, which is case-sensitive, so the insert at index 0 above has no effect on
    // the final order.
    Collections.sort(countriesArray, new Comparator<String>() {
      @Override
      public int compare(String lhs, String rhs) {
        return lhs.compareTo(rhs);
      }
    });

    try {
      // Any exception, such as a null SIM country ISO, is logged and leaves country as "".
      TelephonyManager telManager = (TelephonyManager) Application.getInstance().getSystemService(
          Context.TELEPHONY_SERVICE);
      if (telManager != null)
        country = telManager.getSimCountryIso().toUpperCase();
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage());
    }

    Log.d(TAG, "Country " + country);

    // Both code fields are set only when the SIM ISO maps to a name that is also in
    // countriesArray. For example, a key resolving to a name with code "62" writes "+62".
    if (country != null) {
      String ctry = languageMap.get(country);
      if (ctry != null) {
        if (countriesArray.indexOf(ctry) != -1) {
          codeField.setText("+" + countriesMap.get(ctry));
          codeFieldOnSignin.setText("+" + countriesMap.get(ctry));
        }
      }
    }

  }

  /**
   * Fetches countries into the shared adapter, selects the entry for selected_code in both
   * spinners, then after 500 ms opens the spinner of whichever tab is visible.
   */
  private void initializeCountryCodeSpinner(final String selected_code) {
    delegate.needShowProgress();

    new Handler();
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          Log.d(TAG, "initializeCountryCodeSpinner" + response.toString());
          JSONArray dataArray = response.getJSONArray("data");
          for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = (JSONObject) dataArray.get(i);
            // The loop index is passed along with each item; the adapter's country map later gives
            // the position for a code.
            countryAdapter.addDataFromJSON(item, i);
          }

          countryAdapter.notifyDataSetChanged();
          delegate.needHideProgress();

          // get returns Integer, so a code with no entry unboxes null and throws. The catch then
          // only logs, so neither the selection nor the delayed open happens, though progress is
          // already hidden.
          int selection = countryAdapter.getCountryMap().get(selected_code);
          countrySpinner.setSelection(selection);
          countrySpinnerOnSignin.setSelection(selection);

          Application.getInstance().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
              // Chosen when the delayed task runs, so a tab switch within the 500 ms opens the
              // other spinner.
              if (signupTab.getVisibility() == VISIBLE)
                countrySpinner.performClick();
              else
                countrySpinnerOnSignin.performClick();
            }
          }, 500);

        } catch (Exception e) {
          e.printStackTrace();
          Log.e(TAG, e.getMessage());
          delegate.needHideProgress();
        }

      }
    };
    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Log.d(TAG, "initializeCountryCodeSpinner error");
        delegate.needHideProgress();
      }
    };

    RestClientController.getInstance().getCountries(TAG, success, error);
  }

  /**
   * Requests the cities available for the device's location. country is used only to repeat the
   * call after a timeout.
   */
  private void initializeCitySpinner(final String country) {
    final ProgressDialog progressDialog = new ProgressDialog(getContext());
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getContext().getString(R.string.please_wait));

    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          LogManager.d(TAG, response.toString());
          if(response.getInt("ecode") == 0)
          {
            Log.d(TAG, "initializeCitySpinner success");
            // Each successful fetch replaces the adapter. Once cityAdapter is non-null, taps on
            // the city spinner open it instead of fetching again.
            cityAdapter = new CityAdapter(getContext(), R.layout.spinner_item, new ArrayList<CityAdapter.City>());
            cityAdapter.setDropDownViewResource(R.layout.spinner_item);
            citySpinner.setAdapter(cityAdapter);

            JSONArray dataArray = response.getJSONArray("data");
            boolean foundDefault = false;
            int indexDefault = 0;
            for (int i = 0; i < dataArray.length(); i++) {
              JSONObject item = (JSONObject) dataArray.get(i);
              cityAdapter.addDataFromJSON(item);

              // An item marked current_location "y" is selected as it is added; with several, the
              // last one wins. Otherwise the item whose id is "1" is used, and if there is none,
              // index 0.
              if (item.getString("current_location").equalsIgnoreCase("y")) {
                citySpinner.setSelection(cityAdapter.getCount() - 1);
                foundDefault = true;
              }

              if (item.getString("id").equalsIgnoreCase("1"))
                indexDefault = i;

            }

            if(!foundDefault)
              citySpinner.setSelection(indexDefault);

            cityAdapter.notifyDataSetChanged();
          }else if (response.getInt("ecode") == 95050)
          {
            Toast.makeText(getContext(), response.getString("emsg"), Toast.LENGTH_LONG).show();
          }
        } catch (Exception e) {
          Log.e(TAG, e.getMessage());
        }finally {
          progressDialog.dismiss();
        }

      }
    };
    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "initializeCitySpinner error");
        // Only a timeout sends a new request, built from fresh location data; other errors are
        // only logged.
        if (error instanceof TimeoutError) {
          initializeCitySpinner(country);
        }
      }
    };

    // Here the defaults are empty strings, unlike the fixed values used by sign-up, so a device
    // with no cell location sends blank cell fields.
    String cellType = "";
    String cellMnc = "";
    String cellMcc = "";
    int cellId = 0;
    int cellLac = 0;
    double lat = 0;
    double lon = 0;
    StringBuilder sb = new StringBuilder();

    TelephonyManager tel = (TelephonyManager) getContext()
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (tel.getCellLocation() instanceof GsmCellLocation) {
      final GsmCellLocation gsmCellLocation = (GsmCellLocation) tel.getCellLocation();
      cellType = "gsm";
      cellId = gsmCellLocation.getCid() % 65535;
      cellLac = gsmCellLocation.getLac() % 65535;
      String networkOperator = tel.getNetworkOperator();
      if(networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
        LogManager.d(TAG, "networkOperator: " + networkOperator);
        cellMcc = networkOperator.substring(0,
            3);
        cellMnc = networkOperator.substring(3);
      }
    } else if (tel.getCellLocation() instanceof CdmaCellLocation) {
      final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tel.getCellLocation();
      cellType = "cdma";
      cellId = cdmaCellLocation.getBaseStationId();
      cellLac = cdmaCellLocation.getNetworkId();
      String networkOperator = tel.getNetworkOperator();
      if(networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
        LogManager.d(TAG, "networkOperator: " + networkOperator);
        cellMcc = networkOperator.substring(0,
            3);
        cellMnc = networkOperator.substring(3);
      }
    } else {
      final WifiManager manager = (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);

      try {
        List<ScanResult> results = manager.getScanResults();
        int i = 1;
        for(ScanResult result : results) {
          sb.append(result.BSSID);
          if(i != results.size())
            sb.append(",");
          i++;
        }
      } catch (NullPointerException ex) {
        Map<String, Double> locationMap = Utils.getCurrentLocation();
        if(locationMap.containsKey("lat") && locationMap.containsKey("long"))
        {
          lat = locationMap.get("lat");
          lon  = locationMap.get("long");
        }
      }
    }
    LogManager.d(TAG,
        "cellType: " + cellType + " cellId: " + cellId + " cellLac: " + cellLac +
            " cellMnc: " + cellMnc + " cellMcc: " + cellMcc +
            " Lat: " + lat + " Long: " + lon +
            " wifi_ap_lists: " + sb.toString());

    // Same location fields as sign-up plus only_city_available, sent with the city request.
    Map<String, String> parameters = ImmutableMap.<String, String> builder()
        .put("only_city_available", "true")
        .put("cell_type", cellType)
        .put("cell_mnc", String.valueOf(cellMnc))
        .put("cell_mcc", String.valueOf(cellMcc))
        .put("cell_id", String.valueOf(cellId)).put("cell_lac", String.valueOf(cellLac))
        .put("gps_long", String.valueOf(lon))
        .put("gps_lat", String.valueOf(lat))
        .put("wifi_ap_lists", sb.toString())
        .build();

    LogManager.d(TAG, parameters.toString());
    RestClientController.getInstance().getCities(TAG, success, error, parameters);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // currentParams may be null. SavedState writes it as a bundle after the parent state.
    final Parcelable superState = super.onSaveInstanceState();
    return new SavedState(superState, currentParams);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The cast needs the state produced by onSaveInstanceState above; setParams is called again
    // only when params were saved.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    currentParams = savedState.params;
    if (currentParams != null)
      setParams(currentParams);
  }

  @Override
  public void onClick(View v) {
    // Routes every click registered on this view: the tab toggle, help icons that show their own
    // dialog id and text, submit buttons, forgot-password, and the hidden rs id counters.
    switch (v.getId()) {
      case R.id.signin_signup_btn:
        // The toggle button flips to whichever tab is not showing.
        if (signupTab.getVisibility() == VISIBLE)
          onSigninTabClicked();
        else
          onSignupTabClicked();
        break;
      case R.id.login_btn:
        onSigninTabClicked();
        break;
      case R.id.signup_btn:
        onSignupTabClicked();
        break;
      case R.id.icon_help_number:
      {
        delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_HELP_FORM_FIELD_PHONE_ID, R.string.help_field_phone));
      }
      break;
      case R.id.icon_help_password:
      {
        delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_HELP_FORM_FIELD_PASSWORD_ID, R.string.help_field_password));
      }
      break;
      case R.id.icon_help_city:
      {
        delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_HELP_FORM_FIELD_CITY_ID, R.string.help_field_city));
      }
      break;
      case R.id.icon_help_login_number:
      {
        delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_HELP_FORM_FIELD_PHONE_ID, R.string.help_field_login_phone));
      }
      break;
      case R.id.frag_login_btn:
        onSigninButtonClicked();
        break;
      case R.id.frag_register_btn:
        onSignupButtonClicked();
        break;
      case R.id.f_pass_txt:
      {
        delegate.needStartActivity(ForgotPasswordActivity.createIntent(getContext()));
      }
      break;
      case R.id.container_signin:
        if (signin_rsid_count < 5) {
          Log.d(TAG, "Count " + signin_rsid_count);
          signin_rsid_count++;
        } else
          (findViewById(R.id.signin_rs_id_container)).setVisibility(VISIBLE);
        break;
      case R.id.container_signup:
        if (signup_rsid_count < 5) {
          Log.d(TAG, "Count " + signup_rsid_count);
          signup_rsid_count++;
        } else
          (findViewById(R.id.signup_rs_id_container)).setVisibility(VISIBLE);
        break;
      default:
        break;
    }

  }

  /**
   * Builds the terms dialog: the title gets 90% of the display width and the text area 75% of the
   * screen height. The agree button stays disabled until requestTermOfUse loads the text. Agreeing
   * stores the session; disagreeing or dismissing clears loginRequest.
   */
  private void termConditionDialog(Activity activity, final String mdn, final String password,
      final String session) {
    DialogCenter dialog = new DialogCenter(activity);
    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_toc, null);
    TextView titleText = (TextView) view.findViewById(R.id.dialog_title);
    final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_container);
    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);
    final ErrorView errorView = (ErrorView) view.findViewById(R.id.error_view);
    final TextView messageText = (TextView) view.findViewById(R.id.text_dialog);
    titleText.setText(activity.getString(R.string.ttl_terms_of_use));

    Display display = activity.getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width * .9), LinearLayout.LayoutParams.MATCH_PARENT);
    titleText.setLayoutParams(parms);
    int[] screenInfo = Utils.getScreenInfo((Activity) getContext());
    // Integer arithmetic: for a height of 1920, 25% is 480 and the scroll view gets 1440.
    int percentage = (screenInfo[1] * 25) / 100;
    scrollView.getLayoutParams().height = screenInfo[1] - percentage;

    dialog.setView(view);
    requestTermOfUse(progressBar, errorView, messageText, dialog);

    // Saves the same account data as a direct login, plus the agreed flag and this mdn, so the
    // next login with the same number skips the dialog.
    dialog.setRightButton(activity.getString(R.string.tou_agree), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AccountConfig.saveAccountState(1);
        AccountConfig.saveAccountUsername(mdn);
        AccountConfig.saveAccountPassword(password);
        AccountSession.saveAccountSession(session);
        AccountConfig.saveIsAccountActivated(true);
        AccountConfig.saveIsAccountRegistered(true);
        AccountConfig.saveIsAccountAgreed(true);
        PreferencesManager.setString(R.string.account_temp_mdn_key, mdn);
        delegate.needStartActivity(CallHome.createIntent((Activity) delegate));
        delegate.addAccount();
        delegate.needFinishActivity();
        dialog.dismiss();

      }
    });

    dialog.setLeftButton(activity.getString(R.string.tou_disagree), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Progress is hidden and loginRequest cleared, so the user can try signing in again.
        delegate.needHideProgress();
        dialog.dismiss();
        loginRequest = false;
      }
    });
    dialog.setEnableButton(false);

    dialog.show();

    // Set after show, so any later dismissal, whether by button or otherwise, clears loginRequest.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        loginRequest = false;
      }
    });

    // Retry reuses the same views and dialog, showing progress again and hiding the error view
    // before the new request.
    errorView.setOnRetryListener(new RetryListener() {
      @Override
      public void onRetry() {
        requestTermOfUse(progressBar, errorView, messageText, dialog);
      }
    });
  }

  /**
   * Shows progress and hides the error view, then fetches the terms text. On ecode 0 it fills the
   * text and enables the buttons; otherwise it shows emsg in the error view.
   */
  private void requestTermOfUse(final ProgressBar progressBar, final ErrorView errorView,
      final TextView messageText, final DialogCenter dialog) {
    progressBar.setVisibility(VISIBLE);
    errorView.setVisibility(GONE);
    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          Log.i(TAG, "Response " + response.toString());
          if (response.getInt("ecode") == 0) {
            String text = response.getString("data");
            messageText.setText(text);
            dialog.setEnableButton(true);
            progressBar.setVisibility(GONE);
            errorView.setVisibility(GONE);
          } else {
            progressBar.setVisibility(GONE);
            errorView.setErrorSubtitle(response.getString("emsg"));
            errorView.setVisibility(VISIBLE);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "getTextAPI error: " + error.getMessage());
        String messageError = "";
        if (error instanceof TimeoutError) {
          messageError = Application.getInstance().getString(R.string.error_timeout);
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
          messageError = Application.getInstance().getString(R.string.error_no_connection);
        } else if (error.getMessage() != null) {
          messageError = error.getMessage();
        }
        progressBar.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
        errorView.setErrorSubtitle(messageError);

      }
    };

    String lang;
    // Only the default language "in" maps to "id"; every other locale requests the text in "en".
    if (Locale.getDefault().getLanguage().equals("in"))
      lang = "id";
    else
      lang = "en";
    RestClientController.getInstance().termCoText(TAG, lang, success, error);
  }

  /**
   * Carries the params bundle across state saving; the bundle is written after the parent state
   * and must be read back in the same order.
   */
  protected static class SavedState extends BaseSavedState {
    public Bundle params;

    private SavedState(Parcelable superState, Bundle params) {
      super(superState);
      this.params = params;
    }

    private SavedState(Parcel in) {
      super(in);
      this.params = in.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeBundle(params);
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild SavedState from a parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
