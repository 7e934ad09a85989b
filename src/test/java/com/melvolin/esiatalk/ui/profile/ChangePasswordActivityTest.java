/*
 * Checks the change-password screen against the test server: a wrong old password is refused with
 * the server's message and leaves the account unchanged, while the right one changes it. submit
 * fills in the form and taps submit, and answer waits for the message dialog that follows. signIn
 * asks the server directly whether a password works and returns its ecode.
 */
package com.melvolin.esiatalk.ui.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private String mdn;

    @Before
    public void setUp() throws Exception {
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        TestSupport.signedIn(mdn, "secret1");
    }

    @Test
    public void wrongOldPasswordIsRefusedWithTheServersMessageAndTheRightOneChangesIt() throws Exception {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                ChangePasswordActivity.createIntent(Application.getInstance())).setup().get();

        submit(screen, "wrong1", "newpass");
        assertEquals("The old password is wrong", answer());
        // 30001 is the refusal ecode, so the new password still fails and nothing changed.
        assertEquals(30001, signIn("newpass"));

        submit(screen, "secret1", "newpass");
        assertEquals("Your password has been changed", answer());
        // 0 means the sign-in was accepted; after the change, the old password gets 30001.
        assertEquals(0, signIn("newpass"));
        assertEquals(30001, signIn("secret1"));
    }

    private static void submit(ChangePasswordActivity screen, String old, String fresh) {
        // Clears the recorded dialogs so answer sees only the one raised by this submission.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.ed_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.ed_new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.ed_confirm_new_password)).setText(fresh);
        screen.findViewById(R.id.btn_submit).performClick();
    }

    private static String answer() throws InterruptedException {
        // A ProgressDialog is also an AlertDialog, so it is skipped until the message dialog
        // replaces it.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private int signIn(String password) throws Exception {
        return TestSupport.post("logon/signin", new JSONObject().put("username", mdn).put("password", password)).getInt("ecode");
    }
}
