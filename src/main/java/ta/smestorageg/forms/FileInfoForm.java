/*
 * Shows a file's properties as a list of name/value rows and lets the user lock or unlock the
 * file. onCreate turns the string-array extra into FileProp items that ValuesAdapter renders. When
 * the form is not for a notes folder, the lock button is hidden unless isOrg accepts the
 * properties, and its label comes from the "Locked by" value. onClick builds a lock or unlock URL
 * and runs it in a ServerCallTask. The task's result reaches onTaskFinished, which closes the form
 * on success or shows the error.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FileProp;

public class FileInfoForm extends BaseActivity {
	/**
	 * Intent extra keys: the property array, the file id used in lock calls, and a flag saying the
	 * form is for a notes folder.
	 */
	public static final String FILE_EX_INFO_TAG = "FILE_EX_INFO_TAG" ;	
	public static final String FILE_EX_ID_TAG = "FILE_EX_ID_TAG";
	public static final String IS_FOR_NOTES_FOLDER = "IS_FOR_NOTES_FOLDER";
	
	protected String getPageTitle() {
		return getString(R.string.FileDetails);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			ListView list = (ListView)findViewById(R.id.listView);
			ArrayList<FileProp> props = FileProp.fromArray(getIntent().getStringArrayExtra(FILE_EX_INFO_TAG));
			list.setAdapter(new ValuesAdapter(props));
			setPageTitleString(getPageTitle());
			Button btn = (Button)findViewById(R.id.lock_btn);
			boolean showLock = !getIntent().getBooleanExtra(IS_FOR_NOTES_FOLDER,false);
			if (showLock) {
				if (isOrg(props)) {
					for (int pos=0; pos<props.size(); pos++) {
						// An empty or null "Locked by" value means Lock, anything else means
						// Unlock. If several entries match, the last one sets the label; if none
						// match, the layout's text stays.
						if (("Locked by".equals(props.get(pos).mName))) {
							if (props.get(pos).mValue == null || props.get(pos).mValue.length() <= 0) {
								btn.setText(R.string.Lock);
							} else {
								btn.setText(R.string.Unlock);
							}
						}
					}
					btn.setOnClickListener(this);
				} else {
					btn.setVisibility(View.GONE);
				}	
			}
			View okBtn = findViewById(R.id.ok_btn);	
			okBtn.setOnClickListener(this);
			setViewBg(btn);
			setViewBg(okBtn);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
			finish();
			return;
		}
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {			
		}
	}

	@Override
	public int getLayoutXML() {
		return R.layout.file_details_ex;
	}	
	
	public void onClick(View v) {		
		String file_id = getIntent().getStringExtra(FILE_EX_ID_TAG);
		String url = "";
		if (v.getId() == R.id.lock_btn) {
			Button btn = (Button)findViewById(R.id.lock_btn);
			// The button's current label decides the call, so the label set in onCreate stands for
			// the file's lock state.
			if (btn.getText().equals(getString(R.string.Lock))) {
				url = ServerCalls.makeLockFile(getSettings(), file_id);
			} else {
				url = ServerCalls.makeUnlockFile(getSettings(), file_id);
			}
			// Uses request id 0 with no user data; the outcome comes back through onTaskFinished.
			new ServerCallTask(this, 0, null, url).execute();		
		} else if (v.getId() == R.id.ok_btn) {
			finish();
		}
	}
	
	@Override
	public void onTaskFinished(int requestID, Object user_data, XmlPullParser result, Exception error) {
		if (error == null) {
			finish();
		} else {
			showErr(getString(R.string.error_title), error);
		}
	}
	
	
	/**
	 * Returns true only when fi_public is 2, fi_orgid is above 0 and fi_orgfolderid is 0. Missing
	 * or non-numeric values stay -1 and give false. For example, public 2, orgid 5 and orgfolderid
	 * 0 give true, but orgfolderid 7 gives false.
	 */
	public boolean isOrg (ArrayList<FileProp> props) {
		try {
			int parent = -1;
			int public_f = -1;
			int org_id = -1;
		
			for (FileProp p : props) {	
				try {
					if ("fi_orgfolderid".equals(p.mName)) parent = Integer.parseInt(p.mValue);
					else if ("fi_public".equals(p.mName)) public_f = Integer.parseInt(p.mValue);
					else if ("fi_orgid".equals(p.mName)) org_id = Integer.parseInt(p.mValue);
				} catch (Exception e) {}
			}
	
			if (public_f == 2) {
				if (org_id > 0 && parent == 0) return true;				
			}
		} catch (Exception e) {			
		}
		return false;
	}
	
	class ValuesAdapter extends ArrayAdapter<FileProp> {		
		ValuesAdapter(ArrayList<FileProp> values) {
			super(FileInfoForm.this, R.layout.file_info_ex_item, values);
		}

		/**
		 * Reuses convertView when the list hands one back and inflates a new row only when it is
		 * null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Make sure we have a convertView to work with
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.file_info_ex_item, null);
			}
			// Set the text
			((TextView)convertView.findViewById(R.id.lbl_text)).setText(getItem(position).mName);
			((TextView)convertView.findViewById(R.id.val_text)).setText(getItem(position).mValue);			
			return convertView;
		}
	}
}
