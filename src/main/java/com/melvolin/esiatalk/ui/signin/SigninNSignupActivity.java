/*
 * Runs sign-in and the multi-step sign-up flow on one screen, which holds four stacked slide
 * pages, one visible at a time: the sign-in/sign-up form, the verification code page, the terms
 * page and the register page. Each time the activity resumes, update() sets this activity as every
 * page's delegate, shows the page at currentViewNum, and then routes by stored state. A saved
 * session opens CallHome. Otherwise the registration flags in AccountConfig pick the page. The
 * pages call back through the delegate methods to switch pages with a slide animation, show alerts
 * and progress, or start activities. showAlertDialog turns DialogMessage codes into specific
 * dialogs, and the success dialog's button runs doLogin, which posts a sign-in request and opens
 * CallHome when a session id comes back.
 */
package com.melvolin.esiatalk.ui.signin;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.ui.signup.SignupTermCoView;
import com.melvolin.esiatalk.ui.signup.SignupVerCodeView;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.DialogMessage;
import com.melvolin.esiatalk.widgets.RegularTextView;
import com.melvolin.esiatalk.widgets.SlideView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONObject;

public class SigninNSignupActivity extends ManagedActivity implements SlideView.SlideViewDelegate {

    /**
     * Serves as the log tag and as the request tag passed to RestClientController.signIn in
     * doLogin.
     */
    private static final String TAG = SigninNSignupActivity.class.getSimpleName();

    /***
     * Counting for feature send pin method
     */
    public static int REQUEST_PIN_SMS_COUNTER = 0;
    /**
     * These counters are static, so they keep their values across instances of this activity for
     * the life of the process. verificationCodeDialog reads the SMS and voice counters to disable
     * their buttons, and this class never changes any of them.
     */
    public static int REQUEST_PIN_WA_COUNTER = 0;
    public static int REQUEST_PIN_IVR_COUNTER = 0;

    private Context context;
    /**
     * Page slots indexed 0 to 3 in the order onCreate binds them. setPage, update and the back
     * handling all refer to pages by these indices.
     */
    private SlideView[] views = new SlideView[4];
    /**
     * Index of the visible page. It is saved in onSaveInstanceState and restored in onCreate under
     * the key "currentViewNum".
     */
    private int currentViewNum = 0;

    private SignupVerCodeView verCode;
    private SignupTermCoView termCo;

    AsyncTask<Void, Void, Void> registerTask;

    //Dialog
    public static final int DIALOG_REQUEST_PIN_VERIFICATION = 32;

    /**
     * Dialog codes that showAlertDialog matches against DialogMessage.code. They must stay
     * distinct, because two equal values would be duplicate case labels and fail to compile. The
     * chained values below work out to 52, 53, 54 and 55.
     */
    public static final int DIALOG_HELP_FORM_FIELD_PHONE_ID = 49;
    public static final int DIALOG_HELP_FORM_FIELD_PASSWORD_ID = 50;
    public static final int DIALOG_HELP_FORM_FIELD_CITY_ID = 51;
    public static final int DIALOG_SENDING_PIN_VERIFICATION_ID = DIALOG_HELP_FORM_FIELD_CITY_ID + 1;
    public static final int DIALOG_CALLING_CONTACT_ID = DIALOG_SENDING_PIN_VERIFICATION_ID + 1;
    public static final int DIALOG_SKIP_EPR_ID = DIALOG_CALLING_CONTACT_ID + 1;
    public static final int DIALOG_SUCCESS_REGISTRATION = DIALOG_SKIP_EPR_ID + 1;

    /**
     * Error codes 81 to 83. The two continue codes that follow chain on from these to 84 and 85.
     */
    public static final int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 81;
    public static final int DIALOG_ERROR_API_CONNECTION_ID = 82;
    public static final int DIALOG_ERROR_INPUT_FORMAT_ID = 83;

    public static final int DIALOG_CONTINUE_REGISTRATION_ID = DIALOG_ERROR_INPUT_FORMAT_ID + 1;
    public static final int DIALOG_CONTINUE_AGREE_ID = DIALOG_CONTINUE_REGISTRATION_ID + 1;

    /**
     * Schedules the app's launch intent with AlarmManager at the current wall-clock time plus
     * delay milliseconds, then ends the process with System.exit(2) so the alarm starts a fresh
     * process. A delay of 0 is raised to 1 ms. The options menu passes 1000, so the app relaunches
     * about one second after the exit. RTC alarms do not wake a sleeping device, so the relaunch
     * waits until the device is awake.
     */
    public static void restart(Context context, int delay) {
        if (delay == 0) {
            delay = 1;
        }
        Log.e("", "restarting app");
        Intent restartIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT with request code 0 reuses any matching pending intent and replaces
        // its extras with those of restartIntent.
        PendingIntent intent = PendingIntent.getActivity(
                context, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);
        System.exit(2);
    }

    /**
     * The intent carries no extras, so onCreate does not switch the first page to its sign-in tab.
     */
    public static Intent createIntent(Context context) {
        return new ActivityIntentBuilder<>(context, SigninNSignupActivity.class).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // When the activity is already finishing, no layout is set and every views slot stays
        // null. The null checks in update, onBackPressed and onDestroy rely on this.
        if (!isFinishing()) {
            setContentView(R.layout.signin_and_signup_activity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            topBar();

            // The binding order fixes the page numbers: 0 is the form, 1 verification, 2 terms and
            // 3 register.
            views[0] = (SlideView) findViewById(R.id.signin_and_signup_view);
            views[1] = (SlideView) findViewById(R.id.signup_vercode_view);
            views[2] = (SlideView) findViewById(R.id.signup_termco_view);
            views[3] = (SlideView) findViewById(R.id.signup_register_view);
            // These casts require the layout to declare those page subclasses. verCode is used by
            // the PIN channel dialog and termCo by the agree dialog.
            verCode = (SignupVerCodeView) views[1];
            termCo = (SignupTermCoView) views[2];

            // Only the index is restored here. onResume calls update(), which applies the matching
            // visibility.
            if (savedInstanceState != null) {
                currentViewNum = savedInstanceState.getInt("currentViewNum", 0);
            }

            Bundle bundle = getIntent().getExtras();
            // The extra is keyed by the toggle_login string resource. When it is true, the first
            // page switches to its sign-in tab. Any exception, such as a ClassCastException if
            // views[0] is another SlideView type, is printed and the activity opens anyway.
            if (bundle != null && bundle.getBoolean(getString(R.string.toggle_login))) {
                try {
                    SigninNSignupView signupView = (SigninNSignupView) views[0];
                    signupView.onSigninTabClicked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides the title and the home/up affordance. onBackPressed calls it again after returning
     * from the verification page to page 0.
     */
    private void topBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Toggles the checked state of whichever item was selected before the switch below acts on
        // it.
        if (item.isChecked())
            item.setChecked(false);
        else
            item.setChecked(true);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Each environment item stores its server id under the server preference and then
            // restarts the process after 1000 ms. doLogin later reads the same preference to
            // choose push_version.
            case R.id.development:
                PreferencesManager.setString(R.string.server, RestClientController.DEVELOPMENT);
                restart(this, 1000);
                break;
            case R.id.staging:
                PreferencesManager.setString(R.string.server, RestClientController.STAGING);
                restart(this, 1000);
                break;
            case R.id.production:
                PreferencesManager.setString(R.string.server, RestClientController.PRODUCTION);
                restart(this, 1000);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the Application's current activity every time it returns to
        // the foreground.
        Application.getInstance().setCurrentActivity(this);
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SignupVerCodeView verCodeView = (SignupVerCodeView) views[1];
        // Null when the activity was already finishing in onCreate and bound no views; the page
        // registers its receiver when it is inflated.
        if (verCodeView != null)
            unregisterReceiver(verCodeView.smsReceiver);
    }

    private void update() {
        // Reassigns the delegate and visibility on every call, so only the page at currentViewNum
        // is shown. Null slots, which occur when onCreate bound no views, are skipped.
        for (int index = 0; index < views.length; index ++) {
            SlideView v = views[index];
            if (v != null) {
                v.delegate = this;
                v.setVisibility(currentViewNum == index ? View.VISIBLE : View.GONE);
            }
        }
        //Check session id
        String accountSession = PreferencesManager.getString(R.string.account_sessionid_key, "");
        // Both the session id and the username must be non-empty for the user to count as signed
        // in. This branch starts CallHome, adds the account and finishes, but it does not return,
        // so the AccountConfig check below still runs.
        String accountUsername = PreferencesManager.getString(R.string.account_username_key, "");
        if (!accountSession.equalsIgnoreCase("") && !accountUsername.equalsIgnoreCase("")) {
            needStartActivity(CallHome.createIntent(SigninNSignupActivity.this));
            addAccount();
            needFinishActivity();
        }

        // A non-zero accountId means a registration is in progress. The params bundle passes the
        // id as a string under tempUserId, along with the phone number. The pages are chosen as
        // follows: not activated goes to page 1; activated and registered goes to CallHome;
        // activated and agreed goes to page 3; activated alone goes to page 2. For example,
        // accountId 57, activated true, registered false and agreed false gives setPage(2) with
        // tempUserId "57". The back flag makes the page slide in from the left.
        if (AccountConfig.accountId != 0) {
            Bundle param = new Bundle();
            param.putString("tempUserId", String.valueOf(AccountConfig.accountId));
            param.putString("phone", AccountConfig.accountPhoneNumber);
            if (AccountConfig.accountActivated) {
                if (AccountConfig.accountRegistered) {
                    needStartActivity(CallHome.createIntent(SigninNSignupActivity.this));
                    addAccount();
                    needFinishActivity();
                }
                else if (AccountConfig.accountAgreed) {
                    setPage(3, true, param, true);
                } else {
                    setPage(2, true, param, true);
                }
            } else {
                setPage(1, true, param, true);
            }
        }
    }

    @Override
    public void onNextAction() {
        // Forwards the toolbar's next action to whichever page is currently visible.
        views[currentViewNum].onNextPressed();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "currentViewNum " + currentViewNum);
        // On the first page, every bound page gets onDestroyActivity before the default back
        // behavior runs. On page 1 the flow resets to the first page. On pages 2 and 3 nothing is
        // done.
        if (currentViewNum == 0) {
                for (SlideView v : views) {
                    if (v != null) {
                        v.onDestroyActivity();
                    }
                }
                super.onBackPressed();

        } else if (currentViewNum == 1) {
            // Switches pages without animation. update() then hides page 1 and shows page 0.
            currentViewNum = 0;
            // The registration state and account id are cleared before update() runs, so its
            // accountId check sees 0 and does not send the user straight back to page 1.
            AccountConfig.saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_INIT);
            AccountConfig.saveAccountId(0);
            update();
            topBar();
        }
    }

    /**
     * Shows plain text with a single close button through the Application's shared dialog helper.
     */
    public void showAlertDialog(Activity activity, String message) {
        Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
    }



    @Override
    public void needShowAlert(String message) {
       // A null message is ignored, so pages may pass an absent text without a check.
       if(message != null) {
           showAlertDialog(this, message);
       }
    }

    @Override
    public void needShowAlert(DialogMessage message) {
        // Routes coded messages to the code-based overload below. Null messages are ignored here
        // as well.
        if(message != null) {
            showAlertDialog(this, message);
        }
    }

    @Override
    public void needShowProgress() {
        // In doLogin this is paired with needHideProgress, which runs in both the success and the
        // error listener.
        Application.getInstance().showProgressDialog(SigninNSignupActivity.this, getResources().getString(R.string.loading));
    }

    @Override
    public void needHideProgress() {
        Application.getInstance().hideProgressDialog(SigninNSignupActivity.this);
    }

    @Override
    public void setPage(int page, boolean animated, Bundle params, boolean back) {
        // On API 14 and above, the old and new pages slide across over 300 ms, moving by one
        // screen width. For example, with a width of 1080 and back false, the new page starts at x
        // = 1080 and moves to 0 while the old page moves to -1080. With back true the directions
        // are mirrored.
        if (Build.VERSION.SDK_INT > 13) {
            Point displaySize = new Point();
            Display defDisplay = getWindowManager().getDefaultDisplay();
            defDisplay.getSize(displaySize);

            final SlideView outView = views[currentViewNum];
            final SlideView newView = views[page];
            // The index is updated before the animations start, so a second setPage during an
            // animation treats the new page as the one leaving.
            currentViewNum = page;

            // Params and onShow reach the new page before it becomes visible. Callers may pass
            // null params, as the cancel dialog does.
            newView.setParams(params);
            newView.onShow();

            // Places the new page one screen width off to the side it will enter from.
            newView.setX(back ? -displaySize.x : displaySize.x);
            outView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once its slide ends, the outgoing page is hidden and its x is reset, so it
                    // sits in place if it is later shown by update() without animation.
                    outView.setVisibility(View.GONE);
                    outView.setX(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(300).translationX(back ? displaySize.x : -displaySize.x).start();
            newView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Visibility is set only when the slide begins. Until then the page stays
                    // GONE, as update() left it.
                    newView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(300).translationX(0).start();
        } else {
            // Without animation the swap is immediate. Here onShow runs after the page becomes
            // visible rather than before.
            views[currentViewNum].setVisibility(View.GONE);
            currentViewNum = page;
            views[page].setParams(params);
            views[page].setVisibility(View.VISIBLE);
            views[page].onShow();
        }
    }

    @Override
    public void needFinishActivity() {
        finish();
    }


    @Override
    public void addAccount() {
        // Adds an account of Constans.ACCOUNT_TYPE through the app's own AccountManager singleton,
        // passing null as the third argument.
        com.melvolin.esiatalk.data.account.AccountManager.getInstance().addAccount(this, Constans.ACCOUNT_TYPE, null);
    }

    @Override
    public void needStartActivity(Intent intent) {
        // setFlags replaces any flags the caller had set with NEW_TASK and CLEAR_TOP. Every caller
        // in this class finishes this activity right after.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void showAlertDialog(Activity activity, DialogMessage message) {
        // The dialog work is posted through the Application's runOnUiThread, so pages may report
        // from any thread. Codes that match no case are dropped without a dialog.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(message.code) {
                    case DIALOG_HELP_FORM_FIELD_PHONE_ID:
                    case DIALOG_HELP_FORM_FIELD_PASSWORD_ID:
                    case DIALOG_HELP_FORM_FIELD_CITY_ID:
                    case DIALOG_SENDING_PIN_VERIFICATION_ID:
                    case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
                    // These six codes show only the message text with a close button. The
                    // input-format error below uses the continue label instead.
                    case DIALOG_ERROR_API_CONNECTION_ID: {
                        singleButtonDialog(activity, message, getString(R.string.close));
                        break;
                    }
                    // The PIN channel chooser ignores the message text. The success dialog below
                    // ignores it too.
                    case DIALOG_REQUEST_PIN_VERIFICATION: {
                        verificationCodeDialog(activity);
                        break;
                    }
                    case DIALOG_CALLING_CONTACT_ID:  {
                        callingContactDialog(activity, message.message);
                        break;
                    }
                    case DIALOG_SKIP_EPR_ID: {
                        skipEPRDialog(activity, message.message);
                        break;
                    }
                    case DIALOG_SUCCESS_REGISTRATION: {
                        registrationCompleteDialog(activity);
                        break;
                    }
                    case DIALOG_CONTINUE_REGISTRATION_ID: {
                        continueRegistrationDialog(activity, message.message, getString(R.string.continue_register));
                        break;
                    }
                    case DIALOG_ERROR_INPUT_FORMAT_ID: {
                        singleButtonDialog(activity, message, getString(R.string.continue_lbl));
                        break;
                    }
                    // This is the only code here whose dialog also uses message.title.
                    case DIALOG_CONTINUE_AGREE_ID: {
                        continueAgreeDialog(activity, message.title, message.message, getString(R.string.lbl_register_now));
                        break;
                    }
                    default:
                        break;
                }

            }
        });

    }

    /**************************************DIALOG BOX******************************************************************************************************/

    private void continueAgreeDialog(Activity activity, String title, String message, String textButton) {
        // Reuses the checkbox dialog layout with its renewal panel hidden. The button dismisses
        // the dialog and then calls termCo.doNext() to advance from the terms page.
        final DialogCenter dialog = new DialogCenter(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_checkbox, null);
        TextView titleText = (TextView)view.findViewById(R.id.dialog_title);
        TextView messageText = (TextView)view.findViewById(R.id.text_dialog);
        view.findViewById(R.id.panel_renewal).setVisibility(View.GONE);
        titleText.setText(title);
        messageText.setText(message);

        dialog.setView(view);
        dialog.setSingleButton(textButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                termCo.doNext();
            }
        });
        dialog.show();
    }

    /**
     * The text is sized to 90% of the display width, so a 1080 px display gives 972 px. The button
     * reruns update(), which routes the user by the current AccountConfig state.
     */
    private void continueRegistrationDialog(Activity activity, String message, String textButton) {
        final DialogCenter dialog = new DialogCenter(activity);

        RegularTextView textView = new RegularTextView(activity);
        textView.setText(message);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(15,15,15,15);

        Display display =activity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width*0.9), LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(parms);

        dialog.setView(textView);
        dialog.setSingleButton(textButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Log.d(TAG, "Continue Registration");
                dialog.dismiss();
                update();
            }
        });
        dialog.show();
    }

    private void singleButtonDialog(Activity activity, DialogMessage message, String textButton)
    {
        // Only the message text is shown. The title of the DialogMessage is not used.
        Application.getInstance().showSingleButtonDialog(activity, message.message, textButton);
    }

    /**
     * Offers two support channels under the given text. The left button dials the support number
     * with ACTION_CALL, which places the call directly and needs the CALL_PHONE permission. The
     * right button opens a mail composer with a fixed subject.
     */
    private void callingContactDialog(Activity activity, String message) {
        final DialogCenter dialog = new DialogCenter(activity);

        RegularTextView textView = new RegularTextView(activity);
        textView.setText(message);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(15,15,15,15);

        Display display =activity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width*0.9), LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(parms);

        dialog.setView(textView);
        dialog.setLeftButton("Phone Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData( Uri.parse( "tel:" + Uri.encode("02155501000") ) );
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                dialog.dismiss();
            }
        });
        dialog.setRightButton("Send Email", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support @me");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setData(Uri.parse("mailto:support@helpdesk.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets the user choose how the next PIN is sent. SMS is disabled once REQUEST_PIN_SMS_COUNTER
     * reaches 2, and voice once REQUEST_PIN_IVR_COUNTER reaches 1. WhatsApp stays enabled. A
     * disabled button does not fire its click listener, so the request is never sent for it.
     */
    private void verificationCodeDialog(final Activity activity) {
        final DialogCenter dialog = new DialogCenter(activity);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_request_pin, null);

        if (REQUEST_PIN_SMS_COUNTER >= 2) {
            view.findViewById(R.id.request_pin_sms_button).setEnabled(false);
        }
        if (REQUEST_PIN_IVR_COUNTER >= 1) {
            view.findViewById(R.id.request_pin_voice_record_button).setEnabled(false);
        }

        // 1 = SMS, 2 = WhatsApp, 3 = voice call
        view.findViewById(R.id.request_pin_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button hands its channel constant to the verification page, which sends the
                // request, and then closes the chooser.
                verCode.sendRequestCodeVerification(SignupVerCodeView.VIA_SMS);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.request_pin_wa_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verCode.sendRequestCodeVerification(SignupVerCodeView.VIA_WA);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.request_pin_voice_record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verCode.sendRequestCodeVerification(SignupVerCodeView.VIA_IVR);
                dialog.dismiss();
            }
        });

        // The chooser is sized to 90% of the display width with 15 px padding, the same as the
        // other custom dialogs.
        Display display =activity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width*0.9), LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(parms);
        view.setPadding(15,15,15,15);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Warns before the step is skipped, using text from the layout. Yes opens the registration
     * success dialog, and No only closes the warning.
     */
    private void skipEPRDialog(final Activity activity, String message) {
        final DialogCenter dialog = new DialogCenter(activity);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_not_fill_epr_warning, null);

        dialog.setView(view);
        dialog.setLeftButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                registrationCompleteDialog(activity);
                dialog.dismiss();
            }
        });
        dialog.setRightButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before leaving sign-up. Yes slides forward to page 0 with no params.
     */
    private void cancelSignupDialog(Activity activity, String message) {
        final DialogCenter dialog = new DialogCenter(activity);

        RegularTextView textView = new RegularTextView(activity);
        textView.setText(message);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_on_white_light));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(15,15,15,15);

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(parms);

        dialog.setView(textView);
        dialog.setLeftButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                setPage(0, true, null, false);
                dialog.dismiss();
            }
        });
        dialog.setRightButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void registrationCompleteDialog(Activity activity) {
        final DialogCenter dialog = new DialogCenter(activity);
        // The dialog cannot be cancelled, so the user must press the start button, and that button
        // always leads to doLogin.
        dialog.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_reg_sucess, null);
        TextView text = (TextView)view.findViewById(R.id.reg_line_2);
        // Shows the phone number being registered, read from AccountConfig.
        text.setText(AccountConfig.accountPhoneNumber);
        Display display =activity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int) (width*0.9), LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(parms);
        view.setPadding(15,15,15,15);

        dialog.setView(view);
        dialog.setSingleButton(getString(R.string.start_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                doLogin();
            }
        });
        dialog.show();
    }

    /**********************End Dialog*************************************************************/


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one onCreate reads when it restores the page.
        outState.putInt("currentViewNum", currentViewNum);
    }

    /**
     * Signs in with the phone number and password held in AccountConfig. The success listener
     * checks emsg. Only SUCCESS with a non-null data.sessionid saves the session and opens
     * CallHome. Any other result becomes an alert, and every outcome is logged to Answers.
     */
    private void doLogin() {
        Log.i(TAG, "doLogin");
        needShowProgress();
        final LoginEvent loginEvent = new LoginEvent().putMethod("Login");
        String username = AccountConfig.accountPhoneNumber;
        String password = AccountConfig.accountPassword;

        Response.Listener<JSONObject> signInSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String alertMessage = "";
                try {
                    // The response carries the session id, so only the status is logged
                    Log.d(TAG, response.optString("emsg"));
                    // getString throws a JSONException when emsg is missing. The catch below then
                    // shows that exception's message.
                    String resultCode = response.getString("emsg");

                    if (resultCode.equalsIgnoreCase("SUCCESS")) {
                        JSONObject account = response.getJSONObject("data");
                        // isNull is true when the key is absent or holds JSON null, and both cases
                        // lead to the "No session id" alert.
                        if (!account.isNull("sessionid")) {
                            String sessionId = account.getString("sessionid");
                            String mobileNumber = account.getString("mdn");

                            // The username and session are saved, and the activated and registered
                            // flags set, before CallHome starts. When update() runs again, it
                            // treats the user as signed in.
                            AccountConfig.saveAccountUsername(mobileNumber);
                            AccountSession.saveAccountSession(sessionId);

                            AccountConfig.saveIsAccountActivated(true);
                            AccountConfig.saveIsAccountRegistered(true);

                            addAccount();

                            loginEvent.putCustomAttribute("message", response.getString("emsg"));
                            loginEvent.putSuccess(true);

                            needStartActivity(CallHome.createIntent(SigninNSignupActivity.this));
                            needFinishActivity();
                        }
                        else {
                            alertMessage = "No session id";
                            loginEvent.putSuccess(false);
                        }
                    }
                    else {
                        // The server's status text is shown as is. For example, emsg "INVALID"
                        // shows an alert reading "INVALID".
                        alertMessage = response.getString("emsg");
                        loginEvent.putCustomAttribute("message", alertMessage);
                        loginEvent.putSuccess(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                    // Falls back to the previous text when the exception has no message. If that
                    // text is empty, no alert appears.
                    alertMessage = e.getMessage()!=null?e.getMessage():alertMessage;
                    loginEvent.putCustomAttribute("message", alertMessage);
                    loginEvent.putSuccess(false);
                } finally {
                    // The finally block always hides the progress dialog and logs the event. The
                    // alert appears only when alertMessage is non-empty.
                    needHideProgress();
                    if(alertMessage.length()!=0) {
                        needShowAlert(new DialogMessage(DIALOG_ERROR_API_CONNECTION_ID, alertMessage));
                    }
                    Answers.getInstance().logLogin(loginEvent);
                }
            }
        };

        Response.ErrorListener signInCallFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d(TAG, "OnSignipButtonClicked error: " + error.getMessage());
                needHideProgress();

                String message = "";
                // A timeout is checked first. NoConnectionError is a subclass of NetworkError in
                // Volley, so both share the no-connection text.
                if (error instanceof TimeoutError) {
                    message = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    message = Application.getInstance().getString(R.string.error_no_connection);
                } else {
                    // For other errors the alert may be empty, because needShowAlert rejects only
                    // null.
                    message = error.getMessage()!=null?error.getMessage():message;
                }
                needShowAlert(new DialogMessage(DIALOG_ERROR_API_CONNECTION_ID, message));
            }
        };

        //Build Params
        int[] screenInfo = Utils.getScreenInfo(SigninNSignupActivity.this);
        // Guava's ImmutableMap builder throws NullPointerException on a null value, so the
        // password, the username and each helper result must be non-null. build() also rejects
        // duplicate keys.
        ImmutableMap.Builder<String, String> params = ImmutableMap.<String, String>builder()
                .put("password", password)
                .put("username", username)
                .put("apns_devicetoken", PreferencesManager.getString(R.string.registration_id, ""))
                .put("platform", "Android")
                .put("device_type", Build.DEVICE + "/" + Build.MODEL)
                .put("client_version", Utils.getAppVersionName(SigninNSignupActivity.this) + "/" + String.valueOf(Utils.getAppVersionCode(SigninNSignupActivity.this)) + "/Android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("display_size", String.format(getString(R.string.screen_info), screenInfo[0], screenInfo[1]))
                .put("processor_type", Utils.getCPUInfo())
                .put("VE_version", Constans.VE_VERSION)
                .put("carrier", Utils.getNetworkOperatorName(SigninNSignupActivity.this));

        // Reads the environment chosen in the options menu, falling back to the server_default
        // resource. Production sends push_version "1" and every other environment sends "2".
        String environmentId = PreferencesManager.getString(
                R.string.server,
                Application.getInstance().getString(R.string.server_default)
        );
        if (environmentId.equalsIgnoreCase(RestClientController.PRODUCTION)){
            params.put("push_version", "1");
        } else {
            params.put("push_version", "2");
        }

        // The map is built only after push_version is added, then passed to signIn with TAG and
        // the two listeners.
        Map<String, String> postParam = params.build();
        //Execute Request
        RestClientController.getInstance().signIn(TAG, signInSuccess, signInCallFailure, postParam);
    }

}
