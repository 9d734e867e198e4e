/*
 * Uploads the content behind an Android Uri into a remote folder as a queued network task. The
 * constructor or makeFromIntent sets the Uri, remote folder ID, name and password. fillIntentData
 * carries these in an Intent and grants read permission on the Uri. excute opens the Uri, wraps
 * the stream in a MeasuredInputStream and passes it to ServerCalls.doSimpleUpload, and
 * getProgressMessage reads progress from that same stream. cancel sets mCancled and closes the
 * stream, and after that any exception from the upload is returned as 0 without being stored.
 */
package ta.smestorageg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;

import ta.smestorageg.lib.R;

public class UploadByUriTask extends NetworkTask {
	
	String mRemoteID;
	String mRemoteName;
	String mPassword;
	Uri mUri;
	boolean mCancled = false;
	MeasuredInputStream mMeasuredStream;
	public UploadByUriTask(){
		
	}

	public UploadByUriTask( final Uri uri, final String remote_name,	final String remoteID, final String password) {
		mRemoteName = remote_name;
		mRemoteID = remoteID;
		mPassword = password;
		mUri = uri;
	}
	
	/**
	 * Returns 0 on success or after cancellation, and -5 on any other failure, keeping the
	 * exception in mErr.
	 */
	int doFileUpload(SettingsStore ss) {		
		
		try {
			String fileExt = Utils.getUriMime(ss.getContext(), mUri);
			SMELogger.addLog(ss.getContext(), 5,"doFileUpload");
			ContentResolver contentResolver = ss.getContext().getContentResolver();			
		    InputStream inputStream = contentResolver.openInputStream(mUri);
		    // The provider's size column sets the length given both to the progress stream and to
		    // the upload call; available() counts only what the stream holds now, so it serves
		    // just where there is no such column (a file Uri).
		    long leng = inputStream.available();
		    Cursor cursor = contentResolver.query(mUri, null, null, null, null);
		    if (cursor != null) {
		    	int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
		    	// The size column is used only when it exists, a first row is present and its
		    	// value is not null.
		    	if (sizeIndex != -1 && cursor.moveToFirst() && !cursor.isNull(sizeIndex))
		    		leng = cursor.getLong(sizeIndex);
		    	cursor.close();
		    }
		    mMeasuredStream = new MeasuredInputStream(inputStream, leng);
		    String fileName = Utils.getUriName(contentResolver, mUri);
		    ServerCalls.doSimpleUpload(ss, mRemoteID, mMeasuredStream, fileName, fileExt, leng, mPassword,null);
		    return 0;		    
		}catch (Exception e) {
			if (mCancled) 
				return 0;
			mErr = e;
			SMELogger.addLog(ss.getContext(), "Upload task execute", mErr);
		}
		return -5;
	}

	
	@Override
	public int excute(Context ctx) {
		return doFileUpload(new SettingsStore(ctx));
	}

	@Override
	public void fillIntentData(Intent intent) {
		intent.putExtra("remote_id", mRemoteID);
        intent.putExtra("remote_name", mRemoteName);
        intent.putExtra("password", mPassword);
        intent.setData(mUri);
        // Read permission on the Uri travels with the Intent, so the component started with it can
        // open content the sender could read.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent) {
		mRemoteID =intent.getStringExtra("remote_id");
		mRemoteName = intent.getStringExtra("remote_name");
		mUri = intent.getData();
		mPassword = intent.getStringExtra("password");
		return this;
	}

	@Override
	public String getFileName(Context ctx) {
		return Utils.getUriName(ctx.getContentResolver(),mUri);
	}

	@Override
	public String getID() {
		return mUri.toString();
	}

	@Override
	public String getProgressMessage(Context ctx) {
		// Shows uploaded and total bytes, for example "512 B / 2.0 KB". Before excute has created
		// the stream, the field is null and the catch falls back to the in-progress string.
		if (mErr != null)
			return mErr.getMessage();
		try{
    		long size = mMeasuredStream.getSize();    		
    		String uploadedStr = UiUtils.humanReadableByteCount(mMeasuredStream.getUploaded());
    		String totalStr = UiUtils.humanReadableByteCount(size);    		
    	    return uploadedStr + " / " + totalStr;
    	}catch(Exception e){}
    	return ctx.getString(R.string.uploadinginprogress);    		
	}

	@Override
	public void cancel() {
		mCancled = true;
		try{
			mMeasuredStream.close();
		}catch(Exception e){}
	}

	@Override
	public String getRemoteFolderID() {
		return mRemoteID;
	}

	@Override
	public int getTaskType() {
		return NetworkTask.UPLOAD_URI_TASK;
	}
	
	
}
