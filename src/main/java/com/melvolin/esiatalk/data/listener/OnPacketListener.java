package com.melvolin.esiatalk.data.listener;

import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;

import org.jivesoftware.smack.packet.Packet;

/**
 * Gets every incoming packet; bareAddress is the sender's bare address and may be null.
 */
public interface OnPacketListener extends BaseManagerInterface {
    void onPacket(ConnectionItem connection, String bareAddress, Packet packet);
}
