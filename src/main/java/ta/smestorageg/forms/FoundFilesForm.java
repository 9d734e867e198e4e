/*
 * A cloud file explorer that lists search results. getIntentData reads the search text and options
 * from the intent extras. doDataLoad then runs the server search with them and the PARENT_ID
 * extra, and keeps the returned cloud files in mFiles.
 */
package ta.smestorageg.forms;

import android.os.Bundle;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FileListData;

public class FoundFilesForm extends CloudsFileExplorer {
	String mSearchTxt, mOptions;
	public static final String OPTIONS_TXT = "OPTIONS_TXT";
	public static final String SEARCH_TXT = "SEARCH_TXT";
	public static final String PARENT_ID = "PARENT_ID";
	public static final String ADDVANCED_SEARCH = "ADDVANCED_SEARCH";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	protected String getPageTitle() {
		return getString(R.string.SearchResults);		
	}

	
	@Override
	void getIntentData() {
		mSearchTxt = getIntent().getStringExtra(SEARCH_TXT);
		mOptions = getIntent().getStringExtra(OPTIONS_TXT);
		// The OPTIONS_TXT extra must be present, because contains on null throws. An option string
		// containing "n" turns mSkipFoundContent off.
		if (mOptions.contains("n")) mSkipFoundContent = false;		
	}

	void doDataLoad() throws Exception {		
		FileListData data = ServerCalls.doSearchFilesEx(getSettings(), mSearchTxt, mOptions, getIntent().getStringExtra(PARENT_ID));
		// A null search result leaves mFiles as it was.
		if (data != null) mFiles = data.mCloudFiles;
	}	
							
}
