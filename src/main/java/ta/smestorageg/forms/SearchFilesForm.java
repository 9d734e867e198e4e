/*
 * Shows a search form with a text field and checkboxes choosing where to look, then starts
 * FoundFilesForm with the text plus an options string built from the checked boxes. doSearch
 * rejects empty text, or an empty option set, with the same error message before launching. The
 * GENERIC_DATA_TAG flag from the launching intent is passed through unchanged.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ta.smestorageg.lib.R;

public class SearchFilesForm extends BaseActivity
{

	EditText mSearchFld;
	Button mSearchBtn;
	CheckBox mSearchByNameBox;
	CheckBox mSerachInDesrcBox;
	CheckBox mSearchInTagsBox;
	CheckBox mSerachByExtBox;
	CheckBox mSearchByAnyData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSearchBtn = (Button) findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(this);
		mSearchFld = (EditText) findViewById(R.id.searchFld);

		mSearchByNameBox = (CheckBox) findViewById(R.id.SearchByNameBox);
		mSerachInDesrcBox = (CheckBox) findViewById(R.id.SerachInDesrcBox);
		mSearchInTagsBox = (CheckBox) findViewById(R.id.SearchInTagsBox);
		mSerachByExtBox = (CheckBox) findViewById(R.id.SerachByExtBox);
		mSearchByAnyData = (CheckBox) findViewById(R.id.SearchByAnyData);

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
		return R.layout.search_form;
	}

	@Override
	public void onClick(View v)
	{
		// The activity itself is the click listener registered in onCreate, and only the search
		// button is handled.
		if (v == mSearchBtn)
		{
			doSearch();
		}
	}

	void doSearch()
	{
		String text = mSearchFld.getText().toString();
		if (text == null || text.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		// Letters are appended in a fixed order, whatever the click order: name, description,
		// extension, any data. For example, name and extension checked gives "np", and all four
		// checked give "ndpa".
		String options = "";

		if (mSearchByNameBox.isChecked())
		{
			options += "n";
		}

		if (mSerachInDesrcBox.isChecked())
		{
			options += "d";
		}

		if (mSerachByExtBox.isChecked())
		{
			options += "p";
		}
		
		if (mSearchByAnyData.isChecked())
		{
			options += "a";
		}

		if (options.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		if (options.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		Intent intent = new Intent(this, FoundFilesForm.class);
		intent.putExtra("SEARCH_TXT", text);
		intent.putExtra("OPTIONS_TXT", options);
		// Forwarded as received; false when the caller did not set it.
		intent.putExtra("GENERIC_DATA_TAG", getIntent().getBooleanExtra("GENERIC_DATA_TAG", false));

		startActivityForResult(intent, REQUEST_NONE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

}
