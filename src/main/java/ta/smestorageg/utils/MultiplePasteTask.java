/*
 * Copies a set of cloud files and folders into one target folder on a background thread, while a
 * cancelable progress dialog is shown. The items are first sorted into file IDs and folder IDs so
 * that at most two server requests are made: one for all files, then one for all folders.
 * onPreExecute shows the dialog with this task as its cancel listener, progress messages give the
 * count being copied, and onPostExecute closes the dialog. It then passes the request code, the
 * parsed response and any error to the activity's onTaskFinished, which is not called after a
 * cancel.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class MultiplePasteTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener
{
	protected BaseActivity 	mActivity;
	protected int 			mRequest;
	
	protected Exception 	mError;
	protected ProgressDialog mWaitDlg;
	protected ArrayList<CloudFileInfo> mItemsToPaste;
	protected String 		mTargetDirID;
	/**
	 * If both files and folders are copied, this ends up holding the folders response, because
	 * that request runs second.
	 */
	protected XmlPullParser mResult;
	
	public MultiplePasteTask(BaseActivity activity, 
										int request,
										ArrayList<CloudFileInfo> items, String targetDirID )
	{
		mRequest = request;
		mActivity = activity;
		mItemsToPaste = items;
		mTargetDirID = targetDirID;
	}
	
	@Override
	protected void onCancelled() 
	{
		try
		{
			// mWaitDlg is null if showing the dialog failed, and the catch absorbs that.
			mWaitDlg.dismiss();
		}catch(Exception err) {}
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		try
		{
			mWaitDlg.dismiss();
		}catch(Exception err) {}
		mActivity.onTaskFinished(mRequest, null, 
				mResult, mError);
	}
	
	@Override
	protected void onPreExecute()
	{
		try
		{
			mWaitDlg = ProgressDialog.show(mActivity, null, 
					mActivity.getString(R.string.Pleasewait), true, true, this);
			mWaitDlg.setCanceledOnTouchOutside(false);
		}catch(Exception err) {}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(true) also interrupts the background thread, so a request in progress may end in
		// an exception.
		cancel(true);
	}
	
	@Override
	protected void onProgressUpdate(String... values)
	{
		try
		{
			mWaitDlg.setMessage(values[0]);
		}catch(Exception err) {}
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			ArrayList<String> files = new ArrayList<String>();
			ArrayList<String> folders = new ArrayList<String>();
			// isCancelled is checked only during sorting; once the loop stops, the copy requests
			// below still run for whatever IDs were collected.
			for(CloudFileInfo item : mItemsToPaste)
			{
				if(isCancelled())
					break;
				if(item.isDirectory())
					folders.add(item.getID());
				else
					files.add(item.getID());
			}
			
			// Example: three files and one folder give a "( 3 )" files request and then a "( 1 )"
			// folders request. An exception in the files request skips the folders request and is
			// stored in mError.
			if(files.size() > 0)
			{
				publishProgress(mActivity.getString(R.string.CopyingFiles) + " ( " + files.size() + " )");
				String result = ServerCalls.makeCopyFilesReq(mActivity.getSettings(), files, mTargetDirID);
				mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), result);
			}
			
			if(folders.size() > 0)
			{
				publishProgress(mActivity.getString(R.string.CopyingFolders) + " ( " + folders.size() + " )");
				String result = ServerCalls.makeCopyFolders(mActivity.getSettings(), folders, mTargetDirID);
				mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), result);
			}
			
		}catch(Exception err)
		{
			mError = err;
		}
		return null;
	}
}
