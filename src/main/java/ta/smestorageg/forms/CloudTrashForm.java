/*
 * Shows one folder of the cloud trash as a list and lets the user restore or permanently delete
 * items, open subfolders, or empty the trash. doDataLoad fetches the folder named by the DIR_ID
 * extra, getItems sorts that array in place and turns it into rows, and showList binds them with
 * click, long-click and selection listeners. A tap on a folder opens a new CloudTrashForm one
 * level down, while a tap on a file opens a quick-action popup. Each popup choice starts a
 * ServerCallTask tagged with the action's string id, and onTaskFinished matches that tag to either
 * reload the list or close the form.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.forms.lists.RemoteFilesListAdapter;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.CloudFileComparator;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;

public class CloudTrashForm extends GenericServerListForm {
	
	/**
	 * Static, so it is shared by every CloudTrashForm instance; getItems uses it both to sort
	 * mFiles and to build the rows.
	 */
	static SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;
	
	public String mParentDirID;
	public String mParentName;
	public static final String DIR_ID_TAG = "DIR_ID";
	public static final String DIR_NAME_TAG = "DIR_NAME";
	
	/**
	 * Pixel width of the small thumbnail; removeImageCache builds the small-thumbnail URL from it,
	 * so removal only finds cached files that were requested with this same width.
	 */
	public static int SMALL_THUM_SIZE = 72;
	
	/**
	 * Filled by doDataLoad and sorted in place by getItems, so positions passed to setSelected are
	 * read against this sorted array.
	 */
	CloudFileInfo[] mFiles;
	CloudFileInfo mSelected;
	private String pageTitle;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected String getPageTitle() {
    	// Once doDataLoad has run, the folder name from DIR_NAME is used; the generic Trash label
    	// is the fallback when no name was passed or before loading.
    	if (pageTitle != null)
    		return pageTitle;
		return getString(R.string.Trash);
	}

    @Override
	void setSelected(int position) {
		// There is no bounds check, so position must be a valid index into the current mFiles.
		mSelected = mFiles[position]; 	
	}
	
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		super.onItemClick(adapterView, view, position, id);
		// mSelected is read right after the superclass handler, so that handler is relied on to
		// have set it for this position.
		if (mSelected.isDirectory()) {
			Intent myIntent = new Intent(this, CloudTrashForm.class);
			// The action is carried over so that nested levels keep the upload or pick title that
			// getIntentData chooses.
			myIntent.setAction(this.getIntent().getAction());
			myIntent.putExtra(DIR_ID_TAG, mSelected.getID());
			myIntent.putExtra(DIR_NAME_TAG, mSelected.getFileName());
			startActivityForResult(myIntent, REQUEST_NONE);
		}
		else {
			showAction(mSelected, view);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		super.onItemLongClick(adapterView, view, position, id);
		showAction(mSelected, view);
		return true;
	}
	
	@Override
	ListItem[] getItems() {
		// Sorting below reorders mFiles, so an earlier selection by position would point at
		// another item; it is cleared first.
		mSelected = null;
		setPageTitleString(getPageTitle());
		Arrays.sort(mFiles, new CloudFileComparator(mSortType));
		return UiUtils.getFilesItems(mFiles,mSortType, isLib(), true);
	}

	@Override
	void getIntentData() {
		mParentDirID = getIntent().getStringExtra(DIR_ID_TAG);
		mParentName = getIntent().getStringExtra(DIR_NAME_TAG);
		// A form opened without DIR_ID lists folder "0", while forms opened from onItemClick
		// always pass the tapped folder's id.
		if (mParentDirID == null)
			mParentDirID = "0";
		
		// For ACTION_SEND the title becomes the upload label and for ACTION_GET_CONTENT the select
		// label; any other action leaves the title as it is.
		if (Intent.ACTION_SEND.equals(getIntent().getAction()))
			setTitleString(getString(R.string.UploadFile));
		else if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()))
			setTitleString(getString(R.string.SelectFile));
			
	}

	@Override
	void doDataLoad() throws Exception {
		FileListData fl = ServerCalls.getTrashFolder(getSettings(), mParentDirID);
		// On a null result mFiles keeps its previous contents.
		if (fl != null)
			mFiles = fl.mCloudFiles;
		// Set after the load so that getItems picks up the folder name through getPageTitle.
		pageTitle = mParentName;
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
		setSelected(position);		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		mSelected = null;
	}
	

	@Override
	public void onTaskFinished(int requestCode, Object data, XmlPullParser parser, Exception error) {
		if (error != null) {
			showErr(getString(R.string.error_title), error);
			return;
		}
		try {
			// Request codes are the string ids used to tag each ServerCallTask: Empty closes the
			// form, while Restore or Delete reloads the current folder. Any other code is ignored.
			if (requestCode == R.string.Empty)
				finish();
			if (requestCode == R.string.Restore ||
				requestCode == R.string.Delete)
				doServerDataLoad();
		}
		catch (Exception ex) {
			showErr(getString(R.string.error_title), ex);
		}
		
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void showList(ListItem []data) {
		// The adapter also receives mParentDirID, the same id that removeImageCache passes to
		// ImageManager when it locates cached thumbnails.
		mAdapter = new RemoteFilesListAdapter(getThis(), data, doSkipColorFilter(), mParentDirID, 
				mThumbNailListener, mThumbNailLongListener, null);
		mList = (ListView)findViewById(R.id.listView);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
		if (data.length == 0) {
			Toast.makeText(this, getString(R.string.Noitemstodisplay), Toast.LENGTH_LONG).show();
		}
	}
	
	View.OnClickListener mThumbNailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The view's tag is read as the file id; a view without a tag throws here and the
				// error is reported through showErr.
				String file_id = v.getTag().toString();
				showForm(ThumbNailPreview.class, file_id, mParentDirID);
			}
			catch (Exception ex) {
				showErr(getString(R.string.error_title), ex);
			}
		}
	};
	
	View.OnLongClickListener mThumbNailLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				String file_id = v.getTag().toString();
				confirmCacheDel(file_id);
			} catch (Exception ex) {
				showErr(getString(R.string.error_title), ex);
			}
			return true;
		}
	};
	
	/**
	 * Deletes both cached thumbnails of a file. The URL is rebuilt for the screen width and for
	 * SMALL_THUM_SIZE, then ImageManager maps each URL to its file. On a 1080-pixel-wide screen
	 * the two requests use widths 1080 and 72. Files that are not cached are skipped, and any
	 * failure is shown as an error.
	 */
	void removeImageCache(String file_id) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        String url_large = ServerCalls.makeFileThumbReq(new SettingsStore(this), 
	        		file_id, dm.widthPixels);
	        String url_small = ServerCalls.makeFileThumbReq(new SettingsStore(this), file_id, SMALL_THUM_SIZE);
	        
	        ImageManager im = new ImageManager(this, mParentDirID);
	        File large_file = im.getFileForURL(url_large);
	        File small_file = im.getFileForURL(url_small);
	        if (small_file.exists())
	        	small_file.delete();
	        if (large_file.exists())
	        	large_file.delete();
		} catch (Exception ex) {
			showErr(getString(R.string.error_title), ex);
		}
	}
	/**
	 * Only the OK button clears the cache; cancel just dismisses the dialog.
	 */
	void confirmCacheDel(final String file_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ClearCache);
        builder.setMessage(R.string.delcacheconfirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeImageCache(file_id);
			}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        builder.show();
	}
    
	@Override
	protected void showQuickAction(View v) {
		// Captured so that the anonymous listener can reach the form's settings and context.
		final CloudTrashForm trashForm = this;
		if (null == v) {
            return;
        }
		QuickAction qa = new QuickAction(this);
		// The top-level popup offers only Empty, whose request is built from the settings alone,
		// with no file id.
		qa.addActionItem(makeItem(R.string.Empty, R.string.Empty, R.drawable.ic_menu_delete));
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == R.string.Empty) {
                	String url = ServerCalls.makeEmptyTrashInBackground(trashForm.getSettings());
    				// The task is tagged with Empty, so its completion closes the form in
    				// onTaskFinished.
    				ServerCallTask task = new ServerCallTask(trashForm.getThis(), R.string.Empty, null, url);
    				task.execute();
                }                
			}
		});
		qa.show(v);
	}
	
	QuickAction.OnActionItemClickListener mFileActionListener = new QuickAction.OnActionItemClickListener() {
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// The file comes from the tag that showAction sets on the popup; a popup without a tag
			// does nothing.
			CloudFileInfo tag = (CloudFileInfo)source.getTag();
			if (tag == null)
				return;
			try {
				if (actionId == R.string.Restore) {
					String restoreUrl = ServerCalls.makeDoRestoreFromTrash(getSettings(), tag.getID());
					// The action's string id doubles as the task's request code, which
					// onTaskFinished uses to start a reload.
					ServerCallTask task = new ServerCallTask(getThis(), R.string.Restore, null, restoreUrl);
					task.execute();
	            } else if (actionId == R.string.Delete) {
	            	String delUrl = ServerCalls.makeDoDeleteFromTrash(getSettings(), tag.getID());
	            	ServerCallTask task = new ServerCallTask(getThis(), R.string.Delete, null, delUrl);
					task.execute();
				}
			} catch (Exception ex) {
				showErr(getString(R.string.error_title), ex);
			}
		}
	};
	
	void showAction(CloudFileInfo fileInfo, View v) {
		if (null == v) {
			return;
		}
		QuickAction qa = new QuickAction(this);
		qa.addActionItem(makeItem(R.string.Restore, R.string.Restore, R.drawable.ic_menu_download));
		qa.addActionItem(makeItem(R.string.Delete, R.string.Delete, R.drawable.ic_menu_delete));
		qa.setOnActionItemClickListener(mFileActionListener);
		// Attaching the file to the popup lets the shared mFileActionListener know which item the
		// chosen action applies to.
		qa.setTag(fileInfo);
		qa.show(v);
	}
    
}
