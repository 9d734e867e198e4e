/*
 * Holds one folder pairing from the old-format folder list: local path, remote ID, last sync
 * timestamp and result. toString writes the fields joined by \r, \t and \b. fromString reads that
 * form back and also accepts records with fewer fields. getOldSyncedFolders turns every record of
 * the folder list in a directory into an object through fromString.
 */
package ta.smestorageg.syncsex;

import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

/**
 * Holds data about the previously synchronized folder (old format)
 *
 */
public class OldSyncFolderData {
	public String mLocalPath;
	public String mRemoteID;
	
	public long mLastSyncDTS;
	public int mLastSyncResult;
	
	/**
	 * Used only by fromString, which fills the fields itself.
	 */
	private OldSyncFolderData() {}
	
	public OldSyncFolderData(String local, String remote) {
		mLocalPath = local;
		mRemoteID = remote;
	}
	
	public String toString() {
		return mLocalPath + "\r" + mRemoteID + "\t" + mLastSyncDTS + "\b" + mLastSyncResult;
	}
	
	public boolean equalsByLocal(OldSyncFolderData to) {
		return to.mLocalPath.equals(mLocalPath);
	}

	public boolean equalsByRemote(OldSyncFolderData to) {
		return to.mRemoteID.equals(mRemoteID);
	}

	public boolean equals(OldSyncFolderData to) {
		if (!equalsByLocal(to))
			return false;
		if (!equalsByRemote(to))
			return false;
		return true;
	}
	

	public static OldSyncFolderData fromString(String str) {
		OldSyncFolderData res = new OldSyncFolderData();
		
		// 13, 9 and 8 match the \r, \t and \b separators that toString writes.
		int first = str.indexOf(13);
		int second = str.indexOf(9);
		int third = str.indexOf(8);
		
		res.mLocalPath = str.substring(0, first);

		// Without a tab, everything after \r is the remote ID, and the timestamp and result stay
		// 0.
		if (second != -1) {
			res.mRemoteID = str.substring(first + 1, second);
			
			// Failsafe, not to lose data if the third field is malformed - use it only for good data
			try {
				// Example: "/sd/a\rID7\t1000\b2" gives timestamp 1000 and result 2, while
				// "/sd/a\rID7\t1000" gives timestamp 1000 and result 0. A non-numeric field leaves
				// the fields not yet parsed at 0.
				if (third != -1) {
					res.mLastSyncDTS = Long.parseLong(str.substring(second+1, third));
					res.mLastSyncResult = Integer.parseInt(str.substring(third + 1));
				} else 
					res.mLastSyncDTS = Long.parseLong(str.substring(second+1));
			} catch (Exception ex) {
			}
		} else {
			res.mRemoteID = str.substring(first + 1);
		}
		
		return res;		
	}
	
	
	public static OldSyncFolderData[] getOldSyncedFolders(String sourceDir)
			throws Exception {
		Vector<CharSequence> records = FileJournal.getFileRecords(sourceDir,
				SyncManager.OLD_DIRS_FILE_NAME);
		OldSyncFolderData[] result = new OldSyncFolderData[records.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = fromString(records.elementAt(i).toString());
		
		return result;
	}
	
}
