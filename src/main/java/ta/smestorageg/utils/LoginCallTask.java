/*
 * A server call task whose background step fetches and parses the response for mURL with the
 * activity's settings, keeping the result in mResult or the exception in mError.
 */
package ta.smestorageg.utils;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.XmlPullParsing;

public class LoginCallTask extends ServerCallTask {

	public LoginCallTask(BaseActivity activity, int callID, Object userData, String url) {
		super(activity, callID, userData, url);
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
		} catch (Exception ex) {
			mError = ex;
		}
		return null;
	}

}
