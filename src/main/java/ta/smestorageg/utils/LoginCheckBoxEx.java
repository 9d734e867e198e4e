/*
 * A checkbox whose box uses custom checked and unchecked drawables tinted with the login color
 * filter. Each constructor fetches the filter, then calls setChecked(false), which builds both
 * drawables once and shows the one for the current state. The box therefore starts unchecked
 * whatever the layout attributes say.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.lib.R;

public class LoginCheckBoxEx extends CheckBox {
	
	LightingColorFilter mFiler = null;
	
	Drawable mChecked;
	Drawable mUnchecked;
	
	public LoginCheckBoxEx(Context context) {
		super(context);
		mFiler = LoginForm.getLoginColorFilter(context);
		setChecked(false);
	}
	
	public LoginCheckBoxEx(Context context, AttributeSet attrs){
		super(context, attrs);
		mFiler = LoginForm.getLoginColorFilter(context);
		setChecked(false);
	}
	
	public LoginCheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFiler = LoginForm.getLoginColorFilter(context);
		setChecked(false);
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		// A call made before a constructor assigns mFiler, or any call when the filter is null,
		// only updates the state and keeps the default button drawable.
		if (mFiler == null) {
			return;
		}
		
		if (mChecked == null) {
			mChecked = getContext().getResources().getDrawable(R.drawable.logincheck_on);
			mChecked.setColorFilter(mFiler);
		}
		
		if (mUnchecked == null) {
			mUnchecked = getContext().getResources().getDrawable(R.drawable.logincheck_off);
			mUnchecked.setColorFilter(mFiler);
		}
		
		if (isChecked()) {
			setButtonDrawable(mChecked);
		} else {
			setButtonDrawable(mUnchecked);
		}
	}
}
