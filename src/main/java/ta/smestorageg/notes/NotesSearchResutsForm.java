/*
 * Shows the note files found by an earlier search, whose paths arrive as a string array extra
 * under NotesBrowserForm.FOUND_FILES_TAG in the launching Intent. Only paths that still exist on
 * disk are listed, sorted and with their extension stripped. The tapped file is kept in mSelected,
 * which the click handlers, quick action menus and dialogs all read. Tapping an item twice,
 * selecting it by keyboard or choosing Open starts NotesEditor with ACTION_EDIT on the file's Uri.
 * Rename writes the new path back into the Intent extra, because showCurDir rebuilds the whole
 * list from that extra on every resume.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;

public class NotesSearchResutsForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener{

	ListView mList;
	
	/**
	 * Action ids given to makeItem and matched in the quick action listeners; MENU_ITEM_HELP is
	 * used with them but is not declared in this class.
	 */
	public static final int MENU_ITEM_VIEW = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_RENAME = 5;
	public static final int MENU_ITEM_MAIL = 7;
		
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mList = (ListView)findViewById(R.id.listView);
        mList.setOnItemClickListener(this);
        setPageTitleString(getPageTitle());
        
		// Any failure while enabling the up button is ignored, so the screen still opens without
		// it.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception err){}
		
    } 	
	
	protected String getPageTitle(){
		return getString(R.string.FoundCloudNotes);
	}

	public int getLayoutXML(){
		return R.layout.main;
	}

	
	@Override
    protected  void onResume(){
		super.onResume();
        // Rebuilding on each resume makes the list reflect edits made in NotesEditor and files
        // removed meanwhile.
        showCurDir();
	}
    
	/**
	 * Builds one row per existing found file, with a folder or note icon and the name cut at its
	 * last dot: "shop.list.txt" becomes "shop.list", and ".txt" becomes an empty name. Each row
	 * keeps its File in mObject, which setSelected reads back.
	 */
	ListItem[] getItems(){
		
		//get the found files and sort them
		File[] sortedFiles = getFoundFiles();
		
		ListItem items[];
		if(sortedFiles != null){
			Arrays.sort(sortedFiles, new FileComparator());

			items = new ListItem[sortedFiles.length];
			for(int i = 0; i < sortedFiles.length; i++){
				int icon = sortedFiles[i].isDirectory() ? R.drawable.ic_list_folder : R.drawable.ic_list_file_note;
				String name = sortedFiles[i].getName();	
				
				int dotIndex = name.lastIndexOf(".");
				if(dotIndex != -1)
					name = name.substring(0, dotIndex);
				
				items[i] = new ListItem(name, null, icon);
				items[i].mObject = sortedFiles[i];
			}
		}		
		else
			items = new ListItem[0];		

		setPageTitleString(getPageTitle());
	    
		return items;
	}

	BaseListAdapter mAdapter;
	
	/**
	 * A fresh adapter is made on every call, and the selection is reset. After any refresh, the
	 * next tap therefore only selects an item and does not open it.
	 */
	void showCurDir(){
		mAdapter = new BaseListAdapter(this, getItems(), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
		
		//no item is selected
		mSelected = null;
	}
	
	//get selected item from list
	void setSelected(int position){
		// Positions follow the order of the sorted array built in getItems.
		ListItem item = (ListItem)mAdapter.getItem(position);
		mSelected  = (File)item.mObject;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		setSelected(position);
		showNotesAction(view);
		// Consumed, so the click does not also open the note under the menu.
		return true;
	}

	/**
	 * Fires on keyboard or trackball selection and opens the editor at once, with the same request
	 * code 1 as the other open paths.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		setSelected(position);
		
		try{
			startActivityForResult(new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class), 1);
		}
		catch(Exception err){
			showErr(getString(R.string.error_title), err);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no selection, the quick action menu offers only Help.
		mSelected = null;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Files compare by path, so tapping "a" selects it and tapping "a" again opens it, while
		// tapping "b" after "a" only moves the selection.
		File oldCur = mSelected;

		view.setSelected(true);
		
		setSelected(position);
		
		//a click on the already selected item opens the note
		if(oldCur != null && oldCur.equals(mSelected))
			startActivityForResult(new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class), 1);
	}

	
	/**
	 * The list indices follow the order of R.array.local_delete_actions. Choice 0 deletes the file
	 * through FileUtils and refreshes, and choice 1 hands it to SyncManager.markFileForDelete. If
	 * marking throws, an error is shown and the list is not refreshed.
	 */
	void showDeleteDlg(final File file){
		AlertDialog dlg =  new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Delete) + " " + file.getName())
		.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {				
				switch(which){
				case 0:
					file.delete();
					FileUtils.delete(file);
					showCurDir();
					break;
					
				case 1:
					file.delete();					
					try{
						SyncManager.markFileForDelete(file);
						showCurDir();
					}
					catch(Exception err){
						showErr(getString(R.string.error_title), null);
					}
					break;					
				}
			}
			
		}).create();
		
		dlg.show();		
	}
	
	void showRenameDlg(final File file){

		final View dlgView = LayoutInflater.from(this).inflate(R.layout.rename_dlg, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)

		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		
				
				EditText edtNewName = (EditText)dlgView.findViewById(R.id.new_name);
				
				String newName = edtNewName.getText().toString();
				
				if(newName.length() == 0)
					showErr(getString(R.string.Pleaseprovidevalidname), null);
				else{
					if(!newName.endsWith(NotesTools.NOTES_EXT))
						newName += NotesTools.NOTES_EXT;
					
					boolean renamed = file.renameTo(new File(file.getParent(), newName));
					try{
						// The File object still holds the old path here. It is marked only once
						// the rename took place.
						if(renamed) SyncManager.markFileForDelete(file);
					}
					catch(Exception err){}
					// The list is built from the found paths: the renamed note keeps its place.
					String[] found = getIntent().getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG);
					// The found paths are the same strings the listed File objects were built
					// from, so the old path is located by comparing it with file.getPath().
					found[Arrays.asList(found).indexOf(file.getPath())] = new File(file.getParent(), newName).getPath();
					// Writing the array back lets getFoundFiles, both in the showCurDir below and
					// on later resumes, read the new path.
					getIntent().putExtra(NotesBrowserForm.FOUND_FILES_TAG, found);
					showCurDir();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setTitle(R.string.Rename).setView(dlgView);

		TextView txtOldName =  (TextView)dlgView.findViewById(R.id.old_name);
		// The dialog shows the full name with its extension, unlike the list rows.
		txtOldName.setText(file.getName());
		
		
		//create dialog
		builder.create().show();
	}

	
	
	/**
	 * Shows the wait dialog and runs the server lookup and folder sync on a new thread. Closing
	 * the dialog and refreshing the list are posted through mHandler, because views may only be
	 * changed on the main thread.
	 */
	void doSync(){
		showWait();		
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					//Always sync for the "My Memos" folder
					 final String notesFolderID = ServerCalls.getSyncFolderID(  getSettings(), 
							"My Memos", "0");
					 	
					 	
					 // Pairs the local notes folder from NotesTools with the server folder id that
					 // was just looked up.
					 SyncFolderData syncData = new SyncFolderData(NotesTools.getNotesDir(NotesSearchResutsForm.this).getPath(),  notesFolderID);
					 SyncManager.syncFolders( getSettings(), syncData, NotesSearchResutsForm.this);
					 
					 mHandler.post(new Runnable(){
						 public void run(){
							closeWaitDirect();
							showCurDir();
						 }
					 });					 					 
				}
				catch(Exception err){
					showErrT(getString(R.string.error_title), err);
				}
				
			}
		}).start();
	}
	
	/**
	 * Attaches the file in mSelected; the subject is two strings joined with no separator between
	 * them.
	 */
	void sendNoteAsMail() {
		try {
			Utils.sendFile(this, 
							getString(R.string.Filessharedwithyouby) + getString(R.string.app_name), 
							getString(R.string.Pleasefindanoteattached),
							mSelected);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
		}

	}

	
	/**
	 * If the extra is absent, reading its length throws, and the catch returns an empty array.
	 * Paths whose files are gone, for example deleted from another screen, are dropped from the
	 * result.
	 */
	File[] getFoundFiles(){
		try{
			Intent intent = getIntent();
			String[] fileNames = intent.getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG);

			File[]  files = new File[fileNames.length];
			ArrayList<File> existing = new ArrayList<File>();
			for(int  i = 0; i < files.length; i++)
				files[i] = new File(fileNames[i]);
			
			for(int  i = 0; i < files.length; i++)
				if(files[i].exists()) existing.add(files[i]);
			return existing.toArray(new File[0]);
		}
		catch(Exception err){
			return new File[0];
		}
	}
	
	/**
	 * The file the file actions apply to; it is null when nothing is selected or right after
	 * showCurDir.
	 */
	File mSelected;

	/**
	 * File actions appear only while something is selected, Send is left out for folders, and Help
	 * depends on the HasHelp feature. The listener reads mSelected when an action is tapped, not
	 * when the menu is built.
	 */
	@Override
    protected  void showQuickAction(View view){
		
        if(view == null)
                return;
        
        QuickAction qa = new QuickAction(this);
        
        if(mSelected != null){
     		qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
	        qa.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));	        
	        qa.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
	        
	        if(!mSelected.isDirectory())
	        	qa.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
        }
        
        if(hasFeature(R.string.HasHelp))
        	qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));

		
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
                public void onItemClick(QuickAction quickAction, int pos, final int actionId) {
                	if(actionId == MENU_ITEM_HELP)
                		showHelp();
                	else if(actionId == MENU_ITEM_DELETE)
                		showDeleteDlg(mSelected);
                	else if(actionId == MENU_ITEM_RENAME)
                		showRenameDlg(mSelected);
                	else if(actionId == MENU_ITEM_MAIL)
                		sendNoteAsMail();
                	else if(actionId == MENU_ITEM_VIEW){
                		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesSearchResutsForm.this, NotesEditor.class);
                		startActivityForResult(intent, 1);
                	}
                }
        });
        
        qa.show(view);        
	}	
	
	/**
	 * Builds the same menu as showQuickAction but without Help; the long-click handler opens it
	 * after setting the selection.
	 */
	protected void showNotesAction(View view){
		
        if(view == null)
                return;
        
        QuickAction qa = new QuickAction(this);
        
        if(mSelected != null){
     		qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
	        qa.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));	        
	        qa.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
	        
	        if(!mSelected.isDirectory())
	        	qa.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
        }
        
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
                public void onItemClick(QuickAction quickAction, int pos, final int actionId) {
                	if(actionId == MENU_ITEM_DELETE)
                		showDeleteDlg(mSelected);
                	else if(actionId == MENU_ITEM_RENAME)
                		showRenameDlg(mSelected);
                	else if(actionId == MENU_ITEM_MAIL)
                		sendNoteAsMail();
                	else if(actionId == MENU_ITEM_VIEW){
                		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesSearchResutsForm.this, NotesEditor.class);
                		startActivityForResult(intent, 1);
                	}
                }
        });
        
        qa.show(view);        
	}
	

	
    /**
     * Shows a "Searching" progress dialog while the task runs and dismisses it when the task
     * finishes or is cancelled. Touching outside the dialog does not close it.
     */
    class SearchTask extends AsyncTask<Void, Void, Void> {
                
        protected boolean mCanceled = false;
        protected Exception mErr;
        protected ProgressDialog mWaitDlg;

        public SearchTask(){}

        @Override
        protected void onCancelled(){
                try{
                        mCanceled = true;
                        mWaitDlg.dismiss();
                }
                catch(Exception err){}
        }
        
        @Override
        protected void onPreExecute(){
                try{
                        mWaitDlg = ProgressDialog.show(NotesSearchResutsForm.this, null, getString(R.string.Searching));
                        mWaitDlg.setCanceledOnTouchOutside(false);
                }
                catch(Exception err){}
        }
        
        protected void onPostExecute(final Void unused) {
	            // Each dismiss call is wrapped in try because mWaitDlg stays null if showing the
	            // dialog failed in onPreExecute.
	            try{mWaitDlg.dismiss();}catch(Exception err){}
        }
        
        @Override
        protected Void doInBackground(Void... notUsed){
        	return null;
        }
    }
    
    

}
