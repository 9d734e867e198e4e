/*
 * A name/value pair stored as "name:value", with helpers that convert lists of pairs to and from
 * string arrays.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class FileProp {
	public String mName, mValue;
	
	public FileProp() {}
	
	public FileProp(String name, String value) {
		mName = name;
		mValue = value;
	}
	/**
	 * Null fields become empty, so an empty FileProp writes ":".
	 */
	public String toDataString() {
		StringBuffer sb = new StringBuffer();
		if (mName != null) {
			sb.append(mName);
		}
		sb.append(':');
		if (mValue != null) {
			sb.append(mValue);
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits at the first ':', so "color:red:dark" gives name "color" and value "red:dark". "a:"
	 * gives the value "", and no colon or an empty name gives a FileProp with both fields null.
	 */
	public static FileProp getFromDataString(String s) {
		int ind = s.indexOf(':');
		if (ind <= 0) {
			return new FileProp();
		}
		if (ind + 1 < s.length()) {
			return new FileProp(s.substring(0, ind), s.substring(ind + 1));
		} else {
			return new FileProp(s.substring(0, ind), "");
		}
	}
	
	public static String[] fromList(ArrayList<FileProp> props) {
		String[] res = new String[props.size()];
		
		for (int i = 0; i < res.length; i++) {
			res[i] = props.get(i).toDataString();
		}
		
		return res;
	}
	
	public static ArrayList<FileProp> fromArray(String[] values) {
		ArrayList<FileProp> props = new ArrayList<FileProp>();
		
		for (int i = 0; i < values.length; i++) {
			props.add(FileProp.getFromDataString(values[i]));
		}
		return props;
	}
}
