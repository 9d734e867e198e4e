/*
 * Typed getters and setters over the private "SME_PREFS" shared preferences: account and tokens,
 * server address, sync schedule, log level, folders and feature switches. Each setter commits its
 * own edit at once, and a null String removes the key rather than storing null. Several settings
 * are derived from others: SSL and EU modes are read from and written into the server address, and
 * the next sync time is computed from the last sync time and the period in hours. Instances cache
 * no values; every getter reads the preferences.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class SettingsStore {
	final static String AUTH_VAL_TAG = "0x03";
	final static String PIN_VALUE_TAG = "PIN_VALUE_TAG";
	final static String BASE_FOLDER_TAG = "BASE_FOLDER_TAG";
	final static String AUTO_LOGIN_TAG = "0x06";
	final static String SIMPLE_MODE_TAG = "0x09";
	final static String AUTO_SYNC_MODE_TAG = "0x10";
	final static String LAST_SYNC_TAG = "0x12";
	final static String SRV_ADR_TAG = "0x08";
	final static String USER_NAME_TAG = "0x01";
	final static String USER_PASS_TAG = "0x02";
	final static String CUR_CUR_TAG = "0x05";
	final static String ADD_OLD_SYNC = "0x07";
	final static String LOG_LEVEL_TAG = "LOG_LEVEL_TAG";
	final static String HACKED_SSL_TAG = "HACKED_SSL_TAG";
	final static String DELON_SYNC = "DEL_ON SYNC";
	final static String AUTOLOGINCODE = "autologincode";
	final static String ENABLE_NOTIF_TAG = "ENABLE_NOTIF_TAG";
	final static String NOTES_FOLDER_ID = "NOTES_FOLDER_ID";
	final static String USE_CACHE = "USE_CACHE";
	final static String OAUTH_TOKEN = "OAUTH_TOKEN";
	final static String NOTES_FOLDER_NAME = "NOTES_FOLDER_NAME";
	final static String OAUTH_TOKEN_EXP = "OAUTH_TOKEN_EXP";
	final static String WIFI_ONLY = "WIFI_ONLY";

	final static String PIC_UPLOAD_FOLDER_ID = "SRV_PICK_UPLOAD_FOLDER_ID";
	final static String PIC_UPLOAD_FOLDER_NAME = "PIC_UPLOAD_FOLDER_NAME";
	final static String ENABLE_PIC_AUTO_UPLOAD = "ENABLE_PIC_AUTO_UPLOAD";
	final static String PIC_LOCAL_FOLDER_PATH = "PIC_LOCAL_FOLDER_PATH";

	/**
	 * Default folder name under external storage; it is replaced per instance when built from a
	 * BaseActivity whose isLib() is true.
	 */
	String BASE_FOLDER_NAME = "SmeStorage";
	SharedPreferences mPrefs;
	Context mCtx;

	public SettingsStore(final Context ctx) {
		mCtx = ctx;
		if (mCtx instanceof BaseActivity) {
			if (((BaseActivity) mCtx).isLib()) {
				BASE_FOLDER_NAME = mCtx.getString(R.string.app_name);
				// Characters other than letters, digits, dots and hyphens become underscores, e.g.
				// "My App!" becomes "My_App_".
				BASE_FOLDER_NAME = BASE_FOLDER_NAME.replaceAll("[^a-zA-Z0-9.-]", "_");
			}
		}
		mPrefs = ctx.getSharedPreferences("SME_PREFS", Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return mCtx;
	}

	private void setValue(final String tag, final long value) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(tag, value);
		editor.commit();
	}

	/**
	 * A null value removes the key, so the matching getter returns its default again.
	 */
	private void setValue(final String tag, final String value) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		if (value == null) {
			editor.remove(tag);
		} else {
			editor.putString(tag, value);
		}
		editor.commit();
	}

	private void setValue(final String tag, final int value) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(tag, value);
		editor.commit();
	}

	private void setValue(final String tag, final boolean value) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(tag, value);
		editor.commit();
	}

	public void setLastSyncTime() {
		setValue(LAST_SYNC_TAG, System.currentTimeMillis());
	}

	public long getLastSyncTime() {
		return mPrefs.getLong(LAST_SYNC_TAG, 0);
	}

	/**
	 * Also stamps the last sync time as now, so the first timed sync falls one full period after
	 * the change.
	 */
	public void setAutoSyncHours(final int hoursValue) {
		setValue(AUTO_SYNC_MODE_TAG, hoursValue);
		setValue(LAST_SYNC_TAG, System.currentTimeMillis());
	}

	/**
	 * A period of -1 means sync at application start rather than on a timer.
	 */
	public boolean hasStartupSync() {
		return mPrefs.getInt(AUTO_SYNC_MODE_TAG, 0) == -1;
	}

	public int getSyncPeriodHours() {
		return mPrefs.getInt(AUTO_SYNC_MODE_TAG, 0);
	}

	/**
	 * Returns 0 when the period is 0 (disabled) or -1 (startup only); otherwise last sync plus the
	 * period in milliseconds, e.g. 12 hours adds 12 * 3,600,000 = 43,200,000 ms.
	 */
	public long getNextSyncTime() {
		final long lastSyncTime = getLastSyncTime();
		final int syncPeriod = getSyncPeriodHours();
		if (syncPeriod <= 0) {
			return 0;
		}
		return lastSyncTime + syncPeriod * 1000 * 60 * 60;
	}

	/**
	 * Drops credentials, auth token and auto-login flag but keeps the auto-login code and every
	 * other key; clearSettings wipes all keys.
	 */
	public void removeUser() {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(AUTH_VAL_TAG);
		editor.remove(AUTO_LOGIN_TAG);
		editor.remove(USER_NAME_TAG);
		editor.remove(USER_PASS_TAG);
		editor.commit();
	}

	public void setUser(final String userName, final String userPass) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(USER_NAME_TAG, userName);
		editor.putString(USER_PASS_TAG, userPass);
		editor.commit();
	}

	public void setAuthToken(final String value, final String alCode) {
		setValue(AUTH_VAL_TAG, value);
		setValue(AUTOLOGINCODE, alCode);
	}

	public void clearSettings() {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
	}

	public void setAddOldDir4Sync() {
		setValue(ADD_OLD_SYNC, false);
	}

	/**
	 * Normalises the address to end with "/", so callers can append paths directly.
	 */
	public void setSrvAdr(final String val) {
		if (!val.endsWith("/")) {
			setValue(SRV_ADR_TAG, val + "/");
		} else {
			setValue(SRV_ADR_TAG, val);
		}
	}

	/**
	 * Falls back to the entry_point string resource when no address was ever stored.
	 */
	public String getSrvAdr() {
		return mPrefs.getString(SRV_ADR_TAG, mCtx.getString(R.string.entry_point));
	}

	public void setSSLMode(final boolean on) {
		setHackedSSL(false);
		try {
			final String srvAdr = getSrvAdr();
			if (on) {
				if (srvAdr.toLowerCase().startsWith("https")) {
					return;
				}
				setSrvAdr("https" + srvAdr.substring("http".length()));
			} else {
				if (srvAdr.toLowerCase().startsWith("https")) {
					setSrvAdr("http" + srvAdr.substring("https".length()));
				}
			}
		} catch (final Exception err) {
		}

	}

	public boolean isSSLModeOn() {
		// Any address not starting with "http:", in any case, counts as SSL.
		return !getSrvAdr().toUpperCase().startsWith("HTTP:");
	}

	public void setSimpleMode(final boolean isSimple) {
		setValue(SIMPLE_MODE_TAG, isSimple);
	}

	public String getUserName() {
		return mPrefs.getString(USER_NAME_TAG, null);
	}

	public String getUserPass() {
		return mPrefs.getString(USER_PASS_TAG, null);
	}

	public String getAuthToken() {
		return mPrefs.getString(AUTH_VAL_TAG, null);
	}

	public boolean doAutoLogin() {
		return mPrefs.getBoolean(AUTO_LOGIN_TAG, false);
	}

	public void setDoAutoLogin(final boolean autoLogin) {
		setValue(AUTO_LOGIN_TAG, autoLogin);
	}

	/**
	 * Simple mode counts as on until it is explicitly set.
	 */
	public boolean isSimpleModeOn() {
		return mPrefs.getBoolean(SIMPLE_MODE_TAG, true);
	}

	/**
	 * Only periods 2, 12, 24, -1 and 0 have a label; any other value leaves just the "AutoSync "
	 * prefix.
	 */
	public String getAutoSyncLabel() {
		String res = mCtx.getString(R.string.AutoSync) + " ";
		final int period = getSyncPeriodHours();
		switch (period) {
		case 2:
			res = res + mCtx.getString(R.string.Everytwohours);
			break;
		case 12:
			res = res + mCtx.getString(R.string.Twiceaday);
			break;
		case 24:
			res = res + mCtx.getString(R.string.Onceaday);
			break;
		case -1:
			res = res + mCtx.getString(R.string.OnApplicationStart);
			break;
		case 0:
			res = res + mCtx.getString(R.string.disabled);
			break;
		}
		return res;
	}

	public String getSyncInfoText() {
		final StringBuilder res = new StringBuilder();
		res.append(getAutoSyncLabel());
		final long nextSynctime = getNextSyncTime();
		// The next-sync text is added only when the period is positive.
		if (nextSynctime > 0) {
			try {
				final String nextSyncTimeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.SHORT).format(new Date(nextSynctime));
				res.append(mCtx.getString(R.string.Nextsynctime));
				res.append(nextSyncTimeStr);
			} catch (final Exception err) {
			}

		}
		return res.toString();
	}

	public int getLogLevel() {
		return mPrefs.getInt(LOG_LEVEL_TAG, 0);
	}

	public void setLogLevel(final int value) {
		setValue(LOG_LEVEL_TAG, value);
	}

	public boolean doDelOnSync() {
		return mPrefs.getBoolean(DELON_SYNC, false);
	}

	public void setDoDelOnSync(final boolean on) {
		setValue(DELON_SYNC, on);
	}

	public String getAutoLoginCode() {
		return mPrefs.getString(AUTOLOGINCODE, null);
	}

	public void setEUMode(final boolean EUMode) {
		try {
			final String srvAdr = getSrvAdr();
			final String lc = srvAdr.toLowerCase();
			final int pos = lc.indexOf("eu.");
			final int prefixEndPos = lc.indexOf("//");
			int wwwendPos = lc.indexOf("www.");
			if (wwwendPos != -1) {
				wwwendPos += "www.".length();
			} else {
				wwwendPos = prefixEndPos + "//".length();
			}
			if (EUMode) {
				if (pos != -1) {
					return;
				}
				setSrvAdr(srvAdr.substring(0, wwwendPos) + "eu." + srvAdr.substring(wwwendPos));
			} else {
				if (pos == -1) {
					return;
				}
				setSrvAdr(srvAdr.substring(0, wwwendPos) + srvAdr.substring(pos + "eu.".length()));
			}
		} catch (final Exception err) {
		}
	}

	public boolean isEUModeOn() {
		// True whenever "eu." appears anywhere in the address, in any case.
		return getSrvAdr().toUpperCase().indexOf("EU.") != -1;
	}

	public String getPinCode() {
		return mPrefs.getString(PIN_VALUE_TAG, null);
	}

	public void setPinCode(final String pinCode) {
		setValue(PIN_VALUE_TAG, pinCode);
	}

	public void setHackedSSL(final boolean value) {
		setValue(HACKED_SSL_TAG, value);
	}

	public boolean isHackedSSL() {
		return mPrefs.getBoolean(HACKED_SSL_TAG, false);
	}

	/**
	 * Uses the stored path when it is non-empty, else BASE_FOLDER_NAME under external storage; a
	 * missing folder is created with its parents, and IOException is thrown when that fails.
	 */
	public File getBaseFolder() throws IOException {
		final String folderPath = mPrefs.getString(BASE_FOLDER_TAG, null);
		File baseFolder = null;
		if ((folderPath != null) && (folderPath.length() > 0)) {
			baseFolder = new File(folderPath);
		} else {
			baseFolder = new File(Environment.getExternalStorageDirectory(), BASE_FOLDER_NAME);
		}
		if (baseFolder.exists()) {
			return baseFolder;
		}
		if (!baseFolder.mkdirs()) {
			throw new IOException("Cannot access application folder.");
		}
		return baseFolder;
	}

	public String getBaseFolderPath() throws IOException {
		return getBaseFolder().getAbsolutePath();
	}

	public void setBaseFolder(final File folderPath) {
		// The saved path ends with BASE_FOLDER_NAME: "/x/Docs" is stored as "/x/Docs/" plus the
		// name, while a path already ending in it is stored as given.
		if (folderPath.getAbsolutePath().endsWith(BASE_FOLDER_NAME)) {
			setValue(BASE_FOLDER_TAG, folderPath.getAbsolutePath());
		} else {
			setValue(BASE_FOLDER_TAG, new File(folderPath, BASE_FOLDER_NAME).getAbsolutePath());
		}
	}

	public void enableNotifications(final boolean value) {
		setValue(ENABLE_NOTIF_TAG, value);
	}

	/**
	 * Notifications count as enabled until explicitly turned off; useCache below defaults to true
	 * in the same way.
	 */
	public boolean hasNotifications() {
		return mPrefs.getBoolean(ENABLE_NOTIF_TAG, true);
	}

	public String getServerNotesFolderID() {
		return mPrefs.getString(NOTES_FOLDER_ID, null);
	}

	public String getServerNotesFolderName() {
		return mPrefs.getString(NOTES_FOLDER_NAME, null);
	}

	public void setServerNotesFolderID(final String value) {
		setValue(NOTES_FOLDER_ID, value);
	}

	public void setServerNotesFolderName(final String value) {
		setValue(NOTES_FOLDER_NAME, value);
	}

	public boolean useCache() {
		return mPrefs.getBoolean(USE_CACHE, true);
	}

	public void setUseCache(final boolean value) {
		setValue(USE_CACHE, value);
	}

	public String getPicUploadFolderID() {
		return mPrefs.getString(PIC_UPLOAD_FOLDER_ID, null);
	}

	public String getPicUploadFolderPath() {
		return mPrefs.getString(PIC_UPLOAD_FOLDER_NAME, null);
	}

	public void setPicUploadFolderPath(final String value) {
		setValue(PIC_UPLOAD_FOLDER_NAME, value);
	}

	public void setPicUploadFolderID(final String value) {
		setValue(PIC_UPLOAD_FOLDER_ID, value);
	}

	public boolean isPicUploadEnabled() {
		return mPrefs.getBoolean(ENABLE_PIC_AUTO_UPLOAD, false);
	}

	public void setPicAUtoUpload(final boolean value) {
		setValue(ENABLE_PIC_AUTO_UPLOAD, value);
	}

	public boolean isOnWiFi() {
		return mPrefs.getBoolean(WIFI_ONLY, false);
	}

	public void setOnWiFiOnly(final boolean value) {
		setValue(WIFI_ONLY, value);
	}

	public String getLocalPicFolder() {
		return mPrefs.getString(PIC_LOCAL_FOLDER_PATH, null);
	}

	public void setLocalPicFolder(final String value) {
		setValue(PIC_LOCAL_FOLDER_PATH, value);
	}

	/**
	 * The expiry is kept in milliseconds and getOauthToken compares it with the current clock, so
	 * expSec is taken as an absolute time in seconds since the epoch.
	 */
	public void setOauthToken(final String value, final long expSec) {
		setValue(OAUTH_TOKEN, value);
		setValue(OAUTH_TOKEN_EXP, expSec * 1000L);
	}

	public String getOauthToken() {
		final String res = mPrefs.getString(OAUTH_TOKEN, null);
		// A token saved without an expiry reads -1 and is therefore treated as expired.
		final long time = mPrefs.getLong(OAUTH_TOKEN_EXP, -1);
		if (res == null) {
			return null;
		}
		if (time < System.currentTimeMillis()) {
			return null;
		}
		return res;
	}

	/**
	 * Falls back to the bare app name if the package info lookup throws.
	 */
	public String getAppVersion() {
		String res = null;
		try {
			final PackageInfo pInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
			res = mCtx.getString(R.string.app_name) + " " + pInfo.versionName;
		} catch (final Exception err) {
			res = mCtx.getString(R.string.app_name);
		}
		return res;
	}

}
