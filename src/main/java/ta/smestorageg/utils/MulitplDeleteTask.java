/*
 * Deletes a list of cloud files and folders one at a time on a background thread, while a
 * cancelable progress dialog names the item being deleted. onPreExecute opens the dialog with this
 * task as its cancel listener, and doInBackground walks the list and publishes each item's name.
 * onPostExecute closes the dialog and passes the request code, the last parsed response and any
 * error to the activity's onTaskFinished. When the task is cancelled, AsyncTask calls onCancelled
 * instead, which only closes the dialog, so the activity gets no callback.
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

public class MulitplDeleteTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener
{
	protected BaseActivity 	mActivity;
	protected int 			mRequest;
	
	protected Exception 	mError;
	protected ProgressDialog mWaitDlg;
	protected ArrayList<CloudFileInfo> mItemsToDelete;
	/**
	 * Only the response for the last item handled is kept here, because each item's response
	 * overwrites the one before.
	 */
	protected XmlPullParser mResult;
	
	public MulitplDeleteTask(BaseActivity activity, 
										int request,
										ArrayList<CloudFileInfo> items )
	{
		mRequest = request;
		mActivity = activity;
		mItemsToDelete = items;
	}
	
	@Override
	protected void onCancelled() 
	{
		try
		{
			// mWaitDlg is null if showing the dialog failed in onPreExecute; the catch absorbs
			// that.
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
	protected Void doInBackground(Void... params)
	{
		try
		{
			// Items run in list order, and the first exception ends the loop, so the items after
			// it are not deleted and that error reaches onTaskFinished.
			for(CloudFileInfo item : mItemsToDelete)
			{
				if(isCancelled())
					break;
				publishProgress(mActivity.getString(R.string.deleting) + " " + item.getFileName());
				String result;
				// Folders and files need different server requests, chosen here by isDirectory.
				if(item.isDirectory())
				{
					result = ServerCalls.makeDeleteFolderReq(
									mActivity.getSettings(), 
									item.getID());
				}
				else
				{
					result = ServerCalls.makeDeleteFileReq(
							mActivity.getSettings(), 
							item.getID());
				}
				
				mResult = XmlPullParsing.getResponseData(
						mActivity.getSettings(), result);
				
			}
		}catch(Exception err)
		{
			mError = err;
		}
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(true) also interrupts the background thread; the loop checks isCancelled before
		// each item.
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
}
