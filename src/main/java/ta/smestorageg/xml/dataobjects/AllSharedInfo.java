/*
 * Groups the three shared lists, which the instance initializer starts as empty arrays;
 * getFiles(true) returns mFilesIshare and getFiles(false) returns mFilesSharedForMe.
 */
package ta.smestorageg.xml.dataobjects;

public class AllSharedInfo {
	public SharedFileInfo[] mFilesIshare, mFilesSharedForMe;
	public SharedFolderInfo[] mDirsSharedForMe;
	{
		mFilesIshare = new SharedFileInfo[0];
		mFilesSharedForMe = new SharedFileInfo[0];
		mDirsSharedForMe = new SharedFolderInfo[0];
	}
	
	public SharedFolderInfo[] getSharedFolders() {
		return mDirsSharedForMe;
	}
	
	public SharedFileInfo[] getFiles(boolean isOwner) {
		return isOwner?mFilesIshare:mFilesSharedForMe;
	}
}
