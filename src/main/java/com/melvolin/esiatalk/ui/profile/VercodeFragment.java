/*
 * Runs the screen where the user types a four-digit code sent to their alternate number, submits
 * it, and can ask for a new code by SMS, WhatsApp or voice call. onViewCreated wires the four
 * digit fields so focus walks forward and a full fourth field submits the code. init then loads
 * the user and number, starts a 30-second countdown and holds a bright-screen wake lock until
 * onDestroy. While the countdown runs the resend button is disabled, and a tick under one second
 * calls stopTimer, which enables it again. Resend opens a dialog whose choices call
 * sendRequestCodeVerification, and server messages and network failures are shown through
 * showAlertDialog.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.data.phone.PhoneFormat;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.utils.Log;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the resend and submit buttons and for the two contact links.
 */
public class VercodeFragment extends Fragment
        implements View.OnClickListener {
    /**
     * Codes dispatched by showAlertDialog: this one opens the channel-choice dialog, and the other
     * two show a message with a single close button.
     */
    public static final int DIALOG_REQUEST_PIN_VERIFICATION = 32;
    public static final int DIALOG_SENDING_PIN_VERIFICATION_ID = 52;
    public static final int DIALOG_ERROR_API_CONNECTION_ID = 82;

    /**
     * Used both as the log tag and as the request tag that onDestroy cancels.
     */
    private final static String TAG = VercodeFragment.class.getSimpleName();

    /* Request Code Count via */
    public static int REQUEST_PIN_SMS_COUNTER = 0;
    public static int REQUEST_PIN_WA_COUNTER = 0;
    public static int REQUEST_PIN_IVR_COUNTER = 0;
    /**
     * Channel values passed to sendRequestCodeVerification; each picks the REST call and the
     * channel name written into the sent-to text. The static counters above are shared by every
     * instance for the life of the loaded class, and verificationCodeDialog reads them to disable
     * SMS after two counted SMS requests and voice after one.
     */
    public static final int VIA_SMS = 1;
    public static final int VIA_WA = 2;
    public static final int VIA_IVR = 3;

    private View     buttonRequestPIN;
    private Bundle   currentParams;
    private TextView sentToText;
    private TextView timeText;
    private View     panelResendSMS;
    private View     panelProcessCode;
    private View     panelTimer;

    private Timer  timeTimer;
    /**
     * Wall-clock time in milliseconds of the previous tick; each tick subtracts the gap since then
     * from time.
     */
    private double lastCurrentTime;

    private boolean requestVerCode   = false;
    /**
     * Milliseconds left on the resend countdown; startTimer resets it to 30000 under timerSync.
     */
    private int     time             = 30000; /** 30 second */

    /**
     * The four single-digit inputs, filled in onViewCreated and joined in order by getStringCode.
     */
    private EditText[] digits = new EditText[4];

    private String phone;
    private String userId;

    /**
     * Created lazily by screenON or screenOFF and kept for the fragment's life, so the release in
     * onDestroy acts on the same lock that init acquired.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /** @noinspection UnusedDeclaration*/
    @SuppressWarnings("unused")
    private WindowManager windowManager;

    public static VercodeFragment newInstance() {
        return new VercodeFragment();
    }

    /**
     * Lock object guarding the cancellation of timeTimer and the countdown values time and
     * lastCurrentTime.
     */
    private final Integer timerSync = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vercode_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // resend_sms is looked up twice: as a plain View that the countdown enables and disables,
        // and as a Button that receives clicks.
        timeText = (TextView) v.findViewById(R.id.timer);
        buttonRequestPIN = v.findViewById(R.id.resend_sms);
        panelResendSMS = v.findViewById(R.id.panel_resend_sms);
        panelProcessCode = v.findViewById(R.id.panel_process_code);
        panelTimer = v.findViewById(R.id.panel_timer);

        Button requestSMS = (Button) v.findViewById(R.id.resend_sms);
        Button processCode = (Button) v.findViewById(R.id.process_code);

        digits[0] = (EditText) v.findViewById(R.id.digit_1);
        digits[1] = (EditText) v.findViewById(R.id.digit_2);
        digits[2] = (EditText) v.findViewById(R.id.digit_3);
        digits[3] = (EditText) v.findViewById(R.id.digit_4);

        // Each watcher moves focus one field forward once its field holds text, so the code can be
        // typed without tapping each box.
        digits[0].addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                if((digits[0].length()+digits[1].length()+digits[2].length()+digits[3].length())==4){

                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }


            public void afterTextChanged(Editable s) {
                // move focus to the next digit once this one is filled
                if (digits[0].length()>0)
                    digits[1].requestFocus();
            }
        });

        digits[1].addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                if((digits[0].length()+digits[1].length()+digits[2].length()+digits[3].length())==4){

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
                if (digits[1].length()>0)
                    digits[2].requestFocus();
            }
        });

        digits[2].addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                if((digits[0].length()+digits[1].length()+digits[2].length()+digits[3].length())==4){

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
                if (digits[2].length()>0)
                    digits[3].requestFocus();
            }
        });

        digits[3].addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if((digits[0].length()+digits[1].length()+digits[2].length()+digits[3].length())==4){

                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
                // submit automatically once all four digits are entered
                if((digits[0].length()+digits[1].length()+digits[2].length()+digits[3].length())==4){
                    onProcessCodeClicked();
                }
            }
        });

        // Pressing Enter on the last field also submits and consumes the key-down event; other
        // keys return false so the field still handles them.
        digits[3].setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onProcessCodeClicked();
                    return true;
                }
                return false;
            }
        });

        requestSMS.setOnClickListener(this);
        processCode.setOnClickListener(this);

        // Both contact links are underlined so they read as links, and their taps go to onClick.
        TextView contactCall = (TextView) v.findViewById(R.id.contact);
        contactCall.setPaintFlags(contactCall.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contactCall.setOnClickListener(this);

        TextView contactEmail = (TextView) v.findViewById(R.id.contact_email);
        contactEmail.setPaintFlags(contactEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contactEmail.setOnClickListener(this);


        // Must run after the views above are found, because startTimer in init writes to
        // buttonRequestPIN and timeText.
        init(v);
    }

    /**
     * Reads the signed-in username as userId, which later requests send as the mdn parameter, and
     * the profile's alternate number, which is shown in the sent-to text labelled as SMS.
     */
    public void init(View v) {
        userId = AccountManager.getInstance().getUsername();
        phone =  AccountManager.getInstance().getProfile().getAlternate_number();

        PhoneFormat.getInstance().format(phone);

        sentToText = (TextView) v
                .findViewById(R.id.sms_sent);

        sentToText.setText(String.format(
                getString(R.string.sms_sent), phone, "SMS"));

        // Starting the countdown here keeps resend disabled for the first 30 seconds; screenON
        // then holds the screen awake until screenOFF in onDestroy.
        startTimer();
        screenON();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests are dropped, so no answer reaches this fragment once it has left its
        // activity.
        RestClientController.getInstance().cancel(TAG);

        // Cancelling the Timer stops ticks from posting UI work after destruction, and screenOFF
        // releases the wake lock taken in init.
        stopTimer();

        screenOFF();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.d(TAG, "onActivityResult");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact:
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android allows only with the CALL_PHONE permission; NEW_TASK lets the phone app
                // start in its own task.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + Uri.encode("+620000000000")));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                break;
            case R.id.resend_sms:
                onResendSMSClicked();
                break;
            case R.id.process_code:
                onProcessCodeClicked();
                break;
            case R.id.contact_email:
                // Opens a mail app addressed to support with a preset subject and an empty body.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support @me");
                intent.putExtra(Intent.EXTRA_TEXT,"");
                intent.setData(Uri.parse("mailto:support@mail.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    //region Handle Screen
    private void screenON() {
        // The lock is built once and reused; a SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full
        // brightness while the code screen is open.
        if (wakeLock == null) {
            powerManager = (PowerManager) Application.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        }

        // Acquired without a timeout, so the lock stays held until screenOFF releases it.
        wakeLock.acquire();
    }

    private void screenOFF() {
        if (wakeLock == null) {
            powerManager = (PowerManager) Application.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        }

        wakeLock.release();
    }
    //endregion

    private void onResendSMSClicked() {
        // The empty message is not used for this code; showAlertDialog only opens the
        // channel-choice dialog.
        showAlertDialog(getActivity(), DIALOG_REQUEST_PIN_VERIFICATION, "");
    }


    /**
     * Sends the joined digits, the stored session id and userId to the alternate-number
     * verification call, and runs only while requestVerCode is false. On ecode 0 the hosting
     * activity is finished; any other ecode shows the server's emsg.
     */
    private void onProcessCodeClicked() {
        if (!requestVerCode) {
            Application.getInstance().showProgressDialog(getActivity(), null);

            // A one-element array lets the anonymous listener set the code; a response that
            // cannot be read shows its error in the same dialog as a server message.
            final int[] dialog_code = new int[1];

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String alertMessage = "";
                    try {
                        Log.d(TAG, response.toString());

                        // getInt throws if ecode is missing or not numeric, which lands in the
                        // catch and shows the exception message instead.
                        if (response.getInt("ecode") == 0) {
                            getActivity().finish();
                        } else {
                            alertMessage = response.getString("emsg");
                            dialog_code[0] = DIALOG_ERROR_API_CONNECTION_ID;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog_code[0] = DIALOG_ERROR_API_CONNECTION_ID;
                        if (e.getMessage() != null) {
                            alertMessage = e.getMessage();
                        }
                    } finally {
                        // Hides the progress dialog on every path, including the finish branch,
                        // and shows a dialog only when a message was collected, so a non-zero
                        // ecode with an empty emsg shows nothing.
                        Application.getInstance().hideProgressDialog(getActivity());

                        if (alertMessage.length() != 0) {
                            showAlertDialog(getActivity(), dialog_code[0], alertMessage);
                        }
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "onProcessCodeClicked error");
                    Application.getInstance().hideProgressDialog(getActivity());
                    String messageError = "";
                    // Timeout and connection failures map to string resources and any other error
                    // to its own message; if that message is null the dialog still opens with
                    // empty text.
                    if (error instanceof TimeoutError) {
                        messageError = Application.getInstance().getString(R.string.error_timeout);
                    } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                        messageError = Application.getInstance().getString(R.string.error_no_connection);
                    } else if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }

                    showAlertDialog(getActivity(), DIALOG_ERROR_API_CONNECTION_ID, messageError);
                }
            };

            // Guava's ImmutableMap rejects null values, so building throws if userId or the code
            // is null; the session id falls back to an empty string when unset.
            ImmutableMap.Builder<String, String> builder =
                    ImmutableMap.<String, String>builder()
                            .put("regcode", getStringCode())
                            .put("session_id", PreferencesManager.getString(R.string.account_sessionid_key, ""))
                            .put("mdn", userId);
            Map<String, String> parameters = builder.build();
            RestClientController.getInstance().verificationCodeChangeAlternate(TAG, success, error, parameters);
        }
    }


    /**
     * Asks the server to send a new code over the chosen channel, passing only userId and the
     * session id. A readable answer updates the sent-to text for that channel, bumps the SMS or
     * voice counter, and when emsg is non-empty restarts the countdown and shows emsg. An answer
     * without emsg or ecode shows the exception message instead. Only via values 1 to 3 send a
     * request.
     */
    public void sendRequestCodeVerification(final int via) {
        Application.getInstance().showProgressDialog(getActivity(), null);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String alertMessage = "";
                try {
                    String message = response.getString("emsg");
                    // ecode is read as any JSON type and turned into a string only for the log;
                    // here it does not decide the outcome, unlike in onProcessCodeClicked.
                    String ecode = response.get("ecode").toString();

                    Log.d(TAG, "Request PIN via " + via + " . " + ecode + " : " + message);

                    if (via == VIA_SMS) {
                        REQUEST_PIN_SMS_COUNTER++;
                        sentToText.setText(String.format(
                                getString(R.string.sms_sent), phone, "SMS"));
                    } else if (via == VIA_WA) {
                        sentToText.setText(String.format(
                                getString(R.string.sms_sent), phone, "Whatsapp"));
                    } else if (via == VIA_IVR) {
                        sentToText.setText(String.format(
                                getString(R.string.sms_sent), phone, "Voice Call"));
                        REQUEST_PIN_IVR_COUNTER++;
                    }

                    // The countdown restarts only when the server returned a message, so an empty
                    // emsg leaves the timer and the resend button as they were.
                    if (message.length() != 0) {
                        startTimer();
                        showAlertDialog(getActivity(), DIALOG_SENDING_PIN_VERIFICATION_ID, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        alertMessage = e.getMessage();
                    }
                } finally {
                    Application.getInstance().hideProgressDialog(getActivity());

                    if (alertMessage.length() != 0) {
                        showAlertDialog(getActivity(), DIALOG_ERROR_API_CONNECTION_ID, alertMessage);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "sendRequestCodeViaSMS error");
                Application.getInstance().hideProgressDialog(getActivity());
                // The default text makes an unrecognised error with a null message still show a
                // dialog; the isEmpty check skips only an error whose own message is empty.
                String messageError = "Application Error!";

                if (error instanceof TimeoutError) {
                    messageError = "Time Out!";
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }

                if (!messageError.isEmpty()) {
                    showAlertDialog(getActivity(), DIALOG_ERROR_API_CONNECTION_ID, messageError);
                }
            }
        };

        ImmutableMap.Builder<String, String> builder;

        builder = ImmutableMap.<String, String>builder()
                .put("mdn", userId)
                .put("session_id", PreferencesManager.getString(R.string.account_sessionid_key, ""));

        Map<String, String> parameters = builder.build();

        // Each channel goes to its own REST call, tagged with TAG so onDestroy can cancel it.
        if (via == VIA_SMS) {
            RestClientController.getInstance().requestCodeAlternateSMS(TAG, success, error, parameters);
        } else if (via == VIA_WA) {
            RestClientController.getInstance().requestCodeVerificationByWA(TAG, success, error, parameters);
        } else if (via == VIA_IVR) {
            RestClientController.getInstance().requestCodeAlternateIVR(TAG, success, error, parameters);
        }
    }


    /**
     * Posts the dialog choice to the UI thread through Application, since network callbacks call
     * this method; codes other than the three constants do nothing.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case DIALOG_REQUEST_PIN_VERIFICATION:
                        verificationCodeDialog(activity);
                        break;

                    case DIALOG_SENDING_PIN_VERIFICATION_ID:
                    case DIALOG_ERROR_API_CONNECTION_ID:
                        singleButtonDialog(activity, message, getString(R.string.close));
                        break;
                }
            }
        });
    }

    private void singleButtonDialog(Activity activity, String message, String textButton) {
        Application.getInstance().showSingleButtonDialog(activity, message, textButton);
    }

    /**
     * Builds the channel-choice dialog every time it opens, so the counters are read again and a
     * channel past its limit appears disabled. Each button starts its request before dismissing
     * the dialog.
     */
    private void verificationCodeDialog(Activity activity) {
        final DialogCenter dialog = new DialogCenter(activity);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_request_pin, null);

        if (REQUEST_PIN_SMS_COUNTER >= 2) {
            view.findViewById(R.id.request_pin_sms_button).setEnabled(false);
        }

        if (REQUEST_PIN_IVR_COUNTER >= 1) {
            view.findViewById(R.id.request_pin_voice_record_button).setEnabled(false);
        }


        view.findViewById(R.id.request_pin_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequestCodeVerification(VIA_SMS);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.request_pin_wa_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequestCodeVerification(VIA_WA);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.request_pin_voice_record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequestCodeVerification(VIA_IVR);
                dialog.dismiss();
            }
        });


        Display display = activity.getWindowManager().getDefaultDisplay();

        int width = display.getWidth();

        // The content is 90% of the display width, e.g. a 1080-pixel display gives (int)(1080 *
        // 0.9) = 972, with the full height of its parent.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(width * 0.9), LinearLayout.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(param);
        // Padding is given in raw pixels, not density-independent units.
        view.setPadding(15, 15, 15, 15);

        dialog.setView(view);

        dialog.show();
    }

    //region Time Counter
    public void startTimer() {

        // Cancels any running Timer first so that only one ticks at a time, then disables resend
        // and shows 0:30.
        try {
            synchronized (timerSync) {
                if (timeTimer != null) {
                    timeTimer.cancel();
                    timeTimer = null;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        buttonRequestPIN.setSelected(false);
        buttonRequestPIN.setEnabled(false);
        timeText.setText("0:30");

        // Reset under the lock so a tick of the old Timer cannot subtract a stale gap from the new
        // start value.
        synchronized (timerSync) {
            time = 30000;
            lastCurrentTime = System.currentTimeMillis();
        }

        // Ticks every 1000 ms starting with no delay, so the first tick subtracts a gap near zero
        // and still shows 0:30.
        timeTimer = new Timer();
        timeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Held against startTimer, which resets both values from the UI thread.
                synchronized (timerSync) {
                    double currentTime = System.currentTimeMillis();
                    double diff = currentTime - lastCurrentTime;
                    // The compound assignment narrows the double result back to int. Subtracting
                    // measured time instead of counting ticks keeps the display right when a tick
                    // runs late: with time 30000 and a gap of 1003 ms, time becomes 28997.
                    time -= diff;

                    lastCurrentTime = currentTime;
                }

                Application.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (time >= 1000) {
                            // Integer division: 28997 / 1000 = 28 seconds, 28 / 60 = 0 minutes and
                            // 28 - 0 = 28, shown as 0:28; 75000 would give 1:15.
                            int minutes = (time / 1000) / 60;
                            int seconds = (time / 1000) - (minutes * 60);
                            timeText.setText(String.format("%d:%02d", minutes, seconds));
                        } else {
                            // Below one second the countdown ends on the UI thread, which
                            // re-enables resend and cancels this Timer.
                            stopTimer();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Marks resend as selected and enabled, shows 0:00 and cancels the Timer; the null check turns
     * repeated calls, such as a tick followed by onDestroy, into no-ops.
     */
    public void stopTimer() {
        buttonRequestPIN.setSelected(true);
        buttonRequestPIN.setEnabled(true);
        timeText.setText("0:00");

        try {
            synchronized (timerSync) {
                if (timeTimer != null) {
                    timeTimer.cancel();
                    timeTimer = null;
                }
            }
        } catch(Exception e) {
            if (e.getMessage().length() != 0) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    //endregion

    private String getStringCode() {
        // Concatenates the fields in order, e.g. 1, 2, 3 and 4 give 1234; an empty field just
        // makes the string shorter.
        return digits[0].getText().toString() +
                digits[1].getText().toString() +
                digits[2].getText().toString() +
                digits[3].getText().toString();
    }
}
