/*
 * Shows an SMS conversation with one contact and lets the user compose, send, repeat, copy and
 * remove messages. onCreate resolves the account and chat user from either a contacts data URI
 * (when the intent carries a MIME type) or account/user extras, opens the RegularSms through
 * SMSManager, then wires the toolbar, message list adapter, input box, emoji popup and keyboard
 * tracking. onResume registers the UI listeners, marks the SMS visible and binds SipService for
 * calls; onPause saves the draft and unregisters; onDestroy closes the SMS and unbinds. Keyboard
 * height measured in onSizeChanged is saved per content size in preferences and later sizes the
 * emoji popup.
 */
package com.melvolin.esiatalk.ui.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.melvolin.esiatalk.adapter.SmsMessageAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.connection.OnChatChangedListener;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;
import com.melvolin.esiatalk.data.xmpp.sms.RegularSms;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
import com.melvolin.esiatalk.ui.chat.EmojiView;
import com.melvolin.esiatalk.ui.contact.ContactDetailActivity;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.ui.listener.OnAccountChangedListener;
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

import org.jivesoftware.smack.util.StringUtils;

/**
 * Receives button clicks, chat and account change callbacks registered with Application in
 * onResume, layout size changes from SizeNotifierRelativeLayout, key events and swipe-to-refresh.
 */
public class SmsViewActivity extends ManagedActivity implements View.OnClickListener, OnChatChangedListener, OnAccountChangedListener, SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate, View.OnKeyListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by the service connection once SipService binds and cleared on disconnect, so it is null
     * until then; the call menu item checks it before dialing.
     */
    public ISipService service;
    /**
     * Caps the raw input length through a LengthFilter; the counter shows the normalized length,
     * which can be smaller than the raw text.
     */
    private final int MAX_INPUT = 1395;
    private static final String TAG = SmsViewActivity.class.getSimpleName();
    /**
     * Item ids of the long-press menu, all added in group CONTEXT_MESSAGE_ITEM;
     * onContextItemSelected dispatches on these ids.
     */
    private static final int CONTEXT_MENU_REPEAT_ID = 257;
    private static final int CONTEXT_MENU_COPY_ID = 258;
    private static final int CONTEXT_MENU_REMOVE_ID = 259;
    private static final int CONTEXT_MESSAGE_ITEM = 3;
    /**
     * Opened in onCreate; stays null if onCreate returns early, which is why onDestroy checks it.
     * onAccountsChanged reads its status.
     */
    private RegularSms regularSms;
    private ImageLoader imageLoader;
    /**
     * Phone number of the other party; used to build the chat user, to dial and to look up the
     * contact card.
     */
    private String contactNumber = null;
    /**
     * Message under the most recent long press; written by onCreateContextMenu and read by
     * onContextItemSelected.
     */
    private MessageItem actionWithMessage;
    private String account;
    /**
     * Rebuilt in onCreate as the generated chat id plus "@" plus the chat server, so it has the
     * same form in both intent branches.
     */
    private String user;
    private SmsViewHolder smsViewHolder;

    private View contentView;
    private EmojiView emojiView;
    private PopupWindow emojiPopup;
    private ImageView emojiButton;
    private SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
    /**
     * Updated from onSizeChanged; when the keyboard hides, keyboardHeight keeps the last positive
     * measurement so the emoji popup can reuse it.
     */
    private boolean keyboardVisible;
    private int keyboardHeight;
    private ManagedActivity parentActivity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Binding target for SipService; bound in every onResume and unbound in onDestroy.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
    /**
     * Analytics tracker fetched in onCreate and used in onStart to record a screen view.
     */
    private Tracker tracker;

    /**
     * Reads the intent to work out account, user, display name and photo, finishes on missing
     * data, then builds the screen and restores the saved draft.
     */
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        // If the activity is already finishing, no view or SMS state is set up.
        if (!isFinishing()) {
            getWindow()
                    .setBackgroundDrawableResource(R.drawable.background_chat);
            String name = null;
            String photoUri = null;
            tracker = Application.getInstance().getGaTracker();
            Intent intent = getIntent();
            // An intent with a MIME type points at a contacts row; its Phone.NUMBER column gives
            // the number to message.
            if (intent.getType() != null) {
                Cursor cursor = getContentResolver().query(intent.getData(),
                        null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    contactNumber = cursor.getString(cursor
                            .getColumnIndex(Phone.NUMBER));
                    cursor.close();
                    // A row without a number gives nothing to message, so the screen closes.
                    if (contactNumber == null) {
                        finish();
                        return;
                    }
                    // Takes the first account returned; with no accounts, account stays null and
                    // the check below ends the activity.
                    for (String a : com.melvolin.esiatalk.data.xmpp.account.AccountManager.getInstance().getAccounts()) { account = a; break; }
                    // The first character of the number is dropped before building the chat id,
                    // e.g. "+12345" is passed as "12345".
                    String userChat = SipUri.generateUserChat(contactNumber
                            .substring(1));
                    user = (userChat) + "@" + Application.serverChat;
                    CallerInfo callerInfo = ContactUtils.getInstance()
                            .findCallerInfo(getApplicationContext(), contactNumber);
                    photoUri = callerInfo.photoUrl;
                    // The title is the contact name when the number belongs to a saved contact,
                    // otherwise the raw phone number.
                    if (callerInfo.contactExists) {
                        name = callerInfo.name;
                    } else {
                        name = callerInfo.phoneNumber;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            } else {
                // Extras path: the number is the local part of the user id, the text before "@".
                account = ActivityIntentBuilder.getAccount(intent);
                user = ActivityIntentBuilder.getUser(intent);
                contactNumber = StringUtils.parseName(user);
                if (contactNumber == null) {
                    finish();
                    return;
                }
                // The user is regenerated from the number so the domain always comes from the
                // app's chat server rather than the extra.
                String userChat = SipUri.generateUserChat(contactNumber);
                user = (userChat) + "@" + Application.serverChat;
                // With an empty local part the title falls back to "+" and the full user id.
                if (contactNumber.equals("")) {
                    name = "+" + user;
                } else {
                    name = contactNumber;
                }
                if (intent.getStringExtra("displayName") != null) {
                    name = intent.getStringExtra("displayName");
                }
                if (intent.getStringExtra("photoUri") != null) {
                    photoUri = intent.getStringExtra("photoUri");
                }
            }

            // Either branch can leave account or user null; the error is reported and the screen
            // closes before any view is built.
            if (account == null || user == null) {
                Application.getInstance().onError(R.string.ENTRY_IS_NOT_FOUND);
                finish();
                return;
            }

            LogManager.d(TAG, "user: " + user);
            // Reuses or creates the SMS thread for this account/user pair and clears any earlier
            // status before the screen reads it.
            regularSms = SMSManager.getInstance().getOrCreateSms(account, user);
            regularSms.resetStatus();

            // Applied again after both branches, so displayName and photoUri extras also override
            // values found in the contacts path.
            if (intent.getStringExtra("displayName") != null) {
                name = intent.getStringExtra("displayName");
            }
            if (intent.getStringExtra("photoUri") != null) {
                photoUri = intent.getStringExtra("photoUri");
            }

            // Kept as a field because the emoji popup and size calculations call window and
            // preference methods through it.
            parentActivity = this;
            View view = getLayoutInflater().inflate(R.layout.sms_viewer, null, false);
            setContentView(view);
            // Pull-to-refresh calls onRefresh, which asks the adapter to load older messages.
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Size changes of this layout call onSizeChanged, which drives keyboard detection.
            sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) view.findViewById(R.id.parent_layout);
            sizeNotifierRelativeLayout.delegate = this;
            contentView = sizeNotifierRelativeLayout;
            SmsMessageAdapter chatMessageAdapter = new SmsMessageAdapter(this);
            smsViewHolder = new SmsViewHolder(view, chatMessageAdapter);

            smsViewHolder.name.setText(name);
            smsViewHolder.name.setGravity(Gravity.BOTTOM);
            smsViewHolder.status.setText("SMS");
            smsViewHolder.nameHolder.setOnClickListener(this);
            smsViewHolder.list.setAdapter(smsViewHolder.smsMessageAdapter);
            smsViewHolder.smsMessageAdapter.setChat(account, user);
            smsViewHolder.avatar.setOnClickListener(this);

            smsViewHolder.send.setOnClickListener(this);

            smsViewHolder.send.setImageResource(R.drawable.ic_chat_send_button_states);

            // Send starts disabled with a zero counter; the text watchers enable it once the
            // normalized text is non-empty.
            smsViewHolder.send.setEnabled(false);
            smsViewHolder.inputCounter.setText("0");
            smsViewHolder.input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_INPUT)
            });
            // Counts characters after normalization: trimmed, runs of two or more newlines reduced
            // to two, runs of spaces to one. "  hi   there \n\n\n" becomes "hi there", so the
            // counter shows 8.
            smsViewHolder.input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String messageText = s.toString().trim().replaceAll("\n\n+", "\n\n").replaceAll(" +", " ");
                    smsViewHolder.inputCounter.setText(String.valueOf(messageText.length()));
                    smsViewHolder.send.setEnabled(messageText.length() != 0);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every ImageSpan is removed and emoji spans are rebuilt from the current
                    // text, so images stay in line with edits.
                    ImageSpan[] toRemove = s.getSpans(0,
                            s.length(), ImageSpan.class
                    );
                    for (ImageSpan span : toRemove) {
                        s.removeSpan(span);
                    }
                    Emoji.replaceEmoji(s);
                }
            });

            // Decodes avatars through loadContactPhotoThumbnail at the loader's image size,
            // showing a default contact picture while loading.
            imageLoader = new ImageLoader(this, 50) {
                @Override
                protected Bitmap processBitmap(Object data) {
                    return loadContactPhotoThumbnail((String) data, getImageSize());
                }
            };
            imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
            imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);

            imageLoader.loadImage(photoUri, smsViewHolder.avatar);

            emojiButton = smsViewHolder.emoticon;
            // The first press creates and opens the popup; later presses toggle it by its current
            // visibility.
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emojiPopup == null) {
                        showEmojiPopup(true);
                    } else {
                        showEmojiPopup(!emojiPopup.isShowing());
                    }
                }
            });
            smsViewHolder.input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String messageText = s.toString().trim().replaceAll("\n\n+", "\n\n").replaceAll(" +", " ");

                    smsViewHolder.send.setEnabled(messageText.length() != 0);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ImageSpan[] toRemove = s.getSpans(0,
                            s.length(), ImageSpan.class
                    );
                    for (ImageSpan span : toRemove) {
                        s.removeSpan(span);
                    }
                    Emoji.replaceEmoji(s);
                }
            });
            smsViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
            smsViewHolder.list.setOnCreateContextMenuListener(this);
            view.setTag(smsViewHolder);
            // Restores the draft text and selection that saveState stored under this user and the
            // SMS type.
            smsViewHolder.smsMessageAdapter.updateInfo();
            smsViewHolder.input.setText(ChatManager.getInstance().getTypedMessage(user, ChatManager.TYPE_SMS));
            smsViewHolder.input.setSelection(ChatManager.getInstance().getSelectionStart(user, ChatManager.TYPE_SMS),
                    ChatManager.getInstance().getSelectionEnd(user, ChatManager.TYPE_SMS));
            smsViewHolder.smsMessageAdapter.setChat(account, user);

            // An empty conversation puts focus in the input box at once.
            if (smsViewHolder.list.getAdapter().getCount() == 0) {
                findViewById(R.id.sms_input).requestFocus();
            }

            smsViewHolder.alertIcon.setOnClickListener(this);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // When the soft keyboard appears, the list scrolls to its last message after a 250 ms
            // delay.
            final SoftKeyboard softKeyboard = new SoftKeyboard(sizeNotifierRelativeLayout, imm);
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
    }

    /**
     * Selects the last adapter position, keeping the newest message in view.
     */
    private class UpdateUIRunnable implements Runnable {

        @Override
        public void run() {
            smsViewHolder.list.setSelection(smsViewHolder.smsMessageAdapter.getCount() - 1);

        }
    }

    /**
     * Returns the same EditText as smsViewHolder.input, since both come from R.id.sms_input.
     */
    public EditText getComposeText() {

        return (EditText) findViewById(R.id.sms_input);
    }

    @Override
    public void onRefresh() {
        smsViewHolder.smsMessageAdapter.loadMore(refreshLayout);
    }

    /**
     * Records a screen view named after this class every time the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Listener registration here is undone in onPause, so callbacks only arrive while the screen
     * is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Application.getInstance().addUIListener(OnAccountChangedListener.class,
                this);
        Application.getInstance().addUIListener(OnChatChangedListener.class,
                this);
        // Marks this SMS as visible and clears its notification before the list is refreshed.
        onSelect();
        Intent intent = new Intent(this, SipService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Refreshes the adapter so the list matches the manager's current messages.
        smsViewHolder.smsMessageAdapter.onChange();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is saved before listeners are removed so the text and selection survive the
        // pause.
        saveState();
        Application.getInstance().removeUIListener(
                OnAccountChangedListener.class, this);
        Application.getInstance().removeUIListener(
                OnChatChangedListener.class, this);
        // Counterpart of setVisibleSms in onSelect.
        SMSManager
                .getInstance().removeVisibleSms();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate may have finished before the SMS was opened
        if (regularSms != null) {
            regularSms.closeChat();
            regularSms.resetStatus();
        }
        // unbindService throws IllegalArgumentException when the connection was never bound, e.g.
        // when onCreate returned early; any exception here is ignored.
        try {
            unbindService(connection);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message, menu);

        return true;
    }

    /**
     * Home closes the screen and the call item dials the contact through the bound SIP service;
     * other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.call:

                try {
                    String number = contactNumber;
                    // A number starting with the digits 62 gets a leading plus sign before
                    // dialing, e.g. "62812" becomes "+62812".
                    if (number.startsWith("62")) {
                        number = "+" + number;
                    }
                    // Until the SIP service has connected there is nothing to call through.
                    if (service != null)
                        service.makeCall(number);
                } catch (RemoteException e) {
                }
                break;
            default:
                r = super.onOptionsItemSelected(item);
                break;
        }

        return r;

    }

    /**
     * When an item is long-pressed, offer to repeat a failed message, copy the message
     * or remove it.
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Repeat is offered only for failed messages and copy only when the row holds a message;
        // remove is always added.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        ListView listView = smsViewHolder.list;
        // The long-pressed row's position indexes the adapter, whose items are MessageItem
        // objects.
        actionWithMessage = (MessageItem) listView.getAdapter().getItem(info.position);

        if (actionWithMessage != null) {
            if (actionWithMessage.isError()) {
                menu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_REPEAT_ID, 0, getResources().getText(R.string.message_repeat));
            }
            menu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_COPY_ID, 0, getResources().getText(R.string.message_copy));
        }
        menu.add(CONTEXT_MESSAGE_ITEM, CONTEXT_MENU_REMOVE_ID, 0, getResources().getText(R.string.message_remove));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a message from the long press, nothing is handled and the menu event is passed
        // on as unconsumed.
        if (actionWithMessage == null) {
            return false;
        }

        super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case CONTEXT_MENU_REPEAT_ID: {
                // Repeat sends the text again as a new message; the failed entry stays in the
                // list.
                sendMessage(actionWithMessage.getText());
                return true;
            }
            case CONTEXT_MENU_COPY_ID: {
                // The legacy text ClipboardManager is used; setText stores the message's spannable
                // text.
                ClipboardManager clipMan = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipMan.setText(actionWithMessage.getSpannable());
                return true;
            }
            case CONTEXT_MENU_REMOVE_ID: {
                // Removes the message through the manager, then refreshes the list so the row
                // disappears.
                SMSManager
                        .getInstance().removeMessage(actionWithMessage);
                smsViewHolder.smsMessageAdapter.onChange();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the emoji panel once; showEmojiPopup calls this lazily on first open.
     */
    private void createEmojiPopup() {
        emojiView = new EmojiView(parentActivity);

        emojiView.setListener(new EmojiView.Listener() {
            public void onBackspace() {
                // Backspace is delivered as a DEL key press to the input, so it deletes like the
                // keyboard would.
                smsViewHolder.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            public void onEmojiSelected(String symbol) {
                // The emoji is inserted at the selection end and the caret moves past it: caret at
                // 3 with emoji text of length 2 ends at 5.
                int i = smsViewHolder.input.getSelectionEnd();
                CharSequence emojiText = Emoji.replaceEmoji(symbol);
                smsViewHolder.input.setText(smsViewHolder.input.getText().insert(i, emojiText));
                int j = i + emojiText.length();
                smsViewHolder.input.setSelection(j, j);
            }
        });
        emojiPopup = new PopupWindow(emojiView);
    }

    /**
     * Shows or hides the emoji popup and updates the toggle icon; hiding needs emojiPopup to
     * exist, which every show path guarantees.
     */
    private void showEmojiPopup(boolean show) {
        if (show) {
            if (emojiPopup == null) {
                createEmojiPopup();
            }
            // Without a measured keyboard height, a value saved for the current content size is
            // read, e.g. key "kbd_height1080_1600", defaulting to Emoji.scale(200).
            if (keyboardHeight <= 0) {
                keyboardHeight = parentActivity.getSharedPreferences("emoji", Context.MODE_PRIVATE).getInt("kbd_height" + contentView.getWidth() + "_" + contentView.getHeight(), Emoji.scale(200));
            }
            emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(keyboardHeight, View.MeasureSpec.EXACTLY));
            emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY));
            emojiPopup.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            // With no keyboard on screen, the content gets bottom padding equal to the popup
            // height so the input stays above it; the button then offers to hide the panel.
            if (!keyboardVisible) {
                contentView.setPadding(0, 0, 0, keyboardHeight);
                emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);
                return;
            }

            // With the keyboard on screen the popup covers it, and the button offers to switch
            // back to the keyboard.
            emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
            return;
        }

        emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
        emojiPopup.dismiss();

        // Padding is reset in a posted runnable, after the dismissal has been handled.
        contentView.post(new Runnable() {
            public void run() {
                contentView.setPadding(0, 0, 0, 0);
            }
        });
    }

    /**
     * Back closes an open emoji panel when the keyboard is hidden; both key down and up are
     * consumed, but the panel closes only on key up.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!keyboardVisible) && (emojiPopup != null) && (emojiPopup.isShowing())) {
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
     * Keyboard height is screen height minus the visible frame's top minus the layout height: 1920
     * - 72 - 1100 = 748 means a 748 px keyboard; zero or less means no keyboard.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        Rect visibleFrame = new Rect();
        parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int usableViewHeight = getResources()
                .getDisplayMetrics().heightPixels - visibleFrame.top;

        int h = usableViewHeight - height;

        if (h > 0) {
            this.keyboardHeight = h;
        }
        onKeyboardStateChanged(h > 0);
    }

    /**
     * Saves the height under the current content size, then closes the emoji panel when the
     * keyboard appears over a padded layout or hides while the panel is showing.
     */
    private void onKeyboardStateChanged(boolean visible) {
        keyboardVisible = visible;
        if (keyboardHeight > 0) {
            parentActivity.getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putInt("kbd_height" + contentView.getWidth() + "_" + contentView.getHeight(), keyboardHeight).commit();
        }
        if ((visible) && (contentView.getPaddingBottom() > 0)) {
            showEmojiPopup(false);
        } else if ((!visible) && (emojiPopup != null) && (emojiPopup.isShowing())) {
            showEmojiPopup(false);
        }
    }

    /**
     * Avatar and name open the contact card only when the number belongs to a saved contact; an
     * IllegalArgumentException from the lookup is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
            case R.id.name_holder:
                try {

                    CallerInfo callerInfo = ContactUtils
                            .getInstance().findCallerInfo(this, contactNumber);
                    if (callerInfo.contactContentUri != null) {
                        Uri contactUri = callerInfo.contactContentUri;

                        Intent intentContact = ContactDetailActivity
                                .createIntent(this);
                        intentContact.putExtra(
                                ContactDetailActivity.EXTRA_CONTACT_URI,
                                contactUri);
                        intentContact.putExtra(
                                ContactDetailActivity.EXTRA_PHONE_FOCUS,
                                contactNumber);
                        startActivity(intentContact);
                    }
                } catch (IllegalArgumentException e) {

                }
                break;
            case R.id.sms_send:
                sendMessage();
                break;
            case R.id.alert_icon:
                // Tapping the alert icon only hides the alert panel; the SMS status is left as it
                // is.
                smsViewHolder.alert.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sends the input text with leading and trailing spaces and newlines removed, e.g. "\n hi\nyou
     * \n" becomes "hi\nyou"; the input is cleared only when something is sent.
     */
    private void sendMessage() {
        EditText editView = smsViewHolder.input;
        String editString = editView.getText().toString();

        // Don't want to send a message of spaces or blank lines. This
        // only handles the beginning and end. We can't just call trim()
        // because we want to allow new lines inside the message.
        int length = editString.length();
        int start = 0;
        int end = editString.length();
        while ((start < length) &&
                ((editString.charAt(start) == ' ') ||
                        (editString.charAt(start) == '\n'))) {
            start++;
        }
        while ((end > start) &&
                ((editString.charAt(end - 1) == ' ') ||
                        (editString.charAt(end - 1) == '\n'))) {
            end--;
        }
        String sendString = editString.substring(start, end);
        if (!"".equals(sendString)) {
            editView.setText("");
            sendMessage(sendString);
        }
    }

    /**
     * Sends through SMSManager and refreshes via onChatChanged with incoming set to true, so the
     * list refreshes without jumping to the end.
     */
    private void sendMessage(String text) {
        SMSManager
                .getInstance().sendMessage(account, user, text);
        onChatChanged(account, user, true);
    }

    public boolean hasHistory() {
        return SMSManager
                .getInstance().hasHistoryMessageLocal(account, user);
    }

    public void loadMore() {
        SMSManager
                .getInstance().requestToLoadLocalHistoryWithOffset(account, user);
    }

    /**
     * Refreshes adapter info, then acts on a non-zero SMS status: MIGRATE_NUMBER clears and closes
     * the SMS, opens a chat with the same account and user, and finishes; any other status shows
     * its message in the alert panel when non-empty.
     */
    public void onAccountsChanged(String username) {
        smsViewHolder.smsMessageAdapter.updateInfo();
        if (regularSms.getStatus() != 0) {
            if (regularSms.getStatus() == RegularSms.MIGRATE_NUMBER) {
                SMSManager.getInstance().clearHistory(account, user);
                SMSManager
                        .getInstance().closeSms(account, user, true);
                MessageManager
                        .getInstance().getOrCreateChat(account, user);
                Intent intent = ChatViewActivity.createIntent(this, account, user);
                startActivity(intent);

                finish();
                return;
            } else {
                String errorText = regularSms.getMessage();
                if (errorText.length() != 0) {
                    smsViewHolder.alert.setVisibility(View.VISIBLE);
                    smsViewHolder.alertText.setText(errorText);
                }
            }
        }

    }

    /**
     * The account and user arguments are not compared with this screen's, so any chat change
     * refreshes this list.
     */
    public void onChatChanged(String account, String user, boolean incoming) {
        smsViewHolder.smsMessageAdapter.onChange();

        // Go to end of List if an outgoing message occurs
        if (!incoming) {
            smsViewHolder.list.setSelection(smsViewHolder.smsMessageAdapter.getCount() - 1);
        }


    }

    /**
     * Stores the draft and selection under the adapter's user and the SMS type; onCreate reads
     * them back.
     */
    public void saveState() {
        ChatManager.getInstance().setTyped(smsViewHolder.smsMessageAdapter.getUser(), ChatManager.TYPE_SMS, smsViewHolder.input.getText().toString(), smsViewHolder.input.getSelectionStart(), smsViewHolder.input.getSelectionEnd());

    }

    /**
     * Registers this SMS as the visible one and removes its pending message notification.
     */
    public void onSelect() {
        SMSManager
                .getInstance().setVisibleSms(account, user);
        NotificationManager.getInstance().removeMessageNotification(account,
                user);

    }

    /**
     * Load the contact photo thumbnail for a provided photo data string.
     *
     * @param photoData   On Android 3.0 (Honeycomb) or above, a String representation of the
     *                    content URI of the image. On older versions, the value is appended to
     *                    the contacts content URI to find the contact's photo.
     * @param imageSize   The desired target width and height of the output image in pixels.
     * @return A bitmap containing the contact's image, resized to fit the provided image size. If
     * the file is not found or has no descriptor, null is returned.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

        AssetFileDescriptor afd = null;

        try {
            Uri thumbUri;
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                final Uri contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI, photoData);
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }

            // A missing photo makes this throw FileNotFoundException, handled below; the finally
            // block closes the descriptor on every path.
            afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        fileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // If the file is not found, return null to use the default image
            return null;
        } finally {
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
                // Wasn't successfully able to close the file descriptor
                // Just ignore the IOException.
            }
        }
        return null;
    }

    /**
     * Restores the scroll position after a load: row "size" is placed at the previous first row's
     * top offset, e.g. size 20 and top -15 gives setSelectionFromTop(20, -15).
     */
    public void loadComplete(int size) {
        View v = smsViewHolder.list.getChildAt(0);
        // keep the first visible row at its current distance from the top of the list
        int offset = (v == null) ? 0 : v.getTop();
        smsViewHolder.list.setSelectionFromTop(size, offset);

    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of this activity in the task is brought
     * forward and activities above it are closed.
     */
    public static Intent createClearTopIntent(Context src, String account, String user) {
        Intent smsIntent = createIntent(src, account, user);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return smsIntent;
    }

    /**
     * Puts account and user extras that onCreate's extras branch reads back; no MIME type is set,
     * so that branch is taken.
     */
    public static Intent createIntent(Context src, String account, String user) {
        ActivityIntentBuilder<?> smsIntent = new ActivityIntentBuilder<>(src, SmsViewActivity.class);
        smsIntent.setAccount(account).setUser(user);
        return smsIntent.build();
    }

    public SmsViewHolder getSmsViewHolder() {
        return smsViewHolder;
    }

    /**
     * Looks up the screen's views once and styles the character counter with a rounded background.
     */
    public static class SmsViewHolder {
        final TextView name;
        final View nameHolder;
        final TextView status;
        final ImageView avatar;
        final ImageView emoticon;
        final ImageButton send;
        final EditText input;
        final TextView inputCounter;
        final ListView list;
        final View alert;
        final TextView alertText;
        final ImageView alertIcon;
        final SmsMessageAdapter smsMessageAdapter;

        public SmsViewHolder(View view, SmsMessageAdapter smsMessageAdapter) {
            name = (TextView) view.findViewById(R.id.name);
            nameHolder = view.findViewById(R.id.name_holder);
            status = (TextView) view.findViewById(R.id.status_text);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            emoticon = (ImageView) view.findViewById(R.id.menu_emoticon);
            send = (ImageButton) view.findViewById(R.id.sms_send);
            input = (EditText) view.findViewById(R.id.sms_input);
            inputCounter = (TextView) view.findViewById(R.id.input_counter);
            list = (ListView) view.findViewById(R.id.sms_list);
            alert = view.findViewById(R.id.alert_panel);
            alertText = (TextView) view.findViewById(R.id.alert_text);
            alertIcon = (ImageView) view.findViewById(R.id.alert_icon);

            this.smsMessageAdapter = smsMessageAdapter;
            status.setVisibility(View.VISIBLE);
            // Corner radius of 3 dp converted to pixels and truncated, e.g. 6 px at density 2.0,
            // used for all eight radius values.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, Application.getInstance().getResources().getDisplayMetrics());
            int pxInt = (int) px;
            float[] outerRadii = {pxInt, pxInt, pxInt, pxInt, pxInt, pxInt, pxInt, pxInt};
            RoundRectShape shape = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setColor(Application.getInstance().getResources().getColor(R.color.esia_light));
            // Intrinsic size of 30 by 20 pixels for the counter background.
            drawable.setIntrinsicHeight(20);
            drawable.setIntrinsicWidth(30);

            inputCounter.setGravity(Gravity.CENTER);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                inputCounter.setBackgroundDrawable(drawable);
            else
                inputCounter.setBackground(drawable);

        }

        public ListView getList() {
            return list;
        }

    }
}
