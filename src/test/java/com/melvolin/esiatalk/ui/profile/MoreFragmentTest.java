/*
 * Drives the More tab of a signed-in CallHome: the invite dialog with the server's text and its
 * share intent, a destroyed screen that receives no late dialog, and the FAQ page surviving
 * recreation. openMore builds the activity and selects tab index 4, storing the controller that
 * tearDown closes.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.call.CallHomeTest;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private String mdn;
    private ActivityController<CallHome> controller;

    @Before
    public void setUp() throws Exception {
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        CallHomeTest.signedIn(mdn); // the host binds SipService for CallHome, as Android would
    }

    @After
    public void tearDown() {
        // The leaving test destroys the activity itself, so it is not destroyed a second time.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private CallHome openMore() {
        controller = Robolectric.buildActivity(CallHome.class, CallHome.createIntent(Application.getInstance())).setup();
        CallHome home = controller.get();
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
        // Lets the tab switch's queued main-thread work finish so the More views exist.
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void inviteShowsTheServersTextAndContinueSharesIt() throws Exception {
        CallHome home = openMore();

        home.findViewById(R.id.invite_friend).performClick();
        // The invite text comes from the server, so the dialog appears only after the answer
        // arrives; a dialog of any other type does not end the wait.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogCenter, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ProfileFragmentTest.dialogText(dialog);
        assertTrue(text, text.contains("Invite your friends, Test " + mdn + "!"));
        assertTrue(text, text.contains("Terms and conditions"));

        // right_button continues to a share whose text carries the number with a leading plus
        // sign.
        dialog.findViewById(R.id.right_button).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Call and text me through this app at +" + mdn, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingBeforeTheInviteTextArrivesShowsNothing() throws Exception {
        CallHome home = openMore();
        home.findViewById(R.id.invite_friend).performClick();
        // The screen is destroyed before the invite answer can arrive.
        controller.pause().stop().destroy();
        // The condition never holds, so this call only lets time pass for the invite answer to
        // arrive.
        TestSupport.waitFor(() -> false, 2);
        // Only a DialogCenter would mean the answer reached the destroyed screen.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogCenter);
    }

    @Test
    public void faqShowsTheEnglishHelpOnceAcrossRecreation() throws Exception {
        CallHome home = openMore();
        home.findViewById(R.id.more_faq).performClick();
        // The FAQ opens in ActivityWrapper, built here from the intent that the More screen
        // started.
        ActivityController<ActivityWrapper> faq = Robolectric.buildActivity(ActivityWrapper.class,
                shadowOf(home).getNextStartedActivity()).setup();
        WebView web = (WebView) faq.get().findViewById(R.id.webView);
        assertEquals("https://www.app.example/help/v2/?entry=android-app", shadowOf(web).getLastLoadedUrl());

        // After recreation, the container must hold exactly one child, so the help fragment is not
        // added again on restore.
        faq.recreate();
        assertEquals(1, ((ViewGroup) faq.get().findViewById(R.id.container_fragment)).getChildCount());
    }
}
