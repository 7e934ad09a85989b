/*
 * Keeps a list of the incoming messages still to be announced and rebuilds one status-bar
 * notification from it after every change. The notification shows the newest message in the list,
 * titled with its sender's inbox display name. Tapping it opens the SMS or chat screen of that
 * conversation, and its number is the list's size. The three public methods are synchronized on
 * the single instance and each ends in updateMessageNotification. When the list is empty the
 * notification is cancelled.
 */
package com.melvolin.esiatalk.data.xmpp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.sms.RegularSms;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The status-bar notification of unread chat and SMS messages. messageCount is their number;
 * each change is broadcast as com.melvolin.esiatalk.MESSAGE, so the main screen's badge follows.
 */
public class NotificationManager {

    public static final String ACTION_MESSAGE = "com.melvolin.esiatalk.MESSAGE";

    /**
     * One fixed id, so each notify replaces the previous notification instead of adding another
     * one.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "messages";

    private static final NotificationManager instance;

    static {
        instance = new NotificationManager();
    }

    public static NotificationManager getInstance() {
        return instance;
    }

    /**
     * Unread messages in the notification.
     */
    public int messageCount;

    /**
     * Kept in the order added, so the last item is the one the notification shows.
     */
    private final List<MessageItem> messageItems = new ArrayList<>();
    private final android.app.NotificationManager notificationManager;

    private NotificationManager() {
        notificationManager = (android.app.NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 (API 26). Older versions have none and use the builder
        // without a channel below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Messages", android.app.NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A message came in; addNotification is false when its conversation is on screen.
     */
    public synchronized void onMessageNotification(MessageItem messageItem,
                                                   boolean addNotification) {
        // Messages of the conversation on screen are not queued and do not trigger an update.
        if (!addNotification)
            return;
        messageItems.add(messageItem);
        updateMessageNotification();
    }

    /**
     * The conversation was opened or removed: its messages leave the notification.
     */
    public synchronized void removeMessageNotification(String account, String user) {
        Iterator<MessageItem> iterator = messageItems.iterator();
        while (iterator.hasNext()) {
            AbstractChat chat = iterator.next().getChat();
            // Matches on the chat's account and user, so every queued message of that conversation
            // is removed at once.
            if (chat.getAccount().equals(account) && chat.getUser().equals(user))
                iterator.remove();
        }
        updateMessageNotification();
    }

    public synchronized void onClearNotifications() {
        messageItems.clear();
        updateMessageNotification();
    }

    private void updateMessageNotification() {
        // Updated before the broadcast at the end, so receivers that read it see the new count.
        messageCount = messageItems.size();
        Application application = Application.getInstance();
        if (messageItems.isEmpty()) {
            notificationManager.cancel(MESSAGE_NOTIFICATION_ID);
        } else {
            // The newest queued message decides the text, the title and which conversation opens
            // on tap.
            MessageItem messageItem = messageItems.get(messageItems.size() - 1);
            AbstractChat chat = messageItem.getChat();
            boolean sms = chat instanceof RegularSms;
            Intent intent = sms
                    ? SmsViewActivity.createIntent(application, chat.getAccount(), chat.getUser())
                    : ChatViewActivity.createIntent(application, chat.getAccount(), chat.getUser());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces
            // its intent with the newest conversation. Android 12 requires a mutability flag,
            // hence FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            ChatInbox chatInbox = ChatManager.getInstance().getChatInbox(chat.getUser(),
                    sms ? ChatManager.TYPE_SMS : ChatManager.TYPE_CHAT);
            // Falls back to "+" and the local part of the address when there is no inbox row or no
            // display name, e.g. 12345@host gives +12345.
            String title = chatInbox != null && chatInbox.getDisplayName() != null
                    ? chatInbox.getDisplayName() : "+" + StringUtils.parseName(chat.getUser());

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(application, CHANNEL_ID)
                    : new Notification.Builder(application);
            builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title)
                    .setContentText(messageItem.getText())
                    .setNumber(messageCount)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);
            notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
        }
        // setPackage limits the broadcast to this app's own receivers. It is also sent when the
        // list has just become empty.
        application.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(application.getPackageName()));
    }
}
