package fi.iki.elonen;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.SMEFileFilter;

/**
 * The HTTP sharing server on port 8080. "/www_root/..." is served from the web root HttpService
 * unpacks (its index.html is the start page); every other path is a file or folder of the
 * device's external storage, where the app's local folder lives. Folders are shown as a list of
 * links.
 */
public class HttpSharingServer extends NanoHTTPD {

	static final int PORT = 8080;
	static final String WEB_ROOT_PATH = "/www_root/";

	File mWebRoot;
	File mSharedRoot;
	String mAppName;

	public HttpSharingServer(File webRoot, String appName) {
		super(PORT);
		mWebRoot = webRoot;
		mSharedRoot = Environment.getExternalStorageDirectory();
		mAppName = appName;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// getUri is already percent-decoded.
		String uri = session.getUri();
		File root;
		String relative;
		if (uri.startsWith(WEB_ROOT_PATH)) {
			root = mWebRoot;
			relative = uri.substring(WEB_ROOT_PATH.length());
		} else {
			root = mSharedRoot;
			relative = uri;
		}
		try {
			File f = new File(root, relative);
			if (!f.exists()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
			}
			if (f.isDirectory()) {
				return newFixedLengthResponse(Response.Status.OK, MIME_HTML, getListing(uri, f));
			}
			return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(f.getName()), new FileInputStream(f), f.length());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}

	/**
	 * Folders first, then files, by name; hidden names are left out.
	 */
	String getListing(String uri, File dir) throws Exception {
		if (!uri.endsWith("/")) {
			uri += "/";
		}
		// The base makes the relative links below work when the address lacks the final "/".
		StringBuilder base = new StringBuilder();
		String[] parts = uri.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				base.append("/").append(encode(parts[i]));
			}
		}
		base.append("/");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"><base href=\"").append(base).append("\"><title>");
		sb.append(escape(mAppName)).append("</title></head><body>");
		sb.append("<h2>").append(escape(mAppName)).append(": ").append(escape(uri)).append("</h2>");
		if (!uri.equals("/")) {
			sb.append("<a href=\"../\">..</a><br/>");
		}
		File[] files = dir.listFiles(new SMEFileFilter());
		if (files != null) {
			Arrays.sort(files, new FileComparator());
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (files[i].isDirectory()) {
					name += "/";
				}
				String href = encode(files[i].getName());
				if (files[i].isDirectory()) {
					href += "/";
				}
				sb.append("<a href=\"").append(href).append("\">").append(escape(name)).append("</a><br/>");
			}
		}
		sb.append("</body></html>");
		return sb.toString();
	}

	static String encode(String name) throws Exception {
		return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
