/*
 * Answers XMPP ping requests for chat accounts. The static initializer registers the instance with
 * the Application. It also adds the ping namespace to service discovery on each Smack connection
 * created later, so peers can discover the support. onPacket replies to each GET ping with a
 * result IQ, sent through ConnectionManager on the same account; a send failure is only logged.
 */
package com.melvolin.esiatalk.data.xmpp.extensions;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.Ping;

public class PingExtensionManager implements OnPacketListener {

    private static final PingExtensionManager instance = new PingExtensionManager();

    static {
        Application.getInstance().addManager(instance);
        // Only connections created after this class loads get the feature.
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                ServiceDiscoveryManager.getInstanceFor(connection).addFeature(Ping.NAMESPACE);
            }
        });
    }

    public static PingExtensionManager getInstance() {
        return instance;
    }

    private PingExtensionManager() {
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        if (connection instanceof AccountItem) {
            String account = ((AccountItem) connection).getAccount();

            if (packet instanceof Ping) {
                Ping ping = (Ping) packet;
                // Only GET requests are answered; result or error pings are ignored, so two
                // clients never answer each other's replies in a loop.
                if (ping.getType() == IQ.Type.GET) {
                    try {
                        // createResultIQ builds the reply from the request, so the server can
                        // match it to the ping it sent.
                        ConnectionManager.getInstance().sendPacket(account, IQ.createResultIQ(ping));
                    } catch (NetworkException e) {
                        LogManager.exception(this, e);
                    }
                }
            }
        }
    }
}
