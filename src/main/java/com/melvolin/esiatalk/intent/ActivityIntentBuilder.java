/*
 * Puts an account and optional user into the first two path segments of the intent's data URI at
 * build time, and reads them back by position.
 */
package com.melvolin.esiatalk.intent;

import android.content.Context;
import android.content.Intent;

public class ActivityIntentBuilder<T extends ActivityIntentBuilder<?>> extends SegmentIntentBuilder<T> {
	
	private String account;
	private String user;
	
	public ActivityIntentBuilder(Context context, Class<?> cls) {
		super(context, cls);
	}
	
	public ActivityIntentBuilder setAccount(String account) {
		this.account = account;
		return this;
	}
	
	public ActivityIntentBuilder setUser(String user) {
		this.user = user;
		return this;
	}
		
	/**
	 * When no account is set nothing is added, so a user alone is dropped; any earlier segment
	 * throws because the account must land at index 0.
	 */
	@Override
	void preBuild() {
		super.preBuild();
		
		if (account != null) {
			if (getSegmentCount() != 0) {
				throw new IllegalStateException();
			}
			
			addSegment(account);
			// A null user adds no segment, so getUser reads null back.
			if (user != null) {
				addSegment(user);
			}
		}
	}
	
	public static String getAccount(Intent intent) {
		return getSegment(intent, 0);
	}

	public static String getUser(Intent intent) {
		return getSegment(intent, 1);
	}
}
