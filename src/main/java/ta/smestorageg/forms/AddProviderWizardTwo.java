/*
 * Builds the second step of an add-provider wizard: a form generated at runtime from the field
 * metadata chosen in AddProviderWizardOne, then submits it to the server. Next gathers every field
 * into name=value lines in mParams. Providers without OAuth go straight to the server steps; OAuth
 * providers first fetch a request token, open oAuthForm, and resume in onActivityResult. Network
 * work runs on plain threads and hands UI work back through mHandler. A non-empty bucket list
 * detours through BucketsInfoForm; every path then creates the provider, starts a background sync
 * and opens SyncProgressScreen.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;

public class AddProviderWizardTwo extends BaseActivity {

	AlertDialog mDlg;

	/**
	 * Rebuilt on every Next press and read later on a worker thread, one line per field, e.g.
	 * "user=bob\nsecure=1\n".
	 */
	StringBuffer mParams;
	Button mNextBtn;
	/**
	 * Set to 2 when the form shows no input fields and 3 otherwise, then handed to oAuthForm as
	 * OAUTH_PAGES_COUNT.
	 */
	int mPagesCount;
	boolean mStop;

	/**
	 * REQUEST_TAG and SELECTED_TAG carry the request token and provider id to oAuthForm and are
	 * read back from its result intent.
	 */
	static final String REQUEST_TAG = "REQUEST_TAG";
	public static final String NEED_OATH_TAG = "NEED_OATH_TAG";
	public static final String OAUTH_PAGES_COUNT = "OAUTH_PAGES_COUNT";
	static final String SELECTED_TAG = "SELECTED_TAG";
	public static final String OAUTH_FULL_URL = "OAUTH_FULL_URL";

	public static final String BUCKETS_LIST_TAG = "BUCKETS_LIST_TAG";

	/**
	 * Request codes told apart in onActivityResult; they must not collide with PIN_CODE_REQUEST,
	 * which is handled there too.
	 */
	static final int OAUTH_REQUEST = 2;
	static final int WAIT_SCREEN_REQUEST = 3;
	static final int BUCKETS_INFO_REQUEST = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout fields = (LinearLayout) findViewById(R.id.fieldsContainer);

		ArrayList<ProviderMetaData> data = null;

		// The same list must be chosen in doAddProvider, which finds each view by the field names
		// used here.
		if (AddProviderWizardOne.mFields.mHasOAuth) {
			data = AddProviderWizardOne.mFields.mOAuthParams;
		} else {
			data = AddProviderWizardOne.mFields.mParams;
		}
		if (data != null && data.size() > 0) {
			TextView spaceView = new TextView(this);
			spaceView.setPadding(0, 10, 0, 0);
			spaceView.setTextSize(0);
			fields.addView(spaceView);

			// Each field becomes a label row followed by an input whose tag is the field name.
			for (int i = 0; i < data.size(); i++) {
				fields.addView(getLabelView(data.get(i).mLabel + ":",
						data.get(i).mDescription));
				// Type "c" gives a CheckBox; any other type gives an EditText, masked when the
				// type is "p".
				if (isCheckBox(data.get(i))) {
					fields.addView(getCheckBoxView(data.get(i).mName));
				} else {
					fields.addView(getEditView(data.get(i).mName,
							isPassword(data.get(i))));
				}
			}
		}

		// No children means no field rows were added, so an instruction text is shown in their
		// place.
		if (fields.getChildCount() == 0) {
			TextView infoView = getTextView(getString(R.string.Clickthebuttonbelow));
			infoView.setPadding(0, 20, 20, 0);
			fields.addView(infoView);
			mPagesCount = 2;
		} else {
			mPagesCount = 3;
		}

		TextView spaceView = new TextView(this);
		spaceView.setPadding(0, 30, 0, 0);
		spaceView.setTextSize(16);
		fields.addView(spaceView);

		mNextBtn = new Button(this);
		mNextBtn.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mNextBtn.setText(getString(R.string.Next));
		mNextBtn.setTextColor(Color.WHITE);
		mNextBtn.setTextSize(16);
		mNextBtn.setPadding(0, 4, 0, 4);
		mNextBtn.setBackgroundResource(R.drawable.button_selector_blue);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doAddProvider();
			}
		});
		setViewBg(mNextBtn);
		fields.addView(mNextBtn);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public int getLayoutXML() {
		return R.layout.provider_data_form;
	}

	/**
	 * Plain blue info text, used for the message shown when there are no fields.
	 */
	TextView getTextView(String msg) {
		TextView tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(msg);
		tv.setTextColor(Color.parseColor("#25a0e2"));
		tv.setGravity(Gravity.LEFT);
		tv.setPadding(4, 20, 0, 4);
		tv.setTextSize(16);
		return tv;
	}

	/**
	 * Returns a horizontal row holding the label and, only when the description is non-empty, a
	 * "?" view that toasts the description rendered as HTML.
	 */
	LinearLayout getLabelView(String msg, final String description) {
		LinearLayout root = new LinearLayout(this);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(msg);
		tv.setTextColor(Color.parseColor("#25a0e2"));
		tv.setGravity(Gravity.LEFT);
		tv.setPadding(4, 20, 0, 4);
		tv.setTextSize(16);
		root.addView(tv);

		if (description != null && description.length() > 0) {
			TextView helpView = new TextView(this);
			helpView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			helpView.setText("?");
			helpView.setTextColor(Color.parseColor("#25a0e2"));
			helpView.setGravity(Gravity.LEFT);
			helpView.setPadding(4, 20, 0, 4);
			helpView.setTextSize(16);
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast toast = Toast.makeText(AddProviderWizardTwo.this,
							Html.fromHtml(description), Toast.LENGTH_LONG);
					toast.show();
				}
			});
			root.addView(helpView);
		}

		return root;
	}

	/**
	 * The tag is the field name, which is the key doAddProvider uses to find this view again.
	 */
	EditText getEditView(String tag, boolean isPasswordField) {
		EditText ed = new EditText(this);
		ed.setBackgroundResource(R.drawable.form_text);
		ed.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ed.setTag(tag);
		ed.setGravity(Gravity.LEFT);
		ed.setSingleLine(true);
		ed.setTextSize(18);
		ed.setTextColor(Color.BLACK);
		if (isPasswordField) {
			ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		return ed;
	}

	CheckBox getCheckBoxView(String tag) {
		CheckBox ch = new CheckBox(this);
		ch.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ch.setTag(tag);
		return ch;
	}

	/**
	 * Copies each view's value into the shared metadata objects and into mParams, then picks the
	 * OAuth or direct path. A checked box yields "1" and an unchecked one "0"; any view that is
	 * not a CheckBox is read as an EditText.
	 */
	void doAddProvider() {
		LinearLayout fields = (LinearLayout) findViewById(R.id.fieldsContainer);
		mParams = new StringBuffer();

		ArrayList<ProviderMetaData> data = null;

		if (AddProviderWizardOne.mFields.mHasOAuth) {
			data = AddProviderWizardOne.mFields.mOAuthParams;
		} else {
			data = AddProviderWizardOne.mFields.mParams;
		}

		// Unlike onCreate, this loop has no null check on data.
		for (int i = 0; i < data.size(); i++) {
			View v = fields.findViewWithTag(data.get(i).mName);
			if (v instanceof CheckBox) {
				data.get(i).mValue = ((CheckBox) v).isChecked() ? "1" : "0";
			} else {
				data.get(i).mValue = ((EditText) v).getText().toString();
			}
			mParams.append(data.get(i).mName);
			mParams.append("=");
			mParams.append(data.get(i).mValue);
			mParams.append("\n");
		}

		// OAuth providers send the fields only after the login page returns a token; the others go
		// at once with no token.
		if (AddProviderWizardOne.mFields.mHasOAuth) {
			doOAuth(AddProviderWizardOne.mSelected.getPRID(),
					AddProviderWizardOne.mSelected.getName());
		} else {
			// go and do work!
			doAddProviderCalls(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mJustStarted.set(true);
		if (requestCode == OAUTH_REQUEST) {
			// A cancelled login just leaves the user on this form.
			if (resultCode != RESULT_CANCELED) {
				// continue work with OAuth
				String reqId = data.getStringExtra(AddProviderWizardTwo.REQUEST_TAG);
				String prId = data.getStringExtra(AddProviderWizardTwo.SELECTED_TAG);
				doAddProviderWithAuth(reqId, prId);
			}
		} else if (requestCode == PIN_CODE_REQUEST) {
			// pin form must be completed, show it again otherwise
			if (resultCode != RESULT_OK) {
				Intent pinForm = new Intent(this, GetPinForm.class);
				startActivityForResult(pinForm, PIN_CODE_REQUEST);
			}
		} else if (requestCode == BUCKETS_INFO_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					// The list arrives as the string written by toListOne in doSelectBuckets; a
					// parse failure is shown as an error.
					BucketsInfo buckets = BucketsInfo.fromListOne(data.getStringExtra(BUCKETS_LIST_TAG));
					doAddProviderWithBuckets(buckets);
				} catch (Exception e) {
					showErr(getString(R.string.error_title), e);
				}
			}
		} else {
			// other work that we do not know about
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * A null token marks the direct path, so the wait dialog is opened here. The OAuth path has
	 * already opened it in doAddProviderWithAuth and calls this from that worker thread. Step one
	 * returns any buckets; if there are some, the user picks them, otherwise step three runs at
	 * once.
	 */
	void doAddProviderCalls(final String token) {
		if (token == null) {
			showWait();
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BucketsInfo buckets_info = ServerCalls.doAddProvderStepOne(
							getSettings(), AddProviderWizardOne.mSelected
									.getPRID(), mParams.toString(), token);
					if (buckets_info != null && buckets_info.mBuckets != null
							&& buckets_info.mBuckets.length > 0) {
						doSelectBuckets(buckets_info);
					} else {
						ProviderInfo info = ServerCalls.doAddProvderStepThree(
								getSettings(), AddProviderWizardOne.mSelected
										.getPRID(), true);

						updateWait(getString(R.string.Wearenowcreating));
						// The sync task is stored in a static field before the progress screen is
						// started.
						SyncProgressScreen.mTask = ServerCalls
								.doProviderSyncInBackgroundEx(getSettings(),
										info.getID());

						// Starting an activity is UI work, so it is posted to mHandler instead of
						// being run on the worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								startActivityForResult(new Intent(
										AddProviderWizardTwo.this,
										SyncProgressScreen.class),
										WAIT_SCREEN_REQUEST);
							}
						});
					}
				} catch (Exception e) {
					showErrT("", e);
				}
			}

		});
		t.start();
	}

	/**
	 * Fetches a request token off the UI thread; only a non-null token leads on to the login page.
	 */
	void doOAuth(final String provider_id, final String provider_name) {
		showWait();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String requestToken = ServerCalls.getRequestTokenInit(
							getSettings(), provider_id);
					if (requestToken != null) {
						showoAuthPage(requestToken, provider_id, provider_name);
					}
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}

		});
		t.start();
	}

	void showoAuthPage(final String req_id, final String provider_id,
			final String providerName) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				closeWaitDirect();

				StringBuilder url = new StringBuilder();
				// the oAuth page is opened with the server address's own scheme
				String srvAdr = getSettings().getSrvAdr();
				url.append(!srvAdr.endsWith("/") ? srvAdr + "/" : srvAdr);
				url.append("index.php?p=oauthlogin&type=empty2&processtoken=");
				url.append(req_id);
				url.append("&webprocess=n&action=start&pr_id=");
				url.append(provider_id);

				// Names containing "google" or "gmail", in any case, get an error message instead
				// of the login form.
				if (providerName.toLowerCase().contains("google")
						|| providerName.toLowerCase().contains("gmail")) {
					String err = providerName + " "
							+ getString(R.string.provider_oauth_error);
					showErr(err, null);
				} else {
					Intent i = new Intent(AddProviderWizardTwo.this,
							oAuthForm.class);
					i.putExtra(AddProviderWizardTwo.OAUTH_FULL_URL,
							url.toString());
					i.putExtra(AddProviderWizardTwo.OAUTH_PAGES_COUNT,
							mPagesCount);
					i.putExtra(AddProviderWizardTwo.REQUEST_TAG, req_id);
					i.putExtra(AddProviderWizardTwo.SELECTED_TAG, provider_id);
					startActivityForResult(i, OAUTH_REQUEST);
				}
			}
		});
	}

	/**
	 * Exchanges the request id for a token; a null or empty token is reported as authorization
	 * denied.
	 */
	void doAddProviderWithAuth(final String request_id, final String selectedId) {
		showWait();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = ServerCalls.getOAuthToken(getSettings(),
							request_id);
					if (token == null || token.length() == 0) {
						showErrT(getString(R.string.Authorizationdenied), null);
					} else {
						doAddProviderCalls(token);
					}
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);

				}
			}
		});
		t.start();

	}

	/**
	 * Sends the bucket list, serialized as a string, to BucketsInfoForm; the choice comes back
	 * under BUCKETS_INFO_REQUEST.
	 */
	void doSelectBuckets(final BucketsInfo buckets_info) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(AddProviderWizardTwo.this,
						BucketsInfoForm.class);
				i.putExtra(BUCKETS_LIST_TAG, buckets_info.toListOne());
				startActivityForResult(i, BUCKETS_INFO_REQUEST);
			}
		});
	}

	/**
	 * Step two stores the default bucket and the used list; after that the flow matches
	 * doAddProviderCalls: step three, background sync, then the progress screen.
	 */
	void doAddProviderWithBuckets(final BucketsInfo buckets) {
		showWait();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String list = buckets.getUsedList();
					ServerCalls.doAddProvderStepTwo(getSettings(),
							AddProviderWizardOne.mSelected.getPRID(),
							buckets.mDefaultBucketName, list);

					ProviderInfo info = ServerCalls.doAddProvderStepThree(
							getSettings(), AddProviderWizardOne.mSelected
									.getPRID(), true);

					updateWait(getString(R.string.Wearenowcreating));
					SyncProgressScreen.mTask = ServerCalls
							.doProviderSyncInBackgroundEx(getSettings(),
									info.getID());

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(new Intent(
									AddProviderWizardTwo.this,
									SyncProgressScreen.class),
									WAIT_SCREEN_REQUEST);
						}
					});
				} catch (Exception e) {
					showErrT("", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Type codes compare case-insensitively, and a null type counts as plain text.
	 */
	boolean isPassword(ProviderMetaData p) {
		return p.mType != null
				&& p.mType.equalsIgnoreCase("p");
	}

	boolean isCheckBox(ProviderMetaData p) {
		return p.mType != null
				&& p.mType.equalsIgnoreCase("c");
	}
}
