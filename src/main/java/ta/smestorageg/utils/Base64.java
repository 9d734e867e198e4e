/*
 * Wraps Android's Base64 codec: encoding yields one line with no line breaks, and both decode
 * overloads use the default flags.
 */
package ta.smestorageg.utils;

public class Base64 {
	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
	
	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
	
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
