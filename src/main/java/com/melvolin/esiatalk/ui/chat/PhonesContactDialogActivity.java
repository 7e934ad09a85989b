/*
 * Dialog that shows a contact's name, photo and phone numbers, and opens a chat or SMS screen for
 * the tapped number. newInstance packs the contact URI, name and photo into arguments; onCreate
 * reads them back and resolves the URI; onViewCreated loads the numbers, picks the account and
 * starts the photo load. Each row's click listener, set in the adapter, builds an address from the
 * number plus Application.serverChat, starts the chat screen for on-net numbers or the SMS screen
 * otherwise, then dismisses the dialog.
 */
package com.melvolin.esiatalk.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.ui.contact.ContactDetailActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper.ContactInfo;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper.Phone;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhonesContactDialogActivity extends DialogFragment implements AdapterView.OnItemClickListener {
	private final static String TAG = PhonesContactDialogActivity.class.getSimpleName();

	private ListView phonesList;

	private String nameContact;
	private String contactPhoto;

	private ImageLoader imageLoader;

	private Uri contactUri;
	/**
	 * First account from AccountManager, set in onViewCreated and used by openChat and openSMS; it
	 * stays null if there are no accounts.
	 */
	private String fullJidAccount = null;

	/**
	 * The argument keys written here are the ones onCreate reads back.
	 */
	static PhonesContactDialogActivity newInstance(Uri contactUri, String nameContact, String photoContact) {
		PhonesContactDialogActivity f = new PhonesContactDialogActivity();

		// Supply the contact as arguments.
		Bundle args = new Bundle();
		args.putParcelable("contactUri", contactUri);
		args.putString("contactName", nameContact);
		args.putString("contactPhoto", photoContact);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		Uri passContactUri = getArguments().getParcelable("contactUri");
		if (passContactUri == null) {
			getDialog().dismiss();
		}

		nameContact = getArguments().getString("contactName");
		contactPhoto = getArguments().getString("contactPhoto");

		// From Honeycomb on, the passed URI is used as-is; earlier versions resolve it with
		// lookupContact to a contact URI.
		if (Utils.hasHoneycomb()) {
			// Contact URI from Honeycomb and later is the lookup URI
			contactUri = passContactUri;
		} else {
			contactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), passContactUri);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.phones_contact, container, false);

		phonesList = (ListView) v.findViewById(R.id.phones_list);
		phonesList.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ContactInfo contactInfo = ContactUtils.getInstance().getContactInfo(getActivity(), contactUri);

		List<Phone> phoneList = new ArrayList<Phone>();
		// All numbers for the contact's id are fetched before duplicates are dropped.
		List<Phone> allPhones = ContactUtils.getInstance().getPhoneNumbers(getActivity(), contactInfo.contactId, ContactsWrapper.URI_ALLS);

		//remove duplicate phone number
		String number = "";
		// Each number is compared only with the last one kept, so only consecutive duplicates are
		// dropped: [A, A, B, A] becomes [A, B, A].
		for (Phone phone : allPhones)
			if (!TextUtils.equals(number, phone.getNumber())) {
				phoneList.add(phone);
				number = phone.getNumber();
			}

		phonesList.setAdapter(new PhoneAdapter(getActivity(), phoneList));

		//set contact name
		TextView name = (TextView) view.findViewById(R.id.name_contact);
		name.setText(nameContact);

		// Takes the first account and stops.
		Collection<String> accountList = AccountManager.getInstance().getAccounts();
		for (String account : accountList) {
			fullJidAccount = account;
			break;
		}

		// Loader for the contact photo thumbnail
		imageLoader = new ImageLoader(getActivity(), 50) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// Receives the data passed to ImageLoader.loadImage().
				return Utils.loadContactPhotoThumbnail(PhonesContactDialogActivity.this.getActivity(), (String) data, getImageSize());
			}
		};

		CircularQuickContactBadge avatar = (CircularQuickContactBadge) view.findViewById(R.id.avatar);

		// Set placeholder image
		imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);

		// Add a cache to the image loader
		imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

		// Load the image
		imageLoader.loadImage(contactPhoto, avatar);

	}

	/**
	 * Left empty because taps are handled by the click listener each row's container gets in
	 * getView.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {


	}

	/**
	 * Backed directly by the given list; item ids are the positions.
	 */
	public class PhoneAdapter extends ArrayAdapter<Phone> {

		List<Phone> phones;

		public PhoneAdapter(Context context, List<Phone> phones) {
			super(context, R.layout.phones_contact_item, R.id.phone_number, phones);

			this.phones = phones;
		}

		@Override
		public int getCount() {
			return phones.size();
		}

		@Override
		public Phone getItem(int i) {
			return phones.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Rows are recycled, so the holder is created once per inflated view and read back
			// from its tag afterwards.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.phones_contact_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);

			} else
				viewHolder = (ViewHolder) convertView.getTag();

			final Phone phone = getItem(position);

			viewHolder.text.setText(phone.getNumber());

			// The listener is set again on every bind, so a recycled row always acts on its
			// current number; on-net numbers get the chat icon and open a chat, others get the SMS
			// icon and open an SMS screen.
			if (phone.isOnnet()) {
				viewHolder.contactType.setImageResource(R.drawable.chat_icon);
				viewHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openChat(phone.getNumber());

					}
				});

			} else {
				viewHolder.contactType.setImageResource(R.drawable.sms_icon);
				viewHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSMS(phone.getNumber());
					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Caches the row's child views so getView does not look them up on every bind.
	 */
	static class ViewHolder {
		public ImageView contactType;
		public TextView text;
		public View container;

		public ViewHolder(View view) {

			container = view.findViewById(R.id.phone_container);
			text = (TextView) view.findViewById(R.id.phone_number);
			contactType = (ImageView) view.findViewById(R.id.contact_type);
		}

	}

	private void openChat(String phone) {
		// The address is the number plus "@" and Application.serverChat, e.g. "62812" becomes
		// "62812@" followed by the server name.
		String bareAddress = phone + "@" + Application.serverChat;

		Intent intent = ChatViewActivity.createClearTopIntent(getActivity(), fullJidAccount, bareAddress);
		intent.putExtra("displayName", nameContact);
		intent.putExtra("photoUri", contactPhoto);
		// setFlags replaces any flags the intent already had, leaving only CLEAR_TOP.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		// The dialog is dismissed after the screen is started, so it is gone when the user comes
		// back.
		getDialog().dismiss();

	}

	private void openSMS(String phone) {
		String bareAddress = phone + "@" + Application.serverChat;

		LogManager.d(TAG, "sendSMS " + bareAddress);
		// Uses the same address format as openChat but opens the SMS screen.
		Intent intent = SmsViewActivity.createIntent(getActivity(), fullJidAccount, bareAddress);
		intent.putExtra("displayName", nameContact);
		intent.putExtra("photoUri", contactPhoto);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		getDialog().dismiss();
	}

	/**
	 * This dialog can't be started as an activity, so the intent opens the contact's detail
	 * screen, which lists the same numbers with their chat and SMS buttons.
	 */
	public static Intent createIntent(Context context, Uri uri, String nameContact, String photoContact) {
		// The extra keys match the argument keys used by newInstance.
		Intent intent = new Intent(context, ContactDetailActivity.class);
		intent.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, uri);
		intent.putExtra("contactName", nameContact);
		intent.putExtra("contactPhoto", photoContact);

		return intent;
	}
}
