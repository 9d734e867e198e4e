/*
 * Holds a file name with its local and remote timestamps from the last sync, and converts it to
 * and from a newline-separated text form.
 */
package ta.smestorageg.synctools;

import ta.smestorageg.forms.StringUtils;

public class SyncRecord {

	public String mName;
	public long mLocalDTS;
	public long mRemoteDTS;
	
	public SyncRecord() { }
	
	public SyncRecord(String pName, long pLocDTS, long pRemDTS) {
		mName = pName;
		mLocalDTS = pLocDTS;
		mRemoteDTS = pRemDTS;
	}
	
	/**
	 * Reads the name, local time and remote time in that order. Absent fields stay null or 0, and
	 * a non-numeric time throws NumberFormatException.
	 */
	public static SyncRecord fromDataString(String pDataStr) {
		
		SyncRecord ret = new SyncRecord();
		String[] tokens = StringUtils.getStrings(pDataStr, '\n');
		int offset = 0;
		if (tokens.length > 0) ret.mName = tokens[offset++];
		if (tokens.length > offset) ret.mLocalDTS = Long.parseLong(tokens[offset++]);
		if (tokens.length > offset) ret.mRemoteDTS = Long.parseLong(tokens[offset++]);
		return ret;
	}
	
	public String toDataString() {
		return new StringBuffer().append(mName).append('\n').append(mLocalDTS).append('\n').append(mRemoteDTS).toString();
	}
}
