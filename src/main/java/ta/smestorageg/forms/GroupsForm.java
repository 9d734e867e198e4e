/*
 * Lists the collaboration groups fetched from the server and works in one of two modes, chosen by
 * whether the intent carries SHARE_FILE_ID. In management mode a tapped group offers users,
 * rename, delete and its shared data, and a quick action creates groups. In share mode a tapped
 * group leads to sharing the file or folder with the whole group, or with one user picked in
 * UsersForm and returned through onActivityResult. Server calls run on worker threads and come
 * back through mHandler. After a change the list is refreshed by replacing this activity with a
 * fresh GroupsForm.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.XmlData;

public class GroupsForm extends GenericServerListForm  {
	/**
	 * Intent extra keys. The presence of SHARE_FILE_ID switches the form into share mode, and
	 * UsersForm returns the chosen ids under SHARE_USR_ID and SHARE_GRP_ID.
	 */
	public static final String SHARE_FILE_ID = "SHARE_FILE_ID";
	public static final String SHARE_GRP_ID = "SHARE_GRP_ID";
	public static final String SHARE_IS_DIR = "SHARE_IS_DIR";
	public static final String SHARE_USR_ID = "SHARE_USR_ID";
	/**
	 * Request code used for UsersForm in share mode; onActivityResult matches on it to open the
	 * sharing dialog.
	 */
	public static final int	  CHOOSE_USER = 10;
	
	/**
	 * mGroups holds the last list from the server; mSelected points into it by list position.
	 */
	BusinessGroup mSelected,mGroups[];
	
	String	mShareID;
	boolean mIsForShareFile,mIsDir;
	OrgSharingOptions mOrgShareOptions;
	
	@Override
	protected String getPageTitle() {
		if (!mIsForShareFile)
			return this.getString(R.string.CollaborationGroups);
		else
			return this.getString(R.string.Selectagroup);
	}
	
	@Override
	void setSelected(int ind) {
		// Positions map one to one onto mGroups because getItems builds the list entries in the
		// same order.
		this.mSelected = this.mGroups[ind];
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);

		// Acts on mSelected as it stands after the base-class click handling: group actions in
		// management mode, sharing choices in share mode.
		if (!this.mIsForShareFile)
			this.showGroupActions(this.mSelected);
		else
			this.showShareDlg(this.mSelected);
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		super.onItemLongClick(parent, view, position, id);

		// A long press opens group actions only in management mode, yet returning true consumes
		// the event in both modes.
		if (!this.mIsForShareFile)
			this.showGroupActions(this.mSelected);
		
		return true;
	}

	@Override
	ListItem[] getItems() {
		ListItem[] ret = new ListItem[this.mGroups.length];
		for (int i=0;i<this.mGroups.length;i++) {
			ret[i] = new ListItem(mGroups[i].gr_title,R.drawable.ic_list_group);
		}
		return ret;
	}
	
	static final int MENU_ITEM_NEW_GROUP = 11;

	void showGroupActions(BusinessGroup grp) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.Selectaction)
		.setItems(R.array.group_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the chosen entry in R.array.group_actions, so these cases
				// must follow that array's order.
				switch(which) {
					case 0: showUsers(grp); break;
					case 1: showRename(grp); break;
					case 2: showDelete(grp); break;
					case 3: showGroupData(grp); break;
				}
			}
		})
		.create().show();
	}
	
	void showShareDlg(BusinessGroup grp) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.Selectaction)
		.setItems(R.array.share_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 0: showUsers(grp); break;
					// Sharing with the whole group: no user id is passed, and is_group makes
					// showSharingDlg send "0" as the user id.
					case 1: showSharingDlg(grp.gr_id,null,true); break;
				}
			}
		})
		.create().show();
	}
	
	
	void showUsers(BusinessGroup grp) {
		// The group reaches UsersForm through the static Utils.mSelectGroup rather than through
		// the intent.
		Utils.mSelectGroup = grp;
		Intent intent = new Intent(this, UsersForm.class);
		
		// In share mode the file id goes along and CHOOSE_USER brings the chosen user back to
		// onActivityResult; otherwise REQUEST_NONE is used.
		if (this.mIsForShareFile) {
			intent.putExtra(SHARE_FILE_ID, this.mShareID);
			startActivityForResult(intent, CHOOSE_USER);
		}
		else
			startActivityForResult(intent, REQUEST_NONE);
	}
	
	void showRename(final BusinessGroup grp) {
		LayoutInflater li = LayoutInflater.from(this);
		final View view = li.inflate(R.layout.rename_dlg, null);

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ui_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The typed text goes to renameGroup without any check, including
								// an empty name.
								String new_name = ((EditText) view.findViewById(R.id.new_name))
								.getText().toString();
								
								GroupsForm.this.showWait();

								final String new_name_f = new_name;
								
								// The server call runs off the UI thread. Success rebuilds the
								// form through refershListFromThread, and failure is reported with
								// showErrT from the worker thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											ServerCalls.renameGroup(getSettings(), 
													new_name_f, grp.gr_id);
											
											refershListFromThread();
										} catch (Exception e) {
											showErrT(getString(R.string.error_title), e);
										}
									}
								}).start();
									
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();

		dlg.setTitle(R.string.Rename);
		dlg.setView(view);

		TextView oldName = (TextView) view.findViewById(R.id.old_name);
		// The current title fills the old_name view so it appears next to the new-name field.
		oldName.setText(grp.gr_title);

		dlg.show();
	}
	

	void showDelete(final BusinessGroup grp) {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ui_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {


								GroupsForm.this.showWait();

								// Deletion runs on a worker thread and, like rename, refreshes the
								// whole form when the server call returns.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											ServerCalls.deleteGroup(getSettings(), 
													grp.gr_id);
											
											refershListFromThread();
										} catch (Exception e) {
											showErrT(getString(R.string.error_title), e);
										}
									}
								}).start();
									
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();

		dlg.setTitle(R.string.Delete);
		dlg.setMessage(this.getString(R.string.DeleteConfirm) + " "+grp.gr_title);

		dlg.show();
	}

	@Override
	void getIntentData() {
		this.mShareID = getIntent().getStringExtra(SHARE_FILE_ID);
		
		// mIsDir is read only when a share id exists; otherwise it keeps its default of false.
		if (this.mShareID!=null)
			this.mIsDir = getIntent().getBooleanExtra(SHARE_IS_DIR, false);

		this.mIsForShareFile = (this.mShareID!=null);
		
		if (this.mIsForShareFile)
			this.setTitleString(this.getString(R.string.Selectagroup));
		else
			this.setTitleString(this.getString(R.string.CollaborationGroups));
	}

	@Override
	void doDataLoad() throws Exception {
		this.mGroups = ServerCalls.getGroupsList(this.getSettings());
		
		// Sharing options are fetched only in share mode. If that call fails, options built from
		// an empty XmlData are used instead, so the group list still loads.
		if (this.mIsForShareFile) {
			try {
				this.mOrgShareOptions = ServerCalls.getUserSharingOptions(this.getSettings());
			}
			catch(Exception e) {
				this.mOrgShareOptions = new OrgSharingOptions(new XmlData());
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		this.setSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		// Cleared when the list reports that nothing is selected.
		this.mSelected = null;
	}

	/**
	 * id is the user to share with and is ignored when is_group is true. The item shared is always
	 * mShareID, and mIsDir picks the folder or file server call.
	 */
	public void showSharingDlg(final String grp_id,final String id,final boolean is_group) {
		LayoutInflater li = LayoutInflater.from(this);
		final View view = li.inflate(R.layout.share_file_dlg, null);

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ui_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String msg = ((EditText) view.findViewById(R.id.msgFld))
								.getText().toString();
								String exp_s = ((EditText) view.findViewById(R.id.ExpFld))
								.getText().toString();
								
								
								int exp_days = 0;
								// Empty text or "0" leaves exp_days at 0; any other text is
								// parsed, so "30" gives 30.
								if (exp_s!=null && exp_s.length()>0 && !exp_s.equals("0")) 
									exp_days = Integer.parseInt(exp_s);

								final String msg_f = msg;
								final int exp_days_f = exp_days;
								final String user_id_f = (is_group) ? "0":id;

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											// Folders and files use separate server calls fed the
											// same group, expiry, message, item and user
											// arguments.
											if (mIsDir)
												ServerCalls.doShareFolderWithGroup(
														getSettings(), grp_id, exp_days_f, 
														msg_f, mShareID, user_id_f ,false);
											else
												ServerCalls.doShareFileWithGroup(
														getSettings(), grp_id, exp_days_f, 
														msg_f, mShareID, user_id_f);
											
											// doFinish is posted to mHandler so it runs on the UI
											// thread, closing the picker with RESULT_OK only after
											// the share call returned without an exception.
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													doFinish(RESULT_OK, null);
												}
											});
										} catch (Exception e) {
											showErrT(getString(R.string.error_title), e);
										}
									}
								}).start();
									
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();

		dlg.setTitle(R.string.ShareFile);
		dlg.setView(view);

		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==CHOOSE_USER) {
			// Any return from UsersForm, OK or cancelled, sets mJustStarted. Only RESULT_OK opens
			// the sharing dialog for the user and group ids that UsersForm sent back.
			this.mJustStarted.set(true);
			
			if (resultCode == Activity.RESULT_OK) {
				String user_id = data.getStringExtra(SHARE_USR_ID);
				String group_id = data.getStringExtra(SHARE_GRP_ID);
				this.showSharingDlg(group_id, user_id,false);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void showQuickAction(View view) {

    	if (view == null)
    		return;
    	
		QuickAction quickAction = new QuickAction(this);
		
		// New group is offered only in management mode and Help only when the HasHelp feature is
		// on, so in share mode without help the popup has no items.
		if (!this.mIsForShareFile)
        	quickAction.addActionItem(makeItem(MENU_ITEM_NEW_GROUP, 
        			R.string.NewGroup, R.drawable.ic_menu_new_group));
       
        if (hasFeature(R.string.HasHelp))
        	quickAction.addActionItem(makeItem(MENU_ITEM_HELP, 
        			R.string.Help, R.drawable.ic_menu_help));

        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                            int actionId) {
                    	switch(actionId) {
                    	case MENU_ITEM_NEW_GROUP: showNewGroupDlg(); break;
                    	case MENU_ITEM_HELP: showHelp(); break;
                    	}
                    }
            });

        quickAction.show(view);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Any exception here, for example when there is no action bar, is swallowed so the
			// form still opens.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e) {
		}
	}
	
	void showNewGroupDlg() {
		LayoutInflater li = LayoutInflater.from(this);
		final View view = li.inflate(R.layout.new_group_dlg, null);

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ui_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String name_ = ((EditText) view.findViewById(R.id.nameFld))
								.getText().toString();
								String descr_ = ((EditText) view.findViewById(R.id.descrFld))
								.getText().toString();
								
								GroupsForm.this.showWait();
								
								// name_ and descr_ are effectively final locals, which lets the
								// worker thread capture them.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											ServerCalls.createNewGroup(
													getSettings(), name_,descr_);
											
											refershListFromThread();
										} catch (Exception e) {
											showErrT(getString(R.string.error_title), e);
										}
									}
								}).start();
									
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();

		dlg.setTitle(R.string.NewGroup);
		dlg.setView(view);

		dlg.show();
	}

	/**
	 * Called from worker threads, so it posts to mHandler. It refreshes by starting a new
	 * GroupsForm and finishing this one.
	 */
	public void refershListFromThread() {
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The new GroupsForm gets no extras, so it always opens in management mode. It is
				// started before this one finishes.
				Intent intent = new Intent(GroupsForm.this, GroupsForm.class);
				startActivityForResult(intent, REQUEST_NONE);
				GroupsForm.this.doFinish(Activity.RESULT_OK, null);
				
			}
		});
	}

	void showGroupData(BusinessGroup grp) {
		// The group id and title are packed with GroupFoldersData into the string array that
		// showForm passes to GroupDataForm.
		showForm(GroupDataForm.class, new GroupFoldersData(grp.gr_id,grp.gr_title).toDataArray());
	}
	
}
