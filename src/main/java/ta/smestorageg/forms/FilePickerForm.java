/*
 * A local file browser that returns one chosen file to the activity that started it. Tapping a
 * directory navigates through the parent browser. Tapping a file, or choosing Upload from the
 * quick action a long press opens on a file, puts the file's Uri in the result with RESULT_OK and
 * finishes. Long presses on directories do nothing.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;

public class FilePickerForm extends LocalFileBrowser {
	/**
	 * Action id that the quick-action listener checks to recognise the Upload item.
	 */
	static final int MENU_ITEM_UPLOAD = 0x07;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setPageTitleString(getString(R.string.SelectFile));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected String getPageTitle() {
		return getString(R.string.SelectFile);
	}

	@Override
	public void doInitialNav() {
		// Browsing always starts at the root directory.
		getRootDir();
	}	
	
	
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		File f = getFileFromList(position);
		// A position with no file is ignored, and returning true still consumes the long press.
		if (f == null) return true;
		if (!f.isDirectory()) showUploadQuickAction(v, f);
		return true;
	}
	
	
	public void onItemClick(AdapterView l, View v, int position, long id) {
		File f = getFileFromList(position);
		if (f == null) return;
		if (f.isDirectory()) super.onItemClick(l, v, position, id);
		else {
			Intent in = new Intent();
			in.setData(Uri.fromFile(f));
			setResult(RESULT_OK, in);
			finish();			
		}
	}
	
	protected void showUploadQuickAction(View v, final File curItem) {
		if (v == null) return;
		QuickAction qa = new QuickAction(this);
		qa.addActionItem(makeItem(MENU_ITEM_UPLOAD, R.string.Upload, R.drawable.ic_menu_upload_file));
		qa.show(v);
		
		// The listener is attached after show and fires only when the Upload item is tapped later.
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId  == MENU_ITEM_UPLOAD) {
					Intent in = new Intent();
					in.setData(Uri.fromFile(curItem));
					setResult(RESULT_OK, in);
					finish();					
				}
			}
		});
	}
	
	/**
	 * Returns true without adding any items, so the options menu has no entries.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}	
}
