/*
 * An adapter for a contact list with pinned section headers and in-memory search, built on a
 * library base class. setData turns a contacts cursor into Contact objects, adds an entry for the
 * user's own number, sorts them by first letter and then by full name, and builds a section
 * indexer from the sorted names. Searching goes through doFilter and OnSearchResult: the term is
 * stored for highlighting, and the indexer is rebuilt from either the filtered copy or the full
 * list. getView binds each name, with the match highlighted, plus the photo and section header.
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
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lb.library.OnSearchResultListener;
import lb.library.SearchablePinnedHeaderListViewAdapter;
import lb.library.StringArrayAlphabetIndexer;

public class EsiaTalkContactAdapter extends SearchablePinnedHeaderListViewAdapter<Contact> implements OnSearchResultListener {
	
	static private String TAG = "EsiaTalkContactAdapter";
	
	private LayoutInflater inflater;
	
	private Context context;
	private ViewHolder holder;
	private String searchTerm;


	private AlphabetIndexer alphabetIndexer;
	private String alphabet;

	private TextAppearanceSpan highlightTextSpan;

	/**
	 * The full sorted list, returned as the base class's original list.
	 */
	private ArrayList<Contact> mContacts;
	
	private ImageLoader imageLoader;
	
	static private class ViewHolder {
		CircularQuickContactBadge icon;
		TextView friendName;
		TextView headerView;
	}

 
	public EsiaTalkContactAdapter(Context context, Cursor c, ImageLoader imageLoader) {
        
    	inflater = LayoutInflater.from(context);
        
        this.context = context;
        this.imageLoader = imageLoader;
    	
		setData(c);
		
		 highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
		 
		 setResultListener(this);
	
    }
	
    public void setData(Cursor c) {
		
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		// The user's own entry has id -1 and sort name "!". Because '!' (33) is lower than any
		// letter or digit, it sorts ahead of them, and after only empty names, which compare as '
		// ' (32).
		Contact myContact = new Contact(-1L, null, "!", String.format(context.getString(R.string.my_number), PreferencesManager.getString(R.string.account_username_key, "")), PreferencesManager.getString(R.string.user_avatar_img, ""));
		
		contacts.add(myContact);
		
		// Reads from the cursor's current position to its end.
		while(c.moveToNext()) {
			Contact contact = new Contact();
			
			contact.setContactId(c.getLong(0));
			contact.setContactUri(ContactsContract.Contacts.getLookupUri(contact.getContactId(), c.getString(1)));
			contact.setDisplayName(c.getString(2));
			// A null display name sorts as an empty string.
			contact.setNameToSort(contact.getDisplayName() == null ? "" : contact.getDisplayName());
			contact.setPhotoId(c.getString(3));
			
			contacts.add(contact);
		}
		
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				
				// Example: "bob" and "Alice" give 'B' (66) minus 'A' (65), which is 1, so Alice
				// comes first. When the first letters tie, case-sensitive compareTo decides, so
				// "Alex" comes before "anna" because 'A' (65) is below 'a' (97).
				char lhsFirstLetter = TextUtils.isEmpty(lhs.getNameToSort()) ? ' ' : lhs.getNameToSort().charAt(0); 
				char rhsFirstLetter = TextUtils.isEmpty(rhs.getNameToSort()) ? ' ' : rhs.getNameToSort().charAt(0); 
				
				int compareFirstLetters = Character.toUpperCase(lhsFirstLetter) - Character.toUpperCase(rhsFirstLetter);
				if (compareFirstLetters == 0 )
					compareFirstLetters = lhs.getNameToSort().compareTo(rhs.getNameToSort());
				return compareFirstLetters;
			}
		});

		mContacts = contacts;
		String[] contactsArray = generateContactNames(mContacts);
		// The indexer is built from the names in sorted order, so its sections match the row
		// order.
		setSectionIndexer(new StringArrayAlphabetIndexer(contactsArray, true));
		notifyDataSetChanged();
    }

    
    /**
     * Returns the sort names in list order; a null list gives an empty array.
     */
    private String[] generateContactNames(List<Contact> contacts)
	{
		final ArrayList<String> out = new ArrayList<String>();
		if (contacts != null) 
		{
			for (Contact c : contacts)
			{
				out.add(c.getNameToSort());
			}
		}
		return out.toArray(new String[out.size()]);
	}

    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.contact_header_list_item, parent, false);

			
			holder.icon = (CircularQuickContactBadge) convertView.findViewById(android.R.id.icon);

			holder.friendName = (TextView) convertView.findViewById(android.R.id.text1);
			holder.headerView = (TextView) convertView.findViewById(R.id.header_text);
			

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		Contact contact = getItem(position);
		final String name = contact.getDisplayName();
		
		int startIndex = indexOfSearchQuery(name);

		 if (startIndex == -1) { // the query was not found in the name

	           holder.friendName.setText(name);

	       } else {// the name contains the query, so spannify the query within the name

	            SpannableString highlightedName = new SpannableString(name);
	            if(searchTerm!=null)
	            highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + searchTerm.length(), 0);

	            holder.friendName.setText(highlightedName);
	        }
		
		if (!TextUtils.isEmpty(contact.getPhotoId())) {

		}			

		// The photo id is passed on even when it is empty.
		imageLoader.loadImage(contact.getPhotoId(), holder.icon);
		
		/*
		 * Set header text.
		 */
		bindSectionHeader(holder.headerView, null, position);
		return convertView;
	}

	@Override
	public boolean doFilter(Contact item, CharSequence constraint) {
		// Returns true for an empty constraint, or when the name contains the constraint ignoring
		// case (for example, "Maria" with "AR"); an empty name gives false once a constraint is
		// set.
		boolean isFiltered = true;
		if (!TextUtils.isEmpty(constraint)) {
			String displayName = item.getDisplayName();
			
			if (TextUtils.isEmpty(displayName) || !displayName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ) isFiltered = false;
			
		}
		
		return isFiltered;
	}

	@Override
	public ArrayList<Contact> getOriginalList() {
		return mContacts;
	}
	
	@Override
	public CharSequence getSectionTitle(int position)
	{
		// The argument is used as an index into getSections(), whose entries must be
		// AlphaBetSection objects.
		StringArrayAlphabetIndexer.AlphaBetSection section = (StringArrayAlphabetIndexer.AlphaBetSection) getSections()[position];
		return section.getName();
	}
	
	private int indexOfSearchQuery(String displayName) {
        return !TextUtils.isEmpty(searchTerm) ?
                displayName.toLowerCase(Locale.getDefault()).indexOf(
                        searchTerm.toLowerCase(Locale.getDefault())) : -1;
    }


	@Override
	public void OnSearchResult(CharSequence query) {
		searchTerm = (!TextUtils.isEmpty(query)) ? query.toString() : null;
		
		// With no filtered copy, the sections are built from the full list, so the headers match
		// whichever list is showing.
		if (getFilterListCopy() == null) {
			setSectionIndexer(new StringArrayAlphabetIndexer(generateContactNames(getOriginalList()), true));
		} else {
			setSectionIndexer(new StringArrayAlphabetIndexer(generateContactNames(getFilterListCopy()), true));
		}
			
	}

}
