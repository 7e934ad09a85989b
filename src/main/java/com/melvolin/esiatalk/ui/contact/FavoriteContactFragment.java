package com.melvolin.esiatalk.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.StickyContactAdapter;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.model.Contact;
import com.melvolin.esiatalk.ui.profile.ActivityWrapper;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import lb.library.PinnedHeaderListView;

/**
 * Lists favorite contacts under pinned section headers, with a search box. The list is loaded
 * through loader id 1 and reloaded when the search term changes, when a favorite-changed broadcast
 * arrives, or when the detail screen returns.
 */
public class FavoriteContactFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FavoriteContactFragment.class.getSimpleName();
    private static final String STATE_PREVIOUSLY_SELECTED_KEY =
            "com.example.android.contactslist.ui.SELECTED_ITEM";

    private PinnedHeaderListView listView;
    private EditText search;
    private LinearLayout searchBox;
    private StickyContactAdapter adapter;
    private boolean searchQueryChanged;
    private int mPreviouslySelectedSearchItem = 0;
    private String searchTerm;
    private ImageLoader imageLoader;

    private static final int START_ACTIVITY_DETAIL_CONTACT = 1001;

    public static FavoriteContactFragment newInstance() {
        return new FavoriteContactFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image size is the theme's list item height in pixels. processBitmap casts its data
        // to String, so every item handed to this loader must be a photo URI string (or, before
        // Honeycomb, a contact id).
        imageLoader = new ImageLoader(getActivity(),
                getListPreferredItemHeight(this)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail(FavoriteContactFragment.this, (String) data, getImageSize());
            }
        };

        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        ContactsWrapper.getInstance().favoriteContact(getActivity());
        adapter = new StickyContactAdapter(getActivity(), imageLoader, StickyContactAdapter.SHOW_FAVORITE_CONTACT);

        // Registered in onCreate and unregistered in onDestroy. Keep the two in matching
        // callbacks, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(favoriteReceiver, new IntentFilter(ACTION_FAVORITE_CONTACT_CHANGED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_contact, container, false);

        listView = (PinnedHeaderListView) v.findViewById(android.R.id.list);

        View header = inflater.inflate(
                R.layout.pinned_header_listview_side_header, listView, false);
        listView.setPinnedHeaderView(header);

        // Search field
        search = (EditText)v.findViewById(R.id.search);
        search.setHint(getString(R.string.search_favorite));
        searchBox = (LinearLayout) v.findViewById(R.id.search_box);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView.setOnItemClickListener(this);
        search.addTextChangedListener(this);

        adapter.setPinnedHeaderBackgroundColor(getResources().getColor(R.color.white));
        adapter.setPinnedHeaderTextColor(getResources().getColor(R.color.esia_title_grey));

        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);

        if (mPreviouslySelectedSearchItem == 0) {
            // Loader 1 reads searchTerm when it is created. Later term changes reach it through
            // restartLoader in onTextChanged.
            getLoaderManager().initLoader(1, null, this);
        }
    }

    public EditText getSearchEditText(){
        return search;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A tapped position can fall outside the adapter's cursor if the data changes between
        // layout and click. That click is dropped instead of crashing.
        try {
            Contact contactSelected = adapter.getItem(i);
            onContactSelected(contactSelected.getContactUri(), view);
        } catch (CursorIndexOutOfBoundsException e){}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only saved while a search is active
        if (!TextUtils.isEmpty(searchTerm)) {
            // Saves the current search query
            outState.putString("query", searchTerm);
            // Saves the previously selected search item
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY,
                    listView.getCheckedItemPosition());
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(favoriteReceiver);
    }

    /**
     * A null URI opens the profile screen instead of contact details. The detail request is
     * started on the activity with code 1001, so onActivityResult here only runs if the activity
     * passes the result on.
     */
    public void onContactSelected(Uri contactUri, View view) {
        if (contactUri == null) {
            Intent i = ActivityWrapper.createIntent(getActivity());
            i.setAction(ActivityWrapper.PROFILE_FRAGMENT);
            startActivity(i);
            return;
        }

        Intent intent = ContactDetailActivity.createIntent(getActivity());
        intent.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contactUri);

        // The detail screen must use the same transition name, "contact_picture", for the shared
        // avatar animation. Scene transitions need API 21, so older devices start without options.
        Pair<View, String> avatar = Pair.create(view.findViewById(android.R.id.icon), "contact_picture");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), avatar);
            getActivity().startActivityForResult(intent, START_ACTIVITY_DETAIL_CONTACT, options.toBundle());
        } else {
            getActivity().startActivityForResult(intent, START_ACTIVITY_DETAIL_CONTACT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogManager.d(TAG, "onActivityResult");
        switch (requestCode) {
            // Any return from the detail screen reloads favorites, whatever the result code.
            case START_ACTIVITY_DETAIL_CONTACT:
                refresh();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Only real changes restart the loader. Typing "a" sets the term to "a" and restarts once.
     * Clearing the box sets it to null and restarts again. Clearing an already empty box does
     * nothing.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty filter counts as no filter
        String newFilter;
        if (!TextUtils.isEmpty(charSequence)) {
            newFilter = charSequence.toString();
        } else {
            newFilter = null;
        }

        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if (searchTerm == null && newFilter == null) {
            return;
        }
        if (searchTerm == null || !searchTerm.equals(newFilter)) {
            if (newFilter != null) {
                this.searchTerm = newFilter;
            } else {
                this.searchTerm = null;
            }

            searchQueryChanged = true;
            // The search changed, restart the loader to get a new Cursor based on the new search
            // criteria
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Returns early once the fragment is detached, because getActivity() would be null. Posting to
     * the UI thread lets callers use any thread.
     */
    public void refresh() {
        if (isAdded()){
            getActivity().runOnUiThread(new UpdateUIFavoriteContact());
        }
    }

    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing against the constant makes the receiver ignore anything but the action it
            // was registered for.
            if (intent.getAction().equals(ACTION_FAVORITE_CONTACT_CHANGED)) {
                getActivity().runOnUiThread(new UpdateUIFavoriteContact());
            }
        }
    };

    public static final String ACTION_FAVORITE_CONTACT_CHANGED = "com.melvolin.esiatalk.FAVORITE_CHANGED";

    /**
     * Retrieves the height of standard icon size in list items. This helps place the image
     */
    static int getListPreferredItemHeight(Fragment fragment) {
        // getDimension converts the theme value to pixels using display density. For example, 64dp
        // at density 2.0 gives 128 px.
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        fragment.getActivity().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        // Create a new DisplayMetrics object
        final DisplayMetrics metrics = new DisplayMetrics();

        // Populate the DisplayMetrics
        fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return theme value based on DisplayMetrics
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Runs on a background thread. Returns null when the fragment is detached, the photo file is
     * missing, or no descriptor is available. The descriptor is closed in every case.
     */
    static Bitmap loadContactPhotoThumbnail(Fragment fragment, String photoData, int imageSize) {
        // Ensures the Fragment is still added to an activity. As this method is called in a
        // background thread, there's the possibility the Fragment is no longer attached and
        // added to an activity. If so, no need to spend resources loading the contact photo.
        if (!fragment.isAdded() || fragment.getActivity() == null) {
            return null;
        }

        // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file, the
        // ContentResolver can return an AssetFileDescriptor for the file.
        AssetFileDescriptor afd = null;

        // This "try" block catches an Exception if the file descriptor returned from the Contacts
        // Provider doesn't point to an existing file.
        try {
            Uri thumbUri;
            // If Android 3.0 or later, converts the Uri passed as a string to a Uri object.
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                // For versions prior to Android 3.0, appends the string argument to the content
                // Uri for the Contacts table.
                final Uri contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI, photoData);

                // Appends the content Uri for the Contacts.Photo table to the previously
                // constructed contact Uri to yield a content URI for the thumbnail image
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            // Retrieves a file descriptor from the Contacts Provider. To learn more about this
            // feature, read the reference documentation for
            // ContentResolver#openAssetFileDescriptor.
            afd = fragment.getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
            // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                // Decodes a Bitmap from the image pointed to by the FileDescriptor, and scales it
                // to the specified width and height
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        fileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // If the file pointed to by the thumbnail URI doesn't exist, or the file can't be
            // opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a
            // FileNotFoundException.
        } finally {
            // If an AssetFileDescriptor was returned, try to close it
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    // Closing a file descriptor might cause an IOException if the file is
                    // already closed. Nothing extra is needed to handle this.
                }
            }
        }

        // If the decoding failed, returns null
        return null;
    }

    /**
     * Queries favorites again and hands the new cursor, filtered by the current term, to the
     * adapter. It touches views, so it must run on the UI thread.
     */
    private class UpdateUIFavoriteContact implements Runnable {

        @Override
        public void run() {
            if (adapter != null) {
                Cursor c = ContactsWrapper.getInstance().favoriteContact(getActivity());
                adapter.setData(c, searchTerm);
            }
        }
    }

    /* Load data **/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 1 is known. Any other id yields a null loader.
        CursorLoader cursorLoader = null;
        switch (id){
            case 1:
                cursorLoader = ContactUtils.getInstance().loadContact(getActivity(), searchTerm, true);
                break;
            default:
                // An invalid id was passed in
                Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Assumes the loader always delivers a non-null cursor.
        Log.d(TAG, "onLoadFinished cursor size " + data.getCount());
        switch (loader.getId()) {
            case 1:
                adapter.setData(data, searchTerm);
                break;
            default:
                // An invalid id was passed in
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()){
            case 1:
                Log.d(TAG, "onLoaderReset");
                break;
        }
    }
}
