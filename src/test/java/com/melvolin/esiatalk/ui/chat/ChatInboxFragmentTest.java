/*
 * Runs ChatInboxFragment inside a bare host activity against a live chat server and checks the
 * inbox it shows. The test signs up a local account, has separate peer connections each send one
 * chat message, and has the server deliver an SMS from an outside number. It then checks the list
 * order, last text, unread count, search filtering and removal through the long-press menu. The
 * `account` field must be set before chatFrom runs, because chatFrom addresses its message to it.
 * tearDown closes every peer connection in `peers` along with the app's own account connection.
 */
package com.melvolin.esiatalk.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInboxFragmentTest {

    /** Holds the inbox as CallHome's SMS tab does. */
    public static class Host extends ActionBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat finds an AppCompat theme
            // when it builds the window.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // This id must match the container id passed to the fragment transaction below.
            frame.setId(R.id.container);
            setContentView(frame);
            // commitNow attaches the fragment synchronously, so its views already exist when
            // setup() returns and the test can find the list.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ChatInboxFragment()).commitNow();
        }
    }

    /**
     * The app's chat account address from addToApp; chatFrom sends to it, so it stays null until
     * the test sets it.
     */
    private String account;
    /**
     * Every peer that chatFrom logs in is kept here so tearDown can disconnect it.
     */
    private final List<XMPPConnection> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The app is pointed at the server before the accounts are reset.
        TestSupport.pointAppAtServer();
        ChatAccounts.reset();
    }

    @After
    public void tearDown() {
        for (XMPPConnection peer : peers)
            peer.disconnect();
        AccountManager.getInstance().disconnect();
    }

    /**
     * Signs up a fresh number, logs it in with the "phone" resource and sends one chat to the
     * account. It returns the bare address, number@serverChat, that the inbox keys the thread by.
     */
    private String chatFrom(String mdn, String text) throws Exception {
        ChatAccounts.signUp(mdn);
        XMPPConnection peer = ChatAccounts.peer(mdn, "phone");
        peers.add(peer);
        Message m = new Message(account, Message.Type.chat);
        m.setBody(text);
        peer.sendPacket(m);
        String user = mdn + "@" + Application.serverChat;
        // Waiting for the "chat" thread before returning makes each later chatFrom call arrive
        // later, which is what the newest-first order relies on.
        TestSupport.waitFor(() -> ChatManager.getInstance().getChatInbox(user, "chat") != null, 5);
        return user;
    }

    /**
     * Reads the adapter in display order and maps each ChatInbox item to its user address.
     */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            users.add(((ChatInbox) adapter.getItem(i)).getUser());
        return users;
    }

    @Test
    public void threadsNewestFirstSearchFiltersLongPressRemoves() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        ChatAccounts.signUp(mdn);
        account = ChatAccounts.addToApp(mdn);
        String older = chatFrom(ChatAccounts.randomMdn(), "first chat");
        String newer = chatFrom(ChatAccounts.randomMdn(), "second chat");
        // Keeps a random number's tail after its first five characters and puts the fixed prefix
        // in front.
        String outside = "62899" + ChatAccounts.randomMdn().substring(5);
        TestSupport.server().outsideSms(outside, mdn, "an sms");
        String sms = outside + "@" + Application.serverChat;
        // The outside sender lands in an "sms" thread rather than a "chat" one, and this wait gets
        // a longer limit of 8.
        TestSupport.waitFor(() -> ChatManager.getInstance().getChatInbox(sms, "sms") != null, 8);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView list = (ListView) host.findViewById(R.id.chat_inbox_list);
        // The adapter fills asynchronously, so the test waits until all three threads are listed.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 2);
        // The SMS arrived last, so it sorts first, ahead of newer and then older.
        assertEquals("newest first", List.of(sms, newer, older), rows(list));
        // Measuring and laying out the list makes it create child rows; getChildAt has nothing to
        // return before this.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("an sms", ((TextView) list.getChildAt(0).findViewById(R.id.chat_last_text)).getText().toString());
        // Row 1 is the newer thread, which received one message and was never opened, so it shows
        // one unread.
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.chat_unread)).getText().toString());

        EditText search = (EditText) host.findViewById(R.id.search);
        // The first 12 characters of newer's address are used as the query, and only that thread
        // is expected to remain.
        search.setText(newer.substring(0, 12));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 2);
        assertEquals(List.of(newer), rows(list));
        search.setText("");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 2);

        // A fresh layout rebuilds the child rows for the restored three-item adapter before row 1
        // is pressed.
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(host.getString(R.string.remove_message), ((MenuItem) items.getItem(1)).getTitle().toString());
        // Clicking position 1 removes the newer thread, and the two threads left keep their order.
        menu.getListView().performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 2);
        assertEquals(List.of(sms, older), rows(list));
    }
}
