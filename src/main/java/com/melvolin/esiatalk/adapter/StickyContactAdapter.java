/*
 * Builds a contact list with alphabetical sections, pinned headers and search highlighting.
 * setData reads the contact rows from a Cursor by column position, adds an entry for the user's
 * own number, sorts them and keeps the result as the original list. It then rebuilds the section
 * indexer from the sort names. The superclass filters by calling doFilter. OnSearchResult, which
 * the constructor registers as the result listener, stores the search term that getView highlights
 * and rebuilds the indexer from the filtered list when there is one.
 */
package com.melvolin.esiatalk.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.model.Contact;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lb.library.OnSearchResultListener;
import lb.library.SearchablePinnedHeaderListViewAdapter;
import lb.library.StringArrayAlphabetIndexer;

public class StickyContactAdapter extends SearchablePinnedHeaderListViewAdapter<Contact> implements
        OnSearchResultListener {

    public static final int SHOW_FAVORITE_CONTACT = 1;
    public static final int SHOW_ALL_CONTACT = 2;
    public static final int SHOW_ESIATALK_CONTACT = 3;
    private static String TAG = "StickyContactAdapter";
    private int showing = SHOW_ALL_CONTACT;
    private String searchTerm;

    private ArrayList<Contact> mContacts;
    private TextAppearanceSpan highlightTextSpan;
    private AlphabetIndexer alphabetIndexer;
    private LayoutInflater inflater;
    private Context context;
    private ViewHolder holder;
    private ImageLoader imageLoader;
    private String alphabet;

    /**
     * The cast needs every section to be an AlphaBetSection. That holds because only
     * StringArrayAlphabetIndexer instances are ever set here.
     */
    public CharSequence getSectionTitle(int sectionIndex) {
        return ((lb.library.StringArrayAlphabetIndexer.AlphaBetSection)
                getSections()[sectionIndex]).getName();
    }

    public StickyContactAdapter(Context context, ImageLoader imageLoader, int showing) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader = imageLoader;
        this.showing = showing;
        mContacts = new ArrayList<>();

        highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
        setResultListener(this);
    }

    public void setData(Cursor c, String searchTerm) {


        this.searchTerm = searchTerm;

        final ArrayList<Contact> result = new ArrayList<>();
        // The user's own number, read from stored preferences, is added first and then sorted
        // together with the cursor rows.
        result.add(new Contact(-1L, null, "!", String.format(context.getString(R.string.my_number), PreferencesManager.getString(R.string.account_username_key, "")), PreferencesManager.getString(R.string.user_avatar_img,"")));

        Log.d(TAG, "Cursor size " + c.getCount());
        // Columns are read as 0 contact id, 1 lookup key, 2 display name, 3 photo id, so the query
        // projection must use this order. An empty cursor leaves only the own-number entry.
        if (c.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.setContactId(c.getLong(0));
                contact.setContactUri(ContactsContract.Contacts.getLookupUri(contact.getContactId(),
                        c.getString(1)));
                contact.setDisplayName(c.getString(2));
                // A null display name becomes "", so the comparator and the indexer always get a
                // string.
                contact.setNameToSort(contact.getDisplayName() == null ? "" : contact.getDisplayName());
                contact.setPhotoId(c.getString(3));
                result.add(contact);
            } while (c.moveToNext());
        }

        // Sorts first by the first letter ignoring case, then by a case-sensitive compareTo. "bob"
        // comes after "Alice" because 'B' minus 'A' is 1. "Alex" comes before "anna" because 'A'
        // (65) is less than 'a' (97). An empty name counts as a space, which sorts before letters.
        Collections.sort(result, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                char lhsFirstLetter = TextUtils.isEmpty(lhs.getNameToSort()) ? ' '
                        : lhs.getNameToSort().charAt(0);
                char rhsFirstLetter = TextUtils.isEmpty(rhs.getNameToSort()) ? ' '
                        : rhs.getNameToSort().charAt(0);

                int firstCompare = Character.toUpperCase(lhsFirstLetter)
                        - Character.toUpperCase(rhsFirstLetter);
                if (firstCompare != 0) {
                    return firstCompare;
                } else {
                    return lhs.getNameToSort().compareTo(rhs.getNameToSort());
                }
            }
        });

        mContacts = result;
        String[] contactNames = generateContactNames(mContacts);
        // The indexer is built from the list in its sorted order, so section positions line up
        // with the rows.
        setSectionIndexer(new StringArrayAlphabetIndexer(contactNames , true));
        notifyDataSetChanged();
    }

    private String[] generateContactNames(List<Contact> contacts) {
        ArrayList<String> result = new ArrayList<>();

        if ( contacts != null) {
            for (Contact contactEntity : contacts) {
                result.add(contactEntity.getNameToSort());
            }
        }

        return result.toArray(new String[result.size()]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = null;

        if ( convertView == null ) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.contact_header_list_item, parent, false);

            holder.icon = (CircularQuickContactBadge) view.findViewById(android.R.id.icon);
            holder.friendName = (TextView) view.findViewById(android.R.id.text1);
            holder.headerView = (TextView) view.findViewById(R.id.header_text);

            view.setTag(holder);

        } else {
            view = convertView;

            holder = (ViewHolder) view.getTag();
        }

        Contact contact = getItem(position);

        String displayName = contact.getDisplayName();

        // The match is found ignoring case. A term "an" in "Joan" gives index 2, so characters 2
        // to 4 are highlighted. With no search term the result is -1 and the name shows plain.
        int startIndex = indexOfSearchQuery(displayName);
        if ( startIndex == -1 ) {
            holder.friendName.setText(displayName);
        } else {
            SpannableString highlightedName = new SpannableString(displayName);

            if ( searchTerm != null ) {
                highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + searchTerm.length(), 0);
            }

            holder.friendName.setText(highlightedName);
        }

        if ( !TextUtils.isEmpty(contact.getPhotoId())) {

        }

        imageLoader.loadImage(contact.getPhotoId(),holder.icon);
        bindSectionHeader(holder.headerView, null, position);

        return view;
    }


    @Override
    public boolean doFilter(Contact item, CharSequence constraint) {
        boolean isOk = true;
        if ( !TextUtils.isEmpty(constraint) ) {
            String displayName = item.getDisplayName();

            if (! (!TextUtils.isEmpty(displayName)
                    && displayName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) )
            isOk = false;
        }

        return isOk;
    }

    @Override
    public ArrayList<Contact> getOriginalList() {
        return mContacts;
    }

    private int indexOfSearchQuery(String displayName) {
        return !TextUtils.isEmpty(searchTerm) ?
                displayName.toLowerCase(Locale.getDefault()).indexOf(
                        searchTerm.toLowerCase(Locale.getDefault())) : -1;
    }


    @Override
    public void OnSearchResult(CharSequence constraint) {
        // An empty constraint is stored as null, so indexOfSearchQuery returns -1 and nothing is
        // highlighted.
        searchTerm = !TextUtils.isEmpty(constraint) ? constraint.toString() : null;

        // The indexer is built from the filtered copy when there is one, so section headers match
        // the rows shown.
        if ( getFilterListCopy() == null) {
            setSectionIndexer(new StringArrayAlphabetIndexer(generateContactNames(getOriginalList()) , true));
        } else {
            setSectionIndexer(new StringArrayAlphabetIndexer(generateContactNames(getFilterListCopy()) , true));
        }
    }

    private static class ViewHolder {
        public CircularQuickContactBadge icon;
        TextView friendName;
        TextView headerView;
    }

}
