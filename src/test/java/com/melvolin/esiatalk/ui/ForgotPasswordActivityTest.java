/*
 * Drives ForgotPasswordActivity as reached from the sign-in screen's link, with the SIM country
 * set before each test. One test signs up an account, enters its local number with a leading zero,
 * and waits for the alert the server's answer produces. The other submits the form empty and
 * expects the blank-form error after a single main-looper pass.
 */
package com.melvolin.esiatalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Seven random digits after "811" give each instance its own number: signed up as "62" plus
     * this, typed as "0" plus this, and expected back as "+62" plus this.
     */
    private final String local = "811" + (1000000 + new Random().nextInt(9000000));

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        TelephonyManager tm = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Set before any activity starts. Under this SIM country, the first test expects the
        // number typed with a leading 0 to come back as +62.
        Shadows.shadowOf(tm).setSimCountryIso("id");
    }

    /** Opened from the sign-in page's "forgot password" link, as a user does. */
    private ForgotPasswordActivity open() {
        SigninNSignupActivity signin = Robolectric.buildActivity(SigninNSignupActivity.class).setup().get();
        signin.findViewById(R.id.f_pass_txt).performClick();
        // The link must start ForgotPasswordActivity, and that exact intent is reused to build it.
        Intent next = Shadows.shadowOf(signin).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    @Test
    public void numberGetsTheServersAnswer() throws Exception {
        TestSupport.signUp("62" + local, "secret1");
        ForgotPasswordActivity a = open();
        ((EditText) a.findViewById(R.id.femail_address_etxt)).setText("0" + local);
        a.findViewById(R.id.forgot_password_next_btn).performClick();
        // The answer comes from the server, so the test polls for the alert dialog that the
        // sign-in test's helper reads.
        TestSupport.waitFor(() -> SigninNSignupActivityTest.alertText() != null, 10);
        assertEquals("A new password has been sent by SMS to +62" + local, SigninNSignupActivityTest.alertText());
    }

    @Test
    public void emptyNumberIsRejected() {
        ForgotPasswordActivity a = open();
        a.findViewById(R.id.forgot_password_next_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(SigninNSignupActivityTest.alertText());
        assertEquals(a.getString(R.string.error_form_blank), SigninNSignupActivityTest.alertText());
    }
}
