/*
 * Callback that managers implement to react when an account is removed; it receives the removed
 * account item.
 */
package com.melvolin.esiatalk.data.xmpp.connection;

import com.melvolin.esiatalk.data.listener.BaseManagerInterface;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;

/**
 * Called when an account is removed.
 */
public interface OnAccountRemovedListener extends BaseManagerInterface {
    void onAccountRemoved(AccountItem accountItem);
}
