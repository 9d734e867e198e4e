/*
 * Acts as the app's home screen, which in onCreate either routes a launch to another screen or
 * builds the feature list. The extras and action of the launching intent are checked in a fixed
 * order, and the first match wins: add a provider, run a full sync, open a network-activity
 * result, open a sharing or sync screen, open notes, handle a send or pick request, or edit text.
 * Only when none match does it start any startup syncs and keep the list showing. List taps are
 * dispatched by each item's icon ID, and quick-action menu taps by action ID. Server calls for the
 * provider wizard and the filebox run on worker threads and post their UI work back through
 * mHandler.
 */
package ta.smestorageg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import org.swiftp.ServerControlActivity;
import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;

/************************************************************************************************
 * Main form
 ***********************************************************************************************/
public class MainActivity extends BaseActivity implements  AdapterView.OnItemClickListener{


	/************************************************************************************************
	 * Fields
	 ***********************************************************************************************/
	static final int MENU_ITEM_ADVANCED_MODE    		        = 13;
	/**
	 * Action ID for the Settings entry; its value must differ from every other quick-action ID
	 * handled in the menu switch.
	 */
	static final int MENU_ITEM_SETTINGS    		        		= 28;
	/**
	 * Replaced, not updated, whenever the simple/advanced mode is switched, because the item set
	 * comes from getItems().
	 */
	BaseListAdapter mAdapter;
	ListView mList;

	/************************************************************************************************
	 * Public fields
	 ***********************************************************************************************/
	public static final String FORCE_ADD_PROVIDER               = "ADD_PROV";
	/**
	 * Boolean extra names read in onCreate; the launcher of this activity sets one to true to pick
	 * the startup path.
	 */
	public static final String FORCE_FULL_SYNC                  = "DO_FULL_SYNC";
	/**
	 * A child form that returns this result code makes this form finish too (see
	 * onActivityResult).
	 */
	public static final int RESULT_CODE_EXIT                    = 120;


	/************************************************************************************************
	 * In offline mode
	 ***********************************************************************************************/
	boolean mOffline;


	/************************************************************************************************
	 * Screen listener
	 ***********************************************************************************************/
	BroadcastReceiver mReceiver = null;


	/************************************************************************************************
	 * On Create Form method
	 ***********************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {

		/*************************************************
		 * Init form
		 *************************************************/
		super.onCreate(savedInstanceState);
		// Read before the list is built, because getItems() and the quick-action menu both branch
		// on mOffline.
		mOffline = getIntent().getBooleanExtra("OFF_LINE",false);

		/*************************************************
		 * Init list
		 *************************************************/
		mList = (ListView) findViewById(R.id.listView);
		// The two false flags are passed as they stand; the items come from getItems(), so the
		// list depends on the offline flag and the simple mode setting at this moment.
		mAdapter = new BaseListAdapter(this, getItems(), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		/*************************************************
		 * Init lock screen receiver
		 *************************************************/
		final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// A fresh instance always has a null receiver here. doFinish() or onDestroy() unregisters it
		// and sets it back to null, so it is never unregistered twice.
		if(mReceiver==null)mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, theFilter);

		/*************************************************
		 * add first provider
		 *************************************************/
		if(getIntent().getBooleanExtra(FORCE_ADD_PROVIDER,false)){
			// Only a dialog is shown here, and the form stays open with its list; the sync info
			// refresh at the end of onCreate still runs.
			addProvider();
		}else
		
		
		/*************************************************
		 * add do Full Sync
		 *************************************************/
		if(getIntent().getBooleanExtra(FORCE_FULL_SYNC,false)){
			// start full sync
			Intent intent = new Intent(this,NetworkService.class);
			// The sync task is packed into the intent, so NetworkService receives the work to run
			// from the intent itself.
			NetworkTask.toIntentData(intent, new SyncAllTask());
			// After the service starts, the form finishes, so this launch path never leaves the
			// menu visible.
			startService(intent);

			// refresh info string
			UiUtils.showSyncInfo(this);

			// finish form
			doFinish();

		}else

		/*************************************************
		 * starting from NetActivtiesForm
		 *************************************************/
		if(getIntent().getBooleanExtra(NetActivtiesForm.class.getSimpleName(),false)){
			// A missing task type gives -1, which falls into the default branch.
			int taskType = getIntent().getIntExtra("TAG_TASK_TYPE",-1);

			switch(taskType){
			// open the downloaded file in its default app
			case 1:
				// A null path returns without doing anything, and, like every branch of this
				// switch, it skips the final sync info refresh.
				String file = getIntent().getStringExtra("TAG_FILE_DATA");
				if(file!=null){
					try{
						Intent it = Utils.getDefaultApp(this, new File(file));
						// The default app is started in its own task, separate from this form.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					}catch(Exception ex){
						// Any failure, whether in resolving the app or in starting it, ends up in
						// this plain dialog instead of propagating out of onCreate.
						AlertDialog dlg = new AlertDialog.Builder(this).create();
						dlg.setMessage("Cannot open the file");
						dlg.show();
					}
				}
				return;


			// open the cloud folder
			case 2:
			case 6:
				// For task types 2 and 6, TAG_FILE_DATA holds a cloud folder ID, not a local path
				// as in case 1.
				String dirID = getIntent().getStringExtra("TAG_FILE_DATA");
				Intent it = new Intent(this,CloudsFileExplorer.class);
				it.putExtra("DIR_ID", dirID);
				// Request code REQUEST_NONE is shared with the shared-files and file-box screens.
				// onActivityResult does not branch on it.
				startActivityForResult(it, REQUEST_NONE);
				return;

			// Any other task type, including the -1 default, opens the network activities list and
			// refreshes the sync info itself, since it returns early.
			default:
				showForm(NetActivtiesForm.class);
				UiUtils.showSyncInfo(this);
				return;
			}

		}else

		/*************************************************
		 * starting from ftp/http server
		 *************************************************/
		if(getIntent().getBooleanExtra(ServerControlActivity.class.getSimpleName(),false)){
			// Each of these extras only opens its screen on top; the main list stays underneath
			// and the final showSyncInfo still runs.
			showForm(ServerControlActivity.class);


		}else 

		if(getIntent().getBooleanExtra(HttpSettingsForm.class.getSimpleName(),false)){
			showForm(HttpSettingsForm.class);

		}else

		if(getIntent().getBooleanExtra(SyncBrowserForm.class.getSimpleName(),false)){
			showForm(SyncBrowserForm.class);
		}else

		if(getIntent().getBooleanExtra("TAG_FROM_NOTE_WIDGET",false)){
			showFormEx(NotesBrowserForm.class,getIntent());
		}else


		if(Intent.ACTION_SEND.equals(getIntent().getAction())
				|| Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())){ 
			// The original send or pick intent is handed on unchanged; its result returns to
			// onActivityResult, which forwards it to the caller.
			showFormEx(CloudsFileExplorer.class,getIntent());


		}else if(isForTextEdit()){

			// The editor is started by explicit class but with ACTION_EDIT and the incoming data
			// URI, using request code 0; a failure is reported in an error dialog.
			try{
				getIntent().getData();
				startActivityForResult(new Intent(Intent.ACTION_EDIT,
						getIntent().getData(), this, NotesEditor.class),0);
			}catch(Exception ex){
				showErr(getString(R.string.error_title), ex);
			}

		}else{


			/*************************************************
			 * Start auto-sync task
			 *************************************************/
			if(!mOffline){
				// Both background jobs are independent and only start online; offline mode skips
				// them entirely.
				if(getSettings().hasStartupSync()){
					startFullSync();	
				}
				if(getSettings().isPicUploadEnabled()){
					doPicSync();
				}
			}

			/*************************************************
			 show strait cloud drive for users only
			 *************************************************/
			if(hasFeature(R.string.HasUserOnly)&&!mOffline){
				CloudsFileExplorer.mHasUserInfoSOLR = null;  //  do not use solr if it has not proper info
				// Online with HasUserOnly, the cloud file explorer is opened straight away on top
				// of the list.
				showForm(CloudsFileExplorer.class);
			}
		}


		// this will show the sync info if it exist
		UiUtils.showSyncInfo(this);
	}




	/************************************************************************************************
	 * Get layout XML
	 ***********************************************************************************************/
	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}




	/************************************************************************************************
	 * Build list of items on main-form
	 ***********************************************************************************************/
	ListItem[] getItems(){

		// Items are added in display order; onItemClick does not rely on this order, only on each
		// icon being unique.
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		if(mOffline){
			items.add(new ListItem(getString(R.string.local_files),R.drawable.ic_list_local_files));
			if(hasFeature(R.string.HasMySyncs))	items.add(new ListItem(getString(R.string.sync),R.drawable.ic_list_sync));
			if(hasFeature(R.string.HasCloudNotes))items.add(new ListItem(getString(R.string.notes),R.drawable.ic_list_notes));
			
		}else{
			// Writes simple mode into the settings when advanced mode isn't offered, so later
			// isSimpleModeOn() checks and the menu agree.
			if(!hasFeature(R.string.HasAdvancedMode)){
				getSettings().setSimpleMode(true);
			}
			
			// Online with every feature flag on, advanced mode yields 11 items (2 + 5 + 3 + 1) and
			// simple mode yields 5; offline yields at most 3.
			items.add(new ListItem(getString(R.string.cloud_files),R.drawable.ic_list_cloud_files));
			items.add(new ListItem(getString(R.string.local_files),R.drawable.ic_list_local_files));

			if(!getSettings().isSimpleModeOn()){
				items.add(new ListItem(getString(R.string.groups),R.drawable.ic_list_groups));
				items.add(new ListItem(getString(R.string.favourite),R.drawable.ic_list_favorites));
				items.add(new ListItem(getString(R.string.my_share),R.drawable.ic_list_my_share));
				items.add(new ListItem(getString(R.string.files_i_share),R.drawable.ic_list_share));
				items.add(new ListItem(getString(R.string.bg_tasks),R.drawable.ic_list_tasks));
				
				if(hasFeature(R.string.HasCloudProviders))items.add(new ListItem(getString(R.string.providers),R.drawable.ic_list_providers));
				if(hasFeature(R.string.HasMySyncs))	items.add(new ListItem(getString(R.string.sync),R.drawable.ic_list_sync));
				if(hasFeature(R.string.HasCloudNotes))items.add(new ListItem(getString(R.string.notes),R.drawable.ic_list_notes));
				
				items.add(new ListItem(getString(R.string.clipboard),R.drawable.ic_list_clipboard));
			}else{
				if(hasFeature(R.string.HasMySyncs))	items.add(new ListItem(getString(R.string.sync),R.drawable.ic_list_sync));
				
				if(hasFeature(R.string.HasCloudNotes))items.add(new ListItem(getString(R.string.notes),R.drawable.ic_list_notes));
				
				if(hasFeature(R.string.HasCloudProviders))items.add(new ListItem(getString(R.string.providers),R.drawable.ic_list_providers));
			}
		}

		// The list is copied into an array of exactly its size because the adapter takes a
		// ListItem array.
		ListItem[] its = new ListItem[items.size()];
		for(int i=0;i<its.length;i++)its[i] = items.get(i);

		return its;
	}





	/************************************************************************************************
	 * Main On Item Click method
	 ***********************************************************************************************/
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The folder cache is cleared on every tap, even for screens that only show local content.
		FoldersCache.clearCache(this);
		// Dispatch is by icon resource rather than position, so the same code works for the
		// online, offline, simple and advanced lists.
		int iconID = ((ListItem)mAdapter.getItem(position)).mIconID;

		if(iconID==R.drawable.ic_list_cloud_files){
			CloudsFileExplorer.mHasUserInfoSOLR = null;  //  do not use solr if it has not proper info
			showForm(CloudsFileExplorer.class);

		}else if(iconID==R.drawable.ic_list_local_files){
			showForm(LocalFileBrowser.class);

		}else if(iconID==R.drawable.ic_list_groups){
			showForm(GroupsForm.class);

		}else if(iconID==R.drawable.ic_list_favorites){
			showForm(FavoritesForm.class);

		}else if(iconID==R.drawable.ic_list_my_share){
			showSharedFiles(false);

		}else if(iconID==R.drawable.ic_list_share){
			showSharedFiles(true);

		}else if(iconID==R.drawable.ic_list_tasks){
			showForm(BgTasksForm.class);

		}else if(iconID==R.drawable.ic_list_providers){
			// Uses request code 5, the same code used when the add-provider wizard is started.
			startActivityForResult(new Intent(this, ProvidersForm.class), 5);


		}else if(iconID==R.drawable.ic_list_sync){
			showForm(SyncBrowserForm.class);

		}else if(iconID==R.drawable.ic_list_notes){
			showForm(NotesBrowserForm.class);
		}
		else if(iconID==R.drawable.ic_list_clipboard){
			showForm(CloudClipBoardForm.class);
		}
	}


	/**************************************************************************
	 * Show shared files
	 *************************************************************************/
	void showSharedFiles(boolean whoShares){
		Intent it = new Intent(this, SharedFilesForm.class);
		// Both extras are read by SharedFilesForm; USE_SERVER_DATA is always true from here.
		it.putExtra("USE_SERVER_DATA", true);
		it.putExtra("WHO_SHARES_TAG", whoShares);

		startActivityForResult(it, REQUEST_NONE);
	}



	/**************************************************************************
	 * Logout
	 *************************************************************************/
	void logout(){
		// Clears the stored user, the static last-entered credentials and the OAuth token (null
		// with expiry 0) before opening the login form.
		getSettings().removeUser();
		LoginForm.mLastPass = null;
		LoginForm.mLastUser = null;
		getSettings().setOauthToken(null,0L);

		getSettings().removeUser();
		startActivity(new Intent(this, LoginForm.class));
		// Finishing through doFinish() also unregisters the screen receiver.
		doFinish();
	}


	
    /**************************************************************************
     * add provider automatically
     *************************************************************************/
    void addProvider(){
        // OK runs the provider wizard; Cancel only closes the dialog and leaves the main list in
        // place.
        new AlertDialog.Builder(this)
        .setTitle(R.string.ProviderNeeded)
        .setMessage(R.string.NoProvidersWarning)
        .setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startProvidersWizard();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create()
        .show();
    }
    
    
    
    /**************************************************************************
     * start providers wizard
     *************************************************************************/
    void startProvidersWizard(){
        // The wait indicator stays up while the provider list is fetched off the UI thread.
        showWait();
    	
    	new Thread(new Runnable(){
    		public void run(){
    			
    			try{
    				// The fetched list is stored in a static field of ProvidersForm before the
    				// wizard starts, so the wizard screens can read it.
    				ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings()); 
    				
    				// Closing the wait indicator and starting the wizard are posted to mHandler,
    				// because they touch the UI from this worker thread.
    				mHandler.post(new Runnable(){
    					public void run(){
    						closeWaitDirect();
    						startActivityForResult(new Intent(MainActivity.this,AddProviderWizardOne.class),5);		
    					}
    				});	
    			}catch(Exception ex){
    				// The T variant of the error call is used because this runs on the worker
    				// thread.
    				showErrT(getString(R.string.error_title),ex);
    			}    				
    		}
    	}).start();    	
    }



	/**************************************************************************
	 * React on data from other forms
	 *************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked first, so an exit result finishes this form whatever the launch action was;
		// mJustStarted is set before finishing.
		if(resultCode == RESULT_CODE_EXIT){
			mJustStarted.set(true);
			doFinish();
		}else 

			if(Intent.ACTION_SEND.equals(getIntent().getAction())
					|| Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())){ 
				// For send or pick launches, the child's result code and data are passed back to
				// whoever started this form.
				doFinish(resultCode, data);
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
	}



	/************************************************************************************************
	 * Show file box
	 ***********************************************************************************************/
	void showFileBox(){
		// Network lookups run on a new thread, and every exit path reports through showErrT or the
		// posting overload.
		showWait();
		new Thread(new Runnable(){

			// get file box server
			public void run(){
				try{
					// A null or empty filebox name is reported with a null exception, giving only
					// the error title.
					String fileboxmail = ServerCalls.getFileBoxMail(getSettings());
					if(fileboxmail==null||fileboxmail.length()==0){
						showErrT(getString(R.string.error_title), null);
						return;
					}

					String server = getSettings().getSrvAdr(); 
					try{
						// If the stored server address isn't a valid URL, the raw address string
						// is used as the host part.
						server = new URL(server).getHost();
					}catch(Exception ex){}; 
					fileboxmail="filebox."+fileboxmail+"@"+server;

					
					// Looks up the folder named "My filebox" with "0" as the third argument; an ID
					// of one character or less counts as not found.
					String syncDirID = ServerCalls.getFileIdByName(getSettings(), "My filebox", "0");
					if(syncDirID==null||syncDirID.length()<=1){
						// The error text includes the built address, so the user still sees which
						// mail address the box would use.
						showErrT(getString(R.string.Box1)+" "+fileboxmail+" "+getString(R.string.Box3), null);
						return;
					}else{
						showFileBox(fileboxmail,syncDirID);	
					}
				
				}catch(Exception ex){
					showErrT(getString(R.string.error_title), ex);
				}
			}
		}).start();
	}


	/**
	 * Called from the worker thread, so all UI work inside is posted to mHandler.
	 */
	void showFileBox(final String fileboxmail, final String syncDirID){
		mHandler.post(new Runnable(){
			public void run(){
				closeWaitDirect();
                Intent it = new Intent(MainActivity.this,CloudsFileExplorer.class);
                it.putExtra("DIR_ID", syncDirID);
                it.putExtra("FILE_BOX_MAIL_TAG", fileboxmail);
                // The explorer opens at the filebox folder and receives the address through
                // FILE_BOX_MAIL_TAG.
                MainActivity.this.startActivityForResult(it, REQUEST_NONE);
			}
		});
	}



	/************************************************************************************************
	 * Remove lock screen listener
	 ***********************************************************************************************/
	void doFinish(){
		// Any exception from unregistering is ignored, and finish() runs in every case.
		if(mReceiver!=null){
			try{
				unregisterReceiver(mReceiver);
			}catch(Exception ex){} 
			mReceiver = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Back, or the system, ends the activity without doFinish().
		if(mReceiver!=null){
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// The receiver is unregistered before the base class teardown runs.
		super.onDestroy();
	}




	/************************************************************************************************
	 * Menu options
	 ***********************************************************************************************/
	public static boolean mIsFreeAccount = false;

	/**
	 * Values 8, 11, 12, 13, 22, 23, 25, 26 and 28 are matched by the switch in
	 * onItemClick(QuickAction, ...).
	 */
	static final int MENU_ITEM_ABOUT    		        		= 8;
	static final int MENU_ITEM_LOGOUT    		        		= 11;
	static final int MENU_ITEM_SIMPLE_MODE    		        	= 12;
	
	static final int MENU_ITEM_HTTP    		        			= 22;
	static final int MENU_ITEM_FTP    		    	    		= 23;
	static final int MENU_ITEM_LOGS    		        			= 25;
	static final int MENU_ITEM_FILEBOX    		        			= 26;



	@Override
	protected void showQuickAction(View btn){

		// A new menu is built on each call, so its entries reflect the current offline, mode and
		// feature state.
		final QuickAction quickAction = new QuickAction(this); 

		if(btn==null)return;

		if(mOffline){
			// Offline, the same logout action is labelled Log In; both labels run logout(), which
			// ends at the login form.
			quickAction.addActionItem(makeItem(MENU_ITEM_LOGOUT, R.string.LogIn, R.drawable.ic_menu_log_in));
		}else{
			quickAction.addActionItem(makeItem(MENU_ITEM_LOGOUT, R.string.LogOut, R.drawable.ic_menu_log_out));
			
			// Only the mode that isn't active is offered, so the menu works as a toggle.
			if(hasFeature(R.string.HasAdvancedMode)){
				if(!getSettings().isSimpleModeOn()){
					quickAction.addActionItem(makeItem(MENU_ITEM_SIMPLE_MODE, R.string.SimpleMode, R.drawable.ic_menu_simple_mode)); 
				}else{
					quickAction.addActionItem(makeItem(MENU_ITEM_ADVANCED_MODE, R.string.AdvancedMode, R.drawable.ic_menu_advanced_mode)); 	
				}
			}else{
				// Forces simple mode here too, keeping the menu in line with getItems() when
				// advanced mode isn't available.
				getSettings().setSimpleMode(true);
			}
			
		}
		
		// HTTP sharing, FTP sharing, the filebox and Help appear only with their feature flags;
		// Diagnostics, Settings and About always appear.
		if(hasFeature(R.string.HasHTTPSharing))quickAction.addActionItem(makeItem(MENU_ITEM_HTTP, R.string.HttpSharing, R.drawable.ic_menu_http_sharing)); 
		if(hasFeature(R.string.HasFTPSharing))quickAction.addActionItem(makeItem(MENU_ITEM_FTP, R.string.FtpSharing, R.drawable.ic_menu_ftp_sharing)); 
		
		quickAction.addActionItem(makeItem(MENU_ITEM_LOGS, R.string.Diagnostics, R.drawable.ic_menu_diagnostics)); 
		if(hasFeature(R.string.HasFilebox))quickAction.addActionItem(makeItem(MENU_ITEM_FILEBOX, R.string.FileBox, R.drawable.ic_menu_filebox)); 
		
		
		
		// The Settings entry is dispatched through MENU_ITEM_SETTINGS, which first runs
		// checkFreeAccount().
		quickAction.addActionItem(makeItem(MENU_ITEM_SETTINGS, R.string.Settings, R.drawable.ic_menu_settings)); 

		// Help uses BaseActivity's MENU_ITEM_HELP, matched by the case below. It must stay distinct
		// from the other MENU_ITEM_ constants.
		if(hasFeature(R.string.HasHelp))quickAction.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help)); 
		quickAction.addActionItem(makeItem(MENU_ITEM_ABOUT, R.string.About, R.drawable.ic_menu_about)); 

		// show quick action menu
		quickAction.show(btn);
		// The click listener is attached right after show(); taps are handled by
		// onItemClick(QuickAction, int, int).
		quickAction.setOnActionItemClickListener(this);

	}


	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {

		// An action ID that no case matches does nothing.
		switch (actionId) {
			case MENU_ITEM_ADVANCED_MODE:
				getSettings().setSimpleMode(false);
				// The adapter is rebuilt because getItems() returns a different item set in each
				// mode.
				mAdapter = new BaseListAdapter(this, getItems(), false, false);
				mList.setAdapter(mAdapter);
				break;
				
			case MENU_ITEM_SIMPLE_MODE:
				getSettings().setSimpleMode(true);
				mAdapter = new BaseListAdapter(this, getItems(), false, false);
				mList.setAdapter(mAdapter);
				break;

			
			case MENU_ITEM_HTTP:
				showForm(HttpSettingsForm.class);
				break;
				
			case MENU_ITEM_FTP:
				showForm(ServerControlActivity.class);
				break;
			
			case MENU_ITEM_LOGS:
				showForm(LogsForm.class);
				break;
				
			case MENU_ITEM_FILEBOX:
				showFileBox();
				break;
				
			case MENU_ITEM_LOGOUT:
				logout();
				break;

			case MENU_ITEM_SETTINGS:
				// Settings opens only after the free-account flag has been set.
				checkFreeAccount();
				break;

			case MENU_ITEM_ABOUT:
				showForm(HelpForm.class);
				break;

			case MENU_ITEM_HELP:
				showHelp();
				break;
		}

	}
	
	
	
	
	/************************************************************************************************
	 * Checks if user is on free account 
	 ***********************************************************************************************/
    void checkFreeAccount(){
        try{
        	String srvAdr = getSettings().getSrvAdr();
        	// The host is lowercased before the compare; the reference host is taken from a fixed
        	// URL, and its "eu." subdomain is accepted as well.
        	String theServer = new URL(srvAdr).getHost().toLowerCase();
        	
        	String free1 = new URL("https://cloudstore.example/").getHost();
        	String free2 = "eu."+free1;
        	
        	if(theServer.equals(free1) || theServer.equals(free2)){
        		mIsFreeAccount = true;
        	}else{
                mIsFreeAccount = false;
        	}	
             
        	showForm(SettingsForm.class);
        }catch(Exception ex){
        	// Any failure, such as a null or malformed server address, counts as not free, and
        	// Settings still opens.
        	mIsFreeAccount = false;
        	showForm(SettingsForm.class);
        }
    }
    

	
	/************************************************************************************************
	 * Task finished
	 ***********************************************************************************************/
	@Override
	public void onTaskFinished(int taskType,Object parameters, XmlPullParser xml, Exception ex){
		// taskType and parameters are not looked at; any successful result is parsed for the
		// free-account flag, then Settings opens.
		if(ex!=null)showErr(getString(R.string.error_title), ex);
		else{
			try{
				mIsFreeAccount = XmlPullParsing.isFreeAccount(xml);
				 showForm(SettingsForm.class);
			}catch(Exception exx){
				showErr(getString(R.string.error_title), exx);
			}	
		}
	}

	
	
}
