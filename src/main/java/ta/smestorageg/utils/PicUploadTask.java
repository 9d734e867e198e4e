/*
 * Uploads the configured local pictures folder to the configured remote folder through
 * SyncManager, and also acts as the listener that receives progress for each file. The callbacks
 * rewrite mMsg with the running upload count and the current file name. getProgressMessage returns
 * that message unless excute has recorded an error. No intent extras are used, so makeFromIntent
 * returns the same instance.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;

public class PicUploadTask extends NetworkTask 
implements PicUploadListener
{
	/**
	 * Reset to 0 on each run; only files reported through fileUploaded are counted.
	 */
	int mUploaded;
	
	@Override
	public String getID()
	{
		// Because the ID is fixed, the service can queue at most one picture upload at a time.
		return "Pic Upload";
	}
	
	@Override
	public int excute(Context con)
	{
		try
		{
			mUploaded = 0;
			mErr = null;
			String localFolder = (new SettingsStore(con)).getLocalPicFolder();
			String remoteFolder = (new SettingsStore(con)).getPicUploadFolderID();
			File local = new File(localFolder);
			SyncManager.syncPicturesFolder(
					new SettingsStore(con), 
					local,
					remoteFolder,
					this);
		}catch(Exception err)
		{
			this.mErr = err;
			SMELogger.addLog(con, "full sync execute", mErr);
			// -1 makes NetworkService keep the task queued, so getLastError can report this
			// exception.
			return -1;
		}
		return 0;
	}
	
	@Override
	public int getTaskType()
	{
		return NetworkTask.PIC_UPLOAD;
	}
	
	@Override
	public String getFileName(Context con)
	{
		return "Pic Upload";
	}
	
	@Override
	public String getRemoteFolderID()
	{
		return "pic upload";
	}
	
	String mMsg = "";
	@Override
	public String getProgressMessage(Context con)
	{
		if(this.mErr != null)
			return con.getString(R.string.error_title) + " " + this.mErr.getMessage();
		return mMsg;
	}

	@Override
	public void uploadingFile(Context con, File file) 
	{
		mMsg = this.mUploaded + " " + con.getString(R.string.filesuploaded2) + 
				" " + file.getName();
	}

	@Override
	public void fileUploaded(Context con, File file) 
	{
		mUploaded++;
		mMsg = this.mUploaded + " " + con.getString(R.string.filesuploaded2) + 
				" " + file.getName();
	}

	/**
	 * The count is unchanged and the message switches to the filesuploaded3 string with the
	 * failing file's name. The error itself is not stored, so excute can still return 0.
	 */
	@Override
	public void onErr(Context con, File file, Exception err) 
	{
		mMsg = this.mUploaded + " " + con.getString(R.string.filesuploaded3) + 
				" " + file.getName();		
	}

	@Override
	public void fillIntentData(Intent intent) {
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent) {
		return this;
	}
	
	
}
