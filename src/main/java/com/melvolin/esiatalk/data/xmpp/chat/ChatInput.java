/*
 * Holds a conversation's draft text and its selection bounds; a new input starts empty with both
 * bounds at 0.
 */
package com.melvolin.esiatalk.data.xmpp.chat;

/**
 * The unsent text of a conversation and its selection.
 */
class ChatInput {

    private String typedMessage;
    private int selectionStart;
    private int selectionEnd;

    public ChatInput() {
        typedMessage = "";
        selectionStart = 0;
        selectionEnd = 0;
    }

    public String getTypedMessage() {
        return typedMessage;
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    /**
     * All three values are replaced together, so the stored bounds always come from the same call
     * as the text.
     */
    public void setTyped(String typedMessage, int selectionStart, int selectionEnd) {
        this.typedMessage = typedMessage;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }
}
