/*
 * Pairs a pull parser with its input stream so the stream can be closed after parsing; close
 * ignores any exception.
 */
package ta.smestorageg.xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

class XmlPullParserEx {
	InputStream msIn;
	XmlPullParser mParser;
	public XmlPullParserEx(XmlPullParser parser,InputStream in) {
		msIn = in;
		mParser = parser;
	}
	public XmlPullParser getParser() {
		return mParser;
	}
	public void close() { 
		try {
			msIn.close();
		} catch (Exception e) {
			
		}
	}
}
