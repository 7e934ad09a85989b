/*
 * Lets a user request a password reset by phone number, using a country-code field, a local number
 * field, a help icon and a Next button. Country data comes from two places. The bundled
 * countries.txt asset fills lookup maps that are used once to prefill the code from the SIM's
 * country. The spinner's list is fetched from the server on the first tap of the code field. Next
 * validates the number, joins code and number into one username and sends it through the shared
 * REST client, showing a progress dialog until a reply or error appears as a single-button dialog
 * via showAlertDialog.
 */
package com.melvolin.esiatalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.CountryAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.utils.Log;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * activity Class for Forgot Password
 * 
 */
public class ForgotPasswordActivity extends ManagedActivity implements View.OnClickListener {

	private String TAG = ForgotPasswordActivity.class.getSimpleName();


	/**
	 * These IDs only choose a branch in showAlertDialog, and all four lead to the same
	 * single-button dialog.
	 */
	public static final int DIALOG_HELP_INPUT_NUMBER_ID = 65;
	public static final int DIALOG_SUCCESS_API_ID = 49;
	public static final int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 81;
	public static final int DIALOG_ERROR_RESPONSES_API_ID = 82;
	
	/**
	 * Filled from countries.txt, where each line has ';'-separated fields: field 0 is the dialing
	 * code, field 1 is matched against the SIM's ISO country code, and field 2 is the country
	 * name. The list holds names, countriesMap maps name to code, codesMap maps code to name, and
	 * languageMap maps the ISO code to name.
	 */
	private ArrayList<String> countriesArray = new ArrayList<String>();
	private HashMap<String,String> countriesMap = new HashMap<String,String>();
	private HashMap<String,String> codesMap = new HashMap<String,String>();
	private HashMap<String,String> languageMap = new HashMap<String,String>();
	/**
	 * Upper-cased SIM country ISO code; stays empty if the telephony service is missing or throws.
	 */
	private String country = "";
	private Spinner countrySpinner;
	private CountryAdapter countryAdapter;
	private EditText codeField;
	private EditText numberField;
	
	/**
	 * Builds the explicit intent other screens use to open this one.
	 */
	public static Intent createIntent(Context context) {
		return new ActivityIntentBuilder<>(context, ForgotPasswordActivity.class).build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views and listeners are set up only when the activity is not already finishing after the
		// base onCreate.
		if (!isFinishing()) {
			setContentView(R.layout.signin_forgot_password_view);
			topBar();

			numberField=(EditText)findViewById(R.id.femail_address_etxt);

			findViewById(R.id.icon_help_forgot_password).setOnClickListener(this);
			findViewById(R.id.forgot_password_next_btn).setOnClickListener(this);
			// Also assigns codeField, which onNextClicked reads, so this must run before Next can
			// be tapped.
			initializeCountryCode();
		}

	}
	/**
	 * Create top Bar
	 * */
	private void topBar(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogManager.d(TAG, "onOptionsItemSelected id " + item.getItemId());

		boolean result = false;
		switch (item.getItemId()) {
		// The toolbar's up arrow simply closes this screen and reports the item as handled.
		case android.R.id.home: {
			result = true;
			finish();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Validates the form and sends the forgot password request
	 * */
	private void onNextClicked() {
		if (validate()) {
			Application.getInstance().showProgressDialog(this, null);
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// A null response is ignored entirely, and the progress dialog is hidden only
					// in the finally block below.
					if (response != null) {
						Log.i(TAG, response.toString());
						String alertMessage = "";
						try {
							// Code 31000 shows the server's emsg as success, 90004 shows emsg as
							// an error, and any other code shows the local invalid-number text. A
							// missing ecode or emsg throws, and the exception message is shown
							// instead.
							int ecode = response.getInt("ecode");
							if (ecode == 31000 ) {
								showAlertDialog(ForgotPasswordActivity.this, DIALOG_SUCCESS_API_ID, response.getString("emsg"));
							} else if (ecode == 90004 ) {
								alertMessage = response.getString("emsg");
							}else {
								alertMessage = getString(R.string.invalid_number);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, e.getMessage());
							alertMessage = (e.getMessage() != null) ? e.getMessage() : "";
						} finally {
							Application.getInstance().hideProgressDialog(ForgotPasswordActivity.this);
							if (alertMessage.length() != 0) {
								showAlertDialog(ForgotPasswordActivity.this, DIALOG_ERROR_RESPONSES_API_ID, alertMessage);
							}
						}
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Application.getInstance().hideProgressDialog(ForgotPasswordActivity.this);
					error.printStackTrace();
					// Fallback text, used when the error is neither a timeout nor a connection
					// problem and carries no message of its own.
					String messageError = "Application Error!";
					if (error instanceof TimeoutError) {
						messageError = "Time Out!";
					} else if (error instanceof NoConnectionError || error instanceof NetworkError) {
						messageError = getString(R.string.error_no_connection);
					} else if (error.getMessage() != null) {
						messageError = error.getMessage();
					}
					showAlertDialog(ForgotPasswordActivity.this, DIALOG_ERROR_RESPONSES_API_ID, messageError);
				}
			};


			String username= numberField.getText().toString();
			String ccSelected=codeField.getText().toString();
			// Drops one leading zero so a national-format number joins the code cleanly: code
			// "+62" with "0812" gives "+62812", while "00812" gives "+620812".
			if (username.startsWith("0")) {
				username=username.substring(1, username.length());
			}
			// If no country was prefilled or picked, ccSelected is empty and the username is just
			// the number without its leading zero.
			username=ccSelected+username;
			ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
			.put("username", username);

			Map<String, String> parameters = builder.build();

			RestClientController.getInstance().forgotPassword(TAG, success, error, parameters);



		}
	}
	private void initializeCountryCode() {
		countrySpinner = (Spinner) findViewById(R.id.country_code_forgot_select);
		codeField = (EditText) findViewById(R.id.country_code_forgot_input);
		// The adapter starts empty and is filled from the server on the first tap of the code
		// field.
		countryAdapter = new CountryAdapter(this, R.layout.spinner_item, new ArrayList<CountryAdapter.Country>());

		countryAdapter.setDropDownViewResource(R.layout.spinner_item);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				CountryAdapter.Country item =  (CountryAdapter.Country) countrySpinner.getSelectedItem();
				// Adds '+' only when the adapter's code lacks one, so "62" and "+62" both display
				// as "+62".
				codeField.setText(((item.countryCodeNumber.startsWith("+"))? "" : "+") + item.countryCodeNumber);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		codeField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard so tapping the code field acts as a trigger for the country
				// picker rather than for typing.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);

				// An empty adapter means the list was never loaded or the load failed, so this tap
				// fetches it and opens the spinner afterwards; later taps open it directly.
				if(countryAdapter.getCount() == 0) {
					initializeCountryCodeSpinner();
				} else 		{
					countrySpinner.performClick();
				}
			}
		});

		// The reader, and the asset stream under it, close when the block ends on either path.
		try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(getResources().getAssets().open("countries.txt")))) {

			// read the country entries line by line until end of file
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				// Each line needs at least three fields; a shorter line throws
				// ArrayIndexOutOfBoundsException, which the catch below takes, so reading stops
				// but entries already added stay.
				String words[] = mLine.split(";");
				// Insertion at the front does not matter for order, since the list is sorted right
				// after reading.
				countriesArray.add(0,words[2]);
				countriesMap.put(words[2], words[0]);
				codesMap.put(words[0], words[2]);
				languageMap.put(words[1],words[2]);

			}

		} catch (Exception e) {
			// A missing asset or a malformed line is only logged; the maps may then be empty or
			// partial, and no code is prefilled.
			Log.e(TAG, e.getMessage());
		}

		// Plain String order, which is case-sensitive, so capitalised names sort before lower-case
		// ones.
		Collections.sort(countriesArray, new Comparator<String>() {  
			public int compare(String lhs, String rhs) {  
				return lhs.compareTo(rhs);  
			}  
		}); 

		try{
			TelephonyManager mTelephonyMgr = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			if(mTelephonyMgr != null){
				// getSimCountryIso returns a lower-case code such as "id", upper-cased here to
				// "ID" to match languageMap keys.
				country = mTelephonyMgr.getSimCountryIso().toUpperCase();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		if(country != null){
			String countryName  = languageMap.get(country);
			// Prefills the code only when the SIM's country maps to a name that is also in the
			// list; otherwise codeField stays as it is until the user picks from the spinner.
			if(countryName != null && countriesArray.indexOf(countryName) != -1 ){
				codeField.setText("+" + countriesMap.get(countryName));
			}
		}

	}

	private void initializeCountryCodeSpinner() {
		Application.getInstance().showProgressDialog(this, null);
		// Adds each element of the response's data array at its index, refreshes the spinner and
		// opens it. A parse error only hides the progress dialog, which can leave the adapter
		// partly filled, so later taps open that partial list.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "initializeCountryCodeSpinner" + response.toString());

					JSONArray dataArray = response.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = (JSONObject) dataArray.get(i);
						countryAdapter.addDataFromJSON(item, i);
					}
					countryAdapter.notifyDataSetChanged();

					Application.getInstance().hideProgressDialog(ForgotPasswordActivity.this);
					countrySpinner.performClick();
				} catch (Exception e) {
					e.printStackTrace();
					Application.getInstance().hideProgressDialog(ForgotPasswordActivity.this);
				}
			}
		};
		// On failure the adapter stays empty, so the next tap on the code field retries the fetch.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Application.getInstance().hideProgressDialog(ForgotPasswordActivity.this);
				error.printStackTrace();
				Log.d(TAG, "initializeCountryCodeSpinner error");
			}
		};

		RestClientController.getInstance().getCountries(TAG, success, error);
	}

	/**
	 * validate Input Form
	 * 
	 * @return boolean
	 */
	private boolean validate() {
		boolean result = true;
		// Only the number field is checked; an empty country code passes validation.
		if (!(numberField.getText().length() > 0)) {
			result = false;
			showAlertDialog(this, DIALOG_ERROR_FORM_FIELD_EMPTY_ID, getString(R.string.error_form_blank));
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.forgot_password_next_btn:
			Log.d(TAG, "onClick next password");
			onNextClicked();
			break;
		case R.id.icon_help_forgot_password:
			Log.d(TAG, "icon_help_forgot_password");
			showAlertDialog(this, DIALOG_HELP_INPUT_NUMBER_ID, getString(R.string.forgot_password_info));
			break;
		default:
			break;
		}
	}

	/**
	 * showDialog Error and Success
	 * @param activity
	 * @param code
	 * @param message
	 * */
	public void showAlertDialog(final Activity activity, final int code, final String message) {
		Application.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Any code not listed shows nothing, and the success case falls through to the
				// same dialog as the error and help cases.
				switch (code) {
				case DIALOG_SUCCESS_API_ID:

				case DIALOG_HELP_INPUT_NUMBER_ID:
				case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
				case DIALOG_ERROR_RESPONSES_API_ID:
					singleButtonDialog(activity,message);
					break;
				}
			}

		});
	}

	/**
	 * Shows Application's single-button dialog with the localized close label as its only button.
	 */
	private void singleButtonDialog(Activity activity, String message) {
		Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
	}
	
	
}
