package ta.smestorageg.xml.dataobjects;

/** адаптация данных по папкам общего доступа.. 
 * 
 * 
 * */
public class SharedFolderInfo extends SharedFileInfo{
	
	
	/**
	 * Child entries. The constructor leaves this null until it is assigned.
	 */
	public CloudFileInfo[] mBranches;
	
	public SharedFolderInfo(XmlData data) {
		super(data);
	}

}
