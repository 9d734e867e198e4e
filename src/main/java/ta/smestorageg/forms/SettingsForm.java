/*
 * Edits app settings: PIN lock, base and photo-upload folders, SSL and EU server modes,
 * notifications, cache use, Wi-Fi-only and photo auto-upload, plus a cache size readout with a
 * clear button. onCreate loads current values from getSettings(). The SSL, EU, notification, cache
 * and Wi-Fi checkboxes write their setting as soon as they change, while the PIN, auto-upload flag
 * and server address are written only from the Save branch of onClick. Folder pickers are launched
 * with request codes 113 (base folder), 20 (local photo folder) and 115 (remote upload folder),
 * and onActivityResult stores whichever result comes back.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.UiUtils;

public class SettingsForm extends BaseActivity
{

	CheckBox mPinCB;
	EditText mPinEdit;
	Button mSaveBtn;

	Button mPickFolderBtn;
	EditText mFolderAdrFld;
	Button mPicUploadFolderBtn;
	Button mPickLocalFolderBtn;

	EditText mPicUploadFolderFld;
	EditText mLocalPicFld;
	CheckBox mPicAutoUploadCB;
	CheckBox mWiFiOnlyCB;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPinCB = (CheckBox) findViewById(R.id.pinCB);

		mWiFiOnlyCB = (CheckBox) findViewById(R.id.wifiOnlyCB);

		mPicAutoUploadCB = (CheckBox) findViewById(R.id.enablePhotoUploadCB);

		mSaveBtn = (Button) findViewById(R.id.saveBtn);

		mPicUploadFolderBtn = (Button) findViewById(R.id.pickServerFolderBtn);
		mPickLocalFolderBtn = (Button) findViewById(R.id.pickLocalFolderBtn);

		mSaveBtn.setOnClickListener(this);
		mPicUploadFolderBtn.setOnClickListener(this);
		mPickLocalFolderBtn.setOnClickListener(this);

		mPickFolderBtn = (Button) findViewById(R.id.pickFolderBtn);
		mPickFolderBtn.setOnClickListener(this);

		mPinEdit = (EditText) findViewById(R.id.pinFld);

		mFolderAdrFld = (EditText) findViewById(R.id.folderAdrFld);
		mPicUploadFolderFld = (EditText) findViewById(R.id.srvPhtoFolderFld);

		mLocalPicFld = (EditText) findViewById(R.id.localPhtoFolderFld);

		try
		{
			mFolderAdrFld.setText(getSettings().getBaseFolderPath());
		}
		catch (Exception e)
		{
			mFolderAdrFld.setText(R.string.Erroraccessingthefolder);
		}

		try
		{
			mPicUploadFolderFld.setText(getSettings().getPicUploadFolderPath());
		}
		catch (Exception e)
		{
			mPicUploadFolderFld.setText(R.string.Erroraccessingthefolder);
		}

		try
		{
			// Camera pics
			String localPicFolder = getSettings().getLocalPicFolder();
			// When no local photo folder is stored yet, the suggestion from SyncManager is saved
			// at once, so the field and settings agree even if Save is never pressed.
			if (localPicFolder == null)
			{
				localPicFolder = SyncManager.getCamerFolderSuggestion(this);
				getSettings().setLocalPicFolder(localPicFolder);
			}

			mLocalPicFld.setText(localPicFolder);
		}
		catch (Exception e)
		{
			mLocalPicFld.setText(R.string.Erroraccessingthefolder);
		}

		mPicAutoUploadCB.setChecked(getSettings().isPicUploadEnabled());

		CheckBox cb = (CheckBox) findViewById(R.id.sslCB);
		cb.setChecked(getSettings().isSSLModeOn());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean flag)
			{
				// Both server-mode boxes update settings at once and then redisplay getSrvAdr(),
				// since the shown address depends on the mode; Save later copies that displayed
				// text back with setSrvAdr.
				getSettings().setSSLMode(flag);

				((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
						.getSrvAdr());

			}
		});

		cb = (CheckBox) findViewById(R.id.euServerCB);
		cb.setChecked(getSettings().isEUModeOn());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean flag)
			{
				getSettings().setEUMode(flag);

				((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
						.getSrvAdr());

			}
		});

		// When isLib() is true the EU checkbox is hidden, though its checked state and listener
		// are still set above.
		if (isLib())
		{
			cb.setVisibility(View.GONE);
		}

		cb = (CheckBox) findViewById(R.id.notifCB);
		cb.setChecked(getSettings().hasNotifications());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean flag)
			{
				getSettings().enableNotifications(flag);
			}
		});

		cb = (CheckBox) findViewById(R.id.cacheCB);
		cb.setChecked(getSettings().useCache());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean flag)
			{
				getSettings().setUseCache(flag);
			}
		});

		mPicAutoUploadCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton chb, boolean v)
					{
						// Free accounts cannot enable auto-upload: the box is unchecked again,
						// which re-enters this listener with v false and shows nothing more. Other
						// accounts only get the R.string.re_launch toast; the setting itself is
						// stored on Save.
						if (v && MainActivity.mIsFreeAccount)
						{
							chb.setChecked(false);
							Toast.makeText(SettingsForm.this,
									R.string.featureonly, Toast.LENGTH_LONG)
									.show();
						}
						else if (v)
						{
							Toast.makeText(SettingsForm.this,
									R.string.re_launch, Toast.LENGTH_LONG)
									.show();
						}
					}
				});

		mWiFiOnlyCB.setChecked(getSettings().isOnWiFi());
		mWiFiOnlyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean flag)
			{
				getSettings().setOnWiFiOnly(flag);
			}
		});

		((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
				.getSrvAdr());

		setCacheSize();

		findViewById(R.id.cleacrCacheBtn).setOnClickListener(this);

		setViewBg(mSaveBtn);
		setViewBg(mSaveBtn);
		setViewBg(mPickFolderBtn);
		setViewBg(mPicUploadFolderBtn);
		setViewBg(mPickLocalFolderBtn);
		setViewBg(findViewById(R.id.cleacrCacheBtn));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Returns false to abort Save when the PIN box is checked but the field is empty. An unchecked
	 * box stores a null PIN, and any non-empty text is stored as typed.
	 */
	boolean handlePinSettings()
	{
		String pin = mPinEdit.getText().toString();

		if (!mPinCB.isChecked())
		{
			getSettings().setPinCode(null);

		}
		else
		{
			if (pin.length() == 0)
			{
				showErr(getString(R.string.Pinenteredisnotvalid), null);
				return false;

			}

			// save or change
			getSettings().setPinCode(pin);

		}

		return true;
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.settings_form;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reflects a stored PIN on every resume; when none is stored the box is left in its
		// current state.
		String pin = getSettings().getPinCode();

		if (pin != null)
		{
			mPinCB.setChecked(true);
			mPinEdit.setText(pin);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == mSaveBtn)
		{
			// The PIN is stored here, before the photo-folder checks below, so it stays changed
			// even if those checks then block Save.
			if (!handlePinSettings())
				return;

			// Auto-upload needs both a remote and a local folder; either field empty blocks Save
			// with the same warning and leaves the auto-upload setting unchanged.
			if (mPicAutoUploadCB.isChecked()
					&& mPicUploadFolderFld.getText().toString().length() == 0)
			{
				showErr(getString(R.string.PicautouploadWar), null);
				return;
			}

			if (mPicAutoUploadCB.isChecked()
					&& mLocalPicFld.getText().toString().length() == 0)
			{
				showErr(getString(R.string.PicautouploadWar), null);
				return;
			}

			getSettings().setPicAUtoUpload(mPicAutoUploadCB.isChecked());

			getSettings().setSrvAdr(
					((TextView) findViewById(R.id.srvAdrFld)).getText()
							.toString());

			setResult(RESULT_OK);
			finish();
		}
		else if (v == mPickFolderBtn)
		{
			Intent intent = new Intent(this, DirPickerForm.class);
			intent.putExtra("TITLE_ONE_TAG",
					getString(R.string.Setselectedfolder));
			intent.putExtra("TITLE_TWO_TAG",
					getString(R.string.Setcurrentfolder));
			startActivityForResult(intent, 113);
			return;
		}
		else if (v == mPickLocalFolderBtn)
		{
			Intent intent = new Intent(this, PickLocalFolderForm.class);
			intent.putExtra("START_DIR_TAG", "/");
			startActivityForResult(intent, 20);
		}
		else if (v == mPicUploadFolderBtn)
		{
			// Choosing a remote upload folder is refused for free accounts with the same
			// R.string.featureonly toast as the auto-upload box.
			if (MainActivity.mIsFreeAccount)
			{
				Toast.makeText(this, R.string.featureonly, Toast.LENGTH_LONG)
						.show();
				return;
			}

			selectRemoteFolder();

		}
		else if (v.getId() == R.id.cleacrCacheBtn)
		{
			clearCache();
		}
	}

	/**
	 * Stores the picked directory as base folder only if it can be both read and written;
	 * otherwise it returns without a message. A conversion or settings failure shows an error and
	 * skips the refresh of the displayed path.
	 */
	void setFolder(Intent data)
	{
		try
		{
			Uri uri = data.getData();
			File file = FileUtils.fileFromUri(uri);
			if (!file.canRead() || !file.canWrite())
				return;

			getSettings().setBaseFolder(file);
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
			return;
		}

		try
		{
			mFolderAdrFld.setText(getSettings().getBaseFolderPath());
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes must match those used when launching: 113 base folder, 115 remote folder
		// (result in DIR_ID and DIR_NAME), 20 local folder (result in SELECTED_DIR_TAG). Results
		// other than RESULT_OK are ignored.
		if (requestCode == 113)
		{
			if (resultCode == RESULT_OK)
			{
				setFolder(data);
			}
		}
		else if (requestCode == 115)
		{
			if (resultCode == RESULT_OK)
			{
				String folderId = data.getStringExtra("DIR_ID");
				String folderpath = data.getStringExtra("DIR_NAME");

				getSettings().setPicUploadFolderID(folderId);
				getSettings().setPicUploadFolderPath(folderpath);

				// The field shows the path read back from settings rather than the returned
				// DIR_NAME.
				mPicUploadFolderFld.setText(getSettings()
						.getPicUploadFolderPath());

			}
		}
		else if (requestCode == 20)
		{
			if (resultCode == RESULT_OK && data != null)
			{
				String res = data.getStringExtra("SELECTED_DIR_TAG");
				if (res != null)
				{
					File localDir = new File(res);
					// An unreadable directory is dropped without a message, keeping the previous
					// folder.
					if (localDir.canRead())
					{
						getSettings().setLocalPicFolder(res);

						mLocalPicFld.setText(res);
					}
				}

			}
		}
	}

	void clearCache()
	{
		try
		{
			// This failure is caught on its own so the app cache directory is still deleted; the
			// size readout is refreshed whatever happens.
			try{FileUtils.clearCache(this);}
			catch(Exception e){}
			
			FileUtils.delete(FoldersCache.getAppCacheDir(this));
		}
		catch (Exception e)
		{
		}

		setCacheSize();
	}

	void setCacheSize()
	{
		// Any failure leaves the previous text in the cache size field.
		try
		{
			long cacheSize = FileUtils.getCacheSize(this);
			String res = UiUtils.humanReadableByteCount(cacheSize);
			((TextView) findViewById(R.id.cacheSizeFld)).setText(res);
		}
		catch (Exception e)
		{
		}
	}

	void selectRemoteFolder()
	{
		Intent intent = new Intent(this, CloudsFileExplorer.class);
		// The request code is also sent as an extra; the same 115 is matched in onActivityResult.
		intent.putExtra("REQUEST_TAG", 115);
		startActivityForResult(intent, 115);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

}
