/*
 * Static helpers for note storage: they locate or create the "SMENotes" folder inside the app's
 * private files folder, make subfolders in it and write note text into files.
 */
package ta.smestorageg.notes;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NotesTools {
	
	public static final String NOTES_EXT = ".txt";

	//get "my notes" directory in private storage
	// if not created, it will be created fresh
	public static File getNotesDir(Context cx){
		String locPath = cx.getFilesDir().getAbsolutePath();
		if(locPath == null)
			return null;
		
		File notesDir = new File(locPath, "SMENotes");
		
		if(!notesDir.exists()){
			if(!notesDir.mkdirs())
				return null;
		}
		else if(!notesDir.isDirectory()){
			notesDir.delete();
			notesDir.mkdirs();
		}
		
		return notesDir;		
	}

	
	public static boolean isRoot(Context cx, File dir){
		
		try{
			// A null dir, or any other exception here, gives false.
			return dir.equals(NotesTools.getNotesDir(cx));
		}
		catch(Exception err){
			return false;
		}
	}
	
	/**
	 * Returns the File whether or not mkdir created the folder.
	 */
	public static File createNotesSubDir(File parent, String dirName){
		File dir = new File(parent, dirName);
		dir.mkdir();
		
		return dir;
	}
		
	/**
	 * Replaces any existing file. The text is encoded with the platform default charset, and the
	 * stream is closed even if the write throws.
	 */
	public static void saveFile(Context cx, File dir, String fileName, String fileContent) throws IOException{	

		File file = new File(dir, fileName);
		if(file.exists())
			file.delete();
		
		file.createNewFile();
		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(fileContent.getBytes());
		} finally {
			fos.close();
		}
	}
}
