/*
 * Backs a contact picker list whose first row is a header and whose other rows are contacts read
 * from a cursor. setData replaces the contact list and stores the search filter. That filter then
 * decides whether the header offers to send to the typed text as a phone number or stays empty,
 * and which part of each contact name is highlighted. Contact photos go through an ImageLoader
 * subclass whose processBitmap decodes thumbnails from the Contacts provider, sized to the theme's
 * preferred list row height.
 */
package com.melvolin.esiatalk.adapter;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.ui.helper.ManagedActivity;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ChatContactAdapter extends BaseAdapter {

    private static final String TAG = ChatContactAdapter.class.getSimpleName();


    /**
     * All three type values lie below the 7 returned by getViewTypeCount, as the adapter contract
     * requires.
     */
    private static final int TYPE_SENT_TO = 1;
    private static final int TYPE_CONTACT = 2;
    private static final int TYPE_EMPTY = 3;

    private ArrayList<ContactPhone> contacts;


    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private boolean isAlreadyScan;
    private TextAppearanceSpan highlightTextSpan;
    /**
     * The current search text, null until setData is first called; it drives both the header
     * choice and the name highlighting.
     */
    private String filterString;

    private final Locale locale;
    private Activity activity;

    public ChatContactAdapter(Activity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        locale = Locale.getDefault();
        contacts = new ArrayList<ContactPhone>();
        // whether the contacts were already scanned
        isAlreadyScan = PreferencesManager.getBoolean(R.string.scan_contact_key, false);

        // The data handed to loadImage is a contact's photo string, which is why processBitmap
        // casts it back to String.
        imageLoader = new ImageLoader(activity, getImageHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);

        // Only a ManagedActivity supplies the fragment manager the cache is attached to; with any
        // other activity the loader has no cache added.
        if (activity instanceof ManagedActivity) {
            // Add a cache to the image loader
            ManagedActivity ma = (ManagedActivity) activity;
            imageLoader.addImageCache(ma.getSupportFragmentManager(), 0.1f);
        }

        highlightTextSpan = new TextAppearanceSpan(activity, R.style.searchTextHiglight);

        filterString = null;
    }


    /**
     * The cursor must expose its columns in the order contact id, lookup key, display name, photo,
     * since they are read by index. Each call builds a fresh list, so an empty cursor leaves zero
     * contacts and only the header row. The cursor is not closed here.
     */
    public void setData(Cursor c, String s) {
        this.filterString = s;
        contacts = new ArrayList<ContactPhone>();
        if (c.moveToFirst()) {
            do {
                String displayName = c.getString(2);
                long contactId = c.getLong(0);
                String photo = c.getString(3);
                String phoneNumber = "";

                // Combines the contact id with the lookup key from column 1 into a lookup URI,
                // which can still find the contact if its row id changes.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(c.getLong(0), c.getString(1));
                ContactPhone cp = new ContactPhone(contactId, displayName, phoneNumber, photo, contactUri);
                contacts.add(cp);
            } while (c.moveToNext());
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the header at position 0. For example, with 2 contacts the count is 3,
        // and positions 1 and 2 map to contacts 0 and 1.
        return contacts.size() + 1;
    }

    @Override
    public ContactPhone getItem(int i) {
        // Position 0 is the header and anything past the last contact has no item, so both return
        // null.
        if (i == 0 || i >= contacts.size() + 1)
            return null;
        return contacts.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // The header becomes a send-to row only for a filter of at least 3 characters that
            // PhoneNumberUtils accepts as a global phone number; a filter of 2 characters always
            // leaves it empty.
            if (filterString != null && filterString.length() >= 3 && PhoneNumberUtils.isGlobalPhoneNumber(filterString)) {
                return TYPE_SENT_TO;
            } else {
                return TYPE_EMPTY;
            }
        }

        if (position >= contacts.size() + 1) {
            return TYPE_EMPTY;
        } else {
            return TYPE_CONTACT;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        int type = getItemViewType(i);

        // Only contact rows get a ViewHolder. The list recycles views per view type, so a recycled
        // contact row still carries the holder set here.
        if (view == null) {
            int layout;
            switch (type) {
                case TYPE_CONTACT:
                case TYPE_SENT_TO:
                    layout = R.layout.chat_choose_contacts_item;
                    break;
                case TYPE_EMPTY:
                    layout = R.layout.chat_viewer_empty;
                    break;
                default:
                    throw new IllegalStateException();
            }
            view = inflater.inflate(layout, viewGroup, false);
            if (type == TYPE_CONTACT)
            {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

        } else {
            if (type == TYPE_CONTACT)
                holder = (ViewHolder) view.getTag();
        }

        switch (type) {
            case TYPE_EMPTY:
                view = inflater.inflate(R.layout.chat_viewer_empty, viewGroup, false);
                break;
            case TYPE_CONTACT:
                ContactPhone contactPhone = getItem(i);
                // For example, the name "Anna Bell" with the filter "bel" gives index 5, so
                // characters 5 to 8 ("Bel") take the highlight style. With no match the name is
                // set as plain text.
                int startIndex = indexOfSearchQuery(contactPhone.displayName);
                if (startIndex == -1) {
                    holder.text1.setText(contactPhone.displayName);
                } else {
                    SpannableString highlightedName = new SpannableString(contactPhone.displayName);
                    if (filterString != null)
                        highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + filterString.length(), 0);
                    holder.text1.setText(highlightedName);
                }
                holder.text2.setText(contactPhone.phoneNumber); // Show phoneNumber
                // The photo string goes to the loader, which passes it to processBitmap above.
                imageLoader.loadImage(contactPhone.photoUri, holder.icon);
                holder.icon.setVisibility(View.VISIBLE);

                break;
            case TYPE_SENT_TO:
                try {
                    // The send-to row is built fresh each time and returned directly. It shows the
                    // filter inside the sent_to text, with the checkbox and second line hidden. If
                    // building it throws, the trace is printed and the view from above is returned
                    // instead.
                    View sentToView = inflater.inflate(R.layout.chat_choose_contacts_item, viewGroup, false);
                    TextView text1 = (TextView) sentToView.findViewById(android.R.id.text1);
                    text1.setText(String.format(activity.getString(R.string.sent_to), filterString));
                    // hide unused view
                    sentToView.findViewById(R.id.contact_checkbox).setVisibility(View.GONE);
                    sentToView.findViewById(android.R.id.text2).setVisibility(View.GONE);
                    return sentToView;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return view;

    }


    /**
     * Resolves the theme's listPreferredItemHeight attribute to whole pixels with the display
     * metrics, so a dp value is scaled by the screen density.
     */
    private int getImageHeight() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) typedValue.getDimension(metrics);
    }


    /**
     * Loads a contact photo thumbnail and returns the decoded bitmap.
     *
     * @param photoData The photo data stored in the lookup uri
     * @param imageSize A pixel dimension to use for the width and height of the thumbnail.
     * @return A decoded bitmap.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

        AssetFileDescriptor afd = null;
        try {

            Uri thumbUri;
            // If Android 3.0 or later, converts the Uri passed as a string to a Uri object.
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                // Constructs the Uri for a pre-3.0 device. A contact's
                // person ID (available for Android 1.x and 2.x devices)
                // is appended to the Contacts content URI. Appending the
                // "photo" path element
                // to the end of the Uri sets up "photo" as the column to
                // return, so the provider returns the
                // contact's photo.
                final Uri contactPhotoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);

                thumbUri = Uri.withAppendedPath(contactPhotoUri, "photo");
            }

            // Retrieves a file descriptor from the Contacts Provider.
            afd = activity.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            final FileDescriptor fileDescriptor = afd.getFileDescriptor();
            // Decodes the bitmap
            if (fileDescriptor != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
        } finally {

            // Runs on every path, including the early return with a bitmap, so the opened
            // descriptor is closed; an IOException on close is ignored.
            if (afd != null) {
                try {
                    // Try to close the opened fd
                    afd.close();
                } catch (IOException ioe) {
                }
            }
        }

        // Reached when the provider throws FileNotFoundException or the descriptor is null; the
        // caller then gets no bitmap.
        return null;
    }


    private int indexOfSearchQuery(String displayName) {
        // Matches case-insensitively in the default locale and returns only the first occurrence.
        // An empty or null filter gives -1, so nothing is highlighted.
        return TextUtils.isEmpty(filterString) ? -1 : displayName.toLowerCase(Locale.getDefault()).indexOf(filterString.toLowerCase(Locale.getDefault()));
    }

    /**
     * Caches a contact row's child views. It hides the second text line, and the checkbox when the
     * layout has one, so contact rows show only a name and a photo.
     */
    private class ViewHolder {
        TextView text1;
        TextView text2;
        CircularQuickContactBadge icon;
        CheckBox checkBox;

        public ViewHolder(View view) {
            text1 = (TextView) view.findViewById(android.R.id.text1);
            text2 = (TextView) view.findViewById(android.R.id.text2);
            icon = (CircularQuickContactBadge) view.findViewById(android.R.id.icon);
            if (view.findViewById(R.id.contact_checkbox) != null) {
                checkBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
                checkBox.setVisibility(View.GONE);
            }
            text2.setVisibility(View.GONE);
        }
    }

    /**
     * One contact row's data as read from the cursor; setData always stores an empty phoneNumber.
     */
    public static class ContactPhone {
        public long contactId;
        public String displayName;
        public String phoneNumber;
        public String photoUri;
        public Uri contactUri;


        public ContactPhone(long contactId, String displayName, String phoneNumber, String photoUri, Uri contactUri) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.photoUri = photoUri;
            this.contactUri = contactUri;
        }
    }


}
