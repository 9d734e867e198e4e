/*
 * Exception carrying a server status and request URL alongside its message; the one-argument
 * constructor uses its argument only as the message, leaving status and URL null.
 */
package ta.smestorageg.xml;

public class SMEServerError extends Exception {
	private String mStatus;
	private String mURL;

	public SMEServerError(String status) {
		super(status);
	}

	public SMEServerError(String text, String status, String url) {
		super(text);
		mURL = url;
		mStatus = status;
	}

	public String getUrl() {
		return mURL;
	}

	public void setUrl(String url) {
		mURL = url;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

}
