/*
 * Sends the local user's chat state for each chat and records the state each peer sends. Typing
 * drives onComposing, which sends composing and arms a 30-second alarm. When that alarm fires,
 * ComposingPaused calls onPaused, which sends paused; clearing the input sends active instead. A
 * state is sent only when it differs from the last one sent successfully to that chat. The
 * instance registers itself with the application as it loads, and as an OnPacketListener it reads
 * incoming messages in onPacket.
 */
package com.melvolin.esiatalk.data.xmpp.extensions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkException;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.service.receiver.ComposingPaused;
import com.melvolin.esiatalk.utils.NestedMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Chat states (XEP-0085): tells the peer while the user types (composing, then paused after a
 * while without typing, active when the text is cleared) and keeps the state the peer sent.
 */
public class ChatStateExtensionManager implements OnPacketListener {

    private static final String TAG = ChatStateExtensionManager.class.getSimpleName();

    /**
     * Time without typing after which the state becomes paused.
     */
    private static final long PAUSE_TIMEOUT = 30000;

    private static final ChatStateExtensionManager instance;

    static {
        instance = new ChatStateExtensionManager();
        Application.getInstance().addManager(instance);
    }

    public static ChatStateExtensionManager getInstance() {
        return instance;
    }

    /**
     * States the peers sent, by account and bare address.
     */
    private final NestedMap<ChatState> chatStates = new NestedMap<>();

    /**
     * States sent to the peers, by account and bare address.
     */
    private final NestedMap<ChatState> sent = new NestedMap<>();

    /**
     * Pending pause alarms, by account and bare address.
     */
    private final NestedMap<PendingIntent> pauseIntents = new NestedMap<>();

    private final AlarmManager alarmManager;

    private ChatStateExtensionManager() {
        alarmManager = (AlarmManager) Application.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The state the peer sent last, or null.
     */
    public ChatState getChatState(String account, String user) {
        return chatStates.get(account, user);
    }

    /**
     * The text of the input changed.
     */
    public void onComposing(String account, String user, CharSequence text) {
        // Any change to the text restarts the pause countdown.
        cancelPauseIntent(account, user);
        if (text.length() == 0) {
            updateChatState(account, user, ChatState.active);
            return;
        }
        // Example: typing at t=0 sends composing and sets the alarm for t=30000 ms; another key at
        // t=5000 cancels it, sends nothing because composing was already sent, and re-arms for
        // t=35000; with no more typing, paused is sent at t=35000.
        updateChatState(account, user, ChatState.composing);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Application.getInstance(), 0,
                ComposingPaused.createIntent(Application.getInstance(), account, user),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP uses wall-clock time and can wake the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PAUSE_TIMEOUT,
                pendingIntent);
        pauseIntents.put(account, user, pendingIntent);
    }

    /**
     * The pause alarm of ComposingPaused went off.
     */
    public void onPaused(Intent intent, String account, String user) {
        // An alarm with no recorded intent is ignored; the remove also clears the entry, so a
        // second delivery does nothing.
        if (account == null || user == null || pauseIntents.remove(account, user) == null)
            return;
        updateChatState(account, user, ChatState.paused);
    }

    private void cancelPauseIntent(String account, String user) {
        PendingIntent pendingIntent = pauseIntents.remove(account, user);
        if (pendingIntent != null)
            alarmManager.cancel(pendingIntent);
    }

    private void updateChatState(String account, String user, ChatState chatState) {
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        // Unknown chats send nothing, and a repeated state, such as composing on each key, is not
        // sent again.
        if (chat == null || sent.get(account, user) == chatState)
            return;
        Message message = new Message();
        message.setType(chat.getType());
        message.setTo(chat.getTo());
        message.addExtension(new ChatStateExtension(chatState));
        try {
            ConnectionManager.getInstance().sendPacket(account, message);
            // Recorded only after a successful send, so a state lost while offline is sent on the
            // next call with that state.
            sent.put(account, user, chatState);
        } catch (NetworkException e) {
            LogManager.d(TAG, "chat state not sent: " + chatState);
        }
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        if (!(connection instanceof AccountItem) || bareAddress == null
                || !(packet instanceof Message))
            return;
        Message message = (Message) packet;
        if (message.getType() == Message.Type.error)
            return;
        String account = ((AccountItem) connection).getAccount();
        ChatState chatState = null;
        // If several state extensions are present, the last one wins.
        for (PacketExtension extension : message.getExtensions())
            if (extension instanceof ChatStateExtension)
                chatState = ChatState.valueOf(extension.getElementName());
        // A message with neither a state nor a body leaves the stored state untouched.
        if (chatState == null && message.getBody() == null)
            return;
        // A message with a body and no state ends the composing.
        if (chatState == getChatState(account, bareAddress))
            return;
        // Example: with composing stored, a message with a body and no state gives null, which
        // differs, so the entry is removed and the chat is marked changed.
        if (chatState == null)
            chatStates.remove(account, bareAddress);
        else
            chatStates.put(account, bareAddress, chatState);
        // Reached only on a real change; true marks the change as coming from the peer.
        MessageManager.getInstance().onChatChanged(account, bareAddress, true);
    }
}
