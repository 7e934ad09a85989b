/*
 * Collects the four registration fields and checks that none is blank after trimming. It posts
 * them with the temp user id and number that setParams received. The reply goes through
 * SignupVerCodeView's shared success and error listeners: ecode 0 shows the registration-success
 * dialog, and anything else shows an error alert. The skip button only raises a dialog and sends
 * no request. onShow records the EPR screen state, and the request is tagged TAG so that it is
 * cancelled when the activity is destroyed.
 */
package com.melvolin.esiatalk.ui.signup;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.DialogMessage;
import com.melvolin.esiatalk.widgets.SlideView;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up page 3: the registration (EPR) form. Submitting it, or skipping it after the warning
 * (dialog 54), ends in the registration-complete dialog (55), whose Start now signs in.
 */
public class SignupRegisterView extends SlideView implements View.OnClickListener {
	/**
	 * This is the tag of the page's request, which is what lets onDestroyActivity cancel it.
	 */
	private static final String TAG = SignupRegisterView.class.getSimpleName();

	/**
	 * Both start empty and keep that value when setParams gets null params, so the request then
	 * sends empty strings for them.
	 */
	private String phone = "";
	private String tempUserId = "";
	private EditText nameField, emailField, addressField, idNumberField;

	public SignupRegisterView(Context context) {
		super(context);
	}

	public SignupRegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignupRegisterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameField = (EditText) findViewById(R.id.epr_name_etxt);
		emailField = (EditText) findViewById(R.id.epr_email_etxt);
		addressField = (EditText) findViewById(R.id.epr_address_etxt);
		idNumberField = (EditText) findViewById(R.id.epr_id_number_etxt);
		findViewById(R.id.epr_submit_btn).setOnClickListener(this);
		findViewById(R.id.epr_skip_btn).setOnClickListener(this);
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
		// Name and email are filled in again on every call, even with null params, which
		// overwrites whatever the user typed there before.
		nameField.setText(AccountConfig.accountName);
		emailField.setText(Utils.getPrimaryEmailDevice(getContext()));
	}

	@Override
	public void onShow() {
		super.onShow();
		AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_EPR);
	}

	@Override
	public void onDestroyActivity() {
		super.onDestroyActivity();
		RestClientController.getInstance().cancel(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.epr_submit_btn:
				onSubmitClicked();
				break;
			case R.id.epr_skip_btn:
				delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_SKIP_EPR_ID, ""));
				break;
			default:
				break;
		}
	}

	private void onSubmitClicked() {
		String name = nameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		String address = addressField.getText().toString().trim();
		String idNumber = idNumberField.getText().toString().trim();
		// Each field is checked after trimming, so a field holding only spaces counts as blank and
		// no request is sent.
		if (name.length() == 0 || email.length() == 0 || address.length() == 0 || idNumber.length() == 0) {
			delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_ERROR_FORM_FIELD_EMPTY_ID, R.string.error_forms_blank));
			return;
		}
		// The shared listeners hide this progress on success, on a non-zero ecode and on a network
		// error alike.
		delegate.needShowProgress();

		Response.Listener<JSONObject> success = SignupVerCodeView.successListener(delegate, new Runnable() {
			@Override
			public void run() {
				// Runs only when the server answers with ecode 0; otherwise the shared listener
				// shows the server's emsg instead.
				delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_SUCCESS_REGISTRATION, ""));
			}
		});
		// ImmutableMap's builder throws on a null value. Every value here is non-null: the field
		// texts come from toString, and phone and tempUserId start as empty strings and are read
		// from the Bundle with an empty default.
		Map<String, String> parameters = ImmutableMap.<String, String>builder()
				.put("temp_user_id", tempUserId)
				.put("mdn", phone)
				.put("fullname", name)
				.put("email", email)
				.put("address", address)
				.put("id_number", idNumber)
				.build();
		RestClientController.getInstance().EPRSubmit(TAG, success, SignupVerCodeView.errorListener(delegate, TAG), parameters);
	}
}
