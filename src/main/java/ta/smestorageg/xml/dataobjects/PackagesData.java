/*
 * Reads package fields from the tag map it shares with the source XmlData; a missing description
 * or price gives an empty string.
 */
package ta.smestorageg.xml.dataobjects;

/** адаптация данных пакета
 * 
 * */
public class PackagesData extends XmlData{
	

	public PackagesData(XmlData data)
	{
		// This is the same map object, so tag changes show in both objects.
		mData = data.mData;
	}
	
	public int getID()
	{
		return getIntValue("pa_id");
	}
	
	public String getName()
	{
		return getValue("pa_name");
	}
	
	@Override
	public String toString() 
	{
		return getName();
	}
	
	public String getDescrition()
	{
		return getValueSafe("pa_description");
	}
	
	public String getPrice()
	{
		return getValueSafe("pa_price");
	}
}
