/*
 * Lets the user view, set or remove a filter, kept on the server, that limits files or folders by
 * first letter, by text in name or tag, or by a numeric range. onCreate fills the three spinners,
 * wires the buttons and calls doServerDataLoad. That call fetches the current filter on a worker
 * thread and posts setCurrentFilter to mHandler, which copies the filter into the widgets. The set
 * button runs validateNewFilter, which stores a new FilesFilterData in mFilter, and then
 * doSetFilter sends it from another worker thread. The remove button calls doSetFilter(false).
 * mFilter is shared by the load thread, the spinner listener and both worker paths.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FilesFilterData;

public class FileFilterForm extends BaseActivity {
	Spinner mFilterOnCB;
	Spinner mTypeFilterCB;
	Spinner mLettersCB;
	EditText mMinRange, mMaxRange;
	EditText mString;
	LinearLayout mRangePane;
	Button mSetFilterBtn;
	Button mIncrBtn, mDecrBtn, mRemFilterBtn;
	TextView mStateFld;
	/**
	 * Width of the range window, used for the default Range values and by both range buttons; they
	 * always write max as min+step, e.g. 1..201.
	 */
	int step = 200;
	
	/**
	 * Set by the load thread with the server's filter, then replaced by validateNewFilter only
	 * after every check passes.
	 */
	FilesFilterData mFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleString("Files Filters");		 
		mFilterOnCB = (Spinner)findViewById(R.id.filterOnCB);
		mTypeFilterCB = (Spinner)findViewById(R.id.typeOfFilterCB);
		mLettersCB = (Spinner)findViewById(R.id.lettersCB);
		mMinRange = (EditText)findViewById(R.id.startRange);
		mMaxRange = (EditText)findViewById(R.id.endRange);
		mString = (EditText)findViewById(R.id.stringEdit);
		mRangePane = (LinearLayout)findViewById(R.id.rangePane);
		mSetFilterBtn = (Button)findViewById(R.id.setFilterBtn);
		mIncrBtn = (Button)findViewById(R.id.incrBtn);
		mDecrBtn = (Button)findViewById(R.id.decrBtn);
		mRemFilterBtn = (Button)findViewById(R.id.remFilterBtn);
		mStateFld = (TextView)findViewById(R.id.filterState);
		mStateFld.setText("");
			
			ArrayAdapter<String> filterOnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);	
			filterOnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			filterOnAdapter.add("Files");
			filterOnAdapter.add("Folders");
			mFilterOnCB.setAdapter(filterOnAdapter);				
			
			ArrayAdapter<String> typeFilterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);	
			typeFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			typeFilterAdapter.add("Alpha Index");
			typeFilterAdapter.add("String in name or tag");
			typeFilterAdapter.add("Range");
			mTypeFilterCB.setAdapter(typeFilterAdapter);
			mTypeFilterCB.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions follow the order items were added to typeFilterAdapter: 0 alpha
					// index, 1 string, 2 range. Choosing Range resets the fields to 1..step,
					// unless they hold the server's range filter that setCurrentFilter loaded.
					switch (position) {
					case 0:
						mRangePane.setVisibility(View.GONE);
						mString.setVisibility(View.GONE);
						mLettersCB.setVisibility(View.VISIBLE);
						break;
					case 1:
						mRangePane.setVisibility(View.GONE);
						mLettersCB.setVisibility(View.GONE);
						mString.setVisibility(View.VISIBLE);
						break;
					case 2: 
						mLettersCB.setVisibility(View.GONE);
						mString.setVisibility(View.GONE);
						mRangePane.setVisibility(View.VISIBLE);
						if (mFilter != null && "n".equals(mFilter.mType)) break;
						mMinRange.setText("1");
						mMaxRange.setText(""+step);			
						break;		
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}				
			});
			
			ArrayAdapter<String> lettersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);	
			lettersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			lettersAdapter.add("_");
			// Char codes 65 to 90 are A to Z, so the spinner holds 27 entries with "_" at position
			// 0; setCurrentFilter matches the server's letter against these strings.
			for (int i = 65; i <= 90; i++) {
				lettersAdapter.add(""+(char)i);
			}
			mLettersCB.setAdapter(lettersAdapter);		
			// Starts in alpha-index mode, so the listener shows only the letter spinner until the
			// server filter arrives.
			mTypeFilterCB.setSelection(0);
		mSetFilterBtn.setOnClickListener(this);
		mIncrBtn.setOnClickListener(this);
		mDecrBtn.setOnClickListener(this);
		mRemFilterBtn.setOnClickListener(this);
		setViewBg(mSetFilterBtn);
		setViewBg(mIncrBtn);
		setViewBg(mDecrBtn);
		setViewBg(mRemFilterBtn);
		// Called only after every widget is looked up and every adapter is set, because
		// setCurrentFilter writes into them.
		doServerDataLoad();
		// Any exception here, such as a null action bar, is swallowed so the form still opens.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {			
		}

	}

	@Override
	public int getLayoutXML() {
		return R.layout.files_filter_form;
	}
	
	public void onClick(View v) {
		if (v == mSetFilterBtn) {
			// Only a filter that passed validation, and is now in mFilter, is sent.
			if (validateNewFilter()) doSetFilter(true);
		} else if (v == mDecrBtn) {
			decrRange();
		} else if (v == mIncrBtn) {
			incrRange();
		} else if (v == mRemFilterBtn) {
			// Removal skips validation because removeFilter is given only the settings, not
			// mFilter.
			doSetFilter(false);
		}
	}
	
	/**
	 * Moves the window down by step and clamps the start to 1. For example, min 350 becomes
	 * 150..350 and min 150 becomes 1..201. If min is not a number, the parse exception is caught
	 * and both fields stay as they are.
	 */
	void decrRange() {
		try {
			int min = Integer.parseInt(mMinRange.getText().toString());
			if (min < step) min = 1; else min -= step;
			mMinRange.setText(""+min);
			mMaxRange.setText(""+(min+step));
		} catch (Exception e) {}
	}
	
	/**
	 * Moves the window up by step, rebuilding max from min and ignoring its old text: min 1
	 * becomes 201..401. A non-numeric min leaves the fields unchanged.
	 */
	void incrRange() {
		try {
			int min = Integer.parseInt(mMinRange.getText().toString());
			min += step;
			mMinRange.setText(""+min);
			mMaxRange.setText(""+(min+step));
		} catch (Exception e) {}
	}

	/**
	 * Views may only be touched on the UI thread, so the worker only fetches, and the widget
	 * updates and closing of the wait indicator are posted through mHandler. On an exception,
	 * showErrT reports it and setCurrentFilter is not run.
	 */
	void doServerDataLoad() {
		showWait();
		Thread th = new Thread(new Runnable() {
			public void run() {			
				try {
					mFilter = ServerCalls.getCurrentFilesFilter(getSettings());
					mHandler.post(new Runnable() {
						public void run() {
							setCurrentFilter();
							closeWaitDirect();			
						}
					});					
				} catch (final Exception e) {
					showErrT("Error getting filters from server", e);
				}				
			}
		});
		th.start();		
	}
	
	/**
	 * Runs on the UI thread and expects mFilter to be non-null with mTarget and mType set. It
	 * shows whether the filter is in use and selects the matching spinner items. mType "a", "s" or
	 * "n" chooses the filter kind, and any other value leaves the kind spinner as it was.
	 */
	void setCurrentFilter() {
		if (mFilter.mIsInUse) {
			mStateFld.setText("Filter is enabled");
			mRemFilterBtn.setVisibility(View.VISIBLE);
		} else {
			mStateFld.setText("Filter is not enabled");
			mRemFilterBtn.setVisibility(View.GONE);			
		}
		
		// Any target other than "f" selects Folders; validateNewFilter writes "b" for folders.
		if (mFilter.mTarget.equals("f")) mFilterOnCB.setSelection(0); else mFilterOnCB.setSelection(1);
		
		if (mFilter.mType.equals("a")) {
			mTypeFilterCB.setSelection(0);
			int cnt = mLettersCB.getCount();
			// If no letter equals mData, the letter spinner keeps its current selection.
			for (int i = 0; i< cnt; i++) {
				String s = (String)mLettersCB.getItemAtPosition(i);
				if (mFilter.mData.equals(s)) {
					mLettersCB.setSelection(i);
					break;
				}
			}
		} else if (mFilter.mType.equals("s")) {
			mTypeFilterCB.setSelection(1);
			mString.setText(mFilter.mData);
		} else if (mFilter.mType.equals("n")) {
			mTypeFilterCB.setSelection(2);
			try {
				String s = mFilter.mData;
				// Splits at the first comma: "1,200" gives min "1" and max "200". Data without a
				// comma leaves both fields untouched.
				int ind = s.indexOf(',');
				if (ind == -1) return;
				String min = s.substring(0, ind);
				s = s.substring(ind+1);
				mMinRange.setText(min);
				mMaxRange.setText(s);
			} catch (Exception e) {}
		}
		
		
	}
	
	/**
	 * Builds the filter in a fresh object so mFilter changes only on success. A string filter must
	 * be non-empty. A range must parse as two ints with 1 <= min <= max: "1,200" passes, while
	 * "0,200" and "300,200" fail. Non-numeric text throws, and the catch shows the same input
	 * error.
	 */
	boolean validateNewFilter() {
		FilesFilterData fltr = new FilesFilterData();
		try {
			// Files is encoded as "f" and Folders as "b".
			if (mFilterOnCB.getSelectedItemPosition() == 0) fltr.mTarget = "f";
			else fltr.mTarget = "b"; 
			
			if (mTypeFilterCB.getSelectedItemPosition() == 0) {
				fltr.mType = "a";
				fltr.mData = mLettersCB.getSelectedItem().toString();
			} else if (mTypeFilterCB.getSelectedItemPosition() == 1) {
				fltr.mType = "s";
				fltr.mData = mString.getText().toString();
				if ((fltr.mData == null) || (fltr.mData.length() == 0)) {
					showErr(getString(R.string.Pleaseprovidevalidinput), null);
					return false;
				}				
			} else if (mTypeFilterCB.getSelectedItemPosition() == 2) {
				fltr.mType = "n";
				// mData keeps the typed text as "min,max" and is only accepted if both halves then
				// parse as ints.
				fltr.mData = mMinRange.getText().toString() +","+ mMaxRange.getText().toString();
				int min = Integer.parseInt(mMinRange.getText().toString());
				int max = Integer.parseInt(mMaxRange.getText().toString());
				if (min > max) {
					showErr(getString(R.string.Pleaseprovidevalidinput), null);
					return false;
				}
				if (min < 1) {
					showErr(getString(R.string.Pleaseprovidevalidinput), null);
					return false;
				}				
			}
			
			mFilter = fltr;		
			return true;
		} catch (Exception e) {
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return false;
		}
	}
	
	
	/**
	 * With set true it sends mFilter; with false it asks the server to remove the filter. On
	 * success the posted runnable updates the state label and button, then closes the wait
	 * indicator and finishes the activity. If the call throws, showErrT reports it and the
	 * activity is not finished.
	 */
	void doSetFilter(final boolean set) {
		showWait();
		Thread th = new Thread(new Runnable() {
			public void run() {			
				try {
					if (set)
						ServerCalls.setFilesFilter(getSettings(), mFilter);
					else ServerCalls.removeFilter(getSettings());
					mHandler.post(new Runnable() {
						public void run() {
							if (set) {
								mStateFld.setText("Filter is enabled");
								mRemFilterBtn.setVisibility(View.VISIBLE);
							} else {
								mStateFld.setText("Filter is not enabled");
								mRemFilterBtn.setVisibility(View.GONE);			
							}
							closeWaitDirect();			
							finish();
						}
					});					
				} catch (final Exception e) {
					showErrT("Error getting filters from server", e);
				}				
			}
		});
		th.start();				
	}
		
}
