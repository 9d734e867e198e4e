/*
 * Handles sign-in to the storage server in one of two modes, chosen by SplashForm.HAS_OAUTH_LOGIN:
 * a username and password form, or an OAuth flow with no input fields. Each server exchange runs
 * as a ServerCallTask tagged with a REQ_ code, and onTaskFinished dispatches on that code. In
 * OAuth mode the chain is a temp token, then a browser authorization page via NewAuthForm, then a
 * token exchange, then user info. Child screens report back through onActivityResult. A successful
 * login stores the tokens, and optionally the credentials, in settings, then opens MainActivity.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.XmlData;

public class LoginForm extends BaseActivity {

	/**
	 * Activity request codes for the registration and activation screens; their results are
	 * handled in onActivityResult.
	 */
	static final int REG_REQ = 1;
	static final int ACT_REQ = 2;

	/**
	 * Action ids given to makeItem and matched in the quick-action click listener.
	 */
	static final int MENU_ITEM_NEW_REG = 11;
	static final int MENU_ITEM_ACTIVATE = 12;

	static final int MENU_ITEM_MANUAL = 14;
	static final int MENU_ITEM_ENTRY = 15;
	static final int MENU_ITEM_OFFLINE = 16;

	/**
	 * Boolean extra set on the MainActivity intent when the user picks the offline item.
	 */
	public static final String TAG_IS_OFFLINE = "OFF_LINE";

	Button mLoginBtn;
	EditText mUserEdit;
	EditText mPassEdit;
	EditText mUserCode;
	CheckBox mSave;
	CheckBox mUseEUCB;

	static final int LOGIN_OK = 0;
	static final int LOGIN_ERR = 1;

	/**
	 * Codes that tag each ServerCallTask and are matched in onTaskFinished. REQ_GET_TEMP_TOKEN is
	 * also the activity request code for the authorization page, so it appears in onActivityResult
	 * as well.
	 */
	static final int REQ_DO_LOGIN = 4;
	static final int REQ_GET_TEMP_TOKEN = 5;
	static final int REQ_OAUTH_PAGE = 6;
	static final int REQ_GET_TOKEN_WITH_AUTH = 7;
	static final int REQ_GET_USER_INFO = 8;
	
	/**
	 * Set only after a successful password login in onTaskFinished. Because they are static they
	 * outlive this activity, and onCreate uses them, together with a stored auth token, to skip
	 * the form.
	 */
	public static String mLastUser;
	public static String mLastPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginBtn = (Button) findViewById(R.id.loginBtn);
		mSave = (CheckBox) findViewById(R.id.saveCB);
		
		mUseEUCB = (CheckBox) findViewById(R.id.euServerCB);
		// When isLib() is true, the EU server checkbox is hidden.
		if (isLib()){ 
			mUseEUCB.setVisibility(View.GONE);
		}
		
		mLoginBtn.setOnClickListener(this);

		mUserEdit = (EditText) findViewById(R.id.userName);
		mPassEdit = (EditText) findViewById(R.id.userPass);
		mUserCode = (EditText) findViewById(R.id.fldCode);
		
		// The two-factor pane stays hidden until handleLoginError sees the login_fail_2fa_enabled
		// status.
		findViewById(R.id.twofa_pane).setVisibility(View.GONE);

		String lastUser = getSettings().getUserName();
		String lastPass = getSettings().getUserPass();
		mUserEdit.setText(lastUser);
		mPassEdit.setText(lastPass);
		
		// Save starts checked, so a login stores the credentials unless the user unticks it.
		mSave.setChecked(true);
		
		
		mUseEUCB.setChecked(getSettings().isEUModeOn());
		// Toggling writes the EU mode straight into settings, before any login is attempted.
		mUseEUCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				getSettings().setEUMode(isChecked);
			}
		});
		
		setUI();
		// In password mode, an auth token plus the static credentials from an earlier login in
		// this process go straight to MainActivity. Failing that, a stored user and password with
		// auto-login enabled start a login at once. In OAuth mode, a stored OAuth token is
		// exchanged for an auth token without any user action.
		if (!SplashForm.HAS_OAUTH_LOGIN){
			if (getSettings().getAuthToken() != null){
				if (mLastPass != null && mLastUser != null){
					showFormEx(MainActivity.class, getIntent());
					// The return also skips applyLoginFilters.
					return;
				}
			}
			if (getSettings().doAutoLogin()
					&& ((lastUser != null) && (lastPass != null)))
				doLoginEx();
		}else {
			if (getSettings().getOauthToken() != null){
				getTokenByOAuth();
			}
		}
		applyLoginFilters();
	}

	public void onClick(View src) {

		if (src == mLoginBtn) {
			// In OAuth mode the button starts authorization when no OAuth token is stored, or
			// exchanges the stored token otherwise; the text fields are not read.
			if (SplashForm.HAS_OAUTH_LOGIN){
				if (getSettings().getOauthToken() == null){
					requestNewoAuthToken();
				}else {
					getTokenByOAuth();
				}
				return;
			}
			if (!validateInputs())
				return;
			// Clears the static provider list held by ProvidersForm before the login request is
			// sent.
			ProvidersForm.mAllProviders = null;
			if (!SplashForm.HAS_OAUTH_LOGIN)
				doLoginEx();
		}
	}

	/**
	 * Checks only that the password is non-empty; the username field is not checked. On failure it
	 * shows an error and returns false.
	 */
	boolean validateInputs() {
		String pass = mPassEdit.getText().toString();
		if (pass == null || pass.length() == 0) {
			showErr(getString(R.string.Pleaseprovidevaliduserpass), null);
			return false;
		}

		return true;
	}

	@Override
	public int getLayoutXML() {
		return R.layout.login_form;
	}

	@Override
	protected void showQuickAction(View anchor) {
		if (anchor == null)
			return;

		QuickAction qa = new QuickAction(this);
		if (!isLib()) qa.addActionItem(makeItem(MENU_ITEM_ACTIVATE,
				R.string.Activate, R.drawable.ic_menu_activate));
		if (hasFeature(R.string.HasRegistration))
			qa.addActionItem(makeItem(MENU_ITEM_NEW_REG,
					R.string.NewRegistration, R.drawable.ic_menu_new_registration));
		qa.addActionItem(makeItem(MENU_ITEM_ENTRY,
				R.string.Server, R.drawable.ic_menu_server));
		qa.addActionItem(makeItem(MENU_ITEM_OFFLINE,
				R.string.Offline, R.drawable.ic_menu_offline));
		if (hasFeature(R.string.HasHelp))
			qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help,
					R.drawable.ic_menu_help));

		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case MENU_ITEM_NEW_REG:
					startRegistration();
					break;
				case MENU_ITEM_ACTIVATE:
					Intent actForm = new Intent(LoginForm.this,
							ActivationForm.class);
					// The result comes back to onActivityResult under ACT_REQ.
					startActivityForResult(actForm, ACT_REQ);
					break;
				case MENU_ITEM_MANUAL:
					Utils.showUrlInBrowser(LoginForm.this,
							getString(R.string.help_url));
					break;
				case MENU_ITEM_ENTRY:
					showSrvAdrDlg();
					break;
				case MENU_ITEM_OFFLINE:
					Intent mainIntent = new Intent(LoginForm.this, MainActivity.class);
					mainIntent.putExtra(TAG_IS_OFFLINE, true);
					// No case handles REQUEST_NONE, so its result falls through to doFinish in
					// onActivityResult.
					startActivityForResult(mainIntent, REQUEST_NONE);
					break;
				case MENU_ITEM_HELP:
					Toast.makeText(LoginForm.this, R.string.Youmustregister, Toast.LENGTH_LONG).show();
					break;
				}
			}
		});

		qa.show(anchor);
	}

	/**
	 * OK stores the field text as the server address, and Cancel does nothing. The SSL checkbox
	 * writes the SSL mode as soon as it is toggled, even if the dialog is later cancelled. It then
	 * reloads the address field from settings, so the field shows what the settings store reports
	 * after the mode change.
	 */
	void showSrvAdrDlg() {
		final View dlgView = LayoutInflater.from(this).inflate(
				R.layout.srv_adr_dlg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int btn) {
						TextView srvAdr = (TextView) dlgView
								.findViewById(R.id.srvAdrFld);
						getSettings().setSrvAdr(srvAdr.getText().toString());
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dlg, int btn) {
					}
				});

		AlertDialog dlg = builder.create();
		dlg.setTitle(R.string.Serveraddress);
		dlg.setView(dlgView);
		
		CheckBox cb = (CheckBox) dlgView.findViewById(R.id.sslCB);
		cb.setChecked(getSettings().isSSLModeOn());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				getSettings().setSSLMode(isChecked);
				TextView srvAdr = (TextView) dlgView
						.findViewById(R.id.srvAdrFld);
				srvAdr.setText(getSettings().getSrvAdr());
			}
		});
		
		
		TextView srvAdr = (TextView) dlgView.findViewById(R.id.srvAdrFld);
		srvAdr.setText(getSettings().getSrvAdr());
		

		dlg.show();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Any returned screen resets the OAuth retry guard, so requestNewoAuthToken may run again.
		mTokenRetried = false;
		switch (reqCode) {
		case ACT_REQ:
			mJustStarted.set(true);
			if (resCode == RESULT_OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.Thankyou));
				builder.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						});
				builder.setMessage(getString(R.string.Welcome) + " "
						+ getString(R.string.app_name) + " "
						+ getString(R.string.username));

				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (resCode == RESULT_FIRST_USER) {
				startActivityForResult(data, REQUEST_NONE);
			}

			break;

		case REG_REQ:
			mJustStarted.set(true);
			if (resCode == RESULT_OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.Thankyou)).setPositiveButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
									}
								});

				String siteAdr = getSettings().getSrvAdr();

				// Only the host part of the address is shown; an address with a scheme, host and
				// path yields just the host. If the address does not parse as a URL, the whole
				// string is kept.
				try {
					URL url = new URL( siteAdr);
					siteAdr = url.getHost();
				} catch (Exception e) {
				}

				builder
						.setMessage(getString(R.string.Thankyou2) + " "
								+ siteAdr
								+ ". "
								+ getString(R.string.Thankyou3));

				AlertDialog dlg = builder.create();
				dlg.show();
			}
			break;

		case REQ_GET_TEMP_TOKEN:
			// A cancelled or empty result from the authorization page ends the OAuth flow here.
			if (resCode != RESULT_OK || data == null){
				return;
			}
				String oauthToken = null;
				try{
					// The page returns the authorized token and its expiry, with -1 stored when no
					// expiry is given. The token is then exchanged for an auth token.
					oauthToken = data.getStringExtra("TAG_RES_TOKEN_DATA");
					long endsOn = data.getLongExtra("TAG_TOKEN_ENDSON", -1);
					getSettings().setOauthToken(oauthToken, endsOn);
					getTokenByOAuth();
				}catch (Exception e) {
					showErr("", e);
				}
			
			break;
			
		case PIN_CODE_REQUEST:
			super.onActivityResult(reqCode, resCode, data);
			break;

		default:
			// Covers REQUEST_NONE and any other code: the result is passed on through doFinish.
			doFinish(resCode, data);
		}
	}

	/**
	 * Posts to the UI handler so it can be called from a worker thread. It closes the wait
	 * indicator, opens MainActivity with ADD_PROV, and finishes this screen.
	 */
	void forceProviderAdd() {
		final Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("ADD_PROV", true);
		mHandler.post(new Runnable() {
			public void run() {
				closeWaitDirect();
				startActivityForResult(intent, REQUEST_NONE);
				finish();
			}
		});
	}

	public void doLoginEx() {
		
		if (SplashForm.HAS_OAUTH_LOGIN){
			if (getSettings().getOauthToken() == null){
				requestNewoAuthToken();
			}else{
				getTokenByOAuth();
			}
		} else {
			if (!validateInputs())
				return;
		}
		ProvidersForm.mAllProviders = null;
		// Builds the request from the user, password and two-factor code fields; the reply arrives
		// in onTaskFinished under REQ_DO_LOGIN.
		ServerCallTask task = new ServerCallTask(this, REQ_DO_LOGIN,
				null, ServerCalls.makeLoginRequest(getSettings(), mUserEdit
						.getText().toString(), mPassEdit.getText().toString(),
						mUserCode.getText().toString()));
		task.execute();
	}


	@Override
	public void onTaskFinished(int reqCode, Object reqParam, XmlPullParser doc,
			Exception error) {
		if (reqCode == REQ_DO_LOGIN) {
			// The save choice and the field text are read when the reply arrives, not when the
			// request was sent.
			boolean toSave = mSave.isChecked();
			String user = mUserEdit.getText().toString();
			String pass = mPassEdit.getText().toString();

			if (error != null) {
				handleLoginError(error);
				return;
			}

			try {
				LoginTokenData data = XmlPullParsing.getLoginToken(doc);
				// Auto-login follows the save checkbox, so an unsaved login also turns auto-login
				// off.
				getSettings().setDoAutoLogin(toSave);
				getSettings().setAuthToken(data.getToken(), data.getAutoLoginCode());

				if (toSave) {
					getSettings().setUser(user, pass);
				} else {
					getSettings().removeUser();
				}

				String notice = data.getValueSafe("notice");
				mLastUser = user;
				mLastPass = pass;
				// A notice of "2" opens MainActivity in add-provider mode and closes this screen.
				// Any other notice, or none, opens it normally.
				if (notice != null && notice.equals("2")) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("ADD_PROV", true);
					startActivityForResult(intent, REQUEST_NONE);
					finish();
				} else {
					showFormEx(MainActivity.class, getIntent());
				}

			} catch (Exception e) {
				showErrT(getString(R.string.LoginError), e);
			}
		} else if (reqCode == REQ_GET_TEMP_TOKEN){
			try{
				// The reply carries the authorization page address and the temp token. NewAuthForm
				// reports back to onActivityResult under REQ_GET_TEMP_TOKEN.
				XmlData data = XmlPullParsing.getTempTokenData(doc);
				NewAuthForm.show(getThis(),data.getValue("authurl"), data.getValue("token"),REQ_GET_TEMP_TOKEN);
			}catch (Exception e) {
				showErr(null, e);
			}
		} else if (reqCode == REQ_GET_TOKEN_WITH_AUTH){
			try{
			LoginTokenData data = XmlPullParsing.getLoginToken(doc);
			getSettings().setAuthToken(data.getToken(),data.getAutoLoginCode());
			// The notice is passed as the task parameter so the user-info step can choose the same
			// next screen as a password login.
			getUserInfo(data.getValueSafe("notice"));
			}catch (Exception e) {
				// Any failure with the stored OAuth token clears it and requests a new one.
				// mTokenRetried limits this to one attempt until an activity result resets it.
				getSettings().setOauthToken(null, -1);
				requestNewoAuthToken();
			}
		} else if (reqCode == REQ_GET_USER_INFO){
			try{
			XmlData data = XmlPullParsing.getUserInfo(doc);
			// Only the username is stored; the password is null in this flow.
			getSettings().setUser(data.getValue("us_name"), null);
			String notice = null;
			
			if (reqParam != null)
				notice = reqParam.toString();

			if (notice != null && notice.equals("2")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("ADD_PROV", true);
				startActivityForResult(intent, REQUEST_NONE);
				finish();
			} else {
				showFormEx(MainActivity.class, getIntent());
			}
			
			}catch (Exception e) {
				showErr("", e);
			}
		}
	}

	/**
	 * A server error with the login_fail_2fa_enabled status reveals the two-factor pane with the
	 * server message, so the user can enter a code and press login again. SSLException is tested
	 * before IOException because it is a subclass; otherwise its branch would never run. If the
	 * hacked-SSL setting is already on, the error is shown. Otherwise an error that isSSLError
	 * recognises turns the setting on and repeats the login once. Exception types other than these
	 * three show nothing.
	 */
	void handleLoginError(Exception error) {
		if (error instanceof SMEServerError) {
			String status = ((SMEServerError) error).getStatus();
			if ("login_fail_2fa_enabled".equals(status)){
				findViewById(R.id.twofa_pane).setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.fld2FAMsg);
				tv.setText(error.getMessage());
			} else {
				showErr("", error);	
			}
		} else if (error instanceof SSLException) {
			if (getSettings().isHackedSSL()) {
				showErr(getString(R.string.LoginError), error);
				return;
			}

			if (HttpRequest.isSSLError(error)) {
				getSettings().setHackedSSL(true);
				doLoginEx();
			} else
				showErr(getString(R.string.Nonetworkavailable), error);
		} else if (error instanceof IOException) {
			showErr(getString(R.string.Nonetworkavailable), error);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Reads the multiply and add colours from string resources. Both empty gives null, one empty
	 * counts as 0, and any string that Color.parseColor rejects also gives null. For example, with
	 * only the add colour set, each RGB channel is multiplied by 0 and then the add colour is
	 * added, so the background becomes that flat colour.
	 */
	public static LightingColorFilter getLoginColorFilter(Context ctx) {

		try {

			String fltMult = ctx.getString(R.string.login_filter_multi);
			String fltAdd = ctx.getString(R.string.login_filter_add);
			if (fltMult.length() == 0 && fltAdd.length() == 0)
				return null;

			int multColor = fltMult.length() != 0 ? Color.parseColor(fltMult)
					: 0;
			int addColor = fltAdd.length() != 0 ? Color.parseColor(fltAdd)
					: 0;

			LightingColorFilter filter = new LightingColorFilter(multColor,
					addColor);
			return filter;
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Each missing piece, whether the filter, the button or its background, ends the method
	 * quietly.
	 */
	void applyLoginFilters() {
		LightingColorFilter filter = getLoginColorFilter(this);
		if (filter == null)
			return;

		View loginBtn = findViewById(R.id.loginBtn);
		if (loginBtn == null)
			return;

		Drawable background = loginBtn.getBackground();
		if (background == null)
			return;

		background.setColorFilter(filter);
	}

	void setUI(){
		// OAuth mode hides both credential panes and shows the welcome text; password mode does
		// the reverse.
		if (SplashForm.HAS_OAUTH_LOGIN){
			findViewById(R.id.loginBoxes).setVisibility(View.GONE);
			findViewById(R.id.loginfieldsPane).setVisibility(View.GONE);
			findViewById(R.id.otaInfoPane).setVisibility(View.VISIBLE);
			
			setOtaMessage();
			
		} else {
			findViewById(R.id.loginBoxes).setVisibility(View.VISIBLE);
			findViewById(R.id.loginfieldsPane).setVisibility(View.VISIBLE);
			findViewById(R.id.otaInfoPane).setVisibility(View.GONE);

		}
	}

	/**
	 * The reply is handled under REQ_GET_TOKEN_WITH_AUTH. An error while building the request is
	 * shown rather than thrown.
	 */
	void getTokenByOAuth(){
		try{
			ServerCallTask task = new ServerCallTask(getThis(), REQ_GET_TOKEN_WITH_AUTH,
					null, ServerCalls.makeGetTokenByAuthToken(getSettings()));
			task.execute();
		}catch (Exception e) {
			showErr("", e);
		}
	}
	
	/**
	 * Stops a failing token exchange from looping into repeated temp-token requests;
	 * onActivityResult clears it.
	 */
	boolean mTokenRetried = false;
	
	void requestNewoAuthToken(){
		if (mTokenRetried)
			return;
		
		mTokenRetried = true;
		
		// The name sent with the temp-token request includes the version name when the package
		// info can be read, and is just the app name otherwise.
		String appName = "";
		
		try
		{
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    appName = getString(R.string.app_name) + " " + packageInfo.versionName ;
		}
		catch (Exception e)
		{
			appName = getString(R.string.app_name);
		}
		
		try{
			ServerCallTask task = new ServerCallTask(getThis(), REQ_GET_TEMP_TOKEN, null, ServerCalls.makeGetTempToken(getSettings(), appName));
			task.execute();
		}catch (Exception e) {
			showErr("", e);
		}
	}
	
	/**
	 * notice travels as the task's reqParam and is read back in onTaskFinished under
	 * REQ_GET_USER_INFO.
	 */
	void getUserInfo(String notice){
		try{
			ServerCallTask task = new ServerCallTask(getThis(), REQ_GET_USER_INFO,
					notice, ServerCalls.getUserInfo(getSettings()));
			task.execute();
		}catch (Exception e) {
			showErr("", e);
		}
	}
	
	
	/**
	 * Replaces a URLSpan with a ClickableSpan over the same range with the same flags, so the link
	 * runs an in-app action instead of opening a browser. doRegister starts registration,
	 * doSettings opens the server dialog, and any other URL does nothing.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
            	if (span == null)
            		return;
            	
            	if (span.getURL() == null)
            		return;
            	
            	if (span.getURL().equals("doRegister")){
            		startRegistration();
            	}
            	
            	if (span.getURL().equals("doSettings")){
            		showSrvAdrDlg();
            	}
            	
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

	protected void setOtaMessage()
    {
        TextView tv = (TextView) findViewById(R.id.otaInfoPane);
        // The message is HTML. Each of its links is rewritten by makeLinkClickable, and
        // LinkMovementMethod makes the spans respond to taps.
        CharSequence text = Html.fromHtml(getString(R.string.oath_welcome_message));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] spans = strBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            makeLinkClickable(strBuilder, span);
        }
        tv.setText(strBuilder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
	
	/**
	 * Asks for the server region. Each button opens that region's pricing page in
	 * WebRegistrationForm with REG_REQ, so the result reaches onActivityResult.
	 */
	void startRegistration(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton(R.string.eu, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				WebRegistrationForm.showPage(getThis(), "https://eu.vendor.example/pricing/", REG_REQ);
			}
		});
		
		builder.setNegativeButton(R.string.us, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				WebRegistrationForm.showPage(getThis(), "https://vendor.example/pricing/", REG_REQ);
			}
		});
		builder.setTitle(R.string.NewRegistration);
		builder.setMessage(R.string.server_loc);
		
		builder.show();
	}
	
	

}
