/*
 * Provides the shared base for the app's forms: it tints the action bar, manages a single progress
 * dialog and error dialogs, opens other forms with data under the generic extra keys, and starts
 * sync work through NetworkService. Methods ending in T post their work through mHandler so worker
 * threads can call them, while their direct counterparts touch views themselves. The lifecycle
 * callbacks share the static counter and just-started flag across every form to notice the app
 * returning to the foreground, and then ask for the PIN when one is stored. Subclasses supply
 * their layout through getLayoutXML and their quick-action menus through showQuickAction and
 * onItemClick.
 */
package ta.smestorageg.forms;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.PicUploadTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;

public class  BaseActivity extends AppCompatActivity implements View.OnClickListener, QuickAction.OnActionItemClickListener {

	/**
	 * Static, so one value is shared by every form in the process rather than held per activity.
	 */
	public static RegData mRegData;
	public static RegFormData mRegFormData;
	public static final String GENERIC_DATA_TAG2= "GENERIC_DATA_TAG2";

	/**
	 * PIN_CODE_REQUEST is the code onActivityResult checks; REQUEST_NONE is the default code the
	 * showForm overloads pass when the caller wants no particular result.
	 */
	public static final int MENU_ITEM_HELP = 110,
			                   PIN_CODE_REQUEST = 111,
			                   REQUEST_NONE = 112;
	
	
	public static final String GENERIC_DATA_TAG = "GENERIC_DATA_TAG", 
			                   GENERIC_DATA_TAG3 = "GENERIC_DATA_TAG3",
			                   GENERIC_DATA_TAG4 = "GENERIC_DATA_TAG4";

	private SettingsStore mSettings;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default getLayoutXML returns -1, so the base class sets no content view unless a
		// subclass overrides it with a layout id.
		final int lay_id = this.getLayoutXML();
		
		if(lay_id != -1){
			this.setContentView(lay_id);
		}

		BugSenseHandler.setup( this, "YOUR_BUGSENSE_API_KEY" );
		
		// Any failure while tinting, for example when there is no support action bar, is ignored
		// so the form still opens with the default bar.
		try{
			LightingColorFilter filter = null;
			String filtr_txt = this.getString(R.string.title_bg);
			
			try{
				// A multiply colour of 0 zeroes the drawable's own RGB and then adds the parsed
				// colour, so title_bg "#336699" turns the whole gradient into flat #336699 while
				// keeping its alpha; a parse failure is logged and leaves filter null.
				filter = new android.graphics.LightingColorFilter(0x0, Color.parseColor(filtr_txt));
			}catch(final Exception ex){
				SMELogger.addLog(getThis(), "filters error", ex);
			}
			
			if(filter != null){
				Drawable d = this.getResources().getDrawable(R.drawable.gradient_bg);
				d.setColorFilter(filter);
				getSupportActionBar().setBackgroundDrawable(d);
				getSupportActionBar().setSplitBackgroundDrawable(d);
			}
		}catch (Exception e) {
		}
	}
	
	BaseActivity getThis(){
		return this;
	}
	

	/**
	 * Closes the progress dialog before the toast so the wait indicator does not outlive the
	 * operation being reported.
	 */
	public void showInfoT(final String txt){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				closeWaitDirect();
				Toast.makeText(BaseActivity.this, txt,Toast.LENGTH_LONG).show();	
				
			}
		});
	}	


	public void showErrT(final String txt, Exception err) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showErr(txt, err);
			}
		});
	}




	public void showErr(final String txt, Exception err) {
		closeWaitDirect();
		showErrDialog(this, txt, err);
	}

	/**
	 * Static so it can be used with any Context; with a null err no log entry is written and the
	 * message is txt followed by an empty line of detail.
	 */
	public static void showErrDialog(final Context context, final String txt,	final Exception err) {
		String det = "";
		if (err != null) {
			SMELogger.addLog(context, "", err);
			det = getErrDetails(context, err);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(txt + "\n" + det);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	
	
	/**
	 * At most one progress dialog is tracked: showWait closes the previous one first, so repeated
	 * calls replace the dialog instead of stacking them.
	 */
	private ProgressDialog mPD;

	public void showWait() {
		showWait(this.getString(R.string.Retrievingdatafromserver));
	}
	
	/**
	 * The dialog cannot be dismissed by back or by touching outside, so it stays until
	 * closeWaitDirect, closeWaitT, showErr or a form switch closes it.
	 */
	public void showWait(final String txt) {
		closeWaitDirect();
		mPD = new ProgressDialog(this);
		mPD.setCancelable(false);
		mPD.setCanceledOnTouchOutside(false);
		mPD.setMessage(txt);
		mPD.setTitle(getString(R.string.app_name));
		mPD.show();
	}

	


	public boolean isWaitShown() {
		return mPD != null && mPD.isShowing();
	}
	
	protected Handler mHandler = new Handler();
	
	/**
	 * One shared Runnable that closeWaitT posts, so closing can be requested from a worker thread.
	 */
	final Runnable closeWait = new Runnable() {

		@Override
		public void run() {
			try {
				closeWaitDirect();

			} catch (Exception e) {

			}
		}

	};
	public void closeWaitDirect() {
		//just in case called from a wrong thread:
		try {
     if(mPD != null && mPD.isShowing()) {
			mPD.cancel();
		 }
		}catch (Exception e){
			
		}
	}


	public void closeWaitT() {
		try {
			mHandler.post(closeWait);
		} catch (Exception e) {

		}
	}


	/**
	 * Finishing after starting the next form removes this form from the back stack, so back does
	 * not return here.
	 */
	public void switchToForm(final Class<?> f) {
		closeWaitDirect();
		startActivity(new Intent(this, f));
		finish();
	}

	/**
	 * The new intent carries the original's action, extras, type and data through copyIntent.
	 */
	public void switchToFormEx(final Class f, final Intent orginal_data) {
		closeWaitDirect();
		Intent it = new Intent(this, f);
		copyIntent(it, orginal_data);
        startActivity(it);
		finish();
	}
	
	
	public void switchToFormT(final Class<?> activity) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				switchToForm(activity);
				
			}
		});
	}
	
	public void switchToFormExT(final Class<?> activity, final Intent orginal_data) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				switchToFormEx(activity, orginal_data);
				
			}
		});
	}

	public void showFormT(final Class<?> activity) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showForm(activity);
				
			}
		});
	}



	/**
	 * The overloads chain to showForm(Class, int, String) with a null tag, which adds no extra
	 * before startActivityForResult.
	 */
	public void showForm(final Class<?> f) {
		showForm(f, REQUEST_NONE);
	}
	
	public void showForm(final Intent it, final int request) {
		BaseActivity.this.startActivityForResult(it, request);
	}

	
	
	/**
	 * The boolean is stored under GENERIC_DATA_TAG.
	 */
	public void showForm(Class<?> f, final int request, final boolean tag_data) {
		closeWaitDirect();
		final Intent it = new Intent(this, f);
		it.putExtra(GENERIC_DATA_TAG, tag_data);
		showForm(it, request);
	}

	/**
	 * A null tag_data adds no extra, so the opened form finds GENERIC_DATA_TAG absent rather than
	 * holding null.
	 */
	public void showForm(final Class<?> f, final int request, final String tag_data) {
		closeWaitDirect();
		final Intent it = new Intent(this, f);
		
		if(tag_data != null){
			it.putExtra(GENERIC_DATA_TAG, tag_data);
		}

		showForm(it, request);
	}
	
	
	public void showForm(final Class<?> f, final int request) {
		showForm(f, request, (String)null);
	}




	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void setTitleString(final String txt) {
		try{
			((TextView)this.findViewById(R.id.page_title)).setText(txt);
		}catch(final Exception ex){
		}
	}
	
	public void setPageTitleString(final String txt) {
		try{
			((TextView)this.findViewById(R.id.page_title)).setText(txt);
		}catch(final Exception ex){
		}
	}

	public int getLayoutXML(){
		return -1;
	}
	
	/**
	 * Same result as getShortDirName: the text after the last '/'.
	 */
	protected String getShortDirNaue(String full){
	       if(full.lastIndexOf('/') != -1){
	    	       return full.substring(full.lastIndexOf('/') + 1);
	       }else{
	    	       return full;
	       }
	}
	
	/**
	 * I/O and XML parser errors get the communication-error prefix; for SMEServerError, "" +
	 * message turns a null message into the text "null", while other exceptions return their
	 * message as is.
	 */
	static String getErrDetails(Context ctx, Exception ex) {
		if(ex instanceof IOException){
			return ctx.getString(R.string.CommError) + ex.getMessage();
		}
		if(ex instanceof XmlPullParserException){
			return ctx.getString(R.string.CommError) + ex.getMessage();
		}
		if(ex instanceof SMEServerError){
			return "" + ex.getMessage();
		}
		return ex.getMessage();
	}

	/**
	 * Only changes the text while the dialog is still showing, so a late update after closing is
	 * dropped.
	 */
	public void updateWait(final String new_txt) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(mPD != null && mPD.isShowing()) {
							mPD.setMessage(new_txt);
					   }
				       }catch (Exception e){

			         }

				
			}
		});
		
	}



	/**
	 * Empty hook that subclasses override to handle a finished task's result, parser and error;
	 * BgTasksForm does so.
	 */
	public void onTaskFinished(final int result, final Object result_obj,final XmlPullParser xml_parser, final Exception ex) {
		
	}
	
	public void showHelp() {
		String url = this.getString(R.string.help_url);
		Utils.showUrlInBrowser(this, url);
	}


	/**
	 * Action and type are copied even when null, overwriting whatever the recipient held;
	 * putExtras copies every extra of the source.
	 */
	public static void copyIntent(Intent recepient, Intent source){
		recepient.setAction((source.getAction()));
		recepient.putExtras(source);
		recepient.setType(source.getType());
		if(source.getData() != null){
		    // setData alone would drop the type set above
		    recepient.setDataAndType(source.getData(), source.getType());
		}
	}
	
    public void showFormEx(final Class f, final Intent orginal_data) {
    	this.closeWaitDirect();
		Intent it = new Intent(this, f);
		copyIntent(it, orginal_data);
        this.startActivityForResult(it, REQUEST_NONE);
	}
    





@Override
public void onClick(View v) {
	
}

/**
 * True only when the form was launched with ACTION_VIEW; a null action gives false.
 */
public boolean isForTextEdit(){
	final String action = this.getIntent().getAction();
	return ((action != null) && (action.equals(android.content.Intent.ACTION_VIEW)));
}



/**
 * The SyncAllTask is packed into the intent with NetworkTask.toIntentData and run by
 * NetworkService, not on this activity.
 */
public void startFullSync(){
	
	
		final Intent it = new Intent(this, NetworkService.class);
		NetworkTask.toIntentData(it, new SyncAllTask());

		this.startService(it);
	
}

/**
 * Off Wi-Fi the picture upload is skipped without any message to the user.
 */
public void doPicSync(){
	if(!Utils.isOnWiFi(this)){
		return;
	}
	final Intent it = new Intent(this, NetworkService.class);
	NetworkTask.toIntentData(it, new PicUploadTask());
	
	this.startService(it);
}



/**
 * Created lazily on first use and then reused for the activity's lifetime.
 */
public SettingsStore getSettings() {
	if(this.mSettings == null){
		mSettings = new SettingsStore(this);
	}
	return mSettings;
}

/**
 * Counts forms that are started but not yet stopped, across every activity: onStart adds one and
 * onStop subtracts one. When form A opens B, B's onStart runs before A's onStop, so the count goes
 * 1, 2, 1 and never reaches 1 in onStart; after Home it drops to 0, and returning makes onStart
 * see 1.
 */
static AtomicInteger mCounter = new AtomicInteger(0);
/**
 * Starts true so the very first form's onStart skips the PIN check.
 */
public static AtomicBoolean mJustStarted = new AtomicBoolean(true);



/**
 * Looks at the single topmost running task; an empty list gives false, and a top activity from
 * another package gives true.
 */
public boolean isApplicationBroughtToBackground() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
    if (!tasks.isEmpty()) {
        ComponentName topActivity = tasks.get(0).topActivity;
        if (!topActivity.getPackageName().equals(getPackageName())) {
            return true;
        }
    }
    return false;
}

	@Override
    protected void onActivityResult(final int requestCode, 
    		final int resultCode, final Intent data) {
		mJustStarted.set(true);
		// A PIN form that ends with anything other than RESULT_OK, for example after back is
		// pressed, is opened again with the same request code.
		if(requestCode == PIN_CODE_REQUEST){
			if(resultCode != RESULT_OK){
				Intent it = new Intent(this, GetPinForm.class);
				this.startActivityForResult(it, PIN_CODE_REQUEST);
			}
		}
    }

		@Override
	protected void onStop() {
		super.onStop();
		SMELogger.addLog(this, 5, "OnPause");
		// Pairs with the increment in onStart so the counter reflects forms currently started.
		mCounter.decrementAndGet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A result arrives after onStart: the flag onActivityResult set is not kept for a later
		// return to the foreground.
		mJustStarted.set(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		int c = mCounter.addAndGet(1);

		// The first onStart after launch, and the one after a form sets the flag and starts
		// another or finishes, skips the PIN check once.
		if(mJustStarted.get()){
			mJustStarted.set(false);
			return;
		}


		//first visible activity again: the app came back to the foreground
		if(c == 1){
			// The PIN form itself and the splash form are excluded so the PIN form does not prompt
			// over itself, and nothing is asked when no PIN code is stored.
			if(getSettings().getPinCode() != null && 
			 !this.getClass().getName().equals(GetPinForm.class.getName()) &&
			 !this.getClass().getName().equals(SplashForm.class.getName())) {

				Intent it = new Intent(this, GetPinForm.class);
				this.startActivityForResult(it, PIN_CODE_REQUEST);
			}
		}
	}



	/**
	 * Sets the result before finish so the calling form's onActivityResult receives it.
	 */
	public void doFinish(int ret_val, Intent it){
		this.setResult(ret_val, it);
		this.finish();
	}

	public void showForm(final Class<?> f, final String tag_data,final String tag_data2) {
		showForm(f, tag_data, tag_data2, REQUEST_NONE);
	}


/**
 * Always uses REQUEST_NONE; the array is stored under GENERIC_DATA_TAG.
 */
public void showForm(Class<?> f, String[] tag_data) {
	closeWaitDirect();
	final Intent it = new Intent(this, f);
	it.putExtra(GENERIC_DATA_TAG, tag_data);
	this.startActivityForResult(it,REQUEST_NONE);
}

public void showForm(Class<?> f, final String tag_data, final String tag_data2,final int request) {
	closeWaitDirect();
	final Intent it = new Intent(this, f);
	it.putExtra(GENERIC_DATA_TAG, tag_data);
	it.putExtra(GENERIC_DATA_TAG2, tag_data2);
	this.startActivityForResult(it,request);
}




/**
 * Returns the field's text, or null when it is shorter than min_len, in which case the field shows
 * the error prompt followed by txt. With min_len 3, "ab" gives null and the error, and min_len 0
 * accepts empty text. A failure such as a view that is not a TextView shows an error dialog and
 * also returns null.
 */
String getValue(final int id, final String txt, int min_len){
	String ret_val = "";
	try{
		ret_val = ((TextView)findViewById(id)).getText().toString();
		if(ret_val.length() < min_len){
			ret_val = null;
			((TextView)findViewById(id)).setError(getString(R.string.Pleaseprovidevalidinput) + " " + txt);
			ret_val = null;
		}
	}catch(final Exception ex){
		showErr(getString(R.string.Pleaseprovidevalidinput), ex);
		ret_val = null;
	}
	return ret_val;
}

	@Override
	public void finish() {
		super.finish();
	}


/**
 * The resource string must be exactly "yes"; "Yes" or an empty string give false.
 */
public boolean isLib() {
	return "yes".equals(this.getString(R.string.islib));
}

public boolean hasFeature(final int key_id) {
	return "yes".equals(this.getString(key_id));
}

/**
 * Both strings empty gives null; if only one is set, the other part is 0. Multi "" and add
 * "#FF0000" give multiply 0, add red, so tinted pixels become solid red. A parse failure is logged
 * and gives null.
 */
public static LightingColorFilter getColorFilter(Context ctx) {
	try {
		String m_txt = ctx.getString(R.string.filter_multi);
		String a_txt = ctx.getString(R.string.filter_add);
		if (m_txt.length() != 0 || a_txt.length() != 0) {
			int multColor = 0, addColor = 0;
			if (m_txt.length() != 0) {
				multColor = Color.parseColor(m_txt);
			}
			if (a_txt.length() != 0) {
				addColor = Color.parseColor(a_txt);
			}
			return new LightingColorFilter(multColor, addColor);
		}else{
			return null;
		}
		
	} catch (final Exception ex) {
		SMELogger.addLog(ctx, "error loading the filter colors", ex);
		return null;
	}
}


/**
 * CheckBox views, views without a background and an absent filter all leave the view unchanged.
 */
public void setViewBg(final View v) {
	if(v == null){
		return;
	}
	LightingColorFilter filter = getColorFilter(this);
	if(filter != null){
		if(v instanceof CheckBox){
			return;
		}
	  Drawable bg = v.getBackground(); 	
	  if(bg != null){
		  bg.setColorFilter(filter);  
	  }
	}
}



protected String getShortDirName(String full){
    if(full.lastIndexOf('/') != -1){
 	       return full.substring(full.lastIndexOf('/') + 1);
    }else{
 	       return full;
    }
}


@Override
public boolean onCreateOptionsMenu(final Menu menu) {
	this.getMenuInflater().inflate(R.menu.main_menu, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

	int r = item.getItemId();
	
	// The up arrow closes the form with RESULT_CANCELED and no data.
	if (r == android.R.id.home) {
		doFinish(RESULT_CANCELED, null);
		return true;
	}
	
	if (r == R.id.quick_action) {
		showQuickAction(findViewById(item.getItemId()));
		return true;
	}
     
	return false;
}

/**
 * Empty hook; subclasses handle their own quick-action ids here.
 */
@Override
public void onItemClick(QuickAction source, int pos, int actionId) {
	//override me!!!
}
/**
 * Empty hook; subclasses build and show their quick-action menu anchored at the given view.
 */
protected void showQuickAction(final View anchor) {
	//override me!!!
}



protected ActionItem makeItem(final int ID, final int txt, final int icon){
	 return makeItem(ID, this.getString(txt), icon);
}

protected ActionItem makeItem(final int ID, final String txt, final int icon){
	return new ActionItem(ID, txt, this.getResources().getDrawable(icon));
}

/**
 * An empty menu_bg_color gives null; otherwise multiply 0 with the parsed colour added turns the
 * background into that flat colour.
 */
public static LightingColorFilter getActionMenuBgColor(Context ctx) {
	try {
		String m_txt = ctx.getString(R.string.menu_bg_color);
		if (m_txt.length() != 0) {
			int menuColor = 0;
			if (m_txt.length() != 0) {
				menuColor = Color.parseColor(m_txt);
			}
			return new LightingColorFilter(0, menuColor);
		}else{
			return null;
		}
		
	} catch (final Exception ex) {
		SMELogger.addLog(ctx, "error loading the filter colors", ex);
		return null;
	}
}

/**
 * Sets the static wasScreenOn flag to false on screen-off and true on screen-on; every other
 * action leaves it unchanged.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			BaseActivity.wasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			BaseActivity.wasScreenOn = true;
		}
	}
}


public static boolean wasScreenOn = true;

}
