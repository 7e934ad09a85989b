package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.data.listener.BaseManagerInterface;

/**
 * Called on the UI thread when a connection has signed in.
 */
public interface OnAuthorizedListener extends BaseManagerInterface {
    void onAuthorized(ConnectionItem connection);
}
