/*
 * Holds registration fields as strings, plus a numeric package id.
 */
package ta.smestorageg.xml.dataobjects;

public class RegData {
	public String mUserName, mUserLogin, mPass, mMail, mImageCode, mSessionID;
	public int mPackageID;
}
