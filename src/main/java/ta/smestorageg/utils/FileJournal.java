/*
 * Keeps records as lines of a plain text file, each ending with a line feed byte. addFileRecord
 * appends one record. getFileRecords reads the whole file and splits it with FileUtils.getLines.
 * setFileRecords rewrites the file from a list. removeRecord and removeRecordEx read the records,
 * drop the first match and rewrite the file. Reading or appending creates the file first if it is
 * missing.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileJournal
{
	
	static final int SEPARATOR = 0x0A;

	/**
	 * Splits on line feeds and keeps empty lines between them: "a\n\nb" gives a, "", b. A trailing
	 * piece is added only if it is not empty, so "a\n" gives just a. getFileRecords uses
	 * FileUtils.getLines, not this method.
	 */
	static Vector getLines(String src)
	{
		Vector dst = new Vector();
			
		while (true) {
			
			int i = src.indexOf(SEPARATOR);
			if (i == -1)
				break;

			String s = src.substring(0, i);
			src = src.substring(i + 1);
			dst.addElement(s);
		}

		if (src.length() > 0)
			dst.addElement(src);
		
		return dst;
	}
	
	public static void clearFileRecords(String file_path, String file_name)
	{
		File file = new File(file_path, file_name);
		if(file.exists())
			file.delete();
	}
	
	public static Vector getFileRecords(String file_path, String file_name) throws Exception
	{
		File file = new File(file_path, file_name);
		// Creating the file lets a missing journal be read as an empty one instead of failing to
		// open.
		if(!file.exists())
			file.createNewFile();
		
		FileInputStream fi_w =  new FileInputStream(file);
		String buffer = FileUtils.readStreamString(fi_w);
		fi_w.close();
		
		return FileUtils.getLines(buffer);
	}
	
	public static  void addFileRecord(String file_path, String file_name, String record) throws IOException{
		
		File file = new File(file_path, file_name);
		if(!file.exists())
			file.createNewFile();
		
		FileOutputStream fo_w =  new FileOutputStream(file, true);
		// A record that contains a line feed is read back as two records.
		fo_w.write(record.getBytes());
		fo_w.write(SEPARATOR);
		fo_w.close();
	}
	
	public static void setFileRecords(String file_path, String file_name, Vector records) throws IOException
	{
		String[] str_records = new String[records.size()];
		for(int i = 0; i < str_records.length; i++)
			str_records[i] = records.elementAt(i).toString();
		
		setFileRecords(file_path, file_name, str_records);
	}
	
	public static void setFileRecords(String file_path, String file_name, String[] records) throws IOException{
		
		File file = new File(file_path, file_name);
		
		// Deleting and recreating the file empties it before the append-mode writes below.
		if(file.exists())
			file.delete();
		
		file.createNewFile();
		
		FileOutputStream fo_w =  new FileOutputStream(file, true);
		
		for(int i = 0; i < records.length; i++){
			fo_w.write(records[i].getBytes());
			fo_w.write(SEPARATOR);
		}
		
		fo_w.close();
	}

	public static void removeRecord(String file_path, String file_name, String record) throws Exception{
		Vector records = getFileRecords(file_path, file_name);
		
		// Matching uses equals, and only the first equal element is removed.
		if(records.contains(record)){
			records.remove(record);
			setFileRecords(file_path, file_name, records);
		}
	}

	public static void removeRecordEx(String file_path, String file_name, String record) throws Exception{
		Vector records = getFileRecords(file_path, file_name);
		
		// match only on the part before the first tab
		int substrlen = record.indexOf('\t');
		// The match is on a prefix: "abc\t5" becomes "abc", which also matches a line "abcd…".
		// Without a tab, the whole record is the prefix. Only the first matching line is removed,
		// then the file is rewritten once.
		if(substrlen != -1)
			record = record.substring(0, substrlen);
		
		for(int i = 0; i < records.size(); i++){
			if(records.elementAt(i).toString().startsWith(record)){
				records.remove(i);
				setFileRecords(file_path, file_name, records);
				break;
			}
		}
		
	}
}
