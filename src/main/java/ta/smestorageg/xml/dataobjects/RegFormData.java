/*
 * Holds the package choices plus captcha and captcha session strings.
 */
package ta.smestorageg.xml.dataobjects;

public class RegFormData {
	public PackagesData[] mPackagesData;
	public String captcha, captcha_sessionid;
}
