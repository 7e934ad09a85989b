/*
 * Robolectric tests for SigninNSignupActivity, the app's first screen, against the test server.
 * setUp loads the stored config and session as app start does, resets the static PIN-SMS counter
 * and gives the SIM a country. The helpers wrap the steps: start launches and idles, click asserts
 * the tap was handled, and shown treats a page as on screen only when visible and not slid aside.
 * waitDialog and alertText wait for and read dialogs. The tests cover page choice at start, form
 * checks, sign-in (including the first-time terms and the contact-sync account), resuming an
 * unfinished registration and the full sign-up from PIN to the final dialog.
 */
package com.melvolin.esiatalk.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.ui.AuthenticatorActivity;
import com.melvolin.esiatalk.service.AuthenticatorService;
import com.melvolin.esiatalk.ui.call.CallHome;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SigninNSignupActivityTest {

    /**
     * The account type expected both in the app's add-account request and in the authenticator's
     * answer.
     */
    private static final String SYNC_TYPE = "com.melvolin.esiatalk.contact.sync";
    /**
     * The number without leading zero or country code; the forms get "0" + local, while the server
     * and preferences hold mdn, which starts with 62.
     */
    private final String local = "811" + (1000000 + new Random().nextInt(9000000));
    private final String mdn = "62" + local;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        // what the app's start loads from the preferences
        AccountConfig.loadConfig();
        AccountSession.loadAccountSession();
        // Static, so it would carry over from earlier tests; reset so signUpEndToEnd can expect
        // exactly one request.
        SigninNSignupActivity.REQUEST_PIN_SMS_COUNTER = 0;
        // a SIM from Indonesia, so the code fields start with +62
        TelephonyManager tm = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setSimCountryIso("id");
    }

    private SigninNSignupActivity start() {
        SigninNSignupActivity a = Robolectric.buildActivity(SigninNSignupActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(View v) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here; idling then runs the work the click posted.
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // Pages are slid in and out, so a visible view with a nonzero translationX is still off
        // screen.
        return v.getVisibility() == View.VISIBLE && v.getTranslationX() == 0;
    }

    /** The text of the alert on screen, or null when none (the progress dialog is no alert). */
    public static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog or the progress dialog yields null, so waiting for a non-null
        // alertText waits past the progress spinner.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog)
            return null;
        TextView t = (TextView) d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static Dialog waitDialog(int buttonId) throws Exception {
        // Waits up to 10 until the latest dialog is showing and its button exists and is enabled,
        // as the terms dialog enables Agree only once loaded.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(buttonId) != null
                && ShadowDialog.getLatestDialog().findViewById(buttonId).isEnabled(), 10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private static String startedActivity(Activity a) {
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call gives the next one or null.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void signIn(SigninNSignupActivity a, String password) {
        click(a.findViewById(R.id.signin_signup_btn));
        // Start shows the sign-up tab; one tap on this button switches to sign-in.
        assertTrue(shown(a, R.id.signin_tab_layout));
        type(a, R.id.login_number, "0" + local);
        type(a, R.id.login_password_etxt, password);
        click(a.findViewById(R.id.frag_login_btn));
    }

    @Test
    public void startWithoutSessionShowsSignInPage() {
        SigninNSignupActivity a = start();
        assertFalse(a.isFinishing());
        assertTrue(shown(a, R.id.signin_and_signup_view));
        assertTrue(shown(a, R.id.signup_tab_layout));
        assertEquals("+62", ((EditText) a.findViewById(R.id.country_code_signin_input)).getText().toString());
        assertNull(startedActivity(a));
    }

    @Test
    public void codeFieldTapLoadsCountriesWithoutSimCountry() throws Exception {
        TelephonyManager tm = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // An empty country ISO leaves the code field empty, so tapping it must fetch the country
        // list instead.
        Shadows.shadowOf(tm).setSimCountryIso("");
        SigninNSignupActivity a = start();
        assertEquals("", ((EditText) a.findViewById(R.id.country_code_input)).getText().toString());
        click(a.findViewById(R.id.country_code_input));
        Spinner countries = (Spinner) a.findViewById(R.id.country_code_select);
        TestSupport.waitFor(() -> countries.getAdapter().getCount() > 0, 10);
        assertTrue(countries.getAdapter().getCount() > 0);
    }

    @Test
    public void activityFinishingAtCreateIsDestroyedCleanly() {
        org.robolectric.android.controller.ActivityController<SigninNSignupActivity> c =
                Robolectric.buildActivity(SigninNSignupActivity.class);
        // finish() before create(): the activity must still create and destroy without throwing.
        c.get().finish();
        c.create().destroy();
        assertTrue(c.get().isDestroyed());
    }

    @Test
    public void startWithStoredSessionOpensMainScreen() throws Exception {
        // With a stored session, start forwards to CallHome and finishes itself.
        TestSupport.signedIn(mdn, "secret1");
        SigninNSignupActivity a = start();
        assertEquals(CallHome.class.getName(), startedActivity(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void optionsMenuOffersBackendSwitch() {
        SigninNSignupActivity a = start();
        Menu menu = Shadows.shadowOf(a).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(R.id.development));
        assertNotNull(menu.findItem(R.id.staging));
        assertNotNull(menu.findItem(R.id.production));
        assertNull(menu.findItem(R.id.action_settings)); // CallHome's item, nothing here
    }

    @Test
    public void signInAgreesTermsOpensMainScreenAndAddsSyncAccount() throws Exception {
        TestSupport.signUp(mdn, "secret1");
        // ShadowAccountManager keeps the last add-account request in a private static field;
        // setting it to null makes a non-null value afterwards prove this sign-in asked.
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        pending.set(null, null);
        SigninNSignupActivity a = start();
        signIn(a, "secret1");

        // first sign-in on this phone: the terms, Agree once they are loaded
        Dialog terms = waitDialog(R.id.right_button);
        click(terms.findViewById(R.id.right_button));

        assertEquals(CallHome.class.getName(), startedActivity(a));
        assertEquals(mdn, PreferencesManager.getString(R.string.account_username_key, ""));
        assertFalse(PreferencesManager.getString(R.string.account_sessionid_key, "").isEmpty());

        // the sign-in asked the account framework for the contact-sync account ...
        Object future = pending.get(null);
        assertNotNull(future);
        // The request's account type is read from its private field.
        Field type = future.getClass().getDeclaredField("accountType");
        type.setAccessible(true);
        assertEquals(SYNC_TYPE, type.get(future));
        // ... the framework's part: it asks the app's authenticator, and starts the activity it answers with
        Shadows.shadowOf(Application.getInstance()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // Calls addAccount through the binder interface as the framework would; the response
        // captures the result bundle, and the AtomicReference carries it out of the anonymous
        // class.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer.set(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, SYNC_TYPE, null, null, new Bundle());
        // The authenticator answers with an intent for AuthenticatorActivity; running that
        // activity must leave exactly one account of the sync type.
        Intent authenticator = answer.get().getParcelable(android.accounts.AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), authenticator.getComponent().getClassName());
        Robolectric.buildActivity(AuthenticatorActivity.class, authenticator).setup();
        Account[] accounts = android.accounts.AccountManager.get(Application.getInstance()).getAccountsByType(SYNC_TYPE);
        assertEquals(1, accounts.length);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        TestSupport.signUp(mdn, "secret1");
        SigninNSignupActivity a = start();
        signIn(a, "wrong11");
        // Waits up to 10 for the alert carrying the server's message.
        TestSupport.waitFor(() -> alertText() != null, 10);
        assertEquals("Wrong phone number or password", alertText());
        assertNull(startedActivity(a));
    }

    @Test
    public void unfinishedRegistrationContinuesAtPinPage() throws Exception {
        // Posting the sign-up form directly creates a registration that never got its PIN; signing
        // in then offers a dialog whose left button resumes it.
        TestSupport.post("registration/signup-form", new JSONObject().put("alt_number", mdn).put("password", "secret1")
                .put("fullname", "Test").put("city_id", "1"));
        SigninNSignupActivity a = start();
        signIn(a, "secret1");

        Dialog d = waitDialog(R.id.left_button);
        click(d.findViewById(R.id.left_button));
        TestSupport.waitFor(() -> shown(a, R.id.signup_vercode_view), 5);
        assertTrue(shown(a, R.id.signup_vercode_view));

        // the PIN page continues the same registration
        type(a, R.id.signup_vercode_etxt, TestSupport.server().pinOf(mdn));
        // The server's PIN for the number takes the registration on to the terms page.
        click(a.findViewById(R.id.process_code));
        TestSupport.waitFor(() -> shown(a, R.id.signup_termco_view), 10);
        assertTrue(shown(a, R.id.signup_termco_view));
    }

    @Test
    public void formChecksRejectBeforeSending() throws Exception {
        SigninNSignupActivity a = start();
        click(a.findViewById(R.id.signin_signup_btn));
        // Signing in with both fields blank; each form check shows its own message, and each alert
        // is dismissed so the next alertText reads the new one.
        click(a.findViewById(R.id.frag_login_btn));
        assertEquals(a.getString(R.string.error_login_forms_blank), alertText());
        ShadowDialog.getLatestDialog().dismiss();

        // A number without a password.
        type(a, R.id.login_number, local);
        click(a.findViewById(R.id.frag_login_btn));
        assertEquals(a.getString(R.string.error_password_blank), alertText());
        ShadowDialog.getLatestDialog().dismiss();

        click(a.findViewById(R.id.signin_signup_btn));
        click(a.findViewById(R.id.signin_signup_btn));
        click(a.findViewById(R.id.frag_register_btn));
        assertEquals(a.getString(R.string.error_forms_blank), alertText());
        ShadowDialog.getLatestDialog().dismiss();

        // a number that repeats the country code
        Spinner city = (Spinner) a.findViewById(R.id.city_spinner_thumb);
        TestSupport.waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() > 0, 10);
        type(a, R.id.first_last_name_etxt, "New User");
        // The full mdn repeats the country code the code field already holds, so the register form
        // rejects its format before sending.
        type(a, R.id.m_number_etxt, mdn);
        type(a, R.id.password_etxt, "secret1");
        click(a.findViewById(R.id.frag_register_btn));
        assertEquals(a.getString(R.string.error_phone_format), alertText());
    }

    @Test
    public void signUpEndToEnd() throws Exception {
        SigninNSignupActivity a = start();
        assertTrue(shown(a, R.id.signup_tab_layout));
        Spinner city = (Spinner) a.findViewById(R.id.city_spinner_thumb);
        TestSupport.waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() > 0, 10);
        type(a, R.id.first_last_name_etxt, "New User");
        type(a, R.id.m_number_etxt, "0" + local);
        type(a, R.id.password_etxt, "secret1");
        click(a.findViewById(R.id.frag_register_btn));

        // page 1: the PIN; a wrong one shows the server's message
        TestSupport.waitFor(() -> shown(a, R.id.signup_vercode_view), 10);
        assertTrue(shown(a, R.id.signup_vercode_view));
        // Picks a PIN that differs from the server's: 1111 if the real one is 0000, else 0000.
        type(a, R.id.signup_vercode_etxt, "0000".equals(TestSupport.server().pinOf(mdn)) ? "1111" : "0000");
        click(a.findViewById(R.id.process_code));
        TestSupport.waitFor(() -> alertText() != null, 10);
        assertEquals("Wrong PIN", alertText());
        ShadowDialog.getLatestDialog().dismiss();

        // request it again by SMS: counted, and a new PIN is sent
        click(a.findViewById(R.id.resend_sms));
        Dialog request = ShadowDialog.getLatestDialog();
        click(request.findViewById(R.id.request_pin_sms_button));
        // The counter goes up once the request completes, so the wait allows up to 10 for it to
        // reach 1.
        TestSupport.waitFor(() -> SigninNSignupActivity.REQUEST_PIN_SMS_COUNTER == 1, 10);
        assertEquals(1, SigninNSignupActivity.REQUEST_PIN_SMS_COUNTER);
        ShadowDialog.getLatestDialog().dismiss();

        type(a, R.id.signup_vercode_etxt, TestSupport.server().pinOf(mdn));
        click(a.findViewById(R.id.process_code));

        // page 2: the terms, Agree, confirm
        TestSupport.waitFor(() -> shown(a, R.id.signup_termco_view) && a.findViewById(R.id.termco_agree_btn).isEnabled(), 10);
        assertTrue(a.findViewById(R.id.termco_agree_btn).isEnabled());
        click(a.findViewById(R.id.termco_agree_btn));
        click(waitDialog(R.id.left_button).findViewById(R.id.left_button));

        // page 3: skip the register form, confirm, Start now
        TestSupport.waitFor(() -> shown(a, R.id.signup_register_view), 10);
        assertTrue(shown(a, R.id.signup_register_view));
        click(a.findViewById(R.id.epr_skip_btn));
        click(waitDialog(R.id.left_button).findViewById(R.id.left_button));
        Dialog done = waitDialog(R.id.left_button);
        // The final dialog shows the registered number with its country code, as "+" followed by
        // mdn.
        assertEquals("+" + mdn, ((TextView) done.findViewById(R.id.reg_line_2)).getText().toString());
        click(done.findViewById(R.id.left_button));

        // Start now finishes the activity after starting CallHome; the username saved is the full
        // mdn.
        TestSupport.waitFor(() -> a.isFinishing(), 10);
        assertEquals(CallHome.class.getName(), startedActivity(a));
        assertEquals(mdn, PreferencesManager.getString(R.string.account_username_key, ""));
    }
}
