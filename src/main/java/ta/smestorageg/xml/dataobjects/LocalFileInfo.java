/*
 * Adapts a java.io.File to FileInfo; getPath always returns the absolute path, resolving a
 * relative file against the working directory.
 */
package ta.smestorageg.xml.dataobjects;

import java.io.File;

public class LocalFileInfo implements FileInfo {
	File mFile;
	
	public LocalFileInfo(File f) {
		mFile = f;
	}
	
	public String getFileName() {
		return mFile.getName();
	}
	
	public String getPath() {
		return mFile.getAbsolutePath();
	}
	
	public boolean isDirectory() {
		return mFile.isDirectory();
	}
}
