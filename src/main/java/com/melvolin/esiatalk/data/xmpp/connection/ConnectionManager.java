/*
 * Central point between the connection items and the managers. Its static initializer registers
 * the packet extension parsers before the single instance exists, and ConnectionItem calls
 * getInstance before each connect, so the parsers are in place before any packet is read. Outgoing
 * packets go through sendPacket, which turns every not-connected case into a NetworkException.
 * Incoming packets, sign-ins and disconnects arrive from ConnectionItem on the UI thread and are
 * handed to every manager the application returns for the matching listener interface.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.Received;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.ReceivedProvider;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.Request;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.RequestProvider;
import com.melvolin.esiatalk.data.xmpp.extensions.seen.Seen;
import com.melvolin.esiatalk.data.xmpp.extensions.seen.SeenProvider;
import com.melvolin.esiatalk.data.xmpp.extensions.undelivered.Undelivered;
import com.melvolin.esiatalk.data.xmpp.extensions.undelivered.UndeliveredProvider;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.Ping;

/**
 * Connects the accounts, sends packets through them and hands what they receive and how they
 * connect to the managers.
 */
public class ConnectionManager {

    private static final String TAG = ConnectionManager.class.getSimpleName();

    private static final ConnectionManager instance;

    static {
        // The parsers of the app's own extensions and of the ping request.
        ProviderManager providerManager = ProviderManager.getInstance();
        providerManager.addExtensionProvider(Received.ELEMENT_NAME, Received.NAMESPACE,
                new ReceivedProvider());
        providerManager.addExtensionProvider(Request.ELEMENT_NAME, Request.NAMESPACE,
                new RequestProvider());
        providerManager.addExtensionProvider(Seen.ELEMENT_NAME, Seen.NAMESPACE,
                new SeenProvider());
        providerManager.addExtensionProvider(Undelivered.ELEMENT_NAME, Undelivered.NAMESPACE,
                new UndeliveredProvider());
        providerManager.addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, Ping.class);

        instance = new ConnectionManager();
        // Loads NetworkManager, whose constructor registers the connectivity receiver that later
        // calls updateConnections.
        NetworkManager.getInstance();
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    private ConnectionManager() {
    }

    /**
     * Connects every account that is not connected.
     */
    public void updateConnections(boolean userRequest) {
        // ConnectionItem.updateConnection returns at once for an item that is connecting or signed
        // in, so repeated calls do not start duplicate attempts.
        for (AccountItem accountItem : AccountManager.getInstance().getAccountItems())
            accountItem.updateConnection(userRequest);
    }

    /**
     * Sends through the account's signed-in connection.
     *
     * @throws NetworkException when the account is unknown or not connected.
     */
    public void sendPacket(String account, Packet packet) throws NetworkException {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null)
            throw new NetworkException(R.string.network_is_offline);
        XMPPConnection connection = accountItem.getConnection();
        // getConnection stays null until the item is signed in; isAuthenticated also catches a
        // session that dropped before the item's state caught up.
        if (connection == null || !connection.isAuthenticated())
            throw new NetworkException(R.string.network_is_offline);
        try {
            connection.sendPacket(packet);
        } catch (IllegalStateException e) {
            throw new NetworkException(R.string.network_is_offline);
        }
    }

    void processPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        for (OnPacketListener listener : Application.getInstance()
                .getManagers(OnPacketListener.class)) {
            // A RuntimeException in one listener is logged, and the remaining listeners still
            // receive the packet.
            try {
                listener.onPacket(connection, bareAddress, packet);
            } catch (RuntimeException e) {
                LogManager.exception(listener, e);
            }
        }
    }

    void onAuthorized(ConnectionItem connection) {
        // Exceptions are not caught here, so one thrown by a listener ends the loop and propagates
        // to the posted callback.
        for (OnAuthorizedListener listener : Application.getInstance()
                .getManagers(OnAuthorizedListener.class))
            listener.onAuthorized(connection);
    }

    void onDisconnect(ConnectionItem connection) {
        LogManager.d(TAG, "disconnect " + connection.getRealJid());
        for (OnDisconnectListener listener : Application.getInstance()
                .getManagers(OnDisconnectListener.class))
            listener.onDisconnect(connection);
    }
}
