/*
 * Runs without showing any UI. On creation it reads the saved username from preferences. If one
 * exists, it registers an account under a fixed name and type with the saved password, turns on
 * automatic contacts sync and requests an immediate expedited sync. It then returns the account
 * name, type and saved session token as the authenticator result. With no saved username it
 * reports cancellation instead, and either way the activity finishes inside onCreate.
 */
package com.melvolin.esiatalk.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.utils.Constans;

/**
 * This class is an implementation of the AuthenticatorActivity. It adds the sync account
 * using the stored credentials and requests a contacts sync.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	private static String TAG = "AuthenticatorActivity";
	private AccountManager mAccountManager;
	public static final long SECONDS_PER_MINUTE = 60L;
	public static final long SYNC_INTERVAL_IN_MINUTES = 60L;
	/**
	 * Worked value: 60 minutes × 60 seconds gives 3600 seconds.
	 */
	public static final long SYNC_INTERVAL = SYNC_INTERVAL_IN_MINUTES
			* SECONDS_PER_MINUTE;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "AuthenticatorActivity");
		
		// Only the emptiness of this value is tested; the account itself is always named by the
		// constant, not by the username.
		String username=PreferencesManager.getString(R.string.account_username_key, "");
		Intent intent = new Intent();
		if (!username.isEmpty()) {
			Log.d(TAG,"add account with username "+username);
 			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, Constans.ACCOUNT_NAME);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
					Constans.ACCOUNT_TYPE);
			intent.putExtra(AccountManager.KEY_AUTHTOKEN,
					PreferencesManager.getString(R.string.account_sessionid_key, ""));
			
			
			Account account = new Account(Constans.ACCOUNT_NAME,
					Constans.ACCOUNT_TYPE);
			mAccountManager = AccountManager.get(this);
			mAccountManager.addAccountExplicitly(account,
					PreferencesManager.getString(R.string.account_password_key,""),
					null);
			// Inform the system that this account supports sync
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY,
					  true);
			 // MANUAL and EXPEDITED together ask the sync framework to run the contacts sync now
			 // instead of waiting for its schedule.
			 Bundle settingsBundle = new Bundle();
			    settingsBundle.putBoolean(
			            ContentResolver.SYNC_EXTRAS_MANUAL, true);
			    settingsBundle.putBoolean(
			            ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			    ContentResolver.requestSync(account, ContactsContract.AUTHORITY,
			            settingsBundle);
			
			// Hands the name, type and token bundle to the account manager caller; without it,
			// finishing the activity reports the request as cancelled.
			this.setAccountAuthenticatorResult(intent.getExtras());
			this.setResult(RESULT_OK, intent);
		} else {
			Log.d(TAG,"username is empty canceled");
			this.setResult(RESULT_CANCELED, intent);
		}
		this.finish();
	}

	
}
