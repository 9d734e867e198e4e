/*
 * Runs one server request off the UI thread while a cancelable "please wait" dialog is shown, then
 * reports back to the activity. onPreExecute shows the dialog with this object as its cancel
 * listener. doInBackground fetches and parses the response from mURL into mResult, or stores the
 * thrown exception in mError. onPostExecute dismisses the dialog and passes request code, user
 * data, result and error to onTaskFinished.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.XmlPullParsing;

public class ServerCallTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {

	protected BaseActivity mActivity;
	protected ProgressDialog mWaitDlg;
	protected String mURL;
	protected int mRequest;
	protected Object mUserData;
	protected Exception mError;
	protected XmlPullParser mResult;

	public ServerCallTask(final BaseActivity activity, final int requestCode, final Object userData,
			final String URL) {
		super();
		mRequest = requestCode;
		mUserData = userData;
		mActivity = activity;
		mURL = URL;
	}

	/**
	 * On cancel only the dialog is dismissed; onTaskFinished is not called, so the activity gets
	 * no callback.
	 */
	@Override
	protected void onCancelled() {
		try {
			mWaitDlg.dismiss();
		} catch (final Exception err) {
		}
	}

	@Override
	protected void onPostExecute(final Void result) {
		try {
			mWaitDlg.dismiss();
		} catch (final Exception err) {
		}
		mActivity.onTaskFinished(mRequest, mUserData, mResult, mError);
	}

	@Override
	protected void onPreExecute() {
		try {
			mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
			mWaitDlg.setCanceledOnTouchOutside(false);
		} catch (final Exception err) {
		}
	}

	@Override
	protected Void doInBackground(final Void... params) {
		try {
			mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
		} catch (final Exception err) {
			mError = err;
		}
		return null;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		cancel(true);

	}
}
