/*
 * Shows the terms-of-use text fetched from the server, with the app version above it, a progress
 * bar during the request and an error view with retry on failure. onCreateView binds the views,
 * onViewCreated sets up the toolbar, and onActivityCreated fills in the version and starts the
 * first loadData. loadData builds a success listener and an error listener and hands them, with a
 * language code, to RestClientController; retry calls loadData again.
 */
package com.melvolin.esiatalk.ui.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class TosFragment extends Fragment{
private static String TAG = TosFragment.class.getSimpleName();
    private ErrorView errorView;
    private ProgressBar progressBar;
    private TextView version, text;

    public static TosFragment newInstance(){
        return new TosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tos, container, false);
        errorView = (ErrorView)v.findViewById(R.id.error_view);
        progressBar = (ProgressBar)v.findViewById(R.id.loading);
        version = (TextView)v.findViewById(R.id.version);
        text = (TextView)v.findViewById(R.id.text);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the version string resource with the version name and the version code, in that
        // order.
        version.setText(String.format(getString(R.string.version),Utils.getAppVersionName(getActivity()), Utils.getAppVersionCode(getActivity())));
        loadData();

        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {

                loadData();
            }
        });

    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        topBar(v);
    }

    /**
     * Runs only when the host is an ActionBarActivity and the layout has a toolbar; the title text
     * shows the terms-of-use string.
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
            ((TextView)v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.ttl_terms_of_use);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each call first resets the screen to loading, so a retry hides the previous error before the
     * new request goes out.
     */
    private void loadData(){
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i(TAG, "Response " + response.toString());
                    progressBar.setVisibility(View.GONE);
                    // The body is a JSON object: ecode 0 means success and data holds the text;
                    // any other ecode shows emsg as the error subtitle.
                    if (response.getInt("ecode") == 0) {
                        text.setText(response.getString("data"));
                    } else {
                        errorView.setErrorSubtitle(response.getString("emsg"));
                        errorView.setVisibility(View.VISIBLE);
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
                // Stays empty when the error is of another kind and has no message, so the error
                // view then shows a blank subtitle.
                String messageError = "";
                // Timeouts and connection or network failures get localized messages; any other
                // error shows its own message.
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else {
                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }
                }
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(messageError);
                Log.e(TAG, messageError);
            }
        };
        String lang = Locale.getDefault().getLanguage();
        Log.d(TAG, lang);
        // The server gets "id" for Indonesian, which the platform reports as "in"; every other
        // language, for example "fr", is sent as "en".
        if (lang.equals("in")){
            lang = "id";
        } else {
            lang = "en";
        }
        // Both listeners hide the progress bar when the request ends, whether it succeeds or
        // fails.
        RestClientController.getInstance().termCoText(TAG, lang, success, error);
    }
}
