/*
 * Marks a record as a shared file; all field access comes from the parent.
 */
package ta.smestorageg.xml.dataobjects;

public class SharedFileInfo  extends CloudFileInfo{
	
	
	public SharedFileInfo(XmlData data) {
		super(data);
	}
}
