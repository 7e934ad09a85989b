/*
 * Tracks outgoing SMS messages by packet ID and applies the delivery reports that arrive back as
 * chat messages. updateOutgoingMessage registers a message. onPacket turns the body into plain
 * text, strips the "plain|push|" prefix and parses the rest as JSON. For keyname
 * delivery_report_sms with messageType 701, it passes to, messageID and status to
 * markAsMessageToStatus. That method removes the pending entry, updates the item, persists the
 * change in the background and notifies SMSManager. onDisconnect drops the pending entries that
 * belong to the disconnected account.
 */
package com.melvolin.esiatalk.data.xmpp.extensions;

import android.text.Html;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.OnDisconnectListener;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.utils.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

public class DeliveryReportSmsHandler implements OnPacketListener, OnDisconnectListener {

    private static final String TAG = DeliveryReportSmsHandler.class.getSimpleName();
    private static final DeliveryReportSmsHandler instance = new DeliveryReportSmsHandler();
    /**
     * Pending outgoing messages keyed by packet ID; an entry leaves when a report for it is
     * applied or its account disconnects.
     */
    private final HashMap<String, MessageItem> sent = new HashMap<String, MessageItem>();
    private static final String PREFIX_INCOMING_SMS_MESSAGE = "plain|push|";

    static {
        // Registers the single instance with the Application when the class loads.
        Application.getInstance().addManager(instance);
    }

    public static DeliveryReportSmsHandler getInstance() {
        return instance;
    }

    private DeliveryReportSmsHandler() {
    }

    public boolean isValidIncomingSmsMessage(String message) {
        return message.startsWith(PREFIX_INCOMING_SMS_MESSAGE);
    }

    public void updateOutgoingMessage(String jid, MessageItem messageItem) {
        LogManager.d(TAG,"updateOutgoingMessage "+jid+" "+messageItem.getPacketID());
        sent.put(messageItem.getPacketID(),messageItem);
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {

        if (connection instanceof AccountItem) {
            String account = ((AccountItem) connection).getAccount();

            if (bareAddress != null) {
                String body = null;
                boolean isDeliveryReport = false;

                if (packet instanceof Message) {

                    Message message = (Message) packet;
                    body = message.getBody();

                }

                if (body != null) {
                    // The body may carry HTML markup or entities, so it is converted to plain text
                    // before the prefix check and JSON parsing.
                    body = Html.fromHtml(body).toString();
                    LogManager.d(TAG, "body: " + body);
                    if (isValidIncomingSmsMessage(body)) {
                        // replace removes every occurrence of the prefix, not only the leading
                        // one.
                        body = body.replace(PREFIX_INCOMING_SMS_MESSAGE, "");

                        try {
                            JSONObject o = new JSONObject(body);

                            LogManager.d(TAG, "keyname: " + o.get("keyname").toString() + " messageType:" + o.get("messageType").toString());

                            // Both fields are compared as strings, ignoring case, so a numeric 701
                            // and the string "701" both match.
                            if (o.get("keyname").toString().equalsIgnoreCase("delivery_report_sms") && o.get("messageType").toString().equalsIgnoreCase("701")) {
                                isDeliveryReport = true;
                            }

                            if (isDeliveryReport) {
                                String to = o.getString("to");
                                String messageId = o.getString("messageID");
                                String status = o.getString("status");

                                markAsMessageToStatus(to, messageId, status);
                            }

                        } catch (Exception ex) {
                            // Malformed JSON or a missing key throws inside the try; the packet is
                            // then only logged and ignored.
                            Log.d(TAG, "Exception: " + ex.getMessage());
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onDisconnect(ConnectionItem connection) {
        if (connection instanceof AccountItem) {
            String account = ((AccountItem) connection).getAccount();
            // Removing through the iterator allows deletion during the walk without a
            // ConcurrentModificationException.
            Iterator<MessageItem> iterator = sent.values().iterator();
            while (iterator.hasNext())
                if (account.equals(iterator.next().getChat().getAccount()))
                    iterator.remove();
        }
    }

    public void markAsMessageToStatus(String user,String messageId, final String status){
        final MessageItem messageItem;
        // Removing on lookup applies each report at most once; a repeated or unknown messageId
        // finds null and does nothing.
        messageItem=sent.remove(messageId);
        if (messageItem!=null){
            // A status other than delivered or undelivered still drops the entry and notifies
            // SMSManager, but leaves the item unchanged.
            if (status.equalsIgnoreCase("delivered")) {
                messageItem.markAsDelivered();
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The table row is updated only when the item has an id.
                        if (messageItem.getId() != null) {
                            MessageTable.getInstance().markAsDelivery(messageItem.getId());
                        }
                    }
                });
            }else if(status.equalsIgnoreCase("undelivered")){
                messageItem.markAsError();
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (messageItem.getId() != null) {
                            MessageTable.getInstance().markAsError(messageItem.getId());
                        }
                    }
                });
            }
            // Every matched report, whatever its status, triggers a chat-changed notification for
            // the message's account and user.
            String account=messageItem.getChat().getAccount();
            String chatUser=messageItem.getChat().getUser();
            SMSManager.getInstance().onChatChanged(account, chatUser, false);
        }
    }
}
