/*
 * Shows a list of shared folders followed by shared files, and lets the user open folders or act
 * on files. The data comes from one of two places. With server data on, doDataLoad fetches an
 * AllSharedInfo through ServerCalls.getAllShared. With it off, doServerDataLoad builds the list
 * from the static Utils.mSharedFiles array, which a parent SharedFilesForm fills just before it
 * starts this one. getItems lays the rows out as all folders first, then all files, so every click
 * handler maps a list position back by subtracting mFolders.length. Tapping a file opens a
 * QuickAction menu whose choices download, download and view, or cloud-view the selected file.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;

public class SharedFilesForm extends GenericServerListForm 
{
	/**
	 * Intent extra keys; a false USE_SERVER_DATA makes the form list Utils.mSharedFiles instead of
	 * fetching, and WHO_SHARES_TAG is read into mByMe.
	 */
	public static final String USE_SERVER_TAG = "USE_SERVER_DATA";
	public static final String WHO_SHARES_TAG = "WHO_SHARES_TAG";
	
	
	/**
	 * Both arrays are filled by getItems. List rows 0..mFolders.length-1 are folders and the
	 * following rows index mFiles.
	 */
	SharedFolderInfo [] mFolders=null;
	CloudFileInfo []    mFiles=null;
	boolean mUseServerData;
	boolean mByMe;
	AllSharedInfo mSharedInfo;
	CloudFileInfo mSelected;
	
	/**
	 * Action ids passed to makeItem in showFileMenu and matched again in its click listener's
	 * switch.
	 */
	static final int MENU_ITEM_BROWSER=13;	
	static final int MENU_ITEM_DOWNLOAD=14;	
	static final int MENU_ITEM_DOWNLOAD_AND_VIEW=15;	
	static final int MENU_ITEM_CLOUD_VIEW=16;	
	static final int ACTION_DLG=9;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);  
		// Any exception here, such as a null action bar, is ignored so the form still opens.
		try
		{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception er) {}
    }
    protected String getPageTitle() 
    {
    	// mByMe selects which string resource titles the page.
    	if(!mByMe)
    		return getString(R.string.my_share);
    	return getString(R.string.files_i_share); 
    }
     
    void getIntentData() 
	{
		mUseServerData = getIntent().getBooleanExtra(USE_SERVER_TAG, false);
		mByMe= getIntent().getBooleanExtra(WHO_SHARES_TAG, false);
		
	}
    
    void doDataLoad() throws Exception
    {
        // mByMe is passed through to choose which set of shares the server returns; errors
        // propagate to the caller.
        mSharedInfo =  ServerCalls.getAllShared(getSettings(), mByMe);    
    }
       
   public void onItemClick(AdapterView parent, View v, int position, long id)
    {
    	v.setSelected(true);
    	if(!mByMe)
    	{    		    	
    	// For example, with 2 folders and 3 files, position 1 opens folder 1, while position 3
    	// selects mFiles[1].
    	if( position ==0 && mFolders.length > 0 ||
    		position < mFolders.length)
    	{
    		// The static array must be set before the child form starts, because the child's
    		// getItems reads it once mSharedInfo is null.
    		Utils.mSharedFiles = mFolders[position].mBranches;
    		Intent intent = new Intent(this, SharedFilesForm.class);
    		intent.putExtra(USE_SERVER_TAG, false);
    		intent.putExtra(WHO_SHARES_TAG, mByMe);
    		startActivityForResult(intent, REQUEST_NONE);     		
    	}
    	else
    		this.mSelected = mFiles[position-mFolders.length];
    	}
    	else   	
    	{
    	    // With mByMe set, getItems makes mFolders empty, so the offset is 0 and position
    	    // indexes mFiles directly.
    	    this.mSelected = mFiles[position-mFolders.length];
    	    if(this.mSelected.isDirectory())
    	    {
    	    	Intent intent = new Intent(this, CloudsFileExplorer.class);
                intent.putExtra("DIR_ID",mSelected.getID());
                startActivityForResult(intent, REQUEST_NONE);
    	    }
    	    else //File...
    	    {
    	     showFileMenu(v, mSelected);    	        	         
    	    }
    	}
    }
   
   public boolean onItemLongClick(AdapterView parent, View v, int position, long id) 
   {
   		// Rows that are folders or directories return false, so the long press is not consumed;
   		// only plain files get the menu and return true.
   		super.onItemLongClick(parent, v, position, id);
   		if(position < mFolders.length)
   			return false; //Shared folders have no file menu
    	if(this.mFiles[position-mFolders.length].isDirectory())
    		return false; //Directories aren't supported
    	this.mSelected = mFiles[position-mFolders.length];
    	showFileMenu(v, this.mSelected);
    	return true;
    }
   
   @Override
   public void doServerDataLoad() 
   {
	   if(this.mUseServerData)
		   super.doServerDataLoad(); //Normal mode, fine...
	   else //Simulate data loading...
	   {
		   // Clearing mSharedInfo sends getItems down its second branch, which lists
		   // Utils.mSharedFiles.
		   mSharedInfo = null;
		   this.mAdapter = new BaseListAdapter(this,getItems(), false, false);
		   this.mList = (ListView) findViewById(R.id.listView);
		   mList.setAdapter(this.mAdapter);
		   mList.setOnItemClickListener(this);
		   mList.setOnItemLongClickListener(this);
	   }
   }
   
   ListItem [] getItems()
    {
    	ListItem []ret =null;
    	if(mSharedInfo!=null)
    	{
    	 // Shares made by the user have no folder section, so mFolders is left empty.
    	 if(!mByMe)
    	   mFolders = mSharedInfo.getSharedFolders();
    	 else
    	   mFolders = new SharedFolderInfo[0];
    	 mFiles=mSharedInfo.getFiles(mByMe);
    	}
    	else //Folder is inside of 'shared folders' 
    	{
    		mFolders = new SharedFolderInfo[0];
    		mFiles = Utils.mSharedFiles;
    	}
        // Sized for both sections; folders fill the first slots and files start at index
        // mFolders.length.
        ret= new ListItem[mFolders.length+mFiles.length];
        for (int i=0; i <mFolders.length; i++ )
     	{
     	  	int icon= UiUtils.getCloudFileIcon(mFolders[i], this.isLib());
     	    // Directories are labelled with their path and files with their file name.
     	    String fname=mFolders[i].isDirectory()?mFolders[i].getPath():mFolders[i].getFileName();
     	    ret[i] = new ListItem(fname, icon);
     	}
        for (int i=0; i <mFiles.length; i++ )
     	{
     	 int icon= UiUtils.getCloudFileIcon(mFiles[i],this.isLib());
     	  	String fname=mFiles[i].isDirectory()?mFiles[i].getPath():mFiles[i].getFileName();
     	   ret[mFolders.length+i] = new ListItem(fname, icon);
     	}
        return ret;
     }  

   /**
    * Mirrors onItemClick but opens no file menu for plain files; it only records the selection.
    */
   public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
   {	   
   	if(!mByMe)
   	{
   	if( position ==0 && mFolders.length > 0 ||
   		position < mFolders.length)
   	{
   		Utils.mSharedFiles = mFolders[position].mBranches;
   		Intent intent = new Intent(this, SharedFilesForm.class);
   		intent.putExtra(USE_SERVER_TAG, false);
   		intent.putExtra(WHO_SHARES_TAG, mByMe);
   		startActivityForResult(intent, REQUEST_NONE);     		
   	}
   	else
   		this.mSelected = mFiles[position-mFolders.length];
   	}
   	else   	
   	{
   	    this.mSelected = mFiles[position-mFolders.length];
   	    if(this.mSelected.isDirectory())
   	    {
   	    	Intent intent = new Intent(this, CloudsFileExplorer.class);
            intent.putExtra("DIR_ID",mSelected.getID());
            startActivityForResult(intent, REQUEST_NONE);
   	    }
   	}
   } 
   
   public void onNothingSelected(AdapterView parent)
   {
		this.mSelected = null;
	}

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
   }
   
   void setSelected(int pos) {  }
   
   protected void showFileMenu(View v, final CloudFileInfo fi)
   {
	   // The download entries appear only when mSelected is set, and the cloud view entry appears
	   // only if the file extension supports it.
	   if (v == null) 
           return;
	   QuickAction qa = new QuickAction(this);
	   if(mSelected!=null)
	   {
           qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
           qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
           if(CloudBrowserMenuHelper.hasCloudView(fi.getFileExt()))
               qa.addActionItem(makeItem(MENU_ITEM_CLOUD_VIEW, R.string.CloudView, R.drawable.ic_menu_cloud_view));                                 
	   }
       if(this.hasFeature(R.string.HasHelp))
           qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help,R.drawable.ic_menu_help));
       qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
       {
           @Override
           public void onItemClick(QuickAction quickAction, int pos, int actionId) 
           {
        	   try
        	   {
                // Cloud view uses the fi argument, while the other actions read mSelected at the
                // moment the item is tapped. Any exception an action throws is shown through
                // showErr.
                switch (actionId) 
                {
                case MENU_ITEM_HELP:
                showHelp();                                      
                break;
                case MENU_ITEM_DOWNLOAD:
                UiUtils.doDownLoad(SharedFilesForm.this, mSelected, false);
                break;
                case MENU_ITEM_DOWNLOAD_AND_VIEW:
                UiUtils.doDownLoad(SharedFilesForm.this, mSelected, true);                                      
                break;
                case MENU_ITEM_CLOUD_VIEW:
          		Utils.showInCloudView(SharedFilesForm.this, fi.getID());
                break;
                case MENU_ITEM_BROWSER:
                Utils.showFileInBrowser(SharedFilesForm.this, mSelected.getID());
                break;
             } 
          } catch(Exception err) {
        	           showErr(getString(R.string.error_title), err);                 }
         }
     });
        qa.show(v);
   }       
}
