/*
 * Builds, stores and sends the messages of a one-to-one chat. newMessage adds an item to the
 * in-memory list, queues it if it is outgoing, writes the row on a background thread and tells
 * MessageManager. sendQueue sends the queue only while the account is connected, adds receipt and
 * seen data to each packet and records each result in the table. Incoming Message packets from the
 * chat's user reach newMessage through onPacket. Code outside this class changes the status value
 * through setStatus and resetStatus.
 */
package com.melvolin.esiatalk.data.xmpp.chat;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.extensions.delay.Delay;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.ReceiptExtensionManager;
import com.melvolin.esiatalk.data.xmpp.extensions.seen.SeenExtensionManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * One-to-one chat over XMPP. Messages typed while the account is offline wait in the queue and
 * are sent when it connects; one that can't be sent is marked as an error.
 */
public class RegularChat extends AbstractChat {

    private static final String TAG = RegularChat.class.getSimpleName();

    /**
     * 1 when the peer's server rejected a message (the peer's app can't receive it), else 0.
     */
    private int status = 0;

    public RegularChat(String account, String user) {
        super(account, user);
    }

    @Override
    public Message.Type getType() {
        return Message.Type.chat;
    }

    @Override
    public String getTo() {
        return user;
    }

    @Override
    protected MessageItem newMessage(String resource, String text, ChatAction action,
                                     Date delayTimestamp, boolean incoming, boolean notify,
                                     boolean encrypted, boolean offline, boolean needLog,
                                     String packetId) {
        // At least an action or a text is required; a null resource or text is then stored as
        // empty.
        if (action == null && text == null)
            throw new IllegalArgumentException();
        if (resource == null)
            resource = "";
        if (text == null)
            text = "";
        // A typed message gets its packet id now, so the stored row keeps it.
        if (!incoming && packetId == null)
            packetId = Packet.nextID();

        // Whether this chat is on screen decides read state and notification. An incoming message
        // on a visible chat is read and raises no notification. One on a hidden chat stays unread
        // and notifies only when notify was asked for and notifyAboutMessage agrees.
        boolean visible = MessageManager.getInstance().isVisibleChat(this);
        boolean read = !incoming || visible;
        if (notify || !incoming)
            openChat();
        if (!incoming || visible)
            notify = false;
        if (notify)
            notify = notifyAboutMessage();

        Date timestamp = new Date();
        MessageItem messageItem = new MessageItem(this,
                needLog ? null : "com.esiatalk.data.message.NO_RECORD_TAG", resource, text, action,
                timestamp, delayTimestamp, incoming, read, incoming, false, incoming, incoming,
                encrypted, offline);
        messageItem.setPacketID(packetId);
        messages.add(messageItem);
        // Outgoing messages only wait in sendQuery here; sending happens in sendQueue.
        if (!incoming)
            sendQuery.add(messageItem);
        updateLastMessage();

        // The row's sent flag is the incoming flag, so an outgoing row starts unsent until
        // sendQueue marks it. The id reaches the item only when this background write finishes.
        requestToWriteMessage(messageItem, resource, text, action, timestamp, delayTimestamp,
                incoming, read, incoming, packetId);

        if (notify)
            NotificationManager.getInstance().onMessageNotification(messageItem, true);

        MessageManager.getInstance().onChatChanged(account, user, incoming);
        return messageItem;
    }

    private void requestToWriteMessage(final MessageItem messageItem, final String resource,
                                       final String text, final ChatAction action,
                                       final Date timestamp, final Date delayTimestamp,
                                       final boolean incoming, final boolean read,
                                       final boolean sent, final String packetId) {
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Each call inserts a new row, and the returned id is set on the same item the
                // list holds.
                long id = MessageTable.getInstance().add(account, user, packetId, resource, text,
                        action, timestamp, delayTimestamp, incoming, read, sent, false, false);
                messageItem.setId(id);
            }
        });
    }

    /**
     * Only while the account is connected.
     */
    @Override
    protected boolean canSendMessage() {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // An account that is not found counts as offline, so its messages stay queued.
        return super.canSendMessage() && accountItem != null
                && accountItem.getState().isConnected();
    }

    /**
     * Each message asks for a delivery receipt and is recorded for the seen marker.
     */
    @Override
    public void sendQueue(MessageItem changedItem) {
        // While offline nothing changes, and the queue keeps every message for a later call.
        if (!canSendMessage())
            return;
        ArrayList<MessageItem> sentMessages = new ArrayList<>();
        for (final MessageItem messageItem : sendQuery) {
            String text = prepareText(messageItem.getText());
            boolean sent = false;
            // When prepareText gives null, no packet is built and the message is marked as an
            // error.
            if (text != null) {
                Message message = new Message(getTo(), getType());
                message.setBody(text);
                // The packet reuses the id that newMessage gave the item, so the sent packet and
                // the stored message share one id; an item without an id takes the packet's.
                if (messageItem.getPacketID() != null)
                    message.setPacketID(messageItem.getPacketID());
                else
                    messageItem.setPacketID(message.getPacketID());
                // Both extension managers see the packet before it is sent, so what they add goes
                // out with it.
                ReceiptExtensionManager.getInstance().updateOutgoingMessage(this, message,
                        messageItem);
                SeenExtensionManager.getInstance().updateOutgoingMessage(this, message,
                        messageItem);
                try {
                    ConnectionManager.getInstance().sendPacket(account, message);
                    sent = true;
                } catch (NetworkException e) {
                    LogManager.exception(this, e);
                }
            }
            // The in-memory item changes at once, and the table row changes in the background.
            if (sent) {
                messageItem.markAsSent();
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MessageTable.getInstance().markAsSent(
                                Collections.singletonList(messageItem.getId()));
                    }
                });
            } else {
                messageItem.markAsError();
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MessageTable.getInstance().markAsError(messageItem.getId());
                    }
                });
            }
            // A message that waited in the queue is dated when it goes out.
            if (messageItem != changedItem)
                messageItem.setSentTimeStamp(new Date());
            // Every message handled is collected, whether sent or failed, so each one leaves the
            // queue and later calls do not send a failed one again.
            sentMessages.add(messageItem);
        }
        // When the queue was empty this ends without sorting or telling MessageManager.
        if (sentMessages.isEmpty())
            return;
        sendQuery.removeAll(sentMessages);
        updateLastMessage();
        MessageManager.getInstance().onChatChanged(account, user, false);
    }

    @Override
    public boolean onPacket(String bareAddress, Packet packet) {
        // Returning false leaves packets from other users to other chats.
        if (!super.onPacket(bareAddress, packet))
            return false;
        // Other packets from this user are claimed with true but add nothing.
        if (!(packet instanceof Message))
            return true;
        Message message = (Message) packet;
        // Error messages and messages without a body add nothing.
        if (message.getType() == Message.Type.error || message.getBody() == null)
            return true;
        // Stored as incoming with a notification asked for. The delay stamp comes from the packet,
        // and so does the offline flag, which is checked against the account's server. The
        // packet's own id is kept.
        newMessage(Jid.getResource(packet.getFrom()), message.getBody(), null,
                Delay.getDelay(message), true, true, false,
                Delay.isOfflineMessage(Jid.getServer(account), packet), true,
                packet.getPacketID());
        return true;
    }

    public void resetStatus() {
        // Back to 0, the value each new chat starts with.
        status = 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
