/*
 * Radio button whose check mark switches between two drawables, both tinted with the colour filter
 * from BaseActivity, each time the checked state is set. Each constructor stores the filter and
 * then sets the current state again, so the tinted drawable shows from the start.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class RadioButtonEx extends RadioButton
{
	Drawable 					mChecked;
	Drawable 					mUnchecked;
	LightingColorFilter 		mFiler = null;
	
	
	public RadioButtonEx(Context context) 
	{
		super(context);
		this.mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	public RadioButtonEx(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	public RadioButtonEx(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}
	
	
	
	@Override
	public void setChecked(boolean checked)
	{
		// mFiler is still null while the superclass constructor runs, so a setChecked call made
		// from there stops after this line.
		super.setChecked(checked);
		// mFiler is still null while the superclass constructor runs, so any setChecked call made
		// from there returns here; each constructor then calls setChecked again to apply the
		// tinted drawable.
		if(this.mFiler == null)
		{
			return;
		}
		
		// Both drawables are loaded and tinted once, on the first tinted call, and then reused.
		if(this.mChecked == null)
		{
			mChecked = 
					this.getContext().getResources().
					getDrawable(R.drawable.logincheck_on);
			mChecked.setColorFilter(mFiler);
		}
		if(this.mUnchecked == null)
		{
			mUnchecked = 
				this.getContext().getResources().
					getDrawable(R.drawable.logincheck_off);
			mUnchecked.setColorFilter(mFiler);
		}
		
		// Reads isChecked rather than the argument, so the drawable follows the state the
		// superclass now holds.
		if(this.isChecked())
		{
			this.setButtonDrawable(mChecked);
		}
		else
		{
			this.setButtonDrawable(mUnchecked);
		}
	}
}
