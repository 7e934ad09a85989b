/*
 * Runs ContactDetailActivity against a fake contacts provider. setUp signs in a random number and
 * registers an xmpp chat account in AccountManager without connecting it. It then installs
 * ContactsProvider and adds one contact with two numbers, an email and a postal address. The first
 * test checks what is shown and that Message opens ChatViewActivity for the number with no invite
 * button and SmsViewActivity for the other. The second test adds a home email to the same raw
 * contact, presses call before any SIP binding, and links the raw contact to a SIP address so the
 * caller lookup finds it.
 */
package com.melvolin.esiatalk.ui.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountProtocol;
import com.melvolin.esiatalk.data.xmpp.account.AccountType;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.host.ContactsProvider;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    private Uri contact;
    private String account;

    @Before
    public void setUp() throws Exception {
        // The suffix lies between 1000000 and 9999999, so it always has seven digits; for example,
        // nextInt returning 234 gives "628111000234".
        String mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        TestSupport.signedIn(mdn, "secret1");
        ChatAccounts.reset();
        // the chat account CallHome adds after sign-in (not connected here)
        AccountType t = new AccountType(R.array.account_type_xmpp, AccountProtocol.valueOf("xmpp"), "xmpp", "", "",
                null, true, "", 5222, false, new ArrayList<String>(Arrays.asList(Application.serverChat)));
        // addAccount returns the account id kept in `account`, which the SMS intent below must
        // carry.
        account = AccountManager.getInstance().addAccount(mdn + "@" + Application.serverChat, "secret1", t, true, true);
        // The provider is installed before addContact so the contact goes into the fake store.
        ContactsProvider.install();
        Context ctx = RuntimeEnvironment.getApplication();
        // The order of the numbers matters: the first becomes the on-net row and the second the
        // off-net row in the first test.
        contact = ContactsProvider.addContact(ctx, "Budi Santoso", new String[]{"081311114444", "+442079460958"},
                "budi@example.com", "Jl. Merdeka 1, Jakarta", false);
    }

    @Test
    public void detailShowsNumbersAndMessageOpensChatOnNetAndSmsOffNet() {
        Intent open = ContactDetailActivity.createIntent(RuntimeEnvironment.getApplication());
        open.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contact);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();

        assertEquals("Budi Santoso", ((TextView) detail.findViewById(android.R.id.text1)).getText().toString());
        LinearLayout numbers = (LinearLayout) detail.findViewById(R.id.container_number);
        // There is one row per number, in the order the numbers were added.
        assertEquals(2, numbers.getChildCount());
        View onNet = numbers.getChildAt(0);
        View offNet = numbers.getChildAt(1);
        assertEquals("081311114444", ((TextView) onNet.findViewById(R.id.phone_number)).getText().toString());
        // The invite button is hidden for the number the app can chat with and shown for the one
        // it cannot.
        assertEquals(View.GONE, onNet.findViewById(R.id.invite).getVisibility());
        assertEquals(View.VISIBLE, offNet.findViewById(R.id.invite).getVisibility());
        assertEquals("budi@example.com", ((TextView) ((LinearLayout) detail.findViewById(R.id.container_email))
                .getChildAt(0).findViewById(R.id.address)).getText().toString());
        assertEquals("Jl. Merdeka 1, Jakarta", ((TextView) ((LinearLayout) detail.findViewById(R.id.container_address))
                .getChildAt(0).findViewById(R.id.address)).getText().toString());

        onNet.findViewById(R.id.message).performClick();
        // getNextStartedActivity hands back started intents one by one, so each click is checked
        // against its own intent.
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("081311114444@" + Application.serverChat, ActivityIntentBuilder.getUser(chat));
        // The contact's display name travels in the "displayName" extra.
        assertEquals("Budi Santoso", chat.getStringExtra("displayName"));

        offNet.findViewById(R.id.message).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(account, ActivityIntentBuilder.getAccount(sms));
        assertEquals(SmsViewActivity.class.getName(), sms.getComponent().getClassName());
        // The off-net number keeps its leading + and gets the chat server domain appended.
        assertEquals("+442079460958@" + Application.serverChat, ActivityIntentBuilder.getUser(sms));
    }

    @Test
    public void secondEmailOfOneTypeShowsCallBeforeBindAndImEntryFindsTheCaller() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String raw;
        // Finds the raw contact id from the contact id in the URI's last path segment; the code
        // assumes there is at least one row.
        try (Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + " = ?", new String[]{contact.getLastPathSegment()}, null)) {
            c.moveToFirst();
            raw = c.getString(0);
        }
        // Adds a second email of the home type to the same raw contact.
        ContentValues email = new ContentValues();
        email.put(Data.RAW_CONTACT_ID, raw);
        email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.ADDRESS, "budi@home.example");
        email.put(Email.TYPE, Email.TYPE_HOME);
        ctx.getContentResolver().insert(Data.CONTENT_URI, email);
        Intent open = ContactDetailActivity.createIntent(ctx);
        open.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contact);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        // Both emails must appear as separate rows.
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.container_email)).getChildCount());
        // no SIP service is bound here, as before the binding connects
        ((LinearLayout) detail.findViewById(R.id.container_number)).getChildAt(0).findViewById(R.id.call).performClick();

        String sip = "081311114444@" + Application.serverChat;
        // Once the raw contact is linked to the SIP address, findCallerInfoForUri must report that
        // the contact exists.
        ContactUtils.getInstance().setEsiaTalkContact(ctx, raw, sip);
        assertTrue(ContactUtils.getInstance().findCallerInfoForUri(ctx, sip).contactExists);
    }
}
