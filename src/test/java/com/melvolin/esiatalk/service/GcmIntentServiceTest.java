/*
 * Drives GcmIntentService end to end under Robolectric. Each test builds a push payload as a
 * Bundle and broadcasts it as a push receive intent. It then picks GcmIntentService out of the
 * started-service queue, runs its handleIntent directly, and checks the app state the push should
 * change. setUp registers a SipService binder so the service under test can bind it, and tearDown
 * stops the SIP stack through that same service. The three tests cover a signed-in user receiving
 * each push type, a push whose collapse key names another user, and a push that arrives while the
 * app is signed out.
 */
package com.melvolin.esiatalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionState;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.SipProfileState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;
    /**
     * One SipService instance per test. The bind registration in setUp and the stop in tearDown
     * both reach it, so a stack that a push started is the one that gets stopped.
     */
    private ServiceController<SipService> sipService;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        app = Application.getInstance();
        // Granted at install, as the manifest asks
        shadowOf(app).grantPermissions("android.permission.USE_SIP");
        // The host binds SipService for whoever asks, as Android does for the app's own service.
        sipService = Robolectric.buildService(SipService.class).create();
        Intent sip = new Intent(app, SipService.class);
        // Registered for this exact intent, so a bindService with an equal intent receives this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sip,
                new ComponentName(app, SipService.class), sipService.get().onBind(sip));
    }

    @After
    public void tearDown() throws Exception {
        // The binder comes from the same service created in setUp, so sipStop reaches whatever
        // stack the call push started.
        ISipService binder = ISipService.Stub.asInterface(sipService.get().onBind(null));
        binder.sipStop();
    }

    /** Google's push service hands a message to the app's receiver, which passes it to GcmIntentService. */
    private void push(Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Addresses the broadcast to this app by using its package name as the category.
        intent.addCategory(app.getPackageName());
        intent.putExtras(data);
        app.sendBroadcast(intent);
        // Sending is asynchronous. Idling the main looper delivers the broadcast, so the receiver
        // runs and records the service it starts.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Skips any other services started on the way until GcmIntentService turns up. If the
        // queue runs dry first, the assertion fails with its message.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the push receiver starts GcmIntentService", started);
        } while (!GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric records started services but does not run them. Building the service with
        // the captured intent and calling handleIntent runs the work synchronously on the test
        // thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // A second idle flushes main-thread work posted while the intent was handled, such as
        // notifications and broadcasts, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the smallest payload: the type under "messageType" and the target under
     * "collapse_key". Callers add the fields their type needs.
     */
    private static Bundle data(String messageType, String collapseKey) {
        Bundle b = new Bundle();
        b.putString("messageType", messageType);
        b.putString("collapse_key", collapseKey);
        return b;
    }

    /**
     * Returns the last posted notification, or null if none. The tests read it right after a push,
     * so the latest notification is that push's.
     */
    private android.app.Notification marketing() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void eachPushTypeHasItsEffectWhileSignedIn() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        TestSupport.signedIn(mdn, ChatAccounts.PASSWORD);
        // Saves account state 1. The signed-out test skips this step along with the sign-in.
        AccountConfig.saveAccountState(1);

        // 301 and 303: the marketing notification, the second with its link
        Bundle promo = data("301", "im" + mdn);
        promo.putString("heading", "Weekend promo");
        promo.putString("marketingText", "Half price calls");
        push(promo);
        assertEquals("Weekend promo", marketing().extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Half price calls", marketing().extras.getString(android.app.Notification.EXTRA_TEXT));
        Bundle linked = data("303", "im" + mdn);
        linked.putString("heading", "New packages");
        linked.putString("marketingText", "See them");
        linked.putString("link", "http://example.com/packages");
        linked.putString("showLink", "example.com");
        push(linked);
        assertEquals("New packages", marketing().extras.getString(android.app.Notification.EXTRA_TITLE));
        // Read as a CharSequence because the expected text is the message and the shown link
        // joined by a newline, not a plain string extra.
        assertEquals("See them\nexample.com", marketing().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // 701: the delivery report marks the SMS sent through the gateway as delivered
        String account = mdn + "@" + Application.serverChat + "/android";
        // The recipient takes digits 5 to 8 of the random number (substring 5..9), so each run
        // writes to a different conversation.
        String to = "6221555" + mdn.substring(5, 9) + "@" + Application.serverChat;
        SMSManager.getInstance().sendMessage(account, to, "see you at six");
        // Waits until the gateway has acknowledged the send, so the message carries the packet ID
        // the report below refers to.
        TestSupport.waitFor(() -> sms(account, to).isSent(), 10);
        MessageItem sms = sms(account, to);
        assertTrue("sent through the gateway", sms.isSent());
        Bundle report = data("701", "im" + mdn);
        report.putString("to", to);
        // The report names the message by its packet ID; that is what the delivery status is
        // matched on.
        report.putString("messageID", sms.getPacketID());
        report.putString("status", "delivered");
        push(report);
        assertTrue(sms.isDelivered());

        // 100 with collapse key call_1<user>: the stack registers on the pushed server for the call
        Bundle call = data("100", "call_1" + mdn);
        call.putString("server", "127.0.0.1:5061");
        call.putString("callerid", "62215550123");
        push(call);
        // The caller ID is stored with a leading "+" added to the pushed digits.
        assertEquals("+62215550123", PreferencesManager.getString(R.string.callerid, ""));
        ISipService binder = ISipService.Stub.asInterface(sipService.get().onBind(null));
        TestSupport.waitFor(() -> {
            try {
                SipProfileState state = binder.getSipProfileState();
                return state != null && state.isActive() && "127.0.0.1".equals(state.getServer());
            } catch (Exception e) {
                return false;
            }
        }, 10);
        SipProfileState state = binder.getSipProfileState();
        assertNotNull("the push starts the SIP stack", state);
        assertEquals("127.0.0.1", state.getServer());
        assertTrue("registered for the incoming call", state.isActive());

        // 200: the chat connection comes back
        String chat = ChatAccounts.addToApp(mdn);
        AccountItem item = AccountManager.getInstance().getAccount(chat);
        // Disconnects first, so a connected state afterwards can only come from the 200 push.
        item.disconnect();
        assertEquals(ConnectionState.offline, item.getState());
        push(data("200", "im" + mdn));
        TestSupport.waitFor(() -> item.getState() == ConnectionState.connected, 10);
        assertEquals(ConnectionState.connected, item.getState());
    }

    /**
     * Returns the newest message in the conversation, or null if there is none. The copy into an
     * ArrayList gives indexed access to the last item.
     */
    private static MessageItem sms(String account, String user) {
        List<MessageItem> items = new ArrayList<>(SMSManager.getInstance().getMessages(account, user));
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Test
    public void pushForAnotherUserIsDroppedAndLetsTheDeviceSleep() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        TestSupport.signedIn(mdn, ChatAccounts.PASSWORD);
        AccountConfig.saveAccountState(1);
        // The collapse key names a second random number, not the signed-in one.
        Bundle call = data("100", "call" + ChatAccounts.randomMdn());
        call.putString("server", "127.0.0.1:5061");
        call.putString("callerid", "62215550123");

        push(call);

        // The caller ID preference keeps its default "", so the payload was never applied.
        assertEquals("not for this phone", "", PreferencesManager.getString(R.string.callerid, ""));
        // Handling the push takes a wake lock, and it must be released even when the push is
        // dropped.
        assertFalse("the push's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushWhenSignedOutLogsTheDeviceOutByToken() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        // Only signs up. The account exists on the server, but the app itself is not signed in.
        TestSupport.signUp(mdn, ChatAccounts.PASSWORD);
        String token = "token-" + mdn;
        // Signs in straight against the server with the token as device token, which gives a
        // session tied to that token.
        String session = TestSupport.post("logon/signin", new JSONObject().put("username", mdn)
                .put("password", ChatAccounts.PASSWORD).put("apns_devicetoken", token))
                .getJSONObject("data").getString("sessionid");
        // The app holds the same token, so the server can find that session when the app reports
        // it by token.
        PreferencesManager.setString(R.string.registration_id, token);

        push(data("301", "im" + mdn));

        // profileCode gives 0 while the session is valid and -1 when the call fails. Either
        // nonzero value ends the wait, and the assertion then demands 95005.
        TestSupport.waitFor(() -> profileCode(mdn, session) != 0, 10);
        assertEquals("the server signed the device's session out", 95005, profileCode(mdn, session));
    }

    /**
     * Posts a profile query for the session and returns the response's "ecode". Any exception
     * becomes -1, so the polling in the caller ends instead of hanging.
     */
    private static int profileCode(String mdn, String session) {
        try {
            return TestSupport.post("account/profile", new JSONObject().put("mdn", mdn).put("session_id", session))
                    .getInt("ecode");
        } catch (Exception e) {
            return -1;
        }
    }
}
