/*
 * Shows the list of chat and SMS conversations, with a search box that filters it, and lets the
 * user open a conversation, add or view its contact, or remove it. The adapter is built in
 * onCreate, bound to the list in onViewCreated, and refreshed in onResume. The search watcher is
 * attached in onActivityCreated, which relies on the view fields set in onCreateView. Listeners
 * for chat changes and emoji loading are registered only between onResume and onPause, and each
 * chat change refreshes the adapter and then invalidates the root layout on the UI thread.
 */
package com.melvolin.esiatalk.ui.chat;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.ChatInboxAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.chat.ChatInbox;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.connection.OnChatChangedListener;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.ui.contact.ContactDetailActivity;
import com.melvolin.esiatalk.ui.listener.OnEmojiLoadedListener;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collection;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The fragment is its own listener for the plus icon, list taps, chat changes, search typing and
 * emoji loading, so these callbacks share the adapter and the search state.
 */
public class ChatInboxFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, OnChatChangedListener, TextWatcher,
		OnEmojiLoadedListener {
	private final static String TAG = ChatInboxFragment.class.getSimpleName();

	/**
	 * Request code that onActivityResult matches to refresh the list after the add-contact screen
	 * returns.
	 */
	private static final int INSERT_CONTACT_REQUEST = 1;
	/**
	 * Item ids used both when the context menu is built and when an item is selected; the detail
	 * and add entries both use ADD_CONTACT_MENU.
	 */
	private static final int ADD_CONTACT_MENU = 1;
	private static final int CLOSE_CHAT = 2;
	public static final int DIALOG_SUCCESS_API_ID = 49;

	private Tracker tracker;

	private ViewGroup viewGroup;

	private LinearLayout searchBox;
	private EditText search;
	/**
	 * Last filter sent to the adapter; null means no filter, so repeated identical text events can
	 * be skipped.
	 */
	private String searchTerm;

	private ListView listView;
	private ChatInboxAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here, not in onCreateView, so the same adapter survives view re-creation and
		// exists before onResume calls refresh.
		adapter = new ChatInboxAdapter(this);
		tracker = Application.getInstance().getGaTracker();

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// search is assigned in onCreateView, which runs before this callback, so it is non-null
		// here.
		search.addTextChangedListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.chat_inbox, container, false);

		viewGroup = (ViewGroup) v.findViewById(R.id.parent_layout);
		searchBox = (LinearLayout) v.findViewById(R.id.search_box);
		search = (EditText) v.findViewById(R.id.search);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// The reveal needs the container's final bounds, which exist only after layout; the
			// listener removes itself so the animation runs on the first layout only.
			v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					revealView(v.findViewById(R.id.container));
				}
			});

		} else {
			// Below Lollipop there is no circular reveal, so the container is just made visible.
			v.findViewById(R.id.container).setVisibility(View.VISIBLE);
		}


		return v;
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		listView = (ListView) v.findViewById(R.id.chat_inbox_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		registerForContextMenu(listView);

		topBar(v);
	}

	private void topBar(View v) {
		// The action bar is set up only when the layout has a toolbar; the cast requires the host
		// activity to be an ActionBarActivity.
		if (v.findViewById(R.id.toolbar) != null) {
			Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
			ActionBarActivity activity = (ActionBarActivity) getActivity();
			activity.setSupportActionBar(toolbar);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			activity.getSupportActionBar().setHomeButtonEnabled(false);

			v.findViewById(R.id.topbar_plus_icon).setVisibility(View.VISIBLE);

			v.findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);

			v.findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);

			((TextView) v.findViewById(R.id.ivTopBarTitleText)).setText(getString(R.string.chat_inbox));

			v.findViewById(R.id.topbar_plus_icon).setOnClickListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Every onStart sends one screen-view hit named after this class.
		tracker.setScreenName(TAG);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed and removed in onPause; the refresh below picks up changes
		// that happened while no listener was registered.
		Application.getInstance().addUIListener(OnChatChangedListener.class, this);
		Application.getInstance().addUIListener(OnEmojiLoadedListener.class, this);

		adapter.refresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
		Application.getInstance().removeUIListener(OnEmojiLoadedListener.class, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		int id = v.getId();

		// An IllegalArgumentException from the lookups is swallowed, leaving the menu with
		// whatever items were added before it.
		try {
			switch (id) {

				case R.id.chat_inbox_list:
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

					int pos = info.position;
					ChatInbox chatInbox = adapter.getItem(pos);
					// parseName keeps the part of the JID before '@', which is used as the phone
					// number for the contact lookup.
					String phoneNumber = StringUtils.parseName(chatInbox.getUser());
					CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(getActivity(), phoneNumber);
					//only add no exist contact
					if (callerInfo.contactContentUri != null) {
						// An existing contact gets a detail entry and an unknown one an add entry;
						// both use the same id, so onContextItemSelected tells them apart by
						// title.
						menu.add(ContextMenu.NONE, ADD_CONTACT_MENU, 1, getString(R.string.detail_contact));
					} else
						menu.add(ContextMenu.NONE, ADD_CONTACT_MENU, 1, getString(R.string.add_contact));

					menu.add(ContextMenu.NONE, CLOSE_CHAT, 2, getString(R.string.remove_message));
					break;
			}
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();

		int pos = info.position;
		ChatInbox chatInbox = adapter.getItem(pos);

		switch (menuItemIndex) {

			case ADD_CONTACT_MENU:

				// Both the detail and add entries share ADD_CONTACT_MENU, so the title text
				// chooses the action: it is compared with R.string.detail_contact.
				if (item.getTitle().toString().equals(getString(R.string.detail_contact))) {

					// The contact is looked up again because the menu item carries only its title,
					// not the CallerInfo.
					String phoneNumber = StringUtils.parseName(chatInbox.getUser());
					CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(getActivity(), phoneNumber);

					if (callerInfo.contactContentUri != null) {

						Uri contactUri = callerInfo.contactContentUri;

						Intent intent = ContactDetailActivity.createIntent(getActivity());
						intent.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contactUri);
						startActivity(intent);
					}
				} else {

					String phoneNumber = StringUtils.parseName(chatInbox.getUser());
					// Numbers starting with "62" get a leading plus before being passed to the
					// add-contact screen, e.g. "62812345" becomes "+62812345".
					if (phoneNumber.startsWith("62"))
						phoneNumber = "+" + phoneNumber;

					Intent intent = ContactUtils.getInstance().getAddContactIntent(getActivity(), null, phoneNumber);
					startActivityForResult(intent, INSERT_CONTACT_REQUEST);
				}
				break;

			case CLOSE_CHAT:
				// Only the first account in the collection is used; account stays null if there
				// are none.
				Collection<String> accountList = AccountManager.getInstance().getAccounts();
				String account = null;
				for (String fullJidAccount : accountList) {
					account = fullJidAccount;
					break;
				}

				String type = ChatManager.TYPE_CHAT;
				// Chat entries are cleared and closed through MessageManager, anything else
				// through SMSManager, and the chosen type is passed to removeInbox so the matching
				// inbox entry is removed.
				if (chatInbox.getType() == ChatInbox.TYPE_CHAT) {
					MessageManager.getInstance().clearHistory(account, chatInbox.getUser());
					MessageManager.getInstance().closeChat(account, chatInbox.getUser(), true);
				} else {
					type = ChatManager.TYPE_SMS;
					SMSManager.getInstance().clearHistory(account, chatInbox.getUser());
					SMSManager.getInstance().closeSms(account, chatInbox.getUser(), true);
				}

				LogManager.d(TAG, "account: " + account + " user: " + chatInbox.getUser() + " type: " + type);
				// The notification and inbox entry are removed only after history has been cleared
				// and the conversation closed.
				NotificationManager.getInstance().removeMessageNotification(account, chatInbox.getUser());
				ChatManager.getInstance().removeInbox(chatInbox.getUser(), type);
				break;

			default:
				break;
		}

		// Returns true for every item, so the selection is always treated as handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case INSERT_CONTACT_REQUEST:

				// On RESULT_OK the rows are redrawn so a newly added contact shows its name; the
				// inner switch has no break, so it falls through to default, which only breaks.
				switch (resultCode) {
					case Activity.RESULT_OK:
						adapter.notifyDataSetChanged();
				}

			default:
				break;
		}
	}

	@Override
	public void onEmojiLoaded() {
		// Rows are redrawn so emoji loaded since the last bind can be shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onChatChanged(String account, String user, boolean incoming) {

		// reloadView posts the invalidate through runOnUiThread, so it runs on the UI thread
		// whichever thread delivers this callback.
		adapter.refresh();
		reloadView();
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		//filter inbox list
		String newFilter = !TextUtils.isEmpty(charSequence) ? charSequence.toString() : null;
		// Don't do anything if the filter hasn't actually changed.
		if (searchTerm == null && newFilter == null) {
			// Empty text maps to null, so two empty states in a row do nothing; typing "a" filters
			// by "a", and clearing it passes null because "a" is not equal to null.
			return;
		}
		// Same text as the last applied filter, so the adapter is not filtered again.
		if (searchTerm != null && searchTerm.equals(newFilter)) {
			return;
		}

		searchTerm = newFilter;
		adapter.getFilter().filter(searchTerm);
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		try {
			// Any exception while building or starting the intent is only logged, and nothing
			// opens.
			ChatInbox chat = adapter.getItem(position);

			Collection<String> accountList = AccountManager.getInstance().getAccounts();
			String fullJidAccount = null;
			for (String account : accountList) {
				fullJidAccount = account;
				break;
			}

			Intent intent;
			// TYPE_CHAT opens the chat screen; every other type opens the SMS screen, using the
			// first account as in the close-chat path.
			if (chat.getType() == ChatInbox.TYPE_CHAT)
				intent = ChatViewActivity.createIntent(getActivity(), fullJidAccount, chat.getUser());

			else
				intent = SmsViewActivity.createIntent(getActivity(), fullJidAccount, chat.getUser());

			// The opened screen receives the name under "displayName" and, only when present, the
			// photo under "photoUri".
			intent.putExtra("displayName", chat.getDisplayName());
			if (chat.getPhotoUri() != null)
				intent.putExtra("photoUri", chat.getPhotoUri());

			// The row's avatar is paired with the transition name "contact_picture" as the shared
			// element of the transition.
			Pair<View, String> avatar = Pair.create(v.findViewById(R.id.chat_avatar), "contact_picture");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				// Scene transitions are used only on Lollipop and later; older versions start the
				// screen plainly.
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), avatar);

				getActivity().startActivity(intent, options.toBundle());

			} else
				getActivity().startActivity(intent);
		} catch (Exception e) {

			LogManager.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.topbar_plus_icon:

				startActivity(ChatAddActivity.createIntent(getActivity()));
				break;
			default:
				break;
		}
	}

	public void showAlertDialog(final Activity activity, final int code, final String message) {

		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void reloadView() {
		Log.d(TAG, "reloadView");

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewGroup.invalidate();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void revealView(View myView) {
		// get the center for the clipping circle
		int cx = (myView.getLeft() + myView.getRight()) / 2;
		// The clip circle grows from the view's centre to max(width, height); for a view spanning
		// 0–400 by 0–600 that is centre (200, 300) and radius 600, beyond the farthest corner at
		// about 361.
		int cy = (myView.getTop() + myView.getBottom()) / 2;

		// get the final radius for the clipping circle

		Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, Math.max(myView.getWidth(), myView.getHeight()));
		// Made visible just before the animation starts, so the view is revealed from an empty
		// circle.
		myView.setVisibility(View.VISIBLE);
		anim.start();
	}
}
