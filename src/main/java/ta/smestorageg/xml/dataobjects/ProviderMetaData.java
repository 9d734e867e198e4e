package ta.smestorageg.xml.dataobjects;

public class ProviderMetaData {
	public String mName, mLabel, mDescription, mType, mValue;
	
	public ProviderMetaData(XmlData d) {
		mName = d.getValueSafe("name");
		mLabel = d.getValueSafe("label");
		mDescription = d.getValueSafe("description");
		mType = d.getValueSafe("type");
	}
}
