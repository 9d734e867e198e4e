/*
 * Holds one synced folder's local path, remote id, last sync time and last result, and turns them
 * into and back from a newline-separated record whose first line is the local path.
 */
package ta.smestorageg.synctools;

import ta.smestorageg.forms.StringUtils;

public class SyncFolderData 
{
	public String	mLocalPath;
	public String	mRemoteID;

	public long		mLastSyncDTS;
	public int		mLastSyncRes;

	public final static int LAST_SYNC_NONE	= 0;
	public final static int LAST_SYNC_ERROR	= 1;
	public final static int LAST_SYNC_OK	= 2;

	private SyncFolderData()
	{
	};
	
	
	public SyncFolderData(String localPath, String remoteID)
	{
		mLocalPath= localPath;
		mRemoteID= remoteID;
	}
	
	public String toDataString()
	{
		return mLocalPath+ '\n'+ mRemoteID+ '\n'+ mLastSyncDTS+ '\n'+ mLastSyncRes;
	}
	
	/**
	 * Lines are read in order, and missing trailing lines keep their defaults: "p\nid" gives time
	 * 0 and LAST_SYNC_NONE. A non-number in the third or fourth line throws NumberFormatException.
	 */
	public static SyncFolderData fromDataString(String s)
	{
		SyncFolderData 	sfd= new SyncFolderData();
		
		String[] datas= StringUtils.getStrings(s, '\n');
		int 	i= 0;
		if (datas.length > i)
			sfd.mLocalPath= datas[i++];
		if (datas.length > i)
			sfd.mRemoteID= datas[i++];
		if (datas.length > i)
			sfd.mLastSyncDTS= Long.parseLong(datas[i++]);
		if (datas.length > i)
			sfd.mLastSyncRes= Integer.parseInt(datas[i++]);
		
		return sfd;
	}

}
