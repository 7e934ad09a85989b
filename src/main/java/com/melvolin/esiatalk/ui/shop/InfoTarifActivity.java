/*
 * Shows the tariff information web page in a WebView under a toolbar whose up button closes the
 * activity. A WebViewClient drives the UI: a page start hides the ErrorView and shows the spinner,
 * a finish hides the spinner, and a load error swaps the WebView for the ErrorView. The
 * ErrorView's retry calls loadUrl again, which makes the WebView visible and reloads the page.
 * Each onStart reports a screen view to the analytics tracker.
 */
package com.melvolin.esiatalk.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class InfoTarifActivity extends ManagedActivity {
	private static final String TAG = InfoTarifActivity.class.getSimpleName();
	private Tracker tracker;

	private ErrorView errorView;
	private WebView webView;
	private ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_browser);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		tracker = Application.getInstance().getGaTracker();

		webView = (WebView) findViewById(R.id.webView);
		errorView = (ErrorView) findViewById(R.id.error_view);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.ivTopBarTitleText)).setText(R.string.basic_tarif_info);
		// JavaScript is enabled so the page's scripts can run inside the WebView.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Clears an earlier error as soon as a new load begins, such as one started by
				// retry.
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
				// Hides the WebView as well, so only the ErrorView and its retry remain until
				// loadUrl makes the WebView visible again.
				progressBar.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		});

		loadUrl();
		errorView.setOnRetryListener(new RetryListener() {
			@Override
			public void onRetry() {
				loadUrl();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so returning to this screen records another view under the class's
		// simple name.
		tracker.setScreenName(TAG);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation just finishes this activity and returns to whatever opened it.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public static Intent createIntent(Context context) {
		return new ActivityIntentBuilder<>(context, InfoTarifActivity.class).build();
	}

	private void loadUrl() {
		String url = "http://www.carrier.example/payg/?entry=android-app";
		// Visibility is restored here because onReceivedError hides the WebView and nothing else
		// shows it again.
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}
}
