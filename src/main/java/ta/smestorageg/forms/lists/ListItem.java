/*
 * Holds one list row: the label, an icon given as a resource id (-1 for none) or as a drawable, an
 * optional trailing icon, detail text that may be HTML, and an attached object.
 */
package ta.smestorageg.forms.lists;

import android.graphics.drawable.Drawable;

public class ListItem {
	
	public CharSequence mTxt;
	public int mIconID;
	public Drawable mIcon;
	/**
	 * Starts at -1, so no trailing icon shows until setMoreIconID is called.
	 */
	public int mMoreIconID = -1;
	public boolean mDetailsIsHTML;
	public String mDetails;
	
	public Object mObject;
	public boolean mHaveThumbnials;
	
	public ListItem(String txt, int drawable) {
		mIconID = drawable;
		mTxt = txt;
	}
	
	/**
	 * An mIconID of -1 makes the adapters show the drawable.
	 */
	public ListItem(String txt, Drawable draw) {
		mIconID = -1;
		mTxt= txt;
		mIcon = draw;
	}
	
	public ListItem(String txt, Drawable draw,int drawableID) {
		mIconID = drawableID;
		mTxt= txt;
		mIcon = draw;
	}
	
	public void setMoreIconID(int id) {
		mMoreIconID = id;
	}

}
