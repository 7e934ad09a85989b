/*
 * Matches seen markers from peers to outgoing messages and sends seen markers back.
 * updateOutgoingMessage only records the item under its account and packet id, adding no
 * extension. onPacket ignores error messages. For the first Seen extension in a message, it marks
 * each listed id as seen, notifies MessageManager once and stops. A message without one whose body
 * is plain text, not a call or SMS payload, is answered with a Seen for its own packet id when its
 * chat is visible. A disconnect drops the account's pending entries.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.seen;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.connection.OnDisconnectListener;
import com.melvolin.esiatalk.data.xmpp.extensions.IncomingCallHandler;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.utils.NestedMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class SeenExtensionManager implements OnPacketListener, OnDisconnectListener {
    private static final String TAG = SeenExtensionManager.class.getSimpleName();
    private static final SeenExtensionManager instance = new SeenExtensionManager();
    /**
     * Outgoing items keyed by account and then packet id; an entry is removed when a seen marker
     * names it.
     */
    private final NestedMap<MessageItem> sent = new NestedMap<>();

    public static SeenExtensionManager getInstance() {
        return instance;
    }

    private SeenExtensionManager() {
    }

    public void updateOutgoingMessage(AbstractChat abstractChat, org.jivesoftware.smack.packet.Message message,
                                      MessageItem messageItem) {
        sent.put(abstractChat.getAccount(), message.getPacketID(), messageItem);
    }

    /**
     * Sends nothing when no chat exists for the account and user; the message copies the chat's
     * type and target, and a send failure is dropped without logging.
     */
    public void sendSeenMessage(String account, String user, String ids) {
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        if (chat != null) {
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            message.setType(chat.getType());
            message.setTo(chat.getTo());
            message.addExtension(new Seen(ids));

            try {
                ConnectionManager.getInstance().sendPacket(account, message);
            } catch (NetworkException e) {
            }
        }
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        if (!(connection instanceof AccountItem))
            return;

        final String account = ((AccountItem) connection).getAccount();
        final String user = packet.getFrom();

        if (user == null) {
            return;
        }

        if (!(packet instanceof org.jivesoftware.smack.packet.Message))
            return;

        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

        // Error messages are ignored entirely.
        if (message.getType() != org.jivesoftware.smack.packet.Message.Type.error) {
            for (PacketExtension extension : message.getExtensions()) {
                // Only the first Seen extension is handled; the return that follows skips the
                // other extensions and the plain-text reply below.
                if (extension instanceof Seen) {
                    Seen seen = (Seen) extension;
                    String seenIds = seen.getIds();
                    if (seenIds == null) {
                        return;
                    }
                    // "a;b;" gives [a, b] because split drops trailing empty strings, and ";"
                    // gives an empty array, which the length check skips.
                    String ids[] = seenIds.split(";");
                    if (ids.length != 0) {
                        String changedUser = null;
                        for (int i = 0; i < ids.length; i++) {
                            final String id = ids[i];
                            // Items not tracked here, such as those cleared on disconnect, are
                            // looked up through MessageManager by the sender's bare address.
                            MessageItem messageItem = sent.remove(account, id);

                            if (messageItem == null) {
                                messageItem = MessageManager.getInstance().getMessageItem(account, bareAddress, id);
                                LogManager.d(TAG, "messageItem: " + messageItem + " account: " + account + " from: " + bareAddress);
                            }

                            if (messageItem != null) {
                                // Only items not yet seen count, and changedUser keeps the user of
                                // the last such item, so one notification covers the whole packet.
                                if (!messageItem.isSeen()) {
                                    changedUser = messageItem.getChat().getUser();
                                    messageItem.markAsSeen();
                                }
                            }
                        }

                        // No notification is sent when every listed item was already seen or
                        // unknown.
                        if (changedUser != null) {
                            MessageManager.getInstance().onChatChanged(account, changedUser, false);
                        }
                    }
                    return;
                }
            }

            // Plain incoming text in a visible chat is acknowledged as seen right away
            String body = message.getBody();
            // Call and SMS payloads in the body are excluded, as judged by their own handlers.
            if (body != null && !IncomingCallHandler.getInstance().isValidIncomingCallMessage(body)
                    && !SMSManager.getInstance().isValidIncomingSmsMessage(body)) {
                AbstractChat chat = MessageManager.getInstance().getChat(account, bareAddress);
                if (chat != null && MessageManager.getInstance().isVisibleChat(chat)) {
                    // The reply names only this packet's id and is addressed through the chat
                    // found for the bare address.
                    sendSeenMessage(account, bareAddress, message.getPacketID());
                }
            }
        }
    }

    @Override
    public void onDisconnect(ConnectionItem connection) {
        if (!(connection instanceof AccountItem))
            return;

        final String account = ((AccountItem) connection).getAccount();
        // Tracked items for the account are dropped; later seen markers fall back to the
        // MessageManager lookup.
        sent.clear(account);
    }

    static {
        // At class load the singleton joins Application, and each Connection created afterwards
        // advertises the seen namespace.
        Application.getInstance().addManager(instance);
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                ServiceDiscoveryManager.getInstanceFor(connection).addFeature(Seen.NAMESPACE);
            }
        });
    }
}
