/*
 * Whether the device currently has a connected network, as read by NetworkManager.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

public enum NetworkState {
    available,
    unavailable
}
