/*
 * Shows a one-to-one chat screen and keeps it in step with the messaging layer. onCreate works out
 * the account, the chat address and the title in one of two ways: from a contacts data row when
 * the intent has a MIME type, or from the account and user extras otherwise. It then opens or
 * creates the RegularChat, fills a ChatViewHolder and binds a ChatMessageAdapter to the list.
 * onResume registers this activity for account, chat and emoji callbacks, marks the chat visible
 * and binds SipService; onPause saves the typed draft and undoes the registration; onDestroy
 * closes the chat and unbinds. An emoji popup sized to the last measured soft keyboard height
 * replaces or sits above the keyboard, and sending trims the input, hands it to MessageManager and
 * refreshes the list through onChatChanged.
 */
package com.melvolin.esiatalk.ui.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.ChatMessageAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.chat.RegularChat;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.connection.OnChatChangedListener;
import com.melvolin.esiatalk.data.xmpp.extensions.ChatStateExtensionManager;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.ReceiptExtensionManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.contact.ContactDetailActivity;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.ui.listener.OnAccountChangedListener;
import com.melvolin.esiatalk.ui.listener.OnEmojiLoadedListener;
import com.melvolin.esiatalk.utils.Emoji;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.SoftKeyboard;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.widgets.SizeNotifierRelativeLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;

/**
 * Represents chat conversation.
 *
 */
public class ChatViewActivity extends ManagedActivity implements View.OnClickListener, OnChatChangedListener,
        OnAccountChangedListener, View.OnKeyListener, SwipeRefreshLayout.OnRefreshListener, OnEmojiLoadedListener,
        SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate {
    /**
     * Used both as the log tag and as the analytics screen name sent in onStart.
     */
    private static final String TAG = ChatViewActivity.class.getSimpleName();

    /**
     * Group id shared by every item that onCreateContextMenu adds; the three item ids below are
     * matched in onContextItemSelected.
     */
    private static final int CONTEXT_MESSAGE_ITEM = 3;
    private static final int CONTEXT_MENU_REPEAT_ID = 257;

    private static final int CONTEXT_MENU_COPY_ID = 258;
    private static final int CONTEXT_MENU_REMOVE_ID = 259;

    /**
     * Account the chat runs under; if it is still null after onCreate resolves the intent, the
     * activity finishes.
     */
    private String actionWithAccount;
    /**
     * Full chat address of the other side, built as the MSISDN-style number followed by "@" and
     * Application.serverChat.
     */
    private String actionWithUser;
    /**
     * Root of the inflated chat layout; sendMessage and insertText find the input field through
     * it, and sendMessage does nothing while it is null.
     */
    private View actionWithView;
    /**
     * Message picked by the last long press on the list; onContextItemSelected acts on it and
     * onSelect clears it.
     */
    private MessageItem actionWithMessage;
    /**
     * Stays null when onCreate returns early, which is why onDestroy checks it before closing the
     * chat.
     */
    private RegularChat regularChat;
    private ChatViewHolder chatViewHolder;
    private ImageLoader imageLoader;

    private PopupWindow emojiPopup;
    private EmojiView emojiView;
    private SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
    private ImageView emojiButton;

    /**
     * Last positive keyboard height in pixels, from onSizeChanged or from the "emoji" preferences;
     * it is 0 until one of those sets it, and it drives the popup height and the bottom padding.
     */
    private int keyboardHeight;
    private View contentView;
    /**
     * Set by onKeyboardStateChanged; decides whether the emoji popup pads the content or only
     * swaps the button icon.
     */
    private boolean keyboardVisible;
    private Tracker tracker;
    /**
     * Always this activity once onCreate passes its checks; the emoji and keyboard code read the
     * window and preferences through it.
     */
    private ManagedActivity parentActivity;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Chat holder.
     *
     */
    public static class ChatViewHolder {

        final TextView name;
        final View nameHolder;
        final TextView status;
        final ImageView avatar;
        final ImageView emoticon;
        final ImageButton send;
        final EditText input;
        final ListView list;
        final View alert;
        final TextView alertText;
        final ImageView alertIcon;

        final ChatMessageAdapter chatMessageAdapter;

        /**
         * Looks up each view by id in the given root; the ids must exist in that layout, since
         * findViewById returns null for a missing one.
         */
        public ChatViewHolder(View view, ChatMessageAdapter chatMessageAdapter) {
            name = (TextView) view.findViewById(R.id.name);
            nameHolder = view.findViewById(R.id.name_holder);
            status = (TextView) view.findViewById(R.id.status_text);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            emoticon = (ImageView) view.findViewById(R.id.menu_emoticon);
            send = (ImageButton) view.findViewById(R.id.chat_send);
            input = (EditText) view.findViewById(R.id.chat_input);
            list = (ListView) view.findViewById(R.id.chat_list);
            alert = view.findViewById(R.id.alert_panel);
            alertText = (TextView) view.findViewById(R.id.alert_text);
            alertIcon = (ImageView) view.findViewById(R.id.alert_icon);
            this.chatMessageAdapter = chatMessageAdapter;
        }

        public ListView getList() {
            return list;
        }

    }

    /**
     * Title text: the contact name, the raw phone number, "+" plus the number, or the
     * "displayName" extra, depending on how onCreate resolved the intent.
     */
    private String displayNameUser;
    /**
     * Remote SipService interface; null until onServiceConnected runs and again after a
     * disconnect, so the call menu item checks it before use.
     */
    public ISipService service;

    /**
     * "Last seen ..." or "Online" text set by showLastSeen; onChatChanged shows it again once no
     * typing state is active.
     */
    private String lastSeen = null;
    private String contactNumber = null;

    private int TEXT_BUTTON=1;
    /**
     * The send button only sends while flag equals TEXT_BUTTON; onCreate sets it to that value.
     */
    private int flag=TEXT_BUTTON;

    /**
     * Bound in onResume and unbound in onDestroy; the callbacks only keep service in step with the
     * binding.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the raw binder in the generated AIDL proxy so its methods can be called as
            // normal calls.
            service = ISipService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };
    /**
     * Resolves who the chat is with, builds the view, and restores the draft; it returns early and
     * finishes when no account or user can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The superclass may already have asked to finish; the UI is not built in that case.
        if (isFinishing()) {
            return;
        }

        getWindow().setBackgroundDrawableResource(R.drawable.background_chat);

        tracker = Application.getInstance().getGaTracker();

        String photoUri = null;
        displayNameUser = null;
        Intent intent = getIntent();


// An intent with a MIME type is handled as one opened from a contacts data row: the row is read
// for the phone number and the first account is used.
if(intent.getType()!=null) {

    // Only the first row of the cursor is read; if there is none, account and user stay null and
    // the check further down finishes the activity.
    Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
    if(cursor!=null) {
        if (cursor.moveToNext()) {
            // Get the field values
            contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Takes whichever account the collection yields first; with no accounts,
            // actionWithAccount stays null.
            Collection<String> accounts = AccountManager.getInstance().getAccounts();
            for (String account : accounts) {
                actionWithAccount = account;
                break;
            }

            // The contact lookup supplies the photo and, when the number belongs to a saved
            // contact, its name; otherwise the bare number is shown.
            CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(getApplicationContext(), contactNumber);

            photoUri = callerInfo.photoUrl;
            if (callerInfo.contactExists) {
                displayNameUser = callerInfo.name;
            } else {
                displayNameUser = callerInfo.phoneNumber;
            }

            // Drops the first character of the number before adding the domain, e.g. "+6281234567"
            // becomes "6281234567@" followed by Application.serverChat.
            actionWithUser = new StringBuilder(contactNumber.substring(1)).append("@").append(Application.serverChat).toString();
        }
        // Closed whether or not a row was found.
        cursor.close();
    }

}else{
    // Intents built by createIntent carry the account and user as extras read back here.
    actionWithAccount = ActivityIntentBuilder.getAccount(intent);
    actionWithUser = ActivityIntentBuilder.getUser(intent);

    // parseName keeps the part before "@", so "6281234@host" gives "6281234".
    contactNumber = StringUtils.parseName(actionWithUser);
    // No chat account yet: the intent carries no user either (as SmsViewActivity checks).
    if (contactNumber == null) {
        Application.getInstance().onError(R.string.ENTRY_IS_NOT_FOUND);
        finish();
        return;
    }

    // The address is rebuilt from the MSISDN form of that local part plus Application.serverChat,
    // so the domain the intent carried is replaced.
    String msisdn = SipUri.generateMSISDN(contactNumber);
    actionWithUser = msisdn + "@" + Application.serverChat;

    // An empty local part falls back to the full address as title; otherwise "6281234" shows as
    // "+6281234". Either can be overridden by the "displayName" extra below.
    displayNameUser = contactNumber.equals("") ? actionWithUser : "+" + contactNumber;

    if (intent.getStringExtra("displayName") != null) {
        displayNameUser = intent.getStringExtra("displayName");
    }

    if (intent.getStringExtra("photoUri") != null) {
        photoUri = intent.getStringExtra("photoUri");
    }
}



        LogManager.d(TAG, "user: " + actionWithUser + " account " + actionWithAccount +" contact number "+contactNumber  );

        // Covers both branches, e.g. a contacts row with no account configured leaves
        // actionWithAccount null.
        if (actionWithAccount == null || actionWithUser == null) {
            Application.getInstance().onError(R.string.ENTRY_IS_NOT_FOUND);
            finish();

            return;
        }

        parentActivity = this;
        actionWithView = null;
        actionWithMessage = null;

        View view = getLayoutInflater().inflate(R.layout.chat_viewer, null,
                false);
        setContentView(view);
        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden; the contact name is shown by chatViewHolder.name in the
        // layout instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        actionWithView = view;
        // The chat is keyed by account and bare address (no resource), and the cast requires the
        // stored chat for that pair to be a RegularChat. Resetting its status here means
        // onAccountsChanged only reports a status set after the screen opened.
        regularChat = (RegularChat) MessageManager.getInstance()
                .getOrCreateChat(actionWithAccount,
                        Jid.getBareAddress(actionWithUser));
        regularChat.resetStatus();
        flag=TEXT_BUTTON;

        sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) view.findViewById(R.id.parent_layout);
        // Makes onSizeChanged run on every layout resize, which is where the keyboard height is
        // measured.
        sizeNotifierRelativeLayout.delegate = this;

        // Width and padding of this view are what the emoji popup is sized and padded against.
        contentView = sizeNotifierRelativeLayout;

        ChatMessageAdapter chatMessageAdapter = new ChatMessageAdapter(this);
        chatViewHolder = new ChatViewHolder(view, chatMessageAdapter);

        /**
         * Fill holder
         */
        chatViewHolder.name.setText(displayNameUser);

        chatViewHolder.nameHolder.setOnClickListener(this);
        chatViewHolder.list.setAdapter(chatViewHolder.chatMessageAdapter);

        chatViewHolder.chatMessageAdapter.setChat(actionWithAccount,
                actionWithUser);

        chatViewHolder.avatar.setOnClickListener(this);

        chatViewHolder.send.setOnClickListener(this);
        chatViewHolder.send.setImageResource(R.drawable.ic_chat_send_button_states);
        // Starts disabled; the text watcher below enables it once the input holds non-blank text.
        chatViewHolder.send.setEnabled(false);

        // processBitmap runs for each load request and decodes the contact thumbnail from the
        // string passed to loadImage, sized by getImageSize().
        imageLoader = new ImageLoader(this, 50) {

            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };

        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
        imageLoader.loadImage(photoUri, chatViewHolder.avatar);

        emojiButton = chatViewHolder.emoticon;
        // The first click creates and shows the popup; later clicks toggle it based on whether it
        // is showing.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiPopup == null) {
                    showEmojiPopup(true);
                } else {
                    showEmojiPopup(!emojiPopup.isShowing());
                }
            }
        });

        chatViewHolder.input.addTextChangedListener(new TextWatcher() {
            // Only emptiness after trimming decides the button state, e.g. "  \n " trims to "" and
            // disables send, while " a " enables it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String message = s.toString().trim();
                message = message.replaceAll("\n\n+", "\n\n");
                message = message.replaceAll(" +", " ");
                chatViewHolder.send.setEnabled(message.length() != 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Each edit is reported so the composing chat state can be sent to the other side.
                ChatStateExtensionManager.getInstance().onComposing(actionWithAccount,actionWithUser, s);

                // All image spans are stripped and Emoji.replaceEmoji applied again over the whole
                // text, so emoji images match the text after any insert or delete.
                ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    s.removeSpan(span);
                }
                Emoji.replaceEmoji(s);
            }
        });

        chatViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageItem messageItem = (MessageItem) chatViewHolder.list.getItemAtPosition(position);
                if (messageItem != null && messageItem.getAction() != null) {
                    messageItem.getAction();
                }
            }
        });
        // Long presses on list rows are routed to this activity's onCreateContextMenu.
        chatViewHolder.list.setOnCreateContextMenuListener(this);

        chatViewHolder.alertIcon.setOnClickListener(this);

        view.setTag(chatViewHolder);


        chatViewHolder.chatMessageAdapter.updateInfo();


        // Restores the draft and selection that saveState stored for this user on the last pause.
        chatViewHolder.input.setText(ChatManager.getInstance().getTypedMessage(actionWithUser, ChatManager.TYPE_CHAT));

        chatViewHolder.input.setSelection(ChatManager.getInstance().getSelectionStart(actionWithUser, ChatManager.TYPE_CHAT),
                ChatManager.getInstance().getSelectionEnd(actionWithUser, ChatManager.TYPE_CHAT));
        // Text shared through createSendIntent takes the draft's place in the input.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null)
            chatViewHolder.input.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        chatViewHolder.chatMessageAdapter.setChat(actionWithAccount, actionWithUser);
        // Fetches the last-seen time on a background thread and fills the status line when it
        // arrives.
        showLastSeen();

        InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // When the keyboard opens, the list is scrolled to the last message after a 250 ms delay
        // on the UI thread.
        SoftKeyboard softKeyboard = new SoftKeyboard(sizeNotifierRelativeLayout, im);

        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {

            }

            @Override
            public void onSoftKeyboardShow() {
                Application.getInstance().runOnUiThreadDelay(new UpdateUIRunnable(), 250);
            }
        });



    }


    /**
     * Selects the last row so the newest message is visible; with an empty adapter the index is
     * -1.
     */
    private class UpdateUIRunnable implements Runnable {
        @Override
        public void run() {
            chatViewHolder.list.setSelection(chatViewHolder.chatMessageAdapter.getCount() - 1);
        }
    }

    /**
     * Returns the same input view as chatViewHolder.input, found again by id on each call.
     */
    public EditText getComposeText() {
        return (EditText) findViewById(R.id.chat_input);
    }


    /**
     * A swipe-down asks the adapter to load older messages, passing the refresh layout so the
     * adapter has access to its spinner.
     */
    @Override
    public void onRefresh() {
         chatViewHolder.chatMessageAdapter.loadMore(refreshLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends one screen-view hit on every start, including a return from the background.
        tracker.setScreenName(ChatViewActivity.TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Registers the UI callbacks first so updates raised by the refresh, onSelect and the
     * connection update below reach this screen. The SIP service is bound on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Application.getInstance().addUIListener(OnAccountChangedListener.class, this);
        Application.getInstance().addUIListener(OnChatChangedListener.class, this);
        Application.getInstance().addUIListener(OnEmojiLoadedListener.class, this);
        chatViewHolder.chatMessageAdapter.onChange();
        // Marks this chat as the visible one and removes its message notification.
        onSelect();
        ConnectionManager.getInstance().updateConnections(false);

        Intent serviceintent = new Intent(this, SipService.class);

        bindService(serviceintent, connection, Context.BIND_AUTO_CREATE);


    }

    /**
     * Saves the draft before anything else, then stops UI callbacks, flushes buffered delivery
     * receipts and clears the visible chat that onSelect set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveState();
        Application.getInstance().removeUIListener(OnAccountChangedListener.class, this);
        Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
        Application.getInstance().removeUIListener(OnEmojiLoadedListener.class, this);
        ReceiptExtensionManager.getInstance().markAsDeliveryFromBuffer();
        MessageManager.getInstance().removeVisibleChat();

    }

    /**
     * Releases the chat and the SIP binding; it runs even when onCreate finished early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // regularChat is null when onCreate returned early. In that case there is no chat to
        // close.
        if (regularChat != null) {
            ReceiptExtensionManager.getInstance().markAsDeliveryFromBuffer();
            regularChat.closeChat();
        }
        // When onCreate finished early, onResume never bound the service and unbindService throws
        // IllegalArgumentException, which this catch absorbs.
        try{
            unbindService(connection);

        }catch (Exception e){}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

    }
    /**
     * Options menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message, menu);
        return true;
    }

    /**
     * Home closes the screen; call dials the contact through the SIP service. Other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;

            case R.id.call:
                try {
                    // Numbers that start with "62" get a "+" prefix, e.g. "6281234" is dialed as
                    // "+6281234"; other numbers are passed unchanged.
                    String msisdn = SipUri.generateMSISDN(contactNumber);
                    if(msisdn.startsWith("62")){
                        msisdn = "+" + msisdn;
                    }

                    LogManager.d(TAG, msisdn);
                    // Until the SIP service has connected there is nothing to call through.
                    if (service != null)
                        service.makeCall(msisdn);

                } catch (RemoteException e) {

                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Initialize systems context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        // need check selected item
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        ListView lv = chatViewHolder.list;
        // The menu info is cast to AdapterContextMenuInfo, so this only works for menus raised
        // from the list.
        actionWithMessage = (MessageItem) lv.getAdapter().getItem(acmi.position);
        if (actionWithMessage != null) {
            if (actionWithMessage.isError()) {
                contextMenu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_REPEAT_ID, 0, getResources().getText(R.string.message_repeat));
            }
            contextMenu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_COPY_ID, 0, getResources().getText(R.string.message_copy));
        }
        contextMenu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_REMOVE_ID, 0, getResources().getText(R.string.message_remove));

    }

    /**
     * Context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false and does nothing when no message was captured, including a remove picked
        // on a row with no message.
        boolean result = false;
        if (actionWithMessage != null) {
            super.onContextItemSelected(item);
            switch (item.getItemId()) {
                case CONTEXT_MENU_REPEAT_ID:
                    sendMessage(actionWithMessage.getText());
                    result = true;
                    break;
                case CONTEXT_MENU_COPY_ID:
                    // Uses the older android.text ClipboardManager; the spannable text of the
                    // message is copied.
                    android.text.ClipboardManager clipboard = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(actionWithMessage.getSpannable());
                    result = true;
                    break;
                case CONTEXT_MENU_REMOVE_ID:
                    // Removes the message from the store, then redraws the list so the row
                    // disappears.
                    MessageManager.getInstance().removeMessage(actionWithMessage);
                    chatViewHolder.chatMessageAdapter.onChange();
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Nothing extra is saved here; the draft is kept through saveState in onPause.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Avatar and name open the contact detail screen only when the number maps to a saved contact;
     * send sends the input; the alert icon hides the alert panel.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.avatar:
            case R.id.name_holder:

                try{
                    // A lookup that throws IllegalArgumentException is absorbed and nothing opens.
                    CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(this, contactNumber);

                    if(callerInfo.contactContentUri!=null) {
                        Uri contactUri = callerInfo.contactContentUri;
                        Intent intent = ContactDetailActivity.createIntent(this);
                        intent.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contactUri);
                        intent.putExtra(ContactDetailActivity.EXTRA_PHONE_FOCUS, contactNumber);
                        startActivity(intent);
                    }

                }catch (IllegalArgumentException e){

                }

                break;

            case R.id.chat_send:
               if(flag == TEXT_BUTTON) {
                   sendMessage();
               }
                break;

            case R.id.alert_icon:
                chatViewHolder.alert.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Rows are redrawn so emoji images that finished loading are shown in messages already on
     * screen.
     */
    @Override
    public void onEmojiLoaded() {
        if (chatViewHolder.list != null) {
            chatViewHolder.list.invalidateViews();
        }
    }

    /**
     * Back with the emoji popup showing and no keyboard is consumed on both key down and key up;
     * the popup closes on key up only.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !keyboardVisible && emojiPopup != null
                && emojiPopup.isShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showEmojiPopup(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The keyboard height is the usable screen height minus the new layout height, e.g. screen
     * 1920, visible top 75, h 1000 gives 1920 - 75 - 1000 = 845. A result of 0 or less is read as
     * the keyboard being hidden and leaves keyboardHeight as it was.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Rect visibleFrame = new Rect();
        parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int position = visibleFrame.top;
        int totalHeight = getResources().getDisplayMetrics().heightPixels - position;

        int keyboardSize = totalHeight - h;

        if (keyboardSize > 0) {
            keyboardHeight = keyboardSize;
        }
        onKeyboardStateChanged(keyboardSize > 0);
    }

    /**
     * Stores the height under a key made of the content size, e.g. "kbd_height1080_1000", so
     * showEmojiPopup can reuse it before the keyboard is measured again.
     */
    private void onKeyboardStateChanged(boolean show) {
        keyboardVisible = show;
        if (keyboardHeight > 0) {
            SharedPreferences preferences = parentActivity.getSharedPreferences("emoji", 0);
            preferences.edit().putInt("kbd_height" + contentView.getWidth() + "_" + contentView.getHeight(), keyboardHeight).commit();
        }

        // A showing keyboard with bottom padding means the popup was padding the content, so it is
        // hidden to avoid two panels; a hidden keyboard also closes a showing popup.
        if (show && contentView.getPaddingBottom() > 0) {
            showEmojiPopup(false);
        }

        if (!show && emojiPopup != null && emojiPopup.isShowing()) {
            showEmojiPopup(false);
        }
    }

    /**
     * Stores the input text and selection for the adapter's user, where onCreate reads them back
     * on the next open.
     */
    public void saveState() {
        ChatManager.getInstance().setTyped(chatViewHolder.chatMessageAdapter.getUser(), ChatManager.TYPE_CHAT, chatViewHolder.input.getText().toString(),
                chatViewHolder.input.getSelectionStart(), chatViewHolder.input.getSelectionEnd());
    }

    public boolean hasHistory() {
        // Checks the local store only for messages of this account and user.
        return MessageManager.getInstance().hasHistoryMessageLocal(actionWithAccount, actionWithUser);
    }

    public void loadMore() {
        // Requests the next page of local history for this chat from MessageManager.
        MessageManager.getInstance().requestToLoadLocalHistoryWithOffset(actionWithAccount, actionWithUser);
    }

    /**
     * Keeps the view steady after older rows are inserted above: the row at offset is placed at
     * the pixel top the first visible child had, e.g. offset 20 and top -12 puts row 20 at -12.
     */
    public void loadComplete(int offset) {
        View v = chatViewHolder.list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        chatViewHolder.list.setSelectionFromTop(offset, top);
    }

    /**
     * A null time leaves the status unchanged, 0 shows "Online", and any other value shows "Last
     * seen" with millisToLongDHMS of it. An XMPPException also leaves the status unchanged.
     */
    public void showLastSeen(){

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final Long lastSeenTime = MessageManager.getInstance().getLastSeen(actionWithAccount, actionWithUser);

                    if(lastSeenTime!=null){
                        // Views may only be changed on the UI thread, so the result is posted
                        // there.
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                lastSeen = "Last seen "+ com.melvolin.esiatalk.utils.StringUtils.millisToLongDHMS(lastSeenTime)+" ago";
                                if(lastSeenTime==0){
                                    lastSeen = "Online";
                                }
                                chatViewHolder.name.setGravity(Gravity.BOTTOM);
                                chatViewHolder.status.setVisibility(View.VISIBLE);
                                chatViewHolder.status.setText(lastSeen);


                            }
                        });
                    }
                }catch(XMPPException e){

                }
            }
        });


    }



    /**
     * Create emoji popup
     */
    private void createEmojiPopup() {
        // Backspace from the emoji panel is sent as a delete key event to the input, so it removes
        // the character or span before the cursor.
        emojiView = new EmojiView(parentActivity);
        emojiView.setListener(new EmojiView.Listener() {
            public void onBackspace() {
                chatViewHolder.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            public void onEmojiSelected(String emoji) {
                // Inserts the emoji at the selection end and puts the cursor after it, e.g. i = 5
                // and a 2-character result gives j = 7.
                int i = chatViewHolder.input.getSelectionEnd();
                CharSequence cs = Emoji.replaceEmoji(emoji);
                chatViewHolder.input.setText(chatViewHolder.input.getText().insert(i, cs));
                int j = i + cs.length();
                chatViewHolder.input.setSelection(j, j);
            }
        });
        emojiPopup = new PopupWindow(emojiView);
    }


    /**
     * Showing takes the height from memory, then from the stored preference for this content size,
     * then from Emoji.scale(200). Hiding calls dismiss on emojiPopup, so it needs the popup
     * created by an earlier show.
     */
    private void showEmojiPopup(boolean show) {
        if (show) {
            if (emojiPopup == null) {
                createEmojiPopup();
            }
            if (keyboardHeight <= 0) {
                SharedPreferences preferences = parentActivity.getSharedPreferences("emoji", 0);
                keyboardHeight = preferences.getInt("kbd_height" + contentView.getWidth() + "_" + contentView.getHeight(), Emoji.scale(200));
            }

            emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(keyboardHeight, View.MeasureSpec.EXACTLY));
            emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY));

            emojiPopup.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

            // With no keyboard open, the content is padded by the popup height so the input stays
            // above the popup; with the keyboard open, only the icon changes.
            if (!keyboardVisible) {
                contentView.setPadding(0, 0, 0, keyboardHeight);
                emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);
            } else {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        } else {
            emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            emojiPopup.dismiss();
            // The padding reset is deferred to a later pass of the UI loop rather than done at
            // once.
            contentView.post(new Runnable() {
                public void run() {
                    contentView.setPadding(0, 0, 0, 0);
                }
            });
        }
    }


    /**
     * Append text to message field.
     */
    private void insertText(final String smile) {

        // Puts the text on its own line at the cursor, e.g. "hi" with the cursor at 2 becomes
        // "hi\n" plus the text; a missing or out-of-range cursor means the end.
        final EditText editView = (EditText) actionWithView.findViewById(R.id.chat_input);

        String inText = editView.getText().toString();
        String selText = smile;

        int start = editView.getSelectionEnd();
        if (start == -1) start = inText.length();
        else if (start > inText.length()) start = inText.length();

        String textBefore = inText.substring(0, start);
        String textAfter = inText.substring(start);
        if (textBefore.length() > 0 && !textBefore.endsWith("\n")) {
            selText = "\n" + selText;
        }

        editView.setText(textBefore + selText + textAfter);
        editView.setSelection(start + selText.length());
    }

    /**
     * Strips only spaces and newlines at both ends, e.g. "  hi \n" sends "hi". Blank input is left
     * in the field and nothing is sent.
     */
    private void sendMessage() {
        if (actionWithView == null) return;

        final EditText editView = (EditText) actionWithView.findViewById(R.id.chat_input);
        String text = editView.getText().toString();

        int st = 0;
        int ed = text.length();
        while ((st < ed) && (text.charAt(st) == ' ' || text.charAt(st) == '\n')) st++;
        while ((st < ed) && (text.charAt(ed - 1) == ' ' || text.charAt(ed - 1) == '\n')) ed--;
        text = text.substring(st, ed);

        if (!"".equals(text)) {
            editView.setText("");
            sendMessage(text);

        }
    }

    /**
     * Sends the message through MessageManager, then refreshes as an outgoing change so the list
     * scrolls to the bottom when no typing state is shown.
     */
    private void sendMessage(String text) {

        MessageManager.getInstance().sendMessage(actionWithAccount, actionWithUser, text);
        onChatChanged(actionWithAccount, actionWithUser, true);


    }

    /**
     * Status 1 shows the update alert with the contact's display name; any other non-zero status
     * is cleared without an alert. The adapter info is refreshed in every case.
     */
    @Override
    public void onAccountsChanged(String accounts) {

        if (regularChat.getStatus() != 0) {
            String alertText = "";
            // status 1: the contact's app version cannot receive these messages
            if (regularChat.getStatus()==1) {
                alertText = String.format("%1$s needs to update the app to receive ESIAtalk message",displayNameUser);
            }
            if(alertText.length()!=0){
                chatViewHolder.alert.setVisibility(View.VISIBLE);
                chatViewHolder.alertText.setText(alertText);
            }
            regularChat.resetStatus();
        }

        chatViewHolder.chatMessageAdapter.updateInfo();

    }

    /**
     * Listener for message changes.
     */
    @Override
    public void onChatChanged(String account, String user, boolean incoming) {

        chatViewHolder.chatMessageAdapter.onChange();
        ChatState cState = ChatStateExtensionManager.getInstance().getChatState(actionWithAccount, actionWithUser);
        CharSequence messageText = "";
        if (cState == ChatState.composing) {
            messageText = getString(R.string.chat_state_composing);
        } else if (cState == ChatState.paused) {
            messageText = getString(R.string.chat_state_paused);
        }

        if(messageText.length()==0){
            if(lastSeen!=null){
                chatViewHolder.status.setText(lastSeen);

            }else{
                chatViewHolder.name.setGravity(Gravity.CENTER_VERTICAL);
                chatViewHolder.status.setVisibility(View.GONE);
            }
        }else{
            chatViewHolder.name.setGravity(Gravity.BOTTOM);
            chatViewHolder.status.setVisibility(View.VISIBLE);
            chatViewHolder.status.setText(messageText);
        }


        if (!incoming) {
            if(messageText.length()==0) {
                chatViewHolder.list.setSelection(chatViewHolder.chatMessageAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Clears the context-menu message, marks this chat visible and removes its message
     * notification.
     */
    public void onSelect() {
        actionWithMessage = null;
        MessageManager.getInstance().setVisibleChat(actionWithAccount, actionWithUser);
        NotificationManager.getInstance().removeMessageNotification(actionWithAccount, actionWithUser);
    }

    /**
     * Gets the string passed to imageLoader.loadImage and returns null when the file cannot be
     * opened or has no descriptor.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file, the
        // ContentResolver can return an AssetFileDescriptor for the file.
        AssetFileDescriptor afd = null;

        // This "try" block catches an Exception if the file descriptor returned from the Contacts
        // Provider doesn't point to an existing file.
        try {
            Uri thumbUri;
            // If Android 3.0 or later, converts the Uri passed as a string to a Uri object.
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                // For versions prior to Android 3.0, appends the string argument to the content
                // Uri for the Contacts table.
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);

                // Appends the content Uri for the Contacts.Photo table to the previously
                // constructed contact Uri to yield a content URI for the thumbnail image
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            // Retrieves a file descriptor from the Contacts Provider.
            afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
            // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                // Decodes a Bitmap from the image pointed to by the FileDescriptor, and scales it
                // to the specified width and height
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        fileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // If the file pointed to by the thumbnail URI doesn't exist, or the file can't be
            // opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a
            // FileNotFoundException.
        } finally {
            // If an AssetFileDescriptor was returned, try to close it
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    // Closing a file descriptor might cause an IOException if the file is
                    // already closed. Nothing extra is needed to handle this.
                }
            }
        }

        // If the decoding failed, returns null
        return null;
    }

    /**
     * Create chat intent.
     *
     */
    public static Intent createIntent(Context context, String account, String user) {
        ActivityIntentBuilder intentBuilder = new ActivityIntentBuilder<>(context, ChatViewActivity.class);
        intentBuilder.setAccount(account).setUser(user);
        return intentBuilder.build();
    }

    /**
     * Create chat intent.
     */
    public static Intent createClearTopIntent(Context context, String account, String user) {
        Intent intent = createIntent(context, account, user);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The text rides as EXTRA_TEXT with ACTION_SEND and fills the input in onCreate instead of the
     * saved draft.
     */
    public static Intent createSendIntent(Context context, String account, String user, String text) {
        Intent intent = createIntent(context, account, user);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }


    public ChatViewHolder getChatViewHolder() {
        return chatViewHolder;
    }



}
