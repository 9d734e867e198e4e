/*
 * A NetworkTask that downloads one cloud file into a local directory and can open it with the
 * default app afterwards. excute gets the stream from ServerCalls.getFileBytes and copies it with
 * saveAs, which counts bytes in mWritten; getProgressMessage reads that count to build progress
 * text. fillIntentData writes the task's fields into Intent extras and makeFromIntent rebuilds
 * them from the same keys. cancel sets mCancled and closes the stream, which makes the copy fail;
 * excute then returns 0 without logging.
 */
package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

public class DownloadTask extends NetworkTask {

	CloudFileInfo mCloudFile;
	File mLocalDir;
	/**
	 * Bytes copied so far. saveAs updates it while getProgressMessage reads it.
	 */
	int mWritten;
	InputStream mConnData = null;
	boolean mCancled = false;
	String mPassword = null;
	boolean mDispWhenReady = false;

	/**
	 * Leaves every field unset; makeFromIntent can fill them.
	 */
	DownloadTask(){

	}

	public DownloadTask(CloudFileInfo cloudFile, File localDir, String password, boolean dispWhenReady) {
		mCloudFile = cloudFile;
		mLocalDir = localDir;
		mPassword = password;
		mDispWhenReady = dispWhenReady;
	}

	@Override
	public int excute(Context context) {
		try {
			String fileName = mCloudFile.getFileName();

			SettingsStore settings = new SettingsStore(context);

			mConnData = ServerCalls.getFileBytes(settings, mCloudFile.getID(), mPassword, context.getString(R.string.FileNotFound), context.getString(R.string.StorageProviderresponds));
			saveAs(mLocalDir.toString(), fileName, mConnData);

			if (mDispWhenReady){
				// Checked after the download, so a cancelled task does not open a viewer.
				if(mCancled){
					return 0;
				}
				Intent newIntent = Utils.getDefaultApp(context, new File(mLocalDir, fileName));
				// NEW_TASK is added so the viewer can be started from a Context that is not an
				// Activity.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if(context instanceof Activity){
					((Activity)context).startActivityForResult(newIntent, BaseActivity.REQUEST_NONE);
				}
				else{
					context.startActivity(newIntent);
				}
			}

			return 0;
		} catch (Exception e) {
			// Closing the stream in cancel makes the read throw; that case counts as a normal end,
			// not an error.
			if (mCancled)
				return 0;

			// Kept so that getProgressMessage can show the error text.
			mErr = e;
			SMELogger.addLog(context, "download failed", e);
			return -1;
		}
		finally{
			// Runs on every path, so the stream is closed even after a cancel or an error.
			try{
				if(mConnData != null)
					mConnData.close();
			}
			catch(Exception e){

			}
		}
	}

	public void saveAs(String path, String filename, InputStream data) throws Exception  {

		byte[] dataBuffer = new byte[1024];
		int bytesRead;

		File file = new File(path, filename);
		// Both paths are made canonical so that ".." and links are resolved before the check. With
		// base /data/d and filename "../x", the target becomes /data/x; its parents are /data and
		// /, neither equals the base, so the method throws.
		File baseDir = new File(path, "").getCanonicalFile();
		if(!isWithin(baseDir, file.getCanonicalFile())){
			throw new Exception("Invalid file name: " + filename);
		}
		if(!file.exists()){
			file.createNewFile();
		}

		// false truncates any existing file instead of appending.
		FileOutputStream fout = new FileOutputStream(file, false);

		mWritten = 0;

		try {
			// The loop stops when read returns 0 or -1.
			while((bytesRead = data.read(dataBuffer)) > 0) {
				fout.write(dataBuffer, 0, bytesRead);
				mWritten += bytesRead;
			}
		} finally {
			fout.close();
		}
	}

	private static boolean isWithin(File baseDir, File target){
		// Walks up from the target's parent: /a/b/c.txt against base /a checks /a/b and then /a,
		// and returns true. The target itself is never compared, so a target equal to the base
		// fails.
		for(File f = target.getParentFile(); f != null; f = f.getParentFile()){
			if(f.equals(baseDir))
				return true;
		}
		return false;
	}

	public String getProgressMessage(Context context){

		try{
			if(mErr != null)
				return context.getString(R.string.error_title) + " - " + mErr.getMessage();
			
			long total = mCloudFile.getFileSize();
			if(total > 0 && mWritten > 0){
				// 512 of 2048 bytes gives 51200 / 2048 = 25%.
				long progress = (mWritten * 100L)/total;
				return UiUtils.humanReadableByteCount(mWritten) + " of " + UiUtils.humanReadableByteCount(total) + " (" + progress + "%)";
			}
	
			// Reached when the size is not positive or nothing has been written yet.
			return "unknown";
		}
		catch(Exception e){

		}

		return "unknown";
	}

	public String getFileName(Context context){
		return new File(mLocalDir, mCloudFile.getFileName()).getAbsolutePath();
	}

	public String getID(){
		// Joined without a separator, so "/dl" and "a.txt" give "/dla.txt"; this is a key, not a
		// path.
		return mLocalDir + mCloudFile.getFileName();
	}

	public void fillIntentData(Intent intent){
		intent.putExtra("fi_id", mCloudFile.getID());
		intent.putExtra("fi_name", mCloudFile.getFileName());
		intent.putExtra("fi_size", mCloudFile.getFileSizeStr());
		intent.putExtra("lf_name", mLocalDir.toString());
		intent.putExtra("password", mPassword);
		intent.putExtra("do_show", this.mDispWhenReady);
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent) {

		XmlData xmlData = new XmlData();
		// The extra names are reused as XmlData tag names, so the rebuilt CloudFileInfo holds only
		// what these three tags supply.
		xmlData.addTag("fi_name", intent.getStringExtra("fi_name"));
		xmlData.addTag("fi_id", intent.getStringExtra("fi_id"));
		xmlData.addTag("fi_size", intent.getStringExtra("fi_size"));

		mDispWhenReady = intent.getBooleanExtra("do_show", false);
		mPassword = intent.getStringExtra("password");
		mCloudFile = new CloudFileInfo(xmlData);
		mLocalDir = new File(intent.getStringExtra("lf_name"));
		return this;
	}

	/**
	 * mConnData may still be null before excute starts; the exception is swallowed and only the
	 * flag takes effect.
	 */
	public void cancel(){
		mCancled = true;
		try{
			mConnData.close();
		}
		catch(Exception e){
			
		}
	}

	@Override
	public String getRemoteFolderID() {
		return mCloudFile.getParentFolderID();
	}
	
	@Override
	public int getTaskType(){
		return NetworkTask.DOWNLOAD_TASK;
	}
}
