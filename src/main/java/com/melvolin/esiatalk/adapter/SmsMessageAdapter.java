/*
 * Shows one SMS conversation as a list of chat bubbles. Position 0 is always an empty spacer,
 * positions 1 to n are the messages, and the last position is either the offline hint or another
 * spacer. setChat selects the account and user and calls onChange, which copies that chat's
 * messages from SMSManager, scrolls to the end or focuses the compose box, and refreshes the hint.
 * updateInfo refreshes only the hint. onChange casts the activity to SmsViewActivity without
 * checking, so the adapter only works when hosted by one.
 */
package com.melvolin.esiatalk.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkManager;
import com.melvolin.esiatalk.data.xmpp.connection.NetworkState;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.ui.helper.PhoneClickableSpan;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.Emoji;
import com.melvolin.esiatalk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsMessageAdapter extends BaseAdapter implements UpdatableAdapter {
    private static final String TAG = SmsMessageAdapter.class.getSimpleName();

    /**
     * These are the row types. getItemViewType returns only the first three, which matches the
     * view type count of three.
     */
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_HINT = 1;
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_MORE_BUTTON = 3;

    /**
     * Held by each instance, so every chat starts from its own. It holds the message count from
     * the last load, and loadMore compares against it to tell whether older messages arrived.
     */
    public int count = 0;

    private final int appearanceStyle;

    /**
     * A private copy that each onChange replaces. It starts as an empty list, so getCount is 2
     * before any chat is set.
     */
    private List<MessageItem> messages;

    private final Activity activity;
    private String account;
    private String user;
    private String hint;
    /**
     * Set only when a more-button row is bound. loadMore hides it when no older messages arrived.
     */
    private TextView load_text_info;


    public SmsMessageAdapter(Activity activity) {
        this.activity = activity;

        messages = Collections.emptyList();
        this.account = null;
        this.user = null;
        this.hint = null;

        // reading formatting options
        appearanceStyle = R.style.ChatText_Normal;
    }

    @Override
    public int getCount() {
        // The two extra rows are the top spacer and the bottom hint or spacer. With 5 messages
        // there are 7 rows: messages at 1 to 5 and the footer at 6.
        return messages.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // The spacer and footer rows have no item. Message rows are shifted by one, so position 3
        // returns messages.get(2).
        if (position == 0 || position >= messages.size() + 1) {
            return null;
        }
        return messages.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_EMPTY;
        } else if (position >= messages.size() + 1) {
            // if hint is placed add extra message
            return hint != null
                    ? TYPE_HINT
                    : TYPE_EMPTY;
        } else {
            return TYPE_MESSAGE;
        }
    }

    /**
     * Does nothing unless the host is an SmsViewActivity. After asking it to load, the adapter
     * waits 1500 ms on the UI thread, reloads through onChange and stops the refresh spinner. If
     * the new message list is longer than count, it reports completion and raises count. Otherwise
     * it hides the load info text.
     */
    public void loadMore(final SwipeRefreshLayout refreshLayout) {
        if (activity instanceof SmsViewActivity) {
            SmsViewActivity mainActivity = (SmsViewActivity) activity;
            mainActivity.loadMore();
            Application.getInstance().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    onChange();
                    refreshLayout.setRefreshing(false);
                    // For example, with count at 20 and 50 messages after the reload,
                    // loadComplete(30) runs and count becomes 50. If there are still 20, only the
                    // info text is hidden.
                    if (messages.size() > count) {
                        ((SmsViewActivity)activity).loadComplete(30);
                        count = messages.size();
                    } else {
                        if(load_text_info != null) load_text_info.setVisibility(View.GONE);
                    }
                }
            }, 1500);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int layoutId;

        int type = getItemViewType(position);
        ViewHolderMessage holderMessage = null;

        if (convertView == null) {
            // detecting required resource
            if (type == TYPE_MESSAGE) {
                layoutId = R.layout.chat_viewer_message;
            } else if (type == TYPE_HINT) {
                layoutId = R.layout.chat_viewer_info;
            } else if (type == TYPE_EMPTY) {
                layoutId = R.layout.chat_viewer_empty;
            } else if (type == TYPE_MORE_BUTTON) {
                layoutId = R.layout.chat_viewer_more_button;
            } else {
                throw new IllegalStateException();
            }

            convertView = activity.getLayoutInflater().inflate(layoutId, parent, false);

            // additional processing
            if (type == TYPE_MESSAGE) {
                holderMessage = new ViewHolderMessage(convertView);
                convertView.setTag(holderMessage);
            }
        } else {
            // A recycled message row carries the holder set when it was inflated. It arrives with
            // the matching type because getViewTypeCount covers every type this adapter returns.
            if (type == TYPE_MESSAGE) {
                holderMessage = (ViewHolderMessage) convertView.getTag();
            }
        }

        if (type == TYPE_EMPTY) {
        } else if (type == TYPE_MORE_BUTTON) {
            load_text_info = (TextView) convertView.findViewById(R.id.load_text_info);
        } else if (type == TYPE_HINT) {
            TextView infoText = (TextView) convertView.findViewById(R.id.info);
            infoText.setText(hint);
            infoText.setTextAppearance(activity, R.style.ChatInfo_Warning);
            infoText.setVisibility(View.VISIBLE);
        } else if (type == TYPE_MESSAGE) {

            // capturing message
            final MessageItem messageItem = (MessageItem) this.getItem(position);

            messageItem.getAction();
            final boolean incoming = messageItem.isIncoming();
            Spannable text = messageItem.getSpannable();

            // required elements
            final LinearLayout bubble = holderMessage.bubble;
            final TextView content = holderMessage.content;

            content.setTextAppearance(activity, appearanceStyle);

            final String messageTime = StringUtils.getSmartTimeText(
                    messageItem.getTimestamp(), 0);
            // A resId of 0 means no status icon. Incoming messages always keep 0.
            int resId;
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if (incoming) {
                resId = 0 ;

            } else { // Outgoing message
                // define icon resource
                resId = R.drawable.ic_action_done_all_unseen_grey;
                if (messageItem.isError()) {
                    resId = R.drawable.ic_alert_error;
                } else if (!messageItem.isSent()) {
                    resId = R.drawable.ic_action_schedule_grey;
                } else if (!messageItem.isDelivered()) {
                    resId = R.drawable.ic_action_not_delivered_grey;
                } else if (messageItem.isSeen()) {
                    resId = R.drawable.ic_action_done_all;
                }

            }

            text = (Spannable) Emoji.replaceEmoji(text);

            // auto linkify
            final Pattern pattern = Patterns.PHONE;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                PhoneClickableSpan t = new PhoneClickableSpan(activity);
                text.setSpan(t, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            append(builder, text, new TextAppearanceSpan(activity, R.style.ChatRead));

            // delayed messages show their delay time instead
            final Date delay = messageItem.getDelayTimestamp();
            final String timeText = delay != null ? StringUtils.getSmartTimeText(delay, 0) : messageTime;
            if (type == TYPE_MESSAGE ) {
                // These spaces separate the message body from the time.
                append(builder, "     ", new TextAppearanceSpan(activity, R.style.ChatHeader));
                append(builder, timeText, new TextAppearanceSpan(activity, R.style.ChatTime));

                // appending icon if required
                if (resId != 0) {
                    append(builder, " ", new TextAppearanceSpan(activity, R.style.ChatHeader));
                    int size;
                    // ascent is negative, so negating it sizes the icon to the text height above
                    // the baseline. An ascent of -30 gives a 30×30 icon.
                    size = (int) -content.getPaint().ascent();
                    // The cast requires each status icon resource to be a BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) Application.getInstance().getResources().getDrawable(resId)).getBitmap();
                    Drawable d = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, size, size, false));
                    d.setBounds(0, 0, size, size);
                    ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    append(builder, " ", imageSpan);
                }


                content.setText(builder);
                content.setMovementMethod(LinkMovementMethod.getInstance());

            }

            // formatting message bubble
            if (incoming) {
                bubble.setBackgroundResource(R.drawable.msg_in);

                content.setGravity(Gravity.LEFT);

                // Rows are recycled between incoming and outgoing messages, so each branch builds
                // fresh layout params. This keeps the bubble on the correct side after reuse.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.setMargins(20, 3, 20, 3);
                bubble.setLayoutParams(layoutParams);
                content.setTextColor(Application.getInstance().getResources().getColor(R.color.esia_title_grey));
                content.setLinkTextColor(Color.BLACK);
            } else {
                bubble.setBackgroundResource(R.drawable.msg_out);

                content.setLinkTextColor(Color.WHITE);
                content.setGravity(Gravity.LEFT);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(20, 3, 20, 3);
                bubble.setLayoutParams(layoutParams);
            }
        }

        return convertView;
    }

    /**
     * The span covers exactly the text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps it from
     * growing over text appended later.
     */
    private void append(SpannableStringBuilder builder, CharSequence text, CharacterStyle span) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(span, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    public void setChat(String account, String user) {
        this.account = account;
        this.user = user;

        onChange();
    }

    @Override
    public void onChange() {
        // new ArrayList copies the returned messages, so the rows only change on the next
        // onChange.
        messages = new ArrayList<MessageItem>(SMSManager.getInstance().getMessages(account, user));

        // count is set only while it is 0. If the chat is still empty it stays 0, and a later call
        // sets it again.
        if (count == 0) count = messages.size();

        SmsViewActivity chatActivity = (SmsViewActivity)activity;
        if (messages.size() == 0) {
            chatActivity.getComposeText().requestFocus();
        } else {
            // The last row is the footer, so selecting it scrolls the list to the bottom.
            chatActivity.getSmsViewHolder().getList().setSelection(getCount() - 1);
        }

        hint = getHint();
        notifyDataSetChanged();
    }

    /**
     * Returns the offline text for any network state other than available, and null otherwise. A
     * null hint turns the footer into a spacer.
     */
    private String getHint() {
        // choose hint message
        return NetworkManager.getInstance().getState() != NetworkState.available
                ? activity.getString(R.string.network_is_offline)
                : null;
    }

    public void updateInfo() {
        final String hint = getHint();
        // The reference check covers both hints being null, and equals covers equal text. When
        // nothing changed, no redraw is triggered.
        if (this.hint == hint || this.hint != null && this.hint.equals(hint)) {
            return;
        }
        this.hint = hint;

        notifyDataSetChanged();
    }

    public static class ViewHolderMessage {
        final LinearLayout bubble;
        final TextView content;

        public ViewHolderMessage(View v) {

            bubble = (LinearLayout) v.findViewById(R.id.bubble);
            content = (TextView) v.findViewById(R.id.text);
        }

    }
}
