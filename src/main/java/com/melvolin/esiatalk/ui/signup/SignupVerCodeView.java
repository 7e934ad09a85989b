/*
 * Handles the PIN step: it submits the typed code, asks the server to resend the code by one of
 * three channels, and fills the field from an incoming SMS. Each request carries the temp user id
 * and phone from setParams and is tagged TAG, which onBackPressed and onDestroyActivity use to
 * cancel it. The static successListener and errorListener are shared with the other sign-up pages.
 * They hide the progress that the caller showed, and they turn a non-zero ecode, a parse failure
 * or a network error into an error alert. A verified code stores the verified registration state
 * and the activated flag before the delegate moves on.
 */
package com.melvolin.esiatalk.ui.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.widgets.DialogMessage;
import com.melvolin.esiatalk.widgets.SlideView;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sign-up page 1: the PIN sent to the new number. The PIN can be requested again by SMS,
 * WhatsApp or voice call, and an incoming SMS holding it fills the field.
 */
public class SignupVerCodeView extends SlideView implements View.OnClickListener {
	private static final String TAG = SignupVerCodeView.class.getSimpleName();

	/**
	 * These are the values sendRequestCodeVerification accepts for via; any other value sends no
	 * request.
	 */
	public static final int VIA_SMS = 1;
	public static final int VIA_WA = 2;
	public static final int VIA_IVR = 3;

	private String phone = "";
	private String tempUserId = "";
	private EditText codeField;
	private TextView sentToText;

	/**
	 * Registered when the page is inflated and unregistered by the activity's onDestroy.
	 */
	public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each message in the broadcast is scanned in turn, and the first run of four to six
			// digits in each one fills the field. A later message therefore replaces an earlier
			// message's code. A longer run yields its first six digits, so "1234567" gives
			// "123456".
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				Matcher matcher = Pattern.compile("\\d{4,6}").matcher(sms.getMessageBody());
				if (matcher.find() && codeField != null) {
					codeField.setText(matcher.group());
				}
			}
		}
	};

	public SignupVerCodeView(Context context) {
		super(context);
	}

	public SignupVerCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignupVerCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		codeField = (EditText) findViewById(R.id.signup_vercode_etxt);
		sentToText = (TextView) findViewById(R.id.sms_sent);
		findViewById(R.id.process_code).setOnClickListener(this);
		findViewById(R.id.resend_sms).setOnClickListener(this);
		findViewById(R.id.contact).setOnClickListener(this);
		// Only SMS_RECEIVED broadcasts are delivered to smsReceiver, and it is registered again
		// each time this view is inflated.
		getContext().registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}

	@Override
	public String getHeaderName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public void setParams(Bundle params) {
		if (params != null) {
			phone = params.getString("phone", "");
			tempUserId = params.getString("tempUserId", "");
		}
		// The field is cleared whenever params arrive, so a code typed for an earlier number is
		// not submitted. The label starts as SMS until a resend through another channel changes
		// it.
		codeField.setText("");
		sentToText.setText(String.format(getContext().getString(R.string.sms_sent), phone, "SMS"));
	}

	@Override
	public void onShow() {
		super.onShow();
		AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_INPUT_PIN);
	}

	@Override
	public void onNextPressed() {
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("tempUserId", tempUserId);
		// Page 2 receives the same two values under the same keys that this page reads.
		delegate.setPage(2, true, params, true);
	}

	@Override
	public void onBackPressed() {
		// Back only cancels this page's pending requests; it does not hide a progress that is
		// showing.
		RestClientController.getInstance().cancel(TAG);
	}

	@Override
	public void onDestroyActivity() {
		super.onDestroyActivity();
		RestClientController.getInstance().cancel(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.process_code:
				onProcessCodeClicked();
				break;
			case R.id.resend_sms:
				delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_REQUEST_PIN_VERIFICATION, ""));
				break;
			case R.id.contact:
				delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_CALLING_CONTACT_ID, R.string.contact_us));
				break;
			default:
				break;
		}
	}

	private void onProcessCodeClicked() {
		String code = codeField.getText().toString().trim();
		// Only an empty code is rejected here; its length and digits are left for the server to
		// check.
		if (code.length() == 0) {
			delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_FORM_FIELD_EMPTY_ID, R.string.error_form_blank));
			return;
		}
		delegate.needShowProgress();

		Response.Listener<JSONObject> success = successListener(delegate, new Runnable() {
			@Override
			public void run() {
				// Runs only on ecode 0. The registration state and activated flag are saved before
				// onNextAction moves the pager.
				AccountConfig.saveRegistrationState(AccountConfig.RegistrationState.REGISTRATION_STATE_USER_VERIFICATED);
				AccountConfig.saveIsAccountActivated(true);
				delegate.onNextAction();
			}
		});

		Map<String, String> parameters = ImmutableMap.<String, String>builder()
				.put("temp_user_id", tempUserId)
				.put("mdn", phone)
				.put("regcode", code)
				.build();
		RestClientController.getInstance().verificationCodeSubmit(TAG, success, errorListener(delegate, TAG), parameters);
	}

	/**
	 * via is VIA_SMS, VIA_WA or VIA_IVR; each answered request is counted for the request dialog.
	 */
	public void sendRequestCodeVerification(final int via) {
		delegate.needShowProgress();

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String alertMessage = "";
				// The dialog id starts as the error alert and becomes the sending-PIN dialog only
				// when ecode is 0.
				int code = SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID;
				try {
					String message = response.getString("emsg");
					// The counter and label change as soon as emsg is read, even when ecode is
					// non-zero, so a rejected request is still counted. A reply without emsg
					// throws first and counts nothing.
					if (via == VIA_SMS) {
						SigninNSignupActivity.REQUEST_PIN_SMS_COUNTER++;
						sentToText.setText(String.format(getContext().getString(R.string.sms_sent), phone, "SMS"));
					} else if (via == VIA_WA) {
						SigninNSignupActivity.REQUEST_PIN_WA_COUNTER++;
						sentToText.setText(String.format(getContext().getString(R.string.sms_sent), phone, "Whatsapp"));
					} else if (via == VIA_IVR) {
						SigninNSignupActivity.REQUEST_PIN_IVR_COUNTER++;
						sentToText.setText(String.format(getContext().getString(R.string.sms_sent), phone, "Voice Call"));
					}
					if (response.getInt("ecode") == 0)
						code = SigninNSignupActivity.DIALOG_SENDING_PIN_VERIFICATION_ID;
					alertMessage = message;
				} catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage() != null)
						alertMessage = e.getMessage();
				} finally {
					delegate.needHideProgress();
					// An empty emsg, or an exception without a message, leaves alertMessage empty
					// and shows no dialog. The progress is hidden in every case.
					if (alertMessage.length() != 0)
						delegate.needShowAlert(new DialogMessage(code, alertMessage));
				}
			}
		};

		Map<String, String> parameters = ImmutableMap.<String, String>builder()
				.put("temp_user_id", tempUserId)
				.put("mdn", phone)
				.build();
		// Each channel calls a different client method with the same two parameters and the same
		// listeners.
		if (via == VIA_SMS) {
			RestClientController.getInstance().requestCodeVerificationBySMS(TAG, success, errorListener(delegate, TAG), parameters);
		} else if (via == VIA_WA) {
			RestClientController.getInstance().requestCodeVerificationByWA(TAG, success, errorListener(delegate, TAG), parameters);
		} else if (via == VIA_IVR) {
			RestClientController.getInstance().requestCodeVerificationByVoiceRecorder(TAG, success, errorListener(delegate, TAG), parameters);
		}
	}

	/**
	 * The answer of a sign-up page's request: ecode 0 runs onSuccess, any other ecode shows the
	 * server's message. The progress is hidden either way.
	 */
	static Response.Listener<JSONObject> successListener(final SlideView.SlideViewDelegate delegate, final Runnable onSuccess) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String alertMessage = "";
				try {
					if (response.getInt("ecode") == 0) {
						// onSuccess runs inside the try. An exception it throws is therefore shown
						// as an alert with its message, in the same way as a missing ecode key.
						onSuccess.run();
					} else {
						alertMessage = response.getString("emsg");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage() != null)
						alertMessage = e.getMessage();
				} finally {
					// Because hiding happens in finally, any page change started by onSuccess has
					// already run before the progress goes away.
					delegate.needHideProgress();
					if (alertMessage.length() != 0)
						delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_API_CONNECTION_ID, alertMessage));
				}
			}
		};
	}

	/**
	 * The error answer of every sign-up page's requests: hides the progress and shows why.
	 */
	static Response.ErrorListener errorListener(final SlideView.SlideViewDelegate delegate, final String tag) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(tag, "request error: " + error.getMessage());
				delegate.needHideProgress();
				// The fixed text is used only when the error is neither a timeout nor a connection
				// failure and carries no message of its own; otherwise Volley's message is shown.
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
	}
}
