/*
 * Shows the device contacts through a LoaderManager cursor loader that reads searchTerm, and feeds
 * them to StickyContactAdapter in a PinnedHeaderListView. Contact photos come from an ImageLoader.
 * The loader restarts when the search text changes, when a CONTACT_CHANGED broadcast arrives, and
 * when the detail screen returns; each restart builds a new loader with the current term. The
 * segmented control toggles between this list and a FavoriteContactFragment child, which is added
 * on first use and kept afterwards.
 */
package com.melvolin.esiatalk.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.melvolin.esiatalk.utils.contact.ContactUtils;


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
    /**
     * Shares the value 1 with LOADER_CONTACT. One is an activity request code and the other a
     * loader id, so the two don't clash.
     */
    private static final int START_ACTIVITY_DETAIL_CONTACT = 1;
    private static final int LOADER_CONTACT = 1;

    /**
     * Any broadcast of this action makes the list reload while this fragment exists.
     */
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

        // Photos are loaded at the list's preferred row height. Each load key is a String passed
        // to FavoriteContactFragment's thumbnail helper.
        imageLoader = new ImageLoader(getActivity(), FavoriteContactFragment.getListPreferredItemHeight(this)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return FavoriteContactFragment.loadContactPhotoThumbnail(ContactFragment.this, (String) data, getImageSize());
            }
        };
        // The placeholder shown until a photo has loaded.
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        adapter = new StickyContactAdapter(getActivity(), imageLoader, StickyContactAdapter.SHOW_ALL_CONTACT);

        // Registered in onCreate and unregistered in onDestroy, so refreshes are requested for the
        // fragment's whole life, not just while it is visible.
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
        // Only an ActionBarActivity takes the toolbar as its action bar. Other hosts still get the
        // segmented control.
        if (getActivity() instanceof ActionBarActivity) {
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ActionBarActivity abc = (ActionBarActivity) getActivity();
            abc.setSupportActionBar(toolbar);
            abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
            abc.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            abc.getSupportActionBar().setHomeButtonEnabled(false);
        }

        // The left button is checked before the listener is attached, so the initial selection
        // does not call onCheckedChanged and the panels keep their inflated visibility.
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

        // Starts the loader, or reconnects to an existing one; results arrive in onLoadFinished.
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
        // The favorites fragment is added only on the first switch. Later switches find it by tag
        // and only toggle visibility.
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
        // Rows that have no Contact item are ignored.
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

        // Pairs the row's icon view with the transition name "contact_picture". The animation is
        // used only on Lollipop and later; older versions start the screen without it.
        Pair<View, String> avatar = Pair.create(view.findViewById(android.R.id.icon), "contact_picture");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), avatar);
            // Started through the activity, so the result reaches this fragment only when the
            // activity passes it on.
            getActivity().startActivityForResult(intent, START_ACTIVITY_DETAIL_CONTACT, options.toBundle());
        } else {
            getActivity().startActivityForResult(intent, START_ACTIVITY_DETAIL_CONTACT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, reloads the list.
        if (requestCode == START_ACTIVITY_DETAIL_CONTACT) {
            refresh();
        }
    }

    private void refresh() {
        // Skipped unless the fragment is added to an activity.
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
        // Empty text becomes null, and an unchanged term returns without restarting the loader.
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads searchTerm when the loader is built, so a new term takes effect only through
        // restartLoader.
        return ContactUtils.getInstance().loadContact(getActivity(), searchTerm, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current list in place.
        if (data != null) {
            adapter.setData(data, searchTerm);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
