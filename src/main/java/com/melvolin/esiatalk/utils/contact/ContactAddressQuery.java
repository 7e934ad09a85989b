/*
 * Constants for querying a contact's postal addresses: the columns to fetch, index constants for
 * reading those columns from a Cursor, and a selection that keeps only structured postal rows.
 */
package com.melvolin.esiatalk.utils.contact;

import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public interface ContactAddressQuery {

	final String[] PROJECTION = {
			StructuredPostal._ID,
			StructuredPostal.FORMATTED_ADDRESS,
		    StructuredPostal.TYPE,
		    StructuredPostal.LABEL,
		};
	
	/**
	 * These indexes follow the order of PROJECTION, so reordering the columns means updating the
	 * matching constants.
	 */
	final int ID = 0;

    final int ADDRESS = 1;

    final int QUERY_ID = 2;

    final int TYPE = 2;

    final int LABEL = 3;
    
    /**
     * The MIME type is quoted inline, so this selection needs no selection arguments.
     */
    final String SELECTION = CommonDataKinds.StructuredPostal.MIMETYPE + "='" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
    
}
