/*
 * Passes each contacts sync the system runs to ContactsSyncAdapterService.performSync and forwards
 * a cancellation to its cancelSync.
 */
package com.melvolin.esiatalk.adapter;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.melvolin.esiatalk.service.ContactsSyncAdapterService;
import com.melvolin.esiatalk.utils.Log;

/**
 * The contacts sync adapter bound by ContactsSyncAdapterService; the work is done there.
 */
public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

	private static final String TAG = "SyncAdapterImpl";
	private final Context mContext;

	public SyncAdapterImpl(Context context) {
		// true asks the framework to initialize the sync adapter automatically.
		super(context, true);
		mContext = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		try {
			ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
		} catch (OperationCanceledException e) {
			Log.e(TAG, "performSync canceled " + e);
		}
	}

	@Override
	public void onSyncCanceled() {
		// The framework's cancel handling runs first, then the service is told.
		super.onSyncCanceled();
		ContactsSyncAdapterService.cancelSync();
	}
}
