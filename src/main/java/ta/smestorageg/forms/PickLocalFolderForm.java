/*
 * Turns the local file browser into a folder picker. Tapping a readable folder opens it, and a
 * pop-up menu returns the chosen folder's absolute path to the caller under SELECTED_DIR_TAG with
 * RESULT_OK. The menu opens in two ways: a long press on a folder entry, or the toolbar through
 * showQuickAction. Both call showFolderOptionsMenu, which offers the current folder, the given
 * folder, or help.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.io.File;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;

public class PickLocalFolderForm extends LocalFileBrowser {
	/**
	 * Action ids for the pop-up. The listener switches on these together with MENU_ITEM_HELP, so
	 * all of them must be distinct constants.
	 */
	static final int   MENU_ITEM_SELSECT=7;
	static final int   MENU_ITEM_SELSECT_CUR=8;
	public static final String SELECTED_DIR_TAG="SELECTED_DIR_TAG"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Single choice mode means getCheckedItemPosition in showQuickAction names the one entry
		// the user last marked.
		mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		}catch(Exception e){}	
	}
	
	@Override
	protected String getPageTitle(){
		return getString(R.string.SelectFolder);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		view.setSelected(true);
		File d=getFileFromList(position);
		if(d==null)return true;
		// Only folders get the menu. A long press on a file is still consumed, because the method
		// returns true, but nothing happens.
		if(d.isDirectory()) {
			showFolderOptionsMenu(view,d);
		}
		
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, final long id) {
		view.setSelected(true);
		File selected=getFileFromList(position);
		if(selected==null)return;
		
		// Files are ignored. A readable folder becomes the new listing and the title is set again.
		// An unreadable folder only shows an error dialog, and getDir is never called for it.
		if(selected.isDirectory()){ 
			if(selected.canRead()) {
				getDir(selected);
				setPageTitleString(getPageTitle());
			}
			else {
				AlertDialog dlg=new AlertDialog.Builder(this).create();
				dlg.setMessage(getString(R.string.ReadErr1));
				dlg.show();
			}
		}
	}
	
	@Override
	protected void showFolderOptionsMenu(View view, final File fileClicked) {
		if(view==null)return;
		QuickAction popup=new QuickAction(this);	
		// Current folder is offered only when mCurDir is set and readable, and Select only while
		// the list has a checked entry. Without help enabled, the menu can therefore open empty.
		if(mCurDir!=null && mCurDir.canRead())popup.addActionItem(makeItem(MENU_ITEM_SELSECT_CUR,R.string.CurFolder, R.drawable.ic_menu_activate));
		if (mList.getCheckedItemCount()>0)popup.addActionItem(makeItem(MENU_ITEM_SELSECT,R.string.Select, R.drawable.ic_menu_activate));
		if (hasFeature(R.string.HasHelp))popup.addActionItem(makeItem(MENU_ITEM_HELP,R.string.Help, R.drawable.ic_menu_help));
		popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				Intent rez=new Intent();
		        switch(actionId){
		        case MENU_ITEM_SELSECT:
					// Select returns fileClicked, the folder passed into this method, not mCurDir.
					rez.putExtra(SELECTED_DIR_TAG, fileClicked.getAbsolutePath());
					doFinish(Activity.RESULT_OK, rez);
					break;
		        case MENU_ITEM_SELSECT_CUR:
					rez.putExtra(SELECTED_DIR_TAG,mCurDir.getAbsolutePath());
					doFinish(Activity.RESULT_OK, rez);
		        	break;
		        case MENU_ITEM_HELP:
		        	showHelp();
		        	break;
		        	
		        }
			}
			
		});
		popup.show(view);		
	}
	
	@Override
	protected void showQuickAction(final View view) {
		if(view==null){
			return;
		}
		// From the toolbar, Select takes the checked entry: a folder, or the folder of a file.
		File checked = mList.getCheckedItemCount() > 0 ? getFileFromList(mList.getCheckedItemPosition()) : null;
		// Example: with /sdcard/docs/a.txt checked, the menu gets /sdcard/docs. With nothing
		// checked, fileClicked is null, but Select is not offered in that case because the checked
		// count is zero.
		showFolderOptionsMenu(view, checked != null && !checked.isDirectory() ? checked.getParentFile() : checked);
	}
	
}
