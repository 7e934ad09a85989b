/*
 * A cursor-backed contact list with alphabet fast-scroll sections and highlighting of the search
 * term. Filtering calls runQueryOnBackgroundThread, which stores the term, gets a cursor from
 * ContactsWrapper for either favorite contacts or all contacts, and rebuilds the AlphabetIndexer
 * on that cursor. bindView reads the id, lookup key, name and photo URI from columns 0 to 3, and
 * highlights the first case-insensitive match of the term in each name.
 */
package com.melvolin.esiatalk.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.ImageLoader;
import com.melvolin.esiatalk.utils.contact.ContactsWrapper;
import com.melvolin.esiatalk.widgets.CircularQuickContactBadge;

import java.util.Locale;

public class ContactAdapter extends CursorAdapter implements SectionIndexer{

	private ViewHolder holder;
	/**
	 * The display mode passed to the constructor; runQueryOnBackgroundThread handles only the
	 * favorite and all-contacts modes.
	 */
	public static final int SHOW_FAVORITE_CONTACT = 1;
	public static final int SHOW_ALL_CONTACT = 2;
	public static final int SHOW_ESIATALK_CONTACT = 3;
	private Context context;
	private ImageLoader imageLoader;
	private String searchTerm;

	private TextAppearanceSpan highlightTextSpan;
	private AlphabetIndexer alphabetIndexer;
	private String alphabet;

	private class ViewHolder {
		CircularQuickContactBadge icon;
		TextView text1;
		TextView text2;
		ImageView callIcon;
		TextView text3;
	}

	private int showing = SHOW_ALL_CONTACT;

	public ContactAdapter(Context context, Cursor c, ImageLoader imageLoader, int showing) {
		super(context, c, false);
		this.context = context;

		this.imageLoader = imageLoader;
		this.showing = showing;
		 
		alphabet = context.getString(R.string.alphabet);
		
		// This first indexer sorts on column 4 of the initial cursor; each query then replaces it.
		alphabetIndexer = new AlphabetIndexer(c, 4, alphabet);

		highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);


	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.contact_list_item, parent, false);
	}



	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The child views are looked up again on every bind instead of being reused from the tag.
		holder = new ViewHolder();

		holder.text1 = (TextView)view.findViewById(android.R.id.text1);
		holder.text2 = (TextView)view.findViewById(android.R.id.text2);
		holder.icon = (CircularQuickContactBadge)view.findViewById(android.R.id.icon);

		view.setTag(holder);

		 String contactName = cursor.getString(2);
         ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));

         // Example: with the name "Maria" and the term "ri", the index is 2, so the span covers
         // characters 2 to 4.
         int startIndex = indexOfSearchQuery(contactName);

		 if (startIndex == -1) { // the query was not found in the name

	           holder.text1.setText(contactName);

	       } else {// the name contains the query, so spannify the query within the name

	            SpannableString highlightedName = new SpannableString(contactName);
	            if(searchTerm!=null)
	            highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + searchTerm.length(), 0);

	            holder.text1.setText(highlightedName);
	        }
		holder.text2.setVisibility(View.GONE);

		String photoUri = cursor.getString(3);
		imageLoader.loadImage(photoUri, holder.icon);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		 // An empty constraint clears the term, which turns off highlighting.
		 searchTerm = (!TextUtils.isEmpty(constraint)) ? constraint.toString() : null;

		Cursor c = null; 
		if (showing == SHOW_FAVORITE_CONTACT) {
			// A non-empty constraint narrows favorites by name; an empty one returns all
			// favorites.
			if (constraint.length() != 0) {
				c = ContactsWrapper.getInstance().favoriteContactWithName(mContext, constraint);
			} else {
				c = ContactsWrapper.getInstance().favoriteContact(mContext);
			}
			
		}else if (showing == SHOW_ALL_CONTACT) {
			c = ContactsWrapper.getInstance().searchContact(mContext, constraint);
		}
		
		// The indexer must follow the new cursor, using the column that ContactsWrapper reports
		// for it.
		alphabetIndexer = new AlphabetIndexer(c, ContactsWrapper.getInstance().getContactIndexableColumnIndex(c), alphabet);
		alphabetIndexer.setCursor(c);
		return c;
	}


	@Override
	public int getPositionForSection(int sectionIndex) {
		int position = 0;
		if (alphabetIndexer != null) {
		        // If the cursor throws an index error, the position falls back to 0, the top of
		        // the list.
		        try {
		                position = alphabetIndexer.getPositionForSection(sectionIndex);
		        } catch (CursorIndexOutOfBoundsException e) {
		                position = 0;
		        }
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		if (alphabetIndexer != null) {
		        try {
		                section = alphabetIndexer.getSectionForPosition(position);
		        } catch (CursorIndexOutOfBoundsException e) {
		                section = 0;
		        }
		}

		
		return section;
	}

	@Override
	public Object[] getSections() {
		// With no indexer, there are no sections to offer.
		return (alphabetIndexer != null) ?  alphabetIndexer.getSections() : null;
	}

    /**
     * Both strings are lowercased in the default locale; returns -1 when no term is set or there
     * is no match.
     */
    private int indexOfSearchQuery(String displayName) {
        return !TextUtils.isEmpty(searchTerm) ?
                displayName.toLowerCase(Locale.getDefault()).indexOf(
                        searchTerm.toLowerCase(Locale.getDefault())) : -1;
    }
}
