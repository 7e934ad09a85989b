/*
 * Drives the Contacts tab of a signed-in CallHome under Robolectric, against a fake contacts
 * provider seeded with four people, one of whom has no phone number. Each test opens the tab
 * through contactTab, which stores the activity controller and the activity in fields that
 * tearDown and the assertions rely on, so every test must call it before tearDown runs. The tests
 * cover the contact list, search highlighting, the favorites child fragment and the detail
 * screen's star. They read names back through names and the provider's starred flag through
 * starred.
 */
package com.melvolin.esiatalk.ui.contact;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.host.ContactsProvider;
import com.melvolin.esiatalk.model.Contact;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.ui.call.CallHomeTest;
import com.melvolin.esiatalk.ui.profile.ActivityWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    /**
     * The signed-in number, fresh for each test; the list's first row shows it through
     * R.string.my_number.
     */
    private String mdn;
    private ActivityController<CallHome> controller;
    private CallHome home;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        // The suffix is 1000000 plus nextInt(9000000), so it always has seven digits: nextInt
        // returning 234567 gives 1234567 and an mdn of 628111234567.
        mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        CallHomeTest.signedIn(mdn); // the host binds SipService for CallHome, as Android would
        ContactsProvider.install();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ContactsProvider.addContact(ctx, "Citra", new String[]{"081311112222"}, null, "Jl. Sudirman 2, Bandung", false);
        ContactsProvider.addContact(ctx, "andi", new String[]{"081311113333"}, null, null, false);
        // The last argument stars Budi, the only starred seed; both numbers belong to this one
        // contact.
        ContactsProvider.addContact(ctx, "Budi", new String[]{"081311114444", "021555666"}, null, null, true);
        // Has an e-mail but no phone number, and the list below is expected to leave it out.
        ContactsProvider.addContact(ctx, "No Number", new String[0], "x@example.com", null, false);
    }

    @Test
    public void contactsTabListsContactsUnderHeadersAndSearchNarrowsIt() throws Exception {
        ContactFragment fragment = contactTab();
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Four rows: the own-number row plus the three contacts that have numbers.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5);

        // Sorting ignores case, since lowercase andi comes before Budi; the own-number row stays
        // on top.
        assertEquals("[" + home.getString(R.string.my_number, mdn) + ", andi, Budi, Citra]",
                names(list.getAdapter()).toString());
        // Row 0, the own-number row, opens the user's profile rather than a contact.
        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityWrapper.PROFILE_FRAGMENT, profile.getAction());

        EditText search = (EditText) fragment.getView().findViewById(R.id.search);
        // "bu" matches only Budi, but the own-number row stays while filtering, so the count drops
        // to two rather than one.
        search.setText("bu");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5);
        assertEquals("[" + home.getString(R.string.my_number, mdn) + ", Budi]", names(list.getAdapter()).toString());
        // Row 1 is Budi; its name carries exactly one highlight span, over characters 0 to 2, the
        // matched letters.
        CharSequence shown = ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText();
        TextAppearanceSpan[] marks = ((Spanned) shown).getSpans(0, shown.length(), TextAppearanceSpan.class);
        assertEquals(1, marks.length);
        assertEquals(0, ((Spanned) shown).getSpanStart(marks[0]));
        assertEquals(2, ((Spanned) shown).getSpanEnd(marks[0]));
    }

    @Test
    public void starInDetailTogglesFavoriteAndTheFavoritesListFollows() throws Exception {
        ContactFragment fragment = contactTab();
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5);

        // right_button shows favorites in a child fragment; idling the looper lets that
        // transaction run before the fragment is fetched.
        fragment.getView().findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper();
        final ListView favorites = (ListView) fragment.getChildFragmentManager().getFragments().get(0).getView()
                .findViewById(android.R.id.list);
        // The own-number row plus Budi, the only starred seed.
        TestSupport.waitFor(() -> favorites.getAdapter() != null && favorites.getAdapter().getCount() == 2, 5);
        assertEquals("[" + home.getString(R.string.my_number, mdn) + ", Budi]", names(favorites.getAdapter()).toString());

        // Back on the full list, the rows are own number, andi, Budi, Citra, so position 3 is
        // Citra.
        fragment.getView().findViewById(R.id.left_button).performClick();
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent open = shadowOf(home).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        assertFalse(detail.isFinishing()); // opened by its lookup URI
        assertEquals("Jl. Sudirman 2, Bandung", ((TextView) ((LinearLayout) detail.findViewById(R.id.container_address))
                .getChildAt(0).findViewById(R.id.address)).getText().toString());
        // Citra was seeded unstarred, so the star starts unselected.
        View star = detail.findViewById(R.id.favorite_button);
        assertFalse(star.isSelected());
        star.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(star.isSelected());
        // The tap writes the starred flag to the provider, and the favorites list follows without
        // the test refreshing it, with Citra sorted after Budi.
        assertEquals(1, starred("Citra"));
        assertEquals("[" + home.getString(R.string.my_number, mdn) + ", Budi, Citra]", names(favorites.getAdapter()).toString());

        // A second tap reverses both the flag and the list.
        star.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(star.isSelected());
        assertEquals(0, starred("Citra"));
        assertEquals("[" + home.getString(R.string.my_number, mdn) + ", Budi]", names(favorites.getAdapter()).toString());
    }

    @Test
    public void favoritesRefreshWithTwoNamelessStarredContacts() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // no name, number or e-mail, so the provider gives them no display name
        ContactsProvider.addContact(ctx, null, new String[0], null, "Jl. Asia 1", true);
        // Two such contacts, so the favorites list holds two entries without a display name at the
        // same time.
        ContactsProvider.addContact(ctx, null, new String[0], null, "Jl. Asia 2", true);
        ContactFragment fragment = contactTab();
        fragment.getView().findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper();
        FavoriteContactFragment favorites = (FavoriteContactFragment) fragment.getChildFragmentManager().getFragments().get(0);
        // refresh is called directly, rebuilding the list while both nameless rows are present.
        favorites.refresh();
        // The own-number row, Budi and the two nameless contacts make four.
        assertEquals(4, ((ListView) favorites.getView().findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Looks the contact up by exact display name and returns its STARRED column, 1 for starred and
     * 0 for not; the name must exist, because the first row is read directly.
     */
    private static int starred(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Opens CallHome (the signed-in start) and taps its Contacts tab. */
    private ContactFragment contactTab() {
        // Keeps controller and home in fields for tearDown and for the tests' string lookups.
        controller = Robolectric.buildActivity(CallHome.class, CallHome.createIntent(Application.getInstance())).setup();
        home = controller.get();
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        // Runs the main-thread work queued by the tab click, such as the fragment transaction, so
        // the lookup by tag finds the fragment.
        ShadowLooper.idleMainLooper();
        return (ContactFragment) home.getSupportFragmentManager().findFragmentByTag(CallHome.CONTACT_TAB);
    }

    /**
     * Reads each row's display name; every row, the own-number row included, must be a Contact or
     * the cast fails.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Contact) adapter.getItem(i)).getDisplayName());
        }
        return names;
    }
}
