package com.melvolin.esiatalk.model;

import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A call-log row: the number, when and how the call went. The contact fields without a column
 * are filled from the contacts lookup and are not stored.
 */
@Table(name = CallerInfo.TABLE_NAME)
public class CallerInfo extends Model {
	public final static String TABLE_NAME = "caller_info";

	@Column(name = "phone_number", index = true)
	public String phoneNumber;

	@Column(name = "name")
	public String name;

	/**
	 * Milliseconds since the epoch.
	 */
	@Column(name = "timestamp", index = true)
	public Long timestamp;

	@Column(name = "start_time")
	public Long start_time;

	@Column(name = "end_time")
	public Long end_time;

	/**
	 * "missed", "incoming" or "outgoing".
	 */
	@Column(name = "call_type")
	public String call_type;

	/**
	 * 0 until the call has been seen in the recent calls list.
	 */
	@Column(name = "read")
	public int read;

	@Column(name = "onnet")
	public boolean onnet;

	public boolean contactExists;
	public long personId;
	public Uri contactContentUri;
	public Uri contactRingtoneUri;
	public long photoId;
	public Uri photoUri;
	public String photoUrl;
	public int numberType;
	public String numberLabel;
	public String phoneLabel;

	/**
	 * ActiveAndroid needs a no-argument constructor to load rows.
	 */
	public CallerInfo() {
	}
}
