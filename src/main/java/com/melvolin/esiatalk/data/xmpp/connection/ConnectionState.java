package com.melvolin.esiatalk.data.xmpp.connection;

/**
 * State of one account's connection.
 */
public enum ConnectionState {

    /**
     * Not connected and not trying to.
     */
    offline,

    /**
     * The last attempt failed or the connection was lost; a new attempt follows.
     */
    waiting,

    /**
     * Connecting and signing in.
     */
    connecting,

    /**
     * Signed in.
     */
    connected;

    public boolean isConnected() {
        return this == connected;
    }
}
