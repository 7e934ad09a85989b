/*
 * Keeps an in-memory registry of SMS conversations (RegularSms), keyed by account and bare user
 * address, as a single process-wide instance. Incoming packets arrive through onPacket. It drops
 * bodies meant for the call and delivery-report handlers and bodies without the SMS prefix, then
 * offers the packet to existing conversations. If none takes it, it either creates a new
 * conversation with an SMS inbox entry or reroutes JSON payloads tagged "im" to the regular chat
 * through MessageManager. Outgoing text goes through sendMessage, which makes sure both the
 * conversation and its inbox entry exist before queueing. Every lookup retries a "62"-prefixed
 * user with a leading zero. One shared field tracks the visible conversation, and making a
 * conversation visible marks its unread messages as read, in memory at once and in the database on
 * a background thread.
 */
package com.melvolin.esiatalk.data.xmpp.sms;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnLoadListener;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.account.BaseEntity;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.OnAuthorizedListener;
import com.melvolin.esiatalk.data.xmpp.connection.OnChatChangedListener;
import com.melvolin.esiatalk.data.xmpp.extensions.DeliveryReportSmsHandler;
import com.melvolin.esiatalk.data.xmpp.extensions.IncomingCallHandler;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.utils.NestedMap;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.json.JSONObject;

public class SMSManager implements OnLoadListener, OnPacketListener, OnAuthorizedListener {

    private static final String TAG = SMSManager.class.getSimpleName();
    /**
     * Created and registered with Application in the static block, so the manager is added as soon
     * as the class is first loaded.
     */
    private static final SMSManager instance;

    static {
        instance = new SMSManager();
        Application.getInstance().addManager(instance);
    }

    /**
     * All chats.
     */
    private final NestedMap<RegularSms> sms;

    /**
     * Current visible chat.
     */
    private RegularSms visibleRegularSms;

    /**
     * An incoming body must start with this marker to count as SMS; onPacket strips every
     * occurrence of it before parsing the remainder as JSON, e.g. "plain|{...}" becomes "{...}".
     */
    private String PREFIX_SMS_PAYLOAD = "plain|";

    private SMSManager() {
        sms = new NestedMap<>();
    }

    public static SMSManager getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        final Set<BaseEntity> loadChats = new HashSet<>();

        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoaded(loadChats);
            }
        });
    }

    private void onLoaded(Set<BaseEntity> loadChats) {
    }

    // --------------------------
    // Chats
    // --------------------------
    @Override
    public void onAuthorized(ConnectionItem connection) {
        // Unlike onPacket, this method makes no instanceof check, so the connection must be an
        // AccountItem or the cast throws ClassCastException.
        AccountItem accountItem = (AccountItem) connection;
        for (RegularSms regularSms : sms.getNested(accountItem.getAccount()).values()) {
            regularSms.onComplete();
        }
    }

    /**
     * Creates the conversation on the first send and makes sure an SMS inbox entry exists for the
     * bare address before the message is created and queued.
     */
    public void sendMessage(String account, String user, String text) {
        RegularSms regularSms = getSms(account, user);
        if (regularSms == null) {
            regularSms = createSms(account, user);
        }

        String bareAddress = StringUtils.parseBareAddress(user);

        // The inbox entry is created only once; its display name defaults to the local part of the
        // address (e.g. "0812@host" gives "0812") unless a device contact matches.
        if (ChatManager.getInstance().getChatInbox(bareAddress, ChatManager.TYPE_SMS) == null) {
            final Date dateTime = new Date();
            String displayName = StringUtils.parseName(bareAddress);
            CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(Application.getInstance(), displayName);
            // A non-null contactContentUri means a contact was found; the findCallerInfo result
            // itself is used without a null check.
            if (callerInfo.contactContentUri != null) {
                displayName = callerInfo.name;
            }
            ChatManager.getInstance().saveInbox(account, bareAddress, dateTime, displayName, ChatInbox.TYPE_SMS);
        }

        final MessageItem messageItem = regularSms.newMessage(text);
        regularSms.sendQueue(messageItem);
    }


    /**
     * The user is stored as a bare address, so any resource part is dropped; addSms throws if a
     * matching conversation already exists.
     */
    private RegularSms createSms(String account, String user) {
        final RegularSms regularSms = new RegularSms(account, Jid.getBareAddress(user));
        addSms(regularSms);
        return regularSms;
    }

    public void addSms(RegularSms regularSms) {
        // The duplicate check goes through getSms, so "62812@host" is rejected when "0812@host" is
        // already registered.
        if (getSms(regularSms.getAccount(), regularSms.getUser()) != null) {
            throw new IllegalStateException();
        }
        LogManager.d(TAG, "put sms " + regularSms.getUser());
        sms.put(regularSms.getAccount(), regularSms.getUser(), regularSms);
    }

    /**
     * Looks up the exact key first. On a miss, a user starting with "62" is retried with those two
     * characters replaced by "0", e.g. "62812@host" then "0812@host". The reverse is never tried,
     * so a query for "0812@host" never finds a stored "62812@host".
     */
    public RegularSms getSms(String account, String user) {
        RegularSms regularSms = sms.get(account, user);
        if (regularSms == null) {
            // Retry with the "62" country prefix replaced by a leading zero
            if (user.startsWith("62")) {
                String u = "0" + user.substring(2);
                regularSms = sms.get(account, u);
            }
        }
        return regularSms;

    }

    public RegularSms getOrCreateSms(String account, String user) {
        RegularSms regularSms = getSms(account, user);
        if (regularSms == null) {
            regularSms = createSms(account, user);
        }

        return regularSms;
    }

    /**
     * Removes by the conversation's own account and user keys; the visible-conversation field is
     * left unchanged.
     */
    public void removeSms(RegularSms contact) {
        sms.remove(contact.getAccount(), contact.getUser());
    }

    /**
     * Clears each known account's conversations in memory at once, while the database delete for
     * that account runs later on a background thread; accounts not listed by AccountManager keep
     * their entries.
     */
    public void removesAllMessagesSms() {
        for (final String account : AccountManager.getInstance().getAccounts()) {
            sms.clear(account);
            // Post into background thread
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    MessageTable.getInstance().removeMessages(account);
                }
            });
        }
    }

    /**
     * Does nothing when no conversation matches; when remove is false the conversation stays
     * registered after closeChat.
     */
    public void closeSms(String account, String user, boolean remove) {
        RegularSms regularSms = getSms(account, user);
        if (regularSms != null) {
            regularSms.closeChat();
            if (remove) {
                removeSms(regularSms);
            }
        }
    }

    /**
     * After the history is wiped, listeners are notified on the UI thread with incoming set to
     * false.
     */
    public void clearHistory(String account, String user) {
        RegularSms regularSms = getSms(account, user);
        if (regularSms != null) {
            regularSms.removeAllMessages();
            onChatChanged(regularSms.getAccount(), regularSms.getUser(), false);
        }
    }

    /**
     * Returns a read-only view of the conversations of all accounts; attempts to modify it throw
     * UnsupportedOperationException.
     */
    public Collection<RegularSms> getSms() {
        return Collections.unmodifiableCollection(sms.values());
    }

    // --------------------------
    // Messages
    // --------------------------
    public Collection<MessageItem> getMessages(String account, String user) {
        // An unknown user gets an empty list, and unlike setVisibleSms no conversation is created.
        final RegularSms regularSms = getSms(account, user);
        return regularSms == null
                ? Collections.<MessageItem>emptyList()
                : regularSms.getMessages();
    }

    /**
     * A conversation created here skips the read-marking step.
     */
    public void setVisibleSms(String account, String user) {
        RegularSms newVisibleRegularSms = getSms(account, user);
        if (newVisibleRegularSms == null) {
            newVisibleRegularSms = createSms(account, user);
        } else {
            // Submit all read request to background thread
            final ArrayList<MessageItem> messageItems = new ArrayList<>();
            final StringBuilder messageIDs = new StringBuilder();
            boolean firstPacketID = true;
            for (MessageItem messageItem : newVisibleRegularSms.getMessages()) {
                if (!messageItem.isRead()) {
                    // Items are marked read on the calling thread, so in-memory unread counts drop
                    // at once, while the database catches up later in the background.
                    messageItem.markAsRead();
                    messageItems.add(messageItem);

                    if (!firstPacketID) {
                        messageIDs.append(";");
                    }
                    messageIDs.append(messageItem.getPacketID());
                    firstPacketID = false;
                }
            }

            // Update DB in background
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    // With removeId false the items keep their ids; items that have no database id
                    // yet are skipped.
                    final Collection<Long> ids = getMessageIds(messageItems, false);
                    MessageTable.getInstance().markAsRead(ids);
                }
            });
        }

        // Update new visible
        visibleRegularSms = newVisibleRegularSms;
    }

    public void removeVisibleSms() {
        visibleRegularSms = null;
    }

    /**
     * Compares by identity, so only the same object counts as visible; a null chat matches when
     * nothing is visible.
     */
    public boolean isVisibleSms(AbstractChat chat) {
        return visibleRegularSms == chat;
    }

    /**
     * Collects non-null ids in iteration order, e.g. ids 5, null, 7 give [5, 7]. With removeId
     * true each collected item's id is cleared, so a second call returns nothing for those items.
     */
    public static Collection<Long> getMessageIds(Collection<MessageItem> messageItems, boolean removeId) {
        ArrayList<Long> result = new ArrayList<>();
        for (MessageItem messageItem : messageItems) {
            final Long id = messageItem.getId();
            if (id != null) {
                result.add(id);
                if (removeId) {
                    messageItem.setId(null);
                }
            }
        }
        return result;
    }

    /**
     * Registers a conversation as a side effect when none exists, so even this query adds the user
     * to the map.
     */
    public boolean hasHistoryMessageLocal(String account, String user) {
        AbstractChat abstractChat = getSms(account, user);
        if (abstractChat == null) {
            abstractChat = createSms(account, user);
        }
        return !abstractChat.getHistoryIds().isEmpty();
    }


    /**
     * Creates the conversation first if needed, so the load request always has a target.
     */
    public void requestToLoadLocalHistoryWithOffset(String account, String user) {
        RegularSms regularSms = getSms(account, user);
        if (regularSms == null) {
            regularSms = createSms(account, user);
        }
        regularSms.requestToLoadLocalHistoryWithOffset();
    }

    public String getLastText(String account, String user) {
        final RegularSms regularSms = getSms(account, user);
        // Returns an empty string when no conversation exists, whereas getLastTime returns null in
        // that case.
        return regularSms == null ? "" : regularSms.getLastText();
    }

    public Date getLastTime(String account, String user) {
        final RegularSms chat = getSms(account, user);
        return chat == null ? null : chat.getLastTime();
    }

    /**
     * Returns 0 when there is no conversation or no last message. An incoming message gets
     * ic_incoming. An outgoing one is checked in order: error, not sent, not delivered, seen.
     */
    public int getLastMessageResource(String account, String user) {
        int resourceIcon = 0;
        final AbstractChat chat = getSms(account, user);
        if (chat != null) {
            MessageItem lastMessageItem = chat.getLastMessageItem();
            if (lastMessageItem != null) {
                resourceIcon = R.drawable.ic_action_done_all_unseen_grey;
                if (!lastMessageItem.isIncoming()) {
                    if (lastMessageItem.isError()) {
                        resourceIcon = R.drawable.ic_alert_error;
                    } else if (!lastMessageItem.isSent()) {
                        resourceIcon = R.drawable.ic_action_schedule_grey;
                    } else if (!lastMessageItem.isDelivered()) {
                        resourceIcon = R.drawable.ic_action_not_delivered_grey;
                    } else if (lastMessageItem.isSeen()) {
                        resourceIcon = R.drawable.ic_action_done_all;
                    }
                } else {
                    resourceIcon = R.drawable.ic_incoming;
                }
            }
        }

        return resourceIcon;
    }


    public int getNotReadCounter(String account, String user) {
        RegularSms regularSms = getSms(account, user);
        return regularSms == null ? 0 : regularSms.getNotReadMessages();
    }

    /**
     * The message's chat must be non-null, and it may be any AbstractChat, not only one registered
     * in this manager.
     */
    public void removeMessage(MessageItem messageItem) {
        AbstractChat chat = messageItem.getChat();
        chat.removeMessage(messageItem);
        onChatChanged(chat.getAccount(), chat.getUser(), false);
    }

    /**
     * If an SMS inbox exists for the user, it is replaced by a chat-type inbox with the current
     * time and a display name resolved as in sendMessage. Account changes are signalled for every
     * account whether or not an inbox was moved.
     */
    public void onMigrateDN(String account, String user) {
        LogManager.d(TAG, "onMigrateDN: " + user);

        if (ChatManager.getInstance().getChatInbox(user, ChatManager.TYPE_SMS) != null) {
            ChatManager.getInstance().removeInbox(user, ChatManager.TYPE_SMS);
            final Date dateTime = new Date();
            String displayName = StringUtils.parseName(user);
            CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(Application.getInstance(), displayName);
            if (callerInfo.contactContentUri != null) {
                displayName = callerInfo.name;
            }
            ChatManager.getInstance().saveInbox(account, user, dateTime, displayName, ChatInbox.TYPE_CHAT);

        }

        onAccountChanged();
    }

    public void onChatChanged(final String account, final String user, final boolean incoming) {
        // Listeners run on the UI thread, so callers may invoke this method from any thread.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnChatChangedListener listener : Application.getInstance().getUIListeners(OnChatChangedListener.class)) {
                    listener.onChatChanged(account, user, incoming);
                }
            }
        });
    }

    public void onAccountChanged() {
        AccountManager accountManager = AccountManager.getInstance();
        for (String account : accountManager.getAccounts()) {
            AccountManager.getInstance().onAccountChanged(account);
        }
    }

    public boolean isValidIncomingSmsMessage(String body) {
        // A null body throws NullPointerException; onPacket calls this only after a null check.
        return body.startsWith(PREFIX_SMS_PAYLOAD);
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        // Packets from connections that are not accounts, and packets without a bare address, are
        // ignored.
        if (!(connection instanceof AccountItem)) {
            return;
        }

        String account = ((AccountItem) connection).getAccount();

        if (bareAddress == null)
            return;

        // Bodies claimed by the call or delivery-report handler are left to them, and any other
        // body must carry the SMS prefix. Non-Message packets and null bodies pass on to the
        // routing below.
        if (packet instanceof Message) {
            String body = ((Message) packet).getBody();
            if (body != null) {
                if (IncomingCallHandler.getInstance().isValidIncomingCallMessage(body)) return;
                if (DeliveryReportSmsHandler.getInstance().isValidIncomingSmsMessage(body))
                    return;
                if (!isValidIncomingSmsMessage(body)) return;
            }
        }

        // The full sender address, possibly with a resource; createSms later reduces it to a bare
        // address.
        final String user = packet.getFrom();
        boolean isChat = false;
        // Only the first conversation that accepts the packet receives it.
        for (RegularSms chat : sms.getNested(account).values()) {
            if (chat.onPacket(bareAddress, packet)) {
                isChat = true;
                break;
            }
        }

        // If regular chat is not found, create one. The lookup by bare address also finds a
        // conversation stored with a leading zero, which then takes the packet.
        RegularSms regularSms = getSms(account, bareAddress);
        // The retried lookup may find a conversation stored under the leading-zero form; the
        // packet is then handed over under that stored user, e.g. "0812@host" rather than
        // "62812@host".
        if (regularSms != null && !isChat)
            isChat = regularSms.onPacket(regularSms.getUser(), packet);

        // A new conversation is made only for Message packets that have a body, carry no MUC
        // extension and are not of error type.
        if (regularSms == null && !isChat) {
            if (packet instanceof Message) {

                final Message message = (Message) packet;
                String body = message.getBody();
                boolean isMuc = false;
                if (body != null) {
                    for (PacketExtension x : message.getExtensions()) {
                        if (x instanceof MUCUser) {
                            isMuc = true;
                            break;
                        }
                    }
                    if (!isMuc && message.getType() != Message.Type.error) {
                        boolean isSendChat = false;
                        try {
                            // Removes every occurrence of the prefix, not just the leading one.
                            body = body.replace(PREFIX_SMS_PAYLOAD, "");
                            // Any parse failure, or a missing "keyname" or "messageBody", lands in
                            // the catch, leaving isSendChat false so the packet is stored as SMS.
                            final JSONObject obj = new JSONObject(body);
                            LogManager.d(TAG, "obj " + obj.toString());
                            // Payloads tagged "im" are routed to the regular chat instead of SMS
                            if (obj.get("keyname").toString().equalsIgnoreCase("im")) {
                                String bodyMessage = obj.get("messageBody").toString();
                                Message messageChat = new Message(message.getTo());
                                messageChat.setFrom(message.getFrom());
                                messageChat.setBody(bodyMessage);
                                MessageManager.getInstance().getOrCreateChat(account, bareAddress).onPacket(bareAddress, messageChat);
                                // A chat-type inbox entry is created only when none exists yet for
                                // the bare address.
                                if (ChatManager.getInstance().getChatInbox(bareAddress, ChatManager.TYPE_CHAT) == null) {
                                    final Date dateTime = new Date();
                                    String displayName = StringUtils.parseName(bareAddress);
                                    CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(Application.getInstance(), displayName);
                                    if (callerInfo.contactContentUri != null) {
                                        displayName = callerInfo.name;
                                    }
                                    ChatManager.getInstance().saveInbox(account, bareAddress, dateTime, displayName, ChatInbox.TYPE_CHAT);
                                }
                                isSendChat = true;
                            }
                        } catch (Exception e) {
                            LogManager.d(TAG, e.getMessage());
                        }

                        // Falls back to SMS: the new conversation gets the original, unstripped
                        // packet, and an SMS inbox entry is created if missing.
                        if (!isSendChat) {
                            regularSms = createSms(account, user);
                            regularSms.onPacket(bareAddress, packet);

                            if (ChatManager.getInstance().getChatInbox(bareAddress, ChatManager.TYPE_SMS) == null) {
                                final Date dateTime = new Date();
                                String displayName = StringUtils.parseName(bareAddress);
                                CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(Application.getInstance(), displayName);
                                if (callerInfo.contactContentUri != null) {
                                    displayName = callerInfo.name;
                                }
                                ChatManager.getInstance().saveInbox(account, bareAddress, dateTime, displayName, ChatInbox.TYPE_SMS);
                            }
                        }
                    }

                }
            }
        }
    }
}
