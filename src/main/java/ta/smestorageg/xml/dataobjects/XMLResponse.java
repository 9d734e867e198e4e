/*
 * Holds a response's code, message and warning strings.
 */
package ta.smestorageg.xml.dataobjects;

public class XMLResponse {
	public String mCode, mRespMsg, mWarning;
}
