/*
 * Shows the call history stored as CallerInfo rows through ActiveAndroid, in a pinned-header list
 * with search, swipe actions and a context menu. onCreateView wires the views, and
 * onActivityCreated attaches the search watcher. onResume binds SipService and then resets the
 * search text, which reaches onTextChanged and rebuilds the list through initList. Each rebuild,
 * whether from search, setSeen or a delete, makes a new RecentCallAdapter and wraps it in a
 * SimpleSectionedListAdapter that adds date headers. Outgoing calls go through the shared
 * ISipService field, which stays null until the service connection reports in, so every call path
 * checks it first.
 */
package com.melvolin.esiatalk.ui.recentcalls;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;
import com.melvolin.esiatalk.ui.sms.SmsViewActivity;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.TimeSince;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.widgets.CallTypeIconsView;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionListView;

import hirondelle.date4j.DateTime;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List positions passed to the click and context-menu callbacks belong to the sectioned adapter,
 * so header rows are counted in them.
 */
public class RecentCallFragment extends Fragment implements TextWatcher,AdapterView.OnItemClickListener {
    private static final String TAG = RecentCallFragment.class.getSimpleName();

    private PinnedSectionListView listView;
    private RecentCallAdapter adapter;
    private EditText search;
    private LinearLayout searchBox;
    /**
     * Item ids for the three context-menu entries; onContextItemSelected switches on these values.
     */
    private static final int CALL_MENU = 1;
    private static final int DELETE_MENU = 2;
    private static final int DELETE_ALL_MENU = 3;
    /**
     * Set by the ServiceConnection callbacks and reset to null on disconnect; every makeCall is
     * guarded by a null check on it.
     */
    private ISipService service;
    /**
     * Becomes true as soon as bindService is requested in onResume, and is checked in onDestroy
     * before unbinding.
     */
    private boolean isBound;
    private SimpleSectionedListAdapter sectionedListAdapter;
    /**
     * Sections rebuilt on each initList call from headerPosition and headerName, which are kept as
     * parallel lists where index j of one matches index j of the other.
     */
    private ArrayList<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();

    private List<Integer> headerPosition = new ArrayList<Integer>();
    private List<String> headerName = new ArrayList<String>();
    private ImageLoader imageLoader;

    public static RecentCallFragment newInstance() {
        return new RecentCallFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnails are decoded at the theme's preferred list item height in pixels.
        // processBitmap receives the photo string that fillValues passes to loadImage.
        imageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

    }

    /**
     * Returns null when the fragment is detached, when photoData is null, or when the provider has
     * no photo (FileNotFoundException); otherwise returns a bitmap sampled to imageSize square.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        if (!isAdded() || getActivity() == null) {
            return null;
        }

        AssetFileDescriptor afd = null;
        Bitmap thumb = null;
        if (photoData != null) {
            try {

                Uri thumbUri;
                // On Honeycomb and later photoData is parsed as a full photo URI. On older
                // releases it is treated as a contact id, and the photo directory of that contact
                // is used.
                if (Utils.hasHoneycomb()) {
                    thumbUri = Uri.parse(photoData);
                } else {
                    final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
                    thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                }

                // Throws FileNotFoundException when the contact has no photo, which the catch
                // below turns into a null result.
                afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

                FileDescriptor fileDescriptor = afd.getFileDescriptor();

                if (fileDescriptor != null) {
                    thumb = ImageLoader.decodeSampledBitmapFromDescriptor(
                            fileDescriptor, imageSize, imageSize);
                } else {
                    LogManager.d(TAG, "loadContactPhotoThumbnail");
                }

            } catch (final FileNotFoundException e) {
                // No photo for this contact; fall through and return null
            } finally {
                // The descriptor is closed whether decoding succeeded or failed; a failure to
                // close is ignored.
                try {
                    if (afd != null) {
                        afd.close();
                        afd = null;
                    }
                } catch (final IOException e) {
                }
            }
        }

        return thumb;
    }
    /**
     * Converts the theme attribute listPreferredItemHeight into pixels using the current display
     * metrics. For example, a 64dp height on a density 2.0 screen gives 128.
     */
    private int getListPreferredItemHeight() {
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

    @Override
    public void onResume() {
        super.onResume();
        // The service is bound on every resume, and the isBound flag is set before the connection
        // callback arrives.
        Intent i = new Intent(getActivity(),SipService.class);
        getActivity().bindService(i,connection,Context.BIND_AUTO_CREATE);
        isBound = true;
        // Resetting the text notifies the watcher, so the list is reloaded from the database each
        // time the fragment resumes.
        search.setText("");
    }

    /**
     * Returns up to 25 rows, grouped so each phone number appears once and ordered newest first.
     */
    private List<CallerInfo> loadData() {
        return new Select()
                .from(CallerInfo.class)
                .orderBy("timestamp DESC")
                .groupBy("phone_number")
                .limit("25")
                .execute();
    }

    /**
     * Marks every unread row (read = 0) as read and saves each one. It then reloads the list after
     * 500 ms, using a Handler bound to the calling thread's Looper.
     */
    public void setSeen() {
        List<CallerInfo> list = new Select()
                .from(CallerInfo.class)
                .where("read = ?", 0)
                .execute();
        for(CallerInfo callerInfo : list) {
            callerInfo.read = 1;
            callerInfo.save();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initList(loadData());
            }
        }, 500);
    }


    /**
     * Replaces the adapter on every call instead of updating it, so all rows and headers are
     * rebuilt from callerInfoList.
     */
    public void initList(List<CallerInfo> callerInfoList) {

        adapter = new RecentCallAdapter(imageLoader,callerInfoList);
        // Single mode lets only one row's swipe actions stay open at a time.
        adapter.setMode(Attributes.Mode.Single);

        sectionedListAdapter = new SimpleSectionedListAdapter(getActivity(),adapter
                ,R.layout.recent_call_list_header,R.id.header);

        // The header lists are shared fields, so they are cleared first to stop headers from
        // earlier searches from piling up.
        headerName.clear();
        headerPosition.clear();
        sections.clear();
        // create headerlist based on search result order by date

        for (int i=0; i<adapter.getCount(); i++) {
            CallerInfo callerInfo = (CallerInfo) adapter.getItem(i);
            // Only diff values 0, 1 and 2 produce a header; any other value adds none. Each header
            // is recorded only at the first row that yields its name. For example, with rows of
            // diff 0, 0, 1 and 2 in newest-first order, headers are placed at positions 0, 2 and
            // 3.
            int diff = TimeSince.diffTime(callerInfo.timestamp);
            DateTime searchDate = DateTime.forInstant(callerInfo.timestamp, TimeZone.getDefault());
            String date = "";

            if(diff == 0){
                date = getString(R.string.today);
                if(!headerName.contains(date)) {
                    headerName.add(date);
                    headerPosition.add(i);
                }
            }
            if(diff == 1){
                date = getString(R.string.yesterday);
                if(!headerName.contains(date)) {
                    headerName.add(date);
                    headerPosition.add(i);
                }
            }
            if(diff == 2){
                // For diff 2 the header is the row's own year/month/day in the default time zone,
                // so two such rows on different days get separate headers.
                date = searchDate.format("YYYY/MM/DD",Locale.getDefault());
                if(!headerName.contains(date)) {
                    headerName.add(date);
                    headerPosition.add(i);
                }
            }
        }

        // Pairs each recorded position with the name at the same index to build one section per
        // header.
        for(int j = 0; j < headerPosition.size(); j++){
            sections.add(new SimpleSectionedListAdapter.Section(headerPosition.get(j),headerName.get(j)));
        }


        sectionedListAdapter.setSections(sections.toArray(new SimpleSectionedListAdapter.Section[0]));


        // Setting a new adapter on the list view is what makes the rebuilt rows and headers
        // appear.
        listView.setAdapter(sectionedListAdapter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding is wrapped in a catch, so an exception from unbindService is printed rather
        // than thrown.
        if(isBound) {
            try {
                getActivity().unbindService(connection);
                isBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns the binder into an ISipService proxy for the call buttons and the context menu to use.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent_call,container,false);

        // The list view is looked up by the platform id android.R.id.list, and onCreateContextMenu
        // checks for that same id.
        listView = (PinnedSectionListView)v.findViewById(android.R.id.list);
        listView.setShadowVisible(false);
        listView.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        searchBox = (LinearLayout)v.findViewById(R.id.search_box);

        search = (EditText)v.findViewById(R.id.search);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        search.addTextChangedListener(this);
        // sectionedListAdapter is still null here unless initList has already run; the first real
        // adapter arrives after onResume resets the search text.
        listView.setAdapter(sectionedListAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the Call, Delete and Delete All entries, in that order, only for the recent-call
        // list.
        if (v.getId()==android.R.id.list) {
            menu.add(0, CALL_MENU, 1,"Call");
            menu.add(0, DELETE_MENU, 2,"Delete");
            menu.add(0, DELETE_ALL_MENU, 3,"Delete All");

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int menuItemIndex = item.getItemId();
        int pos = info.position;
        // info.position is already a sectioned-adapter position, so the item is fetched through
        // sectionedListAdapter and not through the inner adapter.
        CallerInfo call = (CallerInfo) sectionedListAdapter.getItem(pos);
        switch (menuItemIndex) {
            case CALL_MENU:
                try {
                    String number = call.phoneNumber;
                    // A leading "62" is replaced by "0" before dialling; for example "62812345"
                    // becomes "0812345". Other numbers are dialled unchanged.
                    if(number.startsWith("62")){
                        number = "0"+number.substring(2,number.length());
                    }
                    // No call before the service connects or after it disconnects
                    if (service != null) {
                        service.makeCall(number);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case DELETE_MENU:
                deleteRecentCall(call);
                break;
            case DELETE_ALL_MENU:
                clearRecentCall();
                break;
        }
        return true;
    }

    /**
     * Asks for confirmation, then deletes every CallerInfo row and reloads the now empty list.
     */
    public void clearRecentCall() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_alert));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only from the positive button; the negative button just dismisses the
                // dialog.
                new Delete().from(CallerInfo.class).execute();
                initList(loadData());
            }

        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * An empty query restores the default list. Any other text is wrapped in wildcards, so typing
     * "81" matches numbers or names containing "81". The search keeps the same grouping, ordering
     * and 25-row limit as loadData.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        List<CallerInfo> callerInfos;
        if (s.length() == 0) {
            callerInfos = loadData();
        } else {
            String pattern = "%" + s + "%";
            // The pattern is bound as a query argument rather than joined into the SQL text.
            callerInfos = new Select()
                    .from(CallerInfo.class)
                    .where("phone_number LIKE ? OR name LIKE ?", pattern, pattern)
                    .orderBy("timestamp DESC")
                    .groupBy("phone_number")
                    .limit("25")
                    .execute();
        }
        initList(callerInfos);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Opens the detail screen with the row's number, name and photo URI as extras; any exception,
     * such as from the cast, is swallowed so the click does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            CallerInfo callerInfo = (CallerInfo) sectionedListAdapter.getItem(position);

            Intent intent = DetailRecentCallsActivity.createIntent(getActivity());
            intent.putExtra("number", callerInfo.phoneNumber);
            intent.putExtra("display_name", callerInfo.name);
            intent.putExtra("contact_uri", callerInfo.photoUrl);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes every row with the given phone number, not just one entry, after confirmation, and
     * then reloads the list.
     */
    private void deleteRecentCall(final CallerInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_alert));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Delete()
                        .from(CallerInfo.class)
                        .where("phone_number = ?", info.phoneNumber)
                        .execute();
                initList(loadData());

            }

        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Inner adapter that holds the rows and builds each swipeable item; getItem and getCount act
     * on the list passed to the constructor.
     */
    private class RecentCallAdapter extends BaseSwipeAdapter {

        private List<CallerInfo> callList;
        private String searchTerm = "";
        /**
         * Caps how many of a number's most recent call types getDetail shows.
         */
        private final static int MAX_CALL_TYPE_ICONS = 3;
        private TextAppearanceSpan highlightTextSpan;
        private LayoutInflater inflater;

        private ImageLoader imageLoader;

        private RecentCallAdapter(ImageLoader imageLoader,List<CallerInfo> callList) {
            this.imageLoader = imageLoader;
            this.callList = callList;
            inflater = LayoutInflater.from(getActivity());
            highlightTextSpan = new TextAppearanceSpan(getActivity(),
                    R.style.searchTextHiglight);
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
            // Row ids are simply positions, so they change whenever the list is rebuilt.
            return i;
        }


        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe library which child view in each row is the SwipeLayout.
            return R.id.swipe;
        }


        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            // Inflates a fresh row; fillValues binds data into it afterwards.
            View v = inflater.inflate(R.layout.recent_call_list_item,null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));
            swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
                @Override
                public void onDoubleClick(SwipeLayout layout, boolean surface) {
                    Log.i(TAG, "Double Click");
                }
            });

            return v;
        }

        /**
         * Binds one row and attaches the click handlers for call, delete, message and the call
         * icon. Those handlers use the contact lookup result, while the stored row supplies the
         * time, call type, on-net flag and photo.
         */
        @Override
        public void fillValues(final int i, View view) {
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            CircularQuickContactBadge icon = (CircularQuickContactBadge) view.findViewById(android.R.id.icon);
            ImageView callIcon  = (ImageView) view.findViewById(R.id.call_icon);
            final CircleButton callButton = (CircleButton) view.findViewById(R.id.call);
            final CircleButton deleteButton = (CircleButton) view.findViewById(R.id.delete);
            ImageView sign = (ImageView) view.findViewById(R.id.sign);
            CallTypeIconsView callType  = (CallTypeIconsView) view.findViewById(R.id.call_type_icons);

            final CallerInfo callerInfo      =  callList.get(i);
            // Looks up contact details for the stored number; the handlers below reuse this
            // result.
            final CallerInfo info = ContactUtils.getInstance().findCallerInfo(getActivity(),callerInfo.phoneNumber);


            // Shows the contact name when a matching contact exists, otherwise the phone number.
            if(info != null && info.contactExists) {
                text1.setText(info.name);
            } else {
                text1.setText(info.phoneNumber);
            }
            // Shows relative text such as "5 mins ago" at minute resolution for times within a
            // week; older entries get an absolute date with time.
            CharSequence relativeDateTime = DateUtils.getRelativeDateTimeString(getActivity(),
                    callerInfo.timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);

            text2.setText(relativeDateTime);

            // Anything other than "incoming" or "outgoing", compared ignoring case, shows the
            // missed-call icon.
            if(callerInfo.call_type.equalsIgnoreCase("incoming")) {
                callIcon.setImageResource(R.drawable.ic_icoming);
            } else if(callerInfo.call_type.equalsIgnoreCase("outgoing")) {
                callIcon.setImageResource(R.drawable.ic_outgoing);
            } else {
                callIcon.setImageResource(R.drawable.ic_missed);
            }

            // The sign marks on-net numbers and is hidden for all others.
            if(callerInfo.onnet) {
                sign.setVisibility(View.VISIBLE);
            } else {
                sign.setVisibility(View.GONE);
            }

            // Delete from the swipe menu removes all rows for the looked-up number, through the
            // same confirmation dialog as the context menu.
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   deleteRecentCall(info);
                }
            });
            view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (service != null) {
                            service.makeCall(info.phoneNumber);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            final CircleButton messageBtn = (CircleButton) view.findViewById(R.id.message);
            // On-net numbers get the chat icon and open ChatViewActivity; others get the SMS icon
            // and open SmsViewActivity.
            if (callerInfo.onnet) {
                messageBtn.setImageResource(R.drawable.chat_icon_white);
            } else {
                messageBtn.setImageResource(R.drawable.sms_icon_white);
            }

            messageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the first account the AccountManager returns; fullJidAccount stays null
                    // if there are none.
                    Collection<String> accounts = AccountManager.getInstance().getAccounts();
                    String fullJidAccount = null;
                    for (String account : accounts) {
                        fullJidAccount = account;
                        break;
                    }

                    // The target user id is the number followed by "@" and the chat server name.
                    String user = info.phoneNumber + "@" + Application.serverChat;

                    Intent intent = null;

                    if (callerInfo.onnet) {
                        intent = ChatViewActivity.createClearTopIntent(getActivity(),fullJidAccount,user);
                    }
                    else {
                        intent = SmsViewActivity.createIntent(getActivity(), fullJidAccount, user);
                    }
                    // Known contacts pass their name and photo; unknown numbers pass the number as
                    // the display name.
                    if(info.contactExists) {
                        intent.putExtra("displayName", info.name);
                        intent.putExtra("photoUri", info.photoUrl);
                    } else {
                        intent.putExtra("displayName", info.phoneNumber);
                    }
                    startActivity(intent);
                }
            });

            // Tapping the call-type icon places a call just like the call button.
            view.findViewById(R.id.call_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                            if (service != null) {
                                service.makeCall(info.phoneNumber);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            });
            // Fills the call-type icon strip from this number's full history.
            getDetail(callerInfo.phoneNumber,callType);
            // A stored photo URI is used directly. Otherwise the contacts provider is queried by
            // number for PHOTO_URI, and null is passed to the loader when no match or no cursor
            // comes back.
            if(callerInfo.photoUrl != null) {
                imageLoader.loadImage(callerInfo.photoUrl,icon);
            } else {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(callerInfo.phoneNumber));

                String[] projection = new String[] {
                        ContactsContract.PhoneLookup.PHOTO_URI
                };

                Cursor cursor = getActivity().getContentResolver()
                        .query(uri, projection, null, null, null);

                if (cursor != null) {
                    try {
                        String cPu = null;
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            ContentValues cv = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(cursor, cv);
                            if (cv.containsKey(ContactsContract.PhoneLookup.PHOTO_URI)) {
                                cPu = cv.getAsString(ContactsContract.PhoneLookup.PHOTO_URI);
                            }

                        }
                        imageLoader.loadImage(cPu,icon);

                    } catch (Exception e) {
                    } finally {
                        // The cursor is closed even when reading the row fails, and errors while
                        // reading are ignored.
                        cursor.close();
                    }
                } else {
                    imageLoader.loadImage(null,icon);

                }

            }
        }


        /**
         * Queries every row for the number, newest first, and adds up to three type icons. An
         * unrecognised type clears the icons added so far. For example, types missed, incoming,
         * other leave no icons, while other, incoming leaves one.
         */
        private void getDetail(String number, CallTypeIconsView callType) {
            List<CallerInfo> callerInfos = new Select()
                    .from(CallerInfo.class)
                    .where("phone_number = ?", number)
                    .orderBy("timestamp DESC")
                    .execute();

            callType.clear();

            final int count = callerInfos.size();
            for (int i = 0; i < count && i < MAX_CALL_TYPE_ICONS; i++) {
                final CallerInfo info = callerInfos.get(i);
                if(info.call_type.equalsIgnoreCase("incoming")) {
                    callType.add(Calls.INCOMING_TYPE);
                } else  if(info.call_type.equalsIgnoreCase("outgoing")) {
                    callType.add(Calls.OUTGOING_TYPE);
                } else  if(info.call_type.equalsIgnoreCase("missed")) {
                    callType.add(Calls.MISSED_TYPE);
                } else {
                    callType.clear();
                }

            }
        }

        /**
         * Returns where the search term first appears in displayName, ignoring case, or -1 when
         * the term is empty.
         */
        private int indexOfSearchQuery(String displayName) {
            if (!TextUtils.isEmpty(searchTerm)) {
                return displayName.toLowerCase(Locale.getDefault()).indexOf(
                        searchTerm.toLowerCase(Locale.getDefault()));
            }
            return -1;
        }
    }
}
