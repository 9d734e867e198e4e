package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.Utils;

/**
 * Browses local folders, starting at START_DIR_TAG or at the base folder. A tap opens a folder or
 * shows a file in its default app; a long press offers the item's actions.
 */
public class LocalFileBrowser extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String START_DIR_TAG = "START_DIR_TAG";

	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_DELETE = 2;
	static final int MENU_ITEM_RENAME = 3;
	static final int MENU_ITEM_NEW_FOLDER = 4;
	static final int MENU_ITEM_UPLOAD = 5;

	protected ListView mList;
	protected File mCurDir;
	BaseListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = (ListView) findViewById(R.id.listView);
		doInitialNav();
	}

	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}

	protected String getPageTitle() {
		if (mCurDir != null) {
			return mCurDir.getPath();
		}
		return getString(R.string.local_files);
	}

	public void doInitialNav() {
		String startDir = getIntent().getStringExtra(START_DIR_TAG);
		if (startDir != null) {
			getDir(new File(startDir));
		} else {
			getRootDir();
		}
	}

	protected void getRootDir() {
		try {
			getDir(getSettings().getBaseFolder());
		} catch (Exception e) {
			showErr(getString(R.string.SDCardError), e);
		}
	}

	/**
	 * Lists dir with a "../" row first when it has a parent. A new adapter is set, so the checked
	 * items are cleared.
	 */
	protected void getDir(File dir) {
		mCurDir = dir;
		File[] files = dir.listFiles(new SMEFileFilter());
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new FileComparator());

		mAdapter = new BaseListAdapter(this, Utils.getFileItems(this, files, false, dir.getParentFile()), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		setPageTitleString(getPageTitle());
	}

	void refresh() {
		getDir(mCurDir);
	}

	protected File getFileFromList(int position) {
		try {
			return (File) ((ListItem) mAdapter.getItem(position)).mObject;
		} catch (Exception e) {
			SMELogger.addLog(this, "", e);
			return null;
		}
	}

	protected ArrayList<File> getSelectedItems() {
		ArrayList<File> rc = new ArrayList<File>();
		int count = mList.getAdapter().getCount();
		for (int i = 0; i < count; ++i) {
			if (mList.isItemChecked(i)) {
				File f = getFileFromList(i);
				if (f != null) {
					rc.add(f);
				}
			}
		}
		return rc;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		File f = getFileFromList(position);
		if (f == null) return;

		if (f.isDirectory()) {
			if (f.canRead()) {
				getDir(f);
			} else {
				AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setMessage(getString(R.string.ReadErr1));
				dlg.show();
			}
		} else {
			Utils.showInDefApp(this, f);
		}
	}

	/**
	 * The pressed item becomes the checked one. The "../" row is not a child of the current folder
	 * and gets no menu.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		File f = getFileFromList(position);
		if (f == null || !mCurDir.equals(f.getParentFile())) return true;

		mList.setItemChecked(position, true);
		if (f.isDirectory()) {
			showFolderOptionsMenu(v, f);
		} else {
			showFileOptionsMenu(v, f);
		}
		return true;
	}

	protected void showFolderOptionsMenu(View view, File fileClicked) {
		if (view == null) return;
		QuickAction popup = new QuickAction(this);
		popup.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
		popup.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		popup.setTag(fileClicked);
		popup.setOnActionItemClickListener(this);
		popup.show(view);
	}

	void showFileOptionsMenu(View view, File fileClicked) {
		if (view == null) return;
		QuickAction popup = new QuickAction(this);
		popup.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
		if (hasFeature(R.string.HasUpload)) {
			popup.addActionItem(makeItem(MENU_ITEM_UPLOAD, R.string.Upload, R.drawable.ic_menu_upload_file));
		}
		popup.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
		popup.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		popup.setTag(fileClicked);
		popup.setOnActionItemClickListener(this);
		popup.show(view);
	}

	/**
	 * Actions for the current folder.
	 */
	@Override
	protected void showQuickAction(View view) {
		if (view == null) return;
		QuickAction popup = new QuickAction(this);
		popup.addActionItem(makeItem(MENU_ITEM_NEW_FOLDER, R.string.new_folder, R.drawable.ic_menu_new_folder));
		if (hasFeature(R.string.HasHelp)) {
			popup.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		}
		popup.setOnActionItemClickListener(this);
		popup.show(view);
	}

	/**
	 * Shared by the menus above; the item menus carry their file as the tag.
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		File f = (File) source.getTag();
		switch (actionId) {
		case MENU_ITEM_VIEW:
			Utils.showInDefApp(this, f);
			break;
		case MENU_ITEM_UPLOAD:
			doUpload(f);
			break;
		case MENU_ITEM_RENAME:
			showRenameDlg(f);
			break;
		case MENU_ITEM_DELETE:
			showDeleteDlg(f);
			break;
		case MENU_ITEM_NEW_FOLDER:
			showNewFolderDlg();
			break;
		case MENU_ITEM_HELP:
			showHelp();
			break;
		}
	}

	/**
	 * The cloud explorer is started in share mode: the user opens the target folder and uploads
	 * there.
	 */
	void doUpload(File f) {
		Intent intent = new Intent(this, CloudsFileExplorer.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		showForm(intent, REQUEST_NONE);
	}

	/**
	 * The choice index follows R.array.local_delete_actions: 0 deletes the local item only, 1 also
	 * marks it in SyncManager for deletion on the server.
	 */
	void showDeleteDlg(final File file) {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Delete) + " " + file.getName())
		.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					FileUtils.delete(file);
					file.delete();
					refresh();
					break;
				case 1:
					FileUtils.delete(file);
					file.delete();
					try {
						SyncManager.markFileForDelete(file);
						refresh();
					} catch (Exception e) {
						showErr(getString(R.string.error_title), e);
					}
					break;
				}
			}
		})
		.create().show();
	}

	void showRenameDlg(final File file) {
		final View v = LayoutInflater.from(this).inflate(R.layout.rename_dlg, null);
		((TextView) v.findViewById(R.id.old_name)).setText(file.getName());
		((EditText) v.findViewById(R.id.new_name)).setText(file.getName());

		new AlertDialog.Builder(this)
		.setTitle(R.string.menu_rename)
		.setView(v)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newName = ((EditText) v.findViewById(R.id.new_name)).getText().toString().trim();
				if (newName.length() == 0) {
					showErr(getString(R.string.Pleaseprovidevalidname), null);
					return;
				}
				file.renameTo(new File(file.getParentFile(), newName));
				refresh();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}

	void showNewFolderDlg() {
		final View v = LayoutInflater.from(this).inflate(R.layout.single_edit_dlg, null);
		((TextView) v.findViewById(R.id.input_title)).setText(R.string.Name);

		new AlertDialog.Builder(this)
		.setTitle(R.string.new_folder)
		.setView(v)
		.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = ((EditText) v.findViewById(R.id.input_fld)).getText().toString().trim();
				if (name.length() == 0) {
					showErr(getString(R.string.Pleaseprovidefoldername), null);
					return;
				}
				new File(mCurDir, name).mkdir();
				refresh();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}
}
