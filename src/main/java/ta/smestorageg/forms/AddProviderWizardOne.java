package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;

/**
 * First step of adding a provider: lists the allowed providers of ProvidersForm.mAllProviders.
 * The picked provider and its fields stay in mSelected and mFields for AddProviderWizardTwo.
 */
public class AddProviderWizardOne extends GenericServerListForm {

	static final int WIZARD_TWO_REQUEST = 2;

	public static ProviderInfo mSelected;
	public static ProviderMetaDataEx mFields;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.AddProvider);
	}

	@Override
	boolean doSkipColorFilter() {
		return true;
	}

	@Override
	void getIntentData() {
	}

	@Override
	void doDataLoad() throws Exception {
		// The callers fill the list before starting the wizard.
		if (ProvidersForm.mAllProviders == null) {
			ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());
		}
	}

	@Override
	ListItem[] getItems() {
		ProviderInfo[] allowed = ProvidersForm.mAllProviders.mAllowed;
		ListItem[] rez = new ListItem[allowed.length];
		for (int i = 0; i < allowed.length; i++) {
			rez[i] = new ListItem(allowed[i].getName(), IconsLoader.getProviderIcon(allowed[i].getName()));
		}
		return rez;
	}

	@Override
	void setSelected(int position) {
		mSelected = ProvidersForm.mAllProviders.mAllowed[position];
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		loadFields();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		setSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	void loadFields() {
		showWait();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mFields = ServerCalls.getAddProviderMetaFields(getSettings(), mSelected.getPRID());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							closeWaitDirect();
							startActivityForResult(new Intent(AddProviderWizardOne.this,
									AddProviderWizardTwo.class), WIZARD_TWO_REQUEST);
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		});
		t.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WIZARD_TWO_REQUEST) {
			mJustStarted.set(true);
			// The provider was added (RESULT_OK) or the callers must close too (120); after a
			// cancel the list stays for another pick.
			if (resultCode == RESULT_OK || resultCode == MainActivity.RESULT_CODE_EXIT) {
				setResult(resultCode);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
