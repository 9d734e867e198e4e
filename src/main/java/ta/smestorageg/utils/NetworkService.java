/*
 * Runs background network tasks as a service that can be both started and bound, holding a wake
 * lock and a status notification while work remains. Each start intent becomes a task through
 * NetworkTask.fromIntentData and goes into a table keyed by task ID. Each newly added ID runs on
 * its own thread, and an ID that is already present is ignored. When excute returns 0 the task is
 * removed and a completion popup is shown; other results leave it in the table, where the status
 * text reports its error. Once the table is empty the status notification is cleared and the
 * service stops, and onDestroy releases the wake lock.
 */
package ta.smestorageg.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.Enumeration;
import java.util.Hashtable;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;

public class NetworkService extends Service
{
	
    /**
     * Gives bound clients the running service instance, so they can call getCurrentTasks and
     * removeTask directly.
     */
    public class MyBinder extends Binder 
    {
        public NetworkService getService() 
        {
            return NetworkService.this;
        }
    }
    
	
	/**
	 * This table is shared by the main thread and every task thread. Hashtable locks each single
	 * call, and synchronized(this) blocks wrap the add-and-notify step and the empty check. It is
	 * created lazily by getCurrentTasks or addTask.
	 */
	Hashtable<String, NetworkTask> mQueue;
	
	/**
	 * Removing the last entry clears the status notification and stops the service, as happens
	 * when a task thread finishes.
	 */
	public void removeTask(String id)
	{
		mQueue.remove(id);
		if(mQueue.isEmpty())
		{
			clearNotification();
			stopSelf();
		}
	}
	
	
	
	
	
	/**
	 * Creates the table on first use, so callers never get null.
	 */
	public Hashtable<String, NetworkTask> getCurrentTasks()
	{
		if(mQueue == null)
			mQueue = new Hashtable<String, NetworkTask>();
		
		return mQueue;
	}
  
	/**
	 * Created and acquired once by getLock; released only in onDestroy.
	 */
	PowerManager.WakeLock 	mWakeLock;
	Notification 			mNotification;
	private Bitmap 			mSmallIcon;
	
	IBinder mBinder = new MyBinder();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		// Each start takes the wake lock before the intent is parsed; getLock does nothing if the
		// lock is already held.
		getLock();
		onHandleIntent(intent);
	}
	
	
	
	
	
	void addTask(final NetworkTask task)
	{
		SMELogger.addLog(getApplication().getApplicationContext(), 5, "task added");
		if(mQueue == null)
			mQueue = new Hashtable<String, NetworkTask>();
		
		// A second request with an ID that is already queued is dropped, so the same work never
		// runs twice at once.
		if(mQueue.containsKey(task.getID()))
			return;
		
		mQueue.put(task.getID(), task);
		// each task runs on its own thread
		Thread th = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				// A return of 0 means success; any other value leaves the task in the table so it
				// can still be listed.
				if(task.excute(getApplication().getApplicationContext()) == 0)
				{
					mQueue.remove(task.getID());
					// Finished uploads of either kind also send a broadcast with BROADCAST_ACTION
					// and no extras.
					if(task.getTaskType() == NetworkTask.UPLOAD_TASK || task.getTaskType() == NetworkTask.UPLOAD_URI_TASK )
					{
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ACTION);
						sendBroadcast(intent);
					}
					String titleMsg, msg;
					titleMsg = task.getFileName(NetworkService.this);
					msg = task.getTaskLabel(getApplication().getApplicationContext()) + " " + getApplication().getApplicationContext().getString(R.string.finished);
					String path = null;
					// path is the file name for a download and the remote folder ID for an upload;
					// other task types leave it null. It is put into the popup's intent under
					// TAG_FILE_DATA.
					switch(task.getTaskType())
					{
						case NetworkTask.DOWNLOAD_TASK:
						path = task.getFileName(NetworkService.this);
						break;
						case NetworkTask.UPLOAD_TASK:
						path = task.getRemoteFolderID();
						break;
						case NetworkTask.UPLOAD_URI_TASK:
						path = task.getRemoteFolderID();
						break;
					}
					showNotificationPopup(titleMsg, msg, task.getTaskType(), path);
				}
				// This runs after every task. A failed task is still queued, so a failure never
				// stops the service here. It waits until onHandleIntent has shown the notification.
				synchronized(NetworkService.this)
				{
					if(mQueue.isEmpty())
					{
						clearNotification();
						stopSelf();
					}
				}
			}
		});
		th.start();
	}
	
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// For an unknown type fromIntentData returns null. addTask then throws on getID() and
			// the catch swallows it, so nothing is queued or shown; with nothing else queued the
			// service stops, which releases its wake lock.
			NetworkTask task = NetworkTask.fromIntentData(intent);
			// Holding the service lock makes queueing and showing the notification one step, as
			// seen by the task threads' empty check.
			synchronized(this)
			{
				addTask(task);
				showNotification();
			}
		}catch(Exception err) {
			// Any failure while parsing or queueing stops the service, but only when no other task
			// is queued.
			synchronized(this)
			{
				if(getCurrentTasks().isEmpty())
					stopSelf();
			}
		}
	}
	
	public void onDestroy()
	{
		if(mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	private NotificationManager mNM;
	
	/**
	 * The manager is fetched lazily and shared by every notification method.
	 */
	void clearNotification()
	{
		if(mNM == null)
		{
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		try
		{
			mNM.cancel(UiUtils.NET_SERVICE_NOTIF_ID);
		}catch(Exception err) {}
	}
	
	/**
	 * Builds one line per nonzero group, each a count followed by its label. Example: two
	 * downloads and one sync give the downloads line, a newline, the syncs line, then the
	 * click-to-view line. Picture uploads add a fixed line with no count. If any queued task has a
	 * last error, the whole text becomes the error prompt instead.
	 */
	String getNotifcationText()
	{
		StringBuffer buffer = new StringBuffer();
		Enumeration<NetworkTask> elements = mQueue.elements();
		int downloads, uploads, syncs, uploadPhotos;
		downloads = uploads = syncs = uploadPhotos = 0;
		while(elements.hasMoreElements())
		{
			NetworkTask task = elements.nextElement();
			if(task.getLastError() != null)
			{
				return getString(R.string.Errorclicktocancel);
			}
			else
			{
				switch(task.getTaskType())
				{
					case NetworkTask.DOWNLOAD_TASK:
					downloads++;
					break;
					case NetworkTask.UPLOAD_TASK:
					uploads++;
					break;
					case NetworkTask.UPLOAD_URI_TASK:
					uploads++;
					break;
					case NetworkTask.SYNC_TASK:
					syncs++;
					break;
					case NetworkTask.FULL_SYNC_TASK:
					syncs++;
					break;
					case NetworkTask.PIC_UPLOAD :
					uploadPhotos++;
					break;
				}
			}
		}
		
		if(downloads > 0)
			buffer.append(downloads + " " + getString(R.string.downloads));
		if(uploads > 0)
		{
			if(buffer.length() > 0)
				buffer.append("\n");
			buffer.append(uploads + " " + getString(R.string.uploads));
		}

		if(syncs > 0)
		{
			if(buffer.length() > 0)
				buffer.append("\n");
			buffer.append(syncs + " " + getString(R.string.syncs));
		}
		
		if(uploadPhotos > 0)
		{
			if(buffer.length() > 0)
				buffer.append("\n");
			buffer.append(getString(R.string.Pictureuploadtask));
		}
		
		buffer.append("\n" + getString(R.string.Clicktoview));
		
		return buffer.toString();
	}
	
	
	
	void getLock() 
	{
		// Only the first call creates the lock. SCREEN_DIM_WAKE_LOCK keeps the CPU running with
		// the screen on but dimmed.
		if (mWakeLock != null) { return; }
		
		PowerManager pwm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pwm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK, 
						"TANETSRC");
		mWakeLock.acquire();
	}
	
	/**
	 * Action of the broadcast sent when an upload finishes.
	 */
	public static final String BROADCAST_ACTION = "ta.smestorageg.utils.NetworkService";
	
	/**
	 * If reading the settings throws, the popup is still shown. It uses NET_SERVICE_POPUP_ID,
	 * separate from the status notification, so clearNotification leaves it in place. Each new
	 * popup replaces the last one, and FLAG_UPDATE_CURRENT puts the latest task's extras into the
	 * pending intent.
	 */
	void showNotificationPopup(String title, String text, int taskType, String path)
	{
		try
		{
			if(!(new SettingsStore(this).hasNotifications()))
				return;
		}catch(Exception err) {}
		
		if(mNM == null)
		{
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		
		{
			Intent intent = new Intent(NetworkService.this, MainActivity.class);
			intent.putExtra("NetActivtiesForm", true);
			intent.putExtra(TAG_FILE_DATA, path);
			intent.putExtra(TAG_TASK_TYPE, taskType);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, UiUtils.NET_SERVICE_POPUP_ID,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.icon_notif);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
			builder.setDefaults(Notification.DEFAULT_VIBRATE | 
					Notification.DEFAULT_LIGHTS |
					Notification.DEFAULT_SOUND);
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setContentIntent(pendingIntent);
			createNotificationChannel();
			builder.setChannelId(getString(R.string.app_name));
			Notification notification = builder.build();
			mNM.notify(UiUtils.NET_SERVICE_POPUP_ID, 
					notification);
			
		}
	}
	public static final String TAG_FILE_DATA = "TAG_FILE_DATA";
	public static final String TAG_TASK_TYPE = "TAG_TASK_TYPE";
	/**
	 * On Android O and later a notification needs a channel. The app name serves as the channel
	 * ID, name and description, and the channel is created again before every notify.
	 */
	void createNotificationChannel()
	{
		if(mNM == null)
		{
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(getString(R.string.app_name));
			channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			mNM.createNotificationChannel(channel);
		}
	}
	
	
	
	/**
	 * Posts the status notification under NET_SERVICE_NOTIF_ID. Its text comes from the table at
	 * this moment and is rebuilt only when a task is added; it is removed only once the table is
	 * empty.
	 */
	void showNotification()
	{
		try
		{
			if(!(new SettingsStore(this).hasNotifications()))
				return;
		}catch(Exception err) {}
		
		if(mNM == null)
		{
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		
		{
			Intent intent = new Intent(NetworkService.this, MainActivity.class);
			intent.putExtra("NetActivtiesForm", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
					intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getNotifcationText());
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(R.drawable.icon_notif);
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			createNotificationChannel();
			builder.setChannelId(getString(R.string.app_name));
			mNM.notify(UiUtils.NET_SERVICE_NOTIF_ID, builder.build());
		}
	}
}
