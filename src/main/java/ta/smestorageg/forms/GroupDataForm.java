package ta.smestorageg.forms;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;

/**
 * Lists the folders shared in one group. Opening a folder starts a new instance of this form,
 * which gets the group state as a string array.
 */
public class GroupDataForm extends CloudsFileExplorer {

	GroupFoldersData mGroupData;
	
	@Override
	void getIntentData() {
		mGroupData = new GroupFoldersData(getIntent().getStringArrayExtra("GENERIC_DATA_TAG"));
		mParentDirID = getIntent().getStringExtra("DIR_ID");
	}

	@Override
	void doDataLoad() throws Exception {
		mFiles = ServerCalls.getSharedByGroupEx(getSettings(),
				this.mGroupData.mGroupID,this.mGroupData.mRootFolder,this.mGroupData.mCurFolder);
	}
	
	@Override
	protected String getPageTitle() {
		return ""+this.mGroupData.mGroupTitle;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);

		if (hasFeature(R.string.HasHelp))
			menu.add(0, MENU_ITEM_HELP, 0, getString(R.string.Help)).setIcon(
					R.drawable.ic_menu_help);

		return true;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (this.mInSelectMode) {
			boolean selected = this.mList.isItemChecked(position);
			this.mList.setItemChecked(position, selected);
		}
		else {
			CloudFileInfo fileInfo = this.getFilFromList(position);
	
			if (fileInfo == null)
				return;
			
			if (fileInfo.isDirectory()) {
				// A root of "0" means the group's top level. The first folder opened becomes the
				// root; deeper folders only change the current folder. The new instance gets a copy,
				// so this list keeps its own state for the next folder opened from it.
				GroupFoldersData data = new GroupFoldersData(this.mGroupData.toDataArray());
				if (data.mRootFolder.equals("0"))
					data.mRootFolder = fileInfo.getID();
				else
					data.mCurFolder = fileInfo.getID();
				
				Intent intent = new Intent(this, GroupDataForm.class);
				// The request code is passed down so every nested instance shares it; it defaults
				// to 112.
				int requestCode = getIntent().getIntExtra("REQUEST_TAG", REQUEST_NONE);
				
				intent.putExtra("GENERIC_DATA_TAG", data.toDataArray());
				intent.putExtra("REQUEST_TAG", requestCode);
				
				startActivityForResult(intent, requestCode);
			}
		}
	}
	
}
