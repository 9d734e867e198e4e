/*
 * Runs the sync of one folder as a queued network task. fillIntentData writes the folder's local
 * path, remote ID, last sync time and last result into an Intent, and makeFromIntent rebuilds an
 * equivalent record from those extras. excute then hands the record to SyncManager.syncFolders.
 * When that call throws, the exception is kept in mErr, and getProgressMessage shows its message
 * in place of the in-progress text.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

public class SyncTask extends NetworkTask {
	
	SyncFolderData mSyncFodlerData;
	

	/**
	 * Leaves the folder record null, so makeFromIntent must run before any other method here,
	 * which would otherwise throw NullPointerException.
	 */
	SyncTask(){
		
	}

	public SyncTask(SyncFolderData folder) {
		mSyncFodlerData = folder;
	}

	@Override
	public void fillIntentData(Intent intent) {
		intent.putExtra("LOCAL_PATH", mSyncFodlerData.mLocalPath);  
		intent.putExtra("REMOTE_ID", mSyncFodlerData.mRemoteID);  
		intent.putExtra("DTS", mSyncFodlerData.mLastSyncDTS);  
		intent.putExtra("SYNC_RESULT", mSyncFodlerData.mLastSyncRes);  
		
	}

	@Override
	public String getFileName(Context ctx) {
		return mSyncFodlerData.mLocalPath;
	}

	@Override
	public String getID() {
		return "" + mSyncFodlerData.mRemoteID;
	}

	@Override
	public String getProgressMessage(Context ctx) {
		if (mErr != null)
			return mErr.getMessage();
		else
			return ctx.getString(R.string.syncinprogress);
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent) {
		String lPath = intent.getStringExtra("LOCAL_PATH");
		String rID = intent.getStringExtra("REMOTE_ID");
		// When an extra is absent, both the timestamp and the result code fall back to 0.
		long lastDTS = intent.getLongExtra("DTS", 0);
		int lastSyncRes = intent.getIntExtra("SYNC_RESULT", 0);
		mSyncFodlerData = new SyncFolderData(lPath, rID);
		mSyncFodlerData.mLastSyncDTS = lastDTS;
		mSyncFodlerData.mLastSyncRes = lastSyncRes;
		return this;
	}

	@Override
	public int excute(Context ctx) {
		// Returns 0 when the sync completes and -1 on any exception.
		try {
			SMELogger.addLog(ctx, 5, "Sync task execute");
			SyncManager.syncFolders(new SettingsStore(ctx), mSyncFodlerData, null);
			return 0;
		}catch(Exception e) {
			mErr = e;
			SMELogger.addLog(ctx, "Sync task execute", mErr);
			return -1;
			}
		}

	@Override
	public String getRemoteFolderID() {
		return mSyncFodlerData.mLocalPath;
	}

	@Override
	public int getTaskType() {
		return NetworkTask.SYNC_TASK;
	}

}
