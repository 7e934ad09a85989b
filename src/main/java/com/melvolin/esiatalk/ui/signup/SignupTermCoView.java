/*
 * Loads the terms text each time the page is shown, and keeps the agree button disabled until the
 * server answers with ecode 0. Tapping agree only raises a confirmation dialog. doNext then posts
 * the agreement with the temp user id and number from setParams, and on success it stores the
 * agreed flag and advances through the delegate. onNextPressed passes the same two values on to
 * page 3. Both requests are tagged TAG, so onDestroyActivity cancels whichever is still pending.
 */
package com.melvolin.esiatalk.ui.signup;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.widgets.DialogMessage;
import com.melvolin.esiatalk.widgets.SlideView;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up page 2: the terms of use. Agree asks for confirmation (dialog 85), whose button calls
 * doNext to record the agreement and go on to the register page.
 */
public class SignupTermCoView extends SlideView implements View.OnClickListener {
	private static final String TAG = SignupTermCoView.class.getSimpleName();

	private String phone = "";
	private String tempUserId = "";
	private TextView termText;
	private View agreeButton;

	public SignupTermCoView(Context context) {
		super(context);
	}

	public SignupTermCoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignupTermCoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		termText = (TextView) findViewById(R.id.termco_text);
		agreeButton = findViewById(R.id.termco_agree_btn);
		agreeButton.setOnClickListener(this);
	}

	@Override
	public String getHeaderName() {
		return getResources().getString(R.string.ttl_terms_of_use);
	}

	@Override
	public void setParams(Bundle params) {
		// With null params the previous values, or the empty defaults, are kept and later sent as
		// they are.
		if (params != null) {
			phone = params.getString("phone", "");
			tempUserId = params.getString("tempUserId", "");
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		// The terms are fetched again on every show, not only the first time, so returning to this
		// page refreshes the text.
		AccountConfig.saveScreenState(AccountConfig.ScreenState.SCREEN_STATE_EULA);
		requestTermOfUse();
	}

	@Override
	public void onNextPressed() {
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("tempUserId", tempUserId);
		// Page 3 receives the phone and temp user id under the same keys that this page reads in
		// setParams.
		delegate.setPage(3, true, params, true);
	}

	@Override
	public void onDestroyActivity() {
		super.onDestroyActivity();
		RestClientController.getInstance().cancel(TAG);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.termco_agree_btn) {
			delegate.needShowAlert(new DialogMessage(SigninNSignupActivity.DIALOG_CONTINUE_AGREE_ID,
					getContext().getString(R.string.ttl_terms_of_use),
					getContext().getString(R.string.signup_agree_confirm)));
		}
	}

	private void requestTermOfUse() {
		// The button is disabled before each fetch, so agreeing stays impossible until the terms
		// have loaded. It remains disabled after a non-zero ecode, a parse failure or a network
		// error.
		agreeButton.setEnabled(false);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only ecode 0 shows the terms and enables agree; any other code puts the
					// server's emsg where the terms would be. A missing key throws into the catch,
					// which only prints the trace and leaves the button disabled.
					if (response.getInt("ecode") == 0) {
						termText.setText(response.getString("data"));
						agreeButton.setEnabled(true);
					} else {
						termText.setText(response.getString("emsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Java reports Indonesian as the old code "in", which is sent as "id"; every other
		// language gets the English terms.
		String lang = Locale.getDefault().getLanguage().equals("in") ? "id" : "en";
		RestClientController.getInstance().termCoText(TAG, lang, success, SignupVerCodeView.errorListener(delegate, TAG));
	}

	/**
	 * Records the agreement with the server, then moves to the register page.
	 */
	public void doNext() {
		// The shared listeners hide this progress, whether the server accepts the agreement or
		// not.
		delegate.needShowProgress();
		Response.Listener<JSONObject> success = SignupVerCodeView.successListener(delegate, new Runnable() {
			@Override
			public void run() {
				// The agreed flag is saved before onNextAction changes the page, and it is never
				// saved when the server answers with a non-zero ecode.
				AccountConfig.saveIsAccountAgreed(true);
				delegate.onNextAction();
			}
		});
		Map<String, String> parameters = ImmutableMap.<String, String>builder()
				.put("temp_user_id", tempUserId)
				.put("mdn", phone)
				.put("agree", "Y")
				.build();
		RestClientController.getInstance().termCoSubmit(TAG, success, SignupVerCodeView.errorListener(delegate, TAG), parameters);
	}

}
