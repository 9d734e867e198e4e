package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;

/**
 * Lets the user check local files; Copy here copies them into the folder given by
 * COPY_TO_DIR_TAG and returns RESULT_OK.
 */
public class LocalFileBrowserEx extends LocalFileBrowser {
	public static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";

	static final int MENU_ITEM_COPY_HERE = 6;

	File mTargetDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mTargetDir = new File(getIntent().getStringExtra(COPY_TO_DIR_TAG));
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.SelectFile);
	}

	/**
	 * Folders open as usual; a tapped file is only checked or unchecked by the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		File f = getFileFromList(position);
		if (f != null && f.isDirectory()) super.onItemClick(l, v, position, id);
	}

	@Override
	protected void showQuickAction(View view) {
		if (view == null) return;
		final ArrayList<File> files = new ArrayList<File>();
		for (File f : getSelectedItems()) {
			if (!f.isDirectory()) files.add(f);
		}
		if (files.isEmpty()) return;

		QuickAction qa = new QuickAction(this);
		qa.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == MENU_ITEM_COPY_HERE) doCopy(files);
			}
		});
		qa.show(view);
	}

	void doCopy(final ArrayList<File> files) {
		showWait(getString(R.string.CopyingFiles));
		new Thread(new Runnable() {
			public void run() {
				try {
					for (File f : files) {
						FileUtils.copyFile(f, new File(mTargetDir, f.getName()), false);
					}
					mHandler.post(new Runnable() {
						public void run() {
							closeWaitDirect();
							doFinish(RESULT_OK, null);
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}
}
