/*
 * Moves sync data from the old file names to the current ones. doMigrate reads the old folder list
 * under dir and converts each folder's old sync file. It then records the folder in the new list
 * file, keyed by its local path, and deletes the old list last. Any exception ends the run
 * silently, and the old list is then kept.
 */
package ta.smestorageg.synctools;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ta.smestorageg.syncsex.FileLogData;
import ta.smestorageg.syncsex.OldSyncFolderData;

public class SyncFoldersMigrator 
{
	/**
	 * Runs only where the old sync file exists. The new file is written before the old one is
	 * deleted, and only then are subfolders converted.
	 */
	static void doMigrateSyncFile(String dir)
	{
		try
		{
			File 	fDotSyncDB_OLD= new File(dir, SyncManager.OLD_SYNC_FILE_NAME);
			if (!fDotSyncDB_OLD.exists())
				return;
			
			Hashtable<String, FileLogData>	localState= FileLogData.getLocalState(dir);
		
			Vector<SyncRecord>	records= new Vector<SyncRecord>();
			
			for (Enumeration<FileLogData> flds= localState.elements(); flds.hasMoreElements();)
			{
				// A failing entry is skipped on its own, without stopping the folder.
				try
				{
					FileLogData 	fld= flds.nextElement();
					records.add(new SyncRecord(fld.mName, fld.mLocalDTS, fld.mRemoteDTS));
				}
				catch (Exception e){};
			};
			
			DotSyncDB.createSyncFile(new File(dir, SyncManager.SYNC_FILE_NAME), records);
			fDotSyncDB_OLD.delete();
			
			File files[]= new File(dir).listFiles();
			
			for (int i=0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					doMigrateSyncFile(files[i].getAbsolutePath());
			}
		}
		catch (Exception e){};
	}

	public static void doMigrate(String dir)
	{
		
		try
		{
			File 	f= new File(dir, SyncManager.OLD_DIRS_FILE_NAME);
			if (!f.exists())
				return;
			
			OldSyncFolderData[] ofs= OldSyncFolderData.getOldSyncedFolders(dir);
			for (int i=0; i < ofs.length; i++)
			{
				doMigrateSyncFile(ofs[i].mLocalPath);
				
				SyncFolderData 	sfd= new SyncFolderData(ofs[i].mLocalPath, ofs[i].mRemoteID);
				sfd.mLastSyncDTS= ofs[i].mLastSyncDTS;
				// A migrated folder keeps its old sync time but starts with no last result.
				sfd.mLastSyncRes= SyncFolderData.LAST_SYNC_NONE;
				DotSyncDB.addRecord(new File(dir, SyncManager.DIRS_FILE_NAME), sfd.toDataString(), sfd.mLocalPath);
			}
			
			new File(dir, SyncManager.OLD_DIRS_FILE_NAME).delete();
		}
		catch (Exception e){};
	}
}
