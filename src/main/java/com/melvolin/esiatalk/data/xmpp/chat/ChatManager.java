/*
 * Keeps the in-memory inbox of open conversations and each conversation's unsent draft, both keyed
 * first by user and then by a "chat" or "sms" type string, and mirrors inbox changes into
 * ChatTable. At startup onLoad reads the stored rows and hands them to the UI thread to fill the
 * inbox. onInitialized later reopens each entry through MessageManager or SMSManager. Each change
 * updates the maps on the caller's thread first and then queues the matching database call with
 * runInBackground, so memory is ahead of the stored row for a while. Drafts exist only in the maps
 * and are never written to ChatTable here.
 */
package com.melvolin.esiatalk.data.xmpp.chat;

import android.database.Cursor;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.listener.OnLoadListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.connection.OnAccountRemovedListener;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.utils.NestedMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ChatManager implements OnLoadListener, OnInitializedListener,
        OnAccountRemovedListener {

    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_SMS = "sms";

    private static final String TAG = ChatManager.class.getSimpleName();
    /**
     * Created and registered with Application as a manager when the class first loads, so
     * getInstance never returns null.
     */
    private static final ChatManager instance;

    static {
        instance = new ChatManager();

        Application.getInstance().addManager(instance);
    }

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Draft text and selection per conversation, keyed user then type string; entries are created
     * lazily by setTyped.
     */
    private final NestedMap<ChatInput> chatInputs = new NestedMap<>();
    /**
     * Keyed user then "chat"/"sms". The account is not part of the key, so entries with the same
     * user and type from different accounts share one slot.
     */
    private final NestedMap<ChatInbox> chatsInbox = new NestedMap<>();

    private ChatManager() {
    }

    @Override
    public void onLoad() {
        // Rows are collected into a local set first. The inbox map is filled only inside the
        // runnable posted to the UI thread, so this method touches no shared state.
        final Set<ChatInbox> chatInboxs = new HashSet<>();
        final Cursor cursor = ChatTable.getInstance().list();
        try {
            if (cursor.moveToFirst())
                do {
                    chatInboxs.add(new ChatInbox(ChatTable.getAccount(cursor), ChatTable
                            .getUser(cursor), ChatTable.getTimeStamp(cursor), ChatTable
                            .getDisplayName(cursor), ChatTable.getSubscribePresence(cursor),
                            ChatTable.getType(cursor)));
                } while (cursor.moveToNext());
        } finally {
            // The finally block closes the cursor even if building a ChatInbox throws.
            cursor.close();
        }

        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoaded(chatInboxs);
            }
        });
    }

    private void onLoaded(Set<ChatInbox> chatInboxs) {
        for (ChatInbox chatInbox : chatInboxs) {
            LogManager.d(TAG, "[[chat]] [ChatInbox] onLoaded: " + chatInbox.getAccount());
            // Stored type 0 is a chat, anything else is an SMS
            if (chatInbox.getType() == ChatInbox.TYPE_CHAT)
                chatsInbox.put(chatInbox.getUser(), TYPE_CHAT, chatInbox);
            else
                chatsInbox.put(chatInbox.getUser(), TYPE_SMS, chatInbox);
        }
    }

    @Override
    public void onInitialized() {
        // Only the two known types reopen a conversation. A row of any other type stays in the
        // inbox but gets no chat or SMS object.
        final Collection<ChatInbox> chatsInbox = getChatsInbox();
        for (ChatInbox chatInbox : chatsInbox)
            if (chatInbox.getType() == ChatInbox.TYPE_CHAT) {
                MessageManager.getInstance().getOrCreateChat(chatInbox.getAccount(),
                        chatInbox.getUser());
            } else if (chatInbox.getType() == ChatInbox.TYPE_SMS) {
                SMSManager.getInstance().getOrCreateSms(chatInbox.getAccount(),
                        chatInbox.getUser());
            }
    }

    public void saveInbox(final String account, final String user, final Date timestamp,
                          final String displayName, final int type) {
        // TYPE_CHAT maps to "chat" and any other value to "sms". The new entry always starts as
        // SUBSCRIBE_NONE and replaces any earlier entry under the same user and type.
        String typeName = (type == ChatInbox.TYPE_CHAT) ? TYPE_CHAT : TYPE_SMS;
        chatsInbox.put(user, typeName, new ChatInbox(account, user, timestamp, displayName,
                ChatTable.SUBSCRIBE_NONE, type));

        // ChatTable.write uses INSERT OR REPLACE on (account, user). Saving the same account and
        // user again with a different type therefore overwrites the stored row, while memory keeps
        // both keys.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                ChatTable.getInstance().write(account, user, displayName, timestamp, type);
            }
        });
    }

    public void removeInbox(final String user, final String type) {
        chatsInbox.remove(user, type);

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // A type string other than "chat", compared ignoring case, deletes SMS rows. The
                // delete matches user and type in every account.
                int chatType = (type.equalsIgnoreCase(TYPE_CHAT)) ? ChatInbox.TYPE_CHAT : ChatInbox.TYPE_SMS;
                ChatTable.getInstance().remove(user, chatType);
            }
        });
    }

    public void removesAllInbox() {
        // Both maps are cleared inside the loop, so with no accounts nothing is cleared and no row
        // is deleted. With accounts, all rows of each account are deleted in the background.
        for (final String account : AccountManager.getInstance().getAccounts()) {
            chatInputs.clear();
            chatsInbox.clear();

            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    ChatTable.getInstance().remove(account);
                }
            });
        }
    }

    @Override
    public void onAccountRemoved(AccountItem accountItem) {
        // Drops every inbox entry and draft, not only the removed account's. Stored rows are left
        // unchanged.
        chatInputs.clear();
        chatsInbox.clear();
    }

    public Collection<ChatInbox> getChatsInbox() {
        // Read-only wrapper: callers cannot add or remove entries through it.
        return Collections.unmodifiableCollection(chatsInbox.values());
    }

    public ChatInbox getChatInbox(String user, String type) {
        return chatsInbox.get(user, type);
    }

    public void markAsSubscribed(final String user, final String type) {
        ChatInbox chatInbox = getChatInbox(user, type);
        // An unknown user and type pair is ignored, and no database update is queued for it.
        if (chatInbox != null) {
            chatInbox.markAsSubscribed();

            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    int chatType = (type.equalsIgnoreCase(TYPE_CHAT)) ? ChatInbox.TYPE_CHAT : ChatInbox.TYPE_SMS;
                    ChatTable.getInstance().update(user, chatType, ChatTable.SUBSCRIBE_TO);
                }
            });
        }
    }

    public String getTypedMessage(String user, String type) {
        final ChatInput chatInput = chatInputs.get(user, type);
        // With no stored draft the text is an empty string, and both selection getters below
        // return 0.
        return chatInput == null ? "" : chatInput.getTypedMessage();
    }

    public int getSelectionStart(String user, String type) {
        final ChatInput chatInput = chatInputs.get(user, type);
        return chatInput == null ? 0 : chatInput.getSelectionStart();
    }

    public int getSelectionEnd(String user, String type) {
        final ChatInput chatInput = chatInputs.get(user, type);
        return chatInput == null ? 0 : chatInput.getSelectionEnd();
    }

    public void setTyped(String user, String type, String typedMessage, int selectionStart,
                         int selectionEnd) {
        // Creates the draft holder on first use so later getters find it.
        ChatInput chatInput = chatInputs.get(user, type);
        if (chatInput == null) {
            chatInput = new ChatInput();
            chatInputs.put(user, type, chatInput);
        }
        chatInput.setTyped(typedMessage, selectionStart, selectionEnd);
    }
}
