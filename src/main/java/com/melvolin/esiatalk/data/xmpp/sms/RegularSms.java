/*
 * Runs an SMS chat for one account and contact. It stores local and incoming messages, queues the
 * unsent ones, and sends that queue as HTTP requests through RestClientController instead of as
 * XMPP messages. newMessage adds an item to the shared messages list, puts it in sendQuery when it
 * is neither sent nor failed, and saves it to MessageTable on a background thread. sendQueue is
 * reached from sendMessages or onComplete and empties the queue; the Volley listeners later mark
 * each item sent or failed and keep the server's error code and text for getStatus and getMessage
 * until resetStatus clears them. onPacket takes incoming bodies, adds the ones that start with
 * PREFIX_SMS as incoming messages, and answers each of those with a receipt message.
 */
package com.melvolin.esiatalk.data.xmpp.sms;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatAction;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.extensions.DeliveryReportSmsHandler;
import com.melvolin.esiatalk.data.xmpp.extensions.delay.Delay;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.Received;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.google.common.collect.ImmutableMap;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegularSms extends AbstractChat {
    private static final String TAG = RegularSms.class.getSimpleName();
    /**
     * Status value put into statusError when the server answers a send with type "im", so
     * getStatus callers can tell this case apart from a server error code.
     */
    public static final int MIGRATE_NUMBER = 257;
    /**
     * Zero means no error is recorded; the server's ecode replaces it only on a "failed" answer,
     * and resetStatus sets it back to zero.
     */
    private int statusError = 0;
    private String messageError = "";
    /**
     * Stays null in this class, so getTo returns the bare user; the newMessage and onPacket
     * parameters named resource shadow this field and never assign it.
     */
    private String resource = null;

    /**
     * onPacket treats incoming bodies that start with this marker as SMS, then removes every
     * occurrence of it from the body.
     */
    public static final String PREFIX_SMS = "plain|";

    public RegularSms(String account, String user) {
        super(account, user);
    }

    @Override
    public Message.Type getType() {
        return Message.Type.chat;
    }

    @Override
    public MessageItem newMessage(String text) {
        // A locally typed message: not incoming, not notifying, and logged.
        return newMessage(null, text, null, null, false, false, false, false, true, null);
    }

    @Override
    public String getTo() {
        // For example, user "123@host" with resource "r" gives "123@host/r".
        return resource == null ? user : user + "/" + resource;
    }


    @Override
    protected MessageItem newMessage(String resource, String text,
                                     ChatAction action, Date delayTimestamp,
                                     boolean incoming, boolean notify, boolean encrypted,
                                     boolean offline, boolean needLog, String msgPacketID) {
        boolean isVisibleSms = SMSManager.getInstance().isVisibleSms(this);
        // Locally created messages are read. Incoming ones count as read only while this
        // SMS chat is visible.
        boolean read = !incoming || isVisibleSms;
        boolean isUnread = incoming;

        // At least one of action or text must be given; a null text is later replaced by "" so the
        // stored item always has a non-null text.
        if (action == null && text == null) {
            throw new IllegalArgumentException();
        }
        if (resource == null) {
            resource = "";
        }

        if (text == null) {
            text = "";
        }
        // The local creation time is always taken here; a server delay is passed on separately as
        // delayTimestamp.
        Date sentTime = new Date();

        // Outgoing messages and notifying incoming ones open the chat first.
        if (notify || !incoming) {
            openChat();
        }

        // Only unread (incoming) messages may notify.
        if (!isUnread) {
            notify = false;
        }

        if (notify) {
            // notifyAboutMessage can still turn the notification off for incoming messages.
            notify = notifyAboutMessage();
        }

        // Saved before notify is cleared for a visible chat, so a visible chat still reaches
        // onMessageNotification, but with notify set to false.
        boolean showNotification = notify;

        if (isVisibleSms && showNotification) {
            notify = false;
        }

        // When needLog is false, a tag string goes in the place that would otherwise be null.
        MessageItem messageItem = new MessageItem(this, needLog ? null : "com.esiatalk.data.message.NO_RECORD_TAG", resource, text, action,
                sentTime, delayTimestamp, incoming, read, isUnread, false, incoming, incoming, encrypted, offline);
        messageItem.setPacketID(msgPacketID);
        // The item is added, queued and sorted before the database write, so lastText and lastTime
        // already show it while its id is still being assigned on the background thread.
        messages.add(messageItem);

        updateSendQuery(messageItem);

        sort();

        // The id is set only after MessageTable.add returns, so until then getId() can be null;
        // the error paths below check for this.
        requestToWriteMessage(messageItem, resource, text, action, sentTime, delayTimestamp, incoming, read, isUnread, msgPacketID);

        if (showNotification) {
            NotificationManager.getInstance().onMessageNotification(messageItem, notify);
        }

        SMSManager.getInstance().onChatChanged(account, user, incoming);

        return messageItem;
    }

    /**
     * The parameter named sent receives isUnread from newMessage.
     */
    private void requestToWriteMessage(final MessageItem messageItem, final String resource, final String text, final ChatAction action, final Date sentTime,
                                       final Date delayTimestamp, final boolean incoming, final boolean read, final boolean sent, final String msgPacketID) {
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                long id = MessageTable.getInstance().add(account, user, msgPacketID,
                        resource, text, action, sentTime, delayTimestamp, incoming, read, sent, false, false);
                messageItem.setId(id);
            }
        });
    }

    /**
     * The list is ordered by MessageItem's own ordering, and its last element supplies the summary
     * fields; an empty list leaves them unchanged.
     */
    private void sort() {
        Collections.sort(messages);
        int newLastPosition = messages.size() - 1;
        if (newLastPosition >= 0) {
            MessageItem newLastMessage = messages.get(newLastPosition);
            lastTextIsIncoming = newLastMessage.isIncoming();
            lastText = newLastMessage.getText();
            lastTime = newLastMessage.getTimestamp();
        }
    }

    private void updateSendQuery(MessageItem messageItem) {
        if (!messageItem.isSent() && !messageItem.isError()) {
            sendQuery.add(messageItem);
        }
    }


    @Override
    protected boolean canSendMessage() {
        // The network must also be online, so offline calls leave the whole queue untouched for a
        // later call.
        return super.canSendMessage() && Utils.isNetworkOnline(Application.getInstance());
    }

    @Override
    public void sendMessages() {
        sendQueue(null);
    }

    /**
     * changedItem is the one item whose sent time is not reset below; sendMessages passes null, so
     * every processed item gets a new time.
     */
    @Override
    public void sendQueue(MessageItem changedItem) {
        if (canSendMessage()) {

            ArrayList<MessageItem> sentMessages = new ArrayList<>();

            for (final MessageItem messageItem : sendQuery) {
                // A null result from prepareText marks the item failed without any request, and it
                // still leaves the queue.
                String text = prepareText(messageItem.getText());

                if (text == null) {
                    messageItem.markAsError();

                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (messageItem.getId() != null)
                                MessageTable.getInstance().markAsError(messageItem.getId());
                        }
                    });
                } else if (messageItem.getAction() == null) {
                    // Runs later, when the server answers; by then the item has already left
                    // sendQuery, so each outcome is set on the item itself.
                    final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                LogManager.d(TAG, "[[sms]] " + response.toString());
                                try {
                                    JSONObject jsonBody = response.getJSONObject("data");
                                    // Example: {"data":{"status":"failed"},"ecode":5,"emsg":"x"}
                                    // marks the item failed and sets statusError to 5 and
                                    // messageError to "x"; ecode and emsg are read from the top
                                    // level, not from data.
                                    if(jsonBody.getString("status").equalsIgnoreCase("failed")) {
                                        messageItem.markAsError();
                                        Application.getInstance().runInBackground(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (messageItem.getId() != null)
                                                    MessageTable.getInstance().markAsError(messageItem.getId());
                                            }
                                        });
                                        statusError = response.getInt("ecode");
                                        messageError = response.getString("emsg");

                                        SMSManager.getInstance().onAccountChanged();
                                    } else {
                                        // If type or messageID is missing, a JSONException is
                                        // thrown before markAsSent, and the catch below marks the
                                        // item failed.
                                        String type = jsonBody.getString("type");
                                        String messageID = jsonBody.getString("messageID");
                                        messageItem.markAsSent();
                                        // The server's messageID replaces the packet id, so the
                                        // delivery report handler can match later reports to this
                                        // item.
                                        messageItem.setPacketID(messageID);
                                        DeliveryReportSmsHandler.getInstance().updateOutgoingMessage(StringUtils.parseName(user), messageItem);
                                        Application.getInstance().runInBackground(new Runnable() {
                                            @Override
                                            public void run() {
                                                ArrayList<Long> ids = new ArrayList<Long>();
                                                ids.add(messageItem.getId());
                                                MessageTable.getInstance().markAsSent(ids);
                                            }
                                        });

                                        // Compared without regard to case; the item is still
                                        // marked sent, and then the chat is reported for
                                        // migration.
                                        if (type.equalsIgnoreCase("im")) {
                                            statusError = MIGRATE_NUMBER;
                                            SMSManager.getInstance().onMigrateDN(account, user);
                                        }
                                    }

                                } catch (JSONException e) {
                                    Log.d(TAG, e.getMessage());
                                    // An answer without the fields read above leaves the item
                                    // failed, not pending, since it has left the queue.
                                    if (!messageItem.isSent())
                                        messageItem.markAsError();
                                }

                                // Runs for both outcomes and for parse errors, so the chat view
                                // updates after every answer that is not null.
                                SMSManager.getInstance().onChatChanged(account, user, false);
                            }
                        }
                    };

                    // Handles Volley failures such as timeouts or error HTTP statuses; the item is
                    // marked failed in memory and, once it has an id, in MessageTable.
                    final Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogManager.d(TAG, "[[sms]] " + error.getMessage());
                            messageItem.markAsError();
                            Application.getInstance().runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageItem.getId() != null)
                                        MessageTable.getInstance().markAsError(messageItem.getId());
                                }
                            });

                            SMSManager.getInstance().onChatChanged(account, user, false);
                        }
                    };

                    // send to server
                    String phone = StringUtils.parseName(user);
                    // Smack's parseName returns "" when there is no '@', so "123@host" gives "123"
                    // while a plain "123" falls back to the whole user.
                    if (phone.equals("")) {
                        phone = user;
                    }

                    // ImmutableMap accepts no null values, so the account username, the session
                    // and the text must all be non-null here.
                    ImmutableMap.Builder<String, String> pb = ImmutableMap.<String, String>builder()
                            .put("mdn", AccountManager.getInstance().getUsername())
                            .put("session_id", AccountManager.getInstance().getSession())
                            .put("sms_to", phone)
                            .put("sms_text", text);
                    Map<String, String> params = pb.build();
                    LogManager.d(TAG, "[[sms]] parameters: sms_to=" + phone);
                    try {
                        // If sendSms throws, the loop stops before this item is added to
                        // sentMessages, so it and every later item stay queued for the next call.
                        RestClientController.getInstance().sendSms(TAG, responseListener, errorListener, params);
                    } catch (Exception e) {
                        LogManager.d(TAG, "[[sms]] SMS not sent, break!!");
                        break;
                    }
                }

                // Items other than changedItem get the current time as their sent time, and the
                // list is sorted again so the chat order follows it.
                if (messageItem != changedItem) {
                    messageItem.setSentTimeStamp(new Date());
                    Collections.sort(messages);
                }

                sentMessages.add(messageItem);
            }

            // Items are removed after the loop, not during it, so sendQuery is not changed while
            // it is being iterated.
            sendQuery.removeAll(sentMessages);
            SMSManager.getInstance().onChatChanged(account, user, false);
        }
    }

    /**
     * Process incoming packet.
     */
    @Override
    public boolean onPacket(String bareAddress, Packet packet) {

        // Only packets the base class accepts are looked at here; all others return false.
        if (super.onPacket(bareAddress, packet)) {
            boolean handledMessage = false;
            String resource = Jid.getResource(packet.getFrom());

            if (packet instanceof Message) {
                Message message = (Message) packet;
                String body = message.getBody();
                // Bodies that the delivery report handler accepts are skipped here, so onPacket
                // returns false for them and other code can handle them.
                if (body != null && !DeliveryReportSmsHandler.getInstance().isValidIncomingSmsMessage(body)) {
                    if (body.startsWith(PREFIX_SMS)) {
                        handledMessage = true;
                    }
                    // replace removes every occurrence, not only the leading one; for example
                    // "plain|hi plain|x" becomes "hi x".
                    body = body.replace(PREFIX_SMS, "");

                    LogManager.d(TAG, "onPacket: " + body);

                    if (handledMessage) {
                        // Incoming SMS are added as incoming (unread) and notifying, with the
                        // server delay and offline flag.
                        newMessage(resource, body, ChatAction.sms, Delay.getDelay(message), true, true,
                                false, Delay.isOfflineMessage(Jid.getServer(account), packet), true, packet.getPacketID());

                        this.sendReceivedMessage(message);
                    }
                    // Any other non-null body the handler did not accept also counts as handled,
                    // but only prefixed bodies are stored and answered with a receipt.
                    handledMessage = true;
                }
            }

            return handledMessage;
        }

        return false;
    }

    /**
     * Clears the state left by the last failed or migrated send, so getStatus and getMessage
     * report no error until the next server answer.
     */
    public void resetStatus() {
        this.statusError = 0;
        this.messageError = "";
    }

    public int getStatus() {
        return statusError;
    }

    public String getMessage() {
        return messageError;
    }

    @Override
    public void onComplete() {
        // Called when the base chat signals completion; it sends whatever is queued, still subject
        // to canSendMessage.
        this.sendMessages();
    }

    private void sendReceivedMessage(Message origMsg) {
        String sid = Application.serverChat;
        // Only the first ten characters of the body are hashed; for example "hello world!" becomes
        // "hello worl".
        String body = origMsg.getBody().length() > 10 ? origMsg.getBody().substring(0, 10) : origMsg.getBody();
        String input = StringUtils.parseBareAddress(origMsg.getFrom())
                + StringUtils.parseBareAddress(origMsg.getTo()) + body;
        // Decimal String.hashCode of the input is kept only as a fallback for when SHA-1 is not
        // available.
        String hash = String.valueOf(input.hashCode());
        try {
            hash = Utils.makeSHA1Hash(input);
        } catch (NoSuchAlgorithmException exception) {
        }

        // The receipt goes to Application.serverChat, with the original recipient as its sender.
        final Message message = new Message(sid);
        message.setFrom(origMsg.getTo());

        Received receivedPacket = new Received(hash);
        message.addExtension(receivedPacket);
        LogManager.d(TAG, "received message: " + message.toXML());
        try {
            // A send failure is only logged; the receipt is not retried.
            ConnectionManager.getInstance().sendPacket(account, message);
        } catch (NetworkException e) {
            LogManager.exception(this, e);
        }
    }
}
