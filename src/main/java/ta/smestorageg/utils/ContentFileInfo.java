/*
 * Holds a file name and a size as two public fields.
 */
package ta.smestorageg.utils;

public class ContentFileInfo {
	public String mFileName;
	public long mSize;
}
