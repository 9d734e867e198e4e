/*
 * Lets the user pick a local folder, using the inherited local file browser, and hands it back to
 * the caller as an activity result. onCreate turns on single-choice selection and reads two
 * optional action titles from the launching intent, using string resources when a title is missing
 * or empty. showQuickAction offers adding the selected directory, the current directory, or both.
 * Picking either puts that folder's file URI in the result intent, sets RESULT_OK and finishes.
 */
package ta.smestorageg.syncsex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.lib.R;

public class DirPickerForm extends LocalFileBrowser {
	public static final String TITLE_ONE_TAG = "TITLE_ONE_TAG";
	public static final String TITLE_TWO_TAG = "TITLE_TWO_TAG";

	String mSelectedFolderTitle, mCurrentFolderTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With single choice at most one entry is selected, and showQuickAction only looks at the
		// first entry of getSelectedItems.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mSelectedFolderTitle = getIntent().getStringExtra(TITLE_ONE_TAG);
		mCurrentFolderTitle = getIntent().getStringExtra(TITLE_TWO_TAG);		
		if (mSelectedFolderTitle == null || mSelectedFolderTitle.length() == 0)
			mSelectedFolderTitle = getString(R.string.AddselectedtoSync);
		if (mCurrentFolderTitle == null || mCurrentFolderTitle.length() == 0)
			mCurrentFolderTitle = getString(R.string.AddcurrenttoSync);
		
		// Any exception from enabling the up button is ignored, so the picker still opens without
		// it.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {			
		}
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.SelectFolder);
	}

	final static int MENU_ITEM_ADD_FOLDER = 7;
	final static int MENU_ITEM_ADD_CURRENT = 8;

	@Override
	protected void showQuickAction(View view) {		
		if (view == null)
			return;				
		QuickAction qa = new QuickAction(this);		
		
		ArrayList<File> sel = getSelectedItems();		
		File selectedFile = sel.size() > 0 ? sel.get(0) : null;
		
		// Each item is added only when its target exists, so the popup can hold zero, one or two
		// items.
		if (selectedFile != null && selectedFile.isDirectory())
			qa.addActionItem(makeItem(MENU_ITEM_ADD_FOLDER, mSelectedFolderTitle, R.drawable.ic_menu_add_folder_to_sync));

		if (mCurDir != null)
			qa.addActionItem(makeItem(MENU_ITEM_ADD_CURRENT, mCurrentFolderTitle, R.drawable.ic_menu_add_to_sync));
		

		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
			Intent intent = new Intent();
			
			switch (actionId) {
			case MENU_ITEM_ADD_FOLDER:
				// selectedFile is non-null here because this item is only added when it is a
				// directory.
				intent.setData(Uri.fromFile(selectedFile));
				break;
				
			case MENU_ITEM_ADD_CURRENT:
				intent.setData(Uri.fromFile(mCurDir));
				break;
			}
			
			setResult(Activity.RESULT_OK, intent);
			finish();
			}
		});

		qa.show(view);
	}
}
