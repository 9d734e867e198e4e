package ta.smestorageg.xml.dataobjects;

import java.util.HashMap;
import java.util.Iterator;

/** класс-обертка над HashMap, предназначенный для удобного доступа к данным 
 *  полученным при разборе ответа сервиса.
 * 
 * */
public class XmlData {
	HashMap<String, String> mData = new HashMap<String, String>();
	
	
	
	public boolean isEmpty() {
		if(mData.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}

	/* возвращает число полей в контейнере */
	public int getElementsCount() {
		return mData.size();
	}

	/**
	 * A null value removes the tag, so this overload never stores null.
	 */
	public void addTag(String tag, String value) {
		if(value != null)
		{
			mData.put(tag, value);
		}
		else // значение null удаляет тег
		{
			mData.remove(tag);
		}
		
	}
	/**
	 * Stores the value as given, even null. A null value then makes getValue and toString throw
	 * for this tag.
	 */
	public void addTag(String tag, String value, int simpleady) {
		mData.put(tag, value);
	}

	/* получаем значение как int для тега tag */
	public int getIntValue(String tag) {
		
		String strRet =	mData.get(tag).toString();
		return Integer.parseInt(strRet);
	}


	
	
	
	/* получаем значение как String для тега tag */
	public String getValue(String tag) 
	{
		// Throws NullPointerException when the tag is absent, so optional tags should use
		// getValueSafe.
		return mData.get(tag).toString();
	}
	/**
	 * Returns "" instead of null when the tag is absent.
	 */
	public String getValueSafe(String tag) 
	{
		try{
			return mData.get(tag).toString();
		}catch(Exception e)
		{
			return "";
		}
	}

	/** перечисляем все теги, как удобнее всего... ;) */
	public Iterator<String> getTags() {
		return mData.keySet().iterator();
	}
	
	@Override
	public String toString() {
		// Lines follow HashMap order, so their order is not fixed.
		StringBuilder rz = new StringBuilder();
		for(String key:mData.keySet())
		{
			String val = mData.get(key).toString();
			rz.append(key);
			rz.append(":");
			rz.append(val);
			rz.append("\n");
		}
		return rz.toString();
	}

	/**
	 * Only the exact value "y" is true. "Y", "yes" or a missing tag give false.
	 */
	public boolean getBoolValue(String tag) {
		String value = getValueSafe(tag);
		if("y".equals(value))return true;
		return false;
	}

	public long getLongValue(String tag) {
		String strRet =	mData.get(tag).toString();
		return Long.parseLong(strRet);
	}

	public long getLongValue(String tag, long ifFail) {
		try {
			return getLongValue(tag);
			}
			catch (Exception e)
			{
				return ifFail;
			}
	}

	

	

	
}
