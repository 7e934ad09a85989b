package com.melvolin.esiatalk.data.xmpp.chat;

/**
 * What a message stands for other than text typed in a chat; null for a chat text.
 */
public enum ChatAction {

    /**
     * A text that came in as an SMS.
     */
    sms
}
