/*
 * Checks the app's chat connection against a live chat server. It answers an XMPP ping sent by a
 * second, plain Smack client. After AccountManager disconnects it,
 * ConnectionManager.updateConnections brings it back, and packets sent through ConnectionManager
 * reach that client. setUp clears the static chat state, signs up two random numbers, adds the
 * first to the app once connected and logs the second in as the peer.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private String account;
    private XMPPConnection peer;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        ChatAccounts.reset();
        String mdn = ChatAccounts.randomMdn(), other = ChatAccounts.randomMdn();
        ChatAccounts.signUp(mdn);
        ChatAccounts.signUp(other);
        account = ChatAccounts.addToApp(mdn);
        peer = ChatAccounts.peer(other, "phone");
    }

    @Test
    public void pingIsAnswered() throws Exception {
        IQ ping = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<ping xmlns='urn:xmpp:ping'/>";
            }
        };
        ping.setType(IQ.Type.GET);
        ping.setTo(account);
        // The collector is made before sending and matches by packet id, so an answer that arrives
        // quickly is not missed.
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        peer.sendPacket(ping);
        // A one-element array lets the lambda hand the polled packet to the asserts after the
        // wait.
        final Packet[] answer = new Packet[1];
        TestSupport.waitFor(() -> (answer[0] = collector.pollResult()) != null, 5);
        assertNotNull("no answer to the ping", answer[0]);
        assertEquals(IQ.Type.RESULT, ((IQ) answer[0]).getType());
        peer.disconnect();
    }

    @Test
    public void disconnectedAccountReconnectsOnUpdateConnections() throws Exception {
        AccountItem item = AccountManager.getInstance().getAccount(account);
        AccountManager.getInstance().disconnect();
        // Checked without waiting, since disconnect has set the state to offline by the time it
        // returns.
        assertEquals(ConnectionState.offline, item.getState());

        ConnectionManager.getInstance().updateConnections(false);

        TestSupport.waitFor(() -> item.getState() == ConnectionState.connected, 10);
        assertEquals(ConnectionState.connected, item.getState());
        Message message = new Message(peer.getUser(), Message.Type.chat);
        message.setBody("back");
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        ConnectionManager.getInstance().sendPacket(account, message);
        // nextResult waits up to 5000 ms for a packet with the message's id to reach the peer.
        assertNotNull("sent through the new connection", collector.nextResult(5000));
        peer.disconnect();
    }
}
