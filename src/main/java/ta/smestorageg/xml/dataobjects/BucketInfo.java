/*
 * Holds a name and a used value, both as strings.
 */
package ta.smestorageg.xml.dataobjects;

public class BucketInfo {
	public String mName, mUsed;
}
