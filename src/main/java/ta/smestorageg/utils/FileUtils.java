/*
 * Static helpers for local files, streams, timestamps and content URIs. Stream copies move data
 * through fixed-size buffers into a FileOutputStream or a byte array. readStream and
 * readStreamString feed the line-record helpers: addFileRecord appends newline-terminated values,
 * and getFileRecord reads them back through getLines. getServerTime and setServerTime convert
 * between epoch milliseconds and fixed-position "yyyy-MM-dd HH:mm:ss" text in the device time
 * zone. The URI helpers resolve a content URI to a path by querying a MediaStore DATA column,
 * choosing the query by SDK level.
 */
package ta.smestorageg.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;
import java.util.Vector;

public class FileUtils {

	/**
	 * Writes the whole stream to dir/fileName and replaces any earlier contents, because the
	 * append flag is false. The input stream is left open for the caller to close.
	 */
	public static void saveAs(String dir,String fileName,InputStream is) throws Exception{
		
		int readed=0;
		byte[] buf=new byte[1024];
		File f = new File(dir,fileName);
		if(!f.exists()){
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f, false);
		// Copies up to 1024 bytes per pass and stops at the first read that returns no bytes,
		// which is -1 at end of stream.
		while((readed=is.read(buf))>0){
			fos.write(buf, 0, readed);
		}
		fos.close();
	}
	
	/**
	 * Splits on '\n' only, so a '\r' before it stays in the line. "a\n\nb" gives "a", "", "b",
	 * while "a\n" gives just "a" because the empty tail is not added, and "" gives an empty
	 * Vector.
	 */
	public static Vector getLines(String str)
	{
		Vector lines = new Vector();
		int tmp;
		while ((tmp=str.indexOf("\n"))!=-1)
		{
			String line = str.substring(0,tmp);
			// Each pass cuts off the consumed line and its separator, leaving the remainder for
			// the next indexOf.
			str=str.substring(tmp+1);
			lines.addElement(line);
		}

		if (str.length()>0)	lines.addElement(str);
		return lines;
	}
	
	public static String readStreamString(InputStream is) throws IOException
	{
		// Decodes with the platform default charset, unlike saveAs(File,String), which encodes as
		// UTF-8.
		return new String(readStream(is));
	}
	
	/**
	 * Buffers the entire stream in memory; the stream is not closed here.
	 */
	public static byte[] readStream(InputStream is) throws IOException
	{
		byte[] buf = new byte[2048];
		int readed=0;
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		
		while ((readed=is.read(buf))>0){
			baos.write(buf, 0, readed);
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Joins dir and fileName by plain concatenation, so dir must end with a separator, as the path
	 * from getSyncFolderPath does. A missing file is created empty and yields an empty Vector.
	 */
	public static Vector getFileRecord(String dir,String fileName) throws Exception{ 
		String filePath=dir+fileName;
		
		File f=new File(filePath);
		if(!f.exists()){
			f.createNewFile();
		}	
		FileInputStream fis=new FileInputStream(f);
		String content=readStreamString(fis);
		fis.close();
		return getLines(content);
	}
	
	/**
	 * Builds the path with File(dir, fileName), so here dir works with or without a trailing
	 * separator.
	 */
	public static void clearFileRecords(String dir,String fileName){
		File f = new File(dir, fileName);
		if(f.exists()){
			f.delete();
		}
	}
	
	/**
	 * Appends one record per call. Because getLines splits on '\n', a value that itself contains
	 * '\n' comes back from getFileRecord as several records.
	 */
	public static void addFileRecord(String dir,String fileName,String value) throws IOException{
		String filePath=dir+fileName;
		File f=new File(filePath);
		if(!f.exists()){
			f.createNewFile();
		}	
		FileOutputStream fos = new FileOutputStream(f, true);
		// getBytes uses the platform default charset, the same one readStreamString decodes with.
		fos.write(value.getBytes());
		fos.write((byte)0x0a); //add end of line
		fos.close();
	}
	
	/**
	 * File(URI) accepts only absolute hierarchical file: URIs, so a content: URI or any other
	 * scheme throws and this returns null.
	 */
	public static File fileFromUri(Uri uri){
		try {
			return new File(new URI(uri.toString()));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns rootdir + "/" + folderName + "/" with a trailing slash, which suits the
	 * concatenating record helpers; for example "/x" and "s" give "/x/s/". With create set, mkdirs
	 * also makes any missing parent folders.
	 */
	public static String getSyncFolderPath(String rootdir, boolean create, String folderName){
		String syncPath=rootdir +"/"+folderName+"/";
		if(create){
			File dir=new File(syncPath);
			if(!dir.exists()){
				dir.mkdirs();
			}
		}
		return syncPath;
	}
	
	public static void saveAsEx(String targetDir,String fileName,InputStream is,long dtv) throws Exception{
		
		int readed=0;
		byte[] buf=new byte[1024];
		File f = new File(targetDir,fileName);
		if(!f.exists()){
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f, false);
		while((readed=is.read(buf))>0){
			fos.write(buf, 0, readed);
		}
		fos.close();
		// Runs after the stream is closed and sets the modification time to dtv, in epoch
		// milliseconds, such as a value from getServerTime.
		f.setLastModified(dtv);
	}
	
		
	/**
	 * Parses fixed character positions: year 0–3, month 5–6, day 8–9, hour 11–12, minute 14–15,
	 * and seconds from 17 to the end. The separators are never checked, and the fields are read in
	 * the device's default time zone.
	 */
	public static long getServerTime(String dtvs){
		int year=Integer.parseInt(dtvs.substring(0,4));
		int month=Integer.parseInt(dtvs.substring(5,7));
		int day=Integer.parseInt(dtvs.substring(8,10));

		int hour=Integer.parseInt(dtvs.substring(11,13));
		int min=Integer.parseInt(dtvs.substring(14,16));
		int sec=Integer.parseInt(dtvs.substring(17));

		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// Calendar.MONTH is zero-based; setServerTime adds the one back.
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		// Clears the milliseconds left from getInstance's current time, so equal text always
		// yields equal millis.
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();		
	}
	
	/**
	 * Builds the text getServerTime parses, padding every field except the year to two digits; for
	 * example, month index 2 becomes "3" and then "03". Milliseconds are dropped, so a round trip
	 * truncates to whole seconds.
	 */
	public static String setServerTime(long dtv){
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(dtv);
		String ret=""+cal.get(Calendar.YEAR)+"-";
		String part=""+(cal.get(Calendar.MONTH)+1);
		if(part.length()<2){part="0"+part;}		
		ret=ret+part+"-";
		part=""+cal.get(Calendar.DATE);
		if(part.length()<2){part="0"+part;}
		ret=ret+part+" ";		
		part=""+cal.get(Calendar.HOUR_OF_DAY);
		if(part.length()<2){part="0"+part;}
		ret=ret+part+":";		
		part=""+cal.get(Calendar.MINUTE);
		if(part.length()<2){part="0"+part;}
		ret=ret+part+":";			
		part=""+cal.get(Calendar.SECOND);
		if(part.length()<2){part="0"+part;}
		ret=ret+part;
		return ret;				
	}

	/**
	 * Returns "" when the file cannot be opened or read, so the caller sees a missing file and an
	 * empty one the same way.
	 */
	public static String readTextFile(File f){
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(f);
			return readStreamString(fis);
		}
		catch (Exception e) {
			
		}
		finally{
			try {
				if(fis!=null)fis.close();
			} catch (Exception e) {
			}
		}
		return "";
	}
	
	/**
	 * Removes plain files at every depth. Directories, f included, are recursed into and emptied
	 * but are not themselves deleted.
	 */
	public static void delete(File f){
		if(!f.isDirectory()){
			f.delete();
		}
		else{
			File[] files = f.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory())
					delete(files[i]);
				else 
					files[i].delete();
			}
		}
	}
	
	/**
	 * File.length returns 0 for a path that does not exist.
	 */
	public static long getFileSize(String path){
		File f = new File(path);
		return f.length();
	}
	
	/**
	 * Checks one line at a time, so text that spans a line break never matches. A missing file or
	 * any read error gives false.
	 */
	public static boolean searchInFile(File f,String text){
		try{
			if(!f.exists()){
				return false;
			}
			FileInputStream fis = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line ="";
			boolean found=false;
			while((line=reader.readLine())!=null){
				if(line.contains(text)){
					found=true;
					break;
				}	
			}
			fis.close();
			return found;
		}
		catch(Exception e){
			return false;
		}
		
	}
	  
	/**
	 * Sums file lengths recursively; a directory entry adds only the size of its contents.
	 */
	public static long getDirSize(File dir) {
	    long size = 0;
	    File[] files = dir.listFiles();
	    for(int i=0;i<files.length;i++){
	    	if(files[i].isDirectory()){
	    		size += getDirSize(files[i]);
	    	}
	    	else{
	    		size += files[i].length();
	    	}
	    }
	    return size;
	}
	
	/**
	 * getExternalCacheDir can return null when external storage is unavailable; the resulting
	 * exception is swallowed and nothing is deleted.
	 */
	public static void clearCache(Context context){
		try{
			delete(context.getExternalCacheDir());
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Reports 0 on any failure, including an unavailable external cache directory.
	 */
	public static long getCacheSize(Context context){
		try{
			return getDirSize(context.getExternalCacheDir());
		}
		catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Writes into the external cache directory under name, replacing any file with that name.
	 * setReadable(true) grants read access to the owner only.
	 */
	public static File saveToTempFile(Context context, InputStream is, String name) throws Exception{
		File tmpDir = context.getExternalCacheDir();
		File tmp = new File(tmpDir,name);
		if(!tmp.exists()){
			tmp.createNewFile();
		}	
		tmp.setReadable(true);
		
		FileOutputStream fos = new FileOutputStream(tmp,false);
		int readed=0;
		byte[] buf=new byte[1024];
		while((readed=is.read(buf))>0){
			fos.write(buf, 0, readed);
		}
		fos.close();
		return tmp;
	}
	
	public static void saveAs(File f,String content) throws Exception{
		byte[] bt=content.getBytes("UTF-8");
		if(!f.exists()){
			f.createNewFile();
		}	
		FileOutputStream fos = new FileOutputStream(f,false);
		fos.write(bt, 0, bt.length);
		fos.close();
	}
	
	/**
	 * Replaces target with a byte copy of source. With unlinkOld set, the source is deleted
	 * afterwards, which turns the copy into a move.
	 */
	public static void copyFile(File source,File target,boolean unlinkOld) throws IOException{
		byte[] buf=new byte[2048];
		int readed=0;
		if(target.exists()){
			target.delete();
		}
		target.createNewFile();
		
		FileInputStream fis = new FileInputStream(source);
		FileOutputStream fos = new FileOutputStream(target);
		
		while((readed=fis.read(buf))>0){
			fos.write(buf, 0, readed);
		}
		
		fis.close();
		fos.close();
		if(unlinkOld){
			source.delete();
		}
	}
	
	public static File getFileFromURI(Context context,Uri path){
		 String realPath = getRealPathFromURI(context,path);
		 if(realPath==null){
		 	return null;
		 }
		 else{
		 	return new File(realPath);
		 }
	}
	
	private static String getRealPathFromURI(Context context,Uri contentUri)
	{
		String p_ret=null;
		// CursorLoader is available from SDK 11; older levels query the ContentResolver directly.
		if (Build.VERSION.SDK_INT < 11)
        {
			p_ret = getRealPathFromURI_BelowAPI11(context, contentUri);
        }
        // SDK >= 11
        else
        {
        	p_ret =  getRealPathFromURI_API11to18(context, contentUri);
        }
		return p_ret;
    }
	
	/**
	 * Asks the provider for the DATA column and reads it from the first row; a null cursor gives
	 * null. loadInBackground runs the query synchronously on the calling thread.
	 */
	public static String getRealPathFromURI_API11to18(Context context, Uri contentUri){
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;
        
		CursorLoader cursorLoader = new CursorLoader(
        	context,
        	contentUri, proj, null, null, null);        
		Cursor cursor = cursorLoader.loadInBackground();
        
		if(cursor != null){
			int column_index = 
        		cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}
		return result;
	}
	

	public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri){
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getPathForV19AndUp(Context context, Uri contentUri)
	{
	    String wholeID = DocumentsContract.getDocumentId(contentUri);

	    // Split at colon, use second item in the array
	    String id = wholeID.split(":")[1];

	    String[] column = { MediaStore.Images.Media.DATA };     

	    // where id is equal to             
	    String sel = MediaStore.Images.Media._ID + "=?";

	    // Looks up the external MediaStore image row whose _ID equals the extracted id; if nothing
	    // matches, filePath stays null.
	    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	                              column, sel, new String[]{ id }, null);
	    String filePath = null;
	    if(null != cursor){
	        try
	        {
	            int columnIndex = cursor.getColumnIndex(column[0]);
	            if (cursor.moveToFirst())
	            {
	                filePath = cursor.getString(columnIndex);
	            }
	        }
	        finally
	        {
	            cursor.close();
	        }
	    }    
	    return filePath;
	}
}
