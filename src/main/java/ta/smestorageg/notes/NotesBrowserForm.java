/*
 * Lets the user browse a local notes directory tree as a list, open or create notes in
 * NotesEditor, manage entries through quick-action menus, search note contents in the background,
 * and sync the tree with a server folder. Two fields hold shared state: mCurDir is the directory
 * shown, and mSelected is the entry that menu actions work on. Every navigation sets mCurDir and
 * calls showCurDir, which rebuilds the list and clears mSelected. Launch-intent extras are read in
 * onCreate and acted on once in onResume. Server work runs on plain threads or an AsyncTask and
 * comes back to the UI thread through mHandler or onPostExecute. The server folder ID is kept in
 * settings, is chosen through CloudsFileExplorer and onActivityResult, and is then used by doSync.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FileInfoForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.widget.WidgetProvider;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.FileProp;

/**
 * Acts as its own click, long-click and selection listener for the list. showCurDir registers all
 * three again each time it swaps the adapter.
 */
public class NotesBrowserForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Used both as the request code and as the CloudsFileExplorer.REQUEST_TAG extra, so
	 * onActivityResult can tell the folder-picker result apart from editor results, which use
	 * request code 1.
	 */
	public static final int REQUEST_SELECT_FOLDER = 115;

	/**
	 * Action IDs for the QuickAction menus, matched in the switch statements of showQuickAction
	 * and showNotesAction.
	 */
	public static final int MENU_ITEM_VIEW = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_NEW_NOTE = 3;
	public static final int MENU_ITEM_NEW_DIR = 4;
	public static final int MENU_ITEM_RENAME = 5;
	public static final int MENU_ITEM_SYNC = 6;
	public static final int MENU_ITEM_MAIL = 7;
	public static final int MENU_ITEM_SEARCH = 8;
	public static final int MENU_ITEM_SRV_FOLDER = 9;
	public static final int MENU_ITEM_CHANGE_SRV_FOLDER = 10;
	
	ListView mList;
	/**
	 * The entry last clicked, long-clicked or selected in the list. It is null whenever no row is
	 * selected and after every list rebuild.
	 */
	File mSelected;
	/**
	 * The directory currently listed. It is null until the first onResume, which sets it to the
	 * notes root.
	 */
	File mCurDir;
	BaseListAdapter mAdapter;
	/**
	 * Holds the value of whichever of the TAG_NODE_ID, TAG_NEW or TAG_SYNC extras was found first.
	 * onResume consumes it.
	 */
	String mWidgetInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		mList = (ListView) findViewById(R.id.listView);
		mList.setOnItemClickListener(this);		
		setPageTitleString(getPageTitle());
		
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch(Exception ex) {
			
		}
		
		try {			
			Intent intent = getIntent();
			// The extras are tried in order, and the first non-null value wins. onResume then
			// matches the value against the literal strings "TAG_NEW" and "TAG_SYNC", and treats
			// any other value as a file path.
			mWidgetInfo = intent.getStringExtra("TAG_NODE_ID");
			if (mWidgetInfo == null) {
				mWidgetInfo = intent.getStringExtra("TAG_NEW");
			}
			
			if (mWidgetInfo == null) {
				mWidgetInfo = intent.getStringExtra("TAG_SYNC"); 
			}
			
			// With no server notes folder stored yet, the user is asked to pick one right away.
			// The same check repeats on every launch until an ID is saved.
			if(getSettings().getServerNotesFolderID() == null) {
				promptForFolder();
			}
		} catch (Exception ex) {
			SMELogger.addLog(this, "", ex);
		}
	}
	
	/**
	 * The notes root, named "SMENotes", and the state before any directory is set both show the
	 * app's CloudNotes title. Any other directory shows its own name.
	 */
	protected String getPageTitle() {
		if(mCurDir != null && !mCurDir.getName().equals("SMENotes")) {
			return mCurDir.getName();
		}
		return getString(R.string.CloudNotes); 
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}
	 
	
	@Override
	protected void onResume() {
		super.onResume();
		// mCurDir is only initialised once, so returning from the editor or another activity keeps
		// the user in the subfolder they were in.
		if(mCurDir == null) {
			try {
				mCurDir = NotesTools.getNotesDir(this);
			} catch(Exception ex) {
				ex.printStackTrace();
			} 			
		}
	
		try {
			// The list is rebuilt on every resume so that notes saved or deleted in other
			// activities show up.
			showCurDir();
			updateWidget();
			
			// The launch request is handled here rather than in onCreate because it needs mCurDir,
			// which is only set above.
			if (mWidgetInfo != null) {
				if (mWidgetInfo.equals("TAG_NEW")) {
					Intent intent = new Intent(Intent.ACTION_INSERT, Uri.fromFile(mCurDir), this, NotesEditor.class);
					startActivityForResult(intent, 1);
				} else if (mWidgetInfo.equals("TAG_SYNC")) {		
					if (getSettings().getAuthToken() == null) {
						// Sync cannot work without a login, so a non-cancelable dialog is shown
						// whose only button closes the activity.
						AlertDialog.Builder b = new AlertDialog.Builder(this);
						b.setCancelable(false);
						b.setTitle(getString(R.string.app_name));
						b.setMessage(R.string.Pleaseprovidevaliduserlogin);
						b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();	
							}
						});
						b.create().show();
						return;
					}
					
					// A sync already running on the notes root only produces a toast, so two syncs
					// never start on the same folder from here.
					if (SyncManager.isLocked(NotesTools.getNotesDir(this).getPath())) {
						Toast.makeText(this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
						return;
					}
					else {
						if(!areNotesSynced()) {
							promptForFolder();
							return;
						}
						else {
							doSync();
						}
					}
				} else {
					// Any other extra value is taken as a path: a directory becomes the listed
					// folder, and a file opens in the editor.
					mSelected = new File(mWidgetInfo);
					
					if (mSelected.isDirectory()) {
						mCurDir = mSelected;
						showCurDir();
					} else {	
						Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class);
						startActivityForResult(intent, 1);
					}
				}
				// Cleared so that the request is not repeated on later resumes, for example after
				// coming back from the editor.
				mWidgetInfo = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 
	
	/**
	 * Builds one ListItem per entry that SMEFileFilter accepts, in FileComparator order, and
	 * stores each File in mObject so a list position can be turned back into a file.
	 */
	ListItem[] getItems() {
		ListItem[] items = null;
		
		File[] files = mCurDir.listFiles(new SMEFileFilter());
		// listFiles returns null when mCurDir is not a readable directory. That case gives an
		// empty list rather than an exception.
		if (files != null) {
			Arrays.sort(files, new FileComparator());
		
			items = new ListItem[files.length];
		
			for (int i = 0; i < files.length; i++) {
				int resId;
		
				if (files[i].isDirectory()) {
					// The icon depends only on whether the entry is a directory.
					resId = R.drawable.ic_list_folder;
				}
				else {
					resId = R.drawable.ic_list_file_note;
				}
		
				String name = files[i].getName();
				int index = name.lastIndexOf(".");
				if(index != -1) {
					name = name.substring(0, index);
				}
				
				items[i] = new ListItem(name, null, resId);
				items[i].mObject = files[i];
			}
		} else {
			items = new ListItem[0];
		}
		
		// The title is refreshed here because callers change mCurDir just before listing it.
		setPageTitleString(getPageTitle());
		
		return items;
	}
	
	void showCurDir() {
	
		// A new adapter is built each time. mSelected is reset afterwards because it referred to a
		// row of the old list.
		mAdapter = new BaseListAdapter(this, getItems(), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
		mSelected = null;
	}
	
	/**
	 * Positions are only valid for the current mAdapter, so this must run against the list the
	 * event came from.
	 */
	void setSelected(int index) {
		ListItem item = (ListItem) mAdapter.getItem(index);
		mSelected = (File) item.mObject;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
		showNotesAction(view);
		return true;
	} 
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Marks the row as selected, then either descends into a directory or opens a note for
		// editing. Editor results come back with request code 1, which onActivityResult passes to
		// the superclass.
		view.setSelected(true);
		setSelected(position);
		
		if (mSelected.isDirectory()) {
			mCurDir = mSelected;
			showCurDir();
		} else {	
			Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class);
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// Back walks up the tree one level at a time and only closes the activity at the notes
		// root. Returning true stops the default Back handling from finishing the activity early.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (NotesTools.isRoot(this, mCurDir)) {
				finish();
			} else {
				mCurDir = mCurDir.getParentFile();
				showCurDir();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}    
	
	/**
	 * Asks for a name and creates a subdirectory of mCurDir through NotesTools.createNotesSubDir.
	 * An empty name only shows an error, and nothing is created.
	 */
	void showNewCategoryDlg() {
		View v = LayoutInflater.from(this).inflate(R.layout.single_edit_dlg, null);
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		TextView title = (TextView) v.findViewById(R.id.input_title);
		title.setText(R.string.CategoryName);
		
		b.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				EditText edtName = (EditText) v.findViewById(R.id.input_fld);
				String name = edtName.getText().toString();
				if (name.length() == 0) {
					showErr(getString(R.string.Pleaseprovidecategoryname), null);
					return;
				}
				
				try {
					NotesTools.createNotesSubDir(mCurDir, name);
					// The list is re-read so that the new category appears.
					showCurDir();
				} catch(Exception ex) {
					showErr(getString(R.string.error_title), null);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		
		b.setTitle(R.string.NewCategory);
		b.setView(v);
		b.create().show();
	}
	
	/**
	 * The entries of R.array.local_delete_actions are matched by index. Index 0 deletes locally
	 * only. Index 1 also passes the file to SyncManager.markFileForDelete. Any other index does
	 * nothing.
	 */
	void showDeleteDlg(final File file) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.Delete) + " " + file.getName());
		b.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					// FileUtils.delete is followed by File.delete on the path itself. For a
					// directory, File.delete only succeeds once the directory is empty.
					FileUtils.delete(file);
					file.delete();
					showCurDir();
					break;
				case 1:
					FileUtils.delete(file);
					file.delete();
					try {
						// This runs after the local delete, so the path passed in no longer exists
						// on disk.
						SyncManager.markFileForDelete(file);
						showCurDir();
					} catch (Exception e) {
						showErr(getString(R.string.error_title), null);
					}
					break;
				}
			}
		});
		b.create().show();
	}
	
	/**
	 * Renames within the same parent directory and shows the old name in the dialog for reference.
	 */
	void showRenameDlg(final File file) {
		final View v = LayoutInflater.from(this).inflate(R.layout.rename_dlg, null);
		
		AlertDialog.Builder b = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edtNewName = (EditText) v.findViewById(R.id.new_name);
				String newName = edtNewName.getText().toString();
				if(newName.length() == 0) {
					showErr(getString(R.string.Pleaseprovidevalidname), null);
					return;
				}
				else {
					if(!newName.endsWith(NotesTools.NOTES_EXT)) {
						newName += NotesTools.NOTES_EXT;
					}
					boolean renamed = file.renameTo(new File(file.getParent(), newName));
					
					try {
						// The old path is marked for server deletion only after a rename that
						// took place. A failure to mark it is ignored, and the rename stands.
						if (renamed) SyncManager.markFileForDelete(file);
					} catch(Exception ex) {
						
					}
					
					// The list is refreshed whether or not renameTo succeeded.
					showCurDir();
					return;
				}
				
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setTitle(R.string.Rename).setView(v);
		
		TextView oldName = (TextView) v.findViewById(R.id.old_name);
		oldName.setText(file.getName());
		
		b.create().show();
	}
	
	
	/**
	 * Shows the wait dialog, then runs the sync on a new thread because it makes network calls.
	 * The UI is only touched again through mHandler.
	 */
	void doSync() {
		showWait();
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// When no server folder ID is stored, the ID of the "My Memos" folder is
					// looked up for this sync. Unlike setDefFolder, the ID is not saved to
					// settings here.
					String syncFolderID = getSettings().getServerNotesFolderID();
					if (syncFolderID == null) {
						boolean isOrgUser = ServerCalls.isOrgUser(getSettings());
						syncFolderID = ServerCalls.getSyncFolderID(getSettings(), "My Memos", isOrgUser);						
					}
					
					// The local notes root is paired with the server folder ID, so a sync always
					// covers the whole tree, whatever subfolder is shown.
					SyncFolderData syncData = new SyncFolderData(NotesTools.getNotesDir(NotesBrowserForm.this).getPath(), syncFolderID);
					SyncManager.syncFolders(getSettings(), syncData, NotesBrowserForm.this);
					
				
					// Closing the wait dialog, re-reading the list and refreshing widgets must run
					// on the UI thread, so they are posted through mHandler.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							closeWaitDirect();
							showCurDir();
							updateWidget();
						}
					});
				
				} catch (Exception ex) {
					showErrT(getString(R.string.error_title), ex);
				} 
			}
		});
		t.start();
	}
	
	/**
	 * Sends the selected note through Utils.sendFile, using the file name as the subject. Callers
	 * check that mSelected is not null.
	 */
	void sendNoteAsMail() {
		
		try {
			Utils.sendFile(this, mSelected.getName(), getString(R.string.Pleasefindanoteattached), mSelected);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
		}
	}
	
	/**
	 * Intent extra key for the String[] of absolute paths passed to NotesSearchResutsForm.
	 */
	public static final String FOUND_FILES_TAG = "FOUND_FILES_TAG";
	
	/**
	 * Searches the whole notes tree for files whose contents match mFilter. onPreExecute shows a
	 * progress dialog, doInBackground walks the tree, and onPostExecute opens the results or shows
	 * an error.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void> {
		protected ProgressDialog mWaitDlg;
		protected Exception mErr;
		protected ArrayList<String> mFiles = new ArrayList<String>();
		/**
		 * Set in onCancelled and checked at each step of searchFile, so a cancel stops the walk
		 * before it visits more entries.
		 */
		protected boolean mCanceled = false;
		protected String mFilter;
		
		public SearchTask(String filter) {
			mFilter = filter;
		}
		
		@Override
		protected void onCancelled() {
			try {
				mCanceled = true;
				// Dismissing the dialog can throw if the activity is already gone, so the
				// exception is swallowed.
				mWaitDlg.dismiss();
			} catch (Exception ex) {
				
			}
		}

		@Override
		protected void onPreExecute() {

			try {
				mWaitDlg = ProgressDialog.show(NotesBrowserForm.this, null, getString(R.string.Searching));
				mWaitDlg.setCanceledOnTouchOutside(false);
			} catch (Exception ex) {
				
			}
		}
		
		/**
		 * A depth-first walk. Names starting with "." are skipped together with everything below
		 * them. Each other file is checked with FileUtils.searchInFile and, on a match, its
		 * absolute path is collected.
		 */
		void searchFile(File src) {
			if (mCanceled) return;
			
			if (src.getName().startsWith(".")) {
				return;
			}
			
			if (src.isDirectory()) {
				File[] dirFiles = src.listFiles();
				for (int i = 0; i < dirFiles.length; ++i) {
					searchFile(dirFiles[i]);
				}
			} else {
				if (FileUtils.searchInFile(src, mFilter)) {
					mFiles.add(src.getAbsolutePath());
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The search always starts at the notes root, not at mCurDir. Any exception stops
				// the walk and is kept in mErr for onPostExecute.
				File root = NotesTools.getNotesDir(NotesBrowserForm.this);
				searchFile(root);
			} catch (Exception e) {
				mErr = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				mWaitDlg.dismiss();
			} catch (Exception ex) {
				
			}

			// No matches, or a walk stopped by an error, both show "No files found". Only a
			// complete walk with at least one match opens the results form.
			if (mFiles.isEmpty()) {
				showErr(getString(R.string.Nofilesfound), mErr);
			} else if (mErr != null) {
				showErr(getString(R.string.Nofilesfound), mErr);
			} else {
				// The list is copied into a String[] because that is the type carried in
				// FOUND_FILES_TAG.
				String[] files = new String[mFiles.size()];
				for (int i = 0; i < files.length; ++i) {
					files[i] = mFiles.get(i);
				}
				
				Intent intent = new Intent(NotesBrowserForm.this, NotesSearchResutsForm.class);
				intent.putExtra(FOUND_FILES_TAG, files);
				startActivityForResult(intent, 1);
			}
		}
	}
	
	/**
	 * Reads a non-empty filter and starts a new SearchTask. An empty filter only shows an error.
	 */
	void showSearchDlg() {
		final View v = LayoutInflater.from(this).inflate(R.layout.search_note_dlg, null); 
		
		
		new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edtFilter = (EditText) v.findViewById(R.id.notes_filer);
				String filter = edtFilter.getText().toString();
				if (filter.length() == 0) {
					showErr(getString(R.string.Pleaseprovidefilter), null);
					return;
				}
				
				SearchTask task = new SearchTask(filter);
				task.execute();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setTitle(R.string.Search).setView(v).create().show();
	}
	
	/**
	 * Any exception while checking counts as "not synced", which leads callers to prompt for a
	 * server folder.
	 */
	boolean areNotesSynced() {
		try {
			return SyncManager.isSyncFolder(getSettings(), NotesTools.getNotesDir(this).getPath());
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Stores a server folder name in settings and then starts a sync. It does not set a folder ID.
	 */
	void showFolderNameDlg() {
		View v = getLayoutInflater().inflate(R.layout.notes_folder_name_dlg, null);
		
		AlertDialog.Builder b = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edtName = (EditText) v.findViewById(R.id.nameFld);
				String name = edtName.getText().toString();
				if(name.length() == 0) {
					showErr(getString(R.string.Pleaseprovidefoldername), null);
					return;
				}
				else {
					try {
						getSettings().setServerNotesFolderName(name);
						doSync();
					} catch (Exception e2) {
						showErr(getString(R.string.error_title), null);
					}
					return;
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		b.setTitle(R.string.ServerNotesFolder);
		b.setView(v);
		b.create().show();
	}
	
	/**
	 * Opens CloudsFileExplorer in folder-picking mode. The picked folder comes back in
	 * onActivityResult under REQUEST_SELECT_FOLDER.
	 */
	void selectRemoteFolder(){
		Intent intent = new Intent(this, CloudsFileExplorer.class);
		intent.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_SELECT_FOLDER);
		startActivityForResult(intent, REQUEST_SELECT_FOLDER);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if(request == REQUEST_SELECT_FOLDER) {
			if(result == RESULT_OK) {
				// The picker returns the folder's ID and name in the DIR_ID and DIR_NAME extras.
				// Both are saved before the sync, so doSync uses this ID rather than looking up
				// "My Memos".
				String dirID = data.getStringExtra("DIR_ID");
				String dirName = data.getStringExtra("DIR_NAME");
				getSettings().setServerNotesFolderID(dirID);
				getSettings().setServerNotesFolderName(dirName);
				
				doSync();
			}
		} else
			super.onActivityResult(request, result, data);
	}
	
	/**
	 * Asks the server for details of the notes folder, and the answer arrives in onTaskFinished
	 * with tag 1. When no ID is stored, setDefFolder first resolves and saves one and then calls
	 * this method again, and the second call takes the request path.
	 */
	void getFileInfo(){
		try {
			if (getSettings().getServerNotesFolderID() == null) {
				setDefFolder();
				return;
			}
			
			String url = ServerCalls.makeFileInfoReq(getSettings(), getSettings().getServerNotesFolderID());
			// task tag 1: file info request
			ServerCallTask task = new ServerCallTask(this, 1, null, url);
			task.execute();
		} catch (Exception ex) {
			showErr(getString(R.string.error_title), ex);
		}
	}
	
	@Override
	public void onTaskFinished(int taskTag, Object taskData, XmlPullParser parser, Exception err) {
		if (err != null) {
			showErr(getString(R.string.error_title), err);
			return;
		}
		
		if (taskTag == 1) {
			try {
				Intent intent = new Intent(this, FileInfoForm.class);
				// The parsed file details are turned into a String[] so they can travel as an
				// intent extra, together with the folder ID, to FileInfoForm.
				String[] fp =  FileProp.fromList(XmlPullParsing.getFileDetials(parser));
				intent.putExtra("FILE_EX_INFO_TAG", fp);
				intent.putExtra("FILE_EX_ID_TAG", getSettings().getServerNotesFolderID());
				startActivityForResult(intent, REQUEST_NONE);
			} catch(Exception ex) {
				showErr(getString(R.string.error_title), ex);
			}
		}
	}
	
	/**
	 * Like doSync, this looks up "My Memos" when no ID is stored, but it saves the result to
	 * settings and then goes back to getFileInfo on the UI thread.
	 */
	void setDefFolder() {
		showWait();
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					String syncFolderID = getSettings().getServerNotesFolderID();
					if (syncFolderID == null) {
						boolean isOrgUser = ServerCalls.isOrgUser(getSettings());
						syncFolderID = ServerCalls.getSyncFolderID(getSettings(), "My Memos", isOrgUser);						
					}
					
					getSettings().setServerNotesFolderID(syncFolderID);

					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							closeWaitDirect();
							getFileInfo();
						}
					});
				
				} catch (Exception ex) {
					showErrT(getString(R.string.error_title), ex);
				} 
			}
		});
		t.start();
	}
	
	@Override
	protected void showQuickAction(View v) {
		if (v == null) return;
		
		QuickAction quickAction;

		quickAction = new QuickAction(this);

		if (mSelected != null) {
			quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
			if (!mSelected.isDirectory()) {
				quickAction.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
		}
		
		quickAction.addActionItem(makeItem(MENU_ITEM_NEW_NOTE, R.string.NewNote, R.drawable.ic_menu_new_note));
		quickAction.addActionItem(makeItem(MENU_ITEM_SEARCH, R.string.search, R.drawable.ic_menu_search));
		if (NotesTools.isRoot(this, mCurDir)) {
			quickAction.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.Sync, R.drawable.ic_menu_sync));
		}
		
		if(getSettings().getServerNotesFolderID() != null) {
			quickAction.addActionItem(makeItem(MENU_ITEM_SRV_FOLDER, R.string.ServerDir, R.drawable.ic_menu_details));
			quickAction.addActionItem(makeItem(MENU_ITEM_CHANGE_SRV_FOLDER, R.string.ChangeServerDir, R.drawable.ic_menu_new_note_category));
		}
		
		quickAction.addActionItem(makeItem(MENU_ITEM_NEW_DIR, R.string.NewCategory, R.drawable.ic_menu_new_note_category));
		
		if (hasFeature(R.string.HasHelp)) {
			quickAction.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		}
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {				
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				switch (actionId) {
				case MENU_ITEM_HELP:
					showHelp();
					break;

				case MENU_ITEM_VIEW:
					// A selected directory is opened by navigating into it, and anything else goes
					// to the editor for editing.
					if (mSelected == null || !mSelected.isDirectory()) {
						Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesBrowserForm.this, NotesEditor.class);
						startActivityForResult(intent, 1);
					} else {
						mCurDir = mSelected;
						showCurDir();
					}
					break;
				case MENU_ITEM_CHANGE_SRV_FOLDER:
					// The stored ID is cleared before prompting. If the user picks "Not now", the
					// ID stays null, so the server-folder items disappear and onCreate prompts
					// again on the next launch.
					getSettings().setServerNotesFolderID(null);
					promptForFolder();
					break;
				case MENU_ITEM_SRV_FOLDER:
					getFileInfo();
					break;
				case MENU_ITEM_DELETE:
					if (mSelected != null) {
						showDeleteDlg(mSelected);
					}
					break;
				case MENU_ITEM_RENAME:
					if (mSelected != null) {
						showRenameDlg(mSelected);
					}
					break;
					
				case MENU_ITEM_NEW_NOTE:
						// With a directory selected, this item navigates into the directory rather
						// than creating a note. Otherwise a new note is started in mCurDir.
						if (mSelected == null || !mSelected.isDirectory()) {
							Intent intent = new Intent(Intent.ACTION_INSERT, Uri.fromFile(mCurDir), NotesBrowserForm.this, NotesEditor.class);
							startActivityForResult(intent, 1);
						} else {
							mCurDir = mSelected;
							showCurDir();
						}
					break;
				case MENU_ITEM_NEW_DIR:
					showNewCategoryDlg();
					break;
				case MENU_ITEM_SEARCH:
					showSearchDlg();
					break;
				case MENU_ITEM_SYNC:
					try {						
						// The same checks as the TAG_SYNC launch path apply: an already running
						// sync only produces a toast, and a folder that is not a sync folder leads
						// to the folder prompt before any sync starts.
						if (SyncManager.isLocked(NotesTools.getNotesDir(NotesBrowserForm.this).getPath())) {
							Toast.makeText(NotesBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
						}
						else {
							if(!areNotesSynced()) {
								promptForFolder();
							}
							else {
								doSync();
							}
						}
						
					} catch (Exception e1) {
						showErr(getString(R.string.error_title), e1);
					}
					break;
				case MENU_ITEM_MAIL:
					if (mSelected != null) {
						sendNoteAsMail();
					}
					break;
				}
			}
		});
		quickAction.show(v);
	}
	
	
	/**
	 * The long-press menu. onItemLongClick sets mSelected just before calling this, so only the
	 * actions for that entry (open, delete, rename, and mail for files) are added.
	 */
	protected void showNotesAction(View v) {
		if (v == null) return;
		
		QuickAction quickAction;

		quickAction = new QuickAction(this);

		if (mSelected != null) {
			quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
			if (!mSelected.isDirectory()) {
				quickAction.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {				
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				switch (actionId) {
				case MENU_ITEM_HELP:
					showHelp();
					break;

				case MENU_ITEM_VIEW:
					if (mSelected == null || !mSelected.isDirectory()) {
						Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesBrowserForm.this, NotesEditor.class);
						startActivityForResult(intent, 1);
					} else {
						mCurDir = mSelected;
						showCurDir();
					}
					break;
				case MENU_ITEM_SRV_FOLDER:
					getFileInfo();
					break;
				case MENU_ITEM_DELETE:
					if (mSelected != null) {
						showDeleteDlg(mSelected);
					}
					break;
				case MENU_ITEM_RENAME:
					if (mSelected != null) {
						showRenameDlg(mSelected);
					}
					break;
					
				case MENU_ITEM_NEW_NOTE:
						if (mSelected == null || !mSelected.isDirectory()) {
							Intent intent = new Intent(Intent.ACTION_INSERT, Uri.fromFile(mCurDir), NotesBrowserForm.this, NotesEditor.class);
							startActivityForResult(intent, 1);
						} else {
							mCurDir = mSelected;
							showCurDir();
						}
					break;
				case MENU_ITEM_NEW_DIR:
					showNewCategoryDlg();
					break;
				case MENU_ITEM_SEARCH:
					showSearchDlg();
					break;
				case MENU_ITEM_SYNC:
					try {
						if (SyncManager.isLocked(NotesTools.getNotesDir(NotesBrowserForm.this).getPath())) {
							Toast.makeText(NotesBrowserForm.this, getString(R.string.Folderissyncednow), Toast.LENGTH_SHORT).show();
						}
						else {
							if(!areNotesSynced()) {
								promptForFolder();
							}
							else {
								doSync();
							}
						}
						
					} catch (Exception e1) {
						showErr(getString(R.string.error_title), e1);
					}
					break;
				case MENU_ITEM_MAIL:
					if (mSelected != null) {
						sendNoteAsMail();
					}
					break;
				}
			}
		});
		quickAction.show(v);
	}

	/**
	 * OK opens the remote folder picker. "Not now" leaves the settings as they are.
	 */
	void promptForFolder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.ChooseFolder);
		builder.setMessage(R.string.SelectServerFolder); 
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectRemoteFolder();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.Notnow, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
					
			}
		}).create().show();	
	}

	/**
	 * Tells every WidgetProvider instance that its list data changed, then broadcasts
	 * ACTION_APPWIDGET_UPDATE with the same IDs. With no widgets placed, the loop does nothing but
	 * the broadcast is still sent.
	 */
	void updateWidget() {
		Intent intent = new Intent(this, WidgetProvider.class);
	    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	    for(int id : ids){
	    	AppWidgetManager.getInstance(getApplication()).notifyAppWidgetViewDataChanged(id, R.id.listViewWidget);
	    }
	    sendBroadcast(intent);
	}
}
