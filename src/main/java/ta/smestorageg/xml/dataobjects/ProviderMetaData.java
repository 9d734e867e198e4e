/*
 * Copies four named values out of XmlData into fields; mValue is not set here and stays null until
 * assigned.
 */
package ta.smestorageg.xml.dataobjects;

public class ProviderMetaData {
	public String mName, mLabel, mDescription, mType, mValue;
	
	public ProviderMetaData(XmlData data) {
		mName = data.getValueSafe("name");
		mLabel = data.getValueSafe("label");
		mDescription = data.getValueSafe("description");
		mType = data.getValueSafe("type");
	}
}
