/*
 * Group and folder state with an array form in the order ID, title, root folder, current folder;
 * the array constructor fills fields in that order and leaves unset any field past the array's
 * end, or all of them for a null array.
 */
package ta.smestorageg.xml.dataobjects;

public class GroupFoldersData {
	public String mGroupID, mGroupTitle, mRootFolder, mCurFolder;
	
	public String[] toDataArray() {
		return new String[]{mGroupID, mGroupTitle, mRootFolder, mCurFolder};
	}
		
	public GroupFoldersData(String group, String title) {
		mGroupID = group;
		mGroupTitle = title;
		mRootFolder = "0";
		mCurFolder = null;
	}
	
	public GroupFoldersData(String[] values) {
		if (values == null) {
			return;
		}
		int ind = 0;
		if (values.length > ind) {
			mGroupID = values[ind ++];
		}
		if (values.length > ind) {
			mGroupTitle = values[ind ++];
		}
		if (values.length > ind) {
			mRootFolder = values[ind ++];
		}
		if (values.length > ind) {
			mCurFolder = values[ind ++];
		}
	}
}
