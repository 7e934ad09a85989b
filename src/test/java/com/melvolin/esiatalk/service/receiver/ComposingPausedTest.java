/*
 * Checks that the ComposingPaused broadcast turns a composing chat state into a paused one. Two
 * fresh accounts are signed up: one is added to the app, and the other connects as a plain Smack
 * peer that records every chat-state element it receives. Typing through ChatStateExtensionManager
 * must deliver "composing". Firing the receiver's intent directly must then deliver "paused", in
 * that order.
 */
package com.melvolin.esiatalk.service.receiver;

import static org.junit.Assert.assertEquals;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.extensions.ChatStateExtensionManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ComposingPausedTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
    }

    @Test
    public void pausedIntentSendsThePausedChatState() throws Exception {
        String a = ChatAccounts.randomMdn(), b = ChatAccounts.randomMdn();
        ChatAccounts.signUp(a);
        ChatAccounts.signUp(b);
        String account = ChatAccounts.addToApp(a);
        XMPPConnection peer = ChatAccounts.peer(b, "phone");
        // Thread-safe, since Smack calls the listener on its own thread while the test polls.
        final List<String> states = new CopyOnWriteArrayList<>();
        peer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Records only chat-state extensions, by element name, so other extensions on the
                // same message are ignored.
                for (PacketExtension e : packet.getExtensions())
                    if (e instanceof ChatStateExtension)
                        states.add(e.getElementName());
            }
        }, new PacketTypeFilter(Message.class));
        try {
            String user = b + "@" + Application.serverChat;
            // The chat must exist before onComposing is called for it.
            MessageManager.getInstance().getOrCreateChat(account, user);
            ChatStateExtensionManager.getInstance().onComposing(account, user, "hel");
            // Waits for exactly one state, so the paused state that comes later can be told apart
            // by the size growing to two.
            TestSupport.waitFor(() -> states.size() == 1, 5);
            assertEquals("[composing]", states.toString());

            // The pause alarm goes off
            Application.getInstance().sendBroadcast(ComposingPaused.createIntent(Application.getInstance(), account, user));
            // The broadcast is delivered on the main looper; idling it runs the receiver before
            // the wait.
            ShadowLooper.idleMainLooper();
            TestSupport.waitFor(() -> states.size() == 2, 5);
            assertEquals("[composing, paused]", states.toString());
        } finally {
            // Disconnects in finally, so a failed assertion still closes the peer's connection.
            peer.disconnect();
        }
    }
}
