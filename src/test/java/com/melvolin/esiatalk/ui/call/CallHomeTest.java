/*
 * Covers CallHome, the tabbed home screen. The tests check the push token upload, tabs that detach
 * and reattach their fragments, the missed-call badge, a return to sign-in on an expired session,
 * and top-ups through the billing host installed per test. They also cover the SIP settings dialog
 * and double-back exit, and dialing from a contact's call row. setUp signs in a fresh random
 * number with a bindable SipService. open builds the activity and keeps its controller, so
 * tearDown can take it down. Server-side facts such as the balance are read back with
 * TestSupport.post and the session from setUp.
 */
package com.melvolin.esiatalk.ui.call;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.model.IabLogDBModel;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.SettingAccount;
import com.melvolin.esiatalk.ui.chat.ChatInboxFragment;
import com.melvolin.esiatalk.ui.contact.ContactFragment;
import com.melvolin.esiatalk.ui.profile.MoreFragment;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.ui.topup.TopupShopFragment;
import com.melvolin.esiatalk.utils.iab.InitTopUp;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.melvolin.esiatalk.host.ContactsProvider;
import com.melvolin.esiatalk.host.PlayBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallHomeTest {

    private String mdn;
    private String session;
    private ActivityController<CallHome> controller;

    @Before
    public void setUp() throws Exception {
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        session = signedIn(mdn);
    }

    /** TestSupport.signedIn; also lets the host bind SipService as Android would (CallHome binds it on resume). */
    public static String signedIn(String mdn) throws Exception {
        String session = TestSupport.signedIn(mdn, "secret1");
        Application app = Application.getInstance();
        shadowOf(app).grantPermissions("android.permission.USE_SIP", "android.permission.CONFIGURE_SIP");
        Intent sip = new Intent(app, SipService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sip, new ComponentName(app, SipService.class),
                Robolectric.setupService(SipService.class).onBind(sip));
        return session;
    }

    @After
    public void tearDown() {
        // Skips a controller whose activity is already destroyed, so the lifecycle calls are not
        // applied to it a second time.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private CallHome open(Intent intent) {
        controller = Robolectric.buildActivity(CallHome.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Fragment shown(CallHome home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Test
    public void pushTokenIsSentToTheServer() throws Exception {
        // The device token arrives asynchronously, so the test waits for one before opening and
        // CallHome has something to send.
        TestSupport.waitFor(() -> !Application.getInstance().getDeviceToken().isEmpty(), 5);
        open(CallHome.createIntent(Application.getInstance()));
        TestSupport.waitFor(() -> PreferencesManager.getBoolean(R.string.send_token, false), 10);
        assertTrue(PreferencesManager.getBoolean(R.string.send_token, false));
    }

    @Test
    public void tabsOpenTheirFragmentsAndKeepThem() {
        CallHome home = open(CallHome.createIntent(Application.getInstance()));
        Fragment call = shown(home);
        assertTrue(call instanceof CallTabFragment);

        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        Class<?>[] expected = {CallTabFragment.class, ChatInboxFragment.class, ContactFragment.class,
                TopupShopFragment.class, MoreFragment.class};
        // Starts at 1 because tab 0 is shown on open. Each other tab must show its fragment while
        // the call fragment is only detached, so tab 0 later gets the same instance back.
        for (int i = 1; i < expected.length; i++) {
            tabs.getChildTabViewAt(i).performClick();
            ShadowLooper.idleMainLooper();
            Fragment f = shown(home);
            assertTrue(expected[i].getSimpleName() + " shown", expected[i].isInstance(f));
            assertTrue(f.isVisible());
            assertTrue(call.isDetached());
        }
        tabs.getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(call, shown(home));
        assertTrue(call.isVisible());
    }

    @Test
    public void missedCallBadgeCountsUnreadRows() {
        // Empties the table, so the badge counts only the rows added below.
        new Delete().from(CallerInfo.class).execute();
        CallHome home = open(CallHome.createIntent(Application.getInstance()));
        TextView badge = (TextView) home.findViewById(android.R.id.tabs).findViewWithTag(CallHome.CALL_TAB);
        assertEquals(View.GONE, badge.getVisibility());

        // Two unread missed rows and one read incoming row, so the badge must read "2" and the
        // read row must not count.
        for (int read : new int[]{0, 0, 1}) {
            CallerInfo row = new CallerInfo();
            row.phoneNumber = "62812" + read;
            row.timestamp = System.currentTimeMillis();
            row.call_type = read == 0 ? "missed" : "incoming";
            row.read = read;
            row.save();
        }
        // The badge is recounted on the ACTION_CALL broadcast, not on the row saves.
        home.sendBroadcast(new Intent(CallHome.ACTION_CALL));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void expiredSessionReturnsToSignIn() throws Exception {
        // The session expires on the server before opening, so CallHome's first server call must
        // fail, finish the screen and start sign-in.
        TestSupport.server().expireSession(mdn);
        CallHome home = open(CallHome.createIntent(Application.getInstance()));
        TestSupport.waitFor(home::isFinishing, 10);
        assertTrue(home.isFinishing());
        Intent next;
        boolean signIn = false;
        // Drains every started activity, because others may be started before sign-in; any one of
        // them matching is enough.
        while ((next = shadowOf(Application.getInstance()).getNextStartedActivity()) != null) {
            signIn |= next.getComponent() != null
                    && next.getComponent().getClassName().equals(SigninNSignupActivity.class.getName());
        }
        assertTrue(signIn);
    }

    /**
     * Asks the server to start a top-up for SKU_25K and maps the response's "data" object onto
     * InitTopUp with Gson.
     */
    private InitTopUp initTopUp() throws Exception {
        JSONObject answer = TestSupport.post("google-purchases/init-topup", new JSONObject().put("mdn", mdn)
                .put("session_id", session).put("iab_product_id", CallHome.SKU_25K));
        return new Gson().fromJson(answer.getJSONObject("data").toString(), InitTopUp.class);
    }

    private double balance() throws Exception {
        return TestSupport.post("account/profile", new JSONObject().put("mdn", mdn).put("session_id", session))
                .getJSONObject("data").getDouble("balance");
    }

    /**
     * Each poll scans all log rows and keeps the last one whose data contains the state. The
     * one-element array lets the lambda hand it out.
     */
    private IabLogDBModel waitForLog(String state) throws Exception {
        final IabLogDBModel[] found = new IabLogDBModel[1];
        TestSupport.waitFor(() -> {
            List<IabLogDBModel> rows = new Select().from(IabLogDBModel.class).execute();
            for (IabLogDBModel row : rows) {
                if (row.data != null && row.data.contains(state)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        }, 10);
        assertNotNull("log with " + state, found[0]);
        return found[0];
    }

    @Test
    public void topUpEndsUnpaidAndIsLogged() throws Exception {
        new Delete().from(IabLogDBModel.class).execute();
        // Installed before opening, so the billing helper CallHome creates finds the host.
        PlayBillingService.install();
        double before = balance();
        CallHome home = open(CallHome.createIntent(Application.getInstance()));

        home.purchaseIab(initTopUp());
        // No paid purchase is set, so the purchase fails. The failure is logged and delivered with
        // ecode 0, and the balance stays as it was.
        PlayBillingService.finishPurchase(home);
        IabLogDBModel log = waitForLog("IAB_LOG_BUY_FAILED");
        assertTrue(log.delivered);
        assertEquals(0, log.ecode);
        assertEquals(before, balance(), 0.001);
    }

    @Test
    public void paidTopUpIsConsumedAndConfirmed() throws Exception {
        new Delete().from(IabLogDBModel.class).execute();
        PlayBillingService.install();
        double before = balance();
        CallHome home = open(CallHome.createIntent(Application.getInstance()));

        // The host signs the purchase with the private key, and the helper is made to trust the
        // public key through its private iabHelper field, so the signature check passes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PlayBillingService.setPaid(keys.getPrivate());
        Field helper = CallHome.class.getDeclaredField("iabHelper");
        helper.setAccessible(true);
        PlayBillingService.trustKey(helper.get(home), keys.getPublic());

        home.purchaseIab(initTopUp());
        PlayBillingService.finishPurchase(home);
        IabLogDBModel log = waitForLog("IAB_LOG_TRX_FINISHED");
        assertTrue(log.data.contains("IAB_LOG_BUY_CONSUMED"));
        assertTrue(log.delivered);
        // A confirmed SKU_25K top-up must raise the server balance by 25000.
        assertEquals(before + 25000, balance(), 0.001);
    }

    @Test
    public void settingsDialogTurnsTheSipAccountOnAndOffAndBackTwiceExits() throws Exception {
        CallHome home = open(CallHome.createIntent(Application.getInstance()));
        // Made by newInstance alone; its switch clicked before the service connection arrives is
        // undone, and Save after the service went away keeps the settings
        SettingAccount bare = SettingAccount.newInstance();
        bare.show(home.getSupportFragmentManager(), "bare");
        home.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) bare.getDialog();
        Switch bareState = (Switch) dialog.findViewById(R.id.state);
        bareState.performClick();
        assertTrue(!bareState.isChecked());
        ShadowLooper.idleMainLooper();
        Field connection = SettingAccount.class.getDeclaredField("mConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(bare)).onServiceDisconnected(new ComponentName(home, SipService.class));
        ((EditText) dialog.findViewById(R.id.port)).setText("5061");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5061", PreferencesManager.getString(R.string.port, ""));

        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // CallHome must put exactly one item in the options menu.
        assertEquals(1, menu.size());
        home.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        ShadowLooper.idleMainLooper();
        SettingAccount settings = (SettingAccount) home.getSupportFragmentManager().findFragmentByTag("settings");
        Switch state = (Switch) settings.getDialog().findViewById(R.id.state);
        state.performClick();
        // The switch text follows registration: "Registered" after turning on, "Unregistering..."
        // right after turning off, then "Inactive".
        TestSupport.waitFor(() -> state.getText().toString().equals("Registered"), 5);
        assertEquals("Registered", state.getText().toString());
        state.performClick();
        assertEquals("Unregistering...", state.getText().toString());
        TestSupport.waitFor(() -> state.getText().toString().equals("Inactive"), 5);
        assertEquals("Inactive", state.getText().toString());
        settings.dismiss();
        ShadowLooper.idleMainLooper();

        home.onBackPressed();
        // 2100 ms pass after the first press, so the next press counts as a first press again.
        // Only the third press, with no time in between, finishes.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertTrue(!home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void viewOnAContactsCallRowDialsItsNumber() throws Exception {
        ContactsProvider.install();
        Application app = Application.getInstance();
        // The custom MIME type of this app's call rows in the contacts data table.
        String mime = "vnd.android.cursor.item/vnd.com.melvolin.esiatalk.call";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Inserts a raw contact with no account and a data row that back-references it as
        // operation 0. Result [1] is the data row, whose URI the view intent opens.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mime).withValue(Data.DATA1, "6281298765432").build());
        Uri row = app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[1].uri;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, mime);
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        // CallHome must be the first activity that resolves a view of this MIME type.
        assertEquals(CallHome.class.getName(), handlers.get(0).activityInfo.name);

        // the in-call screen opens at most once within 2 s of elapsed time since boot
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Made explicit with the resolved class name, so Robolectric builds that activity from the
        // view intent.
        open(view.setClassName(app, handlers.get(0).activityInfo.name));
        final Intent[] inCall = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next;
            // Drains the started activities on each poll and keeps the last one with the in-call
            // action.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if ("com.melvolin.esiatalk.phone.action.INCALL".equals(next.getAction())) {
                    inCall[0] = next;
                }
            }
            return inCall[0] != null;
        }, 10);
        assertNotNull(inCall[0]);
        // The in-call intent's "call_info" extra must carry the number stored in the contact's
        // row.
        assertTrue(String.valueOf(inCall[0].getExtras().get("call_info")).contains("6281298765432"));
    }
}
