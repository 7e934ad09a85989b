package com.melvolin.esiatalk.data.xmpp.account;

/**
 * Something that belongs to one user of one account.
 */
public class BaseEntity {

    protected final String account;
    protected final String user;

    public BaseEntity(String account, String user) {
        this.account = account;
        this.user = user;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }
}
