/*
 * Shows a search form with a text field and a single-choice spinner of match modes, then starts
 * FoundFilesForm with the query. onCreate fills the spinner with six entries, or eight when the
 * launching intent has ADDVANCED_SEARCH set. doSearch turns the chosen spinner position into one
 * letter of CHARS_OPTIONS and forwards that letter with the text, the advanced flag and PARENT_ID.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ta.smestorageg.lib.R;

public class SearchFilesExForm extends BaseActivity
{

	Spinner mTypeOptions;
	Button mSearchBtn;
	EditText mSearchFld;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSearchBtn = (Button) findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(this);
		mSearchFld = (EditText) findViewById(R.id.searchFld);

		mTypeOptions = (Spinner) findViewById(R.id.typeOptions);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.Filenameexactphrase));
		adapter.add(getString(R.string.Filenamestartswith));
		adapter.add(getString(R.string.Filenameendswith));
		adapter.add(getString(R.string.Filenameallwords));
		adapter.add(getString(R.string.Filenameanyword));
		adapter.add(getString(R.string.Byfileextension));
		if (getIntent().getBooleanExtra("ADDVANCED_SEARCH", false))
		{
			adapter.add("In file name and content");
			adapter.add("In content");
		}
		mTypeOptions.setAdapter(adapter);
		// Preselects the fifth entry, the one from R.string.Filenameanyword; doSearch maps this
		// position 4 to 'o'.
		mTypeOptions.setSelection(4);

		setViewBg(mSearchBtn);

		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.search_form_ex;
	}

	@Override
	public void onClick(View v)
	{
		if (v == mSearchBtn)
		{
			doSearch();
		}
	}

	// One option character per spinner position
	final static String CHARS_OPTIONS = "esdaoxnc";

	/**
	 * Stops with an error on empty text. The selected position indexes CHARS_OPTIONS directly, so
	 * the order of the string must match the order entries are added in onCreate. Its eight
	 * letters cover both the six- and eight-entry spinner; for example, position 6 ("In file name
	 * and content") sends "n".
	 */
	void doSearch()
	{
		String text = mSearchFld.getText().toString();
		if (text == null || text.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		int pos = mTypeOptions.getSelectedItemPosition();
		if (pos < 0 || pos >= CHARS_OPTIONS.length())
		{
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		Intent intent = new Intent(this, FoundFilesForm.class);
		intent.putExtra("SEARCH_TXT", text);
		intent.putExtra("OPTIONS_TXT", "" + CHARS_OPTIONS.charAt(pos));

		intent.putExtra("ADDVANCED_SEARCH",
				getIntent().getBooleanExtra(
						"ADDVANCED_SEARCH", false));
		
		intent.putExtra("PARENT_ID", getIntent().getStringExtra("PARENT_ID"));

		startActivityForResult(intent, REQUEST_NONE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

}
