/*
 * Read-only view of one cloud file or folder record, sharing the wrapped record's mData and
 * reading each field by key. Numeric flags count as set only when they equal 1, and most flag
 * getters return false when the lookup or parse throws.
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.utils.FileUtils;

public class CloudFileInfo extends XmlData implements FileInfo  {
	public CloudFileInfo(XmlData data) {
		mData = data.mData;
	}
	
	public String getFileName() {
		return getValueSafe("fi_name");
	}
	
	/**
	 * There is no separate path key; the name is returned as the path.
	 */
	public String getPath() {
		return getFileName();
	}

	/**
	 * This is not wrapped in try/catch, so whatever getIntValue throws for fi_type reaches the
	 * caller.
	 */
	public boolean isDirectory() {
		return getIntValue("fi_type")==1;
	}
	
	public void setAsDirectory(boolean b) {
	}
	public String getID() {
		return getValueSafe("fi_id");
	}
	public String getPID() {
		return getValueSafe("fi_pid");
	}
	
	public String getUID() {
		return getValueSafe("fi_uid");
	}
	public boolean isPublic() {
		try {
			return getIntValue("fi_public")==1;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean isFavorite() {
		try {
			return getIntValue("fi_favorite")==1;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean isEncrypted() {
		try {
			return getIntValue("fi_encrypted")==1;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean isSync() {
		try {
			return "s".equalsIgnoreCase(getValue("fi_structtype"));
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Long.parseLong throws NumberFormatException if fi_size is not a whole number.
	 */
	public long getFileSize() {
		String sz = getValue("fi_size");
		return Long.parseLong(sz);
	}
	
	public String getFileSizeStr() {
		return getValueSafe("fi_size");
	}
	
	/**
	 * With no dot, lastIndexOf gives -1, so the whole name is returned in lower case: "Notes.TXT"
	 * gives "txt" and "README" gives "readme".
	 */
	public String getFileExt() {
		try {
			return getFileName().substring(getFileName().lastIndexOf(".") + 1).toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}
	
	public long getModified() {
		return FileUtils.getServerTime(getValue("fi_modified"));
	}
	
	public String getModifiedStr() {
		return getValueSafe("fi_modified");
	}
	
	public String getProviderID() {
		return getValueSafe("fi_provider");
	}
	
	public boolean isReadOnly() {
		try {
			return getValueSafe("fi_access").equals("1");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Example: fi_public 2, fi_orgid 7 and fi_orgfolderid 0 give true; any value that is not an
	 * int gives false.
	 */
	public boolean isOrg() {
		try {
			int nPublic = Integer.parseInt(getValueSafe("fi_public"));
			int nOrgID = Integer.parseInt(getValueSafe("fi_orgid"));
			int nOrgFolderID = Integer.parseInt(getValueSafe("fi_orgfolderid"));
			return (nPublic == 2) && (nOrgID > 0) &&(nOrgFolderID == 0);
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getParentFolderID(){
		return getValueSafe("fi_pid");
	}
	
	public boolean isLocked() {
		try {
			return getIntValue("locker") != 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getLocker(){
		return getValue("locker");//intval
	}
	
	public String getMatchData() {
		return getValueSafe("matched");
	}
	
	public boolean hasComments() {
		return getBoolValue("hascomments");
	}
}
