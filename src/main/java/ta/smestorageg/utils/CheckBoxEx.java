/*
 * A CheckBox whose button image is swapped for on and off drawables tinted with the color filter
 * from BaseActivity.getColorFilter. Each constructor stores the filter and then calls
 * setChecked(false), which loads and tints both drawables the first time and then shows the one
 * that matches the current state. If the filter is null, the stock button image stays.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class CheckBoxEx extends  CheckBox {
	
	LightingColorFilter mFiler = null;
	Drawable mChecked;
	Drawable mUnchecked;
	public CheckBoxEx(Context context) {
		super(context);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(false);
	}

	public CheckBoxEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(false);
	}

	public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(false);
	}

	@Override
	public void setChecked(boolean checked) {
		
		super.setChecked(checked);
		
		// Any setChecked call made before a constructor assigns mFiler (for example from the
		// superclass constructor) returns here with only the state updated.
		if(mFiler == null)
			return;
		
		// Each drawable is loaded and tinted once and then reused for every later toggle.
		if(mChecked == null){
			mChecked = getContext().getResources().getDrawable(R.drawable.logincheck_on);
			mChecked.setColorFilter(mFiler);
		}
		
		if(mUnchecked == null){
			mUnchecked = getContext().getResources().getDrawable(R.drawable.logincheck_off);
			mUnchecked.setColorFilter(mFiler);
		}
		
		if(isChecked()){
			setButtonDrawable(mChecked);
		}
		else{
			setButtonDrawable(mUnchecked);
		}
	}
}
