/*
 * Reads and writes Android contacts through the ContactsContract provider for the ContactsWrapper
 * contract. It builds URIs, projections and selections, runs them through the ContentResolver, and
 * either returns the cursors to list screens or turns rows into Email, Address, Phone, ContactInfo
 * and CallerInfo objects. Most list queries share PROJECTION_PHONE, so callers read those cursors
 * with the index constants below. Looked-up numbers go through isOnnetNumber, which matches them
 * against the locally stored Prefix table. IM data rows with the app's custom protocol are
 * inserted, matched by SIP lookup and deleted, to tag contacts.
 */
package com.melvolin.esiatalk.utils.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.model.Prefix;
import com.melvolin.esiatalk.utils.Compatibility;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no instance fields of its own, so all state lives in the contacts provider, the Prefix
 * table and PreferencesManager.
 */
public class ContactUtils extends ContactsWrapper {

	
	/**
	 * Written as the IM label by setEsiaTalkContact. The custom-protocol literal used by
	 * setEsiaTalkContact, findCallerInfoForUri and deleteAllIMContactField is a separate string,
	 * and it must stay the same in all three for the rows to be found and deleted.
	 */
	private static final String IM_LABEL = "esiaTalk";
	private static final String THIS_FILE = "ContactsUtils5";
	private final static String TAG = ContactUtils.class.getSimpleName();
	/**
	 * Column positions in PROJECTION_PHONE; for example, FAVORITE = 5 reads the STARRED column at
	 * the end of that array.
	 */
	public static final int CONTACT_ID_INDEX = 0;
	public static final int LOOKUP_KEY = 1;
	public static final int NAME_INDEX = 2;
	public static final int PHOTO_INDEX = 3;
	public static final int SORT_KEY = 4;
	public static final int FAVORITE = 5;

	/**
	 * Always six columns, so the index constants stay valid on every API level. Before Honeycomb,
	 * slot 3 falls back to _ID and slot 4 to DISPLAY_NAME, so PHOTO_INDEX then holds an id rather
	 * than a thumbnail URI.
	 */
	public static final String[] PROJECTION_PHONE = { 
		CommonDataKinds.Phone._ID, 
		CommonDataKinds.Phone.LOOKUP_KEY, 
		Utils.hasHoneycomb() ? CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME, 
                Utils.hasHoneycomb() ? CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI : CommonDataKinds.Phone._ID,
                Utils.hasHoneycomb() ? CommonDataKinds.Phone.SORT_KEY_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.STARRED };

	/**
	 * Sorts by the same column that sits at SORT_KEY in PROJECTION_PHONE, with the same Honeycomb
	 * fallback.
	 */
	private static final String SORT_ORDER = Utils.hasHoneycomb() ? CommonDataKinds.Phone.SORT_KEY_PRIMARY
			: CommonDataKinds.Phone.DISPLAY_NAME;
	
	/**
	 * Adds CALLER_IS_SYNCADAPTER=true only when isSyncOperation is set; otherwise the URI is
	 * returned unchanged.
	 */
	private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
	    if (isSyncOperation) {
	        return uri.buildUpon()
	        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build();
	    }
	    return uri;
	}
	
	public ContactUtils() {
		super();
	}
	
	@Override
	public Bitmap getContactPhoto(Context ctxt, Uri uri, boolean hiRes, Integer defaultResource) {
		// Reads the contact's stored photo stream and decodes it. When that yields no bitmap and a
		// default resource id is given, the resource's bitmap is used instead; with neither, null
		// is returned.
		InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(ctxt.getContentResolver(), uri);
		Bitmap img = BitmapFactory.decodeStream(photoStream);
		if(img == null && defaultResource != null){
        	// The cast requires the default resource to be a bitmap drawable; any other drawable
        	// type throws ClassCastException here.
        	BitmapDrawable drawableBitmap = ((BitmapDrawable) ctxt.getResources().getDrawable(defaultResource));
        	if(drawableBitmap != null){
        		img = drawableBitmap.getBitmap();
        	}
        }
		
		return img;
	}

	@Override
	public List<Email> getEmail(Context context, long contactId) {
		String id = Long.toString(contactId);
		ArrayList<Email> emails = new ArrayList<ContactsWrapper.Email>();
		// The contact id is passed as a bound argument, and every matching Email data row becomes
		// one Email built from its address, type and label.
		Cursor pCur = context.getContentResolver().query(
				CommonDataKinds.Email.CONTENT_URI, 
				null, 
				CommonDataKinds.Email.CONTACT_ID+" = ?", 
				new String[]{ id },
				null);
		while (pCur.moveToNext()) {
			emails.add(new Email(
					pCur.getString(pCur.getColumnIndex(CommonDataKinds.Email.DATA)),
					pCur.getInt(pCur.getColumnIndex(CommonDataKinds.Email.TYPE)),
					pCur.getString(pCur.getColumnIndex(CommonDataKinds.Email.LABEL))));
		}
		pCur.close();
		return emails;
	}

	@Override
	public List<Address> getAddress(Context context, Uri contactUri) {
		
		ArrayList<Address> addresses = new ArrayList<ContactsWrapper.Address>();
		
		// Queries the Data sub-directory of the given contact URI, filtered by
		// ContactAddressQuery's selection, and reads its columns by that query's fixed indexes.
		Uri uri = Uri.withAppendedPath(contactUri, Contacts.Data.CONTENT_DIRECTORY);
	    Cursor c = context.getContentResolver().query(uri, ContactAddressQuery.PROJECTION,
	            ContactAddressQuery.SELECTION, null, null);
	    // moveToFirst guards the empty result, so a contact without addresses yields an empty
	    // list.
	    if (c.moveToFirst()) {
	        do {
	        	Address a = new Address(c.getString(ContactAddressQuery.ADDRESS),c.getString(ContactAddressQuery.LABEL),c.getInt(ContactAddressQuery.TYPE));
	            addresses.add(a);
	        } while (c.moveToNext());
	    }
	    c.close();
	    
		return addresses; 
	}

	@Override
	public List<Phone> getPhoneNumbers(Context ctxt, long contactId, int flag) {
		String id = Long.toString(contactId);
		ArrayList<Phone> phones = new ArrayList<Phone>();
		// Phones are read only when the URI_NBR bit is set in flag; with any other flag the
		// returned list is empty.
		if((URI_NBR & flag) > 0) {
			
			Cursor pCur = ctxt.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
	                null,
	                CommonDataKinds.Phone.CONTACT_ID +" = ?",
	                new String[]{ id },
	                null);
	        while (pCur.moveToNext()) {
	        	// Each row also costs one Prefix-table query, through isOnnetNumber on the same
	        	// number.
	        	phones.add(new Phone(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA)),  
	        			pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.TYPE)),
	        			pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.LABEL)),
	        			isOnnetNumber(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA)))));	
	        }
	        pCur.close();
		}
		
		return phones;
	}
	
	@Override
	public int toggleSetFavorite(Context context, Uri contactUri) {
		int isChecked = 0;
		// Reads the contact through PROJECTION_PHONE so the STARRED flag can be taken at the
		// FAVORITE index.
		Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION_PHONE, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
	        if (cursor.getCount() > 0) {
	            cursor.moveToFirst();
	            isChecked = cursor.getInt(FAVORITE);
	            ContentValues values = new ContentValues(1);
	            // Writes the inverse of the current flag. For example, STARRED 0 is written as 1
	            // and 1 is returned; STARRED 1 is written as 0 and 0 is returned.
	            values.put(ContactsContract.Contacts.STARRED, (isChecked == 0)? 1 : 0);
	            context.getContentResolver().update(contactUri, values, null, null);
	            
	        }
	        return (isChecked == 0)? 1 : 0;
		} catch (Exception e) {
			// failures are ignored and reported as not favorite
		}
		return 0;
	}

	@Override
	public Cursor searchContact(Context ctxt, CharSequence constraint) {
		
		String cons = null;
		if (constraint != null) {
			 cons = constraint.toString();

		    if (usefulAsDigits(cons)) {
		    	String phone = PhoneNumberUtils.convertKeypadLettersToDigits(cons);

		        if (!phone.equals(cons)) {
		        	phone.trim();
		        }
		    }
		}
		
		// A non-empty constraint goes through the provider's name filter URI, URL-encoded as one
		// path segment. A null or empty one lists every contact that passes getQuery.
		if (!TextUtils.isEmpty(cons)) {
		    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, 
		            Uri.encode(cons));

		    return ctxt.getContentResolver().query(uri, PROJECTION_PHONE, getQuery(), null, SORT_ORDER);
		} else {
			return ctxt.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION_PHONE, getQuery(), null, SORT_ORDER);
		
		}
		
	}
    
	@Override
	public Cursor favoriteContact(Context context) {
		Uri queryUri = ContactsContract.Contacts.CONTENT_URI;
		String[] projectionFields = new String[] { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.LOOKUP_KEY, 
				Utils.hasHoneycomb() ? CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME,
				Utils.hasHoneycomb() ? CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI : CommonDataKinds.Phone._ID,
				Utils.hasHoneycomb() ? CommonDataKinds.Phone.SORT_KEY_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME,
				CommonDataKinds.Phone.STARRED };
		
		// Only starred contacts are selected; getQuery's name and phone filter is not applied, so
		// starred contacts without a number are included.
		String selection = CommonDataKinds.Phone.STARRED + "='1'";
		
			
		return context.getContentResolver().query(queryUri, projectionFields, selection, null, SORT_ORDER);
	}
    
	@Override
	public Cursor favoriteContactWithName(Context context, CharSequence constraint) {
		Uri queryUri = ContactsContract.Contacts.CONTENT_URI;
		String[] projectionFields = new String[] { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.LOOKUP_KEY, Utils.hasHoneycomb() ?
                CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME,
                Utils.hasHoneycomb() ? CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI : CommonDataKinds.Phone._ID,
                Utils.hasHoneycomb() ? CommonDataKinds.Phone.SORT_KEY_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME,
                CommonDataKinds.Phone.STARRED };
		
		// The name filter URI is used only for a non-empty constraint; otherwise all contacts are
		// searched under the same selection.
		if (!TextUtils.isEmpty(constraint)) {
			queryUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
		}
		
		StringBuilder builder = new StringBuilder();
		// Same condition as getQuery (non-empty name, has a phone number) plus STARRED=1.
		builder.append(Utils.hasHoneycomb() ? CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME)
				.append("<>''").append(" AND ").append(Contacts.HAS_PHONE_NUMBER)
				.append("=1").append(" AND ").append(CommonDataKinds.Phone.STARRED).append("=1");
		String selection = builder.toString();
		
			
		return context.getContentResolver().query(queryUri, projectionFields, selection, null, SORT_ORDER);
	}

	
	private Cursor wrapCursor(Context ctx, Cursor c) {
		MatrixCursor ownCursor = new MatrixCursor(PROJECTION_PHONE);
		String mdn = PreferencesManager.getString(R.string.account_username_key, "");
		mdn = String.format(ctx.getString(R.string.my_number), mdn);
		ownCursor.addRow(new Object[] { "-1", "0", mdn, 
				PreferencesManager.getString(R.string.user_avatar_img, ""), 
				mdn, "1" });
		
		return new MergeCursor(new Cursor[] { ownCursor, c });
	}

	@Override
	public CharSequence transformToSipUri(Context ctxt, Cursor cursor) {
		return null;
	}

	@Override
	public void bindAutoCompleteView(View view, Context context, Cursor cursor) {
	}

	@Override
	public Cursor getContactsPhones(Context ctxt) {
		// Same listing as searchContact with an empty constraint: contacts with a name and a
		// number, in SORT_ORDER.
		return ctxt.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION_PHONE, getQuery(), null, SORT_ORDER);
	}

	@Override
	public CursorLoader loadContact(Context context, String searchTerm, boolean isFavorite) {
		Uri uri = ContactsQuery.CONTENT_URI;
		Log.d(TAG, "searchTerm "+searchTerm);
        if (searchTerm == null) {
            uri = ContactsQuery.CONTENT_URI;
        } else {
        	// On devices where Compatibility says numbers must not be filtered, any term
        	// containing a digit is cleared. For example, "ann2" becomes "", so the filter URI is
        	// built with an empty segment.
        	if(Compatibility.shouldNotFilterNumber()) {
        		if (searchTerm.matches(".*\\d.*"))
        			searchTerm = "";
        	}
            uri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(searchTerm));
        }
        String selection = getQuery();
        // Favorites are narrowed by appending the STARRED clause to getQuery's selection.
        if (isFavorite) {
        	selection = selection + " AND " +CommonDataKinds.Phone.STARRED + "='1'";
        }
		return new CursorLoader(
				context,
                // Uri
				uri,
                // Projection
				PROJECTION_PHONE,
                // Selection
				selection,
                // Selection args (none)
                null,
                // Sort
                SORT_ORDER);
	}

	@Override
	public Cursor getEsiaTalkContact(Context ctxt) {
        // Only the first account of the app's sync account type is used. Without such an account,
        // the method returns an empty cursor at the end.
        Account[] accounts = AccountManager.get(ctxt).getAccountsByType("com.melvolin.esiatalk.contact.sync");
        if (accounts.length > 0) {
            List< String > ids = new ArrayList< String >();
            final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, accounts[0].name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accounts[0].type)
                    .build();
            // Collects the raw contact ids of that account whose SYNC2 column is 1; the finally
            // block closes the cursor even if reading fails.
            final Cursor idCursor = ctxt.getContentResolver().query(rawContactUri, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=1", null, null);
            try {
                while (idCursor.moveToNext()) {
                    ids.add(idCursor.getString(idCursor.getColumnIndex(RawContacts._ID)));
                }
            } finally {
                idCursor.close();
            }
            // Builds one bound placeholder per id. For example, three ids give "?,?,?" for the IN
            // clause.
            String idSql = "?";
            for(int j=1; j< ids.size(); j++) {
    			idSql = idSql + ",?";
    		}
            String whereSQL = Data.RAW_CONTACT_ID+" IN ("+idSql+") AND " + Data.DATA4 + "=1";
            String[] whereArgs = ids.toArray(new String[ids.size()]);
            Cursor cursor = ctxt.getContentResolver().query(Data.CONTENT_URI, 
                    PROJECTION_PHONE, 
                    whereSQL, whereArgs, 
                    SORT_ORDER);
            List<MatrixCursor> matrixCursorList = new ArrayList<MatrixCursor>();
            try {
                // Rows come in SORT_ORDER, and only consecutive rows with the same name are
                // collapsed. For example, names A, A, B give two rows, A and B.
                String previousName = "";
                while(cursor.moveToNext()) {
                    String name = cursor.getString(NAME_INDEX);
                    if(!previousName.equals(name)) {
                        // Each kept row is copied into its own one-row MatrixCursor with the
                        // PROJECTION_PHONE layout, so the merged result reads like the other list
                        // cursors.
                        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION_PHONE);
                        matrixCursor.addRow(new Object[] { cursor.getString(CONTACT_ID_INDEX),
                                                            cursor.getString(LOOKUP_KEY), 
                                cursor.getString(NAME_INDEX), 
                                cursor.getString(PHOTO_INDEX), 
                                cursor.getString(SORT_KEY), 
                                cursor.getString(FAVORITE) });
                        matrixCursorList.add(matrixCursor);
                        previousName = name;
                    }
                }
                // When no row was kept, or an exception was caught, control falls through to the
                // empty cursor below.
                if(matrixCursorList.size() > 0) {
                    return new MergeCursor(matrixCursorList.toArray(new Cursor[matrixCursorList.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        // An empty MergeCursor with the same columns lets callers bind it without null checks.
        return new MergeCursor(new Cursor[] { new MatrixCursor(PROJECTION_PHONE) });
	}
	
	@Override
	public void setEsiaTalkContact(Context ctxt, String uid, String user) {
        ContentValues contentValues = new ContentValues();
        // The uid must be a numeric raw contact id; a non-numeric value throws
        // NumberFormatException here, before the try block.
        contentValues.put(Data.RAW_CONTACT_ID, Integer.parseInt(uid));
        contentValues.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        // Marks the row as a custom-protocol IM entry whose data is the user string.
        // findCallerInfoForUri matches on it, and removeIMContactField and deleteAllIMContactField
        // delete it.
        contentValues.put(Im.TYPE, Im.TYPE_CUSTOM);
        contentValues.put(Im.LABEL, IM_LABEL);
        contentValues.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
        contentValues.put(Im.CUSTOM_PROTOCOL, "esiaTalk");
        contentValues.put(Im.DATA, user);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(contentValues).build());
        try {
            // The single insert runs as a batch; a failure is only logged, so the caller is not
            // told whether the row exists.
            ctxt.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.d(TAG, "Can't update Contact's IM field.");
        }
		
	}

	@Override
	public int getContactIndexableColumnIndex(Cursor c) {
		// Returns -1 when the cursor has no DISPLAY_NAME column.
		return c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	}

	@Override
	public Intent getAddContactIntent(Context c, String displayName, String phoneNumber) {
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
        // Intent.setType clears the data URI set in the constructor, so the intent carries only
        // the contact item type and the optional extras.
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Name and phone extras are added only when non-empty, so the editor opens blank for
        // missing values.
        if (!TextUtils.isEmpty(displayName)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }

        return intent;

	}

	@Override
	public boolean isOnnetNumber(String phoneNumber) {
		
		boolean onnet = false;
		
		// The number is first normalized by SipUri.generateMSISDN, and the length check below
		// measures that normalized form.
		String msisdn = SipUri.generateMSISDN(phoneNumber);
		
		/* query database to check if prefix matched */
		Prefix prefix = new Select().from(Prefix.class).where("? LIKE prefix || '%'", String.valueOf(msisdn)).orderBy("LENGTH(prefix) DESC").executeSingle();
		
		if(prefix != null) {
			
			int numberLength = msisdn.length();
			/* check if number length is valid */
			
			Log.d(TAG,"prefix "+prefix.prefix+" min_length "+prefix.min_length+" max_length "+prefix.max_length+" msisdn "+msisdn+" number length "+numberLength);
			
			// Both bounds are inclusive. For example, with min_length 10 and max_length 12,
			// lengths 10, 11 and 12 are on-net, and 9 or 13 are not.
			if(prefix.min_length <= numberLength && numberLength <= prefix.max_length) {
				onnet = true;
			}
		}
		return onnet;
	}

	@Override
	public Intent getViewContactIntent(Long contactId) {
		return null;
	}

	@Override
	public Cursor getContactsByGroup(Context ctxt, String groupName) {
		return null;
	}

	@Override
	public ContactsWrapper.ContactInfo getContactInfo(Context context, Uri contactUri) {
		// Only the first matching row is read. If none is found, or reading fails, the returned
		// ContactInfo keeps its defaults.
		final Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION_PHONE, null, null, null);
		ContactsWrapper.ContactInfo ci = new ContactsWrapper.ContactInfo();
		try {
	        if (cursor != null && cursor.getCount() > 0) {
	            cursor.moveToFirst();
	            ci.displayName = cursor.getString(NAME_INDEX);
	            ci.contactId = cursor.getLong(CONTACT_ID_INDEX);
	            ci.callerInfo.contactContentUri = contactUri;
	            ci.callerInfo.photoUrl = cursor.getString(PHOTO_INDEX);
	            ci.callerInfo.contactExists = true;
	            ci.callerInfo.name = ci.displayName;
                ci.favorite = cursor.getInt(FAVORITE);
	        }
		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception while retrieving cursor infos", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		
		
		return ci;
	}

	@Override
	public int getPresenceIconResourceId(int presence) {
		return 0;
	}

	@Override
	public Cursor getGroups(Context context) {
		return null;
	}	

	@Override
	public CallerInfo findCallerInfo(Context ctxt, String number) {
		// A null number becomes "", so the encoding and the startsWith checks below do not throw.
		if (number == null) {
			number = "";
		}
		
		
        Uri searchUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection;
        // Photo columns are requested only from API 11 on; the code below checks which keys exist,
        // so both projections share one path.
        if(Compatibility.isCompatible(11)){
             projection = new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.TYPE,
                    PhoneLookup.LABEL,
                    PhoneLookup.NUMBER,
                    PhoneLookup.PHOTO_ID,
                    PhoneLookup.LOOKUP_KEY,
                    PhoneLookup.CUSTOM_RINGTONE,
                    PhoneLookup.PHOTO_URI,
                    PhoneLookup.PHOTO_THUMBNAIL_URI
            };
        } else {
             projection = new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.TYPE,
                    PhoneLookup.LABEL,
                    PhoneLookup.NUMBER,
                    PhoneLookup.CUSTOM_RINGTONE,
                    PhoneLookup.LOOKUP_KEY
            };
        }
        
        
        CallerInfo callerInfo = new CallerInfo();
		Cursor cursor = ctxt.getContentResolver().query(searchUri,
                projection, null, null, null);
		
		
        try {
       		// The retry runs only when the first lookup returned an empty cursor, not when it
       		// returned null.
       		if(cursor != null && cursor.getCount() == 0) {
	        	/* build option of querying phone's contact with converted phone number (if possible) */
	            String tmp = number;
	            // Rewrites an international form to a local one with a leading 0. For example,
	            // "+62811" and "62811" both become "0811".
	            if(number.startsWith("+62")) {
	            	tmp = "0"+number.substring(3);
	            } else if(number.startsWith("62")) {
	            	tmp = "0"+number.substring(2);
	            }
        		LogManager.d(TAG, "number: "+tmp);

	        	searchUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tmp));
	        	cursor = ctxt.getContentResolver().query(searchUri,
	                    projection, null, null, null);
        	}
	        if (cursor != null && cursor.getCount() > 0) {
	            
	            cursor.moveToFirst();
	            
	            ContentValues cv = new ContentValues();
	            // Copies the row into ContentValues, so containsKey can tell which projection
	            // columns exist before they are read.
	            DatabaseUtils.cursorRowToContentValues(cursor, cv);
	            callerInfo.contactExists = true;
	            if(cv.containsKey(PhoneLookup.DISPLAY_NAME)) {
	            	callerInfo.name = cv.getAsString(PhoneLookup.DISPLAY_NAME);
	            }
	            	            	            
	            callerInfo.phoneNumber = cv.getAsString(PhoneLookup.NUMBER);
	             // Get data
	            if(cv.containsKey(PhoneLookup.TYPE) && cv.containsKey(PhoneLookup.LABEL)) {
	            	callerInfo.numberType = cv.getAsInteger(PhoneLookup.TYPE);
	            	callerInfo.numberLabel = cv.getAsString(PhoneLookup.LABEL);
	            	// Turns the stored type and label into a readable label, such as the label for
	            	// a mobile number or the custom label text.
	            	callerInfo.phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                                                                                       ctxt.getResources(),
                                                                                                       callerInfo.numberType,
                                                                                                       callerInfo.numberLabel);
	            }
	            if(cv.containsKey(PhoneLookup._ID)) {
	                callerInfo.personId = cv.getAsLong(PhoneLookup._ID);
	                callerInfo.contactContentUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, callerInfo.personId);
	            }
	            if(cv.containsKey(PhoneLookup.CUSTOM_RINGTONE)) {
	            	String cRt = cv.getAsString(PhoneLookup.CUSTOM_RINGTONE);
	            	if(!TextUtils.isEmpty(cRt)) {
	            		callerInfo.contactRingtoneUri = Uri.parse(cRt);
	            	}
	            }
	            if(cv.containsKey(PhoneLookup.PHOTO_ID)  && cv.getAsLong(PhoneLookup.PHOTO_ID) != null) {
	            	callerInfo.photoId = cv.getAsLong(PhoneLookup.PHOTO_ID);
	            }
                if(cv.containsKey(PhoneLookup.PHOTO_URI)) {
                	String cPu = cv.getAsString(PhoneLookup.PHOTO_URI);
	            	if(!TextUtils.isEmpty(cPu)) {
	            		callerInfo.photoUri = Uri.parse(cPu);
	            	}
                }
                if(cv.containsKey(PhoneLookup.PHOTO_THUMBNAIL_URI)){
                	String cPu = cv.getAsString(PhoneLookup.PHOTO_THUMBNAIL_URI);
	            	if(!TextUtils.isEmpty(cPu)) {
	            		callerInfo.photoUrl = cPu;
	            	}
                }

                // An empty display name is stored as null so callers can fall back to the number.
                if(callerInfo.name != null && callerInfo.name.length() == 0) {
                    callerInfo.name = null;
                }
	        }
	        
        } catch (Exception e) {
			Log.e(THIS_FILE, "Exception while retrieving cursor infos", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With no match, or no number in the row, the number that was searched for is kept.
        // isOnnetNumber then checks whichever number ends up here.
        if(TextUtils.isEmpty(callerInfo.phoneNumber) || callerInfo.phoneNumber == null) {
        	callerInfo.phoneNumber = number;
        	Log.i(THIS_FILE, "fill in the original number value we used to query with " + callerInfo.phoneNumber);
        }

		callerInfo.onnet = isOnnetNumber(callerInfo.phoneNumber);
		

		return callerInfo;
	}

	@Override
	public CallerInfo findCallerInfoForUri(Context ctxt, String sipUri) {
        CallerInfo callerInfo = new CallerInfo();
        String[] projection;
        if(Compatibility.isCompatible(11)){
             projection = new String[] {
                    Data._ID,
                    Data.CONTACT_ID,
                    Data.DATA1,
                    Data.DISPLAY_NAME_PRIMARY,
                    Data.PHOTO_ID,
                    Data.CUSTOM_RINGTONE,
                    Data.LOOKUP_KEY,
                    Data.PHOTO_URI,
                    Data.PHOTO_THUMBNAIL_URI
            };
        } else {
             projection = new String[] {
                    Data._ID,
                    Data.CONTACT_ID,
                    Data.DATA1,
                    Data.DISPLAY_NAME_PRIMARY,
                    Data.PHOTO_ID,
                    Data.CUSTOM_RINGTONE,
                    Data.LOOKUP_KEY
            };
        }
        Uri uri = Data.CONTENT_URI;
        // Matches IM rows with the custom protocol 'sip' or 'esiaTalk', as setEsiaTalkContact
        // writes it. The string comparison is exact.
        String whereSipUriClause = "(" + Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'  AND " +
                CommonDataKinds.Im.PROTOCOL + "=" + CommonDataKinds.Im.PROTOCOL_CUSTOM + " AND " +
                CommonDataKinds.Im.CUSTOM_PROTOCOL + "='sip'" +")";
		whereSipUriClause += " OR (" + Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'  AND " +
                CommonDataKinds.Im.PROTOCOL + "=" + CommonDataKinds.Im.PROTOCOL_CUSTOM + " AND " +
                CommonDataKinds.Im.CUSTOM_PROTOCOL + "='esiaTalk'" +")";
        if (Compatibility.isCompatible(9)) {
            whereSipUriClause += " OR " + Data.MIMETYPE + "='" + CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
        }

        // Requires a non-null display name and an exact DATA1 match on the given address, bound as
        // an argument. When several rows match, the first by display name is used.
        String query = Data.DISPLAY_NAME_PRIMARY + " IS NOT NULL  AND ("  + whereSipUriClause + ") AND " + Data.DATA1 + "=?";
        Cursor cursor = ctxt.getContentResolver().query(uri, projection, query, new String[] { String.valueOf(sipUri) }, Data.DISPLAY_NAME + " ASC");
        
        
        try {
	        if (cursor != null && cursor.getCount() > 0) {
	            
	            cursor.moveToFirst();
	            
	            ContentValues cv = new ContentValues();
	            DatabaseUtils.cursorRowToContentValues(cursor, cv);
	            callerInfo.contactExists = true;
	            if(cv.containsKey(Data.DISPLAY_NAME)) {
	            	callerInfo.name = cv.getAsString(Data.DISPLAY_NAME);
	            }
	            	            	            
	            // The number and both labels are set from the query rather than the row, since the
	            // match was made on DATA1.
	            callerInfo.phoneNumber = sipUri;
                callerInfo.numberLabel = "sip";
                callerInfo.phoneLabel = "sip";
	             // Get data
	            if(cv.containsKey(Data.CONTACT_ID)) {
	                callerInfo.personId = cv.getAsLong(Data.CONTACT_ID);
	                callerInfo.contactContentUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, callerInfo.personId);
	            }
	            if(cv.containsKey(Data.CUSTOM_RINGTONE)) {
	            	String cRt = cv.getAsString(Data.CUSTOM_RINGTONE);
	            	if(!TextUtils.isEmpty(cRt)) {
	            		callerInfo.contactRingtoneUri = Uri.parse(cRt);
	            	}
	            }
	            if(cv.containsKey(Data.PHOTO_ID)  && cv.getAsLong(Data.PHOTO_ID) != null) {
	            	callerInfo.photoId = cv.getAsLong(Data.PHOTO_ID);
	            }
                if(cv.containsKey(Data.PHOTO_URI)) {
                	String cPu = cv.getAsString(Data.PHOTO_URI);
	            	if(!TextUtils.isEmpty(cPu)) {
	            		callerInfo.photoUri = Uri.parse(cPu);
	            	}
                }
                if(cv.containsKey(Data.PHOTO_THUMBNAIL_URI)){
                	String cPu = cv.getAsString(Data.PHOTO_THUMBNAIL_URI);
	            	if(!TextUtils.isEmpty(cPu)) {
	            		callerInfo.photoUrl = cPu;
	            	}
                }

                if(callerInfo.name != null && callerInfo.name.length() == 0) {
                    callerInfo.name = null;
                }
	        }
	        
        } catch (Exception e) {
			Log.e(THIS_FILE, "Exception while retrieving cursor infos", e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        

		return callerInfo;
	}
	
	@Override
	public CallerInfo findSelfInfo(Context ctxt) {
		CallerInfo callerInfo = new CallerInfo();
		
		return callerInfo;
	}
	
	private int indexOfSearchQuery(String searchTerm, String displayName) {
        return (!TextUtils.isEmpty(searchTerm) ? displayName.toLowerCase(Locale.getDefault()).
                indexOf(searchTerm.toLowerCase(Locale.getDefault())) : -1);
    }
	
	/**
	 * Shared selection for the contact lists: a non-empty display name, with the same Honeycomb
	 * fallback as PROJECTION_PHONE, and at least one phone number.
	 */
	private String getQuery() {
		StringBuilder builder = new StringBuilder();
		builder.append(Utils.hasHoneycomb() ? CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY : CommonDataKinds.Phone.DISPLAY_NAME)
				.append("<>''").append(" AND ").append(Contacts.HAS_PHONE_NUMBER)
				.append("=1");

		return builder.toString();
	}

	@Override
	public void syncContact(Context context, Uri contacturi) {
		Cursor cursor = context.getContentResolver().query(contacturi, new String[] {RawContacts._ID}, null, null, null);
		try {
			if(cursor.moveToFirst()) {
				String rawContactId = cursor.getString(0);
				Log.d(TAG, "rawContactId "+rawContactId);
				ArrayList <ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ContentValues contentValues = new ContentValues();
				contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
				contentValues.put(Data.MIMETYPE,CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				contentValues.put(CommonDataKinds.Phone.NUMBER,"12345");
				contentValues.put(CommonDataKinds.Phone.TYPE,CommonDataKinds.Phone.TYPE_HOME);
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(contentValues).build());
				ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				Log.d(TAG, "Result "+results.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}
    /**
     * Deletes IM data rows of one raw contact whose data equals the given account. The protocol is
     * not checked, so any IM row with that value under that raw contact goes. Failures are only
     * logged.
     */
    public void removeIMContactField(ContentResolver contentResolver, String uid, String account) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                Data.RAW_CONTACT_ID+ "=? and " +Data.MIMETYPE+"=? and " + Im.DATA +" = ?",
                new String[] { String.valueOf(uid), Im.CONTENT_ITEM_TYPE, account })
                .build());
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.d(TAG, "Can't delete Contact's IM field.");
        }
    }

    /**
     * Deletes IM rows carrying the app's custom-protocol string across every contact at once. The
     * string match is exact, and failures are only logged.
     */
    public void deleteAllIMContactField(ContentResolver contentResolver){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(Data.MIMETYPE+"= ? and "+Im.CUSTOM_PROTOCOL + "= ?",
                        new String[]{ Im.CONTENT_ITEM_TYPE, "esiaTalk"}).build());
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.d(TAG, "An exception occurred when deleting all IM field of Contact.");
        }
    }
}
