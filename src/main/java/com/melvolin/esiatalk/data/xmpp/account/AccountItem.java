package com.melvolin.esiatalk.data.xmpp.account;

import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;

/**
 * A chat account and its connection. The account name is the full JID, user@server/resource.
 */
public class AccountItem extends ConnectionItem {

    private final AccountProtocol protocol;
    private final String account;

    /**
     * Row id in AccountTable; null until written.
     */
    private Long id;

    public AccountItem(AccountProtocol protocol, String userName, String serverName,
                       String resource, String password, String host, int port) {
        super(userName, serverName, resource, password, host, port);
        this.protocol = protocol;
        this.account = getRealJid();
    }

    public AccountProtocol getProtocol() {
        return protocol;
    }

    public String getAccount() {
        return account;
    }

    Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }
}
