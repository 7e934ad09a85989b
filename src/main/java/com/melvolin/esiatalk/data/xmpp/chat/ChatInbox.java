/*
 * Holds one conversation's inbox entry. The two identifiers go to BaseEntity, while this class
 * keeps a timestamp, display name, presence-subscription value, photo URI and a chat-or-SMS type.
 * Callers build it with the constructor and change fields through the setters. Nothing here checks
 * or saves the values.
 */
package com.melvolin.esiatalk.data.xmpp.chat;

import com.melvolin.esiatalk.data.xmpp.account.BaseEntity;

import java.util.Date;

public class ChatInbox extends BaseEntity {


    /* ------------------------------
     *           Constants
     * ------------------------------ */

    /**
     * Regular chat inbox
     */
    public static final int TYPE_CHAT = 0;

    /**
     * SMS chat inbox
     */
    public static final int TYPE_SMS = 1;


    /* ------------------------------
     *          Variables
     * ------------------------------ */

    private String displayName; //todo shall we move it to BaseEntity

    private Date timestamp;

    private String subscribePresence;

    /**
     * The constructor does not set this, so it stays null until setPhotoUri is called.
     */
    private String photoUri;

    private int type;


    /* ------------------------------
     *          Constructor
     * ------------------------------ */

    public ChatInbox(String userId, String withUserJid, Date timestamp,
                     String displayName, String subscribePresence, int type) {

        super(userId, withUserJid);

        this.timestamp = timestamp;
        this.displayName = displayName;
        this.subscribePresence = subscribePresence;
        // The type is stored without a check, so any int is accepted, not only TYPE_CHAT or
        // TYPE_SMS.
        this.type = type;
    }

    /* ------------------------------
     *      Getters and setters
     * ------------------------------ */

    public String getDisplayName() {
        return displayName;
    }


    public Date getTimestamp() {
        // Returns the stored Date reference itself, as given to the constructor or setTimestamp.
        return timestamp;
    }


    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }


    public void setDisplayName(final String name) {
        this.displayName = name;
    }


    public String getPhotoUri() {
        return photoUri;
    }


    public void setPhotoUri(final String photoUri) {
        this.photoUri = photoUri;
    }


    public String getSubscribePresence() {
        return subscribePresence;
    }


    public void markAsSubscribed() {
        // Overwrites the value the constructor gave with ChatTable.SUBSCRIBE_TO. This class has no
        // way to set any other value afterwards.
        this.subscribePresence = ChatTable.SUBSCRIBE_TO;
    }

    /* ------------------------------
     *          Message type
     * ------------------------------ */

    /**
     * Gets inbox message type
     *
     * @return TYPE_CHAT or TYPE_SMS
     */
    public int getType() {
        return type;
    }

    /**
     * Sets inbox message type
     *
     * @param type: TYPE_CHAT or TYPE_SMS
     */
    public void setType(final int type) {
        // No check is made, so getType returns exactly the last value set here or passed to the
        // constructor.
        this.type = type;
    }

}
