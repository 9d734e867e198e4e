/*
 * Background task that syncs every folder registered under the base folder, one after another.
 * excute hides the sync UI, asks SyncManager for the synced folders and syncs each with a fresh
 * SettingsStore, logging progress at level 5. mCurSynced tracks the folder in progress for
 * getRemoteFolderID and getProgressMessage. Whatever happens, the last sync time is then stamped
 * and the sync info shown.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

public class SyncAllTask extends NetworkTask {

	SyncFolderData mCurSynced;

	@Override
	public int excute(final Context context) {
		try {
			UiUtils.hideSync(context);
			SMELogger.addLog(context, 5, "full sync started");
			final SyncFolderData[] allItems = SyncManager
					.getSyncedFolders(new SettingsStore(context).getBaseFolderPath());
			for (int i = 0; i < allItems.length; i++) {
				mCurSynced = allItems[i];
				SMELogger.addLog(context, 5, "syncing " + mCurSynced.mLocalPath);
				SyncManager.syncFolders(new SettingsStore(context), mCurSynced, null);
			}
			SMELogger.addLog(context, 5, "full sync done");
		} catch (final Exception err) {
			mErr = err;
			SMELogger.addLog(context, "full sync execute", mErr);
		}
		// Runs after failures too, so a failed run still pushes the next timed sync a full period
		// later.
		new SettingsStore(context).setLastSyncTime();
		UiUtils.showSyncInfo(context);
		return mErr == null ? 0 : -1;
	}

	@Override
	public int getTaskType() {
		return NetworkTask.FULL_SYNC_TASK;
	}

	@Override
	public void fillIntentData(final Intent i) {
	}

	@Override
	public NetworkTask makeFromIntent(final Intent i) {
		return this;
	}

	@Override
	public String getID() {
		return "Full sycn";
	}

	@Override
	public String getFileName(final Context ctx) {
		return "Full sycn";
	}

	@Override
	public String getRemoteFolderID() {
		return mCurSynced.mLocalPath;
	}

	@Override
	public String getProgressMessage(final Context ctx) {
		// Once an error is stored, its message replaces the progress text.
		if (mErr != null) {
			return mErr.getMessage();
		}
		String path = "";
		// mCurSynced is null until the first folder starts; the catch then leaves the path empty.
		try {
			path = mCurSynced.mLocalPath;
		} catch (final Exception err) {
		}
		return ctx.getString(R.string.syncinprogress) + " - " + path;
	}

}
