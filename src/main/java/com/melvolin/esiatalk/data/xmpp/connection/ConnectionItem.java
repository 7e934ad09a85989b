/*
 * Keeps one XMPP session alive: updateConnection builds a Smack connection and queues connect and
 * login as a task on a single daemon thread, while the state moves from offline to connecting to
 * connected, or to waiting after a failure. Results from that thread and every received packet are
 * posted to the UI thread. Each such callback first checks that its connection is still the one
 * held in xmppConnection, so results of a replaced or closed attempt are dropped. The state and
 * xmppConnection fields are guarded by the object's monitor. After a failed attempt or a close on
 * error, onClosed tries again ten seconds later if the network is available.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.Jid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * One XMPP connection: it connects and signs in on its own thread, hands every incoming packet
 * to ConnectionManager on the UI thread, and after a failure or a lost connection tries again.
 * Without TLS (SASL over a plain socket).
 */
public abstract class ConnectionItem {

    private static final String TAG = ConnectionItem.class.getSimpleName();

    /**
     * Delay before a new attempt after a failure or a lost connection.
     */
    private static final long RECONNECT_DELAY = 10000;

    private final String userName;
    private final String serverName;
    private final String resource;
    private final String password;
    private final String host;
    private final int port;

    /**
     * One thread per item runs the blocking connect, login and disconnect calls in the order they
     * were submitted, so a disconnect queued during an attempt runs after that attempt's task;
     * being a daemon it does not keep the process alive.
     */
    private final ExecutorService executor;

    /**
     * Written only under the monitor; the delayed retry in onClosed reads it through getState.
     */
    private ConnectionState state;

    /**
     * The connection of the current attempt; null when offline.
     */
    private XMPPConnection xmppConnection;

    protected ConnectionItem(String userName, String serverName, String resource,
                             String password, String host, int port) {
        this.userName = userName;
        this.serverName = serverName;
        this.resource = resource;
        this.password = password;
        this.host = host;
        this.port = port;
        this.state = ConnectionState.offline;
        // The executor creates its thread when the first task is submitted, named after the full
        // JID so it can be told apart in logs.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Connection " + getRealJid());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public String getUserName() {
        return userName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getResource() {
        return resource;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getRealJid() {
        return userName + "@" + serverName + "/" + resource;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    /**
     * The signed-in connection, or null.
     */
    public synchronized XMPPConnection getConnection() {
        // While connecting this is null as well, so ConnectionManager.sendPacket reports the
        // account offline until onAuthorized has run.
        return state == ConnectionState.connected ? xmppConnection : null;
    }

    /**
     * Connects when offline or waiting, or when a connection that counts as signed in has
     * dropped; does nothing while connecting or connected.
     */
    public synchronized void updateConnection(boolean userRequest) {
        if (state == ConnectionState.connected && xmppConnection != null
                && xmppConnection.isAuthenticated())
            return;
        // An attempt already in flight ends on its own in onAuthorized or onClosed.
        if (state == ConnectionState.connecting)
            return;
        // Marked connected but the connection is gone or no longer signed in: onClosed moves to
        // waiting and notifies onDisconnect, then connect starts a new attempt at once; the retry
        // that onClosed schedules finds the state no longer waiting and does nothing.
        if (state == ConnectionState.connected)
            onClosed(xmppConnection);
        // The offline and waiting states reach this line and start a new attempt.
        connect();
    }

    /**
     * Closes the connection; it stays offline until the next updateConnection.
     */
    public synchronized void disconnect() {
        // The fields are cleared under the lock first, so any onAuthorized, onClosed or packet
        // still on its way for the old connection fails the identity check and is dropped.
        final XMPPConnection connection = xmppConnection;
        final boolean wasConnected = state == ConnectionState.connected;
        xmppConnection = null;
        state = ConnectionState.offline;
        if (connection != null)
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        // Listeners hear of a disconnect only for a session they were told had signed in.
        if (wasConnected)
            ConnectionManager.getInstance().onDisconnect(this);
    }

    private void connect() {
        LogManager.d(TAG, "connect " + getRealJid() + " to " + host + ":" + port);
        // Loaded first, so the extension parsers are registered before any packet is read.
        ConnectionManager.getInstance();
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, port,
                serverName);
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // Smack's own reconnection is off; new attempts come only from onClosed, so they follow
        // this class's state and delay.
        configuration.setReconnectionAllowed(false);
        final XMPPConnection connection = new XMPPConnection(configuration);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(final Packet packet) {
                // Runs on Smack's reading thread; the bare address is taken there and the packet
                // is handed to the UI thread.
                final String bareAddress = Jid.getBareAddress(packet.getFrom());
                Application.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A packet read before a disconnect or a new attempt can arrive after it;
                        // such packets are dropped.
                        if (isCurrent(connection))
                            ConnectionManager.getInstance().processPacket(ConnectionItem.this,
                                    bareAddress, packet);
                    }
                });
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Every packet is passed on; each OnPacketListener manager picks what it needs.
                return true;
            }
        });
        // Set before the task is queued, under the monitor held by updateConnection, so the task's
        // callbacks match this connection.
        xmppConnection = connection;
        state = ConnectionState.connecting;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.connect();
                    // Added only after connect succeeds, so a failed connect goes through the
                    // catch below; only a close on error leads to a retry, and a normal close
                    // leaves the state as it is.
                    connection.addConnectionListener(new ConnectionListener() {
                        @Override
                        public void connectionClosed() {
                        }

                        @Override
                        public void connectionClosedOnError(Exception e) {
                            LogManager.exception(ConnectionItem.this, e);
                            postClosed(connection);
                        }

                        @Override
                        public void reconnectingIn(int seconds) {
                        }

                        @Override
                        public void reconnectionSuccessful() {
                        }

                        @Override
                        public void reconnectionFailed(Exception e) {
                        }
                    });
                    connection.login(userName, password, resource);
                } catch (Exception e) {
                    LogManager.exception(ConnectionItem.this, e);
                    // Closes a socket that connected but failed at login before the retry is
                    // scheduled.
                    connection.disconnect();
                    postClosed(connection);
                    return;
                }
                // Reached only when both connect and login succeeded.
                Application.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAuthorized(connection);
                    }
                });
            }
        });
    }

    private synchronized boolean isCurrent(XMPPConnection connection) {
        return connection == xmppConnection;
    }

    private void postClosed(final XMPPConnection connection) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onClosed(connection);
            }
        });
    }

    private synchronized void onAuthorized(XMPPConnection connection) {
        // A result for a superseded attempt finds xmppConnection changed and is ignored.
        if (connection != xmppConnection)
            return;
        LogManager.d(TAG, "authorized " + getRealJid());
        state = ConnectionState.connected;
        ConnectionManager.getInstance().onAuthorized(this);
    }

    /**
     * A failed attempt or a lost connection: waits, then tries again while the network is up.
     */
    private synchronized void onClosed(XMPPConnection connection) {
        // The identity check also makes a second close notice for the same connection do nothing,
        // since the first one cleared the field.
        if (connection == null || connection != xmppConnection)
            return;
        final boolean wasConnected = state == ConnectionState.connected;
        xmppConnection = null;
        state = ConnectionState.waiting;
        if (wasConnected)
            ConnectionManager.getInstance().onDisconnect(this);
        // Example: a login fails and the state becomes waiting; 10000 ms later, if nothing else
        // changed the state and the network is available, updateConnection starts a new attempt;
        // if the network is down, the item stays waiting until NetworkManager sees a network and
        // calls updateConnections.
        Application.getInstance().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (getState() == ConnectionState.waiting
                        && NetworkManager.getInstance().getState() == NetworkState.available)
                    updateConnection(false);
            }
        }, RECONNECT_DELAY);
    }
}
