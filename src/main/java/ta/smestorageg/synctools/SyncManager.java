/*
 * Keeps local folders and remote cloud folders in step. syncFolders locks a folder with a marker
 * file and a wake lock, then runs syncDev2Cloud, which walks local entries and uses getFileState
 * to decide for each file whether to upload, download or delete it. It then runs syncCloud2Dev,
 * which fetches remote files that are absent locally, and finally stores the outcome of the run.
 * Last-sync timestamps for each file come from DotSyncDB records kept beside the files, and the
 * list of synced folders lives in a records file under the base folder. A separate upload-only
 * path handles picture folders, and two MediaStore queries suggest folders that hold images.
 */
package ta.smestorageg.synctools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.PicUploadListener;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;

public class SyncManager {
	/**
	 * These names start with a dot, so syncDev2Cloud and syncDevPicture skip them when they walk a
	 * folder.
	 */
	final static String DIRS_FILE_NAME = ".sync_dirs_ten";
	final static String LOCKS_FILE_NAME = ".sync_locs_ten";
	final static String SYNC_FILE_NAME = ".sync_ten";
	final static String SYNC_DEL_FILE_NAME = ".syncs_deletes_ten";
	
	public final static String OLD_DIRS_FILE_NAME = ".sync_dirs9";
	public final static String OLD_SYNC_FILE_NAME = ".syncs9";

	/**
	 * getFileState returns only MISSING, LOCAL_UPDATED, REMOTE_UPDATED, SYNCED or REMOTE_DELETED,
	 * and syncDev2Cloud treats any state without its own case as already in step.
	 */
	final static int STATE_MISSING = 1;
	final static int STATE_LOCAL_UPDATED = 2;
	final static int STATE_REMOTE_UPDATED = 3;
	final static int STATE_CONFLICT = 4;
	final static int STATE_IGNORED = 5;
	final static int STATE_SKIPPED = 6;
	final static int STATE_SYNCED = 7;
	final static int STATE_REMOTE_DELETED = 8;
	final static int STATE_LOCAL_DELETED = 9;
	
	
	/**
	 * The lock is a marker file inside the folder itself. An existing marker makes the call throw,
	 * so another sync of the same folder fails until unlockFlder or clearLocks removes it.
	 */
	private static void lockFolder(String lockDir) throws IOException {
		
		File lockFile = new File(lockDir, LOCKS_FILE_NAME);
		if (lockFile.exists()) throw new IOException("Folder is locked for ongoing sync, please clear locks if needed (my syncs menu)");
		lockFile.createNewFile();
	}
	
	/**
	 * Any exception while checking reads as unlocked.
	 */
	public static boolean isLocked(String lockDir) {
		try {
			File lockFile = new File(lockDir, LOCKS_FILE_NAME);
			return lockFile.exists();
		} catch (Exception e) { return false; }
	}
	
	private static void unlockFlder(String lockDir) throws IOException {
		File lockFile = new File(lockDir, LOCKS_FILE_NAME);
		if (lockFile.exists()) lockFile.delete();
	}

	/**
	 * Calls SyncFoldersMigrator.doMigrate before reading, then builds one SyncFolderData per
	 * record in the base folder's folder list.
	 */
	public static SyncFolderData[] getSyncedFolders(String baseFolder) throws Exception {

		SyncFoldersMigrator.doMigrate(baseFolder);
		Vector<String> lines = DotSyncDB.getRecords(new File(baseFolder, DIRS_FILE_NAME));
		SyncFolderData[] ret = new SyncFolderData[lines.size()];
		for (int icx=0; icx<ret.length; icx++) ret[icx] = SyncFolderData.fromDataString(lines.elementAt(icx).toString());
		return ret;
	}
	
	/**
	 * The record key is localPath plus a newline, the same key that updateSyncFolder, isSyncFolder
	 * and removeFolderForSync use for the folder. It returns true whenever it returns; failures
	 * surface as exceptions.
	 */
	public static boolean addFolderForSync(String baseFolder, String localPath, String remoteID) throws Exception {
		DotSyncDB.addRecord(new File(baseFolder, DIRS_FILE_NAME), (new SyncFolderData(localPath, remoteID)).toDataString(), localPath + '\n');
		return true;
	}

	/**
	 * Queues the file's name in its parent folder's delete list. The next syncDev2Cloud over that
	 * folder passes the list to deleteMarkedFiles, which removes the remote file of that name.
	 */
	public static void markFileForDelete(File toBeDel) throws Exception {
		
		DotSyncDB.addRecord(new File(toBeDel.getParentFile(), SYNC_DEL_FILE_NAME), toBeDel.getName(), toBeDel.getName());
	}

	public static void updateSyncFolder(String baseFolder, SyncFolderData sfd, boolean isSuc) throws Exception {
		// 2 marks success and 1 marks failure. The record is written with mLocalPath and its newline
		// as its key, so a folder whose path only starts with this one keeps its record.
		if (isSuc) sfd.mLastSyncRes = SyncFolderData.LAST_SYNC_OK;
		else sfd.mLastSyncRes = SyncFolderData.LAST_SYNC_ERROR;
		// Time of this run in epoch milliseconds, saved with the result.
		sfd.mLastSyncDTS = System.currentTimeMillis();
		DotSyncDB.addRecord(new File(baseFolder, DIRS_FILE_NAME), sfd.toDataString(), sfd.mLocalPath + '\n');
	}
	
	
	/**
	 * Looks up the record by file name plus a newline in the file's parent folder. With no record
	 * it returns timestamps of -1, which getFileState reads as never synced.
	 */
	public static SyncRecord getSyncRecord(File dev) throws IOException {
		String dataStr = DotSyncDB.getRecord(dev.getParent(), dev.getName() + '\n');
		if (dataStr == null) return new SyncRecord(dev.getName(), -1, -1);
		return SyncRecord.fromDataString(dataStr);
	}

	// Compares the current local and remote timestamps with the ones stored at the last sync
	static int getFileState(File dev, CloudFileInfo cloud, boolean considerDeleteRem) throws IOException {

		SyncRecord sr = getSyncRecord(dev);
		
		long devTs = dev.lastModified();
		long cloudTs = -1;
		if (cloud != null) cloudTs = cloud.getModified();
		
		// With no remote file of that name, REMOTE_DELETED needs deletion enabled and both stored
		// timestamps positive, which means a past sync. A file that was never synced has -1 and
		// becomes MISSING, so it gets uploaded.
		if (cloud == null) {
							
							if (considerDeleteRem) {
								
								if (sr.mLocalDTS > 0 && sr.mRemoteDTS > 0) return STATE_REMOTE_DELETED;
							}
							return STATE_MISSING;
		}
		
		// A local time older than the stored one is raised to it, so a file time that moved
		// backwards counts as unchanged rather than as a change.
		if (devTs < sr.mLocalDTS) devTs = sr.mLocalDTS;
		
		// Example with stored local 1000 and remote 2000: device 1500 and cloud 2000 gives
		// LOCAL_UPDATED, device 1000 and cloud 2500 gives REMOTE_UPDATED, and device 1000 and
		// cloud 2000 gives SYNCED.
		if (devTs > sr.mLocalDTS && cloudTs == sr.mRemoteDTS) return STATE_LOCAL_UPDATED;
		
		else if (devTs == sr.mLocalDTS && cloudTs > sr.mRemoteDTS) return STATE_REMOTE_UPDATED;
		
		else if (devTs == sr.mLocalDTS && cloudTs == sr.mRemoteDTS) return STATE_SYNCED;
		
		else {
			
			// both sides changed: the side with the larger time difference wins
			long remD = Math.abs(sr.mRemoteDTS-cloudTs);
			// Example: stored 1000/2000, device 1500 (locD 500) and cloud 2800 (remD 800) gives
			// REMOTE_UPDATED, and a tie goes to local. With no record (-1/-1) the larger current
			// time wins, so device 5000 against cloud 7000 gives REMOTE_UPDATED. An unchanged
			// device with a cloud time below the stored one also lands here and gives
			// REMOTE_UPDATED.
			long locD = Math.abs(sr.mLocalDTS-devTs);
				if (remD > locD) return STATE_REMOTE_UPDATED;
				else return STATE_LOCAL_UPDATED;
		}
	}
	
	static CloudFileInfo getCloudFile(FileListData fld, String name) {
		
		// Exact, case-sensitive name match. The first match wins, and null means there is no
		// remote file of that name.
		for (int icx=0; icx<fld.mCloudFiles.length; icx++) if (name.equals(fld.mCloudFiles[icx].getFileName())) return fld.mCloudFiles[icx];
		return null;
	}
	
	static boolean doDownloadFile(SettingsStore pSS, CloudFileInfo cldFile, String localPath, BaseActivity baseAct) throws Exception {
		
		InputStream is = null;
		try {
		String fName = cldFile.getFileName();
		// Canonical paths reject names, such as ones containing "..", that would write outside
		// localPath. The IOException is caught below, so the method returns false rather than
		// throwing.
		if (!isInsideFolder(new File(localPath), new File(localPath, fName))) throw new IOException("Invalid file name: " + fName);
		if (baseAct != null) baseAct.updateWait(pSS.getContext().getString(R.string.Downloadstarting)+" "+fName);
		is = ServerCalls.getFileBytes(pSS, cldFile.getID(), null, pSS.getContext().getString(R.string.FileNotFound), pSS.getContext().getString(R.string.StorageProviderresponds));
			FileUtils.saveAs(localPath, fName, is);
			long devTs = (new File(localPath, fName)).lastModified();
			long cloudTs = cldFile.getModified();
			// Stores the fresh local and remote times so the next getFileState on this file
			// returns SYNCED.
			DotSyncDB.addRecord(localPath, new SyncRecord(fName, devTs, cloudTs));
			return true;
		} catch (Exception e) {
			// Any failure is logged and reported as false, so the caller can add the file to its
			// failed list.
			SMELogger.addLog(baseAct, "syncCloudAddedFile11", e);
		}
		finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) { }
		}
		return false;
	}
	
	static boolean doUploadFile(SettingsStore pSS, File lclFile, String remParentID, BaseActivity baseAct, String descr) {
		try {

			if (baseAct != null) baseAct.updateWait(pSS.getContext().getString(R.string.Uploading)+" "+lclFile.getName());
			// descr is sent as the upload description; syncDev2Cloud passes null and
			// syncDevPicture passes "Phone Picture".
			CloudFileInfo cfi = ServerCalls.doSimpleUpload(pSS, remParentID, lclFile.getAbsolutePath(), lclFile.getName(), null, descr);
			long devTs = lclFile.lastModified();
			long cloudTs = cfi.getModified();
			// Records the local time and the time the server reports for the uploaded copy, so the
			// next check sees SYNCED.
			DotSyncDB.addRecord(lclFile.getParent(), new SyncRecord(lclFile.getName(), devTs, cloudTs));
			return true;
		} catch (Exception se) {}
		return false;
	}
	
	static void syncDev2Cloud(SettingsStore pSS, String lclFolder, String remoteFolderID, BaseActivity baseAct, Vector<String> failed) throws Exception {
		
		File dev = new File(lclFolder);
		String[] fNames = dev.list();
		FileListData fld = ServerCalls.getCloudDir(pSS, remoteFolderID, false, true, true);
		
		// Remote deletions queued by markFileForDelete run before the walk over local entries.
		deleteMarkedFiles(pSS, lclFolder, remoteFolderID);
		
		for (int icx=0; icx<fNames.length; icx++) {
			if (fNames[icx].startsWith(".")) continue;
			File lclFile = new File(lclFolder, fNames[icx]);
			CloudFileInfo cfi = getCloudFile(fld, fNames[icx]);
			
			if (lclFile.isDirectory()) {
				String pathOnCl = null;
				// A local folder with no remote entry of that name gets its remote id from
				// ServerCalls.getSyncFolderID. It is then synced recursively into the same failed
				// list.
				if (cfi == null) pathOnCl = ServerCalls.getSyncFolderID(pSS, lclFile.getName(), remoteFolderID);
				else pathOnCl = cfi.getID();
				syncDev2Cloud(pSS, lclFile.getAbsolutePath(), pathOnCl, baseAct, failed);
			} else {
				
				boolean doContinue = false;
				
				// Deleting a local file after a remote removal happens only when doDelOnSync is
				// true.
				int fState = getFileState(lclFile, cfi, pSS.doDelOnSync());
				
				switch (fState) {
				
					case STATE_LOCAL_UPDATED :
					{
						
						doContinue = doUploadFile(pSS, lclFile, remoteFolderID, baseAct, null);
					} break;
					case STATE_REMOTE_UPDATED :
					{
						
						doContinue = doDownloadFile(pSS, cfi, lclFolder, baseAct);
					} break;
					case STATE_MISSING : {
					
						doContinue = doUploadFile(pSS, lclFile, remoteFolderID, baseAct, null);
					} break;
					
					// The remote file disappeared after a past sync, so the local copy is deleted.
					case STATE_REMOTE_DELETED : {
						
						FileUtils.delete(lclFile);
						doContinue = true;
					} break;
					
					// SYNCED and any other state need no transfer and count as success.
					default : {
						doContinue = true;
					}
				}
				
				// Failures are collected rather than thrown, so one bad file does not stop the
				// rest of the folder.
				if (!doContinue) failed.add(lclFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Second pass: creates missing local folders and downloads only remote files that have no
	 * local file of that name. Files present on both sides were already handled by syncDev2Cloud.
	 */
	static void syncCloud2Dev(SettingsStore pSS, String lclFolder, String remoteFolderID, BaseActivity baseAct, Vector<String> failed) throws Exception {
		
		FileListData fld = ServerCalls.getCloudDir(pSS, remoteFolderID, false, true, true);
		CloudFileInfo cfi = null;
		for (int icx=0; icx<fld.mCloudFiles.length; icx++) {
			cfi = fld.mCloudFiles[icx];
			File devFle = new File(lclFolder, cfi.getFileName());
			// Remote names that resolve outside lclFolder are recorded as failed and skipped.
			if (!isInsideFolder(new File(lclFolder), devFle)) {
				failed.add(devFle.getAbsolutePath());
				continue;
			}
			if (cfi.isDirectory()) {
				if (!devFle.exists()) devFle.mkdirs();
				syncCloud2Dev(pSS, devFle.getAbsolutePath(), cfi.getID(), baseAct, failed);
			} else if (!devFle.exists()) {
				
				boolean doNext = doDownloadFile(pSS, cfi, lclFolder, baseAct);
				if (!doNext) failed.add(devFle.getAbsolutePath());
			}
		}
	}
	
	/**
	 * The trailing separator stops a sibling such as /data/ab from matching base /data/a;
	 * canonical paths resolve ".." and links before the comparison.
	 */
	private static boolean isInsideFolder(File folder, File child) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) base = base + File.separator;
		return child.getCanonicalPath().startsWith(base);
	}
	
	static void deleteMarkedFiles(SettingsStore pSS, String lclFolder, String rFolderID) throws Exception {
		
		// Each record is a file name queued by markFileForDelete. A failed remote delete is logged
		// and the loop goes on.
		Vector<String> toBeDeleted = DotSyncDB.getRecords(new File(lclFolder, SYNC_DEL_FILE_NAME));
		for (int icx=0; icx<toBeDeleted.size(); icx++) {
			try {
				ServerCalls.deleteFileByName(pSS, toBeDeleted.elementAt(icx).toString(), rFolderID);
			} catch (Exception e) {SMELogger.addLog(pSS.getContext(), "deleteMarkedFiles", e);}
		}
		
		try {
			// The list is removed even when some deletes failed, so those names are not retried.
			new File(lclFolder, SYNC_DEL_FILE_NAME).delete();
		} catch (Exception e) { }
	}
	
	/**
	 * Depth first, removes the files named SYNC_FILE_NAME and SYNC_DEL_FILE_NAME in the folder and
	 * in every subfolder. Any error ends the walk quietly.
	 */
	static void deleteSyncDirs(File folder) {
		
		try {
			File[] subs = folder.listFiles();
			for (int icx=0; icx<subs.length; icx++) {
				if (subs[icx].isDirectory()) deleteSyncDirs(subs[icx]);
			}
			
			try {
				
				(new File(folder, SYNC_FILE_NAME)).delete();
			} catch (Exception ex) { }
			
			(new File(folder, SYNC_DEL_FILE_NAME)).delete();
		} catch (Exception e) {}
	}

	public static boolean isSyncFolder(SettingsStore pSS, String folder) throws Exception {
		// Uses the same key form as addFolderForSync: the path followed by a newline.
		return DotSyncDB.hasRecord(new File(pSS.getBaseFolderPath(), DIRS_FILE_NAME), folder + '\n');
	}
	
	public static void removeFolderForSync(String baseFolder, SyncFolderData sfd) throws Exception {
		// Drops the folder's record, then clears the SYNC_FILE_NAME and SYNC_DEL_FILE_NAME files
		// throughout its tree.
		DotSyncDB.removeRecord(new File(baseFolder, DIRS_FILE_NAME), sfd.mLocalPath + '\n');
		deleteSyncDirs(new File(sfd.mLocalPath));
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen and CPU on during the sync. The lock is not reference
	 * counted, so one release frees it. Any failure returns null, which unlockDevice tolerates
	 * because it swallows exceptions.
	 */
	static PowerManager.WakeLock lockDevice(Context act) {
		try {
			PowerManager pm = (PowerManager)act.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TA_MY_LOC");
			wl.setReferenceCounted(false);
			wl.acquire();
			return wl;
		} catch (Exception e) {}
		return null;
	}

	static void unlockDevice(PowerManager.WakeLock wl) {
		
		try {
			wl.release();
		} catch (Exception e) { }
	}
	
	/**
	 * Removes lock markers from every synced folder, from the public DCIM folder and from the
	 * configured local picture folder, ignoring each failure.
	 */
	public static void clearLocks(Context ctx, String baseFolder) {
		
		try {
			SyncFolderData[] lsSyncs = getSyncedFolders(baseFolder);
			for (int icx=0; icx<lsSyncs.length; icx++) {
				
				try {
					unlockFlder(lsSyncs[icx].mLocalPath);
				} catch (Exception e) {  }
			}
			
			File externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			try {
				unlockFlder(externalStorage.getAbsolutePath());
			} catch (Exception ie) { }
			
			SettingsStore ss = new SettingsStore(ctx);
			unlockFlder(ss.getLocalPicFolder());
		} catch (Exception e) { }
	}
	
	public static void syncFolders(SettingsStore pSS, SyncFolderData sfd, BaseActivity baseAct) throws Exception {
		
		Vector<String> report = new Vector<String>();
		
		// Taken before the wake lock and the try, so an already-locked folder makes this call throw
		// without holding the wake lock or the finally block deleting the other sync's lock file.
		lockFolder(sfd.mLocalPath);
		PowerManager.WakeLock lock = lockDevice(pSS.getContext());
		try {
			 
			ServerCalls.sendAuditLogSyncStart(pSS, sfd.mRemoteID);
			
			// Both passes share one failed list, and the folder's result is marked OK only when
			// that list is empty. If either pass throws, the result and the audit end are not
			// written, but the finally block still releases both locks.
			syncDev2Cloud(pSS, sfd.mLocalPath, sfd.mRemoteID, baseAct, report);
			
			syncCloud2Dev(pSS, sfd.mLocalPath, sfd.mRemoteID, baseAct, report);

			updateSyncFolder(pSS.getBaseFolderPath(), sfd, report.isEmpty());

			ServerCalls.sendAuditLogSyncEnd(pSS, sfd.mRemoteID);


		} finally {
			unlockDevice(lock);
			unlockFlder(sfd.mLocalPath);
		}
		
		// Failures are thrown only after the locks are released, as one message naming each failed
		// file.
		if (report.size() > 0) throw new Exception(getFailedList(pSS.getContext(), report));
	}
	
	static String getFailedList(Context ctx, Vector<String> uploadFailed) {
		
		// Header text, then the base name of each failed path on its own line; full paths are
		// dropped.
		StringBuffer returner = new StringBuffer(ctx.getString(R.string.Followingsync));
		for (int icx=0; icx<uploadFailed.size(); icx++) {
			try {
				returner.append("\n");
				returner.append(new File(uploadFailed.elementAt(icx)).getName());
			} catch (Exception e) {}
		}
		return returner.toString();
	}
	
	/**
	 * Upload-only variant with the same folder lock and wake lock, but with no stored result and
	 * no audit calls.
	 */
	public static void syncPicturesFolder(SettingsStore pSS, File dcimPath, String rFolderID, PicUploadListener _lst) throws Exception {
		
		Vector<String> report = new Vector<String>();
		
		String localPath = dcimPath.getAbsolutePath();

		lockFolder(localPath);
		PowerManager.WakeLock lock = lockDevice(pSS.getContext());
		try {

			syncDevPicture(pSS, localPath, rFolderID, report, _lst);

		} finally {
			unlockDevice(lock);
			unlockFlder(localPath);
		}
		
		if (report.size() > 0) throw new Exception(getFailedList(pSS.getContext(), report));
	}
	
	static void syncDevPicture(SettingsStore pSS, String lclFolder, String remoteFolderID, Vector<String> failed, PicUploadListener _lst) throws Exception {
		
		File dev = new File(lclFolder);
		String[] fNames = dev.list();
		FileListData fld = ServerCalls.getCloudDir(pSS, remoteFolderID, false, true, true);
		
		for (int icx=0; icx<fNames.length; icx++) {
			if (fNames[icx].startsWith(".")) continue;
			File lclFile = new File(lclFolder, fNames[icx]);
			CloudFileInfo cfi = getCloudFile(fld, fNames[icx]);
			
			if (lclFile.isDirectory()) {
				String pathOnCl = null;
				if (cfi == null) pathOnCl = ServerCalls.getSyncFolderID(pSS, lclFile.getName(), remoteFolderID);
				else pathOnCl = cfi.getID();
				syncDevPicture(pSS, lclFile.getAbsolutePath(), pathOnCl, failed, _lst);
			} else {
				
				// A remote file of the same name counts as done, with no timestamp comparison, so
				// only pictures not yet present remotely are uploaded.
				boolean doContinue = cfi != null;
				
				if (!doContinue) {
					
					// The listener hears before each upload and afterwards of success or error, so
					// _lst must be non-null once a file needs uploading.
					_lst.uploadingFile(pSS.getContext(), lclFile);
					doContinue = doUploadFile(pSS, lclFile, remoteFolderID, null, "Phone Picture");
					if (doContinue) _lst.fileUploaded(pSS.getContext(), lclFile);
					else _lst.onErr(pSS.getContext(), lclFile, null);
				}
				
				if (!doContinue) failed.add(lclFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Maps each MediaStore bucket display name to the parent folder of the first image returned
	 * for it; later images in the same bucket are ignored.
	 */
	public static HashMap<String, String> getAllShownImagesPath(Context activity) {
	    Uri uri;
	    Cursor cursor;
	    HashMap<String, String> listOfAllImages = new HashMap<String, String>();
	    String absolutePathOfImage = null;
	    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	    String[] projection = { MediaStore.MediaColumns.DATA,
	                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	    cursor = activity.getContentResolver().query(uri, projection, null,
	                     null, null);

	    // column indexes follow the projection order
	    while (cursor.moveToNext()) {
	        absolutePathOfImage = cursor.getString(0);
	        String buckName = cursor.getString(1);

	        try {
	        	if (!listOfAllImages.containsKey(buckName)) listOfAllImages.put(buckName, (new File(absolutePathOfImage)).getParent());
	        } catch (Exception e) { }
	    }
	    
	    cursor.close();
	    
	    return listOfAllImages;
	}
	
	/**
	 * One image bucket: its display name, the parent folder of its first image, and a running
	 * image count.
	 */
	static class BucketInfo {
		String mBucketName, mFolder;
		int mImagesCount = 0;
		
		BucketInfo(String pBucName, String pFolder) {
			mBucketName = pBucName;
			mFolder = pFolder;
		}
	}
	
	public static String getCamerFolderSuggestion(Context activity) {
	    Uri uri;
	    Cursor cursor;
	    HashMap<String, BucketInfo> listOfAllImages = new HashMap<String, BucketInfo>();
	    String absolutePathOfImage = null;
	    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	    String[] projection = { MediaStore.MediaColumns.DATA,
	                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	    cursor = activity.getContentResolver().query(uri, projection, null,
	                     null, null);

	    // column indexes follow the projection order
	    while (cursor.moveToNext()) {
	        absolutePathOfImage = cursor.getString(0);
	        String buckName = cursor.getString(1);

	        try {
	        	// The first image creates the entry with count 0 and each later image adds 1, so
	        	// each count is one below the bucket's image total. The ranking is unchanged
	        	// because every bucket is offset alike.
	        	if (listOfAllImages.containsKey(buckName)) listOfAllImages.get(buckName).mImagesCount++;
	        	else listOfAllImages.put(buckName, new BucketInfo(buckName, (new File(absolutePathOfImage)).getParent()));
	        } catch (Exception e) { }
	    }
	    
	    cursor.close();
	    
	    BucketInfo max = null;
	    Iterator<String> it = listOfAllImages.keySet().iterator();
	    BucketInfo temp = null;
	    while (it.hasNext()) {
	    	temp = listOfAllImages.get(it.next());
	    	// Strict greater-than keeps the earlier bucket on a tie, and HashMap iteration order
	    	// decides which one is earlier. The result is null when the query yielded no images.
	    	if (max == null || temp.mImagesCount > max.mImagesCount) max = temp;
	    }
	    
	    if (max == null) return null;
	    else return max.mFolder;
	}
}
