/*
 * Drives InfoTarifActivity's WebViewClient callbacks by hand to check how the page swaps its
 * views. The test first reads the URL the activity loaded, then calls onPageStarted,
 * onReceivedError and onPageFinished directly. After each step it checks which of the loading
 * view, error view and WebView are visible. Retrying from the error view must show the WebView
 * again and load the same URL.
 */
package com.melvolin.esiatalk.ui.shop;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTarifActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
    }

    @Test
    public void tariffPageShowsLoadingThenErrorAndRetries() {
        InfoTarifActivity activity = Robolectric.buildActivity(InfoTarifActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        View progress = activity.findViewById(R.id.loading);
        ViewGroup error = (ViewGroup) activity.findViewById(R.id.error_view);
        // The shadow records the URL passed to the WebView, which the retry must load again.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://www.carrier.example/payg/?entry=android-app", url);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Callbacks are called directly on the activity's client; the shadowed WebView does not
        // fire them by itself.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", url);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // The error view's last child is the retry button.
        error.getChildAt(error.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, url, null);
        assertEquals(View.GONE, error.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
