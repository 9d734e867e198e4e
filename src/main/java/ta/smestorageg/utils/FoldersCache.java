/*
 * Keeps per-user listing files and image folders in a SME_CACHE folder under the app's internal
 * cache directory. addListing writes each user's listing under the name from makeFileName, and
 * getListingByID looks it up. removeListingByID deletes the listing and also empties that user's
 * image folder from getImageCacheFolder. clearCache removes only files ending in ".sme" and leaves
 * image folders in place.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FoldersCache {
	static final String FOLDER_NAME = "SME_CACHE";
	
	static final String FILE_EXT = ".sme";
	
	/**
	 * Falls back to the plain cache directory when SME_CACHE can neither be found nor created, so
	 * callers then read and write there.
	 */
	public static File getAppCacheDir(Context context) {
	    final File parent = context.getCacheDir();
	    final File cacheDir = new File(parent, FOLDER_NAME);
	    
	    try {
	        if (cacheDir.exists()) {
	            return cacheDir;
	        }
	        if (cacheDir.mkdirs()) {
	            return cacheDir;
	        }
	    } catch (Exception e) {
	    }
	    return parent;
	}
	
	/**
	 * Produces user_id + "_" + ".sme", for example "42_.sme"; a null user_id gives "_.sme".
	 */
	static String makeFileName(final String user_id) {

		StringBuilder stringBuilder = new StringBuilder();

		if (user_id != null) {
			stringBuilder.append(user_id);
		}
		
		stringBuilder.append('_');
	
		stringBuilder.append(FILE_EXT);

		return stringBuilder.toString();
	}

public static File getListingByID(final Context context, final String user_id){
		
	
	final String file_name = makeFileName(user_id);
	
	// Matches the exact listing name, so at most one file can come back.
	FilenameFilter filter = new FilenameFilter() {

	    @Override
	    public boolean accept(File dir, String name) {
	        return file_name.equals(name);
	    }

	};
	
	File appDir = getAppCacheDir(context);
	
	final File[] file = appDir.listFiles(filter);
	if(file==null || file.length==0){
		return null;
	}
	else{
		return file[0];
	}
}

public static void clearCache(final Context context){

	FilenameFilter filter = new FilenameFilter() {

	    @Override
	    public boolean accept(File dir, String name) {
	    	return name.endsWith(FILE_EXT);
	    }

	};
	
	// Only ".sme" listing files match; image folders named by user id are kept.
	final File[] file = getAppCacheDir(context).listFiles(filter);

	for(int i=0;i<file.length;i++){
		file[i].delete();
	}
}

/**
 * Replaces any earlier listing for the user. Unlike FileUtils.saveAs, it closes the input stream
 * once the copy is done.
 */
public static File addListing(final Context context, final String user_id, final InputStream is) throws IOException{
	
	final String file_name = makeFileName(user_id);
	
	File appDir = getAppCacheDir(context);
	
	File file = new File(appDir,file_name);
	
	if(file.exists()){
		file.delete();
	}
	file.createNewFile();
	
	byte[] buf=new byte[1024];
	int readed=0;
	
	FileOutputStream fos = new FileOutputStream(file, false);
	while((readed=is.read(buf))>0){
		fos.write(buf, 0, readed);
	}
	fos.close();
	is.close();
	return file;
}

public static void removeListingByID(final Context context, final String user_id){
	
	
	final String file_name = makeFileName(user_id);
	
	FilenameFilter filter = new FilenameFilter() {

	    @Override
	    public boolean accept(File dir, String name) {
	        return file_name.equals(name);
	    }

	};
	
	File appDir = getAppCacheDir(context);
	
	final File[] file = appDir.listFiles(filter);
	if(file!=null && file.length>0){
		 file[0].delete();
	}
	
	// FileUtils.delete empties the image folder but keeps the folder itself.
	deleteImageCacheFolder(context, user_id);
}

/**
 * The image folder sits beside the listings, is named by the bare user id, and is created on first
 * use.
 */
public static File getImageCacheFolder(final Context context, final String user_id){
	File appDir = getAppCacheDir(context);
	File iDir=new File(appDir,user_id);
	if(!iDir.exists()){
		iDir.mkdirs();
	}
	return iDir;
}

public static void deleteImageCacheFolder(final Context context, final String user_id){
	File appDir = getAppCacheDir(context);
	File iDir=new File(appDir,user_id);
	if(!iDir.exists()){
		return;
	}
	FileUtils.delete(iDir);	
}

}
