/*
 * Runs one folder level of a remote cloud file browser as a list screen, and fills the list from
 * its base form's load cycle. getIntentData reads which folder to show and the calling mode:
 * normal browsing, ACTION_SEND upload sharing, ACTION_GET_CONTENT file picking, or folder picking
 * through request codes 113 to 115. doDataLoad fetches the listing into mFiles, getItems sorts it
 * into list rows, and row taps either open a nested copy of this activity for a subfolder or show
 * menus from CloudBrowserMenuHelper. Server work started from menus or listeners comes back
 * through onTaskFinished, and results from child activities come back through onActivityResult.
 * Both often finish by forcing a reload that bypasses the cached listing.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.forms.lists.RemoteFilesListAdapter;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.CloudFileComparator;
import ta.smestorageg.utils.ContentFileInfo;
import ta.smestorageg.utils.DownloadForSendTask;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.UploadByUriTask;
import ta.smestorageg.utils.UploadTask;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudsFileExplorer extends GenericServerListForm

{
	/**
	 * Folder name shown as the page title once a load has completed, and passed to upload tasks
	 * with the folder ID.
	 */
	public String mParentName;
	/**
	 * ID of the folder whose contents are listed; getIntentData sets it to "0" when the intent
	 * carries none.
	 */
	public String mParentDirID;

	/**
	 * Set from the intent; when true, the upload menu item shows an error toast instead of opening
	 * the file picker.
	 */
	public boolean mIsReadOnly;
	public String mFileBoxMail;
	
	/**
	 * Request code passed down from the caller; isForFolderPicker tests it, and onItemClick hands
	 * the same code on to each nested folder.
	 */
	public int mRequestType;


	/**
	 * Intent extra keys that getIntentData reads and that onItemClick writes when it opens a
	 * subfolder.
	 */
	public static final String DIR_ID_TAG = "DIR_ID";

	public static final String DIR_NAME_TAG = "DIR_NAME";

	public static final String READ_ONLY_TAG = "READ_ONLY_TAG";

	public static final String REQUEST_TAG = "REQUEST_TAG";
	
	public static final String FILE_BOX_MAIL_TAG = "FILE_BOX_MAIL_TAG";
	


	/**
	 * Null until doDataLoad copies mParentName into it, so getPageTitle shows the generic cloud
	 * files string on the first draw.
	 */
	private String pageTitle;

	/**
	 * Passed on to UiUtils.getFilesItems each time rows are built.
	 */
	protected boolean mSkipFoundContent = true;

	/**
	 * Current listing, sorted in place; list positions index straight into it through
	 * getFilFromList.
	 */
	CloudFileInfo mFiles[];

	/**
	 * Static, so it is shared by every explorer instance; doDataLoad fills it alongside
	 * mHasUserInfoSOLR.
	 */
	public static Boolean mHasTwitter;

	/**
	 * Null means the server has not been asked yet; doDataLoad queries it once and every later
	 * instance reuses the answer.
	 */
	public static Boolean mHasUserInfoSOLR;

	static final int REQ_FILE_UPLOAD = 12;

	static final int REQ_SORT_OPTION = 22;

	static final int MENU_ITEM_SEL_FILE = 91;
	
	static final int MENU_ITEM_SEL_FOLDER = 90;

	/**
	 * Static, so a sort picked in one folder carries over to folders opened after it.
	 */
	static SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;



	/**
	 * Pixel size used for the small thumbnail request, so removeImageCache can rebuild the same
	 * URL and find the cached file.
	 */
	public static int SMALL_THUM_SIZE = 72;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	/**
	 * Falls back to the generic title until a load has stored the folder name.
	 */
	@Override
	protected String getPageTitle()
	{

		if (pageTitle != null)
			return pageTitle;
		return getString(R.string.cloud_files);

	}

	/**
	 * Sorting mFiles in place also fixes the order that list positions map to in getFilFromList,
	 * so rows and files stay aligned.
	 */
	@Override
	ListItem[] getItems()
	{
		setPageTitleString(getPageTitle());
		Arrays.sort(mFiles, new CloudFileComparator(mSortType));

		return UiUtils.getFilesItems(mFiles, mSortType, isLib(),
				mSkipFoundContent);
	}

	/**
	 * Reads the folder and mode from the starting intent; the mode decides the window title here
	 * and the menus shown later.
	 */
	@Override
	void getIntentData()
	{
		mParentDirID = getIntent().getStringExtra(DIR_ID_TAG);
		mParentName = getIntent().getStringExtra(DIR_NAME_TAG);
		mIsReadOnly = getIntent().getBooleanExtra(READ_ONLY_TAG, false);
		mFileBoxMail = getIntent().getStringExtra(FILE_BOX_MAIL_TAG);
		
		mRequestType = getIntent().getIntExtra(REQUEST_TAG, REQUEST_NONE);
		
		// The root folder is asked for as "0" when no ID was passed.
		if (mParentDirID == null)
			mParentDirID = "0";

		if (isForUploadShare())
		{
			this.setTitleString(getString(R.string.UploadFile));
		}
		else if (android.content.Intent.ACTION_GET_CONTENT.equals(getIntent()
				.getAction()))
		{
			this.setTitleString(getString(R.string.SelectFile));
		}

	}

	/**
	 * Runs the server calls for one load; the provider list and the SOLR and Twitter flags are
	 * static and fetched only while still null.
	 */
	@Override
	void doDataLoad() throws Exception
	{
		if (ProvidersForm.mAllProviders == null)
		{
			ProvidersForm.mAllProviders = ServerCalls
					.getAllProviders(getSettings());
		}
		
		FileListData rc = ServerCalls.getCloudDir(getSettings(),
				mParentDirID, false, false,mForceRefresh);

		// On a null result mFiles keeps whatever the previous load put there.
		if (rc != null)
		{

			mFiles = rc.mCloudFiles;
		}

		// The forced refresh applies to one load only; later loads may use the cache again.
		mForceRefresh = false;

		// Both flags are fetched together but only the SOLR flag is tested, so they are set once
		// per process.
		if (mHasUserInfoSOLR == null)
		{

			mHasTwitter = ServerCalls.hasTwitterLinks(getSettings());

			mHasUserInfoSOLR = ServerCalls.hasUserInfoSOLR(getSettings());

		}

		pageTitle = mParentName;

	}

	/**
	 * Sends each child result to its handler by request code; codes not listed fall to default,
	 * which passes the result up in share and pick modes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{

			// These are the codes isForFolderPicker tests; a nested explorer opened with one of
			// them finishes with the same OK result, so the chain of folders closes back to the
			// caller.
			case 113:
			case 114:
			case 115:
						
				if (resultCode == Activity.RESULT_OK)
				{
					setResult(resultCode, data);
					finish();
				}
				break;
				
			case CloudBrowserMenuHelper.REQ_SHARE:
				if (resultCode == Activity.RESULT_OK)
					Toast.makeText(this, R.string.Fileshared, Toast.LENGTH_SHORT)
							.show();

				break;

			// Reloads from the server with any result code, including a cancel.
			case 123:
				mForceRefresh = true;
				doServerDataLoad();
				break;
			case CloudBrowserMenuHelper.REQ_NEW_FILE:
				if (resultCode == Activity.RESULT_OK)
				{
					// The new file is not in the cached listing: load past the cache.
					mForceRefresh = true;
					doServerDataLoad();
				}
				break;

			// Re-sorts the data already in memory and redraws, with no server call.
			case REQ_SORT_OPTION:
				if (resultCode == Activity.RESULT_OK)
				{
					mSortType = SortRemoteFilesForm.getSelectedSort(data);
					Arrays.sort(mFiles, new CloudFileComparator(mSortType));
					reloadData(UiUtils.getFilesItems(mFiles, mSortType,
							this.isLib(), mSkipFoundContent));

				}

				break;

			// The picked file's URI string goes up as a content upload; doUpload may first ask for
			// an encryption password.
			case REQ_FILE_UPLOAD:

				mJustStarted.set(true);

				if (resultCode == Activity.RESULT_OK)
				{

					Uri uri = data.getData();

					try
					{
						doUpload(uri.toString(), null, true);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}

				}
				break;

			// Turns the gallery URI into a file path through the Media.DATA column and uploads it
			// as a plain file, not as content.
			case CloudBrowserMenuHelper.REQ_PIC_UPLOAD:
				mJustStarted.set(true);

				if (resultCode == Activity.RESULT_OK)
				{

					Uri uri = data.getData();
					String[] projection =
					{ Media.DATA };

					Cursor cursor = getContentResolver().query(uri, projection,
							null, null, null);
					// A picture the query gives no row for has no path, and is skipped.
					String imagePath = null;
					if (cursor != null)
					{
						try
						{
							if (cursor.moveToFirst())
							{
								int column_index = cursor
										.getColumnIndex(projection[0]);
								imagePath = cursor.getString(column_index);
							}
						}
						finally
						{
							cursor.close();
						}
					}

					if (imagePath != null)
						doUpload(imagePath, null, false);
				}

				break;

			// In share or pick mode the result is handed up the stack; otherwise the base form
			// handles it.
			default:

				if (isForUploadShare())
				{
					doFinish(resultCode, data);
				}
				else if (android.content.Intent.ACTION_GET_CONTENT
						.equals(getIntent().getAction()))
				{
					doFinish(resultCode, data);
				}
				else
				{
					super.onActivityResult(requestCode, resultCode, data);

				}

		}
	}

	/**
	 * Asks for an optional encryption password and then uploads; the SkipUploadPassword feature
	 * skips the dialog and uploads with no password.
	 */
	void doUpload(String path, String errMsg, boolean isContent)
	{

		if (hasFeature(R.string.SkipUploadPassword))
		{
			doTheUpload(path, isContent, null);

			return;
		}

		final String full_local_path = path;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.file_pass_dlg, null);

		final EditText pass_fld = (EditText) view.findViewById(R.id.passFld);
		final EditText pass_fld2 = (EditText) view.findViewById(R.id.passFld2);

		builder.setTitle(R.string.FileEncryption);
		builder.setView(view);
		if (errMsg != null)
			pass_fld.setError(errMsg);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						try
						{

							String pass = pass_fld.getText().toString();

							// An empty first field means no encryption, so the second field is not
							// checked.
							if (pass.length() == 0)
								pass = null;

							// On a mismatch, for example "abc" typed against "abd", the dialog is
							// built again with an error on the first field and nothing is
							// uploaded.
							if (pass != null
									&& !pass_fld2.getText().toString()
											.equals(pass))
							{

								doUpload(full_local_path,
										getString(R.string.RepeatedpasswordErr),
										isContent);

								return;
							}

							doTheUpload(full_local_path, isContent, pass);

						}
						catch (Exception e)
						{
							showErr(getString(R.string.error_title), e);
						}
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Packs an UploadTask for a local file path into an intent for NetworkService; the upload runs
	 * in the service, not in this activity.
	 */
	void startUploadTask(String localPath, String password)
	{

		Intent msgIntent = new Intent(this, NetworkService.class);

		UploadTask task = new UploadTask(mParentName, mParentDirID, localPath,
				password);
		NetworkTask.toIntentData(msgIntent, task);
		startService(msgIntent);

		Toast.makeText(this, R.string.Uploadstarting, Toast.LENGTH_SHORT)
				.show();

	}

	/**
	 * Handles the upload-here item for a shared item: the EXTRA_STREAM URI is tried first, and the
	 * intent data only if reading the extra throws.
	 */
	void doIntentUpload()
	{
		Uri uri = null;

		try
		{
			uri = getIntent()
					.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		catch (Exception e)
		{
			uri = getIntent().getData();
		}

		if (uri == null)
			return;

		// content URIs upload as content; other URIs are turned into a File, and the upload is
		// skipped when that gives null.
		String scheme = uri.getScheme();
		if ("content".equals(scheme))
		{

			try
			{
				doUpload(uri.toString(), null, true);

			}
			catch (Exception e)
			{

			}
		}
		else
		{
			File file = FileUtils.fileFromUri(uri);
			if (file != null)
			{

				doUpload(file.toString(), null, false);
			}
		}

	}

	/**
	 * Gets the display name and size of a content URI; the name stays "unknown" and the size keeps
	 * its default when the query gives no row.
	 */
	ContentFileInfo getFileNameFromContent(Uri contentUri)
	{
		ContentFileInfo rc = new ContentFileInfo();
		rc.mFileName = "unknown";

		Cursor cursor = getContentResolver().query(contentUri, new String[]
		{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null,
				null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{

					// Indexes 0 and 1 follow the order of the projection above: display name, then
					// size.
					rc.mFileName = cursor.getString(0);
					rc.mSize = cursor.getLong(1);
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return rc;
	}

	@Override
	public void onTaskFinished(int taskID, Object param,
			XmlPullParser parser, Exception error)
	{

		// folder added
		if (taskID == CloudBrowserMenuHelper.MENU_ITEM_ADD_TO_SYNC && error == null)
		{
			Toast.makeText(this, R.string.Folderadded, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Any other failed task only shows the error; a failed add-to-sync also lands here,
		// because the check above requires no error.
		if (error != null)
		{
			showErr(getString(R.string.error_title), error);
			return;
		}
		else
		{
			switch (taskID)
			{
				

				// Parses the organisation sharing options from the reply, keeps them in
				// mOrgShareOptions, and shows the get-URL dialog for the file passed as param.
				case CloudBrowserMenuHelper.MENU_ITEM_SHARE:

					try
					{
						mOrgShareOptions = XmlPullParsing
								.getOrgSharingOptions(parser);
						mMenuHelper.displayGetURLDlg((CloudFileInfo) param,
								mOrgShareOptions);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}

					break;

				// Copies the link parsed from the reply to the clipboard and shows it in a dialog;
				// an error is reported through showErrT, and through showErr if that throws too.
				case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL:

					try
					{
						String fileURL = XmlPullParsing
								.getFileURL(parser);

						// Uses the older text ClipboardManager, whose setText takes a plain
						// string.
						ClipboardManager clipboard = 
							    (ClipboardManager) 
							    	getSystemService(Context.CLIPBOARD_SERVICE);

						clipboard.setText(fileURL);
						
						String str =  fileURL + " " +  this.getString(R.string.copiedtoclipboard);
	
						new AlertDialog.Builder(this).setMessage(str).show();

					}
					catch (Exception e)
					{
						try
						{
							showErrT(getString(R.string.error_title), e);
						}
						catch (Exception e2)
						{
							showErr(getString(R.string.error_title), e2);
						}

					}

					break;
				// Opens the parsed file URL in a browser, with the same two-step error reporting
				// as the link case.
				case CloudBrowserMenuHelper.MENU_ITEM_GET_PDF_URL:

					try
					{
						String fileURL = XmlPullParsing
								.getFileURL(parser);
						Utils.showUrlInBrowser(this, fileURL);

					}
					catch (Exception e)
					{
						try
						{
							showErrT(getString(R.string.error_title), e);
						}
						catch (Exception e2)
						{
							showErr(getString(R.string.error_title), e2);
						}

					}

					break;

				// Starts a mail with an empty first argument and the parsed link as its text.
				case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL_WITH_LIN:

					try
					{
						String fileURL = XmlPullParsing
								.getFileURL(parser);

						Utils.sendMail(this, "", fileURL);

					}
					catch (Exception e)
					{
						try
						{
							showErrT(getString(R.string.error_title), e);
						}
						catch (Exception e2)
						{
							showErr(getString(R.string.error_title), e2);
						}

					}

					break;

				// Turns the parsed file details into a string array and opens the details form
				// with the file's ID.
				case CloudBrowserMenuHelper.MENU_ITEM_DETAILS_EX:
					try
					{
						Intent intent = new Intent(this, FileInfoForm.class);

						String[] info = FileProp.fromList(XmlPullParsing
								.getFileDetials(parser));
						intent.putExtra("FILE_EX_INFO_TAG", info);
						intent.putExtra("FILE_EX_ID_TAG", ((CloudFileInfo) param).getID());
						startActivityForResult(intent, 26);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
					break;

				// tasks that change the listing: reload it
				case CloudBrowserMenuHelper.MENU_ITEM_MAKE_FAVORITE:

				case CloudBrowserMenuHelper.MENU_ITEM_MAKE_PUBLIC:

				case CloudBrowserMenuHelper.MENU_ITEM_DELETE:

				case CloudBrowserMenuHelper.MENU_ITEM_RENAME:

				case CloudBrowserMenuHelper.MENU_ITEM_NEW_FOLDER:

				case CloudBrowserMenuHelper.MENU_ITEM_COPY_FROM_CB:

				case CloudBrowserMenuHelper.MENU_ITEM_DELETE_ALL:
				case CloudBrowserMenuHelper.MENU_ITEM_PASTE:
				case CloudBrowserMenuHelper.MENU_ITEM_LOCK_FILE:
				case CloudBrowserMenuHelper.MENU_ITEM_UNLOCK_FILE:
				case CloudBrowserMenuHelper.MENU_UPLAOD_FROM_URL:

					// These tasks all change the listing, so the clipboard is emptied and the
					// folder is loaded again past the cache.
					try
					{
						// mClipBoardFiles is static, so emptying it here also empties it for every
						// other explorer instance.
						mClipBoardFiles.clear();

						mForceRefresh = true;

						doServerDataLoad();
					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}

					break;

				// Result of getFileUrl: the file has been downloaded to a temporary file, which is
				// returned to the caller as this activity's result.
				case MENU_ITEM_SEL_FILE:
					try
					{

						DownloadForSendTask.SavedCloudFileData data = (DownloadForSendTask.SavedCloudFileData) param;
						getFileForAttach(data.mTempFile);

						break;
					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}

					break;

				// Result of the comments request started by mCommentsListner; param is the file
				// the comments belong to.
				case CloudBrowserMenuHelper.MENU_ITEM_COMMENTS:
					try
					{
						CloudFileInfo info = (CloudFileInfo) param;
						showCommnets(info, parser);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
					break;

				// Reply listing the files that can be pasted; handleClipboardPaste lets the user
				// choose which to copy here.
				case CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB:
					try
					{
						handleClipboardPaste(parser);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
					break;

				// param holds a downloaded text file and its contents, which open in the notes
				// editor.
				case CloudBrowserMenuHelper.MENU_ITEM_EDIT_FILE:
					try
					{
						DownloadTextFileTask.CloudFileData data = (DownloadTextFileTask.CloudFileData) param;
						Intent intentNotes = RemoteNotesEditor
								.getIntent(this, data.mFile, data.mContents);
						showForm(intentNotes, REQUEST_NONE);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
					break;

				// The downloaded contents are searched for a link, which then opens in a browser.
				case CloudBrowserMenuHelper.MENU_ITEM_VIEW_HTML:
					try
					{
						String url = ((DownloadTextFileTask.CloudFileData) param).mContents;

						getURLFromLink(url);

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
					break;

			}
		}
	}

	/**
	 * Parses the comment list from the reply and opens the comments form for the file.
	 */
	void showCommnets(CloudFileInfo info, XmlPullParser parser)
	{

		try
		{
			Intent intent = new Intent(this, FileCommnetsForm.class);

			FileCommnetsForm.setCommentsData(intent, info,
					XmlPullParsing.getFileCommnets(parser));
			startActivityForResult(intent, REQUEST_NONE);

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	/**
	 * Takes the text after the first "url=" up to the next double quote, so a contents string
	 * holding url="x" gives x.
	 */
	void getURLFromLink(String fullLink)
	{
		try
		{
			// take the value following "url=" up to the closing quote
			int pos = fullLink.indexOf("url=");

			// With no "url=" in the text an exception is thrown so that the shared error path
			// reports it.
			if (pos == -1)
				throw new Exception("", null);

			String link = fullLink.substring(pos + "url=".length());

			// With no closing quote pos is -1, substring throws, and the catch below reports the
			// error.
			pos = link.indexOf('"');

			link = link.substring(0, pos);

			Utils.showUrlInBrowser(this, link);

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);

		}

	}

	/**
	 * Downloads the chosen file in the background; the result arrives in onTaskFinished under
	 * MENU_ITEM_SEL_FILE.
	 */
	void getFileUrl(CloudFileInfo file)
	{
		try
		{
			new DownloadForSendTask(this, MENU_ITEM_SEL_FILE, file)
					.execute();
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * Returns the local file to the caller as a file URI with RESULT_OK and closes this screen.
	 */
	void getFileForAttach(File file)
	{

		Uri result = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.setData(result);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * True for the same three request codes that onActivityResult passes up and finishes on.
	 */
	boolean isForFolderPicker()
	{
		return (mRequestType == 113 || 
				mRequestType == 114 ||
				mRequestType == 115);
	}
	
	/**
	 * Starts from the full menu resource and removes items by mode: folder picking, upload sharing
	 * with the upload feature, or plain browsing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(
				R.menu.clouds_file_explorer_menu, menu);

		for (int i = 0; i < menu.size(); ++i)

		{
			MenuItem item = menu.getItem(i);

			String title = item.getTitle().toString();
			
			System.out.print(title);
			if (item.isVisible())
				System.out.print("visible");

			if (item.isEnabled())
				System.out.print("enabled");

			if (item.getIcon() != null)
				System.out.print("has icon");

		}

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		float density = metrics.density;
		display.getWidth();

		if (menu.size() > 6)
		{
			System.out.print("");
		}

		// A folder picker keeps no file selection, upload, search or sort items.
		if (isForFolderPicker())
		{
			menu.removeItem(R.id.select_file);
			menu.removeItem(R.id.upload_here);

			menu.removeItem(R.id.search_menu_option);
			menu.removeItem(R.id.upload_file);
			menu.removeItem(R.id.menu_filter);
		}
		else
		{

			// In upload-share mode the upload-here item stays, and file selection, search, the
			// picker upload and sort are removed.
			if (hasFeature(R.string.HasUpload) && isForUploadShare())
			{
				menu.removeItem(R.id.select_file);
				menu.removeItem(R.id.search_menu_option);
				menu.removeItem(R.id.upload_file);
				menu.removeItem(R.id.menu_filter);
			}
			else
			{
				// Plain browsing keeps neither select-file nor upload-here; in GET_CONTENT mode
				// all items stay.
				if (!android.content.Intent.ACTION_GET_CONTENT
						.equals(getIntent().getAction()))
				{
					menu.removeItem(R.id.select_file);

					menu.removeItem(R.id.upload_here);

					if (!hasFeature(R.string.HasUpload))
						menu.removeItem(R.id.upload_file);

				}
			}
		}
		return true;
	}

	/**
	 * Opens the search form for this folder; the advanced flag follows mHasUserInfoSOLR.
	 */
	void showSearchForm()
	{
		Intent intent;
		// doDataLoad sets mHasUserInfoSOLR; while it is unknown (null), the search has no SOLR options.
		if (Boolean.TRUE.equals(mHasUserInfoSOLR))
		{
			intent = new Intent(this, SearchFilesExForm.class);
			intent.putExtra("ADDVANCED_SEARCH", true);
			intent.putExtra("PARENT_ID", mParentDirID);

		}
		else
		{
			intent = new Intent(this, SearchFilesExForm.class);
			intent.putExtra("ADDVANCED_SEARCH", false);
			intent.putExtra("PARENT_ID", mParentDirID);

		}
		showForm(intent, REQUEST_NONE);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// In select mode the home arrow leaves the select mode.
		if (mInSelectMode && item.getItemId() == android.R.id.home)
		{
			disableSelectMode();
			return true;
		}

		// Items the base form handles stop here; every other item, matched or not, is reported as
		// handled.
		if (super.onOptionsItemSelected(item))

			return true;

		int itemId = item.getItemId();

		if (itemId == R.id.upload_here)
		{
			doIntentUpload();
		}
		else if (itemId == R.id.select_file)
		{
			CloudFileInfo info = getSingleSelection();

			if (info != null)
			{
				getFileUrl(info);

			}
		}
		else if (itemId == R.id.search_menu_option)
		{
			showSearchForm();
		}
		else if (itemId == R.id.upload_file)
		{
			if (mIsReadOnly)
				Toast.makeText(this, R.string.CloudErr1,
						Toast.LENGTH_LONG).show();
			else
				startActivityForResult(new Intent(this,
						FilePickerForm.class), REQ_FILE_UPLOAD);
		}
		else if (itemId == R.id.menu_filter)
		{
			startActivityForResult(new Intent(this,
					SortRemoteFilesForm.class), REQ_SORT_OPTION);
		}

		return true;

	}

	/**
	 * Shows the no-selection menu that fits the mode: upload sharing, folder picking, or plain
	 * browsing.
	 */
	@Override
	protected void showQuickAction(View anchor)
	{

		if (isForUploadShare())
		{
			mMenuHelper.showNoSelMenuForShareUpload(anchor);
		}
		else
		if (isForFolderPicker())
		{
			mMenuHelper.showNoSelMenuForFolderPicker(anchor);
		}
		else
			mMenuHelper.showNoSelMenu(anchor);

	}

	/**
	 * Builds a new adapter on each call and attaches this activity as the click, long-click and
	 * selection listener for the list.
	 */
	@Override
	public void showList(ListItem[] items)
	{

		mAdapter = new RemoteFilesListAdapter(this, items,
				doSkipColorFilter(), mParentDirID, mThumbNailListener,
				mThumbNailLongListener, mCommentsListner);

		mList = (ListView) findViewById(R.id.listView);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);

		// An empty listing still installs the adapter and also shows a toast.
		if (items.length == 0)
			Toast.makeText(this, getString(R.string.Noitemstodisplay),
					Toast.LENGTH_LONG).show();

	}

	/**
	 * Set before a reload to make the next getCloudDir call bypass the cache; doDataLoad clears it
	 * again.
	 */
	public boolean mForceRefresh = false;

	/**
	 * Thumbnail tap: the view tag, turned into a string, is used as the file ID for the preview
	 * form.
	 */
	View.OnClickListener mThumbNailListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				String fileId = v.getTag().toString();

				showForm(ThumbNailPreview.class, fileId, mParentDirID);
			}
			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}
		}
	};

	/**
	 * Comment icon tap: the view tag must be a CloudFileInfo; the reply goes to onTaskFinished
	 * under MENU_ITEM_COMMENTS.
	 */
	View.OnClickListener mCommentsListner = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{

				CloudFileInfo file = (CloudFileInfo) v
						.getTag();
				

				String url = ServerCalls.makeGetFileComments(
						getSettings(), file.getID());
				new ServerCallTask(CloudsFileExplorer.this, CloudBrowserMenuHelper.MENU_ITEM_COMMENTS,
						file, url).execute();
			}

			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}
		}
	};

	/**
	 * Long tap on a thumbnail asks whether to clear that file's cached images, and consumes the
	 * event.
	 */
	View.OnLongClickListener mThumbNailLongListener = new View.OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			try
			{
				String fileId = v.getTag().toString();
				confirmCacheDel(fileId);
			}
			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}
			return true;
		}
	};

	/**
	 * Reloads the folder past the cache whenever a broadcast with NetworkService's class name as
	 * its action arrives; errors go to the log, not to a dialog.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			try
			{
				mForceRefresh = true;
				doServerDataLoad();

			}
			catch (Exception e)
			{
				SMELogger.addLog(CloudsFileExplorer.this, "broadcastReceiver",
						e);
			}

		}
	};

	CloudBrowserMenuHelper mMenuHelper = new CloudBrowserMenuHelper(this);

	/**
	 * Rebuilds the two thumbnail URLs used for a file, one at the screen width (for example 1080)
	 * and one at SMALL_THUM_SIZE, and deletes each cached file that exists.
	 */
	void removeImageCache(String fileId)
	{
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = this.getWindowManager();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			String urlString = ServerCalls.makeFileThumbReq(
					new SettingsStore(this), fileId, metrics.widthPixels);

			String smallURLString = ServerCalls.makeFileThumbReq(
					new SettingsStore(this), fileId, SMALL_THUM_SIZE);
			// The cache is scoped to the parent folder ID, so the same URL maps to the files
			// stored for this folder.
			ImageManager imm = new ImageManager(this, mParentDirID);

			File fileLarge = imm.getFileForURL(urlString);

			File fileSmall = imm.getFileForURL(smallURLString);
			if (fileSmall.exists())
				fileSmall.delete();

			if (fileLarge.exists())
				fileLarge.delete();
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * Confirmation before removeImageCache; cancel does nothing.
	 */
	void confirmCacheDel(final String fileId)
	{

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle(R.string.ClearCache);
		dlg.setMessage(R.string.delcacheconfirm);

		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				removeImageCache(fileId);

			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		dlg.show();

	}

	/**
	 * Registration here is undone in onPause, so the receiver triggers reloads only while the
	 * screen is in the foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter(
				NetworkService.class.getName());
		this.registerReceiver(this.broadcastReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.unregisterReceiver(this.broadcastReceiver);
	}

	/**
	 * Shows a multi-choice list of the files in the reply and, on OK, asks the server to copy the
	 * checked ones into this folder.
	 */
	void handleClipboardPaste(XmlPullParser parser)
	{

		try
		{

			final CloudFileInfo files[] = XmlPullParsing
					.getFilesList(parser);

			// With no files in the reply no dialog is shown, only a message.
			if (files == null || files.length == 0)
			{
				showErr(getString(R.string.Nofilestopaste), null);
				return;
			}

			CharSequence fileNames[] = new CharSequence[files.length];

			for (int i = 0; i < fileNames.length; ++i)
			{
				fileNames[i] = files[i].getFileName();
			}

			// Holds the checked files; the checkbox listener adds and removes entries as boxes
			// change.
			final ArrayList checkedFiles = new ArrayList();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Set the dialog title
			builder.setTitle(R.string.SelectFilesToPaste)
			// Specify the list array, the items to be selected by default
			// (null for none),
			// and the listener through which to receive callbacks when items
			// are selected
					.setMultiChoiceItems(fileNames, null,
							new DialogInterface.OnMultiChoiceClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked)
								{
									if (isChecked)
									{
										// If the user checked the item, add it
										// to the selected items
										checkedFiles.add(files[which]);
									}
									else
										if (checkedFiles
												.contains(files[which]))
										{
											// Else, if the item is already in
											// the array, remove it
											checkedFiles.remove(files[which]);
										}
								}
							})
					// Set the action buttons
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int id)
								{

									dialog.dismiss();

									// Converts the checked files to IDs for the copy request,
									// whose reply arrives as MENU_ITEM_COPY_FROM_CB and triggers a
									// reload.
									ArrayList<String> ids = new ArrayList<String>();

									for (int j = 0; j < checkedFiles.size(); ++j)

									{
										ids.add(((CloudFileInfo) checkedFiles
												.get(j)).getID());
									}

									try
									{

										String url = ServerCalls
												.makeCopyFilesReq(
														getSettings(), ids,
														mParentDirID);
										new ServerCallTask(
												CloudsFileExplorer.this,
												CloudBrowserMenuHelper.MENU_ITEM_COPY_FROM_CB,
												null, url).execute();
									}
									catch (Exception e)
									{
										showErr(
												getString(R.string.error_title),
												e);
									}

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int id)
								{
									dialog.dismiss();
								}
							});

			AlertDialog dlg = builder.create();
			dlg.show();

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * A folder tap opens another instance of this activity for that folder; a file tap shows the
	 * file's quick menu.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		CloudFileInfo fileInfo = getFilFromList(position);

		// In select mode a tap only checks or unchecks the row.
		if (fileInfo == null || mInSelectMode)
			return;

		if (fileInfo.isDirectory())
		{

			Intent intent = new Intent(this, CloudsFileExplorer.class);
			
			// The child keeps this screen's action, so it stays in the same share or pick mode.
			intent.setAction(this.getIntent().getAction());

			// Share and pick modes copy the original intent's data into the child, which an upload
			// or a returned result may need.
			if (this.isForUploadShare() || android.content.Intent.ACTION_GET_CONTENT
							.equals(this.getIntent().getAction()))
			{
				copyIntent(intent, getIntent());

			}

			intent.putExtra(DIR_ID_TAG, fileInfo.getID());
			intent.putExtra(DIR_NAME_TAG, fileInfo.getFileName());
			intent.putExtra(READ_ONLY_TAG, fileInfo.isReadOnly());
			
			// The child gets the request code this screen was started with and is started with it,
			// so results pass up the folder chain under the code the first caller used.
			int req_code = this.getIntent().getIntExtra(REQUEST_TAG, REQUEST_NONE);
			
			
			intent.putExtra(REQUEST_TAG, req_code);

				startActivityForResult(intent, req_code);
		}
		else
		{
			mMenuHelper.displayFileQuickMenu(fileInfo, view);
		}
	}

	/**
	 * Shows the action menu for the pressed row: file actions, folder-picker actions, or folder
	 * actions; in share mode the picker menu is used for files and folders alike.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id)
	{

		if (mInSelectMode)
			return true;

		CloudFileInfo fileInfo = getFilFromList(position);

		if (fileInfo == null)

			return true;

		if (!isForUploadShare())
			
		{
			if (!fileInfo.isDirectory())

				mMenuHelper.displayCloudFileActionsDlgCA(fileInfo, view);
			else if (isForFolderPicker())
			{
				mMenuHelper.displayCloudFolderActionsForPicker(fileInfo, view);
			}
			else
			{
				mMenuHelper.displayCloudFolderActionsDlgCA(fileInfo, view);
			}
		}
		else
			mMenuHelper.displayCloudFolderActionsForPicker(fileInfo,
					view);

		return true;

	}

	/**
	 * Maps a list position to mFiles; an out-of-range position or a missing array is logged and
	 * gives null.
	 */
	CloudFileInfo getFilFromList(int position)
	{
		try
		{
			return mFiles[position];

		}
		catch (Exception e)
		{
			SMELogger.addLog(getThis(), "", e);
			return null;
		}
	}

	/**
	 * Collects the files at every checked list position, skipping positions that do not map to a
	 * file.
	 */
	protected ArrayList<CloudFileInfo> getSelectedItems()
	{
		ArrayList<CloudFileInfo> rc = new ArrayList<CloudFileInfo>();

		int count = mList.getAdapter().getCount();

		for (int i = 0; i < count; ++i)
		{
			if (mList.isItemChecked(i))
			{
				CloudFileInfo file = getFilFromList(i);

				if (file != null)
					rc.add(file);
			}
		}

		return rc;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{

	}

	@Override
	public void onNothingSelected(AdapterView parent)
	{

	}

	/**
	 * Turns on multiple checking in the list and shows the home arrow that onOptionsItemSelected
	 * uses to leave this mode.
	 */
	void enableSelectMode()
	{
		mInSelectMode = true;
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	void disableSelectMode()
	{
		mInSelectMode = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// Checks are cleared before the choice mode is switched off, so no row stays marked.
		mList.clearChoices();
		mList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mList.requestLayout();
	}

	@Override
	void setSelected(int index)
	{

	}

	/**
	 * Returns the first checked file in list order, or null when nothing is checked.
	 */
	CloudFileInfo getSingleSelection()
	{
		ArrayList<CloudFileInfo> files = getSelectedItems();

		if (files.isEmpty())
			return null;

		return files.get(0);

	}

	/**
	 * Static file clipboard shared by all explorer instances; reloading tasks empty it in
	 * onTaskFinished.
	 */
	public static ArrayList<CloudFileInfo> mClipBoardFiles= new ArrayList<CloudFileInfo>();

	/**
	 * Only the first clipboard entry is examined: true when it has no parent folder ID or one
	 * other than this folder, false when it comes from this folder or the clipboard is empty.
	 */
	public boolean checkClipboard()
	{

		for (CloudFileInfo file : mClipBoardFiles)

		{

			if (file.getParentFolderID() == null
					|| !file.getParentFolderID().equals(mParentDirID))
				return true;
			else
				return false;
		}

		return false;

	}

	/**
	 * Starts the upload in NetworkService, as a local file or as a content URI; a share-mode
	 * content upload then closes the screen with RESULT_OK.
	 */
	void doTheUpload(String path, boolean isContent, String password)
	{
		
		try
		{
			// Drops the cached listing for this folder so the next load asks the server; a failure
			// here does not stop the upload.
			FoldersCache.removeListingByID(this, mParentDirID);
		}
		catch (Exception e)
		{
			
		}
		try
		{
			if (!isContent)
			{

				startUploadTask(path, password);
			}
			else
			{

				Intent msgIntent = new Intent(this, NetworkService.class);
				// Lets the service read the content URI that the upload task holds.
				msgIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				UploadByUriTask task = new UploadByUriTask(Uri.parse(path),
						mParentName, mParentDirID, password);
				NetworkTask.toIntentData(msgIntent, task);
				startService(msgIntent);

				Toast.makeText(this, R.string.Uploadstarting,
						Toast.LENGTH_SHORT).show();

				if (isForUploadShare())
				{
					doFinish(Activity.RESULT_OK, null);
				}

			}
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	/**
	 * Upload-share mode is the ACTION_SEND action on the starting intent.
	 */
	boolean isForUploadShare()
	{
		return android.content.Intent.ACTION_SEND.equals(getIntent()
				.getAction());
	}

	/**
	 * True while the list is in multiple-check mode; taps and long taps on rows are then ignored.
	 */
	boolean mInSelectMode;

	/**
	 * Last sharing options parsed for the share dialog.
	 */
	OrgSharingOptions mOrgShareOptions;

}
