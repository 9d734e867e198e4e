/*
 * Holds a filter's in-use flag and its target, type and data strings.
 */
package ta.smestorageg.xml.dataobjects;

public class FilesFilterData {
	public boolean mIsInUse;
	public String mTarget, mType, mData;
}
