package com.melvolin.esiatalk.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.adapter.StickyContactAdapter;
import com.melvolin.esiatalk.model.Contact;
import com.melvolin.esiatalk.ui.profile.ActivityWrapper;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import info.hoang8f.android.segmented.SegmentedGroup;
import lb.library.PinnedHeaderListView;

/**
 * The Contacts tab: the contacts with a name and a number under pinned A-Z headers, the user's
 * own number first, with a search box. The toolbar's segmented control switches to the
 * favorites (FavoriteContactFragment). CallHome hands this fragment the results of request
 * code 1, the detail screen's.
 */
public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher,
        LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = ContactFragment.class.getSimpleName();
    private static final String FAVORITE_TAG = "favorite_contact";
    private static final int START_ACTIVITY_DETAIL_CONTACT = 1;
    private static final int LOADER_CONTACT = 1;

    public static final String ACTION_CONTACT_CHANGED = "com.melvolin.esiatalk.CONTACT_CHANGED";

    private PinnedHeaderListView listView;
    private EditText search;
    private View contactPanel;
    private View favoritePanel;
    private StickyContactAdapter adapter;
    private String searchTerm;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        adapter = new StickyContactAdapter(getActivity(), imageLoader, StickyContactAdapter.SHOW_ALL_CONTACT);

        getActivity().registerReceiver(contactReceiver, new IntentFilter(ACTION_CONTACT_CHANGED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.contact_fragment, container, false);

        contactPanel = v.findViewById(R.id.contact_panel);
        favoritePanel = v.findViewById(R.id.favorite_container);

        listView = (PinnedHeaderListView) v.findViewById(android.R.id.list);
        View header = inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false);
        listView.setPinnedHeaderView(header);

        search = (EditText) v.findViewById(R.id.search);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        topBar(v);
    }

    private void topBar(View v) {
        if (getActivity() instanceof ActionBarActivity) {
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ActionBarActivity abc = (ActionBarActivity) getActivity();
            abc.setSupportActionBar(toolbar);
            abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
            abc.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            abc.getSupportActionBar().setHomeButtonEnabled(false);
        }

        SegmentedGroup control = (SegmentedGroup) v.findViewById(R.id.segmented_control_menu_group);
        ((RadioButton) v.findViewById(R.id.left_button)).setChecked(true);
        control.setOnCheckedChangeListener(this);
        control.setTintColor(getResources().getColor(R.color.white), getResources().getColor(R.color.esia_light));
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

        getLoaderManager().initLoader(LOADER_CONTACT, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(contactReceiver);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean favorite = checkedId == R.id.right_button;
        if (favorite && getChildFragmentManager().findFragmentByTag(FAVORITE_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.favorite_container, FavoriteContactFragment.newInstance(), FAVORITE_TAG)
                    .commit();
        }
        favoritePanel.setVisibility(favorite ? View.VISIBLE : View.GONE);
        contactPanel.setVisibility(favorite ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Contact contact = adapter.getItem(i);
        if (contact != null) {
            onContactSelected(contact.getContactUri(), view);
        }
    }

    /**
     * A null URI, the "My number" row, opens the profile.
     */
    private void onContactSelected(Uri contactUri, View view) {
        if (contactUri == null) {
            Intent i = ActivityWrapper.createIntent(getActivity());
            i.setAction(ActivityWrapper.PROFILE_FRAGMENT);
            startActivity(i);
            return;
        }

        Intent intent = ContactDetailActivity.createIntent(getActivity());
        intent.putExtra(ContactDetailActivity.EXTRA_CONTACT_URI, contactUri);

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
        if (requestCode == START_ACTIVITY_DETAIL_CONTACT) {
            refresh();
        }
    }

    private void refresh() {
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_CONTACT, null, this);
        }
    }

    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String newFilter = TextUtils.isEmpty(charSequence) ? null : charSequence.toString();
        if (TextUtils.equals(searchTerm, newFilter)) {
            return;
        }
        searchTerm = newFilter;
        getLoaderManager().restartLoader(LOADER_CONTACT, null, this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Retrieves the height of standard icon size in list items. This helps place the image
     */
    private int getListPreferredItemHeight() {
        // getDimension converts the theme value to pixels using display density. For example, 64dp
        // at density 2.0 gives 128 px.
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        getActivity().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        // Create a new DisplayMetrics object
        final DisplayMetrics metrics = new DisplayMetrics();

        // Populate the DisplayMetrics
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return theme value based on DisplayMetrics
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Runs on a background thread. Returns null when the fragment is detached, the photo file is
     * missing, or no descriptor is available. The descriptor is closed in every case.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        // Ensures the Fragment is still added to an activity. As this method is called in a
        // background thread, there's the possibility the Fragment is no longer attached and
        // added to an activity. If so, no need to spend resources loading the contact photo.
        if (!isAdded() || getActivity() == null) {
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
            afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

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


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ContactUtils.getInstance().loadContact(getActivity(), searchTerm, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            adapter.setData(data, searchTerm);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
