/*
 * Sends a chat message between two accounts that are both added to this one app. It then checks
 * that the receiving side stores and notifies it, and that the sender's copy becomes delivered,
 * both in memory and in MessageTable. setUp clears the static chats and messages of earlier tests
 * so each list starts empty.
 */
package com.melvolin.esiatalk.data.xmpp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        ChatAccounts.reset();
    }

    /**
     * Copies the manager's list so the test reads a snapshot while answers from other threads may
     * still add to it.
     */
    private static List<MessageItem> messages(String account, String user) {
        return new ArrayList<>(MessageManager.getInstance().getMessages(account, user));
    }

    /** Rows stored for the chat: text and whether incoming / delivered. */
    private static List<String> stored(String account, String user) {
        List<String> rows = new ArrayList<>();
        Cursor c = MessageTable.getInstance().list(account, user, Long.MAX_VALUE, 30);
        try {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex("text"))
                        + (c.getInt(c.getColumnIndex("incoming")) != 0 ? " in" : " out")
                        + (c.getInt(c.getColumnIndex("delivered")) != 0 ? " delivered" : ""));
        } finally {
            c.close();
        }
        return rows;
    }

    @Test
    public void messageArrivesIsStoredAndTheSendersCopyIsMarkedDelivered() throws Exception {
        String a = ChatAccounts.randomMdn(), b = ChatAccounts.randomMdn();
        ChatAccounts.signUp(a);
        ChatAccounts.signUp(b);
        String accountA = ChatAccounts.addToApp(a);
        String accountB = ChatAccounts.addToApp(b);
        String userA = Jid.getBareAddress(accountA), userB = Jid.getBareAddress(accountB);
        MessageManager.getInstance().sendMessage(accountA, userB, "hello there");

        // The && keeps the sender's get(0) from running until the receiver holds its one message.
        TestSupport.waitFor(() -> messages(accountB, userA).size() == 1
                && messages(accountA, userB).get(0).isDelivered(), 10);
        MessageItem received = messages(accountB, userA).get(0);
        assertEquals("hello there", received.getText());
        assertTrue(received.isIncoming());
        assertNotNull("in the peer's inbox", ChatManager.getInstance().getChatInbox(userA, ChatManager.TYPE_CHAT));
        NotificationManager notifications = (NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification in all, for the received message.
        assertEquals("and notified", 1, shadowOf(notifications).getAllNotifications().size());
        MessageItem sent = messages(accountA, userB).get(0);
        assertTrue(sent.isSent());
        assertTrue("the peer's receipt marks it delivered", sent.isDelivered());

        // The database row can trail the in-memory delivered flag, so it is polled for up to five
        // seconds; the receiver's row carries no delivered flag.
        TestSupport.waitFor(() -> stored(accountA, userB).toString().equals("[hello there out delivered]"), 5);
        assertEquals("[hello there out delivered]", stored(accountA, userB).toString());
        assertEquals("[hello there in]", stored(accountB, userA).toString());
    }
}
