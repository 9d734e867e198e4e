package ta.smestorageg.xml.dataobjects;

/** адаптация данных настроек организации
 * 
 * */
public class OrgSharingOptions {
	
	XmlData mData;
	
	public OrgSharingOptions(XmlData data)
	{
		mData = data;
	}
	
	/* необходимо ли вводить пароль на файл при создании шары*/
	public boolean isPassRequireToShare (){
		return mData.getBoolValue("pwdrequireforshare");
	}
	
	/**
	 * The "forceshareexpiretime" tag is read as "days:hours:minutes", and each getter takes its
	 * own part, so "2:5:30" gives 2, 5 and 30. A missing tag, a missing part or a non-number gives
	 * 0.
	 */
	public int getExpDays ()
	{
		try {
			String[] spl = mData.getValue("forceshareexpiretime").split(":");
			return Integer.parseInt(spl[0]);
		}catch (Exception e)
		{
			return 0;
		}
	}
	public int getExpHours ()
	{
		try {
			String[] spl = mData.getValue("forceshareexpiretime").split(":");
			return Integer.parseInt(spl[1]);
		}catch (Exception e)
		{
			return 0;
		}
	}
	public int getExpMins ()
	{
		try {
			String[] spl = mData.getValue("forceshareexpiretime").split(":");
			return Integer.parseInt(spl[2]);
		}catch (Exception e)
		{
			return 0;
		}
	}
	
	/* задано ли ограничение на время жизни общего доступа*/
	public boolean isExpValueSet (){
		String val = mData.getValueSafe("forceshareexpiretime");
		if(val == null) return false;
		// A limit counts as set only if some part is positive, so "0:0:0" or unparseable parts
		// count as no limit.
		int vsum = getExpDays() + getExpHours() + getExpMins();
		if(vsum > 0) return true;
		return false;
	}
	
	/* требуется ли требовать имя шары */
	public boolean isShareNameRequired(){
		// This is a substring match, so any field list containing "name" makes the name required.
		String fields = mData.getValueSafe("sharedinfofields");
		if(fields==null) return false;
		if(fields.contains("name")) return true;
		return false;
	}
	
	/* требуется ли требовать причину общего доступа */
	public boolean isShareReasonRequired(){
		String fields = mData.getValueSafe("sharedinfofields");
		if(fields==null) return false;
		if(fields.contains("reason")) return true;
		return false;
	}
	
	/* требуется ли требовать имейл получателя шары */
	public boolean isShareeMailRequired(){
		String fields = mData.getValueSafe("sharedinfofields");
		if(fields==null) return false;
		if(fields.contains("email")) return true;
		return false;
	}
}
