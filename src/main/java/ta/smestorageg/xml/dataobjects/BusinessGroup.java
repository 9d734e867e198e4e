/*
 * Holds a group's text fields and its users, an empty array by default.
 */
package ta.smestorageg.xml.dataobjects;

public class BusinessGroup {
	public String gr_id, gr_title, gr_creator, gr_description, gr_permissions, gr_private;
	public GroupUser[] mUsers = new GroupUser[0];
}
