/*
 * Writes log lines into one text file per day under a folder on external storage, and can pack
 * that folder into a zip for sending. addLog(Context,int,String) is the only writer: it checks the
 * stored log level from SettingsStore, takes the day's file name from getNameByDate and appends
 * the text. The exception overload formats a header, message, class and stack frames, then routes
 * them through it at level 0. zipAndSend zips the logs folder into a separate, freshly emptied
 * zips folder and passes the archive to Utils.sendFile. Failures while writing a log line are
 * swallowed.
 */
package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ta.smestorageg.lib.R;

public class SMELogger {
	/**
	 * Deletes the whole logs folder; the next getLogsDir call recreates it empty.
	 */
	public static void clearLogs(final Context context) {
		final File dir = getLogsDir(context);
		FileUtils.delete(dir);
	}

	static File getLogsDir(final Context context) {
		return getLogsDir(context, "sme_logs");
	}

	/**
	 * Empties the zips folder on every call by deleting and recreating it, so older archives are
	 * removed before a new one is built.
	 */
	static File getZipsDir(final Context context) {
		FileUtils.delete(getLogsDir(context, "sme_zips"));
		return getLogsDir(context, "sme_zips");
	}

	/**
	 * Returns the named folder directly under external storage and creates it when absent; a plain
	 * file with the same name is deleted and replaced by a folder.
	 */
	static File getLogsDir(final Context context, final String folderName) {
		final String path = Environment.getExternalStorageDirectory().toString();
		if (path == null) {
			return null;
		}
		final File outputFile = new File(path, folderName);
		if (!outputFile.exists()) {
			outputFile.mkdir();
		} else if (!outputFile.isDirectory()) {
			outputFile.delete();
			outputFile.mkdir();
		}
		return outputFile;
	}

	/**
	 * Builds a zero-padded month-day-year name: month index 2 (March) becomes "03" and day 5
	 * becomes "05", giving "0305" followed by the four-digit year and ".log", so one file collects
	 * a whole day's lines.
	 */
	static String getNameByDate() {
		final StringBuffer res = new StringBuffer();
		final Calendar now = Calendar.getInstance();
		final int year = now.get(Calendar.YEAR);
		final int month = now.get(Calendar.MONTH);
		final int day = now.get(Calendar.DAY_OF_MONTH);
		String tmp = "" + (month + 1);
		if (tmp.length() == 1) {
			res.append("0");
		}
		res.append("" + tmp);
		tmp = "" + day;
		if (tmp.length() == 1) {
			res.append("0");
		}
		res.append("" + tmp + year);
		res.append(".log");
		return res.toString();
	}

	public static void addLog(final Context context, final int level, final String text) {
		try {
			// Writes only when the stored level is at least the message level; the stored level
			// defaults to 0, so level-0 calls are written by default while level-5 calls need a
			// stored level of 5 or more.
			if (new SettingsStore(context).getLogLevel() < level) {
				return;
			}
			final String fileName = getNameByDate();
			final File file = new File(getLogsDir(context), fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opened in append mode and closed after each line, so every call adds to the end of
			// the day's file.
			final FileWriter out = new FileWriter(file, true);
			out.write(text);
			out.write("\n");
			out.close();
		} catch (final Exception err) {
			// ignore
		}
	}

	public static void addLog(final Context context, final String header, final Exception err) {
		final StringBuffer res = new StringBuffer();
		res.append("\n");
		res.append(header);
		res.append("\n");
		res.append(err.getMessage());
		res.append("\n");
		res.append(err.getClass().getName());
		// The fields of each frame are appended back to back with no separator between them.
		final StackTraceElement[] stack = err.getStackTrace();
		if (stack != null) {
			for (int i = 0; i < stack.length; i++) {
				res.append("\n");
				res.append(stack[i].getClassName());
				res.append(stack[i].getMethodName());
				res.append(stack[i].getFileName());
				res.append(stack[i].getLineNumber());
			}
		}
		// Level 0 is the lowest level used here, so exception reports pass the check for any
		// stored level of 0 or above.
		addLog(context, 0, res.toString());

	}

	public static void zipAndSend(final Activity activity) {
		final File zipFile = zipFolder(activity, getLogsDir(activity));
		Utils.sendFile(activity, "SME Logs", new Date().toString(), zipFile,
				activity.getString(R.string.support_mail));
	}

	/**
	 * Returns the archive, or null when any step throws; the name reuses the day-based name, so it
	 * ends in ".log.zip".
	 */
	static File zipFolder(final Context context, final File folderToZip) {
		final byte data[] = new byte[4096];
		try {
			final String zipFileName = getNameByDate() + ".zip";
			final File zipsDir = getZipsDir(context);
			final File outputFile = new File(zipsDir, zipFileName);
			final FileOutputStream dest = new FileOutputStream(outputFile);
			final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			final String[] files = folderToZip.list();
			for (int i = 0; i < files.length; i++) {
				final FileInputStream fis = new FileInputStream(new File(folderToZip, files[i]));
				final BufferedInputStream origin = new BufferedInputStream(fis, data.length);
				// list() yields bare names, so cutting after the last "/" normally leaves the name
				// unchanged.
				final ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				// Copies the file in 4096-byte chunks until read returns -1.
				while ((count = origin.read(data, 0, data.length)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();
			return outputFile;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
