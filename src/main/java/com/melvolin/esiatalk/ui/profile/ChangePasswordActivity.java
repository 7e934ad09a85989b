/*
 * Lets the user change the account password through three masked fields, a checkbox that reveals
 * or masks all three at once, and a submit button. Submitting runs validate, which reports only
 * the first failed rule in a dialog and gives the offending fields an error background. If every
 * rule passes, submitChangePassword restores the normal backgrounds, shows a progress dialog and
 * sends the username, session and three passwords through RestClientController.changePassword. The
 * success listener treats ecode 32000 as success and saves the new password through AccountConfig;
 * other codes show the reply's emsg, and Volley errors show a message chosen by error type. Every
 * dialog goes through showAlertDialog, which posts to the UI thread.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.utils.Log;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordActivity extends ManagedActivity implements View.OnClickListener {
    /**
     * Per-instance log tag, also passed to changePassword as the request tag.
     */
    private final String TAG = ChangePasswordActivity.class.getSimpleName();


    /**
     * Codes understood by showAlertDialog; all five open the same single-button dialog, and any
     * other code shows nothing.
     */
    public static final int DIALOG_SUCCESS_API_ID = 49;
    public static final int DIALOG_HELP_INPUT_NUMBER_ID = 65;
    public static final int DIALOG_ERROR_FORM_FIELD_EMPTY_ID = 81;
    public static final int DIALOG_ERROR_RESPONSES_API_ID = 82;
    public static final int DIALOG_ERROR_INPUT_FORMAT_ID = 83;

    /**
     * Input fields looked up in onCreate; validate and submitChangePassword both read their
     * current text.
     */
    private EditText oldPassword;
    private EditText newPassword;
    private EditText newConfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before inflating the layout when the activity is already finishing after
        // super.onCreate, so none of the setup below runs.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden; setTopBarTitle puts the title in the layout's own text view
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        oldPassword = (EditText) findViewById(R.id.ed_old_password);
        newPassword = (EditText) findViewById(R.id.ed_new_password);
        newConfirmPassword = (EditText) findViewById(R.id.ed_confirm_new_password);

        // This instance is reapplied when the checkbox is cleared; the fields start with separate
        // instances, which mask text the same way.
        final PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
        oldPassword.setTransformationMethod(new PasswordTransformationMethod());
        newPassword.setTransformationMethod(new PasswordTransformationMethod());
        newConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        // Checked removes the transformation so all three fields show plain text; unchecked masks
        // them again. Only the show_pass_cbox id is acted on.
        CompoundButton.OnCheckedChangeListener showPassChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                int id = buttonView.getId();
                switch (id) {
                    case R.id.show_pass_cbox:
                        if (isChecked) {
                            oldPassword.setTransformationMethod(null);
                            newPassword.setTransformationMethod(null);
                            newConfirmPassword.setTransformationMethod(null);
                        } else {
                            oldPassword.setTransformationMethod(passwordTransformationMethod);
                            newPassword.setTransformationMethod(passwordTransformationMethod);
                            newConfirmPassword.setTransformationMethod(passwordTransformationMethod);
                        }
                        // Moves each cursor to the end of its field's text after the display mode
                        // changes, so typing continues at the end.
                        oldPassword.setSelection(oldPassword.getText().length());
                        newPassword.setSelection(newPassword.getText().length());
                        newConfirmPassword.setSelection( newConfirmPassword.getText().length());
                        break;
                    default:
                        break;
                }
            }
        };
        CheckBox showPassCbox = (CheckBox) findViewById(R.id.show_pass_cbox);
        showPassCbox.setOnCheckedChangeListener(showPassChangeListener);


        findViewById(R.id.btn_submit).setOnClickListener(this);

        // topBar works on the support action bar set from the toolbar above, so it has to run
        // after setSupportActionBar.
        topBar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Home-up finishes the activity without sending anything that was typed.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void topBar() {
        // Turns on the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTopBarTitle(getString(R.string.lbl_change_password));
    }

    private void setTopBarTitle(String title) {
        // Hides the icon view and shows the text view in its place, so the toolbar shows only the
        // title text.
        findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);
        findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.ivTopBarTitleText)).setText(title);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener, so any other id falls through
        // unhandled.
        switch (view.getId()) {
            case R.id.btn_submit:
                submitChangePassword();
                break;
        }

    }

    /**
     * Checks the rules in order and stops at the first failure, showing one dialog for it: any
     * empty field, then the new password's length, then whether the confirmation matches. The old
     * password gets no length check. Error backgrounds set here are not cleared on failure, so a
     * field marked by an earlier attempt keeps its error look until an attempt passes and
     * submitChangePassword resets all three.
     */
    private boolean validate() {

        boolean validate = false;

        String oldp = oldPassword.getText().toString();
        String newp = newPassword.getText().toString();
        String confirmp = newConfirmPassword.getText().toString();
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable with the same drawable.
        int sdk = android.os.Build.VERSION.SDK_INT;
        int jellyBean = android.os.Build.VERSION_CODES.JELLY_BEAN;
        // Every empty field is marked, not just the first; for example, an empty old and confirm
        // field marks both and shows the blank-form message once.
        if (oldp.length() == 0 || newp.length() == 0 || confirmp.length() == 0) {
            showAlertDialog(this, DIALOG_ERROR_FORM_FIELD_EMPTY_ID,
                    getString(R.string.error_form_blank));
            if (sdk < jellyBean) {
                if (oldp.length() == 0)
                    oldPassword.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
                if (newp.length() == 0)
                    newPassword.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
                if (confirmp.length() == 0)
                    newConfirmPassword.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
            } else {
                if (oldp.length() == 0)
                    oldPassword.setBackground(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
                if (newp.length() == 0)
                    newPassword.setBackground(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
                if (confirmp.length() == 0)
                    newConfirmPassword.setBackground(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
            }

        } else {
            // Lengths 4 through 15 pass: "abc" (3) or a 16-character password fails with the
            // format message and marks only the new password field, while "abcd" (4) goes on to
            // the match check.
            if (newp.length() < 4 || newp.length() > 15) {
                showAlertDialog(this, DIALOG_ERROR_INPUT_FORMAT_ID,
                        getString(R.string.error_password_format));
                if (sdk < jellyBean)
                    newPassword.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));
                else
                    newPassword.setBackground(getResources().getDrawable(
                            R.drawable.bg_text_field_error_shape));

            } else {
                // The comparison is exact and case-sensitive: a new password of "Pass1234" with
                // confirmation "pass1234" fails here and marks the confirmation field.
                if (!newp.equals(confirmp)) {
                    showAlertDialog(this, DIALOG_ERROR_INPUT_FORMAT_ID,
                            getString(R.string.error_confirm_password_format));
                    if (sdk < jellyBean)
                        newConfirmPassword.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.bg_text_field_error_shape));
                    else
                        newConfirmPassword.setBackground(getResources()
                                        .getDrawable(R.drawable.bg_text_field_error_shape)
                        );
                } else {
                    validate = true;
                }
            }
        }
        return validate;
    }

    private void submitChangePassword() {

        if (validate()) {

            // Re-reads the text validate just checked; newp is captured by the success listener,
            // which saves it on success.
            final String oldp = oldPassword.getText().toString();
            final String newp = newPassword.getText().toString();
            final String confirmp = newConfirmPassword.getText().toString();

            int sdk = android.os.Build.VERSION.SDK_INT;
            int jellyBean = android.os.Build.VERSION_CODES.JELLY_BEAN;
            // Restores the normal background on all three fields, clearing any error look left by
            // earlier failed attempts.
            if (sdk < jellyBean) {
                oldPassword.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
                newPassword.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
                newConfirmPassword.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
            } else {
                oldPassword.setBackground(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
                newPassword.setBackground(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
                newConfirmPassword.setBackground(getResources().getDrawable(
                        R.drawable.bg_text_field_shape));
            }

            // Shown before the request; the error listener hides it, and the success listener
            // hides it only when the response is non-null.
            Application.getInstance().showProgressDialog(this, null);
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, response.toString());
                        // Stays empty on the success path, so the finally block shows no second
                        // dialog; any error text set below triggers one.
                        String alertMessage = "";
                        try {
                            // An ecode of 32000 is the only value taken as success; getInt throws
                            // when ecode is missing or not a number, which lands in the catch
                            // below.
                            if (response.getInt("ecode") == 32000) {
                                // The saved password changes only here, so any other ecode leaves
                                // it untouched.
                                AccountConfig
                                        .saveAccountPassword(newp);
                                showAlertDialog(ChangePasswordActivity.this,
                                        DIALOG_SUCCESS_API_ID, response.getString("emsg"));

                            } else {
                                // For any other ecode, the reply's emsg becomes the error text; an
                                // empty emsg means no dialog is shown.
                                alertMessage = response.getString("emsg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogManager.d(TAG, e.getMessage());
                            // An exception with a null message leaves alertMessage empty, so no
                            // error dialog appears. If emsg is missing after a 32000 reply, the
                            // password is already saved when the exception's message is shown as
                            // an error.
                            if (e.getMessage() != null)
                                alertMessage = e.getMessage();
                        } finally {
                            // Runs for every non-null reply, so the progress dialog is hidden
                            // before any error dialog is shown.
                            Application.getInstance().hideProgressDialog(ChangePasswordActivity.this);
                            if (alertMessage.length() != 0)
                                showAlertDialog(ChangePasswordActivity.this, DIALOG_ERROR_RESPONSES_API_ID,
                                        alertMessage);
                        }
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Application.getInstance().hideProgressDialog(ChangePasswordActivity.this);
                    error.printStackTrace();
                    // Default text, replaced by a timeout message, by the no-connection string for
                    // NoConnectionError or NetworkError, or else by the error's own message when
                    // it has one.
                    String messageError = "Application Error!";
                    if (error instanceof TimeoutError) {
                        messageError = "Time Out!";
                    } else if (error instanceof NoConnectionError
                            || error instanceof NetworkError) {
                        messageError = getString(R.string.error_no_connection);
                    } else if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }
                    showAlertDialog(ChangePasswordActivity.this, DIALOG_ERROR_RESPONSES_API_ID, messageError);
                }
            };

            // Guava's ImmutableMap rejects null keys and values, so a null username or session
            // makes put throw before the request is sent.
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("mdn", AccountManager.getInstance().getUsername())
                    .put("session_id", AccountManager.getInstance().getSession())
                    .put("new_password", newp)
                    .put("confirm_password", confirmp)
                    .put("old_password", oldp);
            Map<String, String> parameters = builder.build();
            // TAG identifies this request to RestClientController; the reply comes back through
            // success or error.
            RestClientController.getInstance().changePassword(TAG, success, error, parameters);

        }

    }

    /**
     * Shows the dialog through Application.runOnUiThread; codes other than the five constants fall
     * through the switch and show nothing.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case DIALOG_SUCCESS_API_ID:
                    case DIALOG_HELP_INPUT_NUMBER_ID:
                    case DIALOG_ERROR_FORM_FIELD_EMPTY_ID:
                    case DIALOG_ERROR_RESPONSES_API_ID:
                    case DIALOG_ERROR_INPUT_FORMAT_ID:
                        singleButtonDialog(activity, message);
                        break;
                }
            }
        });

    }

    /**
     * Single-button dialog labelled with the close string; what the button does is decided inside
     * Application.showSingleButtonDialog.
     */
    private void singleButtonDialog(final Activity activity, final String message) {
        Application
                .getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
    }


    public static Intent createIntent(Context context) {
        // Builds an explicit intent for this activity through ActivityIntentBuilder.
        return new ActivityIntentBuilder<>(context, ChangePasswordActivity.class).build();
    }

}
