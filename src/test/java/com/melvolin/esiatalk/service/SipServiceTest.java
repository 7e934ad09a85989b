/*
 * Exercises SipService through its AIDL binder together with InCallActivity. setUp signs in a
 * random number, binds a fresh service and warms up the in-call screen once per run. Each test
 * then places or receives a call and drives the screen's buttons. It checks the call log rows
 * stored with ActiveAndroid, the RTP statistics the test server logged, the media state, toasts
 * and notifications. Incoming calls are produced with Endpoint.ringAccount once the account has
 * registered, and tearDown destroys the screen and stops the stack before the next test.
 */
package com.melvolin.esiatalk.service;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.MediaState;
import com.melvolin.esiatalk.pjsip.SipProfileState;
import com.melvolin.esiatalk.server.ApiServer;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.call.InCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls through SipService's binder and the in-call screen, on the pjsua2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private Application app;
    private ISipService sip;
    private ActivityController<InCallActivity> inCall;
    /**
     * Static, so the slow first load of the screen in setUp happens once rather than in every test
     * instance, for as long as the class stays loaded.
     */
    private static boolean screenLoaded;

    @Before
    public void setUp() throws Exception {
        app = Application.getInstance();
        // The random suffix lies in 1000000..9999999, so each test signs in a fresh seven-digit
        // number.
        TestSupport.signedIn("62811" + (1000000 + new Random().nextInt(9000000)), "secret1");
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions("android.permission.USE_SIP");
        // Registered for the component rather than for one intent, so any bind to SipService
        // receives this binder.
        IBinder binder = Robolectric.buildService(SipService.class).create().get().onBind(new Intent(app, SipService.class));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
        sip = ISipService.Stub.asInterface(binder);
        if (!screenLoaded) {
            // The first screen of a run loads the resources for seconds: the call must not outrun it
            Robolectric.buildActivity(InCallActivity.class).setup().destroy();
            screenLoaded = true;
        }
        // The in-call screen is not launched twice within 2 s of elapsed time
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        if (inCall != null) {
            inCall.pause().stop().destroy();
        }
        sip.sipStop();
        // Returns once the service's executor has torn the stack down
        sip.getSipProfileState();
    }

    @Test
    public void outgoingCallIsLoggedAndItsStatisticsPosted() throws Exception {
        String callee = "62812" + (1000000 + new Random().nextInt(9000000));
        // The server's RTP log keeps entries across tests, so the count is taken before the call
        // and exactly one more entry is expected after it.
        int rtpBefore = rtpLogs(callee);
        sip.makeCall(callee);
        openInCallScreen();
        assertEquals(callee, text(R.id.incall_number));
        // The screen must first show "ringing" and then "connected" with its timer at "00:00".
        TestSupport.waitFor(() -> text(R.id.incall_state).equals(app.getString(R.string.incall_ringing)), 5);
        assertEquals(app.getString(R.string.incall_ringing), text(R.id.incall_state));
        TestSupport.waitFor(() -> text(R.id.incall_state).startsWith(app.getString(R.string.incall_connected, "")), 5);
        assertEquals(app.getString(R.string.incall_connected, "00:00"), text(R.id.incall_state));

        inCall.get().findViewById(R.id.incall_hangup).performClick();
        // The call log row and the RTP post both arrive asynchronously after hangup, so the wait
        // covers both.
        TestSupport.waitFor(() -> !calls(callee).isEmpty() && rtpLogs(callee) > rtpBefore, 5);
        List<CallerInfo> rows = calls(callee);
        assertEquals(1, rows.size());
        assertEquals("outgoing", rows.get(0).call_type);
        assertEquals(app.getString(R.string.incall_ended), text(R.id.incall_state));
        assertEquals(rtpBefore + 1, rtpLogs(callee));
    }

    @Test
    public void muteSpeakerAndKeypadReachTheCallAndShowOnTheScreen() throws Exception {
        sip.makeCall("62812" + (1000000 + new Random().nextInt(9000000)));
        openInCallScreen();
        TestSupport.waitFor(() -> text(R.id.incall_state).startsWith(app.getString(R.string.incall_connected, "")), 5);
        // CopyOnWriteArrayList because the stack writes log entries on its own thread while the
        // test reads them.
        List<String> stackLog = new CopyOnWriteArrayList<>();
        // Replaces Endpoint's private static logWriter by reflection; the target is null because
        // the field is static. It is set after the call connects, so only later entries such as
        // the DTMF one are captured.
        Field writer = Endpoint.class.getDeclaredField("logWriter");
        writer.setAccessible(true);
        writer.set(null, new LogWriter() {
            @Override
            public void write(LogEntry entry) {
                stackLog.add(entry.getMsg());
            }
        });
        inCall.get().findViewById(R.id.buttonpound).performClick();
        // The pound key must reach the stack as a DTMF "#", which is seen at the end of a log
        // message.
        TestSupport.waitFor(() -> stackLog.stream().anyMatch(m -> m.endsWith("DTMF #")), 5);
        assertTrue(stackLog.stream().anyMatch(m -> m.endsWith("DTMF #")));
        ToggleButton mute = (ToggleButton) inCall.get().findViewById(R.id.mute);
        ToggleButton speaker = (ToggleButton) inCall.get().findViewById(R.id.speaker);
        assertTrue(mute.isEnabled());

        mute.performClick();
        speaker.performClick();
        // The toggle clicks go through the service, so both flags must appear in the media state
        // the binder reports.
        TestSupport.waitFor(() -> media().isMicrophoneMute && media().isSpeakerphoneOn, 5);
        assertTrue(sip.getCurrentMediaState().isMicrophoneMute);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // The screen follows the media state the service broadcasts, whoever changes it
        sip.muteCall(0);
        sip.setSpeakerphoneOn(false);
        TestSupport.waitFor(() -> !mute.isChecked() && !speaker.isChecked(), 5);
        assertTrue(!mute.isChecked() && !speaker.isChecked());
        assertTrue(!media().isMicrophoneMute);
        inCall.get().findViewById(R.id.incall_hangup).performClick();
    }

    @Test
    public void incomingCallAnsweredIsLogged() throws Exception {
        String caller = ringFromOutside();
        assertEquals(app.getString(R.string.incall_incoming), text(R.id.incall_state));
        assertEquals(View.VISIBLE, inCall.get().findViewById(R.id.incall_incoming).getVisibility());

        inCall.get().findViewById(R.id.incall_answer).performClick();
        TestSupport.waitFor(() -> text(R.id.incall_state).startsWith(app.getString(R.string.incall_connected, "")), 5);
        assertEquals(app.getString(R.string.incall_connected, "00:00"), text(R.id.incall_state));
        assertEquals(View.GONE, inCall.get().findViewById(R.id.incall_incoming).getVisibility());
        // Counted here, after answering, so the single post from this call's hangup is the
        // difference.
        int rtpBefore = rtpLogs(caller);
        inCall.get().findViewById(R.id.incall_hangup).performClick();
        TestSupport.waitFor(() -> !calls(caller).isEmpty() && rtpLogs(caller) > rtpBefore, 5);
        assertEquals("incoming", calls(caller).get(0).call_type);
        assertEquals(rtpBefore + 1, rtpLogs(caller));
    }

    @Test
    public void incomingCallDeclinedIsLoggedUnanswered() throws Exception {
        String caller = ringFromOutside();
        inCall.get().findViewById(R.id.incall_decline).performClick();
        TestSupport.waitFor(() -> !calls(caller).isEmpty(), 5);
        List<CallerInfo> rows = calls(caller);
        assertEquals(1, rows.size());
        assertEquals("incoming", rows.get(0).call_type);
        // A declined call is stored as incoming and already read, so it adds nothing to the unread
        // missed-call count. With no media, no RTP entry is posted.
        assertEquals(1, rows.get(0).read);
        assertEquals(app.getString(R.string.incall_ended), text(R.id.incall_state));
        assertEquals(0, rtpLogs(caller));
    }

    @Test
    public void callerGivingUpLeavesAnUnreadMissedCall() throws Exception {
        String caller = ringFromOutside();
        // The table is shared with earlier tests, so the unread count is compared before and after
        // rather than taken as absolute.
        int missedBefore = new Select().from(CallerInfo.class).where("read = ?", 0).count();
        // Ends the ringing call from the caller's side. The call returns true only if the id names
        // a known call.
        assertTrue(Endpoint.hangupRemote(ringingCallId));
        TestSupport.waitFor(() -> !calls(caller).isEmpty(), 5);
        List<CallerInfo> rows = calls(caller);
        assertEquals(1, rows.size());
        assertEquals("missed", rows.get(0).call_type);
        assertEquals(0, rows.get(0).read);
        // The Call tab's badge counts the unread rows, on the broadcast it gets
        assertEquals(missedBefore + 1, new Select().from(CallerInfo.class).where("read = ?", 0).count());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> CallHome.ACTION_CALL.equals(i.getAction())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification titled with the missed-call string must exist, and its text must start
        // with the caller's number.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.missed_call).equals(shadowOf(n).getContentTitle().toString())
                        && shadowOf(n).getContentText().toString().startsWith(caller)));
    }

    @Test
    public void failedRegistrationEndsTheOutgoingCallUnlogged() throws Exception {
        String callee = "62812" + (1000000 + new Random().nextInt(9000000));
        // An empty password makes registration fail. The screen must show "ended" with
        // "Unauthorized" in it, finish, and write no call log row.
        PreferencesManager.setString(R.string.account_password_key, "");
        sip.makeCall(callee);
        openInCallScreen();
        TestSupport.waitFor(() -> inCall.get().isFinishing(), 5);
        assertTrue(text(R.id.incall_state).startsWith(app.getString(R.string.incall_ended)));
        assertTrue(text(R.id.incall_state).contains("Unauthorized"));
        assertTrue(inCall.get().isFinishing());
        assertTrue(calls(callee).isEmpty());
    }

    @Test
    public void noNetworkRefusesTheCall() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connectivity. makeCall then shows the no-network toast
        // and starts no activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        sip.makeCall("6281234567890");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A field rather than a local, because it is assigned inside the waitFor lambda, which cannot
     * assign locals.
     */
    private int ringingCallId;

    /** An outside number rings the user: the account registers as a call push makes it, then the call arrives. */
    private String ringFromOutside() throws Exception {
        String caller = "62813" + (1000000 + new Random().nextInt(9000000));
        sip.sipStart(true);
        // rung once this service's account has registered: the stand-in rings the last one, not one an earlier test left
        TestSupport.waitFor(() -> profile() != null && profile().getExpires() > 0, 5);
        // ringAccount returns a negative id until an account can be rung, so it is retried until
        // it gives a call id.
        TestSupport.waitFor(() -> (ringingCallId = Endpoint.ringAccount(caller)) >= 0, 5);
        assertTrue("the account registered", ringingCallId >= 0);
        openInCallScreen();
        TestSupport.waitFor(() -> text(R.id.incall_state).equals(app.getString(R.string.incall_incoming)), 5);
        assertEquals(caller, text(R.id.incall_number));
        return caller;
    }

    /**
     * Waits for the service to start an activity, checks it carries the in-call action, and builds
     * InCallActivity from that same intent so the screen reads the call from it.
     */
    private void openInCallScreen() throws Exception {
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the in-call screen is started", started);
        assertEquals("com.melvolin.esiatalk.phone.action.INCALL", started.getAction());
        inCall = Robolectric.buildActivity(InCallActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Turns a binder exception into an AssertionError so the call can be used inside waitFor
     * lambdas.
     */
    private SipProfileState profile() {
        try {
            return sip.getSipProfileState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MediaState media() {
        try {
            return sip.getCurrentMediaState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) inCall.get().findViewById(id)).getText().toString();
    }

    /**
     * Every call log row stored for the number, in the order the query returns them.
     */
    private static List<CallerInfo> calls(String number) {
        return new Select().from(CallerInfo.class).where("phone_number = ?", number).execute();
    }

    /** The RTP statistics the REST replacement has recorded for calls to the number. */
    private static int rtpLogs(String callTo) {
        try {
            int n = 0;
            // Counts entries whose JSON text contains the number anywhere, not only in one field.
            // The random numbers keep other tests' entries out.
            for (JsonObject o : TestSupport.server().logged("rtp")) {
                if (o.toString().contains(callTo)) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
