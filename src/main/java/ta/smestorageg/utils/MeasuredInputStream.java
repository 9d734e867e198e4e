/*
 * Counts bytes as they pass through a wrapped stream, so the bytes read so far can be compared
 * with a known total. Each method forwards to the wrapped stream, and only the read methods also
 * update the count.
 */
package ta.smestorageg.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream for progress reporting. getSize returns the caller-given total. getUploaded
 * returns a running count of the bytes read.
 */
public class MeasuredInputStream extends InputStream {

	InputStream msIn;
	
	long mTotal;
	/**
	 * Only bytes returned by read calls are counted. skip and reset leave it unchanged, so skipped
	 * bytes are not counted and bytes read again after reset are counted twice.
	 */
	long mRead;

	public MeasuredInputStream(InputStream is, long lenght) throws FileNotFoundException {
		msIn = is;
		mTotal = lenght;
		
		mRead = 0;
	}

	public int available() throws IOException {
		return msIn.available();
	}

	public void close() throws IOException {
		msIn.close();
	}

	public void mark(int readlimit) {
		msIn.mark(readlimit);
	}

	public boolean markSupported() {
		return msIn.markSupported();
	}

	public int read(byte[] buffer) throws IOException {
		int count = msIn.read(buffer);
		// End of stream returns -1, which must not lower the count, and a read of zero bytes adds
		// nothing.
		if (count > 0)
			mRead += count;
		return count;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = msIn.read(buffer, offset, length);
		if (count > 0)
			mRead += count;
		return count;
	}

	public synchronized void reset() throws IOException {
		msIn.reset();
	}

	public long skip(long n) throws IOException {
		return msIn.skip(n);
	}

	public long getSize() {
		return mTotal;
	}

	public long getUploaded() {
		return mRead;
	}

	@Override
	public int read() throws IOException {
		int b = msIn.read();
		if (b != -1)
			mRead++;
		return b;
	}

	@Override
	public boolean equals(Object o) {
		return msIn.equals(o);
	}
}
