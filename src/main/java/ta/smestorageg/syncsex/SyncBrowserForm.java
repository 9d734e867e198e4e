/*
 * Lists the folder pairs kept in sync under the settings' base folder path and lets the user view,
 * sync, remove or add them through popup action menus. Adding a pair takes two steps: a directory
 * picker returns a local folder under ADD_DIR_REQ, which is checked against existing pairs, then a
 * cloud folder explorer returns a remote folder id, and addFolder registers the pair. mFolders and
 * mSelected are shared by every handler: getDirs reloads mFolders and clears mSelected, and each
 * menu action reads them. Syncing and adding run on worker threads and post back through mHandler
 * to reload the list.
 */
package ta.smestorageg.syncsex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncTask;
import ta.smestorageg.utils.UiUtils;

/**
 * Activity showing the synced folder list, taking the list's click, long-click and selection
 * events, and building the popup menus that act on the chosen pair.
 */
public class SyncBrowserForm extends BaseActivity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Action ids given to QuickAction items and matched again in the click switches of both
	 * popups.
	 */
	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_ADD = 2;
	static final int MENU_ITEM_REMOVE = 3;
	static final int MENU_ITEM_SYNC = 4;
	static final int MENU_ITEM_SYNC_ALL = 5;
	static final int MENU_ITEM_SYNC_BG = 6;
	static final int MENU_ITEM_SYNC_SCHED = 7;
	static final int MENU_ITEM_CLEAR_LOCKS = 8;
	static final int MENU_ITEM_DEL_ON_SYNC = 9;
	static final int MENU_ITEM_NO_DEL_ON_SYNC = 10;
	static final int MENU_ITEM_EXTRA_HELP = 11;

	ListView mList;
	SyncFolderAdapter mAdapter;
	/**
	 * Pairs loaded by getDirs, in list order, so a list position indexes straight into this array.
	 */
	SyncFolderData[] mFolders;
	/**
	 * Pair that the folder actions work on; null when nothing is chosen or right after a reload.
	 */
	SyncFolderData mSelected;
	/**
	 * Local folder from the first step of adding a pair, held until the remote folder comes back.
	 */
	File mLocalSelected;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list is not filled here; onResume calls getDirs, which loads the pairs and sets the
		// adapter.
		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);

		// A pair's local folder chosen before the activity was recreated still waits for its
		// remote folder.
		if(savedInstanceState != null && savedInstanceState.getString("LOCAL_SELECTED") != null) {
			mLocalSelected = new File(savedInstanceState.getString("LOCAL_SELECTED"));
		}
		
		setTitleString(getString(R.string.SyncFolders));
		// A failure to set up the action bar is swallowed so the activity still opens.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}catch(Exception err) {
			
		}
		
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.sync_browser_form;
	}
	
	/**
	 * Builds one list item per pair, labelled with the last path component, e.g. local path
	 * /sdcard/Photos gives "Photos". The pair itself is attached as mObject so the adapter can
	 * show its sync status. Needs mFolders to be non-null.
	 */
	ListItem [] getItems() {		

		ListItem[] res = new ListItem[mFolders.length];

		for(int i=0;i<mFolders.length;i++) {
			String name = new File(mFolders[i].mLocalPath).getName();
			res[i] = new ListItem(name, null, R.drawable.ic_list_folder);
			
			res[i].mObject = mFolders[i];
			
		}

		
		return res;
	} 
	/**
	 * Reloads the pairs, rebuilds the adapter and refreshes the next-sync text. Any exception is
	 * shown as a stack trace, and the toast is shown only when the whole reload succeeded.
	 */
	void getDirs(final String toastMsg) {
		
		try{
			
			mFolders = SyncManager.getSyncedFolders(getSettings().getBaseFolderPath());
			mAdapter = new SyncFolderAdapter(getItems());

			
			mList.setAdapter(mAdapter);

			mList.setOnItemClickListener(this);
			mList.setOnItemLongClickListener(this);					
			mList.setOnItemSelectedListener(this);
			// Positions may now point at other pairs, so the old selection is dropped.
			mSelected = null;
	
			TextView text = (TextView)findViewById(R.id.nextSyncInfo);
			text.setText(getSettings().getSyncInfoText());
			
			if(toastMsg != null) {
				Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
			}
		} catch(Exception err) {
			showDetailedError(err);
		}
		
	}
	
	/**
	 * A position outside mFolders, or a null mFolders, throws and is caught, leaving mSelected
	 * null so only actions that need no folder are offered.
	 */
	void setSelected(int position) {
		
		
		try {
			
			mSelected = mFolders[position];
		}catch(Exception err) {
			
			mSelected = null;
			
		}
		
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		
		setSelected(position);
		
		showDirAction(view);
		
		return true;
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		setSelected(position);
		
		showDirAction(view);
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
		
	}


	/**
	 * The first tap on a row only selects it; a second tap on the same pair, matched by local
	 * path, opens that folder in the local file browser.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Kept before setSelected overwrites mSelected, so the two taps can be compared.
		SyncFolderData lastSelected = mSelected;
		
		view.setSelected(true);		
		
		setSelected(position);

		
		if(lastSelected == null || mSelected == null)
			return;
		
		if(lastSelected.mLocalPath.equals(mSelected.mLocalPath)) {
			
			//already selected
			
			showInFileBrowser(mSelected);
			
		}
	
		
	}
	
    
    
    /**
     * Request code for the directory picker result that begins adding a pair.
     */
    static final int ADD_DIR_REQ = 128;

	/**
	 * Saves the first step's folder, which the restore in onCreate reads back; without it
	 * addFolder would get a null local folder after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mLocalSelected != null) {
			outState.putString("LOCAL_SELECTED", mLocalSelected.getPath());
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		
		// The local folder picked in step one arrives here; a folder already in the list stops the
		// flow with a toast, otherwise step two is offered.
		if (requestCode == ADD_DIR_REQ) {
			
			mJustStarted.set(true);

			if (resultCode == Activity.RESULT_OK) {
				try {

					mLocalSelected = FileUtils.fileFromUri(data.getData());
					
					String local = mLocalSelected.getPath();
					
					if(mFolders != null) {
						for(int i=0;i<mFolders.length;i++) {
							// Pairs match only by exact local path string.
							if(local.equals(mFolders[i].mLocalPath)){
								Toast.makeText(SyncBrowserForm.this, R.string.Folderisalreadyinsync, Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
					
					
								
					showNext(2);
								
								
				} catch (Exception err) {
					showErr(getString(R.string.error_title),
							err);
				}

			}			
		}else if(requestCode == NotesBrowserForm.REQUEST_SELECT_FOLDER) {
			
			// The remote folder id from the cloud explorer is paired with the local folder kept
			// from step one.
			if (resultCode == Activity.RESULT_OK) {
				
				String dirid = data.getStringExtra("DIR_ID");
				data.getStringExtra("DIR_NAME");
				
				addFolder(mLocalSelected, dirid);
				
			}
			
		}
		
		else {
			// Other request codes are left to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	/**
	 * With inBg set, shows a toast and the worker thread only hands a SyncTask for the folder to
	 * NetworkService, with no list reload afterwards. Otherwise a wait dialog stays up while
	 * SyncManager syncs on the worker thread, then the list is reloaded and the dialog closed on
	 * the UI thread.
	 */
	void doSync(final SyncFolderData folder,final boolean forced, final boolean inBg) {
		

		if(inBg) {
			
			Toast.makeText(this, R.string.Syncstarting, Toast.LENGTH_SHORT).show();
			
		}else {
			showWait();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					if(inBg) {
					
						Intent i = new Intent(SyncBrowserForm.this, NetworkService.class);
						NetworkTask.toIntentData(i, new SyncTask(folder));
						startService(i);
						return;
					}
					
					SyncManager.syncFolders(getSettings(), folder,SyncBrowserForm.this);
					
					
					
					mHandler.post(new Runnable() {
						public void run() {

							getDirs(null);
							closeWaitDirect();
						}
					});

					
				} catch (Exception err) {
					
                    showErrT(getString(R.string.error_title),err);
					
				}
			}
		}).start();
	}
	/**
	 * Runs on a worker thread behind a wait dialog. The server first returns an id for the pair,
	 * built from the local folder's name and the remote folder id, and only then is the pair
	 * stored locally under that id.
	 */
	void addFolder(final File local, final String dirid) {
		
		showWait();
		new Thread(new Runnable() {
			public void run() {
				try {
					ServerCalls.isOrgUser(getSettings());
					
					String id = ServerCalls.getSyncFolderID(getSettings(), local.getName(), dirid);
					
					
					SyncManager.addFolderForSync(getSettings().getBaseFolderPath(),local.getPath(), id);
					
					
					// A failed audit log call is ignored, so it neither reports an error nor
					// affects the pair just stored.
					try {
						ServerCalls.sendAuditLogAddForSyn(getSettings(), id);
					} catch (Exception err2) {
					}
					
					mHandler.post(new Runnable() {
						public void run() {

							getDirs(getString(R.string.SyncPairSet));
							closeWaitDirect();
						}
					});

				} catch (Exception err) {
					
                    showErrT(getString(R.string.error_title),err);
					
				}
			}
		}).start();
	}
	
	
	/**
	 * Asks for confirmation first; the pair is removed and the list reloaded only on OK, while
	 * cancel does nothing.
	 */
	void doRemove(final SyncFolderData folder) {
		
		
		final String local = folder.mLocalPath;
		
		
		  new AlertDialog.Builder(SyncBrowserForm.this)
		  .setTitle(R.string.Pleaseconfirm)
         .setMessage(getString(R.string.sync_remove2) + " " + local + " " + getString(R.string.fromsyncfolders))
          .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface dialog, int which) {
          		try {
          			SyncManager.removeFolderForSync(getSettings().getBaseFolderPath(),folder);					
					getDirs(null);					
          		} catch (Exception err) {
          			showErr(getString(R.string.error_title), err);
          		}
          	}})
          .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}})
          .create()
          .show();
	
		
	}
	
	/**
	 * Dialog positions follow the order of the sync_schedule_actions array and map to setAlarm
	 * arguments 0, -1, 2, 12 and 24. getDirs runs afterwards to refresh the next-sync text.
	 */
	void setSycnShedule() {
		
		new AlertDialog.Builder(SyncBrowserForm.this)
		.setTitle(R.string.Autosyncfolders)
		.setItems(R.array.sync_schedule_actions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					switch (which) {
					
					case 0:
						
					
						UiUtils.setAlarm(SyncBrowserForm.this, 0);
						break;

					case 1:
						
						  UiUtils.setAlarm(SyncBrowserForm.this, -1 );
						  break;
					case 2:
						
						  UiUtils.setAlarm(SyncBrowserForm.this, 2 );						  
						
			
						break;
					case 3:
						
					
						 UiUtils.setAlarm(SyncBrowserForm.this, 12 );
						
						break;
					case 4:
						
					
						 UiUtils.setAlarm(SyncBrowserForm.this, 24 );
						
						break;
					
					}
					getDirs(null);
				}catch(Exception err) {
					
					showErr(getString(R.string.error_title), err);
					
				}
				
			}
			}).create().show();
		
	}

	/**
	 * Reloads on every return to the activity so results of syncs, removals and additions show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		getDirs(null);

		
		// The empty-list hint appears only when the pairs were loaded and there are none; a null
		// mFolders shows nothing.
		if(mFolders != null && mFolders.length == 0) {
			Toast.makeText(this, R.string.Nofoldersundersync, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	void showExtraHelp() {
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.SyncHelp)
		.setMessage(R.string.SyncHelpMsg)
		  .setNegativeButton(R.string.ui_ok,new DialogInterface.OnClickListener() {
	          	public void onClick(DialogInterface dialog, int which) {
	          		              		
	          	}})
		.create().show();
	}

	
	void showInFileBrowser(SyncFolderData folder) {		
			Intent i = new Intent(this, LocalFileBrowser.class);
			i.putExtra("START_DIR_TAG", folder.mLocalPath);
			startActivityForResult(i, REQUEST_NONE);

	}
	/**
	 * Each stack frame goes on its own line as class, method, file and line number joined with no
	 * separators; the whole text is passed as the first argument with no exception.
	 */
	void showDetailedError(Exception err) {
		

		StringBuilder stackText = new StringBuilder();
		
	
		StackTraceElement [] list = err.getStackTrace();
		if(list != null){
		for(int i=0;i<list.length;i++) {
			stackText.append("\n");
			stackText.append(list[i].getClassName());
			stackText.append(list[i].getMethodName());
			stackText.append(list[i].getFileName());
			stackText.append(list[i].getLineNumber());
		}
		}
		showErrT(stackText.toString(), null);
		
		
	}
    /**
     * Full menu: the four folder actions only while a pair is chosen, then add, schedule, the
     * delete-on-sync toggle, sync help, clear locks and, when the feature is on, general help. Add
     * here goes through the explaining dialog of showNext(1).
     */
    @Override
	protected void showQuickAction(View view) {
		
		if(view == null)return;
		
		QuickAction popup = new QuickAction(this);
		

		if(mSelected != null) {
			
			popup.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			popup.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync));
			popup.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			popup.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));		
		}
		popup.addActionItem(makeItem(MENU_ITEM_ADD, R.string.AddFolder, R.drawable.ic_menu_add_to_sync));
		popup.addActionItem(makeItem(MENU_ITEM_SYNC_SCHED, R.string.AutoSync, R.drawable.ic_menu_auto_sync));
		
		// Only the option that switches to the other delete-on-sync mode is offered.
		if(getSettings().doDelOnSync()) {
			popup.addActionItem(makeItem(MENU_ITEM_NO_DEL_ON_SYNC, R.string.SetSafeSync, R.drawable.ic_menu_set_safe_sync));
		}else {
			popup.addActionItem(makeItem(MENU_ITEM_DEL_ON_SYNC, R.string.SetFullSync, R.drawable.ic_menu_set_full_sync));
		}
		popup.addActionItem(makeItem(MENU_ITEM_EXTRA_HELP, R.string.SyncHelp, R.drawable.ic_menu_sync_help));
		popup.addActionItem(makeItem(MENU_ITEM_CLEAR_LOCKS, R.string.ClearSyncLocks, R.drawable.ic_menu_clear_sync_locks));
		if(hasFeature(R.string.HasHelp)) {
		    popup.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		}

		popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch(actionId) {

				case MENU_ITEM_VIEW:
					
					Intent i = new Intent(SyncBrowserForm.this, SyncFolderViewer.class);
					i.setData(Uri.fromFile(new File(mSelected.mLocalPath)));
					startActivityForResult(i, REQUEST_NONE);
	
					
					
					break;
				case MENU_ITEM_ADD:
			
					showNext(1);
	
					break;
				case MENU_ITEM_REMOVE:
					if(mSelected != null)
						doRemove(mSelected);
					break;
				case MENU_ITEM_SYNC:
					if(mSelected != null) {		
						// A locked folder is already being synced, so a second sync is refused
						// with a toast.
						if(SyncManager.isLocked(mSelected.mLocalPath)) {
							Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							return;
						}
						
						doSync(mSelected, true, false);
					}
					break;	
				case MENU_ITEM_SYNC_ALL:
					for(int j=0;j<mFolders.length; j++) 
						doSync(mFolders[j],j==mFolders.length-1, false);
					break;	

				case MENU_ITEM_SYNC_BG:
					if(mSelected != null) {					
						if(SyncManager.isLocked(mSelected.mLocalPath)) {
							Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							return;
						}
						
						doSync(mSelected, true, true);
					}
					break;	
				case MENU_ITEM_SYNC_SCHED:
					setSycnShedule();
					break;
					
				case MENU_ITEM_CLEAR_LOCKS:
					try {
					   SyncManager.clearLocks(SyncBrowserForm.this,getSettings().getBaseFolderPath());
					} catch (Exception err) {
						showErr(getString(R.string.error_title), err);
	
					}
					break;
					
				case MENU_ITEM_DEL_ON_SYNC:
					
					getSettings().setDoDelOnSync(true);
					break;

				case MENU_ITEM_NO_DEL_ON_SYNC:
					
					getSettings().setDoDelOnSync(false);
					break;
					
				case MENU_ITEM_EXTRA_HELP:
					
					showExtraHelp();
					break;
					
				case MENU_ITEM_HELP:

					showHelp();

					break;
				}
			}
		});

		popup.show(view);
		
	}

    
    /**
     * Popup for a long-pressed or selected row, holding only the four folder actions; with no pair
     * chosen it has no items. Its add case opens the directory picker directly, without the
     * explaining dialog.
     */
    protected void showDirAction(View view) {
		
		if(view == null)return;
		
		QuickAction popup = new QuickAction(this);
		
		if(mSelected != null) {
			
			popup.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			popup.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync));
			popup.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			popup.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));		
		}
	
		popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch(actionId) {

				case MENU_ITEM_VIEW:
					
					Intent i = new Intent(SyncBrowserForm.this, SyncFolderViewer.class);
					i.setData(Uri.fromFile(new File(mSelected.mLocalPath)));
					startActivityForResult(i, REQUEST_NONE);
	
					
					
					break;
				case MENU_ITEM_ADD:
			
					Intent addDir = new Intent(SyncBrowserForm.this, DirPickerForm.class);
					SyncBrowserForm.this.startActivityForResult(addDir, ADD_DIR_REQ);
				
	
					break;
				case MENU_ITEM_REMOVE:
					if(mSelected != null)
						doRemove(mSelected);
					break;
				case MENU_ITEM_SYNC:
					if(mSelected != null) {		
						if(SyncManager.isLocked(mSelected.mLocalPath)) {
							Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							return;
						}
						
						doSync(mSelected, true, false);
					}
					break;	
				case MENU_ITEM_SYNC_ALL:
					for(int j=0;j<mFolders.length; j++) 
						doSync(mFolders[j],j==mFolders.length-1, false);
					break;	

				case MENU_ITEM_SYNC_BG:
					if(mSelected != null) {					
						if(SyncManager.isLocked(mSelected.mLocalPath)) {
							Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							return;
						}
						
						doSync(mSelected, true, true);
					}
					break;	
				case MENU_ITEM_SYNC_SCHED:
					setSycnShedule();
					break;
					
				case MENU_ITEM_CLEAR_LOCKS:
					try {
					   SyncManager.clearLocks(SyncBrowserForm.this,getSettings().getBaseFolderPath());
					} catch (Exception err) {
						showErr(getString(R.string.error_title), err);
	
					}
					break;
					
				case MENU_ITEM_DEL_ON_SYNC:
					
					getSettings().setDoDelOnSync(true);
					break;

				case MENU_ITEM_NO_DEL_ON_SYNC:
					
					getSettings().setDoDelOnSync(false);
					break;
					
				case MENU_ITEM_EXTRA_HELP:
					
					showExtraHelp();
					break;
					
				case MENU_ITEM_HELP:

					showHelp();

					break;
				}
			}
		});

		popup.show(view);
		
	}

	
	
	
	/**
	 * The explorer gets the request code as REQUEST_TAG and its result comes back to
	 * onActivityResult under that same code.
	 */
	void selectRemoteFolder() {
		
		Intent i = new Intent(this, CloudsFileExplorer.class);
		i.putExtra(CloudsFileExplorer.REQUEST_TAG, NotesBrowserForm.REQUEST_SELECT_FOLDER);
		startActivityForResult(i, NotesBrowserForm.REQUEST_SELECT_FOLDER);
		
	}
	/**
	 * Step 1 explains and then opens the directory picker; any other step explains and then opens
	 * the remote folder chooser. Cancel ends the flow without clearing mLocalSelected.
	 */
	void showNext(final int step) {
		  

          String msg = getString(R.string.Nextselectthephonefoldertosync);
               
          if(step != 1){
        	  msg = getString(R.string.Next2);
          }
          
          
          new AlertDialog.Builder(this)
          .setTitle(R.string.NewFolderToSync)
          .setMessage(msg)
          .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface dialog, int which) {
          		try {
          			if(step == 1) {
          			    Intent addDir = new Intent(SyncBrowserForm.this, DirPickerForm.class);
          			    SyncBrowserForm.this.startActivityForResult(addDir, ADD_DIR_REQ);
          			}else {

          				
          				selectRemoteFolder();
          			}
          		} catch (Exception err) {
          			showErr(getString(R.string.error_title), err);
          		}
          	}})
          .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}})
          .create()
          .show();
      
	}
	
	/**
	 * Row adapter showing each pair's icon, name and sync status, read from the SyncFolderData
	 * kept in each item's mObject.
	 */
	class SyncFolderAdapter extends BaseListAdapter {

		public SyncFolderAdapter(ListItem[] items) {
			super(SyncBrowserForm.this, items);
			
		}
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			
			View row = convertView;
			// Reuses a recycled row when the list gives one and inflates a new row only otherwise.
			if(row == null) {
									
				row = mInflater.inflate(R.layout.sync_folder_list_item,
						parent, false);
				
			}

			// An icon id of -1 means no resource, so the drawable is used instead; items from
			// getItems always carry a resource id.
			if(mItems[position].mIconID != -1) {
				
				((ImageView)row.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
	
				
			}else if(mItems[position].mIcon != null) {
				
				((ImageView)row.findViewById(R.id.icon)).setImageDrawable(mItems[position].mIcon);
				
				
			}
			
			
			((TextView)row.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);
			
			SyncFolderData fd = (SyncFolderData)mItems[position].mObject;
			

			
			// Status order: an active lock wins, then a zero last-sync time means never synced,
			// else the time is shown with a failed or a last-synced label. A locked folder shows
			// in progress even if its previous sync failed.
			if(SyncManager.isLocked(fd.mLocalPath)) {
				((TextView)row.findViewById(R.id.status_txt)).setText(R.string.syncinprogress);						
			}else if(fd.mLastSyncDTS == 0) {
				((TextView)row.findViewById(R.id.status_txt)).setText(R.string.neversynced);
			}else {
				// The stored time is read as milliseconds since the epoch and formatted as a short
				// date and time.
				String dateTxt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(fd.mLastSyncDTS));				
				
				if(fd.mLastSyncRes == SyncFolderData.LAST_SYNC_ERROR) {
					((TextView)row.findViewById(R.id.status_txt)).setText(dateTxt +" "+getString(R.string.pst_failed));
					
				}else {
					((TextView)row.findViewById(R.id.status_txt)).setText(getString(R.string.lastsyncon) + " "+dateTxt);
					
				}				
				
			}
			
			
				return row;
		}
		

	}
}
