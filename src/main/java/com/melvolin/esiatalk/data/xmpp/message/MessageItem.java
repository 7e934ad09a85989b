/*
 * Holds one chat message: its fixed text, action, timestamps, direction and owning chat, plus
 * status flags whose mark methods can only set them to true after construction. A Spannable copy
 * of the text is made once for display. The row id and packet id are set after construction by the
 * code that stores or sends the message. compareTo orders items by timestamp, which
 * setSentTimeStamp can change.
 */
package com.melvolin.esiatalk.data.xmpp.message;

import android.text.Spannable;
import android.text.SpannableString;

import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatAction;

import java.util.Date;

/**
 * One message of a conversation and its state.
 */
public class MessageItem implements Comparable<MessageItem> {

    private final AbstractChat chat;
    private final String text;
    private final ChatAction action;
    private final Spannable spannable;
    /**
     * Not final because setSentTimeStamp replaces it, and that also changes where compareTo places
     * this item.
     */
    private Date timestamp;
    /**
     * Stays null for messages that were not delayed.
     */
    private final Date delayTimestamp;
    private final boolean incoming;
    private boolean read;
    private boolean sent;
    private boolean error;
    private boolean delivered;
    private boolean seen;

    /**
     * Row id in MessageTable; null until written.
     */
    private Long id;

    /**
     * Id of the XMPP message stanza. MessageManager finds messages by it and joins these ids into
     * seen reports. It is null until setPacketID is called.
     */
    private String packetID;

    /**
     * @param tag            "com.esiatalk.data.message.NO_RECORD_TAG" for a message not logged,
     *                       else null.
     * @param timestamp      when it was made here.
     * @param delayTimestamp when the server says it was sent, for a delayed message; else null.
     */
    public MessageItem(AbstractChat chat, String tag, String resource, String text,
                       ChatAction action, Date timestamp, Date delayTimestamp, boolean incoming,
                       boolean read, boolean sent, boolean error, boolean delivered, boolean seen,
                       boolean unencrypted, boolean offline) {
        this.chat = chat;
        this.text = text;
        this.action = action;
        // Made once here, so every getSpannable call returns the same object and spans added to it
        // are kept.
        this.spannable = new SpannableString(text);
        this.timestamp = timestamp;
        this.delayTimestamp = delayTimestamp;
        this.incoming = incoming;
        this.read = read;
        this.sent = sent;
        this.error = error;
        this.delivered = delivered;
        this.seen = seen;
    }

    public AbstractChat getChat() {
        return chat;
    }

    public String getText() {
        return text;
    }

    public Spannable getSpannable() {
        return spannable;
    }

    public ChatAction getAction() {
        return action;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the creation time. A sorted collection that already holds this item is not
     * re-sorted by this call.
     */
    public void setSentTimeStamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getDelayTimestamp() {
        return delayTimestamp;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isError() {
        return error;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isSeen() {
        return seen;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public void markAsRead() {
        read = true;
    }

    public void markAsSent() {
        sent = true;
    }

    public void markAsError() {
        error = true;
    }

    public void markAsDelivered() {
        delivered = true;
    }

    public void markAsSeen() {
        seen = true;
    }

    /**
     * Oldest first.
     */
    @Override
    public int compareTo(MessageItem another) {
        // Only timestamps are compared, so two different messages made in the same millisecond
        // compare as 0.
        return timestamp.compareTo(another.timestamp);
    }
}
