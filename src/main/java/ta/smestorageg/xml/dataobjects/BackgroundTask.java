/*
 * Typed view of a background-task record: it shares the wrapped record's mData, and each getter
 * reads one key from it.
 */
package ta.smestorageg.xml.dataobjects;

public class BackgroundTask extends XmlData  {
	public BackgroundTask(XmlData data) {
		mData = data.mData;
	}
	public String getID() {
		return getValue("bt_id");
	}
	public String getUID() {
		return getValue("us_id");
	}
	public String getBtType() {
		return getValue("bt_type");
	}
	public String getStatustext() {
		return getValue("bt_statustext");
	}
	public String getMessage() {
		return getValue("bt_message");
	}
	public String getProcent() {
		return getValue("bt_procent");
	}
	public String getDateAdded() {
		return getValue("bt_added");
	}
	
	public String getStatus() {
		return getValueSafe("status");
	}
	
	public String getCompleted() {
		return getValue("bt_completed");
	}
	/**
	 * If the lookup throws, the title is "" instead, which also keeps toString from throwing.
	 */
	public String getTitle() {
		try {
			return getValue("bt_title");
		} catch (Exception e) {
			return "";
		}
	}
	public String getSettings() {
		return getValue("settings");
	}
	@Override
	public String toString() {
		return getTitle();
	}
	/**
	 * A case-sensitive match on the "status" key, which is read with getValueSafe rather than
	 * getValue.
	 */
	public boolean isCompleted() {
		return "Completed".equals(getStatus());
	}
}
