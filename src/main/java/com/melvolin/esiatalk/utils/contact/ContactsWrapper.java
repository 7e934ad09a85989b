/*
 * Abstract contact-access layer whose single shared instance is a ContactUtils created on the
 * first getInstance call. Callers go through getInstance and the abstract queries, which return
 * cursors, loaders, intents, caller info or the small value holders declared at the bottom. Phone,
 * Email and Address have final fields set once in their constructors, while ContactInfo's fields
 * are public and writable. usefulAsDigits is the one piece of logic shared with subclasses.
 */
package com.melvolin.esiatalk.utils.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.view.View;

import com.melvolin.esiatalk.model.CallerInfo;

import java.util.List;

public abstract class ContactsWrapper {

	/**
	 * Created lazily and kept for the life of the process; every later call returns the same
	 * object.
	 */
	private static ContactsWrapper instance;

	public static final int URI_NBR = 1;
	/**
	 * 0xFF sets all eight low bits and so includes URI_NBR's bit.
	 */
	public static final int URI_ALLS = 0xFF;

	public static ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactUtils();
		}
		return instance;
	}

	/**
	 * Protected, so instances come only from subclasses; getInstance is the usual entry point.
	 */
	protected ContactsWrapper() {
	}

	public abstract Bitmap getContactPhoto(Context ctxt, Uri uri, boolean hiRes, Integer defaultResource);

	public abstract List<Email> getEmail(Context context, long contactId);

	public abstract List<Address> getAddress(Context context, Uri contactUri);

	public abstract List<Phone> getPhoneNumbers(Context ctxt, long contactId, int flag);

	public abstract int toggleSetFavorite(Context context, Uri contactUri);

	public abstract Cursor searchContact(Context ctxt, CharSequence constraint);

	public abstract Cursor favoriteContact(Context context);

	public abstract Cursor favoriteContactWithName(Context context, CharSequence constraint);

	public abstract CharSequence transformToSipUri(Context ctxt, Cursor cursor);

	public abstract void bindAutoCompleteView(View view, Context context, Cursor cursor);

	public abstract Cursor getContactsPhones(Context ctxt);

	public abstract CursorLoader loadContact(Context context, String searchTerm, boolean isFavorite);

	public abstract Cursor getEsiaTalkContact(Context ctxt);

	public abstract void setEsiaTalkContact(Context ctxt, String uid, String user);

	public abstract int getContactIndexableColumnIndex(Cursor c);

	public abstract Intent getAddContactIntent(Context c, String displayName, String phoneNumber);

	public abstract boolean isOnnetNumber(String phoneNumber);

	public abstract Intent getViewContactIntent(Long contactId);

	public abstract Cursor getContactsByGroup(Context ctxt, String groupName);

	public abstract ContactInfo getContactInfo(Context context, Uri contactUri);

	public abstract int getPresenceIconResourceId(int presence);

	public abstract Cursor getGroups(Context context);

	public abstract CallerInfo findCallerInfo(Context ctxt, String number);

	public abstract CallerInfo findCallerInfoForUri(Context ctxt, String sipUri);

	public abstract CallerInfo findSelfInfo(Context ctxt);

	public abstract void syncContact(Context context, Uri contacturi);

	/**
	 * True when the text could be a number typed on a keypad: digits, dial symbols and letters.
	 */
	protected boolean usefulAsDigits(CharSequence cons) {
		// Empty text passes, since the loop never reaches the false return.
		int len = cons.length();
		for (int i = 0; i < len; i++) {
			char c = cons.charAt(i);
			// Only ASCII characters count, so a digit from another script fails.
			if ((c >= '0') && (c <= '9')) {
				continue;
			}
			// Separators and dialer symbols pass: "+62 (812) 345-6" is accepted, while "a_b" fails
			// on the underscore.
			if ((c == ' ') || (c == '-') || (c == '(') || (c == ')') || (c == '.') || (c == '+')
					|| (c == '#') || (c == '*')) {
				continue;
			}
			// Letters of either case pass, so "CALL" is accepted as well as "1234".
			if ((c >= 'A') && (c <= 'Z')) {
				continue;
			}
			if ((c >= 'a') && (c <= 'z')) {
				continue;
			}
			return false;
		}
		return true;
	}

	public static class ContactInfo {
		public String displayName;
		public long contactId;
		public int favorite;
		/**
		 * Starts as a new empty CallerInfo rather than null, so code filling a ContactInfo can set
		 * its fields directly.
		 */
		public CallerInfo callerInfo = new CallerInfo();
	}

	/**
	 * Read-only holder of one phone number; onnet is fixed at construction like the other fields.
	 */
	public static class Phone {
		private final String number;
		private final String type;
		private final String label;
		private final boolean onnet;

		public Phone(String number, String type, String label, boolean onnet) {
			this.number = number;
			this.type = type;
			this.label = label;
			this.onnet = onnet;
		}

		public String getNumber() {
			return number;
		}

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		public boolean isOnnet() {
			return onnet;
		}
	}

	/**
	 * Read-only holder; here the type is an int, while Phone's type is a String.
	 */
	public static class Email {
		private final String email;
		private final int type;
		private final String label;

		public Email(String email, int type, String label) {
			this.email = email;
			this.type = type;
			this.label = label;
		}

		public String getEmail() {
			return email;
		}

		public int getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Read-only holder; unlike Email, the label comes before the type in the constructor.
	 */
	public static class Address {
		private final String formattedAddress;
		private final String label;
		private final int type;

		public Address(String formattedAddress, String label, int type) {
			this.formattedAddress = formattedAddress;
			this.label = label;
			this.type = type;
		}

		public String getFormattedAddress() {
			return formattedAddress;
		}

		public String getLabel() {
			return label;
		}

		public int getType() {
			return type;
		}
	}
}
