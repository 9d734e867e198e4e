/*
 * Receives per-file upload events, each with a Context: starting, finished, and failed with its
 * exception.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;

public interface PicUploadListener {
	public void uploadingFile(Context con, File file);
	public void fileUploaded(Context con, File file);
	public void onErr(Context con, File file, Exception err);
}
