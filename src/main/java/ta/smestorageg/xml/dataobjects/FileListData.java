/*
 * Holds one file-listing result together with its size, filter, space and stats records.
 * removeSyncs keeps only files that are not sync entries, and removeNonSyncs keeps only sync
 * entries; each builds a new array in the original order, and a null array stays null.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.Vector;

public class FileListData {
	public String pa_size;
	public String us_size;
	public CloudFileInfo[] mCloudFiles;
	public XmlData mFilterinfo;
	public XmlData mSpaceinfo;
	public String mParentID;
	public XmlData mStats;
	
	public void removeSyncs() {
		if (mCloudFiles == null) {
			return;
		}
		Vector<CloudFileInfo> v = new Vector<CloudFileInfo>();
		
		for (int i = 0; i < mCloudFiles.length; i++) {
			if (mCloudFiles[i].isSync()) {
				continue;
			}
			v.addElement(mCloudFiles[i]);
		}
		
		mCloudFiles = new CloudFileInfo[v.size()];
		for (int i = 0; i < mCloudFiles.length; i++) {
			mCloudFiles[i] = v.elementAt(i);
		}
	}
	
	public void removeNonSyncs() {
		if (mCloudFiles == null) {
			return;
		}
		Vector<CloudFileInfo> v = new Vector<CloudFileInfo>();
		
		for (int i = 0; i < mCloudFiles.length; i++) {
			if (mCloudFiles[i].isSync() == false) {
				continue;
			}
			v.addElement(mCloudFiles[i]);
		}
		
		mCloudFiles = new CloudFileInfo[v.size()];
		for (int i = 0; i < mCloudFiles.length; i++) {
			mCloudFiles[i] = v.elementAt(i);
		}
	}
	/**
	 * Compares names exactly and case-sensitively; a null or empty array gives false.
	 */
	public boolean fileExists(String fileName) {
		if (mCloudFiles == null || mCloudFiles.length == 0) {
			return false;
		}
		for (int i = 0; i < mCloudFiles.length; i++) {
			if (mCloudFiles[i].getFileName().equals(fileName)) {
				return true;
			}
		}
		
		return false;
	}
}
