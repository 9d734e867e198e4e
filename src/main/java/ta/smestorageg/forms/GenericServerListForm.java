/*
 * Base for list screens filled from the server. onCreate reads intent data, starts a
 * ServerLoadTask and sets the title. The task shows a cancellable progress dialog and runs
 * doDataLoad on a background thread. Back on the UI thread it either reports the error or builds
 * the list from getItems. Subclasses supply the four abstract methods, and clicks or long clicks
 * mark the row and pass its position to setSelected.
 */
package ta.smestorageg.forms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;

public abstract class GenericServerListForm extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	BaseListAdapter mAdapter;
	ListView mList;

	protected String getPageTitle() {
		return "";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the load, since doDataLoad runs on values read from the intent.
		getIntentData();
		doServerDataLoad();
		setPageTitleString(getPageTitle());
	}

	public int getLayoutXML() {
		return R.layout.main;
	}



	public void onItemClick(AdapterView l, View v, int position, long id) {
		v.setSelected(true);
		setSelected(position);
	}

	public boolean onItemLongClick(AdapterView l, View v, int position, long id) {
		v.setSelected(true);
		setSelected(position);
		// Returning true consumes the long press.
		return true;
	}
	
	// Passed to BaseListAdapter; subclasses may override to skip the color filter
	boolean doSkipColorFilter() {
		return false;
	}

	// Passed to BaseListAdapter; subclasses may override to skip the "more" color filter
	boolean doSkipMoreColorFilter() {
		return false;
	}	

	public void reloadData(ListItem[] files) {
		showList(files);
	}
	
	abstract ListItem[] getItems();
	abstract void setSelected(int selected_pos);
	abstract void getIntentData();
	abstract void doDataLoad() throws Exception; 

	public void doServerDataLoad() {
		new ServerLoadTask().execute();
	}

	/**
	 * Builds a new adapter on every call and registers this form for clicks, long clicks and
	 * selection. items must be non-null; an empty array still sets an empty list and shows a
	 * toast.
	 */
	public void showList(ListItem[] items) {
		mAdapter = new BaseListAdapter(this, items, doSkipColorFilter(), doSkipMoreColorFilter());
		mList = (ListView) findViewById(R.id.listView);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);

		if (items.length == 0) {
			Toast.makeText(this, getString(R.string.Noitemstodisplay),
					Toast.LENGTH_LONG).show();
		}
	}
	
	public class ServerLoadTask extends AsyncTask<Void, Void, Void> implements
			DialogInterface.OnCancelListener {
		protected String mURL;
		protected Exception mError;
		protected XmlPullParser mResult;
		protected BaseActivity mActivity;
		protected int mRequest;
		protected Object mUserData;
		protected ProgressDialog mWaitDlg;

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute, so the dialog is dismissed
		 * and no list or error is shown.
		 */
		protected void onCancelled() {
			try {				
				mWaitDlg.dismiss();
			} catch (Exception e) {
			}
		}

		protected void onPostExecute(Void v) {
			try {
				mWaitDlg.dismiss();
			} catch (Exception e) {
			}
			if (mError != null) {
				showErr(getString(R.string.error_title), mError);
			} else {
				showList(getItems());
			}
		}

		protected void onPreExecute() {
			try {
				mWaitDlg = ProgressDialog.show(GenericServerListForm.this, null, getString(R.string.Pleasewait), true, true, this);
				mWaitDlg.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
			}
		}

		/**
		 * Runs off the UI thread, so a failure is kept in mError and reported later by
		 * onPostExecute, not shown here.
		 */
		protected Void doInBackground(Void... params) {
			try {
				doDataLoad();
			} catch (Exception e) {
				mError = e;
			}
			return null;
		}

		/**
		 * Pressing back on the dialog cancels the task with interruption allowed.
		 */
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
		}
	}
}
