/*
 * An Android service that serves a bundled web page set over HTTP. On start it compares the
 * version number stored in the assets with the one saved beside the extracted pages. If the assets
 * are newer, it unzips the pages into a cache folder, puts the app name into index.html and then
 * records the new version. It then starts HttpSharingServer on that folder. While the service
 * lives it holds a wake lock and, if settings allow, an ongoing notification, and onDestroy
 * releases both and stops the server.
 */
package fi.iki.elonen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.UiUtils;

public class HttpService extends Service {

    /**
     * Lets bound clients reach this running instance through getService.
     */
    IBinder mBinder = new MyBinder();
    /**
     * Stays null until a start succeeds, so onStartCommand creates the server only once.
     */
    HttpSharingServer mServer;
    private NotificationManager mNM;
    PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        getLock();
        showNotification();
    }

    public class MyBinder extends Binder {
        public HttpService getService() {
            return HttpService.this;
        }
    }

    /**
     * The cache folder can be cleared by the system; the version file then vanishes,
     * getSavedVersion returns -1, and the pages are extracted again.
     */
    public static File getLocalBase(Context ctx) {
        return ctx.getCacheDir();
    }

    public static File getLocaWebRoot(Context ctx) {
        return new File(getLocalBase(ctx), "www_root");
    }

    /**
     * Returns null rather than a missing File, so callers must handle absent pages.
     */
    public static File getLocal(Context ctx, String relativePath) {
        File f = new File(getLocaWebRoot(ctx), relativePath);
        if (!f.exists()) {
            return null;
        }
        return f;
    }

    final static String VERSION_FILE_NAME = "http_sharing_ver.txt";

    /**
     * Any failure, such as a missing file or text that is not a number, yields -1, so a fresh web
     * root counts as older than any valid assets version.
     */
    public int getSavedVersion() {
        try {
            String ver = FileUtils.readTextFile(new File(getLocaWebRoot(this), VERSION_FILE_NAME));
            return Integer.parseInt(ver);
        } catch (Exception e) {
            return -1;
        }
    }

    public int getAssetsVersion() {
        try {
            String ver = FileUtils.readStreamString(getAssets().open(VERSION_FILE_NAME));
            return Integer.parseInt(ver);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * For example, assets 3 and saved -1 means an update is needed, while assets 3 and saved 3
     * does not; unreadable assets (-1) never trigger one.
     */
    boolean needsUpdate() {
        int assetsVersion = getAssetsVersion();
        int savedVersion = getSavedVersion();
        return assetsVersion > savedVersion;
    }

    /**
     * Errors are swallowed, which leaves no version file, so the next start extracts again.
     */
    void saveUpdate() {
        try {
            int ver = getAssetsVersion();
            FileUtils.saveAs(new File(getLocaWebRoot(this), VERSION_FILE_NAME), ver + "");
        } catch (Exception e) {

        }
    }

    /**
     * For a ZipInputStream, read returns -1 at the end of the current entry, so this copies just
     * one entry and leaves the stream open for the next one.
     */
    static void unZipFile(ZipInputStream zins, File outFile) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        FileOutputStream out = new FileOutputStream(outFile);
        BufferedOutputStream bos = new BufferedOutputStream(out, buffer.length);
        int size;
        try {
            while ((size = zins.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, size);
            }
            bos.flush();
        } finally {
            bos.close();
        }
    }

    /**
     * Each entry name is resolved under targetDir. A file's parent folder must already exist,
     * either from an earlier directory entry or from targetDir itself. The stream is closed on
     * both success and failure, and errors are rethrown.
     */
    public static void unZip(ZipInputStream zins, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        try {
            ZipEntry ze = null;
            while ((ze = zins.getNextEntry()) != null) {
                //实体名字，包含路径
                String path = ze.getName();
                File unzipFileTemp = new File(targetDir, path);
                if (ze.isDirectory()) {
                    unzipFileTemp.mkdirs();
                } else {
                    unZipFile(zins, unzipFileTemp);
                }
            }
            zins.close();
        } catch (Exception e) {
            if (zins != null) {
                try {
                    zins.close();
                } catch (Exception e2) {
                }
            }
            throw e;
        }
    }

    /**
     * Every literal "$" in the extracted index.html is replaced by the app name. This needs the
     * unzip to have produced that file.
     */
    void updateIndexPage() throws Exception {
        File f = getLocal(this, "index.html");
        String page = FileUtils.readTextFile(f);
        page = page.replace("$", getString(R.string.app_name));
        FileUtils.saveAs(f, page);
    }

    /**
     * The version is saved last, so a failed unzip or page edit leaves the old version on record
     * and is retried on the next start. Errors are only logged, and the web root is returned
     * either way.
     */
    File getAssestsRoot() {
        try {
            if (needsUpdate()) {
                ZipInputStream zins = new ZipInputStream(getAssets().open("http_sharing.zip"));
                unZip(zins, getLocaWebRoot(this));
                updateIndexPage();
                saveUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getLocaWebRoot(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while the server runs change nothing; STICKY asks the system to
        // recreate the service if it is killed.
        if (mServer != null) {
            return Service.START_STICKY;
        }
        mServer = new HttpSharingServer(getAssestsRoot(), getApplicationContext().getString(R.string.app_name));
        try {
            // 启动服务器服务
            mServer.start();
        } catch (Exception e) {
            // NOT_STICKY keeps the system from recreating the service after a failed start;
            // mServer is cleared so that the next start command tries again.
            mServer = null;
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //清除通知，
    void clearNotification() {
        // Fetched lazily here because showNotification may return before setting mNM.
        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        try {
            mNM.cancel(UiUtils.NET_SERVICE_NOTIF_ID);
        } catch (Exception e) {

        }
    }

    void showNotification() {
        try {
            SettingsStore settingsStore = new SettingsStore(this);
            // Notifications are skipped only when the setting reads false; if reading settings
            // throws, the notification is still shown.
            boolean shouldShow = settingsStore.hasNotifications();
            if (!shouldShow) {
                return;
            }
        } catch (Exception e) {
        }
        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        PendingIntent contentIntent;
        String notifcationText = getNotifcationText();
        Intent intent = new Intent(this, HttpSettingsForm.class);
        intent.putExtra("HttpSettingsForm", true);
        // CANCEL_CURRENT replaces any earlier pending intent, so its extras are current.
        contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker(getText(R.string.app_name));
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentInfo(notifcationText);
        builder.setContentIntent(contentIntent);
        // Ongoing and not auto-cancelled, so the notification stays until clearNotification
        // cancels the same id.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.icon_notif);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; the app name serves as both channel id and name.
            mNM.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        builder.setChannelId(getString(R.string.app_name));
        mNM.notify(UiUtils.NET_SERVICE_NOTIF_ID, builder.build());
    }

    /**
     * Returns early if a lock is already held. The dim-screen lock keeps the device awake while
     * the server runs.
     */
    void getLock() {
        if (mWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TANETSRC");
        mWakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        clearNotification();
    }

    /**
     * Fixed text shown as the notification's content info.
     */
    String getNotifcationText() {
        return "Http Sharing Service";
    }
}
