/*
 * Opens a cloud text file in the notes editor. getIntent packs the file's name, id, contents and
 * parent folder id into extras, and onInit reads them back with the same keys. The title is shown
 * read-only. Saving uploads the text to the same folder under the same name through
 * ContentsUploadTask, and deleting sends a delete request through ServerCallTask. Both tasks
 * report to onTaskFinished, where type 3 or 4 without an error finishes the activity with
 * RESULT_OK.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.utils.ContentsUploadTask;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteNotesEditor extends NotesEditor {
	String mFileName;
	String mFileContents;
	String mFileID;
	String mFolder;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 try {
			 getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		}catch(Exception e){}
	 } 
	 
	 /**
	  * These extra keys must match the ones onInit reads exactly.
	  */
	 public static Intent getIntent(final Context ctx, final CloudFileInfo info, final String contents){		 
		 Intent intent=new Intent(ctx, RemoteNotesEditor.class); 
		 intent.putExtra("GENERIC_DATA_TAG", info.getFileName());
		 intent.putExtra("GENERIC_DATA_TAG2", info.getID());
		 intent.putExtra("GENERIC_DATA_TAG3", contents);
		 intent.putExtra("GENERIC_DATA_TAG4", info.getParentFolderID());
		 return intent;
	}
	
	 @Override
	 protected void onInit(){
		 mFileName=getIntent().getStringExtra("GENERIC_DATA_TAG");
		 mFileID=getIntent().getStringExtra("GENERIC_DATA_TAG2");	
		 mFileContents=getIntent().getStringExtra("GENERIC_DATA_TAG3");	
		 mFolder=getIntent().getStringExtra("GENERIC_DATA_TAG4");
	 }
	 
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // The title shows the file name and is disabled, and save always uploads under mFileName,
		 // so the name cannot change here.
		 mTitle.setTextKeepState(mFileName);
		 mTitle.setEnabled(false);
		 mTitle.setClickable(false);
		 mTitle.setEnabled(false);
		 mText.setTextKeepState(mFileContents);
		 // The change watcher is attached after the contents are set, so loading the text on first
		 // resume is not seen as an edit.
		 mText.addTextChangedListener(mChangeWatcher);
	 }
	 
	 @Override
	 protected boolean deleteNote() {
		 try{
			 String req=ServerCalls.getDeleteFileRequest(getSettings(),mFileID);
			 // Task type 3 marks the delete so onTaskFinished can tell it apart from the upload.
			 // The editor stays open until the task reports back.
			 ServerCallTask task= new ServerCallTask(this, 3, null, req);
			 task.execute();
		 }catch(Exception e ){
			showErr(getString(R.string.error_title),e);	 
		 }
		
		 // Returns false on every path. Closing the editor is left to onTaskFinished.
		 return false;
	 }
	 
	 @Override
	 protected boolean saveNote() {
		 try{ 
			// The title is validated before any upload starts. A failure shows an info message and
			// nothing is sent.
			if(!validateFileName()) {
				showInfo(getString(R.string.error_title), getString(R.string.Pleaseprovidevalidtitle));
				return false;
			}
						
			ContentsUploadTask task= new ContentsUploadTask(this, 4, mFolder, mFileName, mText.getText().toString(),null);
			 task.execute();
			
		 }catch(Exception e ){
			showErr(getString(R.string.error_title),e);	 
		 }
		 return false;
	 }

	@Override
	public void onTaskFinished(int taskType, Object tag,XmlPullParser result, Exception err) {
		if (err!=null){
			// Any task error is shown and the editor stays open, so the user can try again.
			showErr(getString(R.string.error_title),err);
			return;
		}
		
		switch(taskType) {
		// delete finished
		case 3:
			doFinish(Activity.RESULT_OK, null);
		    break; 	
		
		// upload finished
		case 4:	
			doFinish(Activity.RESULT_OK, null);
		    break; 
		}
	}
}
