/*
 * A multipart body part that streams from an InputStream but reports a caller-supplied content
 * length rather than the base class's value.
 */
package ta.smestorageg.utils;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class InputStreamKnownSizeBody extends InputStreamBody {

	private long mLenght;
	
	public InputStreamKnownSizeBody(InputStream in, long lenght, String mimeType, String filename) {
		super(in, mimeType, filename);
		this.mLenght = lenght;
	}

	public long getContentLength() {
		return mLenght;
	}
		
}
