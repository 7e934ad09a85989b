/*
 * The only protocol an account can have; AccountTable stores it by name.
 */
package com.melvolin.esiatalk.data.xmpp.account;

public enum AccountProtocol {
    xmpp
}
