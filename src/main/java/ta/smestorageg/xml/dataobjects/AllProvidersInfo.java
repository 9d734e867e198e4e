/*
 * Keeps the allowed and used provider lists. setUsed stores the used list and marks the default
 * provider, and getUsed returns the used providers minus hidden ones, built once and cached until
 * setUsed is called again.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class AllProvidersInfo  {
	public ProviderInfo[] mAllowed;
	private ProviderInfo[] mUsed;
	private ProviderInfo[] mFilteredUsed;//for hidden
	
	
	/**
	 * Needs a non-null used array; only the first provider whose ID equals defaultID is marked.
	 */
	public void setUsed(ProviderInfo[] used, String defaultID) {
		mUsed = used;
		mFilteredUsed = null;
		for (int i = 0; i < mUsed.length; i++) {
			if (mUsed[i].getID().equals(defaultID)) {
				mUsed[i].setDefault();
				break;
			}
		}
	}
	
	public ProviderInfo[] getUsed() {
		if (mFilteredUsed != null) {
			return mFilteredUsed;
		}
		//filter out hidden providers
		ArrayList<ProviderInfo> res = new ArrayList<ProviderInfo>();
		if (mUsed == null) {
			return new ProviderInfo[0];
		}
		for (int i = 0; i < mUsed.length; i++) {
			if (!mUsed[i].isHidden()) {
				res.add(mUsed[i]);
			}
		}
		mFilteredUsed = new ProviderInfo[res.size()];
		for (int i = 0; i < mFilteredUsed.length; i++) {
			mFilteredUsed[i] = res.get(i);
		}
		return mFilteredUsed;
	}
	
}
