package com.aldevia.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.aldevia.util.LogUtils;

/**
 * The sync adapter of authority com.aldevia: the sync framework calls onPerformSync on its own
 * thread for the account PreferencesActivity made syncable, and DriveSyncer does the work.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = LogUtils.makeLogTag(SyncAdapter.class);

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		LogUtils.LOGD(TAG, "Sync of " + authority + " for " + account.name);
		new DriveSyncer(getContext(), provider, account).performSync();
	}
}
