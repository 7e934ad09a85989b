package com.melvolin.esiatalk.data.xmpp.chat;

import android.database.Cursor;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.xmpp.account.BaseEntity;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * A conversation with one user: its messages, oldest first, the queue of messages still to be
 * sent, and the page-wise loading of older messages from MessageTable. The newest page is loaded
 * when the conversation is made.
 */
public abstract class AbstractChat extends BaseEntity {

    /**
     * Messages loaded from the table at a time.
     */
    private static final int PAGE_SIZE = 30;

    protected final List<MessageItem> messages;
    protected final Collection<MessageItem> sendQuery;
    protected boolean lastTextIsIncoming;
    protected String lastText;
    protected Date lastTime;

    /**
     * The smallest row id loaded from the table; older rows are the history not yet loaded.
     */
    private long oldestLoadedId = Long.MAX_VALUE;

    protected AbstractChat(String account, String user) {
        super(account, user);
        messages = new ArrayList<>();
        sendQuery = new ArrayList<>();
        lastText = "";
        lastTime = null;
        requestToLoadLocalHistoryWithOffset();
    }

    public abstract Message.Type getType();

    /**
     * The address messages are sent to.
     */
    public abstract String getTo();

    /**
     * A message typed here, to be sent.
     */
    public MessageItem newMessage(String text) {
        return newMessage(null, text, null, null, false, false, false, false, true, null);
    }

    protected abstract MessageItem newMessage(String resource, String text, ChatAction action,
                                              Date delayTimestamp, boolean incoming,
                                              boolean notify, boolean encrypted, boolean offline,
                                              boolean needLog, String packetId);

    protected boolean canSendMessage() {
        return true;
    }

    public void sendMessages() {
        sendQueue(null);
    }

    /**
     * Sends the queued messages; changedItem is the one just typed.
     */
    public abstract void sendQueue(MessageItem changedItem);

    /**
     * Whether the packet is this conversation's, that is from its user.
     */
    public boolean onPacket(String bareAddress, Packet packet) {
        return user.equals(bareAddress);
    }

    /**
     * Called when the account has connected: the queue is sent.
     */
    public void onComplete() {
        sendMessages();
    }

    /**
     * Nothing is held open for a conversation: the inbox row (ChatManager) lists it.
     */
    public void openChat() {
    }

    public void closeChat() {
    }

    protected boolean notifyAboutMessage() {
        return true;
    }

    /**
     * The text as it is sent; null when it can't be.
     */
    protected String prepareText(String text) {
        return text;
    }

    public Collection<MessageItem> getMessages() {
        return Collections.unmodifiableCollection(messages);
    }

    public MessageItem getLastMessageItem() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public String getLastText() {
        return lastText;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public int getNotReadMessages() {
        int count = 0;
        for (MessageItem messageItem : messages)
            if (!messageItem.isRead())
                count++;
        return count;
    }

    /**
     * Ids of the stored messages older than those loaded.
     */
    public Collection<Long> getHistoryIds() {
        return MessageTable.getInstance().getIds(account, user, oldestLoadedId);
    }

    /**
     * Loads the next page of older messages from the table.
     */
    public void requestToLoadLocalHistoryWithOffset() {
        Cursor cursor = MessageTable.getInstance().list(account, user, oldestLoadedId, PAGE_SIZE);
        try {
            if (cursor.moveToFirst())
                do {
                    MessageItem messageItem = MessageTable.createMessageItem(this, cursor);
                    oldestLoadedId = Math.min(oldestLoadedId, messageItem.getId());
                    messages.add(messageItem);
                    if (!messageItem.isSent() && !messageItem.isError()
                            && !messageItem.isIncoming())
                        sendQuery.add(messageItem);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        // Nothing older is stored, so what is written from now on is never history.
        if (oldestLoadedId == Long.MAX_VALUE)
            oldestLoadedId = 0;
        updateLastMessage();
    }

    public void removeMessage(MessageItem messageItem) {
        messages.remove(messageItem);
        sendQuery.remove(messageItem);
        final Long id = messageItem.getId();
        if (id != null)
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    MessageTable.getInstance().remove(id);
                }
            });
        updateLastMessage();
    }

    public void removeAllMessages() {
        messages.clear();
        sendQuery.clear();
        lastText = "";
        lastTime = null;
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                MessageTable.getInstance().removeMessages(account, user);
            }
        });
    }

    /**
     * Sorts the messages and takes the last-message fields from the newest.
     */
    protected void updateLastMessage() {
        Collections.sort(messages);
        MessageItem lastMessage = getLastMessageItem();
        if (lastMessage != null) {
            lastTextIsIncoming = lastMessage.isIncoming();
            lastText = lastMessage.getText();
            lastTime = lastMessage.getTimestamp();
        }
    }
}
