/*
 * Stands in for the phone's Contacts provider (android.provider.ContactsContract, authority
 * com.android.contacts), which the Android host supplies and Robolectric does not. An in-memory
 * SQLite database with tables contacts, raw_contacts and data, and views joining them as the real
 * provider does, answers only the URIs the app uses: contacts (and its filter, lookup, /data,
 * lookup /data and /photo forms), raw_contacts (account-scoped, /entity), data (phones, emails, postals, filter) and
 * phone_lookup. Writes: raw contacts and data rows, starred, applyBatch. Each raw contact gets a
 * contact of its own, or joins one with the same name (as the real provider aggregates).
 * Register with install(); addContact puts a contact in as the phone's own Contacts app would.
 */
package com.melvolin.esiatalk.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_FILTER = 3, CONTACTS_LOOKUP = 4,
            CONTACTS_LOOKUP_ID = 5, CONTACTS_ID_DATA = 6, CONTACTS_ID_PHOTO = 7, RAW_CONTACTS = 10,
            RAW_CONTACTS_ID = 11, RAW_CONTACTS_ID_ENTITY = 12, RAW_CONTACTS_ID_DATA = 13, DATA = 20,
            DATA_ID = 21, PHONES = 22, PHONES_ID = 23, PHONES_FILTER = 24, EMAILS = 25, EMAILS_ID = 26,
            POSTALS = 27, POSTALS_ID = 28, PHONE_LOOKUP = 30, CONTACTS_LOOKUP_DATA = 31;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "contacts/lookup/*/data", CONTACTS_LOOKUP_DATA);
        MATCHER.addURI(a, "contacts/lookup/*/#/data", CONTACTS_LOOKUP_DATA);
        MATCHER.addURI(a, "contacts/#/data", CONTACTS_ID_DATA);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACTS_ID_ENTITY);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "data/postals/#", POSTALS_ID);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /**
     * display_name_alt and sort_key_alt simply repeat display_name and sort_key in this stub. The
     * real provider fills them with the alternative, family-name-first form, so for a name such as
     * Ann Lee the real values differ, while here both read Ann Lee.
     */
    private static final String CONTACT_COLUMNS = "c.lookup AS lookup, c.display_name AS display_name,"
            + " c.display_name AS display_name_alt, c.sort_key AS sort_key, c.sort_key AS sort_key_alt,"
            + " c.starred AS starred, c.custom_ringtone AS custom_ringtone, c.photo_id AS photo_id,"
            + " c.in_visible_group AS in_visible_group, c.times_contacted AS times_contacted,"
            + " c.has_phone_number AS has_phone_number, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri";

    private static final String DATA_COLUMNS = "d.mimetype AS mimetype, d.is_primary AS is_primary,"
            + " d.is_super_primary AS is_super_primary, d.data_version AS data_version, d.data1 AS data1,"
            + " d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6,"
            + " d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10, d.data11 AS data11,"
            + " d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, d.data15 AS data15,"
            + " d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3,"
            + " d.data_sync4 AS data_sync4";

    private static final String RAW_COLUMNS = "r.contact_id AS contact_id, r.account_name AS account_name,"
            + " r.account_type AS account_type, r.sourceid AS sourceid, r.deleted AS deleted, r.sync1 AS sync1,"
            + " r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4";

    private static final String[] SCHEMA = {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                    + " sort_key TEXT COLLATE NOCASE, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                    + " photo_id INTEGER, in_visible_group INTEGER NOT NULL DEFAULT 1,"
                    + " times_contacted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                    + " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
                    + " data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
            "CREATE VIEW view_contacts AS SELECT c.*, EXISTS (SELECT 1 FROM data d JOIN raw_contacts r"
                    + " ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, CASE WHEN c.photo_id IS NULL THEN NULL"
                    + " ELSE 'content://" + ContactsContract.AUTHORITY + "/contacts/' || c._id || '/photo' END AS photo_uri,"
                    + " CASE WHEN c.photo_id IS NULL THEN NULL ELSE 'content://" + ContactsContract.AUTHORITY
                    + "/contacts/' || c._id || '/photo' END AS photo_thumb_uri FROM contacts c",
            "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, " + DATA_COLUMNS
                    + ", " + RAW_COLUMNS + ", " + CONTACT_COLUMNS + " FROM data d JOIN raw_contacts r"
                    + " ON d.raw_contact_id = r._id JOIN view_contacts c ON r.contact_id = c._id",
            "CREATE VIEW view_entities AS SELECT r._id AS _id, " + RAW_COLUMNS + ", d._id AS data_id, "
                    + DATA_COLUMNS + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
            "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, data1 AS number,"
                    + " data2 AS type, data3 AS label, lookup, display_name, starred, custom_ringtone, photo_id,"
                    + " in_visible_group, has_phone_number, photo_uri, photo_thumb_uri FROM view_data"
                    + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
    };

    private SQLiteDatabase db;

    /** Registers the provider for ContactsContract.AUTHORITY with Robolectric; returns it. */
    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a phone contact (no account) through one applyBatch, as the phone's Contacts app does:
     * a name, mobile numbers, a home e-mail and a home address (either may be null), starred or
     * not. Returns the contact's content URI.
     */
    public static Uri addContact(Context context, String name, String[] numbers, String email,
                                 String address, boolean starred) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.STARRED, starred ? 1 : 0).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        if (address != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build());
        }
        ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        Cursor c = context.getContentResolver().query(results[0].uri, new String[]{RawContacts.CONTACT_ID}, null, null, null);
        try {
            return c.moveToFirst() ? ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        // Each provider instance starts with an empty in-memory database, unlike the device
        // provider, whose contacts persist on storage.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] args = {};
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                table = "view_contacts";
                where = contactWhere(uri);
                args = contactArgs(uri);
                break;
            case CONTACTS_FILTER:
                table = "view_contacts";
                if (uri.getPathSegments().size() > 2) {
                    where = nameOrNumberFilter("_id IN (SELECT contact_id FROM view_data WHERE mimetype = '"
                            + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE ? ESCAPE '\\')");
                    args = filterArgs(uri.getLastPathSegment());
                }
                break;
            case CONTACTS_ID_DATA:
                table = "view_data";
                where = "contact_id = ?";
                args = new String[]{id};
                break;
            case CONTACTS_LOOKUP_DATA:
                table = "view_data";
                where = "contact_id = COALESCE((SELECT _id FROM contacts WHERE lookup = ?), ?)";
                args = new String[]{uri.getPathSegments().get(2),
                        uri.getPathSegments().size() > 4 ? uri.getPathSegments().get(3) : "-1"};
                break;
            case CONTACTS_ID_PHOTO:
                table = "view_data";
                where = "contact_id = ? AND _id = photo_id";
                args = new String[]{id};
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                table = "raw_contacts";
                where = rawWhere(uri);
                args = rawArgs(uri);
                break;
            case RAW_CONTACTS_ID_ENTITY:
                table = "view_entities";
                where = "_id = ?";
                args = new String[]{id};
                break;
            case RAW_CONTACTS_ID_DATA:
                table = "view_data";
                where = "raw_contact_id = ?";
                args = new String[]{id};
                break;
            case PHONES_FILTER:
                table = "view_data";
                where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
                if (uri.getPathSegments().size() > 3) {
                    where += " AND " + nameOrNumberFilter("data1 LIKE ? ESCAPE '\\'");
                    args = filterArgs(uri.getLastPathSegment());
                }
                break;
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
            case EMAILS:
            case EMAILS_ID:
            case POSTALS:
            case POSTALS_ID:
                table = "view_data";
                where = dataWhere(uri);
                args = dataArgs(uri);
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                where = phoneLookupWhere(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
        Cursor c = db.query(table, projection, join(where, selection), concat(args, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                Cursor c = db.rawQuery("SELECT mimetype FROM data WHERE _id = ?", new String[]{uri.getLastPathSegment()});
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                Integer starred = values.getAsInteger(RawContacts.STARRED);
                contact.put(Contacts.STARRED, starred == null ? 0 : starred);
                long contactId = db.insertOrThrow("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put(RawContacts.CONTACT_ID, contactId);
                long rawId = db.insertOrThrow("raw_contacts", null, raw);
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"r" + rawId, contactId});
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA: {
                long rowId = db.insertOrThrow("data", null, values);
                refreshRawContact(values.getAsLong(Data.RAW_CONTACT_ID));
                result = ContentUris.withAppendedId(Data.CONTENT_URI, rowId);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: {
                String where = join(contactWhere(uri), selection);
                String[] args = concat(contactArgs(uri), selectionArgs);
                count = db.update("contacts", values, where, args);
                if (values.containsKey(Contacts.STARRED)) {
                    db.execSQL("UPDATE raw_contacts SET starred = ? WHERE contact_id IN (SELECT _id FROM contacts"
                            + (where == null ? "" : " WHERE " + where) + ")",
                            concat(new String[]{values.getAsString(Contacts.STARRED)}, args));
                }
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                // Updates here never touch version or dirty, which keep their defaults of 1 and 0.
                // The real provider raises version and sets dirty whenever a caller other than a
                // sync adapter changes a raw contact or its data.
                count = db.update("raw_contacts", values, join(rawWhere(uri), selection), concat(rawArgs(uri), selectionArgs));
                break;
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
            case EMAILS:
            case EMAILS_ID:
            case POSTALS:
            case POSTALS_ID: {
                long[] raws = rawIdsOfData(join(dataWhere(uri), selection), concat(dataArgs(uri), selectionArgs));
                // data_version stays at its default of 0 here, whereas the real provider increases
                // it each time a data row changes.
                count = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE "
                        + or1(join(dataWhere(uri), selection)) + ")", concat(dataArgs(uri), selectionArgs));
                for (long raw : raws) {
                    refreshRawContact(raw);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                count = deleteRawContacts("contact_id IN (SELECT _id FROM contacts WHERE " + or1(join(contactWhere(uri), selection)) + ")",
                        concat(contactArgs(uri), selectionArgs)) > 0 ? 1 : 0;
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                count = deleteRawContacts(or1(join(rawWhere(uri), selection)), concat(rawArgs(uri), selectionArgs));
                break;
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
            case EMAILS:
            case EMAILS_ID:
            case POSTALS:
            case POSTALS_ID: {
                String where = or1(join(dataWhere(uri), selection));
                String[] args = concat(dataArgs(uri), selectionArgs);
                long[] raws = rawIdsOfData(where, args);
                count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where + ")", args);
                for (long raw : raws) {
                    refreshRawContact(raw);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The contact's photo (contacts/#/photo, as photo_uri and photo_thumb_uri name it). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACTS_ID_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = query(uri, new String[]{Photo.PHOTO}, null, null, null);
        try {
            if (!c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = File.createTempFile("contact-photo", ".img");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            c.close();
        }
    }

    /**
     * Sets the raw contact's display name from its rows (structured name, else a number or an
     * e-mail), joins it to a contact of the same name when it stands alone and aggregates by
     * default, then recomputes its contact's name, sort key and photo.
     */
    private void refreshRawContact(Long rawId) {
        if (rawId == null) {
            return;
        }
        String[] id = {String.valueOf(rawId)};
        String name = firstString("SELECT COALESCE(NULLIF(data1, ''), NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), ''))"
                + " FROM data WHERE raw_contact_id = ? AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'", id);
        // Only phone and e-mail rows stand in for a missing structured name here. The real
        // provider also takes a nickname or an organization, and prefers either of those to a
        // number or an e-mail.
        if (name == null) {
            name = firstString("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype IN ('" + Phone.CONTENT_ITEM_TYPE
                    + "', '" + Email.CONTENT_ITEM_TYPE + "') ORDER BY mimetype DESC, _id", id);
        }
        db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[]{name, rawId});
        String contactId = firstString("SELECT contact_id FROM raw_contacts WHERE _id = ?", id);
        if (contactId == null) {
            return;
        }
        String other = name == null ? null : firstString("SELECT c._id FROM contacts c WHERE c.display_name = ? COLLATE NOCASE"
                + " AND c._id <> ? AND (SELECT COUNT(*) FROM raw_contacts WHERE contact_id = ?) = 1"
                + " AND (SELECT aggregation_mode FROM raw_contacts WHERE _id = ?) = " + RawContacts.AGGREGATION_MODE_DEFAULT
                + " ORDER BY c._id", new String[]{name, contactId, contactId, String.valueOf(rawId)});
        if (other != null) {
            db.execSQL("UPDATE contacts SET starred = MAX(starred, (SELECT starred FROM contacts WHERE _id = ?)) WHERE _id = ?",
                    new Object[]{contactId, other});
            db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{other, rawId});
            db.execSQL("DELETE FROM contacts WHERE _id = ?", new Object[]{contactId});
            contactId = other;
        }
        db.execSQL("UPDATE contacts SET display_name = (SELECT display_name FROM raw_contacts WHERE contact_id = contacts._id"
                + " AND display_name IS NOT NULL ORDER BY _id LIMIT 1), photo_id = (SELECT d._id FROM data d JOIN raw_contacts r"
                + " ON d.raw_contact_id = r._id WHERE r.contact_id = contacts._id AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE
                + "' AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1) WHERE _id = ?", new Object[]{contactId});
        // sort_key is the display name itself in this stub. The real provider derives it by
        // locale, for example from the Pinyin spelling of Chinese names, so the sort order can
        // differ for such names.
        db.execSQL("UPDATE contacts SET sort_key = display_name WHERE _id = ?", new Object[]{contactId});
    }

    private int deleteRawContacts(String where, String[] args) {
        Cursor c = db.query("raw_contacts", new String[]{"_id"}, where, args, null, null, null);
        ArrayList<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        for (String id : ids) {
            db.delete("data", "raw_contact_id = ?", new String[]{id});
            db.delete("raw_contacts", "_id = ?", new String[]{id});
        }
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        db.execSQL("UPDATE contacts SET display_name = (SELECT display_name FROM raw_contacts WHERE contact_id = contacts._id"
                + " AND display_name IS NOT NULL ORDER BY _id LIMIT 1)");
        db.execSQL("UPDATE contacts SET sort_key = display_name");
        return ids.size();
    }

    private long[] rawIdsOfData(String where, String[] args) {
        Cursor c = db.query(true, "view_data", new String[]{"raw_contact_id"}, where, args, null, null, null, null);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    /** PhoneLookup: the phone rows whose number equals the given one as PhoneNumberUtils compares them. */
    private String phoneLookupWhere(String number) {
        StringBuilder ids = new StringBuilder("-1");
        Cursor c = db.rawQuery("SELECT data_id, number FROM view_phone_lookup", null);
        while (c.moveToNext()) {
            if (!TextUtils.isEmpty(number) && PhoneNumberUtils.compare(number, c.getString(1))) {
                ids.append(',').append(c.getLong(0));
            }
        }
        c.close();
        return "data_id IN (" + ids + ")";
    }

    /** A name word starting with the term, or (for a term with digits) a number containing it. */
    private static String nameOrNumberFilter(String numberClause) {
        return "(display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\' OR (? <> '' AND " + numberClause + "))";
    }

    private static String[] filterArgs(String term) {
        String t = term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String digits = PhoneNumberUtils.stripSeparators(term);
        boolean number = digits.matches("\\+?\\d+");
        return new String[]{t + "%", "% " + t + "%", number ? digits : "", "%" + (number ? digits : "") + "%"};
    }

    private static String contactWhere(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
                return "_id = ?";
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return "_id = COALESCE((SELECT _id FROM contacts WHERE lookup = ?), ?)";
            default:
                return null;
        }
    }

    private static String[] contactArgs(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
                return new String[]{uri.getLastPathSegment()};
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return new String[]{uri.getPathSegments().get(2),
                        uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : "-1"};
            default:
                return new String[0];
        }
    }

    /** raw_contacts, optionally one row, optionally one account (account_name/account_type parameters). */
    private static String rawWhere(Uri uri) {
        String where = MATCHER.match(uri) == RAW_CONTACTS_ID ? "_id = ?" : null;
        if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
            where = join(where, "account_name = ? AND account_type = ?");
        }
        return where;
    }

    private static String[] rawArgs(Uri uri) {
        String[] args = MATCHER.match(uri) == RAW_CONTACTS_ID ? new String[]{uri.getPathSegments().get(1)} : new String[0];
        if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
            args = concat(args, new String[]{uri.getQueryParameter(RawContacts.ACCOUNT_NAME),
                    uri.getQueryParameter(RawContacts.ACCOUNT_TYPE)});
        }
        return args;
    }

    /** data, the phones/emails/postals kinds, optionally one row. */
    private static String dataWhere(Uri uri) {
        String kind = null;
        switch (MATCHER.match(uri)) {
            case PHONES:
            case PHONES_ID:
            case PHONES_FILTER:
                kind = Phone.CONTENT_ITEM_TYPE;
                break;
            case EMAILS:
            case EMAILS_ID:
                kind = Email.CONTENT_ITEM_TYPE;
                break;
            case POSTALS:
            case POSTALS_ID:
                kind = StructuredPostal.CONTENT_ITEM_TYPE;
                break;
        }
        String where = kind == null ? null : "mimetype = '" + kind + "'";
        switch (MATCHER.match(uri)) {
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                where = join(where, "_id = ?");
                break;
        }
        return where;
    }

    private static String[] dataArgs(Uri uri) {
        switch (MATCHER.match(uri)) {
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                return new String[]{uri.getLastPathSegment()};
            default:
                return new String[0];
        }
    }

    private String firstString(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }

    private static String join(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String or1(String where) {
        return where == null ? "1" : where;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null || b.length == 0) {
            return a.length == 0 ? null : a;
        }
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
