/*
 * A ListView adapter for one chat, keyed by an account and user pair. It copies that pair's
 * messages from MessageManager and shows them between two extra rows: a header that is either a
 * "load more" button or an empty spacer, and a trailer that is either an offline hint or an empty
 * spacer. setChat and onChange reload the list, scroll to the bottom and recompute the hint, while
 * updateInfo refreshes only the hint. getView builds each message's text with emoji, clickable
 * phone numbers, a time and, for outgoing messages, a status icon. loadMore asks the chat activity
 * for older messages and checks the result 1.5 seconds later.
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
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageItem;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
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

public class ChatMessageAdapter extends BaseAdapter implements UpdatableAdapter {

	private static final String TAG = ChatMessageAdapter.class.getSimpleName();

	private final Activity activity;

	/**
	 * Replaced as a whole by onChange with a fresh copy and never edited in place; row position p
	 * maps to index p - 1.
	 */
	private List<MessageItem> messages = new ArrayList<MessageItem>();
	private String account;
	private String user;
	/**
	 * Text for the trailing row; null makes that row an empty spacer.
	 */
	private String hint;
	/**
	 * Held by each instance, so every chat starts from its own. It holds the message count from
	 * the last load, and loadMore compares against it to tell whether older messages arrived.
	 */
	public int count = 0;
	/**
	 * Taken from the most recently bound more-button row, so it is null until that row has been
	 * drawn; loadMore hides it when no older messages arrived.
	 */
	private TextView load_text_info;

	private final int appearanceStyle;

	/**
	 * The four row kinds that getItemViewType returns; each value must stay below getViewTypeCount
	 * for ListView view recycling to work.
	 */
	private static final int TYPE_MESSAGE = 0;
	private static final int TYPE_HINT = 1;
	private static final int TYPE_EMPTY = 2;
	private static final int TYPE_MORE_BUTTON=3;

	public ChatMessageAdapter(Activity activity) {
		this.activity = activity;
		// Empty until setChat or onChange loads a real copy.
		this.messages = Collections.emptyList();
		account = null;
		user = null;
		hint = null;

		appearanceStyle = R.style.ChatText_Normal;
	}

	@Override
	public int getCount() {
		// Hint and empty view
		return messages.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// The header and trailer rows have no item, so only positions 1 to size return a message.
		if (position == 0 || position >= messages.size() + 1)
			return null;

		return messages.get(position - 1);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		// The header shows the more button only when at least 30 messages are loaded and the
		// hosting chat or SMS activity reports more history; with 29 messages, or any other
		// activity, it stays an empty spacer.
		if (position == 0){
			if(activity instanceof ChatViewActivity) {
				ChatViewActivity chatViewActivity = (ChatViewActivity)activity;
				if (messages.size() < 30 || !chatViewActivity.hasHistory())
					return TYPE_EMPTY;
			} else if (activity instanceof SmsViewActivity) {
				SmsViewActivity smsViewActivity = (SmsViewActivity)activity;
				if (messages.size() < 30 || !smsViewActivity.hasHistory())
					return TYPE_EMPTY;
			} else {
				return TYPE_EMPTY;
			}
			return TYPE_MORE_BUTTON;
		}

		if (position < messages.size() + 1) {
			return TYPE_MESSAGE;
		}

		// The last row is the trailer, and it shows the hint only while one is set.
		if (hint != null)
			return TYPE_HINT;
		else
			return TYPE_EMPTY;
	}

	/**
	 * Only a ChatViewActivity host is handled. After 1500 ms the list is reloaded and the spinner
	 * is stopped; if the list grew past count, the activity is told the load finished and count
	 * moves up (for example, from 30 to 60). Otherwise the load text on the header row is hidden.
	 */
	public void loadMore(final SwipeRefreshLayout refreshLayout){
		if(activity instanceof ChatViewActivity) {
			final ChatViewActivity chatViewActivity = (ChatViewActivity) activity;
			chatViewActivity.loadMore();
			Application.getInstance().runOnUiThreadDelay(new Runnable() {
				@Override
				public void run() {
					onChange();
					refreshLayout.setRefreshing(false);
					if (messages.size() > count){
						((ChatViewActivity) activity).loadComplete(30);
						count = messages.size();
					}
					else{
						if (load_text_info != null)
							load_text_info.setVisibility(View.GONE);
					}
				}
			}, 1500);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		// Create the view if needed
		View view;
		ViewHolderMessage holder = null;

		// A recycled convertView always has the same type as this position, because ListView
		// recycles per view type, so only message rows need their holder back from the tag.
		if (convertView == null) {
			if (type == TYPE_MESSAGE) {

				view = activity.getLayoutInflater().inflate(R.layout.chat_viewer_message, parent, false);
				holder = new ViewHolderMessage(view);

				view.setTag(holder);

			} else if (type == TYPE_HINT) {

				view = activity.getLayoutInflater().inflate(R.layout.chat_viewer_info, parent, false);

			} else if (type == TYPE_EMPTY) {

				view = activity.getLayoutInflater().inflate(R.layout.chat_viewer_empty, parent, false);
			} else if (type == TYPE_MORE_BUTTON) {
				view = activity.getLayoutInflater().inflate(R.layout.chat_viewer_more_button, parent, false);
			} else {

				throw new IllegalStateException();
			}

		} else {
			view = convertView;

			if (type == TYPE_MESSAGE)
				holder = (ViewHolderMessage) convertView.getTag();
		}

		// Bind the data
		if (type == TYPE_EMPTY) {
			// Empty
		} else if(type == TYPE_MORE_BUTTON){
			// Kept so that loadMore can hide this label later.
			load_text_info = (TextView)view.findViewById(R.id.load_text_info);
		} else if (type == TYPE_HINT) {
			TextView info = (TextView)view.findViewById(R.id.info);
			info.setText(hint);
			info.setTextAppearance(activity, R.style.ChatInfo_Warning);
			info.setVisibility(View.VISIBLE);
		} else {
			MessageItem messageItem = (MessageItem) getItem(position);

			messageItem.getAction();
			boolean incoming = messageItem.isIncoming();
			Spannable messageText = messageItem.getSpannable();

			LinearLayout bubble = holder.bubble;
			TextView content = holder.content;
			content.setTextAppearance(activity, appearanceStyle);

			String timestamp = StringUtils.getSmartTimeText(messageItem.getTimestamp(), 0);
			int messageStatusIconRes = 0;

			// Build the content
			SpannableStringBuilder text = new SpannableStringBuilder();

			// Display the state
			
			if (!incoming) {
				// Only outgoing messages get an icon. Precedence is error, then not sent, then not
				// delivered, then seen; a delivered but unseen message keeps the grey default
				// icon.
				messageStatusIconRes  = R.drawable.ic_action_done_all_unseen_grey;
				if (messageItem.isError())
					messageStatusIconRes  = R.drawable.ic_alert_error;
				else if (!messageItem.isSent())
					messageStatusIconRes  = R.drawable.ic_action_schedule_grey;
				else if (!messageItem.isDelivered())
					messageStatusIconRes  = R.drawable.ic_action_not_delivered_grey;
				else if (messageItem.isSeen())
					messageStatusIconRes  = R.drawable.ic_action_done_all;
			}

			// Emoji
			messageText = (Spannable) Emoji.replaceEmoji(messageText);

			Pattern phone = Patterns.PHONE;

			Matcher matcher = phone.matcher(messageText);
			// Each match found by the platform phone pattern gets its own clickable span over
			// exactly the matched characters.
			while(matcher.find()) {
				int matchStart = matcher.start();
				int matchEnd = matcher.end();

				PhoneClickableSpan phoneSpan = new PhoneClickableSpan(activity);
				messageText.setSpan(phoneSpan, matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			append(text, messageText, new TextAppearanceSpan(activity, R.style.ChatRead));

			// Delay info
			Date delay = messageItem.getDelayTimestamp();
			// When a delay time exists, it replaces the message time that is shown.
			if (delay != null) {
				activity.getString(incoming ? R.string.chat_delay : R.string.chat_typed,
						StringUtils.getSmartTimeText(delay, 0));
				timestamp = StringUtils.getSmartTimeText(delay, 0);
			}

			// Time
			if (type == TYPE_MESSAGE){
				// Five spaces separate the body from the smaller time text.
				append(text, "     ", new TextAppearanceSpan(activity, R.style.ChatTime));
				append(text, timestamp, new TextAppearanceSpan(activity, R.style.ChatTime));

				if( messageStatusIconRes != 0){
					append(text, " ", new TextAppearanceSpan(activity, R.style.ChatTime));
					// ascent is negative, so negating it gives the height of the font above the
					// baseline; the icon is scaled to that square so it lines up with the text.
					int imageSize = (int) -content.getPaint().ascent();

					// The cast requires the status drawable to be a BitmapDrawable.
					Bitmap bitmap = ((BitmapDrawable)Application.getInstance().getResources().getDrawable(messageStatusIconRes)).getBitmap();

		            Drawable d = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, imageSize , imageSize, false));
		            d.setBounds(0, 0, imageSize , imageSize);

		            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		            append(text, " ", span);
				}

				content.setText(text);
				// Without LinkMovementMethod, the phone spans would not respond to taps.
				content.setMovementMethod(LinkMovementMethod.getInstance());
			}

			// Bubble
			if (incoming) {
				// Incoming bubbles sit against the left edge and outgoing bubbles against the
				// right, both with 20 px side margins and 3 px vertical margins.
				bubble.setBackgroundResource(R.drawable.msg_in);
				
				// Content
				content.setGravity(Gravity.LEFT);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.setMargins(20, 3, 20, 3);
				bubble.setLayoutParams(layoutParams);	
				
				content.setTextColor(Application.getInstance().getResources().getColor(R.color.esia_title_grey));
				content.setLinkTextColor(Color.BLACK);
			} else {
				bubble.setBackgroundResource(R.drawable.msg_out);
				content.setLinkTextColor(Color.WHITE);
				content.setGravity(Gravity.LEFT);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.setMargins(20, 3, 20, 3);
				bubble.setLayoutParams(layoutParams);	
			}
		}

		return view;
	}

	public String getAccount() {
		return account;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Both fields must be set before onChange, because the reload and the hint lookup read them.
	 */
	public void setChat(String account, String user) {
		this.account = account;
		this.user = user;
		onChange();
	}

	@Override
	public void onChange() {
		// The manager's list is copied so that later changes there do not show until the next
		// onChange.
		messages = new ArrayList<MessageItem>(MessageManager.getInstance().getMessages(account, user));
		 // count is set only from the first non-empty load, so loadMore compares later sizes
		 // against that baseline.
		 if(count == 0) count = messages.size();
		 
		// This cast assumes the host is a ChatViewActivity.
		ChatViewActivity activityImpl = (ChatViewActivity)activity;
		if(messages.size() == 0){
			activityImpl.getComposeText().requestFocus();
		}
		else if(messages.size()>0){
			// Selecting the last row, which is the trailer, scrolls the view to the newest
			// message.
			activityImpl.getChatViewHolder().getList().setSelection(this.getCount()-1);
		} 
		hint = getHint();
		notifyDataSetChanged();
	}

	/**
	 * The span covers only the text just added; EXCLUSIVE_EXCLUSIVE stops it from spreading onto
	 * text appended later.
	 */
	private void append(SpannableStringBuilder builder, CharSequence text, CharacterStyle span) {
		final int start = builder.length();

		builder.append(text);
		
		builder.setSpan(span, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the offline string when the account is unknown or not connected, and null otherwise.
	 */
	private String getHint() {
		AccountItem accountItem = AccountManager.getInstance().getAccount(account);
		boolean online;
		if (accountItem == null)
			online = false;
		else
			online = accountItem.getState().isConnected();

		if (!online)
			return activity.getString(R.string.account_is_offline);

		return null;
	}

	public void updateInfo() {
		String newHint = getHint();

		// Just redraw if the hint changed
		if (hint != newHint && (hint == null || !hint.equals(newHint))) {
			hint = newHint;
			notifyDataSetChanged();
		}
	}

	public static class ViewHolderMessage {
		final LinearLayout bubble;
		final TextView content;

		public ViewHolderMessage(View v) {
			bubble = (LinearLayout)v.findViewById(R.id.bubble);
			content = (TextView)v.findViewById(R.id.text);
		}
	}
}
