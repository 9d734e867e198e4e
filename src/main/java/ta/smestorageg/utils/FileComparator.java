package ta.smestorageg.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Directories first, then by name ignoring case.
 */
public class FileComparator implements Comparator<File>{

	@Override
	public int compare(File arg0, File arg1) {

		if (arg0.isDirectory()){
			if (!arg1.isDirectory())
				return -1;
		}
		else{
			if (arg1.isDirectory())
				return 1;
		}
		
		return arg0.getName().compareToIgnoreCase(arg1.getName());
	}
}
