/*
 * Static UI helpers: list rows for cloud files, the file download flow, the persistent auto-sync
 * notification with its repeating alarm, and byte-count text. A download moves through four steps.
 * doDownLoad asks for a password only for encrypted files. checkBeforeDownload warns when a file
 * to be displayed has no default app. checkIfExists keeps the target inside the base folder and
 * asks before overwriting. doStartDownLoad then sends a DownloadTask to NetworkService through an
 * Intent. setAlarm stores the sync period, then showSyncInfo rebuilds the notification from the
 * stored settings.
 */
package ta.smestorageg.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class UiUtils {
	/**
	 * Distinct notification IDs, so each notification can be shown or cancelled without touching
	 * the others.
	 */
	public static int FTP_SERVICE_NOTIF_ID = 4642;
	public static int HTTP_SERVICE_NOTIF_ID = 4643;
	public static int NET_SERVICE_NOTIF_ID = 4644;
	public static int SYNC_SERVICE_NOTIF_ID = 4645;
	public static int SCHED_SERVICE_NOTIF_ID = 4646;
	public static int NET_SERVICE_POPUP_ID = 4647;
	
		
	/**
	 * Returns one row per file in the same order, or an empty array for a null list. Folders are
	 * labelled by path and files by name. A non-empty search match snippet becomes HTML details,
	 * unless bNoMatchDetails suppresses it, in which case the plain date or size text from
	 * getItemDetails is used.
	 */
	public static ListItem[] getFilesItems(CloudFileInfo[] list,  SortCriteriaEnum criteria, boolean anyCloud30, boolean bNoMatchDetails) {
		if (list == null) return new ListItem[0];
		ListItem[] res = new ListItem[list.length];
		for(int i=0;i<list.length; i++){
			int ico = getCloudFileIcon(list[i], anyCloud30);
			String label = list[i].isDirectory() ? list[i].getPath() : list[i].getFileName();
			res[i] = new ListItem(label, ico);
			if (list[i].hasComments()) {
				res[i].mMoreIconID = R.drawable.ic_menu_comments_more;
			}
			String s = list[i].getMatchData();
			res[i].mObject = list[i];
			if (bNoMatchDetails || (s == null || s.length() == 0)){
				res[i].mDetailsIsHTML = false;
				res[i].mDetails = getItemDetails(list[i], criteria);
			}else{
				// Rewrites the snippet's <em> highlight into red bold italic markup. For example,
				// "a <em>cat</em>" becomes "a <i><b><font color="red">cat</font></b></i>".
				s = s.replace("<em>", "<i><b><font color=\"red\">");
				s = s.replace("</em>", "</font></b></i>");
				res[i].mDetails = s;
				res[i].mDetailsIsHTML = true;
			}
		}
		return res;
	}
	
	/**
	 * Matches are exact and case-sensitive, so "JPG" gets the generic file icon. A null extension
	 * throws NullPointerException.
	 */
	public static int getFileIcon(String extension){
		if (extension.equals("js")) return R.drawable.ic_list_file_js;
		if (extension.equals("deb")) return R.drawable.ic_list_file_deb;
		if (extension.equals("perl")) return R.drawable.ic_list_file_perl;
		if (extension.equals("rpm")) return R.drawable.ic_list_file_rpm;
		if (extension.equals("mp3")) return R.drawable.ic_list_file_mp3;
		if (extension.equals("wav")) return R.drawable.ic_list_file_wav;
		if (extension.equals("mp4")) return R.drawable.ic_list_file_mp4;
		if (extension.equals("mov")) return R.drawable.ic_list_file_mov;
		if (extension.equals("avi")) return R.drawable.ic_list_file_avi;
		if (extension.equals("mpg")) return R.drawable.ic_list_file_mpg;
		if (extension.equals("csv")) return R.drawable.ic_list_file_csv;
		if (extension.equals("doc")) return R.drawable.ic_list_file_doc;
		if (extension.equals("docx")) return R.drawable.ic_list_file_docx;
		if (extension.equals("html")) return R.drawable.ic_list_file_html;
		if (extension.equals("htm")) return R.drawable.ic_list_file_htm;
		if (extension.equals("bmp")) return R.drawable.ic_list_file_bmp;
		if (extension.equals("png")) return R.drawable.ic_list_file_png;
		if (extension.equals("jpg")) return R.drawable.ic_list_file_jpg;
		if (extension.equals("gif")) return R.drawable.ic_list_file_gif;
		if (extension.equals("key")) return R.drawable.ic_list_file_key;
		if (extension.equals("pages")) return R.drawable.ic_list_file_pages;
		if (extension.equals("num")) return R.drawable.ic_list_file_num;
		if (extension.equals("jar")) return R.drawable.ic_list_file_jar;
		if (extension.equals("pdf")) return R.drawable.ic_list_file_pdf;
		if (extension.equals("ppt")) return R.drawable.ic_list_file_ppt;
		if (extension.equals("c")) return R.drawable.ic_list_file_c;
		if (extension.equals("h")) return R.drawable.ic_list_file_h;
		if (extension.equals("cpp")) return R.drawable.ic_list_file_cpp;
		if (extension.equals("cs")) return R.drawable.ic_list_file_cs;
		if (extension.equals("java")) return R.drawable.ic_list_file_java;
		if (extension.equals("pas")) return R.drawable.ic_list_file_pas;
		if (extension.equals("txt")) return R.drawable.ic_list_file_txt;
		if (extension.equals("vcf")) return R.drawable.ic_list_file_vcf;
		if (extension.equals("xls")) return R.drawable.ic_list_file_xls;
		if (extension.equals("xml")) return R.drawable.ic_list_file_xml;
		if (extension.equals("zip")) return R.drawable.ic_list_file_zip;
		if (extension.equals("tg")) return R.drawable.ic_list_file_tg;
		if (extension.equals("rar")) return R.drawable.ic_list_file_rar;
		if (extension.equals("tar")) return R.drawable.ic_list_file_tar;
		if (extension.equals("gzip")) return R.drawable.ic_list_file_gzip;
		return R.drawable.ic_list_file;
	}
	
	
	/**
	 * Checks in priority order: a folder icon first, then the encrypted icon, which wins over any
	 * extension, then the icon for the extension.
	 */
	public static int getCloudFileIcon(CloudFileInfo file, boolean anyCloud30){
		if (file.isDirectory())
			return getFolderIconID(file, anyCloud30) ;
		if (file.isEncrypted())
			return R.drawable.ic_list_file_encrypted;
		return getFileIcon(file.getFileExt());
	}
	
	
	/**
	 * Organisation folders get their own icon. Other folders take the icon for their numeric
	 * provider ID. Any exception, such as a non-numeric ID or a failure inside IconsLoader, falls
	 * back to the generic folder icon.
	 */
	public static int getFolderIconID(CloudFileInfo file, boolean anyCloud30){
		try{
			if (file.isOrg())
				return R.drawable.ic_list_folder_org;
			int providerID = Integer.parseInt(file.getProviderID());
			return IconsLoader.getFolderIcon(providerID);
		}catch(Exception e){}
		return R.drawable.ic_list_folder;
	}
	  
	/**
	 * Goes straight to checkIfExists when the file is only being saved, or when a default app can
	 * open it. Otherwise it shows a warning and continues only if the user taps OK, and any
	 * exception raised inside that handler is dropped.
	 */
	static void checkBeforeDownload(final Context ctx, final CloudFileInfo remote_file, final String password, final boolean displayIt) throws IOException {
		if(displayIt == false){
			checkIfExists(ctx, remote_file, password,displayIt);
			return;			
		}
		if(Utils.hasDefaultApp(ctx, remote_file.getFileName()) == true){
			checkIfExists(ctx, remote_file, password,displayIt);
			return;
		}
		
		AlertDialog dlg = new AlertDialog.Builder(ctx)
			 .setTitle(R.string.DownloadandView)
			.setMessage(R.string.no_app_err)
       	 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
           	 try{
            		checkIfExists(ctx, remote_file, password,displayIt);
               }catch(Exception e){
               	
               }
            }
         })
         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {							            	
             }
         })      	
         .create();
         dlg.show();
	} 
  	
	static void checkIfExists(final Context ctx, final CloudFileInfo remote_file, final String password, final boolean displayIt) throws IOException {
			// Joins the base folder and the remote file name. It throws IOException before
			// anything is deleted or downloaded if the name resolves outside the base folder, as a
			// name like "../x" would.
			final File file = new File(new SettingsStore(ctx).getBaseFolder(), remote_file.getFileName());   
			if (!isInsideFolder(new File(new SettingsStore(ctx).getBaseFolder(), "."), file)){
				throw new IOException("Invalid file name: " + remote_file.getFileName());
			}
			if (!file.exists()){
				doStartDownLoad(ctx, remote_file, password,displayIt);
				return;
			}			
			// On OK, the existing file is deleted before the new download is started.
			String msg = "Are you sure you want to override " + file.getName();
			AlertDialog dlg = new AlertDialog.Builder(ctx)
					.setTitle("File exists")
					.setMessage(msg)
                  	 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                      	 try{
                       			file.delete();
                       			doStartDownLoad(ctx, remote_file, password,displayIt);
                          }catch(Exception e){
                          	
                          }
                       }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {							            	
                        }
                    })
                .create();
			dlg.show();
		}
	
	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * Adding the separator stops a sibling from passing as inside: with base "/sd/base", the file
	 * "/sd/base2/a" fails the prefix test "/sd/base/". Callers pass the folder as base/".", which
	 * canonicalises to base itself.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	static public void doDownLoad(final Context ctx, final CloudFileInfo remote_file, final boolean displayIt) throws IOException {

		
		// Unencrypted files skip the password prompt entirely.
		if (remote_file.isEncrypted() == false){
			checkBeforeDownload(ctx, remote_file, null, displayIt);
			return;
		}
		
		LayoutInflater factory = LayoutInflater.from(ctx);
		
		final View dlgView =  factory.inflate(R.layout.file_pass_dlg, null);

		
		AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
		
		// Hides the second password field and its label so the dialog asks for the password only
		// once. The text typed into passFld is then passed down the download chain.
		dlgView.findViewById(R.id.passFldLbl).setVisibility(View.GONE);
		dlgView.findViewById(R.id.passFld2).setVisibility(View.GONE);
		AlertDialog pwDlg = bldr.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				try{
					String password = ((EditText)dlgView.findViewById(R.id.passFld)).getText().toString();
					checkBeforeDownload(ctx, remote_file, password, displayIt);
				}catch(Exception e){					
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
	
			}
		})
		.create();
		pwDlg.setTitle(R.string.FilePassword);
		pwDlg.setView(dlgView);
		pwDlg.show();
	}
	
	  
	/**
	 * NetworkTask.toIntentData serialises the task into the service Intent. The toast appears as
	 * soon as the service is started, before any data has been transferred.
	 */
	static void doStartDownLoad(Context ctx, CloudFileInfo remote_file, String password, boolean displayIt) throws IOException{
   	    Intent intent = new Intent(ctx, NetworkService.class);
   	    DownloadTask task = new DownloadTask(remote_file,  new SettingsStore(ctx).getBaseFolder(), password, displayIt);
   	    NetworkTask.toIntentData(intent,task);
   	    ctx.startService(intent);
		   Toast.makeText(ctx, ctx.getString(R.string.Downloadstarting), Toast.LENGTH_SHORT).show();      
   }

	

	public static void hideSync(Context ctx){
		NotificationManager notificationManager  = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(SCHED_SERVICE_NOTIF_ID);
	}

	public static void showSyncInfo(Context ctx){
		// Always cancels the current notification first, so a zero sync period or disabled
		// notifications leave none showing. Each setting is read through a fresh SettingsStore.
		hideSync(ctx);
		if (new SettingsStore(ctx).getSyncPeriodHours() <= 0)
			return;
		if (!new SettingsStore(ctx).hasNotifications())
			return;
		
		String text = new SettingsStore(ctx).getSyncInfoText();

		NotificationManager notificationManager  = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(ctx, MainActivity.class);
		// Tapping the notification opens MainActivity with the SyncBrowserForm extra set.
		intent.putExtra("SyncBrowserForm", true);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        
        RemoteViews rview = new RemoteViews(ctx.getPackageName(), R.layout.notif_view);                
        rview.setImageViewResource(R.id.image, R.drawable.icon);  
        rview.setTextViewText(R.id.text, text);
        Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.AutoSync), System.currentTimeMillis());
        notification.contentView = rview;
        notification.contentIntent = contentIntent;
        // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications, so
        // only hideSync removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(SCHED_SERVICE_NOTIF_ID, notification);      
	}

	/**
	 * Fixed request code for the alarm's PendingIntent. Each later call builds the same
	 * PendingIntent, so setRepeating replaces the earlier alarm and cancel removes it, instead of
	 * adding a second one.
	 */
	static final int REQ_CODE = 602843683;
	
	public static void setAlarm(Context ctx, int hours){
		Intent intent = new Intent(ctx, ScheduledSyncReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, REQ_CODE, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Zero or negative hours cancels the alarm.
		if (hours <= 0)
			am.cancel(pendingIntent);
		else{
		// The first alarm fires one full period from now, then repeats at that interval. For hours
		// = 6, the first alarm is at now plus 360 minutes and the interval is 21,600,000 ms.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, hours*60);                    
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (1000*60*60*hours),  pendingIntent);
		}
		// The period is stored even when it is zero, so showSyncInfo then reads a value of 0 or
		// less and leaves no notification.
		new SettingsStore(ctx).setAutoSyncHours(hours);
		showSyncInfo(ctx);
	}
	
	
	/**
	 * Uses the power of 1024 given by the logarithm to pick a prefix from "KMGTPE". For example,
	 * 1536 gives log ratio ≈ 1.06, so exp = 1, prefix 'K', and the text "1.5 KB". Values below
	 * 1024, negatives included, are printed as plain bytes. String.format uses the default locale,
	 * so the decimal separator may be a comma.
	 */
	public static String humanReadableByteCount(long bytes) {
	    int unit = 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (""  +  "KMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	

	/**
	 * Folders always show their modified date. Files show the date only when sorting by date, and
	 * their size for every other criterion.
	 */
	static String getItemDetails(CloudFileInfo file,  SortCriteriaEnum criteria){
		
		if (file.isDirectory()){
			return file.getModifiedStr();
		}
		
		
		switch(criteria){
		case SORT_BY_DATE:
			return file.getModifiedStr();
		default:
			return humanReadableByteCount(file.getFileSize());
		}
		
	}
	
	
	
}
