/*
 * Robolectric tests of the top-up page, reached through the fourth tab of CallHome. setUp installs
 * PlayBillingService; openTopUpPage then signs in a random user, builds CallHome, clicks tab index
 * 3, runs the main looper and waits until the denominations container holds two views. The tests
 * check the listed denominations, the history and the purchase request sent through Play. They
 * also check that the history hides when there are no top-ups, and that tearing the screen down
 * while server answers are held back does not crash. controller lives in a field so tearDown can
 * destroy whatever activity a test leaves open.
 */
package com.melvolin.esiatalk.ui.topup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.host.PlayBillingService;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.call.CallHomeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopupFragmentTest {

    private ActivityController<CallHome> controller;

    private CallHome home;
    private ViewGroup denoms;

    @Before
    public void setUp() throws Exception {
        PlayBillingService.install();
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves set controller to null, so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Signs a new user in, opens the Packages tab (Top-up page) and waits for its denominations. */
    private void openTopUpPage() throws Exception {
        // nextInt(9000000) gives 0 to 8999999, so the suffix always has seven digits, from 1000000
        // to 9999999; for example, 0 gives 628111000000.
        CallHomeTest.signedIn("62811" + (1000000 + new Random().nextInt(9000000)));
        controller = Robolectric.buildActivity(CallHome.class, CallHome.createIntent(Application.getInstance())).setup();
        home = controller.get();
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        // Runs the work posted by the tab click before the container is looked up.
        ShadowLooper.idleMainLooper();
        denoms = (ViewGroup) home.findViewById(R.id.iab_contanier);
        assertNotNull(denoms);
        TestSupport.waitFor(() -> denoms.getChildCount() == 2, 10);
        assertEquals(2, denoms.getChildCount());
    }

    @Test
    public void topUpPageListsDenominationsAndHistoryAndBuysThroughPlay() throws Exception {
        openTopUpPage();
        ListView history = (ListView) home.findViewById(R.id.topup_history_list);
        assertEquals(View.VISIBLE, home.findViewById(R.id.topup_history_container).getVisibility());
        assertTrue(((TextView) denoms.getChildAt(0).findViewById(R.id.iab_topup_text)).getText().toString().contains("Rp 25.000"));
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) history.getAdapter();
        // The history adapter is wrapped for header views, so the row count is taken from the
        // wrapped adapter; exactly one top-up is expected.
        assertEquals(1, adapter.getWrappedAdapter().getCount());

        ((Button) denoms.getChildAt(0).findViewById(R.id.purchase_topup)).performClick();
        TestSupport.waitFor(() -> shadowOf(home).getLastIntentSenderRequest() != null, 10);
        assertNotNull(shadowOf(home).getLastIntentSenderRequest());
        assertEquals(CallHome.RC_REQUEST, shadowOf(home).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void leavingWhileARequestIsPendingIsNoCrash() throws Exception {
        openTopUpPage();
        // Holding the server's lock keeps its answers back until the screen is gone.
        synchronized (TestSupport.server()) {
            ((Button) denoms.getChildAt(0).findViewById(R.id.purchase_topup)).performClick();
            controller.pause().stop().destroy();
            // Cleared so tearDown does not destroy the same controller again.
            controller = null;
        }
        // The condition is never true, so this only waits out the whole limit while the held-back
        // answers reach the destroyed screen. The test passes if none of them crashes.
        TestSupport.waitFor(() -> false, 2);
        // The history is answered after leaving, and then the denominations
        controller = Robolectric.buildActivity(CallHome.class, CallHome.createIntent(Application.getInstance())).setup();
        synchronized (TestSupport.server()) {
            ((TabWidget) controller.get().findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
            ShadowLooper.idleMainLooper();
            controller.pause().stop().destroy();
            controller = null;
        }
        TestSupport.waitFor(() -> false, 3);
    }

    @Test
    public void withoutTopUpsTheHistoryIsHidden() throws Exception {
        TestSupport.server().setInitialBalance(0);
        try {
            openTopUpPage();
        } finally {
            // Restored in finally, so the server is back at 10000 for the other tests even when
            // openTopUpPage fails.
            TestSupport.server().setInitialBalance(10000);
        }
        ListView history = (ListView) home.findViewById(R.id.topup_history_list);
        assertEquals(0, ((HeaderViewListAdapter) history.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.topup_history_container).getVisibility());
    }
}
