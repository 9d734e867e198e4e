/*
 * Uploads a string as a text file to a cloud folder while a cancelable progress dialog is shown.
 * onPreExecute shows the dialog. doInBackground writes the contents to a temporary file in the
 * cache directory, uploads it through ServerCalls.doSimpleUpload and deletes it. onPostExecute
 * dismisses the dialog and passes mCloudFile and mError to the activity under mRequestID.
 * Cancelling the dialog cancels the task, so onCancelled dismisses it and the activity is not
 * notified.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class ContentsUploadTask extends  AsyncTask<Void, Void, Void> implements  DialogInterface.OnCancelListener {

	protected BaseActivity mActivity;
	protected String mFolderID;
	protected String mFileName;
	protected String mContents;
	protected String mPassowrd;
	/**
	 * Set by doInBackground when any step fails; it stays null on success, and mCloudFile stays
	 * null on failure.
	 */
	protected Exception mError;
	protected SettingsStore mSettings;
	protected int mRequestID;
	protected CloudFileInfo mCloudFile;
	protected ProgressDialog mWaitDlg;

	public ContentsUploadTask(BaseActivity context, int requestID, String folderID, String filename, String contents, String password) {
		mActivity = context;
		mFolderID = folderID;
		mFileName = filename;
		mContents = contents;
		mPassowrd = password;
		mSettings = mActivity.getSettings();
		mRequestID = requestID;
	}
	
	@Override
	protected void onCancelled() {
		try{
			mWaitDlg.dismiss();
		}
		catch(Exception e){
			
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			mWaitDlg.dismiss();
		} catch (Exception e) {

		}
		mActivity.onTaskFinished(mRequestID, mCloudFile, null, mError);
	}

	@Override
	protected void onPreExecute() {
		try {
			// The task is its own cancel listener, so dismissing the dialog with back cancels the
			// upload.
			mWaitDlg = ProgressDialog.show(mActivity, null, "Please wait ...",
					true, true, this);
		} catch (Exception e) {

		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		File tempFile = null;
		try {
			
			tempFile = File.createTempFile("note_", ".txt", mActivity.getCacheDir());
			FileOutputStream fo_w =  new FileOutputStream(tempFile);
			try {
				// getBytes uses the platform default charset.
				fo_w.write(mContents.getBytes());
			} finally {
				fo_w.close();
			}
			
			// The result is kept in a field because onPostExecute, on the UI thread, reports it.
			mCloudFile = ServerCalls.doSimpleUpload(mSettings, mFolderID, tempFile.getAbsolutePath(), mFileName, mPassowrd, null);
			
		} catch (Exception e) {
			mError = e;
		}
		
		// Runs after the catch, so the temporary file is removed whether the upload succeeded or
		// threw.
		if(tempFile != null)
			try{
				tempFile.delete();
			}
			catch(Exception e){
				
			}
		
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);		
	}

}
