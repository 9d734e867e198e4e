/*
 * Lists the user's favourite cloud files and folders and offers actions on each file. doDataLoad
 * fetches the favourites, getItems converts them to rows ordered by name, and a tap either opens a
 * folder in CloudsFileExplorer or shows a quick-action popup for a file. Removing a favourite runs
 * on a worker thread, which then restarts this form through mHandler so the list is fetched again.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class FavoritesForm extends GenericServerListForm {
	
	// ============ MENU STUFF ============
	static final int MENU_ITEM_UNMAKE_FAVORITE = 3;
	
	// ============ UI AND DATA STUFF ============
	
    // PROPERTIES THAT KEEP THE STATE OF THE FORM
	CloudFileInfo[]mFiles;
	/**
	 * Set from the position on tap, long press or list selection, and cleared when the selection
	 * is lost.
	 */
	CloudFileInfo mSelected;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected String getPageTitle() {
    	return getString(R.string.favourite);
	}
    
	@Override
	void setSelected(int position) {
		mSelected = mFiles[position]; 	
	}
	
	@Override
	void getIntentData() {	
		
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// Unlike CloudTrashForm, this handler does not call the superclass; it marks the view and
		// resolves the selection itself before reading mSelected.
		view.setSelected(true);
		setSelected(position);
		if (mSelected.isDirectory()) {
			Intent myIntent = new Intent(this, CloudsFileExplorer.class);
			myIntent.setAction(this.getIntent().getAction());
			if (Intent.ACTION_SEND.equals(getIntent().getAction()) ||
				Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
				// For share or pick intents the incoming intent is copied into the new one through
				// copyIntent, so the explorer receives what was shared or requested.
				copyIntent(myIntent, getIntent());
			}
			myIntent.putExtra("DIR_ID", mSelected.getID());
			myIntent.putExtra("DIR_NAME", mSelected.getFileName());
			myIntent.putExtra("READ_ONLY_TAG", mSelected.isReadOnly());
			// The caller's REQUEST_TAG, defaulting to REQUEST_NONE, is both forwarded as an extra
			// and used as this call's request code.
			int requestTag = getIntent().getIntExtra("REQUEST_TAG", REQUEST_NONE); 
	    	myIntent.putExtra("REQUEST_TAG", requestTag);
			startActivityForResult(myIntent, requestTag);
		} else {
			displayCloudFileActionsDlg(view, mSelected);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		super.onItemLongClick(adapterView, view, position, id);
		displayCloudFileActionsDlg(view, mSelected);
		return true;
	}
	
	@Override
	ListItem[] getItems() {
		// Rows are always built in name order; mFiles itself is not sorted here.
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME, isLib(), true);
	}
	
	/**
	 * Runs on a background thread so the server call stays off the UI thread. On failure the
	 * error is shown and no refresh happens.
	 */
	void doFavouriteFile(final String fileId) {
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Called with false from the remove-favourite action, and the list is
					// refreshed only after the call returns without error.
					ServerCalls.doFavouriteFile(getSettings(), fileId, false);
					refershListFromThread();			
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}				
			}
			
		})).start();
	}
	
	/**
	 * Refreshes by restarting rather than updating in place: a new FavoritesForm is launched and
	 * this one is finished, so the new instance loads the favourites from the server again.
	 * Posting to mHandler moves these activity calls off the worker thread that invokes this
	 * method.
	 */
	public void refershListFromThread() {
		final FavoritesForm favForm = this;
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				Intent myIntent = new Intent(favForm, FavoritesForm.class);
				favForm.startActivityForResult(myIntent, REQUEST_NONE);
				favForm.finish();
			}
		});
	}

	@Override
	void doDataLoad() throws Exception {
		mFiles = ServerCalls.getFavorites(getSettings());
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
		setSelected(position);		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		mSelected = null;
	}
	
	void displayCloudFileActionsDlg(final View v, final CloudFileInfo file) {
		
		if (null == v) {
            return;
        }

		QuickAction qa = new QuickAction(this);
		qa.addActionItem(makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
		qa.addActionItem(makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));
		qa.addActionItem(makeItem(R.string.Share, R.string.Share, R.drawable.ic_menu_share));
		// This item uses the plain number 3 as its action id instead of a string id, and the
		// listener below checks that id first.
		qa.addActionItem(makeItem(MENU_ITEM_UNMAKE_FAVORITE, R.string.RemoveFavorite, R.drawable.ic_menu_remove_favorite));
		// Cloud View is offered only for file extensions that CloudBrowserMenuHelper accepts.
		if (CloudBrowserMenuHelper.hasCloudView(file.getFileExt()))
			qa.addActionItem(makeItem(R.string.CloudView, R.string.CloudView, R.drawable.ic_menu_cloud_view));
		
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				try {
					if (actionId == MENU_ITEM_UNMAKE_FAVORITE)
					    doFavouriteFile(file.getID()); 
					else if (actionId == R.string.Download) 
					    UiUtils.doDownLoad(FavoritesForm.this, file, false);
					else if (actionId == R.string.DownloadandView) 
						UiUtils.doDownLoad(FavoritesForm.this, file, true);
					else if (actionId == R.string.CloudView)
						Utils.showInCloudView(FavoritesForm.this, file.getID());
					else if (actionId == R.string.Share) {
						// Sharing goes through GroupsForm, which receives the file id and whether
						// the item is a folder.
						Intent it = new Intent(FavoritesForm.this, GroupsForm.class);
						it.putExtra(GroupsForm.SHARE_FILE_ID, file.getID());
						it.putExtra(GroupsForm.SHARE_IS_DIR, file.isDirectory());
						startActivity(it);
					}
				} catch (Exception ex) {
					showErr(getString(R.string.error_title), ex);
				}								
			}
		});	
		qa.show(v);
	}
	
	@Override
	protected void showQuickAction(View v) {
		if (null == v) {
            return;
        }
		QuickAction qa = new QuickAction(this);
		// The popup is empty unless the Help feature is enabled.
		if (hasFeature(R.string.HasHelp))
		qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == MENU_ITEM_HELP) {
                	showHelp();
                }                
			}
		});
		qa.show(v);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Menu entries from the superclass appear only with the Help feature; true is returned
    	// either way.
    	if (hasFeature(R.string.HasHelp))
    		super.onCreateOptionsMenu(menu);
        return true;
    }
}
