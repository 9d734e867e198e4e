/*
 * Lets the user pick a storage package for registration and sends the registration. The spinner is
 * filled from mRegFormData.mPackagesData, and picking an entry shows its description and price.
 * The register button runs ServerCalls.doRegister on a background thread with the chosen package's
 * ID in mRegData. Success sets RESULT_OK and finishes; failure shows the stored error.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.PackagesData;

public class PackagesForm extends BaseActivity  {

	Button mRegBtn;
	TextView mDescrFld, mPriceFld;
	Spinner mPackgesCB;
	

	ArrayAdapter<PackagesData> mProvidersAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		// mErr is static, so all instances share it; it is reset here so an error from an earlier
		// screen is not shown again.
		mErr = null;
		
		setTitleString(getString(R.string.app_name) + getString(R.string.Registration));

		
		mRegBtn = (Button)findViewById(R.id.regBtn);
		mPackgesCB = (Spinner)findViewById(R.id.packgesCB);
		mDescrFld = (TextView)findViewById(R.id.packges_descr);
		mPriceFld = (TextView)findViewById(R.id.packges_price);
		
		mRegBtn.setOnClickListener(this);
		
		mProvidersAdapter = new ArrayAdapter<PackagesData>(this, android.R.layout.simple_spinner_item);
		mProvidersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		for (int i=0; i < mRegFormData.mPackagesData.length; i++) {
			mProvidersAdapter.add(mRegFormData.mPackagesData[i]);
		}

		mPackgesCB.setAdapter(mProvidersAdapter);
		
		// Preselects the first package whose name contains this text; if none matches, the spinner
		// keeps its first entry.
		for (int i=0; i < mRegFormData.mPackagesData.length; i++) {
			String name = mRegFormData.mPackagesData[i].getName();
							
			if (name.contains("Free cloud. Any 2 cloud")) {
				mPackgesCB.setSelection(i);
				break;
			}
				
				
		}

		
		mPackgesCB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Html.fromHtml turns the description's markup into styled text, and toString
				// keeps only its plain characters.
				Spanned descr = Html.fromHtml(((PackagesData)mPackgesCB.getSelectedItem()).getDescrition());
				
				mDescrFld.setText(descr.toString());
				mPriceFld.setText(((PackagesData)mPackgesCB.getSelectedItem()).getPrice());
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mDescrFld.setText("");
				mPriceFld.setText("");
			}
		});
		
		
		setViewBg(mRegBtn);
				
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}

	}

	@Override
	public int getLayoutXML() {
		return R.layout.packages_form;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v==mRegBtn)
			doRegister();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	public static Exception mErr;

	public void doRegister() {
		
		showWait();
		
		new Thread(new Runnable(){

			@Override
			public void run() {

                try {
                    // With no package selected this throws; the error is stored but registration
                    // is still attempted.
                    mRegData.mPackageID = ((PackagesData)mPackgesCB.getSelectedItem()).getID();
                } catch (Exception e) {
					mErr = e;
                }
				
				try {
					ServerCalls.doRegister(getSettings(), mRegData);					
					
					// Setting the result and finishing are posted to the main thread through the
					// inherited handler.
					mHandler.post(new Runnable() {
						public void run() {
							
							setResult(RESULT_OK);
							finish();
							
						}
					});
					
					return;

				} catch (Exception e) {
					
					mErr = e;
					
				}
				
				// Reached only when doRegister failed, so mErr holds that failure.
				showErrT(getString(R.string.error_title), mErr);					
				
			}
			
		}).start();
		

		
	}
	
	

}
