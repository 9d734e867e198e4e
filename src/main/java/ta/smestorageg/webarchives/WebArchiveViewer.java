/*
 * Reads the archive into memory, picks a parser from its first eight bytes, and walks the parsed
 * tree to the main resource's bytes, MIME type, encoding and URL. Both parsers build the same
 * shapes (HashMap, ArrayList, byte[], String), so nothing after parsing depends on the format.
 */
package ta.smestorageg.webarchives;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;

/**
 * Shows the main page of a .webarchive (an XML or binary property list) in a dialog on the given
 * activity. Subresources are not used: links and images load from the page's own URL.
 */
public class WebArchiveViewer {

	/**
	 * Any failure is rethrown unchecked, so the caller's own error handling shows it.
	 */
	public static void showWebArchive(Activity act, String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			byte[] buf;
			try {
				buf = FileUtils.readStream(fis);
			} finally {
				fis.close();
			}

			HashMap<?, ?> root;
			// Math.min keeps a file shorter than eight bytes from throwing here; such a file goes
			// to the XML parser.
			if (new String(buf, 0, Math.min(8, buf.length), "US-ASCII").equals("bplist00")) {
				root = (HashMap<?, ?>) new BinaryPlist(buf).readTop();
			} else {
				root = (HashMap<?, ?>) readXmlPlist(buf);
			}

			// A missing key gives null and then an exception, which the catch below wraps like any
			// other.
			HashMap<?, ?> main = (HashMap<?, ?>) root.get("WebMainResource");
			byte[] data = (byte[]) main.get("WebResourceData");
			String mime = (String) main.get("WebResourceMIMEType");
			String encoding = (String) main.get("WebResourceTextEncodingName");
			String url = (String) main.get("WebResourceURL");
			// Without a named encoding the bytes are decoded as UTF-8, and that same name is
			// handed to the WebView.
			if (encoding == null) {
				encoding = "UTF-8";
			}

			WebView webView = new WebView(act);
			webView.loadDataWithBaseURL(url, new String(data, encoding), mime, encoding, null);

			new AlertDialog.Builder(act)
				.setTitle(new File(path).getName())
				.setView(webView)
				.setPositiveButton(R.string.ok, null)
				.show();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first nextTag lands on the plist element and the second on the top value's START_TAG,
	 * where readXmlValue must start; a null encoding lets the parser detect it.
	 */
	static Object readXmlPlist(byte[] buf) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(buf), null);
		parser.nextTag(); // <plist>
		parser.nextTag(); // top value
		return readXmlValue(parser);
	}

	/**
	 * Starts on the value's START_TAG and ends on its END_TAG. dict gives a HashMap, array an
	 * ArrayList, data a byte[]; any other value gives its text ("" for true and false).
	 */
	static Object readXmlValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			String key = null;
			// Each nextTag lands on a key, a value or the dict's END_TAG, which ends the loop; a
			// value goes under the latest key, or under null if no key came first.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					key = parser.nextText();
				} else {
					dict.put(key, readXmlValue(parser));
				}
			}
			return dict;
		}
		if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readXmlValue(parser));
			}
			return array;
		}
		String text = parser.nextText();
		if (tag.equals("data")) {
			return Base64.decode(text, Base64.DEFAULT);
		}
		return text;
	}

	/**
	 * Reads the "bplist00" format: a trailer in the last 32 bytes, an offset table, and objects
	 * that refer to each other by index. Only the types a web archive needs are read (integers,
	 * data, strings, arrays, dictionaries); others give null.
	 */
	static class BinaryPlist {
		byte[] mBuf;
		int mRefSize;
		int[] mOffsets;
		int mTop;

		/**
		 * Trailer bytes 6 and 7 give the offset-table entry width and the reference width; three
		 * 8-byte numbers follow: object count, top object, table start. Example: with width 2 and
		 * the table at 1000, object 3's offset is read from bytes 1006 and 1007.
		 */
		BinaryPlist(byte[] buf) {
			mBuf = buf;
			int trailer = buf.length - 32;
			int offsetSize = buf[trailer + 6];
			mRefSize = buf[trailer + 7];
			int count = (int) readInt(trailer + 8, 8);
			mTop = (int) readInt(trailer + 16, 8);
			int table = (int) readInt(trailer + 24, 8);
			mOffsets = new int[count];
			for (int i = 0; i < count; i++) {
				mOffsets[i] = (int) readInt(table + i * offsetSize, offsetSize);
			}
		}

		Object readTop() throws Exception {
			return readObject(mTop);
		}

		/**
		 * Reads size bytes as an unsigned big-endian number; the 0xff mask keeps a byte such as
		 * 0x80 from sign-extending. Example: bytes 0x01 0x2C give 300.
		 */
		long readInt(int pos, int size) {
			long value = 0;
			for (int i = 0; i < size; i++) {
				value = (value << 8) | (mBuf[pos + i] & 0xff);
			}
			return value;
		}

		int readRef(int pos) {
			return (int) readInt(pos, mRefSize);
		}

		Object readObject(int ref) throws Exception {
			int pos = mOffsets[ref];
			int type = (mBuf[pos] & 0xf0) >> 4;
			int len = mBuf[pos] & 0x0f;
			pos++;
			if (type == 0x1) {
				return readInt(pos, 1 << len);
			}
			// A length of 15 means the real length follows as an integer object.
			if (len == 0x0f && type >= 0x4) {
				// Example: a marker 0x11 followed by 0x01 0x2C reads a 2-byte length of 300 and
				// moves pos 3 bytes on to the content.
				int size = 1 << (mBuf[pos] & 0x0f);
				len = (int) readInt(pos + 1, size);
				pos += 1 + size;
			}
			switch (type) {
			case 0x4: {
				byte[] data = new byte[len];
				System.arraycopy(mBuf, pos, data, 0, len);
				return data;
			}
			case 0x5:
				return new String(mBuf, pos, len, "US-ASCII");
			case 0x6:
				return new String(mBuf, pos, len * 2, "UTF-16BE");
			case 0xA: {
				ArrayList<Object> array = new ArrayList<Object>();
				for (int i = 0; i < len; i++) {
					array.add(readObject(readRef(pos + i * mRefSize)));
				}
				return array;
			}
			case 0xD: {
				HashMap<String, Object> dict = new HashMap<String, Object>();
				for (int i = 0; i < len; i++) {
					// Key references come first, then value references, so entry i's value
					// reference is len references later; with 2 entries and 1-byte references, the
					// first value's reference is at pos + 2. A key that is not a string fails the
					// cast.
					String key = (String) readObject(readRef(pos + i * mRefSize));
					dict.put(key, readObject(readRef(pos + (len + i) * mRefSize)));
				}
				return dict;
			}
			}
			return null;
		}
	}
}
