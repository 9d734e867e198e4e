/*
 * Common view of a file: name, path, and whether it is a directory.
 */
package ta.smestorageg.xml.dataobjects;

public interface FileInfo {
	public String getFileName();
	public String getPath();
	public boolean isDirectory();
}
