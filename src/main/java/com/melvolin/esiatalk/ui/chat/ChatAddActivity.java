/*
 * Contact picker for starting a conversation. Each change of the search text updates filter, which
 * is null when the box is empty, and reloads the contact cursor into ChatContactAdapter. Tapping a
 * contact opens PhonesContactDialogActivity so one of its numbers can be chosen. Tapping the first
 * row when the typed text looks like a phone number opens that number directly. openNumber chooses
 * between chat and SMS and then finishes this screen.
 */
package com.melvolin.esiatalk.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.ChatContactAdapter;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

/**
 * New chat: pick a contact (then one of its numbers) or type a number. A number of an app user
 * opens the chat, any other number the SMS screen.
 */
public class ChatAddActivity extends ManagedActivity implements TextWatcher, AdapterView.OnItemClickListener {

	private EditText search;
	private ChatContactAdapter adapter;
	/**
	 * The cursor the adapter currently holds; it is closed when replaced and in onDestroy.
	 */
	private Cursor cursor;
	/**
	 * The current search text, or null when empty; it is passed to both the query and the adapter.
	 */
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished the activity, no UI is built.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.chat_add);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		((TextView) findViewById(R.id.ivTopBarTitleText)).setText(getString(R.string.contact));

		search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(this);

		ListView list = (ListView) findViewById(R.id.contact_list);
		adapter = new ChatContactAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		loadContacts();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	private void loadContacts() {
		Cursor c = ContactUtils.getInstance().searchContact(this, filter);
		// A null result keeps the previous list instead of clearing it.
		if (c == null) {
			return;
		}
		adapter.setData(c, filter);
		// The old cursor is closed only after the adapter has the new one, so the adapter never
		// holds a closed cursor.
		if (cursor != null) {
			cursor.close();
		}
		cursor = c;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatContactAdapter.ContactPhone contact = adapter.getItem(position);
		if (contact != null) {
			PhonesContactDialogActivity.newInstance(contact.contactUri, contact.displayName, contact.photoUri)
					.show(getSupportFragmentManager(), "phones_contact");
		} else if (position == 0 && filter != null && filter.length() >= 3
				&& PhoneNumberUtils.isGlobalPhoneNumber(filter)) {
			// Reached only from the first row, when the typed text has at least 3 characters and
			// passes PhoneNumberUtils.isGlobalPhoneNumber. For example "0812" qualifies and "08"
			// does not.
			openNumber(filter);
		}
	}

	/**
	 * Opens the chat with the number if it is an app user's, the SMS screen otherwise.
	 */
	private void openNumber(String number) {
		// Keeps digits and plus signs, then drops one leading "+". For example "+1 (555) 010-2030"
		// becomes "15550102030".
		String phone = number.replaceAll("[^0-9+]", "");
		if (phone.startsWith("+")) {
			phone = phone.substring(1);
		}
		String account = null;
		// Takes the first account returned, or null when there is none.
		for (String fullJidAccount : AccountManager.getInstance().getAccounts()) {
			account = fullJidAccount;
			break;
		}
		// The address is the cleaned number at Application.serverChat. Both screens receive the
		// same account and address.
		String bareAddress = phone + "@" + Application.serverChat;
		Intent intent;
		if (ContactUtils.getInstance().isOnnetNumber(phone)) {
			intent = ChatViewActivity.createClearTopIntent(this, account, bareAddress);
		} else {
			intent = SmsViewActivity.createIntent(this, account, bareAddress);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text maps to null, so clearing an already empty box, or typing the same text
		// again, does not reload.
		String newFilter = TextUtils.isEmpty(s) ? null : s.toString();
		if (TextUtils.equals(filter, newFilter)) {
			return;
		}
		filter = newFilter;
		loadContacts();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public static Intent createIntent(Context context) {
		return new ActivityIntentBuilder<>(context, ChatAddActivity.class).build();
	}
}
