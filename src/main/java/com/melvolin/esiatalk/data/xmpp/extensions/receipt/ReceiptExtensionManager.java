/*
 * Tracks outgoing messages by account and packet id so that delivery receipts and error bounces
 * can be matched back to their MessageItem. updateOutgoingMessage records the item and attaches a
 * Request to the packet, so it must run before the packet is sent. onPacket marks matched items as
 * failed or delivered, persists the change in a background task and notifies MessageManager. It
 * also answers incoming requests with a Received acknowledgement. Delivery writes for visible
 * chats wait in deliveryIdBuffer until markAsDeliveryFromBuffer flushes them, and a disconnect
 * drops the account's pending entries.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.receipt;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.RegularChat;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.connection.OnDisconnectListener;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;
import com.melvolin.esiatalk.utils.NestedMap;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class ReceiptExtensionManager implements OnPacketListener, OnDisconnectListener {
    private static final String TAG = ReceiptExtensionManager.class.getSimpleName();
    private static final ReceiptExtensionManager instance = new ReceiptExtensionManager();
    /**
     * Pending outgoing items, keyed first by account and then by packet id; an entry is removed
     * once a receipt or an error matches it.
     */
    private final NestedMap<MessageItem> sent = new NestedMap<>();
    /**
     * Ids of messages delivered while their chat was visible, waiting for one batched write.
     */
    private final Collection<Long> deliveryIdBuffer = new ArrayList<>();

    public static ReceiptExtensionManager getInstance() {
        return instance;
    }

    private ReceiptExtensionManager() {
    }

    public void updateOutgoingMessage(AbstractChat abstractChat, org.jivesoftware.smack.packet.Message message,
                                      final MessageItem messageItem) {
        LogManager.d(TAG, "updateOutgoingMessage: " + abstractChat.getAccount() + " " + message.getPacketID());
        sent.put(abstractChat.getAccount(), message.getPacketID(), messageItem);
        message.addExtension(new Request());
    }

    /**
     * Marks a still-tracked message as failed without any incoming error; an id that is no longer
     * in sent, because it was acknowledged or cleared on disconnect, is ignored.
     */
    public void updateOutgoingMessageToUndelivered(String account, String packetId) {
        final MessageItem messageItem = sent.remove(account, packetId);
        if (messageItem != null) {
            LogManager.d(TAG, "messageItem: " + account + " " + packetId);
            // The in-memory flag is set at once, while the database write runs off the calling
            // thread and is skipped for an item with no id.
            messageItem.markAsError();
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (messageItem.getId() != null)
                        MessageTable.getInstance().markAsError(messageItem.getId());
                }
            });
            // Listeners are notified on the calling thread without waiting for the background
            // write.
            MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(),
                    messageItem.getChat().getUser(), false);
        }
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        // Only account connections have an account name to key the sent map by.
        if (!(connection instanceof AccountItem))
            return;

        final String account = ((AccountItem) connection).getAccount();
        final String user = packet.getFrom();

        // A sender is needed because acknowledgements are addressed to it.
        if (user == null) {
            return;
        }

        if (!(packet instanceof org.jivesoftware.smack.packet.Message))
            return;

        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

        // An error stanza carries the packet id of the message that failed, so that id finds the
        // pending item.
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {

            final MessageItem messageItem = sent.remove(account, message.getPacketID());
            if (messageItem != null) {
                // Checking isError keeps a repeated bounce from rewriting the row and notifying
                // again.
                if (!messageItem.isError()) {
                    messageItem.markAsError();
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (messageItem.getId() != null)
                                MessageTable.getInstance().markAsError(messageItem.getId());
                        }
                    });

                    MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(),
                            messageItem.getChat().getUser(), false);

                    // If a chat is still found, it is cast to RegularChat, its status is set and
                    // account listeners are notified, so this path requires that chat type.
                    if (MessageManager.getInstance().getChat(messageItem.getChat().getAccount(), messageItem.getChat().getUser()) != null) {
                        ((RegularChat)MessageManager.getInstance().getChat(messageItem.getChat().getAccount(), messageItem.getChat().getUser())).setStatus(1);
                        MessageManager.getInstance().onAccountChanged();
                    }
                }
            }
        } else {
            // Every extension is checked, so one message can both confirm a delivery and request
            // its own receipt.
            for (PacketExtension extension : message.getExtensions()) {
                if (extension instanceof Received) {
                    Received received = (Received) extension;
                    String id = received.getId();
                    // A receipt without an id attribute falls back to the id of the message
                    // carrying it.
                    if (id == null)
                        id = message.getPacketID();

                    if (id != null) {
                        MessageItem messageItem = sent.remove(account, id);

                        // Entries that were dropped on disconnect, or never recorded, are looked
                        // up through MessageManager by the sender's bare address instead.
                        if (messageItem == null) {
                            messageItem = MessageManager.getInstance().getMessageItem(account ,bareAddress , id);
                            LogManager.d(TAG, "messageItem: " + messageItem + " account: " + account + " from: " + bareAddress);
                        }

                        if (messageItem != null) {
                            // A repeated receipt for an item that is already delivered changes
                            // nothing.
                            if (!messageItem.isDelivered()) {
                                messageItem.markAsDelivered();
                                AbstractChat chat = MessageManager.getInstance().getChat(account, bareAddress);
                                final Long messageId = messageItem.getId();
                                // Without a chat or a stored id, only the in-memory flag changes
                                // and nothing is written.
                                if (chat != null && messageId != null) {
                                    // For a visible chat the write is deferred to deliveryIdBuffer
                                    // and done in a batch by markAsDeliveryFromBuffer; otherwise
                                    // each id gets its own background write.
                                    if (MessageManager.getInstance().isVisibleChat(chat)) {
                                        deliveryIdBuffer.add(messageId);
                                    } else {
                                        Application.getInstance().runInBackground(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageTable.getInstance().markAsDelivery(messageId);
                                            }
                                        });
                                    }
                                }
                                MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(), messageItem.getChat().getUser(),
                                        false);
                            }
                        }
                    }
                } else if (extension instanceof Request) {
                    // The acknowledgement echoes the request's packet id; a request with no packet
                    // id gets no answer.
                    String id = message.getPacketID();
                    if (id != null) {
                        // The ack goes to the full sender address rather than the bare one, and it
                        // keeps the original thread.
                        org.jivesoftware.smack.packet.Message ack = new org.jivesoftware.smack.packet.Message(user);
                        ack.addExtension(new Received(id));
                        ack.setThread(message.getThread());
                        try {
                            ConnectionManager.getInstance().sendPacket(account, ack);
                        } catch (NetworkException e) {
                            // A send failure is only logged, and the acknowledgement is not
                            // retried.
                            LogManager.exception(this, e);
                        }
                    }
                }
            }
        }

    }

    /**
     * Hands a copy of every buffered id to one background batch write and clears the buffer at
     * once, on the thread that fills it. Nothing is scheduled when the buffer is empty.
     */
    public void markAsDeliveryFromBuffer() {
        if (deliveryIdBuffer.size() != 0) {
            // The copy gives the background task a fixed list while later receipts refill the
            // buffer.
            final Collection<Long> ids = new ArrayList<>(deliveryIdBuffer);
            deliveryIdBuffer.clear();
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    MessageTable.getInstance().markAsDelivery(ids);
                }
            });
        }
    }

    @Override
    public void onDisconnect(ConnectionItem connection) {
        if (!(connection instanceof AccountItem))
            return;

        final String account = ((AccountItem) connection).getAccount();
        // Pending entries for the account are dropped; a later receipt still resolves through
        // MessageManager, but a later error bounce finds nothing and is ignored.
        sent.clear(account);
    }

    static {
        // Runs once at class load: registers the singleton with Application and, for each
        // Connection created afterwards, advertises the receipt namespace in service discovery.
        Application.getInstance().addManager(instance);
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                ServiceDiscoveryManager.getInstanceFor(connection).addFeature(Received.NAMESPACE);
            }
        });
    }
}
