/*
 * Shows the call history for one phone number, with a header for the caller's name, number and
 * avatar and a list of that number's past calls, newest first. onCreate reads the "number" extra
 * and builds the adapter, which queries the local CallerInfo table once and marks those calls
 * read. Each onResume reloads the caller through ContactUtils, attaches the adapter, rebuilds the
 * options menu and sends an analytics screen view. The options menu reads callerInfo, so it relies
 * on loadContactData having run and is rebuilt at the end of each load.
 */
package com.melvolin.esiatalk.ui.recentcalls;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.ui.helper.SingleActivity;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.TimeSince;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hirondelle.date4j.DateTime;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DetailRecentCallsActivity extends SingleActivity {

    private static final String TAG = DetailRecentCallsActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches; a successful result reloads the header and menu.
     */
    private static final int PICK_CONTACT_REQUEST = 100;
    CircularQuickContactBadge avatar;
    TextView displayName;
    TextView displayNumber;
    ListView listView;

    private ImageLoader imageLoader;

    /**
     * Built once in onCreate, so the query and the marking of calls as read happen once per
     * activity instance, not on every resume.
     */
    private ListAdapter adapter;
    /**
     * Replaced on every loadContactData call and read by onCreateOptionsMenu to choose which menu
     * items to show.
     */
    private CallerInfo callerInfo;
    private String phoneNumber;
    private Tracker tracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_recent_calls);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        avatar = (CircularQuickContactBadge) findViewById(R.id.avatar);
        displayName = (TextView) findViewById(R.id.display_name);
        displayNumber = (TextView) findViewById(R.id.display_number);
        listView = (ListView) findViewById(R.id.list);

        // The launching intent must carry a "number" string extra, because it keys both the
        // contact lookup and the call-history query.
        phoneNumber = getIntent().getExtras().getString("number");

        adapter = new ListAdapter(this, phoneNumber);
        tracker = Application.getInstance().getGaTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up contact changes made in other screens, such as the
        // add-contact screen opened from the menu without a result request.
        loadContactData();

        // GA
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void loadContactData() {
        callerInfo = ContactUtils.getInstance().findCallerInfo(this, phoneNumber);

        // The sign view is hidden when the caller is not on-net, and nothing in this class shows
        // it again for the life of the activity.
        if (!callerInfo.onnet)
            findViewById(R.id.sign).setVisibility(View.GONE);

        // Without a matching contact, the number goes in the name slot and the second line is
        // hidden; otherwise the name and number fill both lines.
        if (callerInfo == null || !callerInfo.contactExists) {
            displayName.setText(callerInfo.phoneNumber);
            displayNumber.setVisibility(View.GONE);
        } else {
            displayName.setText(callerInfo.name);
            displayNumber.setText(callerInfo.phoneNumber);
        }

        // A new loader is made on every load, sized to the theme's list item height, and its
        // processBitmap treats each queued value as the photo string passed to loadImage below.
        imageLoader = new ImageLoader(this, getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
        // The callerInfo.photoUrl given here is the data that processBitmap hands to
        // loadContactPhotoThumbnail.
        imageLoader.loadImage(callerInfo.photoUrl, avatar);

        listView.setAdapter(adapter);

        // Forces onCreateOptionsMenu to run again so the add-to-contact item matches the
        // callerInfo just loaded.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only PICK_CONTACT_REQUEST is handled, and any other request code is ignored without
        // calling super.
        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                Log.d(TAG, "PICK_CONTACT_REQUEST resultCode " + resultCode);
                if (resultCode == RESULT_OK) {
                    loadContactData();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recentcall_detail_menu, menu);
        // The delete item is always hidden, while add-to-contact shows only when the number has no
        // existing contact.
        menu.findItem(R.id.menu_delete_recent).setVisible(false);
        boolean contactExist = callerInfo.contactExists;

        if (contactExist) {
            menu.findItem(R.id.menu_add_to_contact).setVisible(false);
        } else {
            menu.findItem(R.id.menu_add_to_contact).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_delete_recent:
                // clearItem deletes every stored call for this number from the database, not just
                // the visible rows.
                adapter.clearItem();
                break;
            case R.id.menu_add_to_contact:
                // Opens the system add-contact flow with this number; on return, onResume reloads
                // the header and menu.
                startActivity(ContactUtils.getInstance().getAddContactIntent(this, null, phoneNumber));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns a square bitmap of imageSize by imageSize pixels, or null when the file is missing
     * or the provider gives no descriptor.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        // Assumes the photoData is either a URI pointing to the thumbnail, or a string representation of the contact ID.

        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor fd = null;
        try {
            // Creates a holder for the URI.
            Uri thumbUri;
            // If Android 3.0 or later
            if (Utils.hasHoneycomb()) {
                // Sets the URI from the incoming thumbnail data
                thumbUri = Uri.parse(photoData);
            } else {
                // Prior to Android 3.0, constructs the URI using the incoming contact ID
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);

                // Creates a URI from the contact URI by appending the content's "photo" directory
                thumbUri = Uri.withAppendedPath(contactUri, "photo");
            }
            // Retrieves a file descriptor from the provider. The "r" mode specifies read-only
            // access
            fd = this.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            // Gets a FileDescriptor from the file descriptor and decode the associated bitmap for
            // that file, sized using the parameter
            final FileDescriptor thumbFileDescriptor = fd.getFileDescriptor();
            // A null descriptor falls through to the final return null.
            if (thumbFileDescriptor != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(thumbFileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // A missing file yields no bitmap
        } finally {
            // In all cases, close the asset file descriptor
            if (fd != null) {
                // Close failures are swallowed so that the bitmap already decoded, or null, is
                // still returned.
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Converts the theme's listPreferredItemHeight into pixels with the display metrics; for
     * example, 64dp on a screen of density 2.0 gives 128.
     */
    private int getListPreferredItemHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        this.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        // Create a new DisplayMetrics object
        final DisplayMetrics metrics = new DisplayMetrics();

        // Populate the DisplayMetrics
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return theme value based on DisplayMetrics
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Callers must still add the "number" extra that onCreate reads.
     */
    public static Intent createIntent(Context context) {
        return new ActivityIntentBuilder<>(context, DetailRecentCallsActivity.class).build();
    }

    /**
     * Caches a row's subviews in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView callTypeIcon;
        TextView callType;
        TextView duration;
        TextView date;
    }


    /**
     * Lists the stored calls for one number; rows are display-only.
     */
    private class ListAdapter extends BaseAdapter {

        private List<CallerInfo> callList;
        private LayoutInflater inflater;
        private String number;
        private Context context;

        private ListAdapter(Context context, String number) {
            inflater = LayoutInflater.from(context);

            this.number = number;
            this.context = context;

            // Loads every CallerInfo row whose phone_number equals the number, with the largest
            // timestamp first.
            callList = new Select().from(CallerInfo.class).where("phone_number = ?", number).orderBy("timestamp DESC").execute();

            // Each call is marked read and saved one row at a time, so opening this screen clears
            // the unread state of every call from this number.
            for (CallerInfo callerInfo : callList) {
                callerInfo.read = 1;
                callerInfo.save();
            }
            notifyDataSetChanged();
        }

        public void clearItem() {
            new Delete().from(CallerInfo.class).where("phone_number = ?", number).execute();
            callList.clear();
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows ignore taps and show no selection highlight.
            return false;
        }

        @Override
        public int getCount() {
            return callList.size();
        }

        @Override
        public Object getItem(int i) {
            return callList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids are not stable after the list changes.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView != null) {
                // Reuse the recycled view
                holder = (ViewHolder) convertView.getTag();

            } else {
                // Inflate a new view
                convertView = inflater.inflate(R.layout.detail_recent_list_item, parent, false);

                holder = new ViewHolder();

                holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_type_icons);
                holder.callType = (TextView) convertView.findViewById(R.id.call_type);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);

                convertView.setTag(holder);
            }

            // Bind
            CallerInfo call = callList.get(position);

            // call_type is compared without regard to case; any value other than incoming or
            // outgoing is shown as a missed call.
            if (call.call_type.equalsIgnoreCase("incoming")) {
                holder.callTypeIcon.setImageResource(R.drawable.ic_icoming);
                holder.callType.setText(getString(R.string.incoming_call));
            } else if (call.call_type.equalsIgnoreCase("outgoing")) {
                holder.callTypeIcon.setImageResource(R.drawable.ic_outgoing);
                holder.callType.setText(getString(R.string.outgoing_call));
            } else {
                holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
                holder.callType.setText(getString(R.string.missed_call));
            }

            // The timestamp is turned into a DateTime in the device's default time zone.
            DateTime dateTime = DateTime.forInstant(call.timestamp, TimeZone.getDefault());
            // Any diffTime other than 0 or 1, such as 2 or more, falls to the full weekday, month,
            // day and year format.
            int diffTime = TimeSince.diffTime(call.timestamp);

            StringBuilder dateTimeWording = new StringBuilder();

            if (diffTime == 0) //  today
            {
                // The |at| in the pattern is literal text, so a call at 15:05 gives "at 03:05 PM",
                // which fills the placeholder in recent_today.
                dateTimeWording.append(String.format(context.getString(R.string.recent_today), dateTime.format("|at| hh12:mm a", Locale.getDefault())));

                holder.date.setText(dateTimeWording.toString());
            } else if (diffTime == 1) //  yesterday
            {
                dateTimeWording.append(String.format(context.getString(R.string.recent_yesterday), dateTime.format("|at| hh12:mm a", Locale.getDefault())));

                holder.date.setText(dateTimeWording.toString());
            } else {
                String date = dateTime.format("WWWW, MMMM D, YYYY |at| hh12:mm a", Locale.getDefault());

                holder.date.setText(date);
            }

            // Duration is shown only when both times are recorded; for example, a start of 1000
            // and an end of 61000 pass 60000 to TimeSince.duration.
            if (call.start_time != null && call.end_time != null) {
                long diff = call.end_time - call.start_time;

                holder.duration.setVisibility(View.VISIBLE);
                holder.duration.setText(TimeSince.duration(diff, context));
            } else {
                // Hiding the view here keeps a recycled row from showing the previous call's
                // duration.
                holder.duration.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
