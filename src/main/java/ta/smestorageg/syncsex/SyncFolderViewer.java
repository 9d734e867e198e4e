/*
 * Shows the folder named by the launching intent's data URI and lets the user walk down through
 * its subfolders, but never above it. getDir lists and sorts a folder, fills mPath with one path
 * per list row and rebuilds the adapter. The click, long-click and selection handlers then turn a
 * row position back into mSelected through mPath. The popup's view and delete actions act on
 * mSelected, and delete can also mark the file through SyncManager. The copy-here action starts
 * LocalFileBrowserEx for a result with the current folder, and onActivityResult lists the root
 * again when it returns OK.
 */
package ta.smestorageg.syncsex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.Utils;

public class SyncFolderViewer extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
{
	ListView		mList;
	BaseListAdapter			mAdapter;
	/**
	 * Top folder of the view: getDir adds no parent row here, so the user cannot go above it.
	 */
	String			mRoot;
	String			mCurDir;
	/**
	 * Entry i is the path of list row i; it must be built in the same order as the adapter items,
	 * or a position would select the wrong file.
	 */
	List<String>	mPath = null;
	/**
	 * Extra key under which the folder to copy into is passed to LocalFileBrowserEx.
	 */
	final static String COPY_TO_DIR_TAG= "COPY_TO_DIR_TAG";

	static final int	MENU_ITEM_VIEW = 1;
	static final int	MENU_ITEM_DELETE  = 2;
	static final int	MENU_ITEM_COPY_HERE= 6;

	/**
	 * Request code by which onActivityResult picks out the copy browser's result.
	 */
	static final int	REQ_COPY= 20;

    /**
     * Any exception while turning the intent's URI into a path shows the error and gives null,
     * which onCreate treats as a storage error.
     */
    public String 		getRoot()
	{
		try
		{
			return FileUtils.fileFromUri(getIntent().getData()).getPath();
    	}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
			return null;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        mList = (ListView)findViewById(R.id.listView);
        mList.setOnItemClickListener(this);
		// With a null root only the storage error shows, and no list is built.
		mRoot= getRoot();
        if (mRoot==null)
        	showErr(getString(R.string.SDCardError), null);
        else
        	getDir(mRoot);
	}
    public int	getLayoutXML()
    {
    	return R.layout.main;
    }
	ListItem[]	getItems(File files[])
	{
		// Below the root, mPath starts with the parent, so the list shows its "../" row too.
		return Utils.getFileItems(this, files, false, mCurDir.equals(mRoot) ? null : new File(mCurDir).getParentFile());
	}
	/**
	 * Lists the current folder again; after a delete this makes the removed row disappear.
	 */
	void refersh()
	{
		getDir(mCurDir);
	}
	/**
	 * Rows and mPath come from the same sorted array, so positions agree. Example: in a subfolder
	 * holding B/ and a.txt, mPath is [parent, B, a.txt], and row 0 is the up row.
	 */
	void getDir(String dirPath)
    {
		mCurDir= dirPath;
		File 	f = new File(mCurDir);
		File[] 	files = f.listFiles(new SMEFileFilter());
		// A folder that is missing or cannot be read is shown as an empty list.
		if (files == null)
			files = new File[0];

		Arrays.sort(files, new FileComparator());

		mPath = new ArrayList<String>();
			
		if (!dirPath.equals(mRoot))
		{
			mPath.add(f.getParent());
		}
		for (int i=0; i < files.length; i++)
			mPath.add(files[i].getPath());
		
		if (dirPath.equals(mRoot))
		{
		}

        mAdapter= new BaseListAdapter(this, getItems(files), false, false);
        mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
    }
	/**
	 * File under the last clicked, long-pressed or selected row, or null when that position had no
	 * mPath entry.
	 */
	protected File		mSelected;

    /**
     * An out-of-range position or a null mPath ends in the catch, which clears the selection
     * instead of throwing.
     */
    void setSelected(int pos)
    {
    	try
    	{
    		mSelected= new File(mPath.get(pos));
    	}
    	catch (Exception e) { mSelected= null; }
    }
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		setSelected(position);
		
		showDirAction(view);
		return true;
	}
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    {
		setSelected(pos);
    }
	public void onNothingSelected(AdapterView<?> parent) 
	{
		mSelected= null;
	}
	/**
	 * Opening a folder row, the up row included, lists that folder; a file row only becomes
	 * mSelected and opens nothing.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) 
	{
		try
		{
			view.setSelected(true);
			setSelected(position);
			
			// A null selection means the row had no path, and it is reported as a read error.
			if (mSelected == null)
			{
				AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
				alertDialog.setMessage(getString(ta.smestorageg.lib.R.string.ReadErr1));
				alertDialog.show();
				return;
			}

			if (mSelected.isDirectory())
			{
				// Only readable folders are entered; any other folder gets the read error dialog
				// and the list stays as it was.
				if (mSelected.canRead())
					getDir(mPath.get(position));
				else
				{
					AlertDialog 	alertDialog = new AlertDialog.Builder( this ).create();
					
					alertDialog.setMessage(getString(R.string.ReadErr1));
					alertDialog.show();
				}
			}
	   }
	   catch (Exception e)
	   {
		   showErr(getString(R.string.error_title), e);
	   }
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Puts folders before files, then orders by name with case-sensitive String.compareTo, so
	 * "Zip" sorts before "apple".
	 */
	class FileComparator implements Comparator<File>
	{
		public int compare(File f1, File f2) 
		{
			if (f1.isDirectory())
			{
				if (!f2.isDirectory())
					return -1;
			}
			else if (f2.isDirectory())
				return 1;
        	return f1.getName().compareTo(f2.getName());
		}
	}
	
	/**
	 * Choice 0 of local_delete_actions deletes the file on the device only; choice 1 deletes it
	 * and also marks it for deletion through SyncManager.
	 */
	void showDleteDlg(final File file)
	{
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Delete)+ " "+ file.getName())
		.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	switch (which)
		    	{
		    	case 0:
		    		file.delete();
		    		refersh();
		    		break;
		    	case 1:
		    		file.delete();
		    		try 
		    		{
		    			// Marking runs after the local delete. If it throws, an error without
		    			// details shows and the list is not listed again.
		    			SyncManager.markFileForDelete(file);
						refersh();
					}
		    		catch (Exception e) 
					{
						showErr(getString(R.string.error_title), null);
					}
		    		
		    		break;
		    	}
		    }
		})
		.create().show(); 
	}
	/**
	 * Only REQ_COPY is handled here; every other request code goes on to BaseActivity.
	 */
	protected void onActivityResult(int req, int res, Intent data)
	{
		if (req == REQ_COPY)
		{
			mJustStarted.set(true);
			if (res == RESULT_OK)
			{
				// On success the root is listed again rather than mCurDir, so the view returns to
				// the top folder.
				getDir(mRoot);
			}
		}
		else
			super.onActivityResult(req, res, data);
	}
	/**
	 * View and delete are added only when mSelected is a file, copy-here always, and help when the
	 * HasHelp feature is on. The handlers read mSelected when an item is tapped, not when the
	 * popup was built.
	 */
	protected void showQuickAction(View v)
	{
		if (v == null)
			return;

		QuickAction qa= new QuickAction(this);
		
        if (mSelected != null)
        {
	        if (!mSelected.isDirectory())
	        {
		        qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
		        qa.addActionItem(makeItem(MENU_ITEM_DELETE,  R.string.menu_delete, R.drawable.ic_menu_delete));
	        }
        }
        qa.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));
        if (hasFeature(R.string.HasHelp))
        	qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
        
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
               public void onItemClick(QuickAction source, int pos, int actionId) 
               {
                     switch (actionId)
                     {
	                     case MENU_ITEM_VIEW: 
	                    	 Utils.showInDefApp(SyncFolderViewer.this, mSelected); 
	                    	 break;
	                     case MENU_ITEM_DELETE: showDleteDlg(mSelected); break;
	                     case MENU_ITEM_COPY_HERE: 
					      	Intent intent= new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
					      	// The browser gets the folder now listed as its copy target, and its
					      	// result comes back through onActivityResult with REQ_COPY.
					      	intent.putExtra(SyncFolderViewer.COPY_TO_DIR_TAG, mCurDir);
					      	startActivityForResult(intent, REQ_COPY);
	                	 	break;
	                    // help item
	                    case MENU_ITEM_HELP: showHelp(); break;
                     }
               }
        });
		qa.show(v);
	}

	/**
	 * Long-press popup: the same view and delete items for a file; for a folder or an empty
	 * selection, no item is added.
	 */
	protected void showDirAction(View v)
	{
		if (v == null)
			return;

		QuickAction qa= new QuickAction(this);
		
        if (mSelected != null)
        {
	        if (!mSelected.isDirectory())
	        {
		        qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
		        qa.addActionItem(makeItem(MENU_ITEM_DELETE,  R.string.menu_delete, R.drawable.ic_menu_delete));
	        }
        }
        
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
               public void onItemClick(QuickAction source, int pos, int actionId) 
               {
                     switch (actionId)
                     {
	                     case MENU_ITEM_VIEW: 
	                    	 Utils.showInDefApp(SyncFolderViewer.this, mSelected); 
	                    	 break;
	                     case MENU_ITEM_DELETE: showDleteDlg(mSelected); break;
	                     case MENU_ITEM_COPY_HERE: 
					      	Intent intent= new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
					      	intent.putExtra(SyncFolderViewer.COPY_TO_DIR_TAG, mCurDir);
					      	startActivityForResult(intent, REQ_COPY);
	                	 	break;
	                    // help item
	                    case MENU_ITEM_HELP: showHelp(); break;
                     }
               }
        });
		qa.show(v);
	}
}
