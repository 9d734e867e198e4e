/*
 * Holds one comment's text, date and user name, filled either from XmlData keys or from a binary
 * form of three writeUTF strings in that order. toDataArray and exportToStream write the same
 * layout, so either output can be read back by the byte-array constructor or by fromStream.
 */
package ta.smestorageg.xml.dataobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommentData {
	public String mText, mDate, mUserName;
	protected CommentData() {
		
	}
	public CommentData(XmlData data) {
		mText = data.getValueSafe("comment");
		mDate = data.getValueSafe("commentedat");
		mUserName = data.getValueSafe("us_name");
	}
	/**
	 * Null fields are replaced with "" on this object before writing, since writeUTF throws on
	 * null; a string over 65535 encoded bytes makes writeUTF throw UTFDataFormatException.
	 */
	public byte[] toDataArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		
		if (mText == null) {mText = "";}
		d.writeUTF(mText);
		if (mDate == null) {mDate = "";}
		d.writeUTF(mDate);
		if (mUserName == null) {mUserName = "";}
		d.writeUTF(mUserName);
		
		return out.toByteArray();
	}
	public CommentData(byte[] data) throws IOException{
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
		
		mText = d.readUTF();
		mDate = d.readUTF();
		mUserName = d.readUTF();
	}
	
	public void exportToStream(DataOutputStream out) throws IOException {
		if (mText == null) {mText = "";}
		out.writeUTF(mText);
		if (mDate == null) {mDate = "";}
		out.writeUTF(mDate);
		if (mUserName == null) {mUserName = "";}
		out.writeUTF(mUserName);
	}
	
	public static CommentData fromStream(DataInputStream in) throws IOException {
		CommentData c = new CommentData();
		c.mText = in.readUTF();
		c.mDate = in.readUTF();
		c.mUserName = in.readUTF();
		return c;
	}
}
