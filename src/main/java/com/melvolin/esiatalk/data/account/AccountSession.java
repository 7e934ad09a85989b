/*
 * Keeps the session id in a static field and in preferences, writing both together on save and
 * clear.
 */
package com.melvolin.esiatalk.data.account;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.utils.Log;

public class AccountSession {

	public enum Status {
		available, changed, expired,
	}

	public static String TAG = AccountSession.class.getSimpleName();

	public static String accountSession = "";

	public static void saveAccountSession(String sessionId) {
		Log.d(TAG, "saveAccountSession");
		accountSession = sessionId;
		PreferencesManager.setString(R.string.account_sessionid_key, sessionId);
	}

	public static void clearAccountSession() {
		accountSession = "";
		PreferencesManager.setString(R.string.account_sessionid_key, "");
	}

	public static void loadAccountSession() {
		accountSession = PreferencesManager.getString(R.string.account_sessionid_key, "");
	}

	public static boolean isLogin() {
		// Reads preferences rather than the field, so any non-empty stored id counts as logged in,
		// even before loadAccountSession runs.
		String session = PreferencesManager.getString(R.string.account_sessionid_key, "");

		if (session.equals(""))
			return false;
		else
			return true;
	}

}
