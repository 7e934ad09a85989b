package com.melvolin.esiatalk.widgets;

import com.melvolin.esiatalk.Application;

/**
 * A result code plus a user-facing message. title stays null unless the three-argument constructor
 * is used.
 */
public class DialogMessage {
	
	public String title;
	public String message;
	public int code; /* RESULT CODES */

	/**
	 * Builds a new object for returning user messages from a
	 * string resource.
	 * @param code Code for this object
	 * @param messageId Resource string id of the message to show
	 */
	public DialogMessage(int code, int messageId) {
		this.code = code;
		// The text is resolved at once through the Application instance, so that instance must
		// already exist.
		this.message = Application.getInstance().getString(messageId);
	}
	
	/**
	 * Builds a new object for returning user messages.
	 * @param code Code for this object
	 * @param message Message to show
	 */
	public DialogMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	/**
	 * Builds a new object for returning user messages with a title.
	 * @param code Code for this object
	 * @param title Title to show
	 * @param message Message to show
	 */
	public DialogMessage(int code, String title, String message) {
		this.code = code;
		this.title = title;
		this.message = message;
	}
}
