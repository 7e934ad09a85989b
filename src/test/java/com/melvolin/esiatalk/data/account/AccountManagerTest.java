/*
 * Exercises AccountManager.requestProfile for a freshly signed-up, signed-in number. A normal
 * answer fills the profile. An expired session clears session and username and opens sign-in once.
 * Any other server error reaches the listener while the user stays signed in. The listener only
 * records its callback, and each test polls those records with TestSupport.waitFor.
 */
package com.melvolin.esiatalk.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.ui.listener.OnRequestProfileListener;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * JUnit builds a new instance per test, so each test signs up its own number; e.g. nextInt
     * giving 234567 yields 1234567 and the number 628111234567.
     */
    private final String mdn = "62811" + (1000000 + new Random().nextInt(9000000));
    /**
     * The atomics give the lambdas a final reference whose value the listener can set later.
     */
    private final AtomicReference<Profile> profile = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();
    private final OnRequestProfileListener listener = new OnRequestProfileListener() {
        @Override
        public void onComplete(Profile p) {
            profile.set(p);
        }

        @Override
        public void onError(String errorText) {
            error.set(errorText);
        }
    };

    @Before
    public void signIn() throws Exception {
        TestSupport.signedIn(mdn, "secret1");
    }

    @Test
    public void profileRequestFillsProfileFromServer() throws Exception {
        AccountManager.getInstance().requestProfile(null, listener);
        TestSupport.waitFor(() -> profile.get() != null || error.get() != null, 10);

        assertNotNull("no profile, error: " + error.get(), profile.get());
        assertEquals(mdn, profile.get().getMdn());
        assertEquals("Test " + mdn, profile.get().getFullname());
        assertEquals(profile.get(), AccountManager.getInstance().getProfile());
    }

    @Test
    public void expiredSessionLogsOutAndReturnsToSignIn() throws Exception {
        TestSupport.server().expireSession(mdn);
        // Drops activities started earlier, so the start checked below is the one this request
        // caused.
        Shadows.shadowOf(Application.getInstance()).clearNextStartedActivities();

        AccountManager.getInstance().requestProfile(null, listener);
        TestSupport.waitFor(() -> AccountManager.getInstance().getSession().isEmpty(), 10);

        assertEquals("", AccountManager.getInstance().getSession());
        assertEquals("", AccountManager.getInstance().getUsername());
        Intent next = Shadows.shadowOf(Application.getInstance()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SigninNSignupActivity.class.getName(), next.getComponent().getClassName());
        // A second start of the sign-in screen would show up here, so this checks the logout ran
        // only once.
        assertNull("sign-in opened twice", Shadows.shadowOf(Application.getInstance()).getNextStartedActivity());
        assertTrue(profile.get() == null);
    }

    @Test
    public void otherErrorKeepsTheUserSignedInAndReportsIt() throws Exception {
        String session = AccountManager.getInstance().getSession();
        // Makes the profile endpoint answer with this error code and text instead of a profile.
        TestSupport.server().failNext("account/profile", 99001, "Service is busy");

        AccountManager.getInstance().requestProfile(null, listener);
        // An emptied session also ends the wait, so a wrongful logout fails the asserts at once
        // instead of timing out.
        TestSupport.waitFor(() -> error.get() != null || AccountManager.getInstance().getSession().isEmpty(), 10);

        assertEquals("Service is busy", error.get());
        assertEquals(session, AccountManager.getInstance().getSession());
        assertEquals(mdn, AccountManager.getInstance().getUsername());
    }
}
