/*
 * Shows the help pages in an embedded web view, with a progress bar while a page loads and an
 * error view with a retry action when loading fails. onCreateView binds the three views,
 * onViewCreated sets up the toolbar, and onActivityCreated installs the page callbacks before the
 * first load. loadUrl picks the page from the device language and is also what retry calls, so
 * every retry makes the same choice again.
 */
package com.melvolin.esiatalk.ui.help;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvolin.esiatalk.R;

import java.util.Locale;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class FaqFragment extends Fragment{
private static String TAG = FaqFragment.class.getSimpleName();
    private WebView webView;
    private ErrorView errorView;
    private ProgressBar progressBar;


    public static FaqFragment newInstance(){
        return new FaqFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inapp_browser, container, false);
        webView = (WebView)v.findViewById(R.id.webView);
        errorView = (ErrorView)v.findViewById(R.id.error_view);
        progressBar = (ProgressBar)v.findViewById(R.id.loading);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // JavaScript is turned on before the first loadUrl so the help page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client keeps the three views in step: a page start hides any earlier error and shows
        // progress, a finish hides progress, and an error hides both progress and the web view and
        // shows the error view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
        // The first load comes only after the client is set, so its callbacks drive the progress
        // and error views for this load as well.
        loadUrl();
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                loadUrl();
            }
        });

    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        topBar(v);
    }
    private void loadUrl(){
        String url = "https://www.app.example/help/v2/?entry=android-app";
        // Android reports Indonesian as the legacy code "in", not "id"; it gets the Indonesian
        // page. Every other language keeps the first (English) URL.
        if (Locale.getDefault().getLanguage().equals("in")){
            url = "https://www.app.example/bantuan/v2/?entry=android-app";
        }
        // Needed because onReceivedError hides the web view; without this, a retry would load into
        // an invisible view.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Same toolbar set-up as the other help screens, with the faq string as the title.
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
            ((TextView)v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.faq);
        }
    }
}
