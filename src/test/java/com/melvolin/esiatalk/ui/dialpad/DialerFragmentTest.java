/*
 * Runs the Call tab's dialer inside a bare host activity, against a real SipService started by
 * Robolectric. setUp signs in, grants the SIP permission and registers the service's binder for
 * binding. It also keeps an ISipService proxy, so the test can inspect and end calls, and tearDown
 * stops the stack through that same proxy. The test types a number on the keypad, places the call
 * and checks the in-call intent and the stack's active call. It then hangs up, checks that the
 * last number is recalled and feeds in a hardware key.
 */
package com.melvolin.esiatalk.ui.dialpad;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.SipCallSession;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.call.CallTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Call tab's dialer: typing a number and pressing Call places the call through SipService. */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
    /**
     * Indexed by digit value, so c - '0' picks the button: '7' gives index 7 and R.id.button7.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    /** Stands for CallHome, which holds the Call tab. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow attaches the fragment synchronously, so its views exist by the time setup
            // returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CallTabFragment()).commitNow();
        }
    }

    private Application app;
    private ISipService sip;
    private ActivityController<Host> host;

    @Before
    public void setUp() throws Exception {
        app = Application.getInstance();
        // The random seven-digit suffix gives each run its own account.
        TestSupport.signedIn("62811" + (1000000 + new Random().nextInt(9000000)), "secret1");
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions("android.permission.USE_SIP");
        // Creates the service and takes its binder directly; registering it below makes the app's
        // bindService to SipService receive this same binder.
        IBinder binder = Robolectric.buildService(SipService.class).create().get().onBind(new Intent(app, SipService.class));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
        // A proxy over that binder, used to read and hang up calls.
        sip = ISipService.Stub.asInterface(binder);
        // Allows up to five seconds of main-looper work for the service to bring its stack up
        // before the screen is built.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        host = Robolectric.buildActivity(Host.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        host.pause().stop().destroy();
        sip.sipStop();
        // Returns once the service's executor has torn the stack down
        sip.getSipProfileState();
    }

    @Test
    public void typedNumberIsCalledAndCallOnEmptyFieldRecallsIt() throws Exception {
        String number = "62812" + (1000000 + new Random().nextInt(9000000));
        // Every character of number is a digit, so each one maps to a keypad button.
        for (char c : number.toCharArray()) {
            host.get().findViewById(DIGITS[c - '0']).performClick();
        }
        EditText digits = (EditText) host.get().findViewById(R.id.digitsText);
        assertEquals(number, digits.getText().toString());

        host.get().findViewById(R.id.dialButton).performClick();
        // The in-call screen is started asynchronously, so the test waits until one is queued
        // before taking it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
        Intent inCall = shadowOf(app).getNextStartedActivity();
        assertNotNull("the in-call screen is started", inCall);
        assertEquals("com.melvolin.esiatalk.phone.action.INCALL", inCall.getAction());
        SipCallSession session = inCall.getParcelableExtra("call_info");
        assertEquals(number, session.getRemoteContact());
        // Placing the call empties the field.
        assertEquals("", digits.getText().toString());

        // The call reaches the stack with the number; hang it up
        TestSupport.waitFor(() -> activeCall() != null, 5);
        assertEquals(number, activeCall().getRemoteContact());
        sip.hangupCall();
        TestSupport.waitFor(() -> activeCall() == null, 5);

        // Dial on an empty field refills it with the last number called.
        host.get().findViewById(R.id.dialButton).performClick();
        assertEquals(number, digits.getText().toString());

        // A hardware key on the dialer: its down and up events enter the digit once
        DialerFragment dialer = (DialerFragment) host.get().getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("DIALER");
        // Both the down and the up event reach onKey, yet only one 5 must be appended.
        dialer.onKey(dialer.getView(), KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        dialer.onKey(dialer.getView(), KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        assertEquals(number + "5", digits.getText().toString());
    }

    /**
     * Returns the first session whose isActive is true, or null when none is; any exception from
     * the service becomes an AssertionError, so callers inside waitFor lambdas need no handling of
     * their own.
     */
    private SipCallSession activeCall() {
        try {
            for (SipCallSession s : sip.getCalls()) {
                if (s.isActive()) {
                    return s;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
