package com.melvolin.esiatalk.data.xmpp.account;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * How accounts of one kind connect: the protocol, the host and port (an empty host means the
 * account's server name) and the servers it may use. Name, hint, help, icon, the server choice
 * and TLS are the account form's and are not kept.
 */
public class AccountType {

    private final AccountProtocol protocol;
    private final String host;
    private final int port;
    private final ArrayList<String> servers;

    public AccountType(int id, AccountProtocol protocol, String name, String hint, String help,
                       Drawable icon, boolean allowServer, String host, int port,
                       boolean tlsRequired, ArrayList<String> servers) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.servers = servers;
    }

    public AccountProtocol getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ArrayList<String> getServers() {
        return servers;
    }
}
