package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.GroupUser;

/**
 * Lists the users of the group in Utils.mSelectGroup. In share mode (SHARE_FILE_ID given) a click
 * picks the user and returns SHARE_USR_ID and SHARE_GRP_ID to GroupsForm.
 */
public class UsersForm extends GenericServerListForm {

	GroupUser mSelected;
	boolean mIsForShareFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	@Override
	protected String getPageTitle() {
		return Utils.mSelectGroup.gr_title;
	}

	@Override
	void getIntentData() {
		mIsForShareFile = getIntent().getStringExtra(GroupsForm.SHARE_FILE_ID) != null;
	}

	@Override
	void doDataLoad() throws Exception {
		// The users came with the group list.
	}

	@Override
	ListItem[] getItems() {
		GroupUser[] users = Utils.mSelectGroup.mUsers;
		ListItem[] ret = new ListItem[users.length];
		for (int i = 0; i < users.length; i++) {
			ret[i] = new ListItem(users[i].getUserName(), R.drawable.ic_list_group);
		}
		return ret;
	}

	@Override
	void setSelected(int position) {
		mSelected = Utils.mSelectGroup.mUsers[position];
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		if (mIsForShareFile) {
			Intent res = new Intent();
			res.putExtra(GroupsForm.SHARE_USR_ID, mSelected.getUserID());
			res.putExtra(GroupsForm.SHARE_GRP_ID, Utils.mSelectGroup.gr_id);
			setResult(RESULT_OK, res);
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		setSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		mSelected = null;
	}
}
