/*
 * Runs ContactsSyncAdapterService the way the system sync manager would: it binds the service,
 * gets its ISyncAdapter and starts a sync for the app's contacts account. Beforehand the provider
 * holds one plain phone contact and one raw contact already owned by the app account. Afterwards
 * there is exactly one call-type Data row for the phone number, owned by the app account, and the
 * app account still owns just one raw contact.
 */
package com.melvolin.esiatalk.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.host.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {

    private static final String ACCOUNT_TYPE = "com.melvolin.esiatalk.contact.sync";

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        ContactsProvider.install();
    }

    @Test
    public void syncThroughTheBoundAdapterRewritesTheAppAccountsRawContacts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Account account = new Account("ESIAtalk", ACCOUNT_TYPE);
        AccountManager.get(ctx).addAccountExplicitly(account, null, null);
        // The phone's own contact, holding the local number the sync should pick up.
        ContactsProvider.addContact(ctx, "Phone Only", new String[]{"081311112222"}, null, null, false);
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.SYNC2, "1");
        // The caller-is-syncadapter flag inserts the row as a sync adapter would, giving an
        // existing app raw contact for the sync to rewrite.
        ctx.getContentResolver().insert(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
        assertEquals(2, count(ctx, RawContacts.CONTENT_URI, null));

        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls in
        adapter.startSync(null, ContactsContract.AUTHORITY, account, new Bundle());

        String call = ContactsContract.Data.MIMETYPE + " = '" + ContactsSyncAdapterService.MIMETYPE_CALL + "'";
        TestSupport.waitFor(() -> count(ctx, ContactsContract.Data.CONTENT_URI, call) == 1, 5);
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, RawContacts.ACCOUNT_TYPE, ContactsContract.Contacts.DISPLAY_NAME}, call, null, null)) {
            c.moveToFirst();
            // The local number 081311112222 loses its leading 0 and takes +62, giving
            // +6281311112222.
            assertEquals("+6281311112222", c.getString(0));
            assertEquals(ACCOUNT_TYPE, c.getString(1));
            assertEquals("Phone Only", c.getString(2));
        }
        assertEquals(1, count(ctx, RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + " = '" + ACCOUNT_TYPE + "'"));
        // Still two raw contacts in all, so the old app row was replaced rather than kept beside a
        // new one.
        assertEquals(2, count(ctx, RawContacts.CONTENT_URI, null));
    }

    /**
     * Counts rows matching a raw SQL selection, or all rows when it is null; try-with-resources
     * closes the cursor.
     */
    private static int count(Context ctx, android.net.Uri uri, String selection) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
