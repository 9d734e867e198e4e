/*
 * Builds the pop-up action menus of a cloud file explorer screen and carries out the actions
 * picked from them, working through the explorer activity passed to the constructor. Each display
 * method fills a QuickAction with items chosen by the explorer's feature flags and the item's
 * state, attaches one of three click listeners, stores the selected CloudFileInfo as the popup's
 * tag, and shows it at an anchor view. Each listener reads that tag back, matches the action id
 * and then does one of three things: opens a dialog, starts another activity for a result, or
 * builds a request string through ServerCalls and runs it in a ServerCallTask or a similar task.
 * Those tasks get the explorer and a MENU_ITEM id along with the request, so the same id names
 * both the menu action and the operation whose result comes back.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.MulitplDeleteTask;
import ta.smestorageg.utils.MultiplePasteTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudBrowserMenuHelper {
	final static int ACTION_DLG = 9;

	/**
	 * Action ids carried by QuickAction items, and also handed to ServerCallTask and the other
	 * tasks as the operation code. The listeners compare action_id against these small values and
	 * also against R.string and R.id resource ids, which are large generated numbers, so the two
	 * kinds of id do not meet. Values 15, 22 and 44 are not assigned in this list.
	 */
	final static int MENU_ITEM_SEND_LINK = 1;
	final static int MENU_ITEM_MAKE_FAVORITE = 2;
	final static int MENU_ITEM_UNMAKE_FAVORITE = 3;
	final static int MENU_ITEM_MAKE_PUBLIC = 4;
	final static int MENU_ITEM_UNMAKE_PUBLIC = 5;
	final static int MENU_ITEM_ADD_TO_CLIPBOARD = 6;
	final static int MENU_ITEM_DELETE = 7;
	final static int MENU_ITEM_GET_TINYURL = 8;
	final static int MENU_ITEM_RENAME = 10;
	final static int MENU_ITEM_NEW_FOLDER = 11;
	final static int MENU_ITEM_TWEETER = 12;
	final static int MENU_ITEM_BROWSER = 13;
	final static int MENU_ITEM_DOWNLOAD = 14;
 	final static int MENU_ITEM_SHARE = 16;
	final static int MENU_ITEM_UPLOAD_PIC = 17;
	final static int MENU_ITEM_ADD_TO_SYNC = 18;
	final static int MENU_ITEM_ADD_CUR_TO_SYNC = 19;
	final static int MENU_ITEM_UPLOAD_FILE = 20;
	final static int MENU_ITEM_DETAILS = 21;
	/**
	 * DETAILS renders fields already held in the CloudFileInfo, while DETAILS_EX sends a server
	 * file-info request and hands the file to the task.
	 */
	final static int MENU_ITEM_DETAILS_EX = 26;
	final static int MENU_ITEM_SEARCH = 25;
	final static int MENU_ITEM_LOCK_FILE = 27;
	final static int MENU_ITEM_UNLOCK_FILE = 28;
	final static int MENU_UPLAOD_FROM_URL = 29;
	final static int MENU_SORT = 30;
	final static int MENU_ITEM_COMMENTS = 31;
	final static int MENU_ITEM_NEW_FILE = 32;
	
	final static int MENU_CLOUD_VIEW = 23;
	final static int MENU_FILE_BOX_ADDRES = 24;
	final static int  MENU_ITEM_EDIT_FILE = 33;
	final static int MENU_ITEM_VIEW_HTML = 34;
	final static int MENU_ITEM_REFRESH = 35;
	final static int MENU_ITEM_SELECT_CUR = 36;
	final static int MENU_ITEM_SELECT_DIR = 37;
	
	/**
	 * Used in place of MENU_ITEM_GET_TINYURL when the share dialog's send-mail box is checked;
	 * both carry the same request string.
	 */
	final static int MENU_ITEM_GET_TINYURL_WITH_LIN = 38;
	final static int MENU_ITEM_PASTE_FROM_CB = 39;
	final static int MENU_ITEM_COPY_FROM_CB = 40;
	final static int MENU_ITEM_CLIPBOARD_LIST = 41;
	final static int MENU_ITEM_GET_PDF_URL = 42;
	final static int MENU_ITEM_TRASH = 43;
	
	final static int MENU_ITEM_SELECT = 45;
	final static int MENU_ITEM_DELETE_ALL = 46;
	final static int MENU_ITEM_COPY = 47;
	final static int MENU_ITEM_PASTE = 48;
	
	/**
	 * Request codes for startActivityForResult. They are a separate number space from the action
	 * ids above, so equal values such as 11 do not clash. Codes 12, 22 and 123 are also
	 * used below, so new codes must avoid them.
	 */
	final static int REQ_PIC_UPLOAD = 11;
	/**
	 * Result code for the group-sharing form that both the file and folder listeners launch.
	 */
	final static int REQ_SHARE = 21;
	/**
	 * Result code for NewCloudFileForm, opened with the current folder id from the background
	 * menu.
	 */
	final static int REQ_NEW_FILE = 13;
 
	/**
	 * Upper-case extensions for which a cloud view item is offered. hasCloudView fills the list on
	 * its first call, and because the field is static every helper instance shares it afterwards.
	 */
	static ArrayList<String> cloudViewExts = null;
	boolean mHasUserInfoSOLR;
	/**
	 * Owning explorer activity. It is the Context for dialogs, toasts and inflation, the source of
	 * settings and folder state, and the activity that receives results and finishes.
	 */
	CloudsFileExplorer mCFE = null;
	public CloudBrowserMenuHelper(CloudsFileExplorer explorer)
	{
		mCFE = explorer;
		
	}
	
	/**
	 * Handles items from the full file menu, the short file menu and the share submenu. The file
	 * comes from the popup's tag, so those menus must call setTag before a click arrives. Any
	 * exception thrown while running an action is caught at the bottom and shown through showErr
	 * under the error title.
	 */
	QuickAction.OnActionItemClickListener mFileActionListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int action_id) {
			
			 CloudFileInfo f = (CloudFileInfo) source.getTag();
			 if(f == null)
				 return;

			 try {
	
					
					// R.string.Download serves as both the item id and its label in makeItem, so
					// the click reports that same resource id.
					if (action_id == R.string.Download) {
						 

						UiUtils.doDownLoad(mCFE, f, false);
						
						
					} else if(action_id == MENU_ITEM_SHARE) {
						if(f == null)
							return;
						
						// GroupsForm gets the file id and whether it is a folder, and its answer
						// returns to the explorer under REQ_SHARE.
						Intent it = new Intent(mCFE, GroupsForm.class);
						it.putExtra("SHARE_FILE_ID", f.getID());
						it.putExtra("SHARE_IS_DIR", f.isDirectory());
						mCFE.startActivityForResult(it,REQ_SHARE);

						
					}  else if (action_id == R.string.DownloadandView) {
					
						
						UiUtils.doDownLoad(mCFE, f, true);
						
					} else if(action_id == R.string.Share___) {
						
						// Opens a second popup at the same anchor. Its items come back to this
						// listener as MENU_ITEM_SHARE or MENU_ITEM_GET_TINYURL, and the tag still
						// holds this file.
						showShareQuickAction(source.getAnchor(), f);
					} else if(action_id == R.string.CloudView) {
						
						 showCloudView(f);
					}
					else if(action_id == R.string.Edit) {
						
						doEdit(f);
					} else if(action_id == R.string.Lock) {
						
						lockFile(f);
					}
					else if(action_id == R.string.Unlock) {
						 
						unLockFile(f);
					} else if(action_id == R.string.View) {
						doView(f);
					}
					else if (action_id == R.string.menu_rename) {
						
						displayRenameDlg(f);
	
					} else if (action_id == R.string.menu_delete) {
	
						displayConfirmDelDlg(f);
	
					} else if (action_id == MENU_ITEM_SEND_LINK) {
	
						// Only the id travels into the dialog; the address and description are
						// read when OK is pressed.
						displaySendLinkDlg(f.getID());
	
					} else if (action_id == MENU_ITEM_MAKE_FAVORITE) {
	
						// Favourite and public toggles pass only the id. Which direction applies
						// follows from the item that the menu added for the file's current state.
						doFavouriteFile(true, f.getID());
	
					} else if (action_id == MENU_ITEM_UNMAKE_FAVORITE) {
	
						doFavouriteFile(false, f.getID());
	
					} else if (action_id == MENU_ITEM_MAKE_PUBLIC) {
	
						doPublicFile(true, f.getID());
	
					} else if (action_id == MENU_ITEM_UNMAKE_PUBLIC) {
	
						doPublicFile(false, f.getID());
	
					} else if(action_id == MENU_ITEM_GET_PDF_URL) {
						
						showInPDFViewer(f.getID());
					}
					else if (action_id == MENU_ITEM_ADD_TO_CLIPBOARD) {
	
						addToCB(f.getID());
	
					} else if (action_id == MENU_ITEM_GET_TINYURL) {
	
						// Does not build a link here. It first asks the server for user info under
						// MENU_ITEM_SHARE with the file attached to the task.
						getUserSharing(f);
	
					} else if(action_id == MENU_FILE_BOX_ADDRES) {
						
						showFileBoxMail();
						
					} 
					else if (action_id == MENU_CLOUD_VIEW) {
	
						showCloudView(f);
	
					} else if (action_id == MENU_ITEM_DETAILS) {
	
						if (f != null)
							showDetails(f);
	
					} else if (action_id == MENU_ITEM_DETAILS_EX) {
	
						if(f != null)
							getFileInfo(f);
						
					} else if (action_id == MENU_ITEM_COMMENTS) {
	
						if (f != null) {
							// The comments request is sent with the file attached, so the task can
							// show the result for that file.
							String szReq = ServerCalls
									.makeGetFileComments(
											mCFE.getSettings(), 
											f.getID());
	
							ServerCallTask sct = new ServerCallTask(mCFE,
									MENU_ITEM_COMMENTS, f, szReq);
	
							sct.execute();
	
						}
	
					} 	else if (action_id == MENU_ITEM_TRASH) {
						
						showTrash();
	
					} 
					else if(action_id == MENU_ITEM_SELECT) {
						
						// Switches the explorer into multi-select mode. The menus leave out the
						// Select item once mInSelectMode is set.
						mCFE.enableSelectMode();
					}
					
	
				} catch (Exception e) {
					mCFE.showErr(mCFE.getString(R.string.error_title), e);
				}
		 
		}

	};
	
	/**
	 * Handles items from the folder menu and the folder-picker menu. It uses the same tag
	 * convention and error handling as mFileActionListener.
	 */
	QuickAction.OnActionItemClickListener mFolderActionListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int action_id) {
			
			 CloudFileInfo f = (CloudFileInfo) source.getTag();
			 if(f == null)
				 return;

			 try {
					
					if (action_id == MENU_ITEM_SELECT_DIR) {
	
						// Picker result: the chosen folder's id and name go back as DIR_ID and
						// DIR_NAME with RESULT_OK, and finishing closes the explorer so the caller
						// receives them.
						Intent it = new Intent();
						it.putExtra("DIR_ID", f.getID());
						it.putExtra("DIR_NAME", f.getFileName());
	
						mCFE.setResult(Activity.RESULT_OK, it);
	
						mCFE.finish();
	
					} else if (action_id == R.string.Share) {
	
						// Takes the same user-info path as MENU_ITEM_GET_TINYURL below.
						getUserSharing(f);
					} else if (action_id == MENU_ITEM_ADD_TO_SYNC) {
	
						// Adds the tagged folder, not the current one; the background menu's
						// variant passes null instead.
						if (f != null)
							addToSync(f);
	
					} else if(action_id == MENU_ITEM_SHARE) {
						
						if(f == null)
							return;
						
						Intent it = new Intent(mCFE, GroupsForm.class);
						it.putExtra("SHARE_FILE_ID", f.getID());
						it.putExtra("SHARE_IS_DIR", f.isDirectory());
						mCFE.startActivityForResult(it,REQ_SHARE);
					}
					else if (action_id == MENU_ITEM_GET_TINYURL) {
	
						if (f != null)
							getUserSharing(f);
	
					} else if (action_id == MENU_ITEM_RENAME) {
	
						if (f != null)
							displayRenameDlg(f);
	
					} else if (action_id == MENU_ITEM_DELETE) {
	
						if (f != null)
							displayConfirmDelDlg(f);
	
					} 
					else if(action_id == MENU_ITEM_TRASH) {
						
						showTrash();
					}
					 
					else if(action_id == MENU_ITEM_SELECT) {
						
						mCFE.enableSelectMode();
					}
					
	
				} catch (Exception e) {
					mCFE.showErr(mCFE.getString(R.string.error_title), e);
				}
		}

	};
	
	
	
	/**
	 * Handles the background menus that act on the current folder. None of the menus shown here
	 * sets a tag, so f stays null for them and any branch that needs a file does nothing. This
	 * listener has no surrounding try, so only the download branches catch their own exceptions.
	 */
	QuickAction.OnActionItemClickListener mMenuActionListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int action_id) {
			
			 CloudFileInfo f = null;
			 if(source.getTag() != null)
				 f = (CloudFileInfo) source.getTag();
			 
			 if (action_id == BaseActivity.MENU_ITEM_HELP) {
				 
				 mCFE.showHelp();
			 }
			 else if(action_id == MENU_ITEM_COPY) {
				 
				 // Keeps the current selection in a static field shared by every explorer
				 // instance, so the user can move to another folder before pasting. doPaste later
				 // reads the list together with the folder that is current at that moment.
				 CloudsFileExplorer.mClipBoardFiles = mCFE.getSelectedItems();
				 
			 }
			 else if(action_id == MENU_ITEM_PASTE) {
				 
				 doPaste();
			 }
			 else if(action_id == MENU_ITEM_PASTE_FROM_CB) {
					
					// Pastes from the server-side clipboard. The request carries only the
					// settings, so the task's file is null.
					String szReq = ServerCalls.makeClipboardFiles(mCFE.getSettings());
					
					ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_PASTE_FROM_CB, null, szReq);
					
					sct.execute();
					
			 }
			 else if(action_id == MENU_ITEM_CLIPBOARD_LIST) {
				 
				 // Opens the clipboard list screen without waiting for a result.
				 Intent it = new Intent(mCFE, CloudClipBoardForm.class);
				 
				 mCFE.startActivity(it);
			 }
			 else if(action_id == MENU_ITEM_DELETE_ALL) {
				
				 displayConfirmDelDlgAll(mCFE.getSelectedItems());
			 }
			 
			 else if (action_id == MENU_ITEM_DELETE) {
					if (f != null)
						displayConfirmDelDlg(f);

				} 
			 
			 
			 else if (action_id == MENU_ITEM_RENAME) {

				 if(f != null)
					displayRenameDlg(f);

				} 
			 else if (action_id == MENU_ITEM_NEW_FOLDER) {
				 	
					// The new folder goes under whatever folder is current when the menu item is
					// clicked.
					displayNewFolderDlg(mCFE.mParentDirID);
				}
				else if (action_id == MENU_ITEM_TWEETER) {
					// The Twitter post uses getPID, not getID as the other link actions do.
					if(f != null)
				displayTwiterDlg(f.getPID());
				}
				else if(action_id == MENU_ITEM_BROWSER) {
					
					if(f != null)
					Utils.showFileInBrowser(mCFE, f.getID());
				}
				  else if (action_id == MENU_ITEM_DETAILS) {
								
					if (f != null)
					 showDetails(f);
			 }
				  else if (action_id == MENU_ITEM_DETAILS_EX) {
					        
					  if(f != null)
						  getFileInfo(f);
							
				  } 
				  else if (action_id == MENU_ITEM_COMMENTS) {
					  if(f != null) {
							String szReq = ServerCalls.makeGetFileComments(mCFE.getSettings(), f.getID());
							ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_COMMENTS, f, szReq);
							
							sct.execute();
					 
						
				     }
				  }
				  else if(action_id == MENU_ITEM_DOWNLOAD) {
					  
					    if(f == null)
							return;
					    
					    try 
						{
					         UiUtils.doDownLoad(mCFE, f, false); 
					         
						} catch (Exception e) {
							mCFE.showErr(mCFE.getString(R.string.error_title), e);
						}
				 	 
				  }
				  else if(action_id == R.string.DownloadandView) {
					  
					    if(f == null)
							return;
					    
					    try 
						{
					         UiUtils.doDownLoad(mCFE, f, true); 
					         
						} catch (Exception e) {
							mCFE.showErr(mCFE.getString(R.string.error_title), e);
						}
				 	 
				  }
					else if(action_id == MENU_ITEM_UPLOAD_PIC) {
					
						 // Read-only folders block both uploads with a toast before any picker
						 // opens, so no result ever arrives for them.
						 if(mCFE.mIsReadOnly) {
								
								Toast.makeText(mCFE, mCFE.getString(R.string.CloudErr1), Toast.LENGTH_LONG).show();
								return;
							}
						// Picks from the device's internal image store; the chosen image returns
						// under REQ_PIC_UPLOAD.
						Intent picIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						mCFE.startActivityForResult(picIntent,REQ_PIC_UPLOAD);
				}
				else if(action_id == MENU_ITEM_UPLOAD_FILE) {
					
					 if(mCFE.mIsReadOnly) {
							
							Toast.makeText(mCFE, mCFE.getString(R.string.CloudErr1), Toast.LENGTH_LONG).show();
							return;
						}
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		             
					intent.setType("*/*");

		             mCFE.startActivityForResult(intent, CloudsFileExplorer.REQ_FILE_UPLOAD);
				}
				else if(action_id == MENU_UPLAOD_FROM_URL) {
					
					displayUploadURlDlg();
				}
				  else if(action_id == MENU_ITEM_ADD_CUR_TO_SYNC) {
					  
					  addToSync(null);
				  }
				else if(action_id == MENU_ITEM_NEW_FILE)
				{
					
					mCFE.showForm(NewCloudFileForm.class, mCFE.mParentDirID, null, REQ_NEW_FILE);
				}
			   else if(action_id == MENU_ITEM_REFRESH)
			    {
						
						// The flag is set before the load starts so that the load sees it.
						mCFE.mForceRefresh = true;
						mCFE.doServerDataLoad();
				 
			   }
				else if(action_id == MENU_ITEM_SELECT_CUR) {
					
					// Same result shape as MENU_ITEM_SELECT_DIR, but it uses the folder currently
					// open.
					Intent it = new Intent();
					it.putExtra("DIR_ID", mCFE.mParentDirID);
					it.putExtra("DIR_NAME", mCFE.mParentName);

					mCFE.setResult(Activity.RESULT_OK, it);
					mCFE.finish();
					
				}
				else if(action_id == MENU_ITEM_TRASH) {
					
					showTrash();
				}
				else if(action_id == MENU_FILE_BOX_ADDRES) {
					
					showFileBoxMail();
				}
			   
			    else if(action_id == R.id.upload_here)
			    {
				   
				   mCFE.doIntentUpload();
			   }
			   else if(action_id == R.id.select_file)
			    {
				   // Only offered when the explorer was started with ACTION_GET_CONTENT; nothing
				   // happens unless exactly one item is selected as getSingleSelection reports it.
				   CloudFileInfo selected = mCFE.getSingleSelection();
						
						if(selected != null)
							mCFE.getFileUrl(selected);
				   
			   }
			    else if(action_id == R.id.search_menu_option)
				{
					 mCFE.showSearchForm();
				}
				else if(action_id == R.id.menu_filter)
				{
					
					// The sort choice comes back under the explorer's REQ_SORT_OPTION.
					Intent it = new Intent(mCFE,SortRemoteFilesForm.class);
					mCFE.startActivityForResult(it,CloudsFileExplorer.REQ_SORT_OPTION);
				}
				else if(action_id == R.string.FilesFilter)
				{
					// 123 reloads the listing past the cache when the filter form closes.
					mCFE.startActivityForResult(new Intent(mCFE,FileFilterForm.class),123);
				}
				 
		}

	};
	
	
 
	
	/**
	 * Shows a form for e-mailing a file link. On OK the address and description are copied into
	 * final strings and the call runs on a new thread, because Android does not allow network work
	 * on the main thread. Failures go to SMELogger only, and no result reaches the screen.
	 */
	void displaySendLinkDlg(final String curFileID)			
	{
		final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.send_link_dlg, null);

		AlertDialog create = new AlertDialog.Builder(mCFE).setTitle(R.string.SendLink)
	    .setView(dlgView)
		.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
		
				public void onClick(DialogInterface dialog, int which) {
				
				final EditText mail = (EditText) dlgView.findViewById(R.id.mailToFld);
				final EditText descr = (EditText) dlgView.findViewById(R.id.descrFld);

				// The views are read on the UI thread here. The worker thread only sees the copied
				// strings.
				final String mail_ = mail.getText().toString();    
							
				final String descr_ = descr.getText().toString();
								 
				  new Thread(new Runnable() {
					   public void run() {
						   
						   try {
							   
							   ServerCalls.sendLink(mCFE.getSettings(), 
									   mCFE.getSettings().getUserName(), curFileID,mail_, descr_);
							   
						   } catch(Exception e) {
							   
							   SMELogger.addLog(mCFE, "ServerCalls.sendLink", e);
						   }
						   
					   }
					  }).start(); 
				
				 
				}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
				 
				}
			}).create();
		
		create.show();	
	
	}
	
	
	/**
	 * Both directions share the MAKE_FAVORITE task id; the fav flag inside the request decides
	 * whether the file is added to or removed from favourites.
	 */
	void doFavouriteFile(boolean fav, final String file_id)
	{
		String szReq = ServerCalls.makeFavouriteFileReq(mCFE.getSettings(), file_id, fav);
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_MAKE_FAVORITE, null, szReq);
		
		sct.execute();
		
	}

	/**
	 * makePublic true makes the file public, false removes public access. Both directions use the
	 * MENU_ITEM_MAKE_PUBLIC task id.
	 */
	void doPublicFile(boolean makePublic, String file_id)
	{
					
		String szReq = ServerCalls.makePublicFileReq(mCFE.getSettings(), file_id, makePublic);
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_MAKE_PUBLIC, null, szReq);
		
		sct.execute();
		
	}
 
	
	/**
	 * Asks the server for the PDF annotation URL; the task receives no file, only the request.
	 */
	void showInPDFViewer(String file_id)
	{
		String szReq = ServerCalls.makePdfFileReq(mCFE.getSettings(), file_id);
		
		ServerCallTask sct = new ServerCallTask(mCFE,MENU_ITEM_GET_PDF_URL, null, szReq);
		sct.execute();
	}
					
	/**
	 * Sends one id to the cloud clipboard on a background thread and passes true as the call's
	 * flag. Errors are only logged, and no task id is involved, so the explorer gets no callback.
	 */
	void addToCB(final String id)
	{
		
		 new Thread(new Runnable() {
			   public void run() {
				   
				   try {
					   
					   ServerCalls.addFilesToClipboard(mCFE.getSettings(), id, true);
					   
				   } catch(Exception e) {
					   
					   SMELogger.addLog(mCFE, "addToCB", e);
				   }
				   
			   }
			  }).start(); 

	}
	
	/**
	 * Folders and files need different delete requests. Both run under MENU_ITEM_DELETE with no
	 * file attached to the task.
	 */
	void delete(CloudFileInfo f) {
		String szReq = null;
		if(f.isDirectory()) {
			 szReq = ServerCalls.makeDeleteFolderReq(mCFE.getSettings(), f.getID());
			 
		} else {
		
			szReq = ServerCalls.makeDeleteFileReq(mCFE.getSettings(), f.getID());
		}
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_DELETE, null, szReq);
		sct.execute();
		
		
	}
	
	/**
	 * Confirms deleting the whole selection. With 3 items selected the message ends in "3 "
	 * followed by the items string. On OK the list goes to MulitplDeleteTask as one batch.
	 */
	void displayConfirmDelDlgAll(final ArrayList<CloudFileInfo> files)
	{
		 final String szMsg = files.size() + " " + mCFE.getString(R.string.items);
		 
		 new AlertDialog.Builder(mCFE)
		                .setTitle(R.string.Delete)       
	                    .setMessage(mCFE.getString(R.string.DeleteConfirm) + " " + szMsg)
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	    					 new MulitplDeleteTask(mCFE, MENU_ITEM_DELETE_ALL, files).execute();
	    					
	    				}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	    				}
	    			})
	    			
	    			.create().show();
	
	}
	
	/**
	 * A folder is named by its full path and a file by its name alone in the confirmation text;
	 * delete runs only on OK.
	 */
	void displayConfirmDelDlg(final CloudFileInfo f)
	{
		 final String szMsg = f.isDirectory() ? f.getPath() : f.getFileName();
		 
		 new AlertDialog.Builder(mCFE)
		                .setTitle(R.string.Delete)       
	                    .setMessage(mCFE.getString(R.string.DeleteConfirm) + " " + szMsg)
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	    					delete(f);
	    					
	    				}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	    				}
	    			})
	    			
	    			.create().show();
	
	}
	
	
	
	
	/**
	 * Opens the server-side viewer for the file's id; which formats are offered is decided
	 * beforehand by hasCloudView.
	 */
	void showCloudView(final CloudFileInfo fi)
	{
		 

		Utils.showInCloudView(mCFE, fi.getID());

	}
	
	/**
	 * The name field starts with the current name, with the part before the extension selected.
	 * For "report.txt" with extension "txt", off = 10 - 3 = 7, so "report." is selected, dot
	 * included. Any exception while selecting, for example an extension longer than the name, is
	 * swallowed and leaves the text unselected.
	 */
	void displayRenameDlg(final CloudFileInfo f)			
	{
		final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.rename_dlg, null);

		 AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
		                EditText nameFld = (EditText) dlgView.findViewById(R.id.new_name);
		                nameFld.setText(f.getFileName());

		                try 
		                {
		                	String szExt = f.getFileExt();
		                	
		                	if(szExt != null)
		                	{
		                		if(szExt.length() > 0) {
		                			
		                			// preselect the name without its extension
		                			EditText et = ((EditText) dlgView.findViewById(R.id.new_name));
		                			String name = f.getFileName();
		                			int off = name.length() - szExt.length();
		                			et.setSelection(0, off);
		                		}
		                	}
		                }
		                catch(Exception e)
		                {
		                	
		                }
		                
		                
		                AlertDialog create = builder.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	                    	// The new name is trimmed before it is sent, and the folder or file
	                    	// request is chosen inside rename.
	                    	String newName = ((EditText) dlgView.findViewById(R.id.new_name)).getText().toString().trim();
	                    	
	                    	rename(f, newName);
	    									
	    				}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    			 
	    				}
	    			}).create();
		                
		                
		                // Title and view are set on the built dialog rather than on the builder,
		                // before show.
		                create.setTitle(R.string.menu_rename);
		                create.setView(dlgView);
		                
		                ((TextView) dlgView.findViewById(R.id.old_name)).setText(f.getFileName());
		                
		                  create.show();

	}
	
	/**
	 * The two trailing nulls are passed to both request builders alike; only the directory flag
	 * picks which one runs.
	 */
	void rename(CloudFileInfo f, String newName)
	{
		String szReq = null;
		if(f.isDirectory()) {
			
			szReq = ServerCalls.makeRenameFolderReq(mCFE.getSettings(), f.getID(), 
					newName, null, null);
		} else {
			
			szReq = ServerCalls.makeRenameFileReq(mCFE.getSettings(), f.getID(), 
					newName, null,null);
			
		}
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_RENAME, null, szReq);
		sct.execute();
		
	}
	
	/**
	 * Builds the new-folder request under parent_id and runs it as MENU_ITEM_NEW_FOLDER without a
	 * file.
	 */
	void createDir(String parent_id, String name, String desc)
	{
		String szReq = ServerCalls.makeNewFolderReq(mCFE.getSettings(), parent_id, name, desc);
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_NEW_FOLDER, null, szReq);
		sct.execute();
		
		
	}
	
	/**
	 * Name and description are sent exactly as typed, without trimming.
	 */
	void displayNewFolderDlg(final String parent_id)			
	{
		final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.new_folder_dlg, null);

		 AlertDialog create = new AlertDialog.Builder(mCFE).
		                setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	                    	String name = ((EditText) dlgView.findViewById(R.id.nameFld)).getText().toString();
	    					
	                    	String desc =  ((EditText) dlgView.findViewById(R.id.descrFld)).getText().toString();
	    								 
	                    	createDir(parent_id, name, desc);
						}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    			 
	    				}
	    			}).create();
		                
		                create.setTitle(R.string.new_folder);
		                create.setView(dlgView);
		                
		                
		                  create.show();

	}
	
	
	/**
	 * Collects a description, then posts the file link on a background thread. As with send-link,
	 * a failure is logged and nothing else happens.
	 */
	void displayTwiterDlg(final String file_id)
	{
		final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.twiter_link_dlg, null);

		 AlertDialog create = new AlertDialog.Builder(mCFE).
		                setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	                    	 
	                    	final String descr_ =  ((EditText) dlgView.findViewById(R.id.descrFld)).getText().toString();
	    								
	                    	 new Thread(new Runnable() {
								   public void run() {
									   
									   try {
										   
										   ServerCalls.doSendFileLinkToTwitter(mCFE.getSettings(), file_id, descr_);
										   
									   } catch(Exception e) {
										   
										   SMELogger.addLog(mCFE, "doSendFileLinkToTwitter", e);
									   }
									   
								   }
								  }).start(); 
	    									
	    				}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    			 
	    				}
	    			}).create();
		                
		                create.setTitle(R.string.SendlinktoTwitter);
		                create.setView(dlgView);
		                
		                  create.show();

	}
	
	/**
	 * Registers a cloud folder for local sync. It uses the given folder, or the explorer's current
	 * folder when f is null. The local registration comes first: if SyncManager reports that the
	 * folder is already present, a toast is shown and nothing more happens. The read-only check
	 * follows that registration, so a read-only folder is still added and only the audit-log
	 * request is skipped. Exceptions are logged, not shown.
	 */
	void addToSync(CloudFileInfo f)
	{
		try
		{
			String szID;
			String szName;
			boolean bReadOnly;
			
			// no folder given: use the current one
			if(f != null) {
				
				szID = f.getID();
				szName = f.getFileName();
				bReadOnly = f.isReadOnly();
			} else {
				
				szID = mCFE.mParentDirID;
				szName = mCFE.mParentName;
				bReadOnly = mCFE.mIsReadOnly;
			}
			
			// The local sync path is derived from the settings' base folder and the folder's
			// display name, not its id.
			String szSyncPath = FileUtils.getSyncFolderPath(mCFE.getSettings().getBaseFolderPath(), true, szName);
			
			if(!SyncManager.addFolderForSync(mCFE.getSettings().getBaseFolderPath(), szSyncPath, szID)) {
				
				Toast.makeText(mCFE, R.string.Folderisalreadyinsync, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(bReadOnly) {
				
				Toast.makeText(mCFE, R.string.Folderisreadonly, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The audit entry names the user and the folder and is sent with type "s" under
			// MENU_ITEM_ADD_TO_SYNC.
			String szMsg = String.format("username %s setup a sync for Folder %s on Android device",
					mCFE.getSettings().getUserName(), szName);
			
			String szReq = ServerCalls.makeAuditLogReq(mCFE.getSettings(), szMsg, "s");
			
			ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_ADD_TO_SYNC, null, szReq);
			sct.execute();
		}
		catch(Exception e)
		{
			SMELogger.addLog(mCFE, "doFavouriteFile", e);
		}
	}
	
	/**
	 * Every sharing path starts here. The user-info request runs under MENU_ITEM_SHARE and carries
	 * the file, so the task knows which item the sharing is for.
	 */
	void getUserSharing(final CloudFileInfo f)
	{
		String req = ServerCalls.getUserInfo(mCFE
				.getSettings());

		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_SHARE, f,
				req);

		sct.execute();
	}
	
	
	
	/**
	 * Builds the full file menu. Download and Download-and-View are always added, and the rest
	 * depends on feature flags and on the file's favourite, public, extension, org and lock state.
	 * Clicks go to mFileActionListener with f as the tag.
	 */
	void displayCloudFileActionsDlgCA(CloudFileInfo f, final View anchor)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
			  
			  quickAction.addActionItem(mCFE.makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
			  
			  quickAction.addActionItem(mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));
			  
			  
			  
			  // Select is offered only outside select mode and only when the multi-select feature
			  // is on.
			  if(!mCFE.mInSelectMode) {
				  
				  if(mCFE.hasFeature(R.string.has_muti_select)) {
			  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));
				  }
			  }
			  
			  if(mCFE.hasFeature(R.string.HasShare)) {
			
   	    	  quickAction.addActionItem(mCFE.makeItem(R.string.Share___, R.string.Share___, R.drawable.ic_menu_share));
			  }
   	    	  
   	    	 
   	    		// Exactly one of the two favourite items is added, matching the current state; a
   	    		// null file gets Make Favorite.
   	    		if(f != null && f.isFavorite())
   	    		{
   	    			  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_UNMAKE_FAVORITE, R.string.RemoveFavorite, R.drawable.ic_menu_remove_favorite));
   	    			
   	    		}
   	    		else
   	    		{
   	    			  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_MAKE_FAVORITE, R.string.MakeFavorite, R.drawable.ic_menu_make_favorite));
   	    			
   	    		}
   	    		// The public toggle follows the same pattern as favourites but only when
   	    		// HasMakePublic is on.
   	    		if(mCFE.hasFeature(R.string.HasMakePublic)) {
   	    			
	    		if(f != null && f.isPublic())
	    				  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_UNMAKE_PUBLIC, R.string.RemovePublic, R.drawable.ic_menu_remove_public));
	    		else
	    			quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_MAKE_PUBLIC, R.string.MakePublic, R.drawable.ic_menu_make_public));
   	    		} 
   	    	      if(mCFE.hasFeature(R.string.HasSendToCloudClipboard)) {
   	    	   quickAction.addActionItem(
   	    			  mCFE.makeItem(MENU_ITEM_ADD_TO_CLIPBOARD, R.string.SendtoCloudClipboard, R.drawable.ic_menu_send_to_cloud_clipboard));
   	    		  }
   	    	      if(mCFE.hasFeature(R.string.HasDelete)) {
   	    	        quickAction.addActionItem(
   	    			  mCFE.makeItem(R.string.menu_delete, R.string.menu_delete, 
   	    					  R.drawable.ic_menu_delete));
   	    		  }
   	    	      
   	    	      if(mCFE.hasFeature(R.string.HasRename)) {
   	    	      quickAction.addActionItem(
   	    	    		  mCFE.makeItem(R.string.menu_rename, R.string.menu_rename, 
   	    					  R.drawable.ic_menu_rename));
   	    	      }
   	    	      
   	    	      // Cloud view needs both an extension from cloudViewExts and the HasCloudView
   	    	      // flag. "PDF" is in that list, so a PDF can show both this item and the
   	    	      // annotations item.
   	    	      if(hasCloudView(f.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView)) {
   	    		  
   	    		  quickAction.addActionItem(mCFE.makeItem(R.string.CloudView, R.string.CloudView, 
   					  R.drawable.ic_menu_cloud_view));
   	    	      }
   	    	      
   	    	      if("pdf".equalsIgnoreCase(f.getFileExt())) {
   	    	    	  
   	    	    	  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_GET_PDF_URL, R.string.PDFAnnotations, 
 					  R.drawable.ic_menu_cloud_view));
   	    	      }
   	    	      if(mCFE.hasFeature(R.string.HasComments))
   	    	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_COMMENTS, R.string.Comments, 
   					  R.drawable.ic_menu_comments));
   	    	      
   	    	      // Editing is offered only for txt files and depends on the HasDelete flag, not
   	    	      // on a separate edit flag.
   	    	      if(canEdit(f.getFileExt()) && mCFE.hasFeature(R.string.HasDelete)) {
   	    	    	  
   	    	    	  quickAction.addActionItem(mCFE.makeItem(R.string.Edit, R.string.Edit, R.drawable.ic_menu_open));
   	    	      }
   	    	      
   	    	      if(canView(f.getFileExt())) {
   	    	    	  
   	    	    	  quickAction.addActionItem(mCFE.makeItem(R.string.View, R.string.View, R.drawable.ic_menu_view));
   	    	      }
   	    	      
   	    	      
   	    	      // Lock and Unlock are offered only for org files, and only the one that matches
   	    	      // the current lock state.
   	    	      if(f.isOrg())
   	    	      {
   	    	    	  if(f.isLocked())
   	    	    	  {
   	    	    		  quickAction.addActionItem(mCFE.makeItem(R.string.Unlock, R.string.Unlock,
   		    	    			      R.drawable.ic_menu_clear_sync_locks));
   	    	    	  }
   	    	    	  else {
   	    	    	  quickAction.addActionItem(mCFE.makeItem(R.string.Lock,R.string.Lock, 
   	    	      R.drawable.ic_action_screen_locked_to_portrait));
   	    	    	  }
   	    	      }
   	    	      

   	    	           quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DETAILS, 
   	    	    		
   	    			  R.string.Details, R.drawable.ic_menu_details));
   	    	           quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DETAILS_EX, 
   	    			  R.string.FileDetails, R.drawable.ic_menu_details));
  	    	     
 	    	      
   	    	   if(quickAction.getActionItemsCount() == 0)
   	    	    	return;
   	    	   
   	    	// Listener and tag are set before show, so the first click already finds its file.
   	    	quickAction.setOnActionItemClickListener(mFileActionListener);
		    quickAction.setTag(f);
		  
		    quickAction.show(anchor);
	}
	

   /**
    * Builds the folder menu. Each item depends on a feature flag, so an empty menu is possible and
    * then nothing is shown. Clicks go to mFolderActionListener.
    */
   void displayCloudFolderActionsDlgCA(CloudFileInfo f, final View anchor)
   {
	   if(anchor == null)
		   return;
	   
	   QuickAction quickAction = new QuickAction(mCFE);
	     	
	     	if(mCFE.hasFeature(R.string.HasMySyncs)) {
	     		   quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_ADD_TO_SYNC, 
	    	    		  
	    			  R.string.AddtoSync, R.drawable.ic_menu_add_to_sync));
	     	}
	     	
	     	if(!mCFE.mInSelectMode) {
				  if(mCFE.hasFeature(R.string.has_muti_select)) {
					  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));
				  }
			  }
	     	
	     	// Under HasShare, the group item also needs HasShareWithGroup, while the share-link
	     	// item needs only HasShare.
	     	if(mCFE.hasFeature(R.string.HasShare)) {
	     		
	     		if(mCFE.hasFeature(R.string.HasShareWithGroup)) {
	     		  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SHARE, 
	    	    		  
	    			  R.string.SharewithGroup, R.drawable.ic_menu_share));
	     		}
	     		
	     		
	     		  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_GET_TINYURL, 
		    	    		  
		    			  R.string.ShareFolder, R.drawable.ic_menu_tinyurl));
   	    	  
 	    	  }
	     	 
	     	if(mCFE.hasFeature(R.string.HasRename))
	     	  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_RENAME, 
	     			
    			  R.string.menu_rename, R.drawable.ic_menu_rename));
 	     	
	     	if(mCFE.hasFeature(R.string.HasDelete))
 	    	 quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DELETE, 
 	    			 R.string.menu_delete, R.drawable.ic_menu_delete));
 	    		  
 	    	    
 	    if(quickAction.getActionItemsCount() == 0)
  	    	return;
  	
	    quickAction.setOnActionItemClickListener(mFolderActionListener);
	    
	    quickAction.setTag(f);
	    quickAction.show(anchor);
   }
   
	
	/**
	 * Builds the background menu for the current folder when no item was tapped. Refresh, Trash,
	 * Search, Sort and Files Filter are always added, so the menu is never empty. No tag is set,
	 * which is why mMenuActionListener sees a null file.
	 */
	protected void showNoSelMenu(View anchor)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
		  
	   // Most items depend on feature flags read from the explorer on each call, so the menu is
	   // built fresh every time it opens.
	   if(mCFE.hasFeature(R.string.HasNewFolder))
	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FOLDER, 
	    	    		  
	    			  R.string.new_folder, R.drawable.ic_menu_new_folder));
	
	  	 quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_REFRESH, 
	  			 R.string.Refresh, R.drawable.ic_action_refresh));
	     if(mCFE.hasFeature(R.string.HasUpload))
	     { 
	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_UPLOAD_FILE,  
	    	    		  
	    			  R.string.UploadFile, R.drawable.ic_menu_upload_file));
	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_UPLOAD_PIC,  
	    	    		  
	    			  R.string.UploadPic, R.drawable.ic_menu_upload_picture));
	      
	     }
	     if(mCFE.hasFeature(R.string.HasSendToCloudClipboard)) {
	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_PASTE_FROM_CB, 
	    			  R.string.PasteFromClipboard, R.drawable.ic_menu_copy_here));
	      }
	     
	     if(mCFE.hasFeature(R.string.HasSendToCloudClipboard)) {
		      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_CLIPBOARD_LIST, 
		    			  R.string.ViewClipBoard, R.drawable.ic_menu_copy_here));
		      }
	     
	     //Add new file
	     
	     if(mCFE.mParentDirID != null && !mCFE.mParentDirID.equals("0"))
	     { 
	     // Reached only inside a folder whose id is neither null nor "0"; new file, upload from
	     // URL and add-to-sync are left out at the root.
	     if(mCFE.hasFeature(R.string.HasNewFile))
	     { 
	    	 
	     quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FILE, 
    	    		  
    			  R.string.new_file, R.drawable.ic_menu_new_file));
	     
	     }
	     
	      if(mCFE.hasFeature(R.string.HasFilebox) && mCFE.hasFeature(R.string.HasUpload))
	     {
         
         quickAction.addActionItem(mCFE.makeItem(MENU_UPLAOD_FROM_URL, 
    	    		  
    			  R.string.UploadfromURL, R.drawable.ic_menu_upload_file));
	     }
	     
	     if(mCFE.hasFeature(R.string.HasMySyncs)) {
	      quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_ADD_CUR_TO_SYNC, 
	    	    		  
	    			  R.string.AddFoldertoSync, R.drawable.ic_menu_add_folder_to_sync));
	     }
	     }
	     
	    
	     if(mCFE.hasFeature(R.string.HasFilebox)) {
	    	 
	     // The file-box item also needs a known address, because showFileBoxMail copies
	     // mFileBoxMail to the clipboard.
	     if(mCFE.mFileBoxMail != null)
	     quickAction.addActionItem(mCFE.makeItem(MENU_FILE_BOX_ADDRES, 
	    	    		  
    			  R.string.FileBoxMail, R.drawable.ic_menu_filebox_email));
	     }
	     
	     if(mCFE.hasFeature(R.string.HasHelp))
	     quickAction.addActionItem(mCFE.makeItem(BaseActivity.MENU_ITEM_HELP, 
    			 
    			  R.string.Help, R.drawable.ic_menu_help));
	     
	     // Delete All and Copy both act on the explorer's current selection, so they are offered
	     // only when that selection is not empty.
	     if(!mCFE.getSelectedItems().isEmpty()) {
	    	 
	    	 quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DELETE_ALL, 
		    	    		  
		    			  R.string.delete_all, R.drawable.ic_menu_delete));
	         quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_COPY, 
			    	    		  
			    			  R.string.Copy, R.drawable.ic_menu_copy));
	     }
	         
	    
	     // Paste appears only when the explorer reports files waiting in its clipboard.
	     if(mCFE.checkClipboard()) {
	    	 
	    	  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_PASTE, 
		    	    		  
		    			  R.string.Paste, R.drawable.ic_menu_filebox));
	    	 
	     }
	     
	    quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_TRASH, 
    			
    			  R.string.Trash, R.drawable.ic_menu_delete));
	     if(mCFE.hasFeature(R.string.HasUpload))
	    	 quickAction.addActionItem(mCFE.makeItem(R.id.upload_here, 
    			  R.string.UploadHere, R.drawable.ic_menu_upload));
	     
	    quickAction.addActionItem(mCFE.makeItem(R.id.search_menu_option, 
    			  R.string.search, R.drawable.ic_menu_search));
	 
	    // Select File is offered only when the explorer was launched to pick content, meaning its
	    // intent action is ACTION_GET_CONTENT.
	    if(Intent.ACTION_GET_CONTENT.equals(mCFE.getIntent().getAction())) {
	    	
	     quickAction.addActionItem(mCFE.makeItem(R.id.select_file, 
   			  R.string.SelectFile, R.drawable.ic_menu_file_new));
	    }
	    
	    quickAction.addActionItem(mCFE.makeItem(R.id.menu_filter, 
  			   R.string.SortBy, R.drawable.ic_menu_filters));
	    quickAction.addActionItem(mCFE.makeItem(R.string.FilesFilter, 
  			   R.string.FilesFilter, R.drawable.ic_menu_filters));
 
	    if(quickAction.getActionItemsCount() == 0)
 	    	return;
	     
	     quickAction.setOnActionItemClickListener(mMenuActionListener);
	  
	     quickAction.show(anchor);
	}
	
	
	/**
	 * Share submenu for one file. It carries the same file as its tag and reports clicks to
	 * mFileActionListener, where the two items lead to GroupsForm and to getUserSharing.
	 */
	protected void showShareQuickAction(View anchor, CloudFileInfo f)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
		  
		   if(mCFE.hasFeature(R.string.HasShareWithGroup)) {
	    	
		    quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SHARE, 
	    	    		  
	    			  R.string.SharewithGroup, R.drawable.ic_menu_share));
		   }
	    quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_GET_TINYURL, 
    			
    			  R.string.GetURL, R.drawable.ic_menu_tinyurl));
	    
	    quickAction.setTag(f);
	
	  quickAction.show(anchor);
	 
	  quickAction.setOnActionItemClickListener(mFileActionListener);
	     
	}
	
	/**
	 * Short file menu: View for htm and html files, both downloads, Share, Cloud View, PDF
	 * annotations, Edit and Details, with the same gating as the full file menu.
	 */
	void displayFileQuickMenu(CloudFileInfo f, View anchor)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
		   
		   if(canView(f.getFileExt())) {
			   
			   quickAction.addActionItem(mCFE.makeItem(R.string.View, R.string.View, R.drawable.ic_menu_view));
		   }
		   
		   quickAction.addActionItem(mCFE.makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
		   
		   quickAction.addActionItem(mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));
		   
		   if(mCFE.hasFeature(R.string.HasShare)) {
			   
			   quickAction.addActionItem(mCFE.makeItem(R.string.Share___, R.string.Share___, R.drawable.ic_menu_share));
		   }
		   
		   if(hasCloudView(f.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView)) {
			   
			   quickAction.addActionItem(mCFE.makeItem(R.string.CloudView, R.string.CloudView, 
					   R.drawable.ic_menu_cloud_view));
		   }
		   
		   if("pdf".equalsIgnoreCase(f.getFileExt())) {
			   
			   quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_GET_PDF_URL, R.string.PDFAnnotations, 
					   R.drawable.ic_menu_cloud_view));
		   }
		   
		   if(canEdit(f.getFileExt()) && mCFE.hasFeature(R.string.HasDelete)) {
			   
			   quickAction.addActionItem(mCFE.makeItem(R.string.Edit, R.string.Edit, R.drawable.ic_menu_open));
		   }
		   
		   quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DETAILS, 
				   R.string.Details, R.drawable.ic_menu_details));
		   
		   if(quickAction.getActionItemsCount() == 0)
			   return;
		   
		   quickAction.setOnActionItemClickListener(mFileActionListener);
		   quickAction.setTag(f);
		   
		   quickAction.show(anchor);
	}

	/**
	 * Case-insensitive membership test. "docx" is upper-cased to "DOCX" and found, so it returns
	 * true; "jpg" and null return false.
	 */
	static public boolean hasCloudView(String file_ext)
	{
		if(file_ext == null)
			return false;
		
		if(cloudViewExts == null) {
		cloudViewExts = new ArrayList<String>();

		cloudViewExts.add("DOC");
		cloudViewExts.add("DOCX");
		cloudViewExts.add("XLS");
		cloudViewExts.add("XLSX");
		cloudViewExts.add("PPT");
		cloudViewExts.add("PPTX");
		cloudViewExts.add("PDF");
		cloudViewExts.add("PAGES");
		cloudViewExts.add("AI");
		cloudViewExts.add("PSD");
		cloudViewExts.add("TIFF");
		cloudViewExts.add("DXF");
		cloudViewExts.add("SVG");		
		cloudViewExts.add("EPS");
		cloudViewExts.add("PS");
		cloudViewExts.add("TTF");
		cloudViewExts.add("XPS");
		cloudViewExts.add("ZIP");
		cloudViewExts.add("RAR");
		}		 
	 
		// The input is upper-cased because the list holds only upper-case entries.
		return cloudViewExts.contains(file_ext.toUpperCase());
	}
	
	/**
	 * Copies the explorer's file-box address to the system clipboard through the older
	 * android.text ClipboardManager, then shows a message that includes the address.
	 */
	void showFileBoxMail()
	{
          
		ClipboardManager clipboard = (ClipboardManager) mCFE.getSystemService(Context.CLIPBOARD_SERVICE); 
		
		clipboard.setText(mCFE.mFileBoxMail);
		
		 
        new AlertDialog.Builder(mCFE).
	    setMessage(mCFE.getString(R.string.Box1) +  " " + mCFE.mFileBoxMail + mCFE.getString(R.string.Box2)).show();
	}
	
	/**
	 * Requests server-side file info and hands the file to the task under MENU_ITEM_DETAILS_EX.
	 */
	void getFileInfo(CloudFileInfo fi) {
		
		String szReq = ServerCalls.makeFileInfoReq(mCFE.getSettings(), fi.getID());
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_DETAILS_EX, fi, szReq);
		sct.execute();
	}
	
	
	/**
	 * The URL is read from the layout's new_name field and trimmed. The server is asked to fetch
	 * it into the folder current at the time OK is pressed.
	 */
	void displayUploadURlDlg()			
	{
		final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.upload_url_dlg, null);

		 AlertDialog create = new AlertDialog.Builder(mCFE).
		                setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					
	                    	String url = ((EditText) dlgView.findViewById(R.id.new_name)).getText().toString().trim();
	    					
	                    	String szReq = ServerCalls.makeUploadFormURL(mCFE.getSettings(), 
	                    			mCFE.mParentDirID, url);
	                    	
	                    	ServerCallTask sct = new ServerCallTask(mCFE, 
	                    			MENU_UPLAOD_FROM_URL, null, szReq);
	                    	
	                    	sct.execute();
	                    	
						}
	    			})
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		 
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    			 
	    				}
	    			}).create();
		                
		                create.setTitle(R.string.UploadfromURL);
		                create.setView(dlgView);
		                
		                  create.show();

	}
	
	/**
	 * True only for "htm" and "html" in any case; those files open through the HTML view task.
	 */
	static public boolean canView(String file_ext)
	{
		if(file_ext == null)
			return false;
		
			   if(file_ext.equalsIgnoreCase("htm"))
				   return true;
			   if(file_ext.equalsIgnoreCase("html"))
				   return true;
		   
	 
		return false;
	}
	
	/**
	 * True only for "txt" in any case; any other extension, or null, gives no Edit item.
	 */
	static public boolean canEdit(String file_ext)
	{
		if(file_ext == null)
			return false;
		
			   if(file_ext.equalsIgnoreCase("txt"))
				   return true;
	 
		return false;
	}

	/**
	 * Lock and unlock are server requests keyed by file id, each with its own task id and no file
	 * attached.
	 */
	void lockFile(CloudFileInfo fi)
	{
		String szReq = ServerCalls.makeLockFile(mCFE.getSettings(), fi.getID());
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_LOCK_FILE, null, szReq);
		
		sct.execute();
	}
	
	void unLockFile(CloudFileInfo fi)
	{
		String szReq = ServerCalls.makeUnlockFile(mCFE.getSettings(), fi.getID());
		
		ServerCallTask sct = new ServerCallTask(mCFE, MENU_ITEM_UNLOCK_FILE, null, szReq);
		
		sct.execute();
	}
	
	/**
	 * Edit and View both download the text through DownloadTextFileTask. Only the id, EDIT_FILE or
	 * VIEW_HTML, tells the task what to do with the text afterwards.
	 */
	void doEdit(CloudFileInfo fi)
	{
  		DownloadTextFileTask dtt = new DownloadTextFileTask(mCFE, MENU_ITEM_EDIT_FILE, fi);
  		
  		dtt.execute();
	}
	
	void doView(CloudFileInfo fi)
	{
  		DownloadTextFileTask dtt = new DownloadTextFileTask(mCFE, MENU_ITEM_VIEW_HTML, fi);
  		
  		dtt.execute();
	}
	
	/**
	 * Shows a value fixed by the org's sharing options and locks the field so it cannot be
	 * changed; a value of 7 is shown as "7".
	 */
	void setExpField(EditText et, int val)
	{
		et.setEnabled(false);
		et.setClickable(false);
		et.setFocusable(false);

		et.setText(Integer.toString(val));
		
	}
	 
	 
	 /**
	  * Share-link dialog whose fields follow the org sharing options. On OK it checks the
	  * password, then the name, reason and mail in that order; the first failure dismisses the
	  * dialog and shows an error, so the user has to open it again. When every check passes it
	  * builds one getFileURLEx request and runs it under one of two task ids chosen by the
	  * send-mail box.
	  */
	 public void displayGetURLDlg(final CloudFileInfo f, final OrgSharingOptions sOptions)
	 {
			final View dlgView = LayoutInflater.from(mCFE).inflate(R.layout.get_url_dlg, null);

			 AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
			 
			 TextView tx = (TextView ) dlgView.findViewById(R.id.passRequiredFld);
			 
			 dlgView.findViewById(R.id.msgFld).setVisibility(View.GONE);
			 dlgView.findViewById(R.id.msgLbl).setVisibility(View.GONE);
			
			 // A password is required for every folder, and for a file only when the options
			 // demand it; otherwise the label says it is optional.
			 if(f.isDirectory() || sOptions.isPassRequireToShare()) {
				
				        if(f.isDirectory())
						 tx.setText(R.string.password_required_folder);
				        else
				        tx.setText(R.string.password_required_file);  
			 } else {
				 
				 tx.setText(R.string.password_optional);
			 } 
			 
			 final EditText expDays =  (EditText ) dlgView.findViewById(R.id.share_exp_days_fld);
			 final EditText expHours =   (EditText ) dlgView.findViewById(R.id.share_exp_hours_fld);
			 final EditText expMin =  (EditText ) dlgView.findViewById(R.id.share_exp_min_fld);
			 
			 final CheckBox sendMail = (CheckBox) dlgView.findViewById(R.id.send_mail);
			 
			 // When the options fix an expiry, the three fields are filled with those values and
			 // locked.
			 if(sOptions.isExpValueSet()) {
				 
				 TextView tv = (TextView) dlgView.findViewById(R.id.expiresLbl);
				 tv.setText(R.string.exp_set);
				 
				 setExpField(expDays, sOptions.getExpDays());
				 setExpField(expHours, sOptions.getExpHours());
				 setExpField(expMin, sOptions.getExpMins());
			 }
			 
			 // Hiding a field here also decides validation later, because the OK handler checks
			 // only fields that are still visible.
			 if(!sOptions.isShareNameRequired()) {
				 
				 dlgView.findViewById(R.id.nameLbl).setVisibility(View.GONE); 
				 dlgView.findViewById(R.id.nameFld).setVisibility(View.GONE); 
			 }
			 
			 if(!sOptions.isShareReasonRequired()) {
				 
				 dlgView.findViewById(R.id.reasonLbl).setVisibility(View.GONE); 
				 dlgView.findViewById(R.id.reasonFld).setVisibility(View.GONE); 
			 }
			 
			 if(!sOptions.isShareeMailRequired()) {
				 
				 dlgView.findViewById(R.id.mailLbl).setVisibility(View.GONE); 
				 dlgView.findViewById(R.id.mailFld).setVisibility(View.GONE); 
			 }
			 
			  
			 AlertDialog create = builder.
			                setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
		    		 
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					 
		    					 String expDays_ = expDays.getText().toString();
		    					 String expHours_ = expHours.getText().toString();
		    					 String min_ = expMin.getText().toString();
		    					 
		    					 
		    					String pass = ((EditText) dlgView.findViewById(R.id.passFld)).getText().toString();
		    	                    	
		    	                String passRe = ((EditText) dlgView.findViewById(R.id.passReFld)).getText().toString();
		    	
		    	                if(f.isDirectory() || sOptions.isPassRequireToShare()) {
		    	                	
		    	                	// An empty password fails, and so does one that differs from
		    	                	// the repeated entry; for example "abc" against "abd" is
		    	                	// rejected.
		    	                	if(pass.length() == 0 || !pass.equals(passRe)) {
		    	                		
		    	                		dialog.dismiss();
		    	                		mCFE.showErr(mCFE.getString(R.string.password_required_err), null);
		    	                		return;
		    	                	}
		    	                }
		    	                
		    	                String szName =  null, szReason = null, szMailTo = null;
		    	                
		    	                // Each optional value stays null unless its field is visible, so
		    	                // hidden fields go to the request as null.
		    	                if(dlgView.findViewById(R.id.nameFld).getVisibility() == View.VISIBLE) {
		    	                	
		    	                	szName = ((EditText) dlgView.findViewById(R.id.nameFld)).getText().toString();
		    	                	
		    	                	if(szName.length() < 1) {
		    	                		
		    	                		dialog.dismiss();
			    	                	mCFE.showErr(mCFE.getString(R.string.SharingNameRequired), null);
			    	                	
			    	                	return;
			    	                }
		    	                }
		    	                
                      if(dlgView.findViewById(R.id.reasonFld).getVisibility() == View.VISIBLE) {
		    	                	
		    	                	szReason = ((EditText) dlgView.findViewById(R.id.reasonFld)).getText().toString();
		    	                	
		    	                	if(szReason.length() == 0) {
		    	                		
		    	                		dialog.dismiss();
			    	                	mCFE.showErr(mCFE.getString(R.string.SharingPurposeRequired), null);
			    	                	
			    	                	return;
			    	                }
		    	                } 
		    	                
                      if(dlgView.findViewById(R.id.mailFld).getVisibility() == View.VISIBLE) {
		    	                	
		    	                	 szMailTo = ((EditText) dlgView.findViewById(R.id.mailFld)).getText().toString();
		    	                	
		    	                	// A visible mail field must hold text that Utils.isValidMail
		    	                	// accepts.
		    	                	if(szMailTo == null || szMailTo.length() == 0 || !Utils.isValidMail(szMailTo)) {
		    	                		
		    	                		dialog.dismiss();
			    	                	mCFE.showErr(mCFE.getString(R.string.RecipientemailRequired), null);
			    	                	
			    	                	return;
			    	                } 
		    	                }
				    					 
		    					 try 
	 							{
		    						 
		    						// The expiry fields go out as typed, possibly empty. When the
		    						// options fix them, they hold the locked values set by
		    						// setExpField.
		    						String szReq = ServerCalls.getFileURLEx(
			    							mCFE.getSettings(),
			    							f.getID(), 
			    							pass,
			    							expDays_, 
			    							 expHours_, 
			    							 min_,
			    							 true,
			    							 szName,
		    	                			 szReason,
		    	                		     szMailTo);
		    						
		    						 // The request is the same in both branches; only the task id
		    						 // differs.
		    						 if(sendMail.isChecked()) {
		    							 
		    							 ServerCallTask  sct = new ServerCallTask(mCFE, MENU_ITEM_GET_TINYURL_WITH_LIN, null, szReq);
		    							 sct.execute();
		    							  
		    						 }
		    						 else {
		    						 
	    	                	    ServerCallTask  sct = new ServerCallTask(mCFE, MENU_ITEM_GET_TINYURL, null, szReq);
	    	                	    sct.execute();
		    	                	
		    						 }
	    	                	}	                	    			 
			    				
	    	                	catch(Exception e) {
	    	                		
	    	                		mCFE.showErr(mCFE.getString(R.string.error_title), e);
	    	                	}
		    				}
		    			})
			                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		 
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    			 
		    				}
		    			}).create();
			                
			                create.setTitle(R.string.Share);
			                create.setView(dlgView);
			                
			                
			                create.show();

		}
	
	/**
	 * Builds an HTML fragment from the file's name, the current folder's name, size, modified time
	 * and the public, encrypted and favourite flags, then turns it into styled text with
	 * Html.fromHtml. The folder shown is mParentName, not a path taken from the file. Any
	 * exception shows an error instead of the dialog.
	 */
	void showDetails(CloudFileInfo f) {
		
		
		try
		{
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append("<b>" + mCFE.getString(R.string.Name) + ":&nbsp</b>");		
			sb.append(f.getFileName());
			sb.append("<br/><b>" + mCFE.getString(R.string.Folder) + ":&nbsp</b>" );
	   
            if(mCFE.mParentName != null)
			    sb.append(mCFE.mParentName);
            
			sb.append("<br/><b>" + mCFE.getString(R.string.SizeBytes) + " :&nbsp</b>" );
			sb.append(f.getFileSizeStr());
			sb.append("<br/><b>" + mCFE.getString(R.string.Modified) + ":&nbsp</b>" );
			sb.append(f.getModifiedStr());
			sb.append("<br/><b>" + mCFE.getString(R.string.Public) + ":&nbsp</b>" );
		       
			if(f.isPublic())
			   sb.append(mCFE.getString(R.string.ui_yes));
			else
			sb.append(mCFE.getString(R.string.ui_no));
			
			sb.append("<br/><b>" + mCFE.getString(R.string.Encrypted) + ":&nbsp</b>" );
			if(f.isEncrypted())
			   sb.append(mCFE.getString(R.string.ui_yes));
			else
			sb.append(mCFE.getString(R.string.ui_no));
			

			sb.append("<br/><b>" + mCFE.getString(R.string.Favorite) + ":&nbsp</b>" );
			if(f.isFavorite())
				 
			   sb.append(mCFE.getString(R.string.ui_yes));
			else
			sb.append(mCFE.getString(R.string.ui_no));
			 
			// The builder is used only as a string buffer; the markup takes effect here, when the
			// built string is parsed.
			Spanned spanned = Html.fromHtml(sb.toString());
			
			
			AlertDialog ad = new AlertDialog.Builder(mCFE).create();
			ad.setTitle(R.string.Details);
			
			ad.setMessage(spanned);
			
		
			ad.show();
			
		
		}
		catch(Exception err)
		{
			
			mCFE.showErr("Unable to retrieve details", err);
			
		}
       
    }
	

	/**
	 * Folder menu for picker mode. Select is always added, so the menu is never empty. Rename and
	 * Delete depend on their feature flags. It shares mFolderActionListener with the normal folder
	 * menu.
	 */
	void  displayCloudFolderActionsForPicker(CloudFileInfo fi, View anchor)		
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
	 
		  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT_DIR, 
	    	    		  
	    			  R.string.Select, R.drawable.ic_menu_copy_here));
		  
		  if(mCFE.hasFeature(R.string.HasRename))
		  quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_RENAME, 
	     			
    			  R.string.menu_rename, R.drawable.ic_menu_rename));
		  
		  if(mCFE.hasFeature(R.string.HasDelete))
 	    	 quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_DELETE, 
 	    			 R.string.menu_delete, R.drawable.ic_menu_delete));
		  
		  if(quickAction.getActionItemsCount() == 0)
	 	    	return;
	 	
	          
           //Need to set a listener for the pick mode
		    quickAction.setOnActionItemClickListener(mFolderActionListener);
		    quickAction.setTag(fi);
		    quickAction.show(anchor);
		 
	}   
	
	/**
	 * Opens the trash form with no folder or name and result code 123, the same code the
	 * files-filter form uses.
	 */
	void showTrash() {
		
        mCFE.showForm(CloudTrashForm.class, null, null, 123);
	}
	
	/**
	 * Pastes the static clipboard list into the folder open now, which may differ from the folder
	 * the files were copied from.
	 */
	void doPaste() {
		
   	    new MultiplePasteTask(mCFE, MENU_ITEM_PASTE,  
   	    		CloudsFileExplorer.mClipBoardFiles, mCFE.mParentDirID).execute();
	}
	
	/**
	 * Reduced background menu: new folder, refresh, upload here, help and trash. Refresh and Trash
	 * are always present. No tag is set, and clicks go to mMenuActionListener.
	 */
	protected void showNoSelMenuForShareUpload(View anchor)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
		    
	     if(mCFE.hasFeature(R.string.HasNewFolder))
         quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FOLDER, 
	    	    		  
	    			  R.string.new_folder, R.drawable.ic_menu_new_folder));
	
        quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_REFRESH, 
        			 R.string.Refresh, R.drawable.ic_action_refresh));
        if(mCFE.hasFeature(R.string.HasUpload))
         quickAction.addActionItem(mCFE.makeItem(R.id.upload_here, 
       			  R.string.UploadHere, R.drawable.ic_menu_upload));
	     
	     
        if(mCFE.hasFeature(R.string.HasHelp))
        quickAction.addActionItem(mCFE.makeItem(BaseActivity.MENU_ITEM_HELP, 
    			 
    			  R.string.Help, R.drawable.ic_menu_help));
	     
	    quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_TRASH, 
    			
    			  R.string.Trash, R.drawable.ic_menu_delete)); 
	    
	    if(quickAction.getActionItemsCount() == 0)
	    	return;
	    
	    quickAction.setOnActionItemClickListener(mMenuActionListener);
		   
	    quickAction.show(anchor);
	}

	/**
	 * Background menu for the folder picker. Refresh and Trash are always present, and choosing
	 * the current folder is offered only off the root "0" and only when a folder id is known.
	 */
	protected void showNoSelMenuForFolderPicker(View anchor)
	{
		   if(anchor == null)
			   return;
		   
		   QuickAction quickAction = new QuickAction(mCFE);
		    
	     if(mCFE.hasFeature(R.string.HasNewFolder))
         quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FOLDER, 
	    	    		  
	    			  R.string.new_folder, R.drawable.ic_menu_new_folder));
	
        quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_REFRESH, 
        			 R.string.Refresh, R.drawable.ic_action_refresh));
         
        if(mCFE.mParentDirID != null && !mCFE.mParentDirID.equals("0")) {
        	 
         quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT_CUR, 
       			 R.string.CurFolder, R.drawable.ic_menu_copy_here));
        }
         
        if(mCFE.hasFeature(R.string.HasHelp))
        quickAction.addActionItem(mCFE.makeItem(BaseActivity.MENU_ITEM_HELP, 
    			 
    			  R.string.Help, R.drawable.ic_menu_help));
	     
	    quickAction.addActionItem(mCFE.makeItem(MENU_ITEM_TRASH, 
    			
    			  R.string.Trash, R.drawable.ic_menu_delete)); 
	    
	             if(quickAction.getActionItemsCount() == 0)
	    	return;
	  
	    quickAction.setOnActionItemClickListener(mMenuActionListener);
		   
	    quickAction.show(anchor);
	}
	  
	
}
