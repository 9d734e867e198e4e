package ta.smestorageg.xml.dataobjects;

public class BusinessGroup {
	public String gr_id, gr_title, gr_creator, gr_description, gr_permissions;
	public GroupUser[] mUsers = new GroupUser[0];
}
