/*
 * Lists the files on the server clipboard and offers actions on them through a QuickAction popup.
 * doDataLoad fetches mFiles, getItems turns them into name-sorted list items, and the selection
 * callbacks set mSelected from a list position. Server work runs on background threads: removing
 * files, moving them, and building share links. Results go back to the UI through mHandler or the
 * ...T helper calls. Move actions open CloudsFileExplorer to pick a folder and complete in
 * onActivityResult. After a removal, the form restarts itself to show the new list.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class CloudClipBoardForm extends GenericServerListForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	void setSelected(int position) {
		// The list position is used directly as an index into mFiles.
		mSelected = mFiles[position]; 
	}
	
	@Override
	protected String getPageTitle() {
		return getString(R.string.clipboard);
	}
	
	@Override
	public void onItemClick (AdapterView parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// After the base handling, a tap opens the action popup anchored on the tapped row.
		showQuickAction(view);
	}
	
	@Override
	public boolean onItemLongClick (AdapterView parent, View view, int position, long id) {
		super.onItemLongClick(parent, view, position, id);
		showQuickAction(view);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
	
	
	
	CloudFileInfo[] mFiles;
	
	@Override
	ListItem[] getItems() {
		
		// Any old selection is dropped whenever the list is rebuilt, so menus built afterwards
		// offer no single-file items until a row is selected again.
		mSelected = null;
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME, isLib(), true); 
	}
	
	/**
	 * Runs the server call on a background thread. A failure is shown, and the list is then not
	 * refreshed.
	 */
	void remove(final  String id) {
		
		Thread thrd = new Thread (new Runnable() {

			@Override
			public void run() {
				try {
					
					ServerCalls.removeFilesFromClipboard(getSettings(), id);

					// The list is refreshed only after a successful removal; a failure just shows
					// the error.
					refershListFromThread();
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		});
		
		thrd.start();
	}
	

    /**
     * Instead of reloading in place, this posts to the UI thread, starts a new instance of this
     * form (which loads the clipboard again) and finishes the current one.
     */
    public void refershListFromThread() {
            mHandler.post(new Runnable() {
                    public void run() {
                            Intent intent = new Intent(CloudClipBoardForm.this,CloudClipBoardForm.class);
                            startActivityForResult(intent, REQUEST_NONE); 
                            finish();
                    }
            });
    }
	
	@Override
	void doDataLoad() throws Exception {
		mFiles = ServerCalls.getClipboardFiles(getSettings(), false);
	}
	
	@Override
	public void onItemSelected (AdapterView parent, View view, int position, long id) {
		setSelected(position);
	}
	
	@Override
	public void onNothingSelected (AdapterView parent) {
		mSelected = null;
	}
	
	CloudFileInfo mSelected;

	
	// quick action codes
	static final int ACTION_DLG = 99;
	/**
	 * These ids are passed to makeItem and matched in the popup switch; MENU_ITEM_HELP comes from
	 * the base class.
	 */
	static final int MENU_ITEM_SEND_LINK = 1;
	
	static final int MENU_ITEM_REMOVE = 3;
	static final int MENU_ITEM_MOVE = 4;
	
	static final int MENU_ITEMS_MOVE = 5;
	static final int MENU_ITEM_BROWSER = 13;

	static final int MENU_ITEM_DOWNLOAD = 14;
	static final int MENU_ITEM_DOWNLOAD_AND_VIEW = 15;
	

	
	/**
	 * Builds the email text on a worker thread, since it calls ServerCalls.getFileURL once per
	 * file, then opens the mail composer on the UI thread.
	 */
	void showSendLinkDlg() {
		showWait();
		Thread thdr = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
	            	StringBuilder sbHtml = new StringBuilder();
	            	sbHtml.append(getString(R.string.Thefollowingfileshave));
	            	sbHtml.append(" \n");

	    			// With a non-directory file selected, only that file's link is listed.
	    			// Otherwise every clipboard file is listed, and getFileURL gets true rather
	    			// than false as its last argument.
	    			if (mSelected != null && !mSelected.isDirectory()) {
	    				
	            		String id = mSelected.getID();
						String fileName = mSelected.getFileName();
	    				String link = ServerCalls.getFileURL(getSettings(),  id, null, null, false);
	    				
		            	sbHtml.append(fileName);
		            	sbHtml.append(":\t");
		            	sbHtml.append(link);
		            	sbHtml.append("\n");
	    				
					} else {
						// The popup offers this action only when mFiles is non-null and non-empty.
						for (int i = 0; i < mFiles.length; i++) {
			            		String id = mFiles[i].getID();
								String fileName = mFiles[i].getFileName();
			    				String sLink = ServerCalls.getFileURL(getSettings(),  id, null, null, true);
			    				
				            	sbHtml.append(fileName);
				            	sbHtml.append(":\t");
				            	sbHtml.append(sLink);
				            	sbHtml.append("\n");
					}
					}

					sbHtml.append(" \n");
					sbHtml.append("\n"+ getString(R.string.Filessharedwithyouby));
					sbHtml.append(getString(R.string.app_name));
					sbHtml.append(" "+ getString(R.string.forAndroid) + "\n");
					sbHtml.append(getSettings().getSrvAdr());
					sbHtml.append("?p=static&page=Android");
					
		            String sUser = getSettings().getUserName();
		            
		            // An empty name keeps the subject from ending in the text "null".
		            if (sUser == null) {
		            	sUser = "";
		            }
		            
		        	final String subject = getString(R.string.Filessharedwithyouby) +" "+ sUser;
					final String body = sbHtml.toString();

					mHandler.post( new Runnable () {
						@Override
						public void run() {
							// The wait dialog is closed before the mail app is launched.
							closeWaitDirect();
							// send file link email
			            	try {
			            		
			    	        	Utils.sendMail(CloudClipBoardForm.this, subject, body);
			    				
			            	} catch (Exception e) {
			            		showErr(getString(R.string.UnabletosendeMail), e);
			            	}
						}
					});

				} catch (Exception e) {
					showErrT(getString(R.string.UnabletosendeMail), e);
				}
			}
		});
		
		thdr.start();

	}
	
	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a single-file
	 * move from a move of the whole clipboard.
	 */
	static final int REQUEST_MOVE_FILE = 113;
	static final int REQUEST_MOVE_FILES = 114;
	static final int REQUEST_TRASH = 123;
	/**
	 * Holds the file chosen for a single move, so the move still targets it after mSelected
	 * changes while the folder picker is open.
	 */
	CloudFileInfo mMoveSelection;
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled pickers are ignored. The target folder id comes from the "DIR_ID" extra, and a
		// single move also needs mMoveSelection to be set.
		if (requestCode == REQUEST_MOVE_FILE && resultCode == Activity.RESULT_OK && mMoveSelection != null) {
			doMove(mMoveSelection.getID(), data.getStringExtra("DIR_ID"));
		} else if (requestCode == REQUEST_MOVE_FILES && resultCode == Activity.RESULT_OK) {
			doMoveAll(data.getStringExtra("DIR_ID"));
		}
	}
	
	

	void doMove(final  String file_id,  final String remote_dir_id) {

		showWait();
		
		Thread thdr = new Thread(new Runnable() {
			
				@Override
				public void run() {
					
					try {
					ServerCalls.doMoveFiles(getSettings(), new String[]{file_id}, remote_dir_id);
					
					// On success the info message is shown; the wait dialog is closed explicitly
					// only on the failure path.
					showInfoT(getString(R.string.YourFileshavebeenscheduled));
					
				} catch (Exception e) {

					closeWaitT();
					showErrT(getString(R.string.error_title), e);
				}
			}
		});
		
		thdr.start();
	}
	

	void doMoveAll(final String remote_dir_id) {

		showWait();
		
		Thread thdr = new Thread(new Runnable() {
			
				@Override
				public void run() {
					
					try {
						
						// Collects the ids of every listed file, in mFiles order, into one
						// request.
						String[] fids = new String[mFiles.length];
						for (int i = 0; i < fids.length; i++) {
							fids[i] = mFiles[i].getID();
						}
						
						ServerCalls.doMoveFiles(getSettings(), fids, remote_dir_id);
						showInfoT(getString(R.string.YourFileshavebeenscheduled));
					
				} catch (Exception e) {

					closeWaitT();
					showErrT(getString(R.string.error_title), e);
				}
			}
		});
		
		thdr.start();
	}
	
	
	@Override
	void getIntentData() {
		// NA.
	}
	
	

	@Override
	protected void showQuickAction(View view) {
		// A QuickAction needs an anchor view, so without one no popup is shown.
		if (view == null) {
			return;
		}
		
		QuickAction qa = new QuickAction(this);

		// Single-file items appear only when a file is selected. The bulk items need a non-empty
		// list, and Help depends on the HasHelp feature.
		if (mSelected != null) {
			qa.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
			qa.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
		}
		
		if (mFiles != null && mFiles.length > 0) {
			qa.addActionItem(makeItem(MENU_ITEMS_MOVE, R.string.CopyAllTo, R.drawable.ic_menu_copy_all_to));
			qa.addActionItem(makeItem(MENU_ITEM_SEND_LINK, R.string.SendLink, R.drawable.ic_menu_send_link));
		}
		
		if (hasFeature(R.string.HasHelp)) {
			qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		}
		
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {

				// The cases read mSelected when the item is clicked, not when the popup was built.
				switch (actionId) {
				case MENU_ITEM_SEND_LINK:
					showSendLinkDlg();
					break;
					
				case MENU_ITEM_BROWSER:

					Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
					break;
					
				case MENU_ITEM_REMOVE:
					remove(mSelected.getID());
					break;
					
				case MENU_ITEM_MOVE:
					{
						mMoveSelection = mSelected;
				    	Intent intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
				    	intent.putExtra("REQUEST_TAG", REQUEST_MOVE_FILE);
						startActivityForResult(intent, REQUEST_MOVE_FILE);  
					}
					break;
					
				case MENU_ITEMS_MOVE:
					{
					mMoveSelection = mSelected;
					
			    	Intent intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
			    	intent.putExtra("REQUEST_TAG", REQUEST_MOVE_FILES);
					startActivityForResult(intent, REQUEST_MOVE_FILES);
					}
					break;
					
				case MENU_ITEM_DOWNLOAD:
					try {
						UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
					} catch (Exception e) {
						showErr(getString(R.string.error_title), e);
					}
					break;
				case MENU_ITEM_DOWNLOAD_AND_VIEW:
					try {
						UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
					} catch (Exception e) {
						showErr(getString(R.string.error_title), e);
					}
					break;
					
				case MENU_ITEM_HELP:
					showHelp();
					break;

				default:
					break;
				}
			}
		});

		

		qa.show(view);

	}
	
	/**
	 * Offers only the single-file items, with no bulk or Help items, and uses the same action
	 * handling as showQuickAction.
	 */
	protected void showFileAction(View view) {
		if (view == null) {
			return;
		}
		
		QuickAction qa = new QuickAction(this);
		if (mSelected != null) {
			qa.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
			qa.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
		}
		
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {

				switch (actionId) {
				case MENU_ITEM_SEND_LINK:
					showSendLinkDlg();
					break;
					
				case MENU_ITEM_BROWSER:

					Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
					break;
					
				case MENU_ITEM_REMOVE:
					remove(mSelected.getID());
					break;
					
				case MENU_ITEM_MOVE:
					{
						mMoveSelection = mSelected;
				    	Intent intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
				    	intent.putExtra("REQUEST_TAG", REQUEST_MOVE_FILE);
						startActivityForResult(intent, REQUEST_MOVE_FILE);  
					}
					break;
					
				case MENU_ITEMS_MOVE:
					{
					mMoveSelection = mSelected;
					
			    	Intent intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
			    	intent.putExtra("REQUEST_TAG", REQUEST_MOVE_FILES);
					startActivityForResult(intent, REQUEST_MOVE_FILES);
					}
					break;
					
				case MENU_ITEM_DOWNLOAD:
					try {
						UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
					} catch (Exception e) {
						showErr(getString(R.string.error_title), e);
					}
					break;
				case MENU_ITEM_DOWNLOAD_AND_VIEW:
					try {
						UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
					} catch (Exception e) {
						showErr(getString(R.string.error_title), e);
					}
					break;
					
				case MENU_ITEM_HELP:
					showHelp();
					break;

				default:
					break;
				}
			}
		});

		

		qa.show(view);

	}
	
	
}
