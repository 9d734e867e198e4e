/*
 * Stores string records in a file as a flat run of DataOutputStream.writeUTF entries, read back
 * until end of file. Lookups scan from the start and take the first record that begins with a
 * prefix. Changes read every record, filter them in memory and rewrite the whole file. The record
 * format belongs to the caller, with a key on the first line, such as a SyncRecord name or a
 * SyncFolderData local path. writeUTF limits each entry to 65535 encoded bytes.
 */
package ta.smestorageg.synctools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DotSyncDB
{
	/**
	 * End of stream, and likewise a record cut short, comes back as null, so callers stop reading
	 * there.
	 */
	static String readUTF(DataInputStream is) throws IOException
	{
		try { return is.readUTF(); }
		catch (EOFException e) { return null; }
	}

	/**
	 * Creates an empty file if it is missing, then returns the first record with this plain
	 * prefix, or null. With prefix "a", a record for "a.txt" is returned if it comes first.
	 */
	public static String 			getRecord(File dbFile, String startsWith) throws IOException
	{
		
        if (!dbFile.exists())
        	dbFile.createNewFile();
        
		DataInputStream	is= new DataInputStream(new FileInputStream(dbFile));
		String recs= null;
		
		while (true) 
		{
			recs= readUTF(is);
			if (recs == null)
			{
				recs= null;
				break;
			}
			if (recs.startsWith(startsWith))
			{
				break;
			}
		}

		is.close();
		
		return recs;
	}

	/**
	 * Removes every record with the key, appends dataString last, then rewrites the file. The key
	 * is a whole first line: "a" replaces the record "a" or "a\n...", not "a.txt".
	 */
	public static void addRecord(File dbFile, String dataString, String startsWith) throws IOException
	{
		Vector<String> recs= new Vector<String>();
		
        if (!dbFile.exists())
        	dbFile.createNewFile();

        if (!startsWith.endsWith("\n"))
        	startsWith+= '\n';
        DataInputStream	is= new DataInputStream(new FileInputStream(dbFile));

		while (true) 
		{
			String s= readUTF(is);
			if (s == null)
				break;
			
			// Adding '\n' to the record lets a record that holds only the key still match the key
			// plus its newline.
			if (!(s + '\n').startsWith(startsWith))
				recs.add(s);
		}

		is.close();

		// The new record always goes last, so each update of a key moves that key to the end of
		// the file.
		recs.add(dataString);

	    // Opening without append empties the file, and then the kept records are written back in
	    // the order they were read.
	    DataOutputStream os= new DataOutputStream(new FileOutputStream(dbFile, false));
	    for (int i=0; i<recs.size(); i++)
	    	os.writeUTF(recs.elementAt(i));
	    os.close();
	};

	/**
	 * Same rewrite as addRecord, without appending, and startsWith is a plain prefix here.
	 */
	public static void removeRecord(File dbFile, String startsWith) throws IOException
	{
		Vector<String> recs= new Vector<String>();
		
        if (!dbFile.exists())
        	dbFile.createNewFile();

        DataInputStream	is= new DataInputStream(new FileInputStream(dbFile));

		while (true) 
		{
			String s= readUTF(is);
			if (s == null)
				break;
			
			if (!s.startsWith(startsWith))
				recs.add(s);
		}

		is.close();

	    DataOutputStream os= new DataOutputStream(new FileOutputStream(dbFile, false));
	    for (int i=0; i<recs.size(); i++)
	    	os.writeUTF(recs.elementAt(i));
	    os.close();
	};

	/**
	 * Returns every record in file order, creating an empty file first if none exists.
	 */
	public static Vector<String> getRecords(File dbFile) throws IOException
	{
		Vector<String> recs= new Vector<String>();
        if (!dbFile.exists())
        	dbFile.createNewFile();
        
		DataInputStream	is= new DataInputStream(new FileInputStream(dbFile));
		
		while (true) 
		{
			String s= readUTF(is);
			if (s == null)
				break;
			
			recs.add(s);
		}

		is.close();
		
		return recs;
	}

	/**
	 * Records are keyed by rec.mName and the newline after it in the folder's ".sync_ten" file, so
	 * "a" does not replace the record of "a.txt".
	 */
	public static void addRecord(String dir, SyncRecord rec) throws IOException
	{
		String 	dataString= rec.toDataString();
		String 	startsWith= rec.mName + '\n';
		
		addRecord(new File(dir, SyncManager.SYNC_FILE_NAME), dataString, startsWith);
	}
	public static String getRecord(String dir, String startsWith) throws IOException
	{
		return getRecord(new File(dir, SyncManager.SYNC_FILE_NAME), startsWith);
	}
	/**
	 * Replaces any existing file with one holding each record's toDataString in vector order; an
	 * empty vector leaves an empty file.
	 */
	public static void createSyncFile(File dbFile, Vector<SyncRecord> recs) throws IOException
	{
		if (dbFile.exists())
			dbFile.delete();
		
		dbFile.createNewFile();
		
	    DataOutputStream os= new DataOutputStream(new FileOutputStream(dbFile, false));
	    for (int i=0; i <recs.size(); i++)
	    {
	    	os.writeUTF(recs.elementAt(i).toDataString());
	    }
	    os.close();
	}

	/**
	 * Unlike the other readers, a missing file gives false and is not created; the match is a
	 * plain prefix.
	 */
	public static boolean hasRecord(File dbFile, String startsWith) throws IOException
	{
        if (!dbFile.exists())
        	return false;
        
		DataInputStream	is= new DataInputStream(new FileInputStream(dbFile));
		String recs= null;
		
		while (true) 
		{
			recs= readUTF(is);
			if (recs == null)
			{
				is.close();
				return false;
			}
			if (recs.startsWith(startsWith))
				break;
		}

		is.close();
		
		return true;
	}
	
}
