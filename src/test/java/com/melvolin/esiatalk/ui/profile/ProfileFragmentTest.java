/*
 * Exercises the profile screen hosted by ActivityWrapper against the test server: showing and
 * saving the profile, logging out, and leaving before the server's answers return. setUp signs in
 * and keeps the session id, so the tests can query the server as the same user. openProfile stores
 * its controller in opened, which the leaving test destroys. text and dialogText read what a
 * screen or dialog shows, and other tests in the package use them too.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.model.Profile;
import com.google.gson.Gson;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;

import org.json.JSONObject;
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
public class ProfileFragmentTest {

    private String mdn, session;
    private ActivityController<ActivityWrapper> opened;

    @Before
    public void setUp() throws Exception {
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        session = TestSupport.signedIn(mdn, "secret1");
    }

    private ActivityWrapper openProfile() throws InterruptedException {
        Intent i = ActivityWrapper.createIntent(Application.getInstance());
        i.setAction(ActivityWrapper.PROFILE_FRAGMENT);
        opened = Robolectric.buildActivity(ActivityWrapper.class, i).setup();
        final ActivityWrapper wrapper = opened.get();
        // The profile loads from the server; a non-empty name shows it has arrived.
        TestSupport.waitFor(() -> text(wrapper, R.id.profile_name).length() > 0, 10);
        return wrapper;
    }

    @Test
    public void profileShowsTheServersProfileAndSavePostsTheEdit() throws Exception {
        ActivityWrapper wrapper = openProfile();
        assertEquals("Test " + mdn, text(wrapper, R.id.profile_name));
        assertEquals(mdn + "@example.com", text(wrapper, R.id.vtxt_email));
        assertEquals("+" + mdn, text(wrapper, R.id.vtxt_mnum));

        // The first tap on edit_profile enters editing; the second ends it and asks for
        // confirmation.
        wrapper.findViewById(R.id.edit_profile).performClick();
        ((EditText) wrapper.findViewById(R.id.vtxt_name_edit)).setText("Budi Santoso");
        ((EditText) wrapper.findViewById(R.id.vtxt_address_edit)).setText("Jl. Merdeka 1");
        wrapper.findViewById(R.id.edit_profile).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // right_button confirms; the save then goes to the server, and its answer replaces the
        // confirm dialog.
        confirm.findViewById(R.id.right_button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm, 10);

        Dialog saved = ShadowDialog.getLatestDialog();
        String answer = dialogText(saved);
        assertTrue(answer, answer.contains("Profile saved"));
        // left_button closes the answer dialog.
        saved.findViewById(R.id.left_button).performClick();
        // Reads the profile back from the server to prove the edit was posted, then checks that
        // the screen shows it too.
        JSONObject server = TestSupport.post("account/profile", new JSONObject().put("mdn", mdn).put("session_id", session))
                .getJSONObject("data");
        assertEquals("Budi Santoso", server.getString("fullname"));
        assertEquals("Jl. Merdeka 1", server.getString("address"));
        assertEquals("Budi Santoso", text(wrapper, R.id.profile_name));
        assertEquals("Jl. Merdeka 1", text(wrapper, R.id.vtxt_address));
    }

    @Test
    public void logoutAsksThenSignsOutAndReturnsToSignIn() throws Exception {
        ActivityWrapper wrapper = openProfile();
        wrapper.findViewById(R.id.logout_account).performClick();
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        // left_button declines, so the user stays signed in and the screen stays open.
        ask.findViewById(R.id.left_button).performClick();
        assertTrue(AccountSession.isLogin());
        assertFalse(wrapper.isFinishing());

        wrapper.findViewById(R.id.logout_account).performClick();
        ShadowLooper.idleMainLooper();
        // right_button confirms, and the screen finishes once the sign-out completes.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        TestSupport.waitFor(wrapper::isFinishing, 10);

        assertTrue(wrapper.isFinishing());
        assertFalse(AccountSession.isLogin());
        Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
        assertEquals(SigninNSignupActivity.class.getName(), next.getComponent().getClassName());
        // The old session id is now refused with ecode 95005, so the sign-out reached the server.
        assertEquals(95005, TestSupport.post("account/profile", new JSONObject().put("mdn", mdn).put("session_id", session)).getInt("ecode"));
    }

    /** The server's answers must not reach screens the user has left (profile save, code check). */
    @Test
    public void leavingBeforeTheAnswersArriveIsQuiet() throws Exception {
        ActivityWrapper wrapper = openProfile();
        wrapper.findViewById(R.id.edit_profile).performClick();
        // These two taps end editing; the confirm below posts the save, and the screen is
        // destroyed before the answer arrives.
        wrapper.findViewById(R.id.edit_profile).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        opened.pause().stop().destroy();
        // The condition never holds, so this only waits out the answer; the test passes if nothing
        // fails in the meantime.
        TestSupport.waitFor(() -> false, 2);

        // The code screen needs a profile with alternate_number, set straight into AccountManager
        // with the mdn.
        AccountManager.getInstance().setProfile(new Gson().fromJson("{\"alternate_number\":\"" + mdn + "\"}", Profile.class));
        Intent i = ActivityWrapper.createIntent(Application.getInstance());
        i.setAction(ActivityWrapper.VERCODE_FRAGMENT);
        ActivityController<ActivityWrapper> code = Robolectric.buildActivity(ActivityWrapper.class, i).setup();
        for (int id : new int[] {R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) {
            ((EditText) code.get().findViewById(id)).setText("1"); // the fourth digit sends the code
        }
        // Destroyed right after the fourth digit sends the code, before the server answers.
        code.pause().stop().destroy();
        TestSupport.waitFor(() -> false, 2);
    }

    /**
     * Returns the shown text of the view with this id; the view must be a TextView or the cast
     * fails.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts a dialog shows, joined. */
    static String dialogText(Dialog dialog) {
        StringBuilder b = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * A depth-first walk: each TextView, including EditTexts and Buttons, adds its text and a
     * newline; groups recurse in child order, and other views add nothing.
     */
    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
