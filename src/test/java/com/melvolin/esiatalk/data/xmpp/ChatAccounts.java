package com.melvolin.esiatalk.data.xmpp;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountProtocol;
import com.melvolin.esiatalk.data.xmpp.account.AccountType;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionState;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** Chat accounts for the tests: signed up on the REST replacement, added to the app as CallHome adds them. */
public final class ChatAccounts {

    public static final String PASSWORD = "secret12";

    private ChatAccounts() {
    }

    public static String randomMdn() {
        return "62811" + (1000000 + new Random().nextInt(9000000));
    }

    /**
     * Forgets the chat accounts, chats and inbox of earlier tests as a logout does: the managers
     * keep them in static state across the tests of one run.
     */
    public static void reset() {
        // The start's loading of the stored inbox is let finish first.
        ShadowLooper.idleMainLooper();
        AccountManager.getInstance().disconnect();
        ChatManager.getInstance().removesAllInbox();
        MessageManager.getInstance().removesAllMessages();
        SMSManager.getInstance().removesAllMessagesSms();
        AccountManager.getInstance().removesAllAccount();
    }

    /** Signs the number up (which creates its chat account) and waits until that account exists. */
    public static void signUp(String mdn) throws Exception {
        TestSupport.signUp(mdn, PASSWORD);
        waitForChatAccount(mdn);
    }

    private static void waitForChatAccount(String mdn) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            XMPPConnection c = peer(mdn, "probe");
            if (c != null) {
                c.disconnect();
                return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no chat account for " + mdn);
            Thread.sleep(200);
        }
    }

    /** Signs the number up and in on this phone (TestSupport.signedIn) and waits for its chat account. */
    public static void signedIn(String mdn) throws Exception {
        TestSupport.signedIn(mdn, PASSWORD);
        waitForChatAccount(mdn);
    }

    /** Adds the number's chat account to the app the way CallHome.addAccount does and waits until it is connected. */
    public static String addToApp(String mdn) throws Exception {
        AccountType t = new AccountType(R.array.account_type_xmpp, AccountProtocol.valueOf("xmpp"), "xmpp", "", "",
                null, true, "", 5222, false, new ArrayList<String>(Arrays.asList(Application.serverChat)));
        String account = AccountManager.getInstance().addAccount(mdn + "@" + Application.serverChat, PASSWORD, t, true, true);
        final AccountItem item = AccountManager.getInstance().getAccount(account);
        TestSupport.waitFor(() -> item.getState() == ConnectionState.connected, 10);
        if (item.getState() != ConnectionState.connected)
            throw new AssertionError("not connected: " + account);
        return account;
    }

    /** A plain Smack 3.2.1 client signed in as the number: the other phone. Null when login fails. */
    public static XMPPConnection peer(String mdn, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, Application.serverChat);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        try {
            c.login(mdn, PASSWORD, resource);
        } catch (Exception e) {
            c.disconnect();
            return null;
        }
        return c;
    }
}
