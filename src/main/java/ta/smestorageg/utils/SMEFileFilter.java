/*
 * Hides names that start with a dot when listing a directory, and accepts every other name.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.FilenameFilter;

public class SMEFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String filename)
	{
		if(filename.startsWith("."))
			return false;
		return true;
	}

}
