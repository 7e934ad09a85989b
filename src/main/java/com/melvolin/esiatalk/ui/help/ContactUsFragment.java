/*
 * Shows a contact form whose submit button hands the typed message to an email app, then clears
 * the field and shows a thank-you dialog when the email request's result comes back. onCreateView
 * binds the button and text field, onViewCreated sets up the toolbar, and onActivityCreated
 * attaches the click listener. onClick builds a mail intent with a fixed subject and recipient,
 * and a body that adds account and device details after the message. onActivityResult then goes
 * through showAlertDialog, which posts to the UI thread and picks a dialog by code.
 */
package com.melvolin.esiatalk.ui.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.ui.profile.ActivityWrapper;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

public class ContactUsFragment extends Fragment implements View.OnClickListener{
    private final String TAG = ContactUsFragment.class.getSimpleName();
    private Button submitBtn;
    private EditText edMessage;
    /**
     * Dialog code passed to showAlertDialog, and the only code it turns into a dialog.
     */
    public static final int DIALOG_SUCCESS_SEND_ID = 49;
    /**
     * Request code for the email activity; onActivityResult matches on it to tell the mail round
     * trip apart from other results.
     */
    private static final int EMAIL_INTENT = 1;
    public static ContactUsFragment newInstance(){
        return new ContactUsFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_us_fragment, container, false);
        submitBtn = (Button)v.findViewById(R.id.submit_btn);
        edMessage = (EditText)v.findViewById(R.id.editText);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because the fragment lifecycle runs onCreateView before this callback, so
        // submitBtn is already bound.
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        topBar(v);
    }

    /**
     * Acts only when the host is an ActionBarActivity and the layout holds a toolbar. The toolbar
     * then becomes the support action bar with up navigation and its built-in title hidden, and
     * the custom title text replaces the icon.
     */
    private void topBar(View v){
        if (getActivity() instanceof ActionBarActivity && v.findViewById(R.id.toolbar) != null){
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ActionBarActivity abc = (ActionBarActivity) getActivity();
            abc.setSupportActionBar(toolbar);
            abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
            abc.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            abc.getSupportActionBar().setHomeButtonEnabled(true);
            v.findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);
            v.findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.contact_us);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        // Any request code other than EMAIL_INTENT is only logged; for EMAIL_INTENT the field is
        // cleared and the thanks dialog shown whatever resultCode says.
        switch (requestCode){
            case EMAIL_INTENT:
                edMessage.setText("");
                showAlertDialog(getActivity(), DIALOG_SUCCESS_SEND_ID, getString(R.string.thanks_contacting_us));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.submit_btn:

                String subject = "ESIAtalk Support";
                String body = edMessage.getText().toString();
                String recipient = "support@app.example";
                String mdn = AccountManager.getInstance().getUsername();
                String appVersion = Utils.getAppVersionName(getActivity());
                String deviceType = Build.DEVICE + "/" + Build.MODEL;

                StringBuilder builder = new StringBuilder();
                // Seven newlines push the diagnostics below the message: typing "Hi" gives "Hi",
                // seven line breaks, then the MDN, App Version and Device Type lines, the last as
                // DEVICE/MODEL.
                builder.append(body).append("\n\n\n\n\n\n\n").append("MDN: " + mdn + "\n"
                        + "App Version: " + appVersion + "\n" + "Device Type: " + deviceType);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                // The mailto data names the recipient and lets the system offer email apps for
                // ACTION_SENDTO.
                intent.setData(Uri.parse("mailto:" + recipient));
                // If the host is not an ActivityWrapper, nothing is launched and the click has no
                // effect.
                if (getActivity() instanceof ActivityWrapper){
                    getActivity().startActivityForResult(intent, EMAIL_INTENT);
                }
                break;
        }
    }

    /**
     * Runs through the application's runOnUiThread; codes other than DIALOG_SUCCESS_SEND_ID show
     * nothing.
     */
    public void showAlertDialog(final Activity activity, final int code, final String message){
        Application.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                switch (code) {
                    case DIALOG_SUCCESS_SEND_ID:
                        singleButtonDialog(activity, message);
                        break;
                }
            }
        });
    }
    /**
     * One-button dialog whose button is labelled with the close string.
     */
    private void singleButtonDialog(Activity activity, String message) {
        Application.getInstance().showSingleButtonDialog(activity, message, getString(R.string.close));
    }
}
