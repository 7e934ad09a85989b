package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.ui.listener.BaseUIListener;

/**
 * Called on the UI thread when the messages of a chat change.
 */
public interface OnChatChangedListener extends BaseUIListener {
    void onChatChanged(String account, String user, boolean incoming);
}
