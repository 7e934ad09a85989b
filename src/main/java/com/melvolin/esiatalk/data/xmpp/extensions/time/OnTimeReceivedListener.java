/*
 * Callback contract with one method, which is passed the ConnectionItem on which a time result was
 * received.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.time;

import com.melvolin.esiatalk.data.listener.BaseManagerInterface;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;

public interface OnTimeReceivedListener extends BaseManagerInterface {
    void onTimeReceived(ConnectionItem connection);
}
