/*
 * Typed view of a login response record, exposing its token, last-login and auto-login code keys.
 */
package ta.smestorageg.xml.dataobjects;

public class LoginTokenData extends XmlData {
	public LoginTokenData(XmlData data) {
		mData = data.mData;
	}
	public String getToken() {
		return getValue("token");
	}
	
	public String getLastLogin() {
		return getValue("lastlogin");
	}
	
	public String getAutoLoginCode() {
		return getValue("autologincode");
	}
}
