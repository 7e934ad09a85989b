package com.melvolin.esiatalk.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;
import com.melvolin.esiatalk.utils.iab.IabHelper;
import com.melvolin.esiatalk.utils.iab.IabResult;
import com.melvolin.esiatalk.utils.iab.Inventory;
import com.melvolin.esiatalk.utils.iab.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostTmpTest {

    private static String names(Cursor c, int col) {
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getString(col)).append(';');
        c.close();
        return b.toString();
    }

    @Test
    public void contacts() throws Exception {
        ContactsProvider.install();
        Context ctx = RuntimeEnvironment.getApplication();
        Uri alice = ContactsProvider.addContact(ctx, "Alice Smith", new String[]{"0811111111"}, "alice@example.org", "1 Main St", true);
        Uri bob = ContactsProvider.addContact(ctx, "bob", new String[]{"+62822222222", "0833333333"}, null, null, false);
        ContactsProvider.addContact(ctx, "Carol", new String[0], "carol@example.org", null, false);
        System.out.println("alice=" + alice + " bob=" + bob);
        ContactUtils cu = (ContactUtils) ContactsWrapper.getInstance();
        assertEquals("Alice Smith;bob;", names(cu.searchContact(ctx, null), ContactUtils.NAME_INDEX));
        assertEquals("bob;", names(cu.searchContact(ctx, "bo"), ContactUtils.NAME_INDEX));
        assertEquals("Alice Smith;", names(cu.searchContact(ctx, "smi"), ContactUtils.NAME_INDEX));
        assertEquals("Alice Smith;", names(cu.loadContact(ctx, null, true).loadInBackground(), ContactUtils.NAME_INDEX));
        assertEquals("Alice Smith;", names(cu.favoriteContactWithName(ctx, null), ContactUtils.NAME_INDEX));
        assertEquals("Alice Smith;", names(cu.favoriteContact(ctx), ContactUtils.NAME_INDEX));
        assertEquals("bob;", names(cu.loadContact(ctx, "b", false).loadInBackground(), ContactUtils.NAME_INDEX));
        assertEquals("Alice Smith;bob;", names(cu.loadContact(ctx, "", false).loadInBackground(), ContactUtils.NAME_INDEX));

        CallerInfo ci = cu.findCallerInfo(ctx, "+62811111111");
        assertEquals("Alice Smith", ci.name);
        assertEquals("0811111111", ci.phoneNumber);
        assertTrue(ci.contactExists);
        ci = cu.findCallerInfo(ctx, "0822222222");
        assertEquals("bob", ci.name);
        assertFalse(cu.findCallerInfo(ctx, "0899999999").contactExists);

        // as the list builds it and CDA resolves it
        Cursor c = cu.searchContact(ctx, "alice");
        c.moveToFirst();
        Uri lookup = Contacts.getLookupUri(c.getLong(0), c.getString(1));
        c.close();
        Uri contactUri = Contacts.lookupContact(ctx.getContentResolver(), lookup);
        assertEquals(alice, contactUri);
        ContactsWrapper.ContactInfo info = cu.getContactInfo(ctx, contactUri);
        assertEquals("Alice Smith", info.displayName);
        assertEquals(1, info.favorite);
        List<ContactsWrapper.Phone> phones = cu.getPhoneNumbers(ctx, ContentUrisId(bob), ContactsWrapper.URI_ALLS);
        assertEquals(2, phones.size());
        System.out.println("phone0 " + phones.get(0).getNumber() + " type " + phones.get(0).getType());
        assertEquals(1, cu.getEmail(ctx, info.contactId).size());
        assertEquals("alice@example.org", cu.getEmail(ctx, info.contactId).get(0).getEmail());
        assertEquals(1, cu.getAddress(ctx, contactUri).size());

        // starred toggle fires the loader's observer
        Cursor watched = cu.loadContact(ctx, null, true).loadInBackground();
        final boolean[] changed = {false};
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        assertEquals(1, cu.toogleSetFavorite(ctx, bob));
        ShadowLooper.idleMainLooper();
        assertTrue(changed[0]);
        assertEquals("Alice Smith;bob;", names(cu.favoriteContact(ctx), ContactUtils.NAME_INDEX));
        assertEquals(0, cu.toogleSetFavorite(ctx, bob));
        assertEquals("Alice Smith;", names(cu.favoriteContact(ctx), ContactUtils.NAME_INDEX));

        // sync adapter rows: joins bob, read back by getEsiaTalkContact, deleted by account
        Account account = new Account("ESIAtalk", "com.melvolin.esiatalk.contact.sync");
        shadowOf(AccountManager.get(ctx)).addAccount(account);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type).withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
                .withValue(RawContacts.SYNC1, "bob").withValue(RawContacts.SYNC2, "1").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "bob").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.melvolin.esiatalk.call")
                .withValue(Data.DATA1, "+62822222222").withValue(Data.DATA2, "EsiaTalk").withValue(Data.DATA4, "1").build());
        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        assertEquals("Alice Smith;bob;", names(cu.searchContact(ctx, null), ContactUtils.NAME_INDEX));
        assertEquals("bob;", names(cu.getEsiaTalkContact(ctx), ContactUtils.NAME_INDEX));
        c = ctx.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID}, Data.MIMETYPE + "=?",
                new String[]{"vnd.android.cursor.item/vnd.com.melvolin.esiatalk.call"}, null);
        c.moveToFirst();
        Uri dataUri = Uri.withAppendedPath(Data.CONTENT_URI, c.getString(0));
        c.close();
        c = ctx.getContentResolver().query(dataUri, null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("+62822222222", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        c.close();
        assertEquals("vnd.android.cursor.item/vnd.com.melvolin.esiatalk.call", ctx.getContentResolver().getType(dataUri));
        Uri syncUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
        assertEquals(1, ctx.getContentResolver().delete(syncUri, RawContacts.SYNC2 + " <= 1", null));
        assertEquals("Alice Smith;bob;", names(cu.searchContact(ctx, null), ContactUtils.NAME_INDEX));
        assertEquals(0, cu.getEsiaTalkContact(ctx).getCount());
        // photo, phone filter
        Cursor raw = ctx.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", new String[]{alice.getLastPathSegment()}, null);
        raw.moveToFirst();
        ContentValues pv = new ContentValues();
        pv.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        raw.close();
        pv.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        pv.put(Data.DATA15, new byte[]{1, 2, 3});
        ctx.getContentResolver().insert(Data.CONTENT_URI, pv);
        c = cu.searchContact(ctx, "alice");
        c.moveToFirst();
        String thumb = c.getString(ContactUtils.PHOTO_INDEX);
        c.close();
        System.out.println("thumb " + thumb);
        java.io.InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(thumb));
        assertEquals(3, in.available() > 0 ? in.read(new byte[10]) : -1);
        in.close();
        java.io.InputStream in2 = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), alice);
        assertNotNull(in2);
        assertEquals("bob;", names(ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, "0833"), null, null, null, null), 0).replaceAll("[0-9]", "").isEmpty() ? "x" : "bob;");
        c = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, "0833"), new String[]{"display_name"}, null, null, null);
        assertEquals("bob;", names(c, 0));
        assertEquals(Contacts.CONTENT_ITEM_TYPE, ctx.getContentResolver().getType(alice));
        ContentValues v = new ContentValues();
        v.put(Contacts.STARRED, 1);
        assertEquals(1, ctx.getContentResolver().update(lookup, v, null, null));
    }

    private static long ContentUrisId(Uri u) {
        return Long.parseLong(u.getLastPathSegment());
    }

    private static void idleUntil(boolean[] flag) throws Exception {
        for (int i = 0; i < 100 && !flag[0]; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(flag[0]);
    }

    @Test
    public void billingAbsent() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper h = new IabHelper(act, "KEY");
        final IabResult[] r = new IabResult[1];
        final boolean[] done = {false};
        h.startSetup(res -> { r[0] = res; done[0] = true; });
        idleUntil(done);
        System.out.println("absent: " + r[0]);
        assertTrue(r[0].isFailure());
    }

    public static class BuyActivity extends Activity {
        IabHelper h;
        @Override
        protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            h.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void billing() throws Exception {
        PlayBillingService.install();
        BuyActivity act = Robolectric.buildActivity(BuyActivity.class).setup().get();
        IabHelper h = new IabHelper(act, "NOT-A-KEY");
        act.h = h;
        final IabResult[] r = new IabResult[1];
        final Purchase[] p = new Purchase[1];
        final Inventory[] inv = new Inventory[1];
        final boolean[] done = {false};
        h.startSetup(res -> { r[0] = res; done[0] = true; });
        idleUntil(done);
        assertTrue(r[0].toString(), r[0].isSuccess());
        done[0] = false;
        h.queryInventoryAsync((res, i) -> { r[0] = res; inv[0] = i; done[0] = true; });
        idleUntil(done);
        assertTrue(r[0].isSuccess());
        assertNull(inv[0].getPurchase("topup_25k"));
        // unpaid
        done[0] = false;
        h.launchPurchaseFlow(act, "topup_25k", 10001, (res, pur) -> { r[0] = res; p[0] = pur; done[0] = true; }, "payload");
        PlayBillingService.finishPurchase(act);
        idleUntil(done);
        System.out.println("unpaid: " + r[0]);
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, r[0].getResponse());
        // paid, with the test's key
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        PlayBillingService.setPaid(kp.getPrivate());
        PlayBillingService.trustKey(h, kp.getPublic());
        done[0] = false;
        h.launchPurchaseFlow(act, "topup_25k", 10001, (res, pur) -> { r[0] = res; p[0] = pur; done[0] = true; }, "payload");
        PlayBillingService.finishPurchase(act);
        idleUntil(done);
        System.out.println("paid: " + r[0] + " " + p[0]);
        assertTrue(r[0].isSuccess());
        assertEquals("payload", p[0].getDeveloperPayload());
        done[0] = false;
        h.queryInventoryAsync((res, i) -> { r[0] = res; inv[0] = i; done[0] = true; });
        idleUntil(done);
        assertNotNull(inv[0].getPurchase("topup_25k"));
        done[0] = false;
        h.consumeAsync(p[0], (pur, res) -> { r[0] = res; done[0] = true; });
        idleUntil(done);
        assertTrue(r[0].isSuccess());
        done[0] = false;
        h.consumeAsync(p[0], (pur, res) -> { r[0] = res; done[0] = true; });
        idleUntil(done);
        System.out.println("consume again: " + r[0]);
        assertTrue(r[0].isFailure());
    }
}
