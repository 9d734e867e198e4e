/*
 * Sorts local files with directories first. Two directories or two files are ordered by name,
 * ignoring case.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>{

	@Override
	public int compare(File lhv, File rhv) {

		if (lhv.isDirectory()){
			if (!rhv.isDirectory())
				return -1;
		}
		else{
			if (rhv.isDirectory())
				return 1;
		}
		
		return lhv.getName().compareToIgnoreCase(rhv.getName());
	}
}
