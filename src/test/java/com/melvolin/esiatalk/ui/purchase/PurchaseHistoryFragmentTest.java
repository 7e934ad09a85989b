/*
 * Opens the My Account screen in ActivityWrapper for a freshly signed-in user. It checks the
 * balance, the greeting, the status, one quota row per subscribed package and the purchase
 * history. The first test subscribes two packages through the server before opening the screen.
 * The second test makes the history request fail once and then retries from the error view.
 */
package com.melvolin.esiatalk.ui.purchase;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.ui.profile.ActivityWrapper;
import com.melvolin.esiatalk.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryFragmentTest {

    private String mdn, session;

    @Before
    public void setUp() throws Exception {
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        session = TestSupport.signedIn(mdn, "secret1");
    }

    @Test
    public void myAccountShowsBalanceOneBarPerQuotaAndTheHistory() throws Exception {
        // Packages 5001 and 5002 are subscribed; ecode 40000 is the server's success answer here.
        for (String pack : new String[]{"5001", "5002"}) {
            assertEquals(40000, TestSupport.post("account/subscribe-package/" + pack,
                    new JSONObject().put("mdn", mdn).put("session_id", session).put("autorenewal", "0")).getInt("ecode"));
        }
        Intent i = ActivityWrapper.createIntent(Application.getInstance());
        i.setAction(ActivityWrapper.MY_ACCOUNT_FRAGMENT);
        final ActivityWrapper wrapper = Robolectric.buildActivity(ActivityWrapper.class, i).setup().get();
        final ListView history = (ListView) wrapper.findViewById(R.id.history_list);
        // Three rows: a header plus one row per purchase.
        TestSupport.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 3, 10);

        // The expected balance is formatted with the app's own Utils.formatCurency, so the
        // assertion follows its format.
        assertEquals(Utils.formatCurency(wrapper, 2000.0).toString(), text(wrapper, R.id.balance_value));
        assertEquals("Hi Test " + mdn, text(wrapper, R.id.user_fullName));
        assertTrue(text(wrapper, R.id.account_status).contains(wrapper.getString(R.string.active)));

        // One child per subscribed package, voice first and then SMS.
        LinearLayout quotas = (LinearLayout) wrapper.findViewById(R.id.list_consumed_package);
        assertEquals(2, quotas.getChildCount());
        View voice = quotas.getChildAt(0);
        assertEquals("Talk 30 minutes", ((TextView) voice.findViewById(R.id.package_name)).getText().toString());
        // A voice quota shows only the call bar.
        assertEquals(View.VISIBLE, voice.findViewById(R.id.package_bar_call).getVisibility());
        assertEquals(View.GONE, voice.findViewById(R.id.package_bar_sms).getVisibility());
        ViewGroup voiceBar = (ViewGroup) voice.findViewById(R.id.package_bar_call);
        // Used and total both read 30 min for the 30-minute package.
        assertEquals("30 min", ((TextView) voiceBar.findViewById(R.id.consumed_minutes)).getText().toString());
        assertEquals("30 min", ((TextView) voiceBar.findViewById(R.id.total_minutes)).getText().toString());
        // used and total stand apart, across the row
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, voiceBar.getChildAt(0).getLayoutParams().width);
        // The SMS row shows its own bar, which reuses the consumed_minutes id for its count.
        View sms = quotas.getChildAt(1);
        assertEquals(View.VISIBLE, sms.findViewById(R.id.package_bar_sms).getVisibility());
        assertEquals("50 sms", ((TextView) sms.findViewById(R.id.package_bar_sms).findViewById(R.id.consumed_minutes)).getText().toString());

        // the header (my_account) is row 0; then the purchases, newest first
        View newest = history.getAdapter().getView(1, null, history);
        // SMS 50 was subscribed last, so newest-first order puts it at row 1.
        assertEquals("SMS 50", ((TextView) newest.findViewById(R.id.purchase_name)).getText().toString());
        // With purchases present, the empty-history text is hidden.
        assertEquals(View.GONE, wrapper.findViewById(R.id.no_purchase_history).getVisibility());
    }

    @Test
    public void aFailedHistoryShowsTheErrorAndRetryShowsEachQuotaOnce() throws Exception {
        TestSupport.post("account/subscribe-package/5001", new JSONObject().put("mdn", mdn).put("session_id", session).put("autorenewal", "0"));
        // Only the next history call fails, with ecode 40009 and this message, which leaves the
        // retry free to succeed.
        TestSupport.server().failNext("account/purchased-history", 40009, "History is not available now");
        Intent i = ActivityWrapper.createIntent(Application.getInstance());
        i.setAction(ActivityWrapper.MY_ACCOUNT_FRAGMENT);
        final ActivityWrapper wrapper = Robolectric.buildActivity(ActivityWrapper.class, i).setup().get();
        final ViewGroup error = (ViewGroup) wrapper.findViewById(R.id.error_view);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 10);
        // The loading view is hidden once the error shows.
        assertEquals(View.GONE, wrapper.findViewById(R.id.loading).getVisibility());
        // The error view's children by position: index 1 holds the message and index 2 the retry
        // control.
        assertEquals("History is not available now", ((TextView) error.getChildAt(1)).getText().toString());

        error.getChildAt(2).performClick();
        final ListView history = (ListView) wrapper.findViewById(R.id.history_list);
        // Two rows after the retry: the header plus the one purchase.
        TestSupport.waitFor(() -> history.getAdapter().getCount() == 2, 10);
        assertEquals(2, history.getAdapter().getCount());
        // The retry does not duplicate the quota bars: one package gives one row.
        assertEquals(1, ((LinearLayout) wrapper.findViewById(R.id.list_consumed_package)).getChildCount());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
