/*
 * Uploads either a local file path or the stream named by a share Intent to a remote folder
 * through ServerCalls.doSimpleUpload, wrapping the data in a MeasuredInputStream so progress can
 * be read while it runs. excute picks the Intent path when mSendIntent is set and the file path
 * otherwise; content Uris are streamed from the ContentResolver, and other Uris are turned into a
 * File and sent by doFileUpload. fillIntentData and makeFromIntent write and read the same extras,
 * so a task can be rebuilt from an Intent. cancel sets mCancled and closes the shared stream, and
 * both upload methods then report the resulting exception as success.
 */
package ta.smestorageg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class UploadTask extends NetworkTask {
	String mRemoteID;
	String mRemoteName;
	String mPassword;
	Intent mSendIntent;
	/**
	 * Name and size of the shared content; only Intent uploads set it.
	 */
	ContentFileInfo mCTF;
	/**
	 * Shared by the uploading thread, getProgressMessage and cancel; it stays null until an upload
	 * method opens the source.
	 */
	MeasuredInputStream mMeasuredStream;
	boolean mCancled = false;
	String mLocalPath;
	
	public UploadTask() {
		
	}
	
	public UploadTask(Intent sendIntent, ContentFileInfo contentInfo, String remoteItemName, String remoteID, String  password) {
		mRemoteName = remoteItemName;
		mRemoteID = remoteID;
		mSendIntent = sendIntent;
		mCTF = contentInfo;
		mPassword = password;
	}
	
	/**
	 * mSendIntent stays null here, so excute takes the local file path.
	 */
	public UploadTask(String remoteItemName, String remoteID, String localPath, String  password) {
		mRemoteName = remoteItemName;
		mRemoteID = remoteID;
		mLocalPath = localPath;
		mPassword = password;
	}
	
	/**
	 * Returns 0 on success or after a cancel, and -5 with mErr set on any other failure; the MIME
	 * type comes from the extension through Utils.getFileMime.
	 */
	int doFileUpload(SettingsStore ss) {
		try {
			
			String ext = Utils.getFileMime(mLocalPath);
			
			SMELogger.addLog(ss.getContext(),5, "doFileUpload");
			
			FileInputStream fli =  new FileInputStream(mLocalPath);
			long fileSize = FileUtils.getFileSize(mLocalPath);
			mMeasuredStream = new MeasuredInputStream(fli, fileSize);
			
			ServerCalls.doSimpleUpload(ss, mRemoteID, mMeasuredStream, new File(mLocalPath).getName(),ext, fileSize, mPassword, null);
			
			return 0;
		} catch (Exception exp) {
			// cancel closes the stream, which makes the running upload throw; the flag turns that
			// exception into a normal 0 result.
			if(mCancled)
				return 0;
			mErr = exp;
			SMELogger.addLog(ss.getContext(), "Upload task execute", mErr);
			return -5;
		}
	}

	int doIntentUpload(Context ctx) {
		SettingsStore settings = new SettingsStore(ctx);
		Uri fileURI = null;
	
		try {
			// getParcelableExtra returns null when the extra is absent, so getData is tried only
			// if reading the extra throws.
			fileURI = (Uri) mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		} catch (Exception exp) {
			fileURI = mSendIntent.getData();
		}
		
		if(fileURI == null){
			mErr = new Exception("Cannot get the send file data");
			return -1;
		}
		
		
		// For content Uris the name and size come from mCTF rather than the provider, and the
		// Intent's type is preferred over the resolver's.
		if(ContentResolver.SCHEME_CONTENT.equals(fileURI.getScheme())){
			try {
				String fileExt = mSendIntent.getType();
				if(fileExt == null){
					fileExt = ctx.getContentResolver().getType(fileURI);
				}
				InputStream istream = ctx.getContentResolver().openInputStream(fileURI);
				// mCTF.mSize defaults to 0 when rebuilt without a "file_size" extra, and the
				// stream is then measured against 0.
				mMeasuredStream = new MeasuredInputStream(istream,mCTF.mSize);
				
				ServerCalls.doSimpleUpload(settings, mRemoteID, mMeasuredStream, mCTF.mFileName, fileExt, mCTF.mSize, mPassword, null);
				return 0;
			} catch (Exception exp) {
				if(mCancled)
					return 0;
				mErr = exp;
				return -3;
			} 
			
		}else {
			File file = FileUtils.fileFromUri(fileURI);
			// This return leaves mErr unset, so getProgressMessage falls back to the byte counts.
			if(file == null)
				return -2;
			// Files under the app's own data directory are refused with the same message as a
			// missing Uri.
			if(isInAppDataDir(ctx, file)) {
				mErr = new Exception("Cannot get the send file data");
				return -2;
			}
			mLocalPath = file.getAbsolutePath();
			return doFileUpload(settings);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test, and adding the
	 * separator keeps a sibling from matching: with dataDir /data/data/pkg, /data/data/pkgx/a is
	 * not inside. An IOException counts as inside, so the upload is refused.
	 */
	private static boolean isInAppDataDir(Context ctx, File f) {
		try {
			String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException exp) {
			return true;
		}
	}
	
	@Override
	public int excute(Context ctx) {
		if(mSendIntent != null)
			return doIntentUpload(ctx);
		else{
			SettingsStore ss = new SettingsStore(ctx);
			return doFileUpload(ss);
		}
	}
	
	@Override
	public int getTaskType() {
		return NetworkTask.UPLOAD_TASK;
	}
	
	@Override 
	public void fillIntentData(Intent i) {
		// Name and size are written only for Intent uploads, the same case in which makeFromIntent
		// reads them back.
		if(mSendIntent != null){
			BaseActivity.copyIntent(i, mSendIntent);
			i.putExtra("file_name", mCTF.mFileName);
			i.putExtra("file_size", mCTF.mSize);
		}
		i.putExtra("remote_id", mRemoteID);
		i.putExtra("remote_name", mRemoteName);
		i.putExtra("local_path", mLocalPath);
		i.putExtra("password", mPassword);
		
	}
	
	@Override 
	public NetworkTask makeFromIntent(Intent i) {
		String action = i.getAction();

		// Both branches do the same work, so any Intent with ACTION_SEND or with data is restored
		// as an Intent upload.
		if(action != null && action.equals(Intent.ACTION_SEND)){
			mSendIntent = new Intent();
			BaseActivity.copyIntent(mSendIntent, i);
			mCTF  = new ContentFileInfo();
			mCTF.mFileName = i.getStringExtra("file_name");
			mCTF.mSize = i.getLongExtra("file_size", 0);
			
		} else if( i.getData() != null  ){
			mSendIntent = new Intent();
			BaseActivity.copyIntent(mSendIntent, i);
			mCTF  = new ContentFileInfo();
			mCTF.mFileName = i.getStringExtra("file_name");
			mCTF.mSize = i.getLongExtra("file_size", 0);
		}
		
		mRemoteID = i.getStringExtra("remote_id");
		mRemoteName = i.getStringExtra("remote_name");
		mLocalPath = i.getStringExtra("local_path");
		mPassword = i.getStringExtra("password");
		return this;
	}
	
	@Override
	public String getProgressMessage(Context ctx) {
		// A stored error takes priority over the byte counts.
		if(mErr != null)
			return mErr.getMessage();
		
		try{
			// Before an upload opens the stream, mMeasuredStream is null, and the exception falls
			// through to the generic message.
			long fileSize = mMeasuredStream.getSize();
			return UiUtils.humanReadableByteCount(mMeasuredStream.getUploaded()) +
					" / " + UiUtils.humanReadableByteCount(fileSize);
		}catch(Exception exp){
			return ctx.getString(R.string.uploadinginprogress);
		}
	}
	
	@Override
	public String getFileName(Context ctx) {
		// Prefers the shared name, while getID prefers mLocalPath; for a non-content Intent,
		// doIntentUpload sets mLocalPath, so the ID can change once the task has run.
		if(mCTF != null && mCTF.mFileName != null)
			return new File(mCTF.mFileName).getName();
		else if(mLocalPath != null){
			return new File(mLocalPath).getName();
		}
		return	"unknow";
	}
	
	@Override
	public String getID() {
		if(mLocalPath != null){
			return mLocalPath;
		}else if(mCTF != null && mCTF.mFileName != null){
			return mCTF.mFileName;
		}
		return "unknow";
	}
	
	@Override
	public void cancel() {
		// The flag is set first so the upload's catch sees it; if the stream does not exist yet,
		// the close error is swallowed.
		mCancled = true;
		try{
			mMeasuredStream.close();
		}catch(Exception exp){}
	}
	
	@Override
	public String getRemoteFolderID() {
		return mRemoteID;
	}
};
