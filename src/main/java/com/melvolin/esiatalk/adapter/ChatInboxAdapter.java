/*
 * Builds the inbox list. refresh walks every ChatInbox from ChatManager, fills a Row with the last
 * text, time and unread count from MessageManager for chats or from SMSManager for SMS, applies
 * the contact name and photo when the number matches a contact, sorts the rows newest first and
 * reapplies the last search. rows holds the full sorted list and filtered the visible subset;
 * getCount, getItem and getView read only filtered. The Filter computes a new subset from rows,
 * and publishResults swaps it in and remembers the constraint so the next refresh keeps the same
 * search.
 */
package com.melvolin.esiatalk.adapter;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.ui.chat.ChatInboxFragment;
import com.melvolin.esiatalk.utils.Emoji;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.StringUtils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat and SMS threads of the inbox, newest first, with the last text, its time and the number
 * of unread messages. The filter matches the name or the number.
 */
public class ChatInboxAdapter extends BaseAdapter implements Filterable {

	private final ChatInboxFragment fragment;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	/**
	 * Replaced as a whole by refresh rather than changed in place, so filtering always reads a
	 * complete list.
	 */
	private List<Row> rows = new ArrayList<Row>();
	private List<Row> filtered = new ArrayList<Row>();
	/**
	 * Null until the first published filter, which filterRows treats as no filtering.
	 */
	private CharSequence constraint;

	public ChatInboxAdapter(ChatInboxFragment fragment) {
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(fragment.getActivity());
		// Decodes the photo URI string through the content resolver; any failure gives null
		// instead of an image.
		imageLoader = new ImageLoader(fragment.getActivity(), 50) {
			@Override
			protected android.graphics.Bitmap processBitmap(Object data) {
				try {
					return android.provider.MediaStore.Images.Media.getBitmap(
							ChatInboxAdapter.this.fragment.getActivity().getContentResolver(),
							android.net.Uri.parse((String) data));
				} catch (Exception e) {
					return null;
				}
			}
		};
		imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
	}

	/**
	 * Reads the inbox again from ChatManager and the chat and SMS managers.
	 */
	public void refresh() {
		List<Row> result = new ArrayList<Row>();
		for (ChatInbox chatInbox : ChatManager.getInstance().getChatsInbox()) {
			Row row = new Row(chatInbox);
			String account = chatInbox.getAccount();
			String user = chatInbox.getUser();
			if (chatInbox.getType() == ChatInbox.TYPE_CHAT) {
				// When no chat exists the row keeps a null text and time and an unread count of 0.
				AbstractChat chat = MessageManager.getInstance().getChat(account, user);
				if (chat != null) {
					row.lastText = chat.getLastText();
					row.lastTime = chat.getLastTime();
					row.unread = chat.getNotReadMessages();
				}
			} else {
				row.lastText = SMSManager.getInstance().getLastText(account, user);
				row.lastTime = SMSManager.getInstance().getLastTime(account, user);
				row.unread = SMSManager.getInstance().getNotReadCounter(account, user);
				// Only SMS rows get a status icon; chat rows keep 0, which getView hides.
				row.statusIcon = SMSManager.getInstance().getLastMessageResource(account, user);
			}
			// A thread with no message time falls back to the inbox timestamp, so it still sorts
			// by its creation.
			if (row.lastTime == null) {
				row.lastTime = chatInbox.getTimestamp();
			}
			// Takes the part of the address before "@", e.g. "628123@host" gives "628123", used
			// both for the contact lookup and for display.
			row.number = org.jivesoftware.smack.util.StringUtils.parseName(user);
			CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(fragment.getActivity(), row.number);
			// The name and photo are written into the ChatInbox itself, and only for a known
			// contact, so an earlier name is not cleared.
			if (callerInfo.contactExists) {
				chatInbox.setDisplayName(callerInfo.name);
				chatInbox.setPhotoUri(callerInfo.photoUrl);
			}
			result.add(row);
		}
		// A null time counts as 0 and sorts last; with times 2000 and 1000 the comparator returns
		// -1, so the newer row comes first.
		Collections.sort(result, new Comparator<Row>() {
			@Override
			public int compare(Row lhs, Row rhs) {
				long l = lhs.lastTime == null ? 0 : lhs.lastTime.getTime();
				long r = rhs.lastTime == null ? 0 : rhs.lastTime.getTime();
				return l < r ? 1 : (l > r ? -1 : 0);
			}
		});
		rows = result;
		// Reapplying the stored constraint keeps an active search in place after new data arrives.
		filtered = filterRows(rows, constraint);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public ChatInbox getItem(int position) {
		return filtered.get(position).chatInbox;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the order or filter changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.chat_inbox_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Row row = filtered.get(position);
		ChatInbox chatInbox = row.chatInbox;

		// Without a display name the number is shown with a leading "+", e.g. "+628123".
		holder.name.setText(TextUtils.isEmpty(chatInbox.getDisplayName()) ? "+" + row.number
				: chatInbox.getDisplayName());
		String text = row.lastText == null ? "" : row.lastText;
		holder.text.setText(Emoji.replaceEmoji(new SpannableStringBuilder(text)));
		holder.time.setText(row.lastTime == null ? "" : StringUtils.getSmartTimeText(row.lastTime, 0));
		if (row.unread > 0) {
			holder.unread.setText(String.valueOf(row.unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		holder.type.setImageResource(chatInbox.getType() == ChatInbox.TYPE_CHAT
				? R.drawable.chat_icon : R.drawable.sms_icon);
		if (row.statusIcon != 0) {
			holder.status.setImageResource(row.statusIcon);
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
		imageLoader.loadImage(chatInbox.getPhotoUri(), holder.avatar);
		return view;
	}

	@Override
	public Filter getFilter() {
		// A new Filter on each call; performFiltering reads rows on a worker thread and
		// publishResults updates the adapter.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				List<Row> list = filterRows(rows, charSequence);
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence charSequence, FilterResults results) {
				// Stored so refresh filters new data with the same text.
				constraint = charSequence;
				filtered = (List<Row>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	private static List<Row> filterRows(List<Row> source, CharSequence constraint) {
		if (TextUtils.isEmpty(constraint)) {
			// An empty constraint returns a copy of all rows.
			return new ArrayList<Row>(source);
		}
		// Names are matched case-insensitively in the default locale while numbers are matched as
		// written, e.g. "ann" finds "Anna" and "62" finds "628123".
		String term = constraint.toString().toLowerCase(Locale.getDefault());
		List<Row> result = new ArrayList<Row>();
		for (Row row : source) {
			String name = row.chatInbox.getDisplayName();
			if ((name != null && name.toLowerCase(Locale.getDefault()).contains(term))
					|| (row.number != null && row.number.contains(term))) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * Data gathered for one ChatInbox during refresh; statusIcon 0 means no icon.
	 */
	private static class Row {
		final ChatInbox chatInbox;
		String number;
		String lastText;
		Date lastTime;
		int unread;
		int statusIcon;

		Row(ChatInbox chatInbox) {
			this.chatInbox = chatInbox;
		}
	}

	private static class ViewHolder {
		final ImageView avatar;
		final TextView name;
		final TextView text;
		final TextView time;
		final TextView unread;
		final ImageView type;
		final ImageView status;

		ViewHolder(View view) {
			avatar = (ImageView) view.findViewById(R.id.chat_avatar);
			name = (TextView) view.findViewById(R.id.chat_name);
			text = (TextView) view.findViewById(R.id.chat_last_text);
			time = (TextView) view.findViewById(R.id.chat_time);
			unread = (TextView) view.findViewById(R.id.chat_unread);
			type = (ImageView) view.findViewById(R.id.chat_type);
			status = (ImageView) view.findViewById(R.id.chat_status);
		}
	}
}
