/*
 * Runs ChatViewActivity against a live chat server, with a second logged-in connection playing the
 * other phone. setUp signs up two random numbers and adds one to the app as `account`. It logs the
 * other in as `peer`, whose incoming chat messages gather in `peerInbox` for peerReceives to
 * drain. The tests cover blank-input blocking, sending, delivery receipts, incoming replies,
 * offline queueing with resend on resume, and server errors with the repeat menu. They also cover
 * presence and last-seen text, shared-text intents, and finishing when no account is given.
 * tearDown closes the peer and the app's account connection.
 */
package com.melvolin.esiatalk.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.Received;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatViewActivityTest {

    private String account;
    private String peerMdn;
    private XMPPConnection peer;
    /**
     * Created in setUp before any test sends, so no chat message addressed to the peer is lost
     * before a test starts polling.
     */
    private PacketCollector peerInbox;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        ChatAccounts.reset();
        String mdn = ChatAccounts.randomMdn();
        peerMdn = ChatAccounts.randomMdn();
        ChatAccounts.signUp(mdn);
        ChatAccounts.signUp(peerMdn);
        account = ChatAccounts.addToApp(mdn);
        peer = ChatAccounts.peer(peerMdn, "phone");
        peerInbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
    }

    @After
    public void tearDown() {
        peer.disconnect();
        AccountManager.getInstance().disconnect();
    }

    /**
     * Builds the chat intent for number@serverChat on the app account and runs setup(). It returns
     * the controller so a test can later drive pause and resume.
     */
    private ActivityController<ChatViewActivity> open(String number) {
        return Robolectric.buildActivity(ChatViewActivity.class, ChatViewActivity.createIntent(
                Application.getInstance(), account, number + "@" + Application.serverChat)).setup();
    }

    private static void type(ChatViewActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.chat_input)).setText(text);
    }

    /**
     * Asserting that the button is enabled first makes an unsendable text fail here instead of
     * silently sending nothing.
     */
    private static void send(ChatViewActivity activity, String text) {
        type(activity, text);
        View send = activity.findViewById(R.id.chat_send);
        assertTrue(send.isEnabled());
        send.performClick();
    }

    /**
     * Keeps only MessageItem rows and skips other adapter items, so index 0 here is the first
     * message, not necessarily the first row.
     */
    private static List<MessageItem> shown(ChatViewActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.chat_list)).getAdapter();
        List<MessageItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof MessageItem)
                items.add((MessageItem) adapter.getItem(i));
        return items;
    }

    /** A message that reached the other phone; null when none came. */
    private Message peerReceives(String body) throws Exception {
        // A one-element array lets the lambda store the match, because it cannot assign a local
        // variable.
        Message[] got = new Message[1];
        TestSupport.waitFor(() -> {
            Message m;
            // Each poll drains every queued packet and drops the ones whose body does not match. A
            // later call cannot see messages that an earlier call consumed.
            while ((m = (Message) peerInbox.pollResult()) != null)
                if (body.equals(m.getBody()))
                    got[0] = m;
            return got[0] != null;
        }, 8);
        return got[0];
    }

    @Test
    public void chatSendAndReceiveWithDeliveredMark() throws Exception {
        ChatViewActivity activity = open(peerMdn).get();
        // Input made only of spaces and a newline counts as blank.
        type(activity, "  \n ");
        assertFalse("a blank message can't be sent", activity.findViewById(R.id.chat_send).isEnabled());

        send(activity, "hello peer");
        assertEquals("", ((EditText) activity.findViewById(R.id.chat_input)).getText().toString());
        Message got = peerReceives("hello peer");
        assertNotNull("the other phone got it", got);
        MessageItem mine = shown(activity).get(0);
        // At this point the message is sent but not yet delivered, because no receipt has come
        // back.
        assertTrue(mine.isSent());
        assertFalse(mine.isDelivered());

        // The other phone acknowledges it, as the app does for a receipt request.
        Message ack = new Message(got.getFrom());
        ack.addExtension(new Received(got.getPacketID()));
        peer.sendPacket(ack);
        // The wait polls the same MessageItem object, so the delivered flag must change on that
        // item in place.
        TestSupport.waitFor(mine::isDelivered, 5);
        assertTrue("marked delivered", shown(activity).get(0).isDelivered());

        Message reply = new Message(account, Message.Type.chat);
        reply.setBody("hello back");
        peer.sendPacket(reply);
        // Waits for a second message item to appear; the reply comes after the sent one.
        TestSupport.waitFor(() -> shown(activity).size() == 2, 5);
        MessageItem theirs = shown(activity).get(1);
        assertEquals("hello back", theirs.getText());
        assertTrue(theirs.isIncoming());
    }

    @Test
    public void messageTypedOfflineIsQueuedAndSentOnReconnect() throws Exception {
        ActivityController<ChatViewActivity> controller = open(peerMdn);
        ChatViewActivity activity = controller.get();
        // The account disconnects only after the screen opened online, so the send below happens
        // offline.
        AccountManager.getInstance().disconnect();

        send(activity, "while offline");
        // Running the main looper lets posted UI updates show the offline hint.
        ShadowLooper.idleMainLooper();
        TextView hint = (TextView) activity.findViewById(R.id.info);
        assertEquals(activity.getString(R.string.account_is_offline), hint.getText().toString());
        assertEquals("the offline hint shows", View.VISIBLE, hint.getVisibility());
        MessageItem queued = shown(activity).get(0);
        // A queued message is neither sent nor marked as an error.
        assertFalse(queued.isSent());
        assertFalse(queued.isError());

        // Coming back to the screen reconnects the account.
        controller.pause().resume();
        assertNotNull("sent after the reconnect", peerReceives("while offline"));
        // The same queued item becomes sent after the reconnect; no new item replaces it.
        assertTrue(queued.isSent());
    }

    @Test
    public void failedSendShowsRepeat() throws Exception {
        // The number is random and was never signed up, so the server answers the send with an
        // error.
        ChatViewActivity activity = open(ChatAccounts.randomMdn()).get();
        send(activity, "nobody there");
        MessageItem failed = shown(activity).get(0);
        TestSupport.waitFor(failed::isError, 5);
        assertTrue("the server's error marks it failed", failed.isError());
        TestSupport.waitFor(() -> activity.findViewById(R.id.alert_panel).getVisibility() == View.VISIBLE, 2);
        assertEquals("the peer can't take chat messages", View.VISIBLE, activity.findViewById(R.id.alert_panel).getVisibility());

        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        // Long-presses child 1 of the list, the row this test expects to hold the failed message.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        MenuItem repeat = (MenuItem) items.getItem(0);
        assertEquals(activity.getString(R.string.message_repeat), repeat.getTitle().toString());
        // Choosing repeat at position 0 adds a second message with the same text; the failed item
        // stays in the list.
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(2, shown(activity).size());
        assertEquals("nobody there", shown(activity).get(1).getText());
    }

    @Test
    public void lastSeenShowsWhenThePeerIsOffline() throws Exception {
        Message hello = new Message(account, Message.Type.chat);
        hello.setBody("hi");
        peer.sendPacket(hello);
        // Hearing from the peer subscribes to its presence, which the server asks before it tells last seen.
        String user = peerMdn + "@" + Application.serverChat;
        // The screen opens only after the roster reports the peer as available, so its first
        // status read is Online.
        TestSupport.waitFor(() -> AccountManager.getInstance().getAccount(account).getConnection()
                .getRoster().getPresence(user).isAvailable(), 5);
        TextView online = (TextView) open(peerMdn).get().findViewById(R.id.status_text);
        TestSupport.waitFor(() -> online.getText().length() > 0, 3);
        assertEquals("Online", online.getText().toString());

        peer.disconnect();
        // This waits until the roster sees the peer go offline before a new screen is opened.
        TestSupport.waitFor(() -> !AccountManager.getInstance().getAccount(account).getConnection()
                .getRoster().getPresence(user).isAvailable(), 5);
        Thread.sleep(1100); // the server counts whole seconds, and 0 reads as online
        TextView offline = (TextView) open(peerMdn).get().findViewById(R.id.status_text);
        TestSupport.waitFor(() -> offline.getText().length() > 0, 3);
        // The pattern accepts any duration between "Last seen" and "ago".
        assertTrue(offline.getText().toString(), offline.getText().toString().matches("Last seen .* ago"));
    }

    @Test
    public void sharedTextFillsTheInputAndEarlyCallOrPhonesIntentWork() throws Exception {
        // A send intent with shared text must put that text into the input box, not send it.
        ChatViewActivity activity = Robolectric.buildActivity(ChatViewActivity.class, ChatViewActivity.createSendIntent(
                Application.getInstance(), account, peerMdn + "@" + Application.serverChat, "look at this")).setup().get();
        assertEquals("look at this", ((EditText) activity.findViewById(R.id.chat_input)).getText().toString());
        activity.service = null; // the SIP service binding has not connected yet
        // The call menu item must be handled even while the service is null.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.call));

        // Checks that the manifest declares an activity able to take the phone-picker intent for a
        // contact URI.
        Intent phones = PhonesContactDialogActivity.createIntent(activity, Uri.parse("content://com.android.contacts/contacts/1"), "Budi", null);
        assertNotNull("an activity takes it", activity.getPackageManager().resolveActivity(phones, 0));
    }

    @Test
    public void chatOpenedBeforeTheChatAccountExistsCloses() throws Exception {
        // With a null account, only create() runs, and the activity must already be finishing by
        // then.
        ChatViewActivity activity = Robolectric.buildActivity(ChatViewActivity.class, ChatViewActivity.createIntent(
                Application.getInstance(), null, peerMdn + "@" + Application.serverChat)).create().get();
        assertTrue(activity.isFinishing());
    }
}
