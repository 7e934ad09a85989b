/*
 * Mirrors the device's contacts into raw contacts of a sync account, giving each phone number a
 * call row and either a chat or an SMS data row. performSync first deletes the account's flagged
 * raw contacts and collects contact info keyed by display name. It then updates the raw contacts
 * still present whose SYNC1 matches a collected name, and inserts the remaining contacts, each as
 * one batch. The content resolver and the cancel flag are static state shared by performSync and
 * its helpers, so performSync must assign the resolver before any helper runs. cancelSync only
 * stops the update and insert loops between contacts.
 */
package com.melvolin.esiatalk.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.provider.MediaStore;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.adapter.SyncAdapterImpl;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsSyncAdapterService extends Service {

    private static final String TAG = "ContactsSyncAdapterService";

    /**
     * Custom MIME types for the data rows written below. DATA1 holds the "+"-prefixed MSISDN,
     * DATA3 a display label, and DATA4 "1" for an on-net number or "0" otherwise.
     */
    public static final String MIMETYPE_CALL = "vnd.android.cursor.item/vnd.com.melvolin.esiatalk.call";
    public static final String MIMETYPE_SMS = "vnd.android.cursor.item/vnd.com.melvolin.esiatalk.sms";
    public static final String MIMETYPE_CHAT = "vnd.android.cursor.item/vnd.com.melvolin.esiatalk.chat";

    /**
     * Created lazily by getSyncAdapter and kept static, so every bind returns the binder of the
     * same adapter object.
     */
    private static SyncAdapterImpl sSyncAdapter = null;
    /**
     * Assigned at the start of each performSync. The helpers read it, so calling them before any
     * sync has run would dereference null.
     */
    private static ContentResolver mContentResolver = null;

    /**
     * Read only between contacts, so a cancel still lets the batch for the current contact be
     * applied.
     */
    private static boolean syncOff = false;

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private SyncAdapterImpl getSyncAdapter() {
        if (sSyncAdapter == null)
            sSyncAdapter = new SyncAdapterImpl(this);
        return sSyncAdapter;
    }

    /**
     * The flag is cleared when the next performSync starts, so a cancel issued before a sync
     * begins has no effect on that sync.
     */
    public static void cancelSync() {
        Log.d(TAG, "cancleSync");
        syncOff = true;
    }

    public static void performSync(Context context, Account account, Bundle extras, String authority,
                                   ContentProviderClient provider,
                                   SyncResult syncResult) throws OperationCanceledException {
        // Cleared first so that a cancel left over from an earlier run does not stop this one.
        syncOff = false;
        mContentResolver = context.getContentResolver();
        HashMap<String, ContactsWrapper.ContactInfo> rawContacts = new HashMap<String, ContactsWrapper.ContactInfo>();
        Log.i(TAG, "performSync: " + account.toString());
        // Runs before the lookups below, so only raw contacts that survive this delete can be
        // matched for update.
        deleteRawContact();
        Cursor phones = ContactUtils.getInstance().getContactsPhones(context);
        try {
            while (phones.moveToNext()) {
                ContactsWrapper.ContactInfo info = ContactUtils.getInstance().getContactInfo(context,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phones.getLong(ContactUtils.CONTACT_ID_INDEX)));
                // Keyed by display name: a contact reached through several phone rows is stored
                // once, and two contacts with the same name collapse to one entry, with the later
                // row winning.
                rawContacts.put(info.displayName, info);
            }
        } finally {
            phones.close();
        }
        // A raw contact that the delete left (SYNC1 holds its contact's name) is updated, the others are inserted
        Cursor raws = mContentResolver.query(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build(),
                new String[]{RawContacts._ID, RawContacts.SYNC1}, null, null, null);
        try {
            // Cancel is checked before each raw contact row.
            while (!syncOff && raws.moveToNext()) {
                // remove takes the matched entry out of the map, so whatever is still in it after
                // this loop gets inserted below. A raw contact whose SYNC1 matches no collected
                // name is left untouched.
                ContactsWrapper.ContactInfo info = rawContacts.remove(raws.getString(1));
                if (info != null)
                    updateContact(context, account, info, raws.getLong(0));
            }
        } finally {
            raws.close();
        }
        // Example: if the names A, B and C were collected and only B matched a raw contact, A and
        // C are inserted here.
        for (ContactsWrapper.ContactInfo info : rawContacts.values()) {
            if (syncOff)
                break;
            insertContact(context, account, info);
        }
    }

    /**
     * Builds one list of operations that inserts a raw contact and all its data rows, and applies
     * it with a single applyBatch call. The data rows point to the new raw contact through a back
     * reference to its position in the batch.
     */
    private static void insertContact(Context context, Account account, ContactsWrapper.ContactInfo rawContact) {
        Log.i(TAG, "Adding contact: " + rawContact.displayName);
        List<ContactsWrapper.Phone> phones = ContactUtils.getInstance().getPhoneNumbers(context, rawContact.contactId, ContactsWrapper.URI_ALLS);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // The count is used only to choose the SYNC2 flag.
        int number = 0;
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).isOnnet()) {
                number++;
            }
        }
        // This is zero because the raw contact insert is the first operation. Every data row
        // passes it as a back reference, so the provider fills in the new raw contact id.
        int rawContactInsertIndex = operationList.size();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);
        builder.withValue(RawContacts.SYNC1, rawContact.displayName);
        // Example: with three numbers, one of them on-net, number is 1 and SYNC2 becomes "1". With
        // no on-net numbers it becomes "0".
        if (number > 0) {
            Log.d(TAG, "set flag esiatalk number " + number);
            builder.withValue(RawContacts.SYNC2, "1");
        } else {
            builder.withValue(RawContacts.SYNC2, "0");
        }
        operationList.add(builder.build());
        // Display name
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
        builder.withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, rawContact.displayName);
        // The whole display name is also stored as the given name.
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, rawContact.displayName);
        operationList.add(builder.build());

        //Photo
        try {
            if (rawContact.callerInfo.photoUrl != null) {
                Log.d(TAG, "Photo uri " + rawContact.callerInfo.photoUrl);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(rawContact.callerInfo.photoUrl));
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 100. The bytes go into DATA15, the column that photo
                // rows use for the image.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // StructuredName.RAW_CONTACT_ID names the same column as Data.RAW_CONTACT_ID.
                builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                builder.withValue(Data.DATA15, image.toByteArray());
                operationList.add(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each number gets one call row plus one chat row if it is on-net, or one SMS row if not,
        // so n numbers add 2n data rows.
        for (int i = 0; i < phones.size(); i++) {
            ContactsWrapper.Phone p = phones.get(i);
            // All three rows of this number carry the same "+"-prefixed MSISDN in DATA1.
            String msisdn = "+" + SipUri.generateMSISDN(p.getNumber());
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
            builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CALL);
            builder.withValue(ContactsContract.Data.DATA1, msisdn);
            builder.withValue(ContactsContract.Data.DATA2, "EsiaTalk");
            builder.withValue(ContactsContract.Data.DATA3, "EsiaTalk (" + msisdn + ")");
            builder.withValue(ContactsContract.Data.DATA4, p.isOnnet() ? "1" : "0");
            operationList.add(builder.build());

            if (p.isOnnet()) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CHAT);
                builder.withValue(ContactsContract.Data.DATA1, msisdn);
                builder.withValue(ContactsContract.Data.DATA2, "EsiaTalk");
                builder.withValue(ContactsContract.Data.DATA3, "EsiaChat (" + msisdn + ")");
                builder.withValue(ContactsContract.Data.DATA4, p.isOnnet() ? "1" : "0");
                operationList.add(builder.build());
            } else {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_SMS);
                builder.withValue(ContactsContract.Data.DATA1, msisdn);
                builder.withValue(ContactsContract.Data.DATA2, "EsiaTalk");
                builder.withValue(ContactsContract.Data.DATA3, "EsiaSMS (" + msisdn + ")");
                builder.withValue(ContactsContract.Data.DATA4, p.isOnnet() ? "1" : "0");
                operationList.add(builder.build());
            }
        }

        // Ask the Contact provider to create a new contact
        try {
            // A failure is logged and swallowed, and the sync goes on with the next contact.
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong during creation! " + e);
            e.printStackTrace();
        }
    }

    /**
     * Queries the raw contact's entity rows. For each row that has a data id, it queues one update
     * per phone number, targeting Data rows whose DATA1 equals that number's MSISDN and rewriting
     * the label and the on-net flag. Example: two data rows and three numbers give six update
     * operations in one batch.
     */
    private static void updateContact(Context context, Account account, ContactsWrapper.ContactInfo rawContact, Long rawId) {
        Log.d(TAG, "updateContact " + rawContact.displayName);
        List<ContactsWrapper.Phone> phones = ContactUtils.getInstance().getPhoneNumbers(context, rawContact.contactId, ContactsWrapper.URI_ALLS);
        Uri rawContactUri =
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
        Uri entityUri =
                Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
        Cursor c = mContentResolver.query(entityUri,
                new String[]{RawContacts.SOURCE_ID, Entity.DATA_ID, Entity.MIMETYPE, Entity.DATA1},
                null, null, null);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        try {
            while (c.moveToNext()) {
                // The entity query returns a row with a null data id when the raw contact has no
                // data rows. Such rows queue nothing.
                if (!c.isNull(1)) {
                    String mimeType = c.getString(2);
                    Log.d(TAG, "mimeType " + mimeType);
                    for (ContactsWrapper.Phone p : phones) {
                        String msisdn = "+" + SipUri.generateMSISDN(p.getNumber());
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        // The rows are chosen by their DATA1 value alone; the update URI carries
                        // no raw contact id.
                        builder.withSelection(ContactsContract.Data.DATA1 + "=?", new String[]{msisdn});
                        builder.withValue(ContactsContract.Data.DATA1, msisdn);
                        builder.withValue(ContactsContract.Data.DATA2, "EsiaTalk");
                        builder.withValue(ContactsContract.Data.DATA3, "EsiaTalk (" + msisdn + ")");
                        builder.withValue(ContactsContract.Data.DATA4, p.isOnnet() ? "1" : "0");
                        operationList.add(builder.build());
                    }
                }
            }
        } finally {
            c.close();
        }
        // Ask the Contact provider to apply the updates
        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong during creation! " + e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the raw contacts whose SYNC2 is at most 1 from the first account of the sync type,
     * using the application context rather than the sync's context. Marking the URI as coming from
     * a sync adapter makes the provider remove the rows outright instead of only flagging them as
     * deleted.
     */
    private static void deleteRawContact() {
        AccountManager am = AccountManager.get(Application.getInstance()
                .getApplicationContext());
        final Account[] accounts = am
                .getAccountsByType("com.melvolin.esiatalk.contact.sync");
        try {
            Uri mSyncUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type)
                    .build();
            mContentResolver.delete(mSyncUri, ContactsContract.RawContacts.SYNC2 + " <= 1", null);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
