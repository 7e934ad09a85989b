/*
 * Robolectric tests for the package shop page in CallHome, run against the test server. setUp
 * signs in a fresh random number and opens the fourth tab. It presses the right button, which
 * moves the pager to page 1, and waits until the list holds four packages behind its header. Tests
 * read the balance from the server's profile, buy through buy() (Buy, then confirm, then wait for
 * the answer dialog) and force server failures with failNext to check the error view and retry.
 * The list's header sits at adapter position 0, so package row n is at position n + 1.
 */
package com.melvolin.esiatalk.ui.shop;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.adapter.AvailablePackageAdapter;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.call.CallHomeTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;

import tr.xip.errorview.ErrorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyPackageFragmentTest {

    private String mdn, session;
    private ActivityController<CallHome> controller;
    private CallHome home;
    private ViewPager pager;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // A random seven-digit suffix gives each run its own account and balance.
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        session = CallHomeTest.signedIn(mdn);
        controller = Robolectric.buildActivity(CallHome.class, CallHome.createIntent(Application.getInstance())).setup();
        home = controller.get();
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper();
        pager = (ViewPager) home.findViewById(R.id.call_tab_viewpager);
        // The right button moves the call tab's pager to page 1, where the package list lives.
        assertEquals(1, pager.getCurrentItem());
        list = (ListView) home.findViewById(R.id.buy_package_list);
        // The adapter is a HeaderViewListAdapter; its wrapped adapter counts the packages alone.
        // The wait allows up to 10 for the server to answer with all four.
        TestSupport.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 4, 10);
    }

    @After
    public void tearDown() {
        // controller stays null if setUp failed before building the activity; otherwise the
        // activity is taken down so it does not outlive the test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Read from the server rather than the app, so a purchase is checked where it is recorded.
     */
    private double balance() throws Exception {
        return TestSupport.post("account/profile", new JSONObject().put("mdn", mdn).put("session_id", session))
                .getJSONObject("data").getDouble("balance");
    }

    /** Taps Buy on the package's row (rows follow the header), confirms, and returns the dialog holding the answer's view. */
    private Dialog buy(int row, int answerView) throws Exception {
        // row + 1 skips the header; buy(1, ...) uses adapter position 2.
        View item = list.getAdapter().getView(row + 1, null, list);
        item.findViewById(R.id.button_buy).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.right_button).performClick();
        // The answer counts as shown once a dialog other than the confirmation is latest and holds
        // answerView; dialog_title marks the success dialog, message the low-balance offer.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(answerView) != null, 10);
        assertNotSame(confirm, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void buyingWithEnoughBalanceSucceedsAndLowersIt() throws Exception {
        // Position 2 is package row 1, the same package bought below.
        list.performItemClick(null, 2, 2);
        assertTrue("the tapped row's package is the one expanded", ((AvailablePackageAdapter.Package) list.getItemAtPosition(2)).toggle);
        // A freshly built view for that position must show the expanded description panel.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.panel_desc).getVisibility());
        assertEquals("0 minutes, 50 SMS, valid 7 days", ((TextView) row.findViewById(R.id.text_description)).getText().toString());

        double before = balance();
        Dialog done = buy(1, R.id.dialog_title);
        assertEquals(home.getString(R.string.congratulations), ((TextView) done.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("You have bought SMS 50", ((TextView) done.findViewById(R.id.text_dialog)).getText().toString());
        // The package costs 3000; the drop must appear both on the server and in the app's cached
        // profile.
        assertEquals(before - 3000, balance(), 0.001);
        assertEquals(before - 3000, AccountManager.getInstance().getProfile().getBalance(), 0.001);

        // The last adapter position holds the tariff button, whose tap starts InfoTarifActivity.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.button_check).performClick();
        assertEquals(InfoTarifActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the list page's error view and checks that the spinner is gone and the message shown. */
    private ErrorView shownError(String message) throws Exception {
        Fragment page = null;
        // Among the package tab's child fragments, the last BuyPackageFragment that has a view is
        // taken as the page on screen.
        for (Fragment f : home.getSupportFragmentManager().findFragmentByTag(CallHome.PACKAGE_TAB).getChildFragmentManager().getFragments())
            if (f instanceof BuyPackageFragment && f.getView() != null) page = f;
        ErrorView error = (ErrorView) page.getView().findViewById(R.id.error_view);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, page.getView().findViewById(R.id.loading).getVisibility());
        // The error view's child 1 is its message text; child 2 is the retry button the test taps.
        assertTrue(((TextView) error.getChildAt(1)).getText().toString().contains(message));
        return error;
    }

    @Test
    public void aFailedOrMalformedListShowsTheErrorAndRetryLoadsIt() throws Exception {
        // Leaving the Packages tab and coming back loads the list again
        TestSupport.server().failNext("account/available-packages", 40009, "Packages are not available now");
        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        tabs.getChildTabViewAt(3).performClick();
        ShadowLooper.idleMainLooper();
        ErrorView error = shownError("Packages are not available now");
        // The first retry gets this reply and must show an error naming data; the second retry is
        // expected to load the normal list.
        TestSupport.server().failNext("account/available-packages", 0, "SUCCESS"); // its data is no list
        error.getChildAt(2).performClick();
        shownError("data").getChildAt(2).performClick();
        // Looked up again instead of reusing the field set in setUp, after the tab switch and
        // reloads.
        list = (ListView) home.findViewById(R.id.buy_package_list);
        TestSupport.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 4, 10);
        assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void tooLittleBalanceOffersTheTopUpPage() throws Exception {
        double before = balance();
        // Package row 3 costs more than the new account holds, so the answer is the offer dialog
        // rather than a purchase.
        Dialog offer = buy(3, R.id.message);
        assertTrue(((TextView) offer.findViewById(R.id.message)).getText().toString().contains("too low"));
        offer.findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the offer moves the pager back to page 0, and no money is taken.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(before, balance(), 0.001);
    }
}
