/*
 * Null-safe wrappers over Smack's JID parsing that split addresses into bare address, resource and
 * server.
 */
package com.melvolin.esiatalk.data.xmpp;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Parts of a JID. A null JID gives null.
 */
public class Jid {

    private Jid() {
    }

    /**
     * "user@server/resource" gives "user@server", lower-cased.
     */
    public static String getBareAddress(String user) {
        if (user == null)
            return null;
        // Lower-cased so that one contact written in different case gives one key, e.g.
        // "Bob@Host/Phone" gives "bob@host".
        return StringUtils.parseBareAddress(user).toLowerCase();
    }

    public static String getResource(String user) {
        if (user == null)
            return null;
        return StringUtils.parseResource(user);
    }

    public static String getServer(String user) {
        if (user == null)
            return null;
        return StringUtils.parseServer(user);
    }
}
