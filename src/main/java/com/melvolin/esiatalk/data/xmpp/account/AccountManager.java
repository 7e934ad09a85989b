/*
 * Keeps the chat accounts in memory and mirrors additions and removals in AccountTable. The single
 * instance is built when the class loads, and its constructor reads every stored row, so the first
 * use of the class touches the database. Reads copy the map under the object's lock. addAccount
 * writes the row before it takes the lock. removesAllAccount drops each account from the map and
 * runs the removal listeners, then deletes the row on a background thread.
 */
package com.melvolin.esiatalk.data.xmpp.account;

import android.database.Cursor;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.connection.OnAccountRemovedListener;
import com.melvolin.esiatalk.ui.listener.OnAccountChangedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The chat accounts, kept in AccountTable and read from it when this class is first used. Not
 * the REST session's data.account.AccountManager.
 */
public class AccountManager {

    private static final AccountManager instance;

    static {
        instance = new AccountManager();
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Accounts by their full JID, in the order they were added.
     */
    private final Map<String, AccountItem> accountItems = new LinkedHashMap<>();

    /**
     * Each row becomes an AccountItem with its stored id; a later row with the same full JID
     * replaces an earlier one in the map.
     */
    private AccountManager() {
        Cursor cursor = AccountTable.getInstance().list();
        try {
            if (cursor.moveToFirst())
                do {
                    AccountItem accountItem = new AccountItem(AccountTable.getProtocol(cursor),
                            AccountTable.getUserName(cursor), AccountTable.getServerName(cursor),
                            AccountTable.getResource(cursor), AccountTable.getPassword(cursor),
                            AccountTable.getHost(cursor), AccountTable.getPort(cursor));
                    accountItem.setId(AccountTable.getId(cursor));
                    accountItems.put(accountItem.getAccount(), accountItem);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
    }

    public synchronized Collection<String> getAccounts() {
        // A copy is returned, so callers may loop over it while accounts are added or removed.
        return Collections.unmodifiableCollection(new ArrayList<>(accountItems.keySet()));
    }

    public synchronized Collection<AccountItem> getAccountItems() {
        return Collections.unmodifiableCollection(new ArrayList<>(accountItems.values()));
    }

    public synchronized AccountItem getAccount(String account) {
        return accountItems.get(account);
    }

    /**
     * Adds the account user@server (a resource is made when none is given), stores it and
     * connects it.
     *
     * @return the new account's full JID.
     */
    public String addAccount(String user, String password, AccountType accountType,
                             boolean syncable, boolean storePassword) throws NetworkException {
        String userName = StringUtils.parseName(user);
        String serverName = StringUtils.parseServer(user);
        String resource = StringUtils.parseResource(user);
        // An empty server name falls back to the first server that the account type lists, when it
        // lists any.
        if ("".equals(serverName) && !accountType.getServers().isEmpty())
            serverName = accountType.getServers().get(0);
        // With no resource one is made as "android-" followed by 8 random characters.
        if ("".equals(resource))
            resource = "android-" + StringUtils.randomString(8);
        // A type with no host connects to the server, e.g. server "example.org" gives host
        // "example.org".
        String host = accountType.getHost();
        if (host == null || "".equals(host))
            host = serverName;

        final AccountItem accountItem = new AccountItem(accountType.getProtocol(), userName,
                serverName, resource, password, host, accountType.getPort());
        // The row is written first, so the item carries its id by the time it enters the map.
        accountItem.setId(AccountTable.getInstance().add(accountItem.getProtocol(),
                accountItem.getUserName(), accountItem.getServerName(),
                accountItem.getResource(), accountItem.getPassword(), accountItem.getHost(),
                accountItem.getPort()));
        synchronized (this) {
            accountItems.put(accountItem.getAccount(), accountItem);
        }
        // Connects only after the account is in the map, so a lookup by its JID during connection
        // finds it.
        accountItem.updateConnection(true);
        return accountItem.getAccount();
    }

    /**
     * Closes every connection; updateConnections opens them again.
     */
    public void disconnect() {
        for (AccountItem accountItem : getAccountItems())
            accountItem.disconnect();
    }

    /**
     * Closes and forgets every account.
     */
    public void removesAllAccount() {
        // Loops over a snapshot, so entries can be removed from the map inside the loop.
        for (final AccountItem accountItem : getAccountItems()) {
            accountItem.disconnect();
            synchronized (this) {
                accountItems.remove(accountItem.getAccount());
            }
            for (OnAccountRemovedListener listener : Application.getInstance()
                    .getManagers(OnAccountRemovedListener.class))
                listener.onAccountRemoved(accountItem);
            // The row is deleted in the background; an account that never got an id has no row to
            // delete.
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (accountItem.getId() != null)
                        AccountTable.getInstance().remove(accountItem.getId());
                }
            });
        }
    }

    /**
     * Tells the screens on the UI thread that the account's state changed.
     */
    public void onAccountChanged(final String account) {
        // Listeners are called on the UI thread, so this method can be called from any thread.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnAccountChangedListener listener : Application.getInstance()
                        .getUIListeners(OnAccountChangedListener.class))
                    listener.onAccountsChanged(account);
            }
        });
    }
}
