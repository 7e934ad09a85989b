package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.data.listener.BaseManagerInterface;

/**
 * Called on the UI thread when a connection is closed or lost.
 */
public interface OnDisconnectListener extends BaseManagerInterface {
    void onDisconnect(ConnectionItem connection);
}
