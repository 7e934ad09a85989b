package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.Application;

/**
 * A packet could not be sent because the account is not connected; the message is the text of
 * the given string resource.
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkException(int resourceId) {
        super(Application.getInstance().getString(resourceId));
    }
}
