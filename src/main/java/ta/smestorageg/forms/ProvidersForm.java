/*
 * Lists the account's storage providers and offers actions on them: make default, sync in the
 * background, remove, and add a new one through AddProviderWizardOne. doDataLoad fetches the
 * providers into the static mAllProviders, and list positions index mAllProviders.getUsed().
 * setSelected copies the chosen entry into mSelected, which the actions then read from worker
 * threads. Set-default and remove run on a new thread, then post back to mHandler to start a new
 * ProvidersForm and finish this one. Sync only clears the wait state and leaves this screen in
 * place.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;

public class ProvidersForm extends GenericServerListForm {
	
	static final int MENU_ITEM_SET_DEFAULT=11;
	static final int MENU_ITEM_ADD_NEW=12;
	static final int MENU_ITEM_SYNC=13;
	static final int MENU_ITEM_REMOVE=14;

	/**
	 * The provider every per-provider action works on. It is null when nothing is selected, and
	 * then showQuickAction leaves out the set-default, sync and remove items.
	 */
	ProviderInfo mSelected;
	/**
	 * Static, so every ProvidersForm instance shares it, including the new one started after a
	 * change, until doDataLoad replaces it.
	 */
	public static AllProvidersInfo mAllProviders;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState); 
		 try {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
			}catch(Exception e){}
	
	 }      
	 
	 @Override
	 protected String getPageTitle() {
		return getString(R.string.providers);
	}
	
	@Override
	boolean doSkipColorFilter(){return true;}
	
	 /**
	  * No intent extras are read. The list depends only on the settings passed to the server call.
	  */
	 @Override
	 void getIntentData() { 
	 }
	 
	 @Override
	public void onItemClick(AdapterView parent, View view, int position, final long id) {
	
		super.onItemClick(parent, view, position, id);
		// A tap and a long press both open the per-provider menu. Unlike showQuickAction, that
		// menu has no add or help items.
		showProviderAction(view);
	}
	 
	@Override
	void setSelected(int position) {
		// The position must be within getUsed(). This holds for list rows because getItems builds
		// exactly one row per used provider, in the same order.
		mSelected=mAllProviders.getUsed()[position];
	}
     
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
		super.onItemLongClick(parent, view, pos, id);
		showProviderAction(view);
		return true;
	}
	
	
	@Override
	 ListItem[]  getItems(){
		 // Rows mirror getUsed() one to one. For example, with three used providers where the
		 // second is the default, rows 0 to 2 are built and only rez[1] gets the star icon.
		 ListItem[] rez=new ListItem[mAllProviders.getUsed().length];
		 for (int i=0;i<mAllProviders.getUsed().length;i++) {			 
			 rez[i]=new ListItem(mAllProviders.getUsed()[i].getName(),IconsLoader.getProviderIcon(mAllProviders.getUsed()[i].getName()));
			 if(mAllProviders.getUsed()[i].isDefault())rez[i].setMoreIconID(R.drawable.ic_list_star);
		 }
		 return rez;
	}
	
	
	 @Override
	  void doDataLoad() throws Exception  {
		 mAllProviders=ServerCalls.getAllProviders(getSettings());
	 }
	 
	@Override
	public void onItemSelected(AdapterView parent, View view, int position,long id) {	
			setSelected(position);	
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
		mSelected=null;
	}
	 
	@Override
	 protected void showQuickAction(final View view){
		if(view==null){
			return;
		}
		QuickAction popup=new QuickAction(this);
		
		if(mSelected!=null){
			popup.addActionItem(makeItem(MENU_ITEM_SET_DEFAULT,R.string.SetDefault, R.drawable.ic_menu_set_default));
			popup.addActionItem(makeItem(MENU_ITEM_SYNC,R.string.SyncNow, R.drawable.ic_menu_sync_now));	
			popup.addActionItem(makeItem(MENU_ITEM_REMOVE,R.string.Remove, R.drawable.ic_menu_delete));			
		}
		// Add, and help when the feature is on, appear whatever the selection, so this menu always
		// offers at least adding a provider.
		popup.addActionItem(makeItem(MENU_ITEM_ADD_NEW,R.string.AddProvider, R.drawable.ic_menu_add_provider));			
		if (hasFeature(R.string.HasHelp))popup.addActionItem(makeItem(MENU_ITEM_HELP,R.string.Help, R.drawable.ic_menu_help)); 
		popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
		    switch(actionId){		    
		        case MENU_ITEM_SET_DEFAULT:
		        	setDefault();
		        	break;
		    	case MENU_ITEM_ADD_NEW:
		        	addNew();
		        	break;
		    	case MENU_ITEM_SYNC:
		    		showConfirm();
		    		break;
		    	case MENU_ITEM_REMOVE:
		    		showConfirmRemove();
		    		break;
		    	case MENU_ITEM_HELP:
		    		showHelp();
		    		break;
		    }
		}
		 });
		popup.show(view);
	 }
	 
	 protected void showProviderAction(final View view){
		 if(view==null){
			 return;
		 }
		QuickAction popup=new QuickAction(this);
		popup.addActionItem(makeItem(MENU_ITEM_SET_DEFAULT,R.string.SetDefault, R.drawable.ic_menu_set_default));
		popup.addActionItem(makeItem(MENU_ITEM_SYNC,R.string.SyncNow, R.drawable.ic_menu_sync_now));	
		popup.addActionItem(makeItem(MENU_ITEM_REMOVE,R.string.Remove, R.drawable.ic_menu_delete));	
		popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
		        switch(actionId){		    
		        case MENU_ITEM_SET_DEFAULT:
		        	setDefault();
		        	break;
		    	case MENU_ITEM_SYNC:
		    		showConfirm();
		    		break;
		    	case MENU_ITEM_REMOVE:
		    		showConfirmRemove();
		    		break;
		    	}
		}
		 });
		popup.show(view);
	 }
	 
	  
	 void setDefault(){
		 	// The server call runs off the UI thread. On success, the posted runnable closes the
		 	// wait state and replaces this screen with a new ProvidersForm. On failure, showErrT
		 	// is called from the worker thread and this form stays open.
		 	showWait();
			Thread thr=new Thread(new Runnable() {
				@Override
				public void run() { 
					try {  	
						// mSelected is read when the thread runs, not when the menu was shown.
						ServerCalls.doSetDefaultProvider(getSettings(),mSelected.getID());
						  mHandler.post(new Runnable() {
				 				@Override
								 public void run() { 
				 					closeWaitDirect();
				 					startActivityForResult(new Intent(ProvidersForm.this,ProvidersForm.class),REQUEST_NONE);
				 					finish();
								 }
				 		  }); 	
					} catch (Exception e) {
						showErrT(getString(R.string.error_title),e);				
					}
				} 
			  });
			 thr.start();	
	 }
	 
	 
	 void addNew(){
		 Intent intent=new Intent(this,AddProviderWizardOne.class);
		 // onActivityResult matches request code 12 to reopen the list after the wizard succeeds.
		 startActivityForResult(intent,12); 
	 }
	 
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		 // An exit result from any child ends this form and is passed up to its own caller, before
		 // any request code is checked.
		 if(resultCode==MainActivity.RESULT_CODE_EXIT){
			 mJustStarted.set(true);
			 this.setResult(MainActivity.RESULT_CODE_EXIT);
			 finish();
			 return;
		 }
		 
		 // Only a successful add restarts the list. Every other result goes to the base class.
		 if(resultCode==Activity.RESULT_OK && requestCode==12) {
			 mJustStarted.set(true);
			 startActivityForResult(new Intent(this,ProvidersForm.class),REQUEST_NONE);
			 finish();
		 } else {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
		
	}
	 
	 void doSync(){
		 showWait();
			Thread thr=new Thread(new Runnable() {
				@Override
				public void run() { 
					try {  	
						// Unlike set-default and remove, sync does not reopen the form. It only
						// closes the wait state, or reports the error from the worker thread.
						ServerCalls.doProviderSyncInBackground(getSettings(),mSelected.getID());
						closeWaitT();
					} catch (Exception e) {
						showErrT(getString(R.string.error_title),e);				
					}
				} 
			  });
			 thr.start();			 
	 }
	 
	 
	 public void showConfirm(){

		// doSync runs only after the user confirms. Cancel does nothing and keeps mSelected as it
		// is.
		AlertDialog.Builder bldr= new AlertDialog.Builder(this).setTitle(R.string.SyncProvider).setMessage(getString(R.string.ProviderWarning))
 		.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener(){
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				doSync();
 			}	
 		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
              }
         });
 		 bldr.create().show();
	}
	 
	 
	 public void showConfirmRemove(){

			// doRemove runs only after the user confirms. On success the removed provider drops
			// out because the form is started again.
			AlertDialog.Builder bldr= new AlertDialog.Builder(this).setTitle(R.string.RemoveProvider).setMessage(R.string.RemoveProviderWarning)
	 		.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener(){
	 			@Override
	 			public void onClick(DialogInterface dialog, int which) {
	 				doRemove();
	 			}	
	 		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	              }
	         });
	 		 bldr.create().show();
		}
	 
	 void doRemove(){
		 showWait();
			Thread thr=new Thread(new Runnable() {
				@Override
				public void run() { 
					try {  	
						ServerCalls.doRemoveProvider(getSettings(),mSelected.getID());
						  mHandler.post(new Runnable() {
				 				@Override
								 public void run() { 
				 					closeWaitDirect();
				 					startActivityForResult(new Intent(ProvidersForm.this,ProvidersForm.class),REQUEST_NONE);
				 					finish();
								 }
				 		  }); 	
					} catch (Exception e) {
						showErrT(getString(R.string.error_title),e);				
					}
				} 
			  });
			 thr.start();	
	 }
	 
}
