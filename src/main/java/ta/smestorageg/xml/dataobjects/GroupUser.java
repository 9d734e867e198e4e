/*
 * Typed view of a group member record, reading the user name and ID keys from the shared mData.
 */
package ta.smestorageg.xml.dataobjects;

public class GroupUser extends XmlData {
	public GroupUser(XmlData data) {
		mData = data.mData;
	}
	
	public String getUserName() {
		return getValue("us_name");
	}
	
	public String getUserID() {
		return getValue("us_id");
	}
}
