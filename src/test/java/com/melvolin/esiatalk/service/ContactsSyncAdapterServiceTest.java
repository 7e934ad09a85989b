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
    public void syncThroughTheBoundAdapterRemovesOnlyTheAppAccountsRawContacts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Account account = new Account("ESIAtalk", ACCOUNT_TYPE);
        AccountManager.get(ctx).addAccountExplicitly(account, null, null);
        ContactsProvider.addContact(ctx, "Phone Only", new String[]{"081311112222"}, null, null, false);
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.SYNC2, "1");
        ctx.getContentResolver().insert(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
        assertEquals(2, rawContacts(ctx));

        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls in
        adapter.startSync(null, ContactsContract.AUTHORITY, account, new Bundle());

        TestSupport.waitFor(() -> rawContacts(ctx) == 1, 5);
        assertEquals(1, rawContacts(ctx));
        try (Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE}, null, null, null)) {
            c.moveToFirst();
            assertEquals(null, c.getString(0));
        }
    }

    private static int rawContacts(Context ctx) {
        try (Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
