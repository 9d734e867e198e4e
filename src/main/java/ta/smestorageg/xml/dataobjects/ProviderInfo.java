/*
 * Wraps a provider record over the source XmlData's map, and adds a default flag that is held only
 * in this object.
 */
package ta.smestorageg.xml.dataobjects;

/** адаптация данных поставщика услуг
 * 
 * */
public class ProviderInfo extends XmlData{
	
	

	boolean mIsDefault = false;
	
	public ProviderInfo(XmlData data)
	{
		mData = data.mData;
	}
	
	public String getID()
	{
		// This throws when the tag is missing, unlike the Safe lookups.
		return getValue("pi_id");
	}
	
	/* ID с сервера.. */
	public String getPRID()
	{
		return getValue("pr_id");
	}
	
	public String getName()
	{
		return getValue("pr_name");
	}
	
	@Override
	public String toString() 
	{
		return getName();
	}
	
	public void setDefault()
	{
		mIsDefault = true;
	}
	
	public void unsetDefault()
	{
		mIsDefault = false;
	}
	
	public boolean isDefault()
	{
		return mIsDefault;
	}
	
	public boolean isHidden()
	{
		// A missing tag gives an empty string, so only an exact y hides the provider.
		String value =  getValueSafe("hideinview");
		if("y".equals(value))return true;
		return false;
	}
	
}
