/*
 * Parses the per-file sync journal kept in a folder into entries holding a name, a local timestamp
 * and a remote timestamp, keyed by name.
 */
package ta.smestorageg.syncsex;

import java.util.Hashtable;
import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

public class FileLogData {
	public String mName;
	public long mLocalDTS;
	public long mRemoteDTS;

	// Constructor from a journal record
	FileLogData(String str) {
		// File entry: name \r DTS1 \r DTS2
		int nameEnd = str.indexOf(13);
		// Example: the record "a.txt\r100\r200" gives name a.txt, local 100 and remote 200. A
		// record missing either separator makes substring throw, and a non-numeric field makes
		// parseLong throw.
		mName = str.substring(0, nameEnd);
		
		str = str.substring(nameEnd + 1);
		int dtsEnd = str.indexOf(13);
		mLocalDTS = Long.parseLong(str.substring(0, dtsEnd));
		mRemoteDTS = Long.parseLong(str.substring(dtsEnd+1));		
	}

	FileLogData(String name, long localDTS, long remoteDTS) {
		mName = name;
		mLocalDTS = localDTS;
		mRemoteDTS = remoteDTS;
	}

	public static Hashtable<String, FileLogData> getLocalState(String path)
			throws Exception {
		Hashtable<String, FileLogData> result = new Hashtable<String, FileLogData>();
		Vector<CharSequence> dbrecords = FileJournal.getFileRecords(path,
				SyncManager.OLD_SYNC_FILE_NAME);

		for (int i = 0; i < dbrecords.size(); i++) {
			FileLogData fld = new FileLogData(dbrecords.elementAt(i).toString());
			// A later record with the same name replaces the earlier one, so the last journal
			// entry wins.
			result.put(fld.mName, fld);
		}
		return result;
	}

}
