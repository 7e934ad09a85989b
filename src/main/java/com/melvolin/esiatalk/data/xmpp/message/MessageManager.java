/*
 * Keeps one chat object for each account and bare contact address, and moves messages between the
 * XMPP connections, those chats, the inbox table and the screens. Outgoing text goes through
 * getOrCreateChat, then the inbox row and presence subscription, and then the chat's send queue.
 * Incoming packets are offered to each chat of the account in turn. A chat message with a body
 * that no chat claimed gets a new chat. visibleChat records which chat is on screen, and setting
 * it marks that chat's unread messages as read in memory, in the database on a background thread,
 * and to the peer as a seen report.
 */
package com.melvolin.esiatalk.data.xmpp.message;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatTable;
import com.melvolin.esiatalk.data.xmpp.chat.RegularChat;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.connection.OnAuthorizedListener;
import com.melvolin.esiatalk.data.xmpp.connection.OnChatChangedListener;
import com.melvolin.esiatalk.data.xmpp.extensions.DeliveryReportSmsHandler;
import com.melvolin.esiatalk.data.xmpp.extensions.IncomingCallHandler;
import com.melvolin.esiatalk.data.xmpp.extensions.seen.SeenExtensionManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.utils.NestedMap;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.LastActivityManager;

/**
 * The chats of every account: sends typed messages, takes incoming chat messages (bodies that
 * are not SMS, delivery-report or call payloads), keeps which chat is on screen and marks its
 * messages read.
 */
public class MessageManager implements OnPacketListener, OnAuthorizedListener {

    /**
     * Created when the class is first loaded, and registered with the Application through
     * addManager at the same time.
     */
    private static final MessageManager instance;

    static {
        instance = new MessageManager();
        Application.getInstance().addManager(instance);
    }

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * Chats keyed by account, then by the chat's user. createChat files each chat under its bare
     * address.
     */
    private final NestedMap<AbstractChat> chats;

    /**
     * Null while no chat is on screen. It is set by setVisibleChat and cleared by
     * removeVisibleChat and removesAllMessages.
     */
    private AbstractChat visibleChat;

    private MessageManager() {
        chats = new NestedMap<>();
    }

    public AbstractChat getChat(String account, String user) {
        return chats.get(account, user);
    }

    /**
     * Never returns null: a missing chat is created as a RegularChat and stored.
     */
    public AbstractChat getOrCreateChat(String account, String user) {
        AbstractChat chat = getChat(account, user);
        if (chat == null)
            chat = createChat(account, user);
        return chat;
    }

    private RegularChat createChat(String account, String user) {
        // The resource part of user is dropped, so messages from any resource of the same contact
        // share one chat.
        RegularChat chat = new RegularChat(account, Jid.getBareAddress(user));
        chats.put(account, chat.getUser(), chat);
        return chat;
    }

    /**
     * Adds the chat's inbox row the first time the user is written to or heard from.
     */
    private void saveInbox(String account, String bareAddress) {
        // If an inbox row already exists for the address, nothing is written, so repeated messages
        // do not reset its date or name.
        if (ChatManager.getInstance().getChatInbox(bareAddress, ChatManager.TYPE_CHAT) != null)
            return;
        // The local part of the address is the starting name, e.g. 12345@host gives 12345. It is
        // replaced by the contact's name only when the contacts lookup found both a content URI
        // and a name.
        String displayName = StringUtils.parseName(bareAddress);
        CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(
                Application.getInstance(), displayName);
        if (callerInfo.contactContentUri != null && callerInfo.name != null)
            displayName = callerInfo.name;
        ChatManager.getInstance().saveInbox(account, bareAddress, new Date(), displayName,
                ChatInbox.TYPE_CHAT);
    }

    /**
     * Asks once to see the user's presence: the server tells the last seen time only to
     * subscribers.
     */
    private void subscribe(String account, String bareAddress) {
        // Both callers run saveInbox for this address just before this call.
        ChatInbox chatInbox = ChatManager.getInstance().getChatInbox(bareAddress,
                ChatManager.TYPE_CHAT);
        // A row already marked as subscribed means the subscribe request has gone out before, so
        // none is sent again.
        if (ChatTable.SUBSCRIBE_TO.equals(chatInbox.getSubscribePresence()))
            return;
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(bareAddress);
        try {
            ConnectionManager.getInstance().sendPacket(account, presence);
            // The row is marked only after sendPacket returns. On NetworkException it stays
            // unmarked, so the next message to or from this user tries again.
            ChatManager.getInstance().markAsSubscribed(bareAddress, ChatManager.TYPE_CHAT);
        } catch (NetworkException e) {
            LogManager.exception(this, e);
        }
    }

    /**
     * Writes the inbox row and the presence subscription before the message is made, then creates
     * the message in the chat and hands it to the chat's send queue.
     */
    public void sendMessage(String account, String user, String text) {
        AbstractChat chat = getOrCreateChat(account, user);
        saveInbox(account, chat.getUser());
        subscribe(account, chat.getUser());
        MessageItem messageItem = chat.newMessage(text);
        chat.sendQueue(messageItem);
    }

    public Collection<MessageItem> getMessages(String account, String user) {
        AbstractChat chat = getChat(account, user);
        // A user with no chat gets an empty immutable list rather than null, and no chat is
        // created.
        return chat == null ? Collections.<MessageItem>emptyList() : chat.getMessages();
    }

    /**
     * The message of the chat with this packet id, or null.
     */
    public MessageItem getMessageItem(String account, String bareAddress, String packetId) {
        AbstractChat chat = getChat(account, bareAddress);
        // A null packetId returns null at once, so it never matches messages whose packet id is
        // also null. Otherwise this is a linear scan of the chat's messages.
        if (chat == null || packetId == null)
            return null;
        for (MessageItem messageItem : chat.getMessages())
            if (packetId.equals(messageItem.getPacketID()))
                return messageItem;
        return null;
    }

    /**
     * The chat on screen: its unread messages become read, and the peer is told they were seen.
     */
    public void setVisibleChat(String account, String user) {
        AbstractChat chat = getOrCreateChat(account, user);
        // Collected so that the database update below can run on another thread with the same
        // items.
        final ArrayList<MessageItem> messageItems = new ArrayList<>();
        // Packet ids of the newly read messages joined with ';', e.g. ids a1 and b2 give "a1;b2".
        // Messages without a packet id are still marked read but are left out of this string.
        StringBuilder packetIds = new StringBuilder();
        for (MessageItem messageItem : chat.getMessages())
            if (!messageItem.isRead()) {
                messageItem.markAsRead();
                messageItems.add(messageItem);
                if (messageItem.getPacketID() != null) {
                    if (packetIds.length() != 0)
                        packetIds.append(";");
                    packetIds.append(messageItem.getPacketID());
                }
            }
        // Set even when nothing was unread, so opening a chat that is already fully read still
        // makes it the visible one.
        visibleChat = chat;
        if (messageItems.isEmpty())
            return;
        // Only the in-memory flags change on the calling thread. The database rows get read = 1
        // later on a background thread, using ids taken from SMSManager.getMessageIds.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                MessageTable.getInstance().markAsRead(
                        SMSManager.getMessageIds(messageItems, false));
            }
        });
        // A seen report goes out only if at least one newly read message had a packet id.
        if (packetIds.length() != 0)
            SeenExtensionManager.getInstance().sendSeenMessage(account, chat.getUser(),
                    packetIds.toString());
    }

    public void removeVisibleChat() {
        visibleChat = null;
    }

    public boolean isVisibleChat(AbstractChat chat) {
        // Compares object identity, not account and user.
        return visibleChat == chat;
    }

    public void removeMessage(MessageItem messageItem) {
        AbstractChat chat = messageItem.getChat();
        chat.removeMessage(messageItem);
        // incoming is false because the change comes from the user, not from the network.
        onChatChanged(chat.getAccount(), chat.getUser(), false);
    }

    public void clearHistory(String account, String user) {
        AbstractChat chat = getChat(account, user);
        if (chat != null) {
            chat.removeAllMessages();
            onChatChanged(chat.getAccount(), chat.getUser(), false);
        }
    }

    /**
     * The chat is closed in either case. With remove set to true it is also dropped from the map,
     * so the next getOrCreateChat builds a new RegularChat.
     */
    public void closeChat(String account, String user, boolean remove) {
        AbstractChat chat = getChat(account, user);
        if (chat != null) {
            chat.closeChat();
            if (remove)
                chats.remove(chat.getAccount(), chat.getUser());
        }
    }

    public boolean hasHistoryMessageLocal(String account, String user) {
        // Creates the chat if needed. Returns true when the chat holds at least one history id.
        return !getOrCreateChat(account, user).getHistoryIds().isEmpty();
    }

    public void requestToLoadLocalHistoryWithOffset(String account, String user) {
        getOrCreateChat(account, user).requestToLoadLocalHistoryWithOffset();
    }

    /**
     * Milliseconds since the user was last online (XEP-0012); 0 while online, null when the
     * account is not connected.
     */
    public Long getLastSeen(String account, String user) throws XMPPException {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        XMPPConnection connection = accountItem == null ? null : accountItem.getConnection();
        if (connection == null)
            return null;
        // An available presence in the roster means the user is online, so 0 is returned without
        // asking the server.
        if (connection.getRoster().getPresence(Jid.getBareAddress(user)).isAvailable())
            return 0L;
        // The server gives idle time in seconds, and multiplying by 1000 gives milliseconds, e.g.
        // 90 becomes 90000. A failed query reaches the caller as XMPPException.
        return LastActivityManager.getLastActivity(connection, Jid.getBareAddress(user))
                .getIdleTime() * 1000;
    }

    /**
     * Drops every chat and its stored messages.
     */
    public void removesAllMessages() {
        // Each account's chats leave memory at once, while its rows are deleted later on a
        // background thread. For a short time the database still holds messages that no chat
        // shows.
        for (final String account : AccountManager.getInstance().getAccounts()) {
            chats.clear(account);
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    MessageTable.getInstance().removeMessages(account);
                }
            });
        }
        // Cleared because the visible chat was dropped along with the others.
        visibleChat = null;
    }

    /**
     * Tells the screens on the UI thread.
     */
    public void onChatChanged(final String account, final String user, final boolean incoming) {
        // Listeners are called on the UI thread, so this method can be called from any thread. The
        // arguments are final so the runnable can capture them.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnChatChangedListener listener : Application.getInstance()
                        .getUIListeners(OnChatChangedListener.class))
                    listener.onChatChanged(account, user, incoming);
            }
        });
    }

    /**
     * Forwards to AccountManager for every account, whatever changed.
     */
    public void onAccountChanged() {
        for (String account : AccountManager.getInstance().getAccounts())
            AccountManager.getInstance().onAccountChanged(account);
    }

    @Override
    public void onAuthorized(ConnectionItem connection) {
        // Only account connections have chats in the map.
        if (!(connection instanceof AccountItem))
            return;
        String account = ((AccountItem) connection).getAccount();
        // A copy is iterated so that the account's chats can change while onComplete runs without
        // disturbing this loop.
        for (AbstractChat chat : new ArrayList<>(chats.getNested(account).values()))
            chat.onComplete();
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        // Packets without a sender address, or from a connection that is not an account, are
        // ignored.
        if (!(connection instanceof AccountItem) || bareAddress == null)
            return;
        String account = ((AccountItem) connection).getAccount();
        if (packet instanceof Message) {
            // A null body skips the checks below, and the packet is still offered to the chats.
            String body = ((Message) packet).getBody();
            // SMS, delivery reports and call pushes have their own managers.
            if (body != null && (SMSManager.getInstance().isValidIncomingSmsMessage(body)
                    || DeliveryReportSmsHandler.getInstance().isValidIncomingSmsMessage(body)
                    || IncomingCallHandler.getInstance().isValidIncomingCallMessage(body)))
                return;
        }
        // Each chat of the account is asked in turn. The first one that returns true ends the
        // search, so at most one existing chat takes the packet.
        boolean handled = false;
        for (AbstractChat chat : chats.getNested(account).values())
            if (chat.onPacket(bareAddress, packet)) {
                handled = true;
                break;
            }
        // Packets that are not messages, such as presence, stop here whether or not a chat took
        // them.
        if (!(packet instanceof Message))
            return;
        Message message = (Message) packet;
        // Messages with no body, and error messages, create no chat, inbox row or subscription.
        if (message.getBody() == null || message.getType() == Message.Type.error)
            return;
        // No existing chat claimed the message, so a new chat is made for the sender and given the
        // same packet.
        if (!handled)
            createChat(account, bareAddress).onPacket(bareAddress, packet);
        // Runs for every message with a body, handled or not. saveInbox skips addresses that
        // already have a row.
        saveInbox(account, bareAddress);
        subscribe(account, bareAddress);
    }
}
