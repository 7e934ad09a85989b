/*
 * Robolectric tests of SmsViewActivity against the server that TestSupport points the app at.
 * setUp signs a fresh random number in and adds it to the app, so every test has its own account.
 * open builds the screen for a number at Application.serverChat, send types a text and taps send,
 * and shown reads the messages back from the list. Sent and delivery flags, incoming SMS and the
 * move of a thread to chat all arrive asynchronously, so each test polls with TestSupport.waitFor
 * before it asserts. tearDown disconnects the shared AccountManager after each test.
 */
package com.melvolin.esiatalk.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsViewActivityTest {

    private String mdn;
    private String account;

    /**
     * The app is pointed at the server first, then accounts are reset and a random number is
     * signed in. account keeps what addToApp returns, which is the key that open and the
     * SMSManager calls use.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        ChatAccounts.reset();
        mdn = ChatAccounts.randomMdn();
        ChatAccounts.signedIn(mdn);
        account = ChatAccounts.addToApp(mdn);
    }

    @After
    public void tearDown() {
        AccountManager.getInstance().disconnect();
    }

    private SmsViewActivity open(String number) {
        // setup() takes the activity through create, start and resume, so its views can be found
        // as soon as this returns.
        return Robolectric.buildActivity(SmsViewActivity.class, SmsViewActivity.createIntent(
                Application.getInstance(), account, number + "@" + Application.serverChat)).setup().get();
    }

    private static void send(SmsViewActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.sms_input)).setText(text);
        // Setting the text must update the counter to the text's length before sending; for
        // example, "hello outside" shows 13.
        assertEquals(String.valueOf(text.length()), ((TextView) activity.findViewById(R.id.input_counter)).getText().toString());
        activity.findViewById(R.id.sms_send).performClick();
    }

    private static List<MessageItem> shown(SmsViewActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.sms_list)).getAdapter();
        List<MessageItem> items = new ArrayList<>();
        // Only MessageItem entries are collected, so an index into the result counts messages
        // alone and skips any other adapter items.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof MessageItem)
                items.add((MessageItem) adapter.getItem(i));
        return items;
    }

    private static String outsideNumber() {
        // Replaces the first five characters of a random number with 62899, so the length stays
        // that of randomMdn's result. The number is never passed to signUp.
        return "62899" + ChatAccounts.randomMdn().substring(5);
    }

    @Test
    public void smsToNonUserShowsSentThenDelivered() throws Exception {
        SmsViewActivity activity = open(outsideNumber());
        send(activity, "hello outside");
        MessageItem sms = shown(activity).get(0);
        // Sent and delivered are polled separately so the test can check the gap between them,
        // when the message is sent but not yet delivered.
        TestSupport.waitFor(sms::isSent, 5);
        assertTrue("the server took it", sms.isSent());
        assertFalse("no report yet", sms.isDelivered());
        TestSupport.waitFor(sms::isDelivered, 8);
        assertTrue("the delivery report marks it delivered", shown(activity).get(0).isDelivered());
    }

    @Test
    public void smsFromOutsideNumberAppearsInNewThreadWithNotification() throws Exception {
        String from = outsideNumber();
        String user = from + "@" + Application.serverChat;
        TestSupport.server().outsideSms(from, mdn, "ping from outside");
        TestSupport.waitFor(() -> ChatManager.getInstance().getChatInbox(user, "sms") != null, 8);
        assertNotNull("a new SMS thread", ChatManager.getInstance().getChatInbox(user, "sms"));
        NotificationManager notifications = (NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        SmsViewActivity activity = open(from);
        assertEquals(1, shown(activity).size());
        assertEquals("ping from outside", shown(activity).get(0).getText());
        assertTrue(shown(activity).get(0).isIncoming());
    }

    @Test
    public void smsFromTheCountryCodeFormReachesAThreadStoredWithALeadingZero() throws Exception {
        String from = outsideNumber();
        // Drops the leading 62 and puts 0 in its place: 62899 followed by a tail becomes 0899
        // followed by the same tail, at serverChat.
        String zeroForm = "0" + from.substring(2) + "@" + Application.serverChat;
        SMSManager.getInstance().getOrCreateSms(account, zeroForm); // as the stored inbox opens it
        TestSupport.server().outsideSms(from, mdn, "to the zero form");
        TestSupport.waitFor(() -> SMSManager.getInstance().getMessages(account, zeroForm).size() == 1, 8);
        assertEquals(1, SMSManager.getInstance().getMessages(account, zeroForm).size());

        SmsViewActivity activity = open(from);
        // The assertion requires the call menu item to be handled even while service is null.
        activity.service = null; // the SIP service binding has not connected yet
        assertTrue(shadowOf(activity).clickMenuItem(R.id.call));
    }

    @Test
    public void smsToAUserMovesTheThreadToChat() throws Exception {
        String peer = ChatAccounts.randomMdn();
        ChatAccounts.signUp(peer);
        String user = peer + "@" + Application.serverChat;
        SmsViewActivity activity = open(peer);
        send(activity, "are you on chat");
        TestSupport.waitFor(() -> ChatManager.getInstance().getChatInbox(user, "chat") != null, 8);
        assertNotNull("the thread is a chat now", ChatManager.getInstance().getChatInbox(user, "chat"));
        // Once the thread has become a chat, no sms inbox is left for the same user.
        assertNull(ChatManager.getInstance().getChatInbox(user, "sms"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the chat screen opens", next);
        assertEquals(ChatViewActivity.class.getName(), next.getComponent().getClassName());
        // Opening the chat screen also finishes this one.
        assertTrue(activity.isFinishing());
    }
}
