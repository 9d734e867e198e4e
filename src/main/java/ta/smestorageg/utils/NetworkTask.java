/*
 * Base class for the units of work that NetworkService runs, with one type code per subclass and a
 * round trip through Intent extras. toIntentData writes the type under TASK_TYPE_TAG, then lets
 * the subclass add its own extras. fromIntentData reads the type back, builds the matching
 * subclass and has it restore itself through makeFromIntent. excute does the work and returns 0 on
 * success, and a subclass can keep a failure in mErr for getLastError.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.lib.R;

public abstract class NetworkTask
{
	public static final String TASK_TYPE_TAG = "TASK_NAME";
	/**
	 * These codes travel in intents, so each must stay unique and match the switch in
	 * fromIntentData. 0 is the default for a missing extra and maps to no task.
	 */
	public static final int DOWNLOAD_TASK = 1;
	public static final int UPLOAD_TASK = 2;
	public static final int UPLOAD_URI_TASK = 6;
	public static final int FULL_SYNC_TASK = 4;
	public static final int SYNC_TASK = 3;
	public static final int PIC_UPLOAD = 5;
	public abstract int getTaskType();
	public abstract String getFileName(Context con);
	public abstract String getRemoteFolderID();
	public abstract String getID();
	public abstract int excute(Context con);
	public void cancel() {}
	
	protected Exception mErr;
	public Exception getLastError() { return mErr; }
	
	public abstract String getProgressMessage(Context con);
	
	/**
	 * Both upload kinds share one label, and any unknown type gets the cant_get_url string.
	 */
	public String getTaskLabel(Context con)
	{
		switch(getTaskType())
		{
		case DOWNLOAD_TASK:
			return con.getString(R.string.Download);
		case UPLOAD_URI_TASK:
		case UPLOAD_TASK:
			return con.getString(R.string.Upload);
			
		case SYNC_TASK:
			return con.getString(R.string.Sync);
			
		case FULL_SYNC_TASK:
			return con.getString(R.string.FullSync);
			
		case PIC_UPLOAD :  return con.getString(R.string.Picturesupload);
		default:
			return con.getString(R.string.cant_get_url);
		}
	}
	
	/**
	 * Example: an intent whose TASK_TYPE_TAG is 3 gives a SyncTask filled by its own
	 * makeFromIntent. A missing extra reads as 0, and null is returned.
	 */
	public static NetworkTask fromIntentData(Intent intent)
	{
		int type = intent.getIntExtra(TASK_TYPE_TAG, 0);
		NetworkTask task;
		switch(type)
		{
			case DOWNLOAD_TASK:
			task = new DownloadTask();
			break;
			
			case UPLOAD_TASK:
			task = new UploadTask();
			break;
			
			case SYNC_TASK:
			task = new SyncTask();
			break;
			
			case FULL_SYNC_TASK:
			task = new SyncAllTask();
			break;
			
			case UPLOAD_URI_TASK:
			task = new UploadByUriTask();
			break;
			
			case PIC_UPLOAD :
			task = new PicUploadTask();
			break;
			
			default:
				task = null;
		}
		
		if(task != null)
			return task.makeFromIntent(intent);
		return null;
	}
	
	public abstract void fillIntentData(Intent intent);
	public abstract NetworkTask makeFromIntent(Intent intent);
	
	public static void toIntentData(Intent intent, NetworkTask task)
	{
		intent.putExtra(NetworkTask.TASK_TYPE_TAG, task.getTaskType());
		task.fillIntentData(intent);
	}
}
