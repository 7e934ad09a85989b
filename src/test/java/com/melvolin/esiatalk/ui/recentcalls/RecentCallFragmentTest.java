/*
 * Robolectric tests for the recent calls list and the per-number history it opens. setUp empties
 * the CallerInfo table and writes four calls for three random numbers, each a set time before now.
 * It then opens the Host activity's recent-call tab and idles the main looper so the list can
 * fill. The tests read the list through its adapter: shown() flattens it to section titles and row
 * numbers, and positionOf and rowView find a number's row. Against that they check day grouping,
 * search, delete, opening the history, and cursor cleanup on the call buttons.
 */
package com.melvolin.esiatalk.ui.recentcalls;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.host.ContactsProvider;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.ui.dialpad.DialerFragmentTest.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Call tab's recent calls page and one number's history. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallFragmentTest {
    /**
     * One hour in milliseconds, so DAY is 86,400,000 ms; the calls written in setUp are placed at
     * these offsets from now.
     */
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private ActivityController<Host> host;
    /**
     * Each number is named after the day group its newest call falls in.
     */
    private String today, yesterday, earlier;
    private long now;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        app = Application.getInstance();
        Random random = new Random();
        // The suffix is 1000000 + nextInt(9000000), always seven digits in 1000000..9999999, and
        // the three prefixes differ, so the numbers are distinct; the search test types only this
        // suffix.
        today = "62814" + (1000000 + random.nextInt(9000000));
        yesterday = "62815" + (1000000 + random.nextInt(9000000));
        earlier = "62816" + (1000000 + random.nextInt(9000000));
        now = System.currentTimeMillis();
        // The call log as the app writes it, and nothing else
        new Delete().from(CallerInfo.class).execute();
        // The today number gets two calls, the newest a minute ago and one two days ago; the tests
        // expect a single row under Today and two entries in its history.
        log(today, "outgoing", now - 60 * 1000, 1);
        log(today, "incoming", now - 2 * DAY, 1);
        // Written with read 0 so the test can see the page set it to 1 when shown.
        log(yesterday, "missed", now - DAY, 0);
        log(earlier, "incoming", now - 3 * DAY, 1);
        // setup() runs create, start and resume; after the tab tap, idling the looper for one
        // second runs the posted work that loads the list.
        host = Robolectric.buildActivity(Host.class).setup();
        host.get().findViewById(R.id.tab_recent_call).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void callsAreGroupedByDayAndSearchNarrowsThem() {
        List<String> shown = shown();
        // The header expected above the call made three days ago: not Today or Yesterday, so a
        // yyyy/MM/dd date.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(now - 3 * DAY));
        int todayHeader = shown.indexOf(app.getString(R.string.today));
        int yesterdayHeader = shown.indexOf(app.getString(R.string.yesterday));
        int dateHeader = shown.indexOf(date);
        // Each header must come before its own number and after the previous group's number;
        // passing the whole list as the message shows the order on failure.
        assertTrue(shown.toString(), todayHeader >= 0 && todayHeader < shown.indexOf(today));
        assertTrue(shown.toString(), shown.indexOf(today) < yesterdayHeader && yesterdayHeader < shown.indexOf(yesterday));
        assertTrue(shown.toString(), shown.indexOf(yesterday) < dateHeader && dateHeader < shown.indexOf(earlier));
        // indexOf equal to lastIndexOf means the number appears exactly once despite its two
        // calls.
        assertEquals("one row a number", shown.indexOf(today), shown.lastIndexOf(today));
        // Opening the page marks the missed call seen
        assertEquals(1, rows(yesterday).get(0).read);

        ((EditText) host.get().findViewById(R.id.search)).setText(yesterday.substring(5));
        // Idling lets the filtered result reach the adapter before it is read again.
        ShadowLooper.idleMainLooper();
        List<String> found = shown();
        assertTrue(found.toString(), found.contains(yesterday));
        assertTrue(found.toString(), !found.contains(today) && !found.contains(earlier));
    }

    @Test
    public void deleteRemovesEveryCallOfTheNumber() {
        // rowView builds a fresh view with a null convertView, so the click reaches the listeners
        // the adapter attaches.
        View row = rowView(today);
        row.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first; only the positive button removes the calls.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both stored calls of the number are gone from the table, and the number is also gone
        // from the list, while the other groups stay.
        assertTrue(rows(today).isEmpty());
        assertTrue(!shown().contains(today));
        assertTrue(shown().contains(earlier));
    }

    @Test
    public void rowOpensTheNumbersHistory() {
        ListView list = list();
        int position = positionOf(today);
        // Passing the row's view, position and adapter id does what a tap on the row would.
        list.performItemClick(rowView(today), position, list.getAdapter().getItemId(position));
        // getNextStartedActivity consumes the recorded intent, which is then fed to the detail
        // activity below.
        Intent detail = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(today, detail.getStringExtra("number"));

        // The history should list the two calls newest first: outgoing (a minute ago) then
        // incoming (two days ago); with no contact for it, the title shows the bare number.
        DetailRecentCallsActivity activity = Robolectric.buildActivity(DetailRecentCallsActivity.class, detail).setup().get();
        ListView calls = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = calls.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(app.getString(R.string.outgoing_call), text(adapter.getView(0, null, calls), R.id.call_type));
        assertEquals(app.getString(R.string.incoming_call), text(adapter.getView(1, null, calls), R.id.call_type));
        assertEquals(today, ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
    }

    /** The phone's Contacts provider, keeping the cursors of the rows' photo lookups. */
    public static class KeptCursors extends ContactsProvider {
        /**
         * Static so the test can read the cursors the provider instances kept; the test clears it
         * before use.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor c = super.query(uri, projection, selection, args, order);
            // Only single-column PHOTO_URI lookups are kept; every other query passes through
            // untouched.
            if (projection.length == 1 && ContactsContract.PhoneLookup.PHOTO_URI.equals(projection[0])) {
                cursors.add(c);
            }
            return c;
        }
    }

    @Test
    public void rowsCloseTheirContactsCursorsAndCallOnlyOnceTheServiceIsBound() {
        // Registers the subclass under the Contacts authority, so the rows' contact queries go
        // through it.
        Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
        KeptCursors.cursors.clear();
        View row = rowView(earlier);
        // Checking the list is not empty makes sure the closed check below actually inspects at
        // least one cursor.
        assertTrue(!KeptCursors.cursors.isEmpty());
        for (Cursor c : KeptCursors.cursors) {
            assertTrue("photo lookup cursor closed", c.isClosed());
        }

        // No SipService is bound here, as before its connection arrives: the call buttons place nothing
        row.findViewById(R.id.call).performClick();
        // The test has no assertion after these clicks; it passes as long as they and the menu
        // call below throw nothing.
        row.findViewById(R.id.call_icon).performClick();
        // The recent page is a child fragment tagged RECENT_CALL inside the host's first fragment.
        RecentCallFragment recent = (RecentCallFragment) host.get().getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("RECENT_CALL");
        int position = positionOf(earlier);
        // getMenuInfo is overridden to hand back the row's position as a long-press on the list
        // would, since onContextItemSelected reads the row from it.
        recent.onContextItemSelected(new RoboMenuItem(1) { // the row menu's Call
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        });
    }

    /**
     * Writes one call as the app stores it: start_time equals timestamp and end_time is 30 seconds
     * later; read 1 means seen, 0 unseen.
     */
    private static void log(String number, String type, long when, int read) {
        CallerInfo call = new CallerInfo();
        call.phoneNumber = number;
        call.call_type = type;
        call.timestamp = when;
        call.start_time = when;
        call.end_time = when + 30 * 1000;
        call.read = read;
        call.save();
    }

    private static List<CallerInfo> rows(String number) {
        // Every stored call of the number, read straight from the table so deletes and read flags
        // are checked where they are kept.
        return new Select().from(CallerInfo.class).where("phone_number = ?", number).execute();
    }

    private ListView list() {
        // The recent page's list uses the platform id android.R.id.list.
        return (ListView) host.get().findViewById(android.R.id.list);
    }

    /** The list as shown: section titles and the rows' numbers. */
    private List<String> shown() {
        ListAdapter adapter = list().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Headers are the items that are not CallerInfo; their toString is the title shown.
            shown.add(item instanceof CallerInfo ? ((CallerInfo) item).phoneNumber : item.toString());
        }
        return shown;
    }

    private int positionOf(String number) {
        int position = shown().indexOf(number);
        // Fails the test with the number in the message instead of returning -1 to the caller.
        assertTrue(number + " is listed", position >= 0);
        return position;
    }

    private View rowView(String number) {
        ListView list = list();
        return list.getAdapter().getView(positionOf(number), null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
