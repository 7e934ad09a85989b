/*
 * Plain holder for one contact row, filled either all at once through the full constructor or
 * field by field through the setters after the empty one; no field is checked, so any of them may
 * be null or zero.
 */
package com.melvolin.esiatalk.model;

import android.net.Uri;

/**
 * One row of a contact list: the contact's id and lookup uri, the name shown and sorted on, and
 * its photo.
 */
public class Contact {
	/**
	 * Stays 0 when the empty constructor is used and setContactId is never called.
	 */
	private long contactId;
	private Uri contactUri;
	private String nameToSort;
	private String displayName;
	private String photoId;

	public Contact() {
	}

	public Contact(long contactId, Uri contactUri, String nameToSort, String displayName, String photoId) {
		this.contactId = contactId;
		this.contactUri = contactUri;
		this.nameToSort = nameToSort;
		this.displayName = displayName;
		this.photoId = photoId;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public Uri getContactUri() {
		return contactUri;
	}

	public void setContactUri(Uri contactUri) {
		this.contactUri = contactUri;
	}

	public String getNameToSort() {
		return nameToSort;
	}

	public void setNameToSort(String nameToSort) {
		this.nameToSort = nameToSort;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
}
