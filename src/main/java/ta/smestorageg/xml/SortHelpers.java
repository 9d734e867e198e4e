/*
 * Turns lists of parsed XmlData records, given as a Vector or an ArrayList, into typed arrays by
 * wrapping each record in order. For files and folders it also sorts the array, using an instance
 * of this class as the Comparator. compare picks a rule from the runtime type of its first
 * argument: cloud and local files put directories before files and then order names
 * case-insensitively, provider metadata uses the login/pass rule, and anything else compares
 * equal. The Vector and ArrayList overloads behave the same.
 */
package ta.smestorageg.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.LocalFileInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

public class SortHelpers implements Comparator {

	/**
	 * The result has one BackgroundTask per record at the same index; an empty list gives an empty
	 * array.
	 */
	public static BackgroundTask[] convertToBackgroundTask(Vector<XmlData> bgtaskData) {
		BackgroundTask[] tasks = new BackgroundTask[bgtaskData.size()];
		for (int i = 0; i < tasks.length;i++) {
			tasks[i] = new BackgroundTask(bgtaskData.elementAt(i));
		}
		return tasks;
	}

	public static BackgroundTask[] convertToBackgroundTask(ArrayList<XmlData> bgtaskData) {
		BackgroundTask[] tasks = new BackgroundTask[bgtaskData.size()];
		for (int i = 0; i < tasks.length;i++) {
			tasks[i] = new BackgroundTask(bgtaskData.get(i));
		}
		return tasks;
	}
	
	public static ProviderInfo[] convertToProviderInfo(Vector<XmlData> records) {
		ProviderInfo[] providers = new ProviderInfo[records.size()];
		for (int i = 0; i < providers.length;i++) {
			providers[i] = new ProviderInfo(records.elementAt(i));
		}
		return providers;
	}
	
	public static ProviderInfo[] convertToProviderInfo(ArrayList<XmlData> records) {
		ProviderInfo[] providers = new ProviderInfo[records.size()];
		for (int i = 0; i < providers.length;i++) {
			providers[i] = new ProviderInfo(records.get(i));
		}
		return providers;
	}
	
	/**
	 * Unlike the other convertTo methods this one also sorts, since it delegates to
	 * sortSharedFiles.
	 */
	static SharedFileInfo[] convertToSharedFiles(Vector<XmlData> records) {
		return sortSharedFiles(records);
	}
	
	static SharedFileInfo[] convertToSharedFiles(ArrayList<XmlData> records) {
		return sortSharedFiles(records);
	}
	
	public static CloudFileInfo[] convertToFiles(Vector<XmlData> records) {
		CloudFileInfo[] files = new CloudFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new CloudFileInfo(records.elementAt(i));
		}
		return files;
	}
	
	public static CloudFileInfo[] convertToFiles(ArrayList<XmlData> records) {
		CloudFileInfo[] files = new CloudFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new CloudFileInfo(records.get(i));
		}
		return files;
	}
	
	public static CloudFileInfo[] convertToSortedFiles(ArrayList<XmlData> records) {
		return sortCloudFiles(records);
	}
	
	/**
	 * Example: records for file "b.txt", folder "Zed" and file "A.txt" come out as Zed, A.txt,
	 * b.txt, with folders first and then names compared in upper case.
	 */
	public static CloudFileInfo[] sortCloudFiles(ArrayList<XmlData> records) {
		CloudFileInfo[] files = new CloudFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new CloudFileInfo(records.get(i));
		}
		//sort
		Arrays.sort(files,new SortHelpers());
		return files;
	}
	
	public static CloudFileInfo[] convertToSortedFiles(Vector<XmlData> records) {
		return sortCloudFiles(records);
	}
	
	public static CloudFileInfo[] sortCloudFiles(Vector<XmlData> records) {
		CloudFileInfo[] files = new CloudFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new CloudFileInfo(records.elementAt(i));
		}
		//sort
		Arrays.sort(files,new SortHelpers());
		return files;
	}
	
	public static SharedFileInfo[] sortSharedFiles(ArrayList<XmlData> records) {
		SharedFileInfo[] files = new SharedFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new SharedFileInfo(records.get(i));
		}
		//sort
		Arrays.sort(files,new SortHelpers());
		return files;
	}
	
	public static SharedFileInfo[] sortSharedFiles(Vector<XmlData> records) {
		SharedFileInfo[] files = new SharedFileInfo[records.size()];
		for (int i = 0; i < files.length;i++) {
			files[i] = new SharedFileInfo(records.elementAt(i));
		}
		//sort
		Arrays.sort(files,new SortHelpers());
		return files;
	}
	
	/**
	 * Takes a raw Vector whose elements must already be SharedFolderInfo objects; any other
	 * element makes the cast throw ClassCastException.
	 */
	public static SharedFolderInfo[] sortSharedFolders(Vector sharedFolders) {
		SharedFolderInfo[] folders = new SharedFolderInfo[sharedFolders.size()];
		for (int i = 0; i < folders.length;i++) {
			folders[i] = (SharedFolderInfo)sharedFolders.elementAt(i);
		}
		//sort
		Arrays.sort(folders,new SortHelpers());
		return folders;
	}
	
	/**
	 * Only o1's type is checked, and o2 is cast to that same type. Objects of none of the three
	 * types compare equal, and since Arrays.sort on objects is stable, such arrays keep their
	 * input order.
	 */
	public int compare(Object o1,Object o2) {
		if(o1 instanceof CloudFileInfo) {
			return compareCloudFiles((CloudFileInfo)o1, (CloudFileInfo)o2); 
		} else if(o1 instanceof LocalFileInfo) {
			return compareLocalFiles((LocalFileInfo)o1, (LocalFileInfo)o2); 
		} else if(o1 instanceof ProviderMetaData) {
			return compareFields((ProviderMetaData)o1, (ProviderMetaData)o2); 
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns -1 when only o1 is a directory and 1 when only o2 is; otherwise both names are
	 * upper-cased before compareTo, so "apple" sorts before "Banana" even though 'B' comes before
	 * 'a' in plain String order.
	 */
	int compareCloudFiles(CloudFileInfo o1, CloudFileInfo o2) {
		//first dirs
		if(o1.isDirectory()) {
			if(!o2.isDirectory()) {
				return -1;
			}
		} else {
			if(o2.isDirectory()) {
				return 1;
			}
		}
		
		return o1.getFileName().toUpperCase().compareTo(o2.getFileName().toUpperCase());
	}
	
	int compareLocalFiles(LocalFileInfo o1, LocalFileInfo o2) {
		//first dirs
		if(o1.isDirectory()) {
			if(!o2.isDirectory()) {
				return -1;
			}
		} else {
			if(o2.isDirectory()) {
				return 1;
			}
		}
		// Directories are compared by getPath and files by name, so two folders with the same name
		// in different places still get an order.
		String f1 = o1.isDirectory()?o1.getPath():o1.getFileName();
		String f2 = o2.isDirectory()?o2.getPath():o2.getFileName();
		return f1.toUpperCase().compareTo(f2.toUpperCase());
	}
	
	/**
	 * Puts a field whose name contains "pass" after one whose name contains "login"; every other
	 * pair returns 0.
	 */
	int compareFields(ProviderMetaData o1, ProviderMetaData o2) {
		// Example: "password" against "login" gives 1 and the reverse pair gives -1, so login
		// sorts first; "password" against "email" gives 0.
		if (o1.mName.contains("pass")) {
			return o2.mName.contains("login")?1:0;
		} else if (o2.mName.contains("pass")) {
			return o1.mName.contains("login")?-1:0;
		} else {
			return 0;
		}
	}
}
