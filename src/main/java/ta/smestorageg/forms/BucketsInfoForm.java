/*
 * Shows a list of buckets decoded from the "BUCKETS_LIST_TAG" intent extra and returns the edited
 * list in the same extra. Each bucket gets an inflated row with a checkbox for "used" and a radio
 * button for "default". onCreate builds the rows and checks the default radio. setRadioButtons
 * keeps one radio checked across rows and ticks that row's checkbox. On Next, getBucketsInfo reads
 * the state back from the row views, not from mBucketsInfo, and the result is serialized with
 * toListOne and returned with RESULT_OK.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.BucketInfo;
import ta.smestorageg.xml.dataobjects.BucketsInfo;

public class BucketsInfoForm extends BaseActivity {

	BucketsInfo mBucketsInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setTitleString(getString(R.string.Buckets));
			
			Intent intent = getIntent();
			// Any exception in this block, including one from decoding the extra, is caught below;
			// the error is shown and the activity finishes.
			mBucketsInfo = BucketsInfo.fromListOne(intent.getStringExtra("BUCKETS_LIST_TAG"));
			
			LinearLayout llBuckets = (LinearLayout)findViewById(R.id.bucketsContainer);
			
			// Rows are added in mBuckets order, so child i of the container belongs to bucket i,
			// which the default-selection loop below relies on.
			for (int i = 0; i < mBucketsInfo.mBuckets.length; i++) {
				LinearLayout llRow = makeRow(mBucketsInfo.mBuckets[i]);
				llBuckets.addView(llRow);
			}
			
			
			mAllBtn = (Button)findViewById(R.id.select_all);
			mAllBtn.setOnClickListener(this);
			
			mNextBtn = (Button)findViewById(R.id.btn_next);
			mNextBtn.setOnClickListener(this);
			
			
			// Select the default passed in, or the first when no bucket has its name.
			RadioButton rb = (RadioButton)findViewById(R.id.buckectRadio);
			// Later matches overwrite earlier ones, so if names repeat, the last matching row
			// becomes the default; a null default name throws here and reaches the catch.
			for (int i = 0; i < mBucketsInfo.mBuckets.length; i++) {
				if (mBucketsInfo.mDefaultBucketName.equals(mBucketsInfo.mBuckets[i].mName)) {
					rb = (RadioButton)llBuckets.getChildAt(i).findViewById(R.id.buckectRadio);
				}
			}
			rb.setChecked(true);
			// Checking rb alone would leave other radios untouched; this call clears them and also
			// ticks the default row's checkbox.
			setRadioButtons(rb);
			
			setViewBg(mNextBtn);
			setViewBg(mAllBtn);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
			finish();
			// Returning skips the action bar setup for a form that is already finishing.
			return;
		}
		
		try {
			// A failure here is ignored; the form still works without the up button.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.buckets_info_form;
	}
	
	
	LinearLayout makeRow(BucketInfo buck) {
		LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.bucket_row, null);
		
		CheckBox chk = (CheckBox)row.findViewById(R.id.buckectCheck);
		RadioButton rad = (RadioButton)row.findViewById(R.id.buckectRadio);
		TextView tName = (TextView)row.findViewById(R.id.buckectName);
		tName.setText(buck.mName);
		// Only the exact string "y" marks a bucket used; null or any other value leaves it
		// unticked.
		chk.setChecked("y".equals(buck.mUsed));
		
		chk.setTag(buck);
		rad.setTag(buck);
		
		rad.setOnClickListener(this);
		
		return row;
	}
	
	@Override
	public void onClick(View v) {
		// RadioButton is tested first because it is itself a Button subclass; every row's radio
		// shares this listener.
		if (v instanceof RadioButton) {
			setRadioButtons((RadioButton)v);
		} else if (v == mNextBtn) {
			setSelectedBuckets();
		} else if (v == mAllBtn) {
			selectAll();
		}
	}
	
	
	/**
	 * The radios sit in separate rows with no common group, so exclusivity is kept here: all other
	 * radios are unchecked by identity. The clicked one was already checked by the tap itself, and
	 * its row's checkbox is ticked so the default is always a used bucket.
	 */
	void setRadioButtons(RadioButton rb) {
		
		LinearLayout llBuckets = (LinearLayout)findViewById(R.id.bucketsContainer);
		
		int n = llBuckets.getChildCount();
		for (int i = 0; i < n; i++) {
			
			View vRow = llBuckets.getChildAt(i);
			if (vRow instanceof LinearLayout) {
				LinearLayout llRow = (LinearLayout)vRow;
				
				View vRb = llRow.findViewById(R.id.buckectRadio);
				if (vRb instanceof RadioButton) {
					RadioButton rowRb = (RadioButton) vRb;
					if (vRb != rb) {
						rowRb.setChecked(false);
					} else {
						CheckBox chk = (CheckBox)llRow.findViewById(R.id.buckectCheck);
						chk.setChecked(true);
					}
				}
				
			}
		}
	}
	
	/**
	 * Builds a fresh BucketsInfo from what is on screen, so only names, used flags and the default
	 * survive; if no radio is checked, mDefaultBucketName keeps whatever a new BucketsInfo starts
	 * with.
	 */
	BucketsInfo getBucketsInfo() {
		BucketsInfo buckets = new BucketsInfo();
		Vector<BucketInfo> all = new Vector<BucketInfo>();
		
		LinearLayout llBuckets = (LinearLayout)findViewById(R.id.bucketsContainer);
		
		int n = llBuckets.getChildCount();
		for (int i = 0; i < n; i++) {
			
			View vRow = llBuckets.getChildAt(i);
			if (vRow instanceof LinearLayout) {
				LinearLayout llRow = (LinearLayout)vRow;
				BucketInfo b = new BucketInfo();
				TextView tName = (TextView) llRow.findViewById(R.id.buckectName);
				b.mName = tName.getText().toString();
				
				CheckBox chk = (CheckBox)llRow.findViewById(R.id.buckectCheck);
				if (chk.isChecked()) {
					// Flags are written back as "y" or "n", the same form makeRow reads.
					b.mUsed = "y";
				} else {
					b.mUsed = "n";
				}
				
				RadioButton rb = (RadioButton)llRow.findViewById(R.id.buckectRadio);
				if (rb.isChecked()) {
					// If several radios were checked, the last row wins; setRadioButtons normally
					// leaves just one.
					buckets.mDefaultBucketName = b.mName;
				}
				
				all.add(b);

			}
		}
		
		// Copies the Vector into an array, keeping the on-screen row order.
		buckets.mBuckets = new BucketInfo[all.size()];
		for (int i = 0; i < buckets.mBuckets.length; i++) {
			buckets.mBuckets[i] = all.get(i); 
		}
		
		
		return buckets;
	}
	
	
	void setSelectedBuckets() {
		try {
			BucketsInfo buckets = getBucketsInfo();
			
			Intent data = new Intent();
			// Uses the same key and format the form was started with, so the caller can decode it
			// with fromListOne.
			data.putExtra("BUCKETS_LIST_TAG", buckets.toListOne()); 
			
			setResult(Activity.RESULT_OK, data);
			finish();
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
		}
	}
	
	
	/**
	 * Only ticks checkboxes; it never clears one and leaves the default radio as it is.
	 */
	void selectAll() {

		LinearLayout llBuckets = (LinearLayout)findViewById(R.id.bucketsContainer);
		
		int n = llBuckets.getChildCount();
		for (int i = 0; i < n; i++) {
			
			View vRow = llBuckets.getChildAt(i);
			if (vRow instanceof LinearLayout) {
				LinearLayout llRow = (LinearLayout)vRow;
				
				View vRb = llRow.findViewById(R.id.buckectCheck);
				if (vRb instanceof CheckBox) {
					CheckBox chk = (CheckBox)vRb;
					chk.setChecked(true);
				}
			}
		}
	}
	
	Button mAllBtn;
	Button mNextBtn;
}
