/*
 * Constants for a contacts query: the content and filter URIs, a selection that keeps only named
 * contacts in visible groups, a sort column, a projection, and index constants into that
 * projection. The sort column and two projection columns depend on Utils.hasHoneycomb(). The
 * chosen sort column is also the last projection column, so a cursor exposes it at SORT_KEY.
 */
package com.melvolin.esiatalk.utils.contact;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.melvolin.esiatalk.utils.Utils;

public interface ContactsQuery {
	
	final Uri CONTENT_URI = Contacts.CONTENT_URI;
	
	final Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

	@SuppressLint("InlinedApi")
	final String SELECTION = buildSelection();
	/**
	 * The resulting clause is DISPLAY_NAME<>'' AND IN_VISIBLE_GROUP=1, which excludes contacts
	 * with an empty display name and contacts not in a visible group.
	 */
	private static String buildSelection() {
		final StringBuilder selection = new StringBuilder();
		selection.append(Contacts.DISPLAY_NAME).append("<>''").append(
				" AND ");
		selection.append(Contacts.IN_VISIBLE_GROUP).append("=1");
		return selection.toString();
	}
	
	@SuppressLint("InlinedApi")
	final String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
			: Contacts.DISPLAY_NAME;
	
	@SuppressLint("InlinedApi")
	final String[] PROJECTION = buildProjection();
	private static  String[] buildProjection() {
		// There are always five columns. When Utils.hasHoneycomb() is false, _ID fills the
		// thumbnail slot, so index 3 still exists.
		return new String[] { Contacts._ID,
				Contacts.LOOKUP_KEY,
				Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
						: Contacts.DISPLAY_NAME,
				Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI
						: Contacts._ID, SORT_ORDER };
	}
	
	/**
	 * Indexes into PROJECTION, in its order.
	 */
	final int ID = 0;
	
	final int QUERY_ID = 1;
	
	final int LOOKUP_KEY = 1;

	final int DISPLAY_NAME = 2;

	final int PHOTO_THUMBNAIL_DATA = 3;

	final int SORT_KEY = 4;

}
