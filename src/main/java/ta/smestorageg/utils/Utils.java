/*
 * Static helpers for the app's screens: opening server files or URLs in a browser, opening local
 * files in built-in viewers or another app through a FileProvider Uri, building file lists with
 * icons, sending mail and files with ACTION_SEND, and string helpers for extensions, MIME types,
 * URL encoding and e-mail checks. getFileExt feeds getFileMime, getDefaultApp and the icon
 * lookups, and the content Uri from getDefaultApp is reused by sendFile as the attachment.
 * mSharedFiles and mSelectGroup are public static fields, so their values are shared by every
 * caller for the life of the process.
 */
package ta.smestorageg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.webarchives.WebArchiveViewer;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class Utils {

	public static CloudFileInfo mSharedFiles[] = null;
	public static BusinessGroup mSelectGroup = null;
	
	/**
	 * Runs on a new thread that builds the viewer URL, appends the stored auto-login code and
	 * starts the browser from that thread; failures are only logged.
	 */
	public static void showInCloudView(final Activity ctx,final String file_id ) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SettingsStore ss = new SettingsStore (ctx);
					String url = ss.getSrvAdr() + "index.php?p=view&viewer=google&id=" + file_id;
					url += "&autologin="+ss.getAutoLoginCode();
					showUrlInBrowser(ctx, url);
					
				} catch (Exception exp) {
					SMELogger.addLog(ctx, "showFileInBrowser", exp);
				}
			}
		}).start();
	}
	
	public static void showUrlInBrowser(Activity act, final String url) {
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			act.startActivityForResult(i, BaseActivity.REQUEST_NONE);
			
		} catch(Exception exp) {
			SMELogger.addLog(act, "showUrlInBrowser", exp);
		}
	}
	
	/**
	 * The file URL is fetched from ServerCalls on the worker thread, then opened like
	 * showUrlInBrowser; errors are only logged.
	 */
	public static void showFileInBrowser(final Activity ctx,final String file_id ) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SettingsStore ss = new SettingsStore (ctx);
					String url = ServerCalls.getFileURL(ss,file_id, null, null, false);
					showUrlInBrowser(ctx, url);
				} catch (Exception exp) {
					SMELogger.addLog(ctx, "showFileInBrowser", exp);
				}
			}
		}).start();
	}
	
	/**
	 * Extensions come lowercased from getFileExt, so "Notes.TXT" opens in NotesEditor with request
	 * code 1, xml and plist open in AxelActivity with request code 121, and webarchive opens in
	 * WebArchiveViewer; any other extension returns false so the caller falls back to an external
	 * app.
	 */
	static boolean canViewInternally(Activity act,java.io.File file) {
		String fileExt = getFileExt(file.getName());
		if(fileExt.equals("webarchive")) {
			WebArchiveViewer.showWebArchive(act,file.getAbsolutePath());
			return true;
		}else if (fileExt.equals("xml") ||fileExt.equals("plist") || 
				fileExt.equals("webarchive")) {
			
			Intent vI = new Intent(act, fr.zenritix.xmleditor.AxelActivity.class);
			vI.setAction(android.content.Intent.ACTION_VIEW);
			vI.setData(android.net.Uri.fromFile(file));
			act.startActivityForResult(vI, 121);
			return true;
		} else if(fileExt.equals("txt")) {
			Intent vI = new Intent(android.content.Intent.ACTION_EDIT, 
					android.net.Uri.fromFile(file), act,
					NotesEditor.class);
			act.startActivityForResult(vI, 1);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any exception, from building the FileProvider Uri or from finding no app, is logged and
	 * shown as a dialog.
	 */
	public static void showInDefApp(Activity act,java.io.File file) {
		try {
			if(canViewInternally(act,file))
				return;
			
			Intent vI = getDefaultApp(act, file);
			act.startActivityForResult(vI, BaseActivity.REQUEST_NONE);
		} catch(Exception es) {
			SMELogger.addLog(act, "showInDefApp", es);
			AlertDialog alertDialog = new AlertDialog.Builder(act).create();
            alertDialog.setMessage("Cannot open the file");
            alertDialog.show();
		}
	}
	
	
	/**
	 * An extension the platform does not know gives "image/jpg", so the result is never null or
	 * empty.
	 */
	public static String getFileMime(String fileName) {
		String typ = "image/jpg";
		String ext = getFileExt(fileName);
		typ = android.webkit.MimeTypeMap.getSingleton()
			.getMimeTypeFromExtension(ext);
		
		if(typ == null || typ.length() == 0) {
			typ = "image/jpg";
		}
		
		return typ;
	}
		
	/**
	 * The authority is the package name plus ".provider", and the literal is used only if the
	 * package lookup throws. The MIME type is null for unknown extensions, and the read grant lets
	 * the receiving app open the content Uri.
	 */
	public static Intent getDefaultApp(Context ctx,java.io.File file) {
		String fileExt = getFileExt(file.getName());
		String mime = android.webkit.MimeTypeMap.getSingleton()
		.getMimeTypeFromExtension(fileExt);
		String authority = "ta.smestorageg.lib";
		try {
			authority = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).packageName + ".provider";
		} catch (Exception exp) {}
		
		Uri fileUri = FileProvider.getUriForFile(ctx, authority, file);
		Intent vI = new Intent(android.content.Intent.ACTION_VIEW);
		vI.setDataAndType(fileUri, mime);
		vI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return vI;
	}
	
	/**
	 * Returns the icon of the first activity that can view the file, or null when none matches.
	 */
	public static Drawable getFileIconEx(Activity act,java.io.File file) {
		Intent i = getDefaultApp(act, file);
		PackageManager pm = act.getPackageManager();
		List<ResolveInfo> resIfs = pm.queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
		if(resIfs.size() > 0){
			return resIfs.get(0).loadIcon(pm);
		}else{
			return null;
		}
	}
	
	/**
	 * The URL is appended as given, without encoding.
	 */
	static String makegViewerURL(String url) {
		return "http://docs.google.com/viewer?url="+url;
	}
	
	public static String encodeURIcomponent(String s)
	{
	    StringBuilder o = new StringBuilder();
	    // Each UTF-8 byte is encoded on its own; masking with 0xFF maps Java's signed bytes into 0
	    // to 255.
	    for (byte b : s.getBytes(Charset.forName("UTF-8"))) {
	        char ch = (char) (b & 0xFF);
	        if (isUnsafe(ch)) {
	            o.append('%');
	            // ch / 16 and ch % 16 give the byte's two hex digits. For example, ' ' (32) becomes
	            // "%20", '/' (47) becomes "%2F", and an accented e (two bytes in UTF-8) becomes
	            // "%C3%A9".
	            o.append(toHex(ch / 16));
	            o.append(toHex(ch % 16));
	        }
	        else o.append(ch);
	    }
	    return o.toString();
	}
	
	private static char toHex(int ch)
	{
	    // Maps 0 to 15 onto '0' to '9' and 'A' to 'F'; for example 11 gives 'B'.
	    return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	}
	private static boolean isUnsafe(char ch)
	{
	    // The UTF-8 bytes of non-ASCII characters (128 and above) are encoded, as are the listed
	    // reserved ASCII characters; all other characters pass through unchanged.
	    if (ch >= 128 || ch < 0)
	        return true;
	    return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}
	
	public static boolean isValidMail(String mailAddess) {
	
		if(mailAddess == null || mailAddess.length() == 0 || mailAddess.indexOf("@") == -1 ||
				mailAddess.indexOf(" ") != -1)
			return false;
		
		int sz = mailAddess.length();
		int atIndex = mailAddess.indexOf("@");
		
		String localPart = mailAddess.substring(0,atIndex);
		String domainPart = mailAddess.substring((atIndex+1),sz);
		
		if(localPart.length() == 0 || domainPart.length() == 0)
			return false;
		
		// atIndex is at least 1 here because the local part is not empty.
		char ch = mailAddess.charAt(atIndex-1);
		if( ch == '.')
			return false;
		
		ch = mailAddess.charAt(atIndex+1);
		if( ch == '.')
			return false;
		
		if( domainPart.indexOf(".") == -1)
			return false;
		
		char last = 0;
		for( int i = 0; i < domainPart.length(); ++i) {
			char x = domainPart.charAt(i);
			if(x == '.' && x == last)
				return false;
			last = x;
		}
		
		if( domainPart.indexOf("@") != -1)
			return false;
		
		// find the last dot of the domain part
		int i = 0;
		int next;
		while((next = domainPart.indexOf(".",i+1)) != -1 ){
			i = next;
		}
		String domain = domainPart.substring(i+1);
		// The last domain label must be 2 to 5 characters long.
		if(domain.length() < 2 || domain.length() >= 6 )
			return false;
		
		last = 0;
		// Only letters, digits and the four symbols . - _ + are allowed in the local part, with no
		// two dots in a row.
		for( i = 0; i < localPart.length(); ++i) {
			ch = localPart.charAt(i);
			if(!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || 
					(ch >= 'a' && ch <= 'z') ||
					ch == '.' || ch == '-' || ch == '_' || ch == '+'))
					return false;
			
			if(ch == '.' && ch == last)
				return false;
			last = ch;
		}
		
		return true;
	}
	
	public static void sendMail(Activity act,final String subject, final String mailBody) {
		try{
			Intent vI = new Intent(android.content.Intent.ACTION_SEND);
			vI.setType("plain/text");
			vI.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			vI.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
			act.startActivityForResult(vI, BaseActivity.REQUEST_NONE);
		} catch (Exception exp) {
			SMELogger.addLog(act, "erro sending email", exp);
		}
	}
	
	public static int getFileIcon(java.io.File file) {
		try {
			return UiUtils.getFileIcon(getFileExt(file.getName()));
		} catch(Exception ex) {
			return -1;
		}
	}
	
	/**
	 * With up_dir, a "../" entry holding up_dir is put at index 0 and every file moves up by one:
	 * 3 files give 4 items, with the files at 1 to 3. Folders get the folder resource; files first
	 * try the default app's icon, and only when none exists do they use the icon found by
	 * extension.
	 */
	public static ListItem[] getFileItems(Activity act,File[] files, boolean include_dot, File up_dir) {
		
		ListItem retV[] = null;
		int off = 0;
		if( up_dir != null ) {
			retV = new ListItem[files.length+1];
			off = 1;
			retV[0] = new ListItem("../", null, 0);
			retV[0].mObject = up_dir;
		} else {
			retV = new ListItem[files.length];
		}
		
		int i = 0;
		for(;i < files.length;++i) {
			int iconRid = -1;
			Drawable icd = null;
			if(files[i].isDirectory()) {
				iconRid = R.drawable.ic_list_folder_ex;
			} else {
				iconRid = -1;
				icd = getFileIconEx(act,files[i]);
				
				if(icd == null) {
					iconRid = getFileIcon(files[i]);
				} 
			}
			retV[i+off] = new ListItem(files[i].getName(),icd, iconRid);
			retV[i+off].mObject = files[i];
		}
		
		return retV;
	}
	
	public static void sendFile(Activity act,final String subject, final String mailBody, final File file) {
		sendFile(act, subject, mailBody, file, null);
	}
	
	/**
	 * destMail becomes a one-element EXTRA_EMAIL array; the attachment is the FileProvider Uri
	 * from getDefaultApp, with read access granted.
	 */
	public static void sendFile(Activity act,final String subject, final String mailBody, final File file , final String destMail) {
		try{
			Intent vI = new Intent(android.content.Intent.ACTION_SEND);
			String ftyp = getFileMime(file.getName());
			vI.setType(ftyp);
			vI.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			vI.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
			if(destMail != null) {
				String [] uA = new String [1];
				uA[0] = destMail;
				vI.putExtra(android.content.Intent.EXTRA_EMAIL, uA);
			}
			vI.putExtra(android.content.Intent.EXTRA_STREAM,getDefaultApp(act, file).getData());
			vI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			act.startActivityForResult(vI, BaseActivity.REQUEST_NONE);
		} catch (Exception exp) {
			SMELogger.addLog(act, "erro sending fail", exp);
		}
	}

	/**
	 * A name without a dot makes lastIndexOf return -1, so the whole name is returned lowercased
	 * ("README" gives "readme"); "Photo.JPG" gives "jpg", and a null name gives "".
	 */
	public static String getFileExt(String name) {
		try {
			String fileExt = name.substring(name.lastIndexOf(".") + 1);
			fileExt = fileExt.toLowerCase();
			return fileExt;
		} catch (Exception e) {
			return "";
		}	
	}
	
	/**
	 * When the stored isOnWiFi setting is false, this returns true without checking the network;
	 * otherwise it reports whether the WiFi network is connected. Any exception gives false.
	 */
	public static boolean isOnWiFi(Context ctx) {
		try {
			SettingsStore ss = new SettingsStore(ctx);
			if( ss.isOnWiFi() == false)
				return true;
			
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nf = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    return nf.isConnected();
			
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * An unknown extension is looked up as application/octet-stream, and MATCH_ALL counts any
	 * activity that can view that type.
	 */
	public static boolean hasDefaultApp(Context ctx, String fileName) {
		String fileExt = getFileExt(fileName);
		String mType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
		if (mType == null) {
			mType = "application/octet-stream";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(mType);
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
		return (lri.size() > 0);
	}
	
	/**
	 * Returns an extension taken from the provider's MIME type, so "image/png" gives "png"; when
	 * no extension maps, the string "image/jpg" is returned.
	 */
	public static String getUriMime(Context ctx,Uri uri) {
		ContentResolver cr = ctx.getContentResolver();
		
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
		
		if( ext == null || ext.length() == 0 )
			ext = "image/jpg";
		
		return ext;
	}
	
	public static String getUriName(ContentResolver cr, Uri uri) {
		// A file Uri (FilePickerForm's) has no provider to ask: its name is the path's last part.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getLastPathSegment();
		// Other schemes ask the provider for DISPLAY_NAME and read it from the first row.
		Cursor cursor = cr.query(uri, null, null, null, null);
		int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
		cursor.moveToFirst();
		String name = cursor.getString(nameIndex) ;
		cursor.close();
		return name;
	}
}
