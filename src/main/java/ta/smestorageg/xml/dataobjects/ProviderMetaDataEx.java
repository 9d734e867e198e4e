/*
 * Groups the plain and OAuth parameter lists with a has-OAuth flag.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class ProviderMetaDataEx {
	public boolean mHasOAuth;
	public ArrayList<ProviderMetaData> mParams, mOAuthParams;
}
