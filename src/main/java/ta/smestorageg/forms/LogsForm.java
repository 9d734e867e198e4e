/*
 * Lets the user choose a logging level, clear the stored logs, or zip and send them, through three
 * buttons handled in onClick. The spinner position is stored directly as the level in
 * SettingsStore and read back into the selection, so the order of its entries defines the level
 * numbers.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.SettingsStore;

public class LogsForm extends BaseActivity {

	Button mSaveBtn;
	Button mSendBtn;
	Button mClearBtn;
	Spinner mLogLevelFld;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mSaveBtn.setOnClickListener(this);

		mSendBtn = (Button) findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(this);

		mClearBtn = (Button) findViewById(R.id.clearLogs);
		mClearBtn.setOnClickListener(this);

		mLogLevelFld = (Spinner) findViewById(R.id.logLevelSP);

		// Positions run from 0, errors only, to 5, everything, in the order the entries are added.
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.onlylogerrors));
		adapter.add(getString(R.string.logerrorsandwarnings));
		adapter.add(getString(R.string.logimportantinfo));
		adapter.add(getString(R.string.logdetails));
		adapter.add(getString(R.string.logmoredetails));
		adapter.add(getString(R.string.logeverything));

		mLogLevelFld.setAdapter(adapter);

		SettingsStore ss = new SettingsStore(this);
		mLogLevelFld.setSelection(ss.getLogLevel());
		
		setViewBg(mSendBtn);
		setViewBg(mSaveBtn);
		setViewBg(mClearBtn);
		
	}
	

	
	public int getLayoutXML() {
		return R.layout.logging_form;
	}

	public void onClick(View src) {
		if (src == mSaveBtn) {
			// Save stores the chosen position and closes the screen; leaving any other way keeps
			// the previous level.
			new SettingsStore(this).setLogLevel(mLogLevelFld
					.getSelectedItemPosition());
			finish();
		} else if (src == mClearBtn) {
		
				// A failure to clear is shown instead of the toast.
				try {
					SMELogger.clearLogs(this);
				} catch (Exception e) {
					showErr(getString(R.string.error_title), e);
					return;
				}
				
				Toast.makeText(this, R.string.Logscleared, Toast.LENGTH_SHORT).show();
		
		} else if (src == mSendBtn) {
			// Zipping and sending runs on a worker thread while the wait indicator is shown. Then
			// the UI handler closes the indicator and finishes the screen on the main thread,
			// whether sending succeeded or not.
			showWait();
			new Thread(new Runnable() {
				public void run() {
					try {
						SMELogger.zipAndSend(LogsForm.this);
					} catch (Exception e) {
					}
					mHandler.post(new Runnable() {
						public void run() {
							closeWaitDirect();
							finish();
						}
					});
				}
			}).start();

		}

	}

	/**
	 * Returning true with nothing inflated gives this screen an empty options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
