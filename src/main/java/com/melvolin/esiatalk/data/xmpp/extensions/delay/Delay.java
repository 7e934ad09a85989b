package com.melvolin.esiatalk.data.xmpp.extensions.delay;

import java.util.Date;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * Delayed delivery (XEP-0203, and the older XEP-0091) as Smack parses it.
 */
public class Delay {

    private Delay() {
    }

    /**
     * When the server says the packet was sent, or null when it was not delayed.
     */
    public static Date getDelay(Packet packet) {
        for (PacketExtension extension : packet.getExtensions())
            if (extension instanceof DelayInformation)
                return ((DelayInformation) extension).getStamp();
        return null;
    }

    /**
     * Whether the server kept the packet while the account was offline: the delay is the
     * server's own.
     */
    public static boolean isOfflineMessage(String server, Packet packet) {
        for (PacketExtension extension : packet.getExtensions())
            if (extension instanceof DelayInformation)
                return server != null && server.equals(((DelayInformation) extension).getFrom());
        return false;
    }
}
