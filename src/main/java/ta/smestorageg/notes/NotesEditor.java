/*
 * Loads the note in onResume, either from the file named by the intent data or from a content Uri,
 * and then marks any edit with a TextWatcher. Back with unsaved changes, the quick action menu and
 * the confirm dialogs each finish the activity with RESULT_OK or RESULT_CANCELED, after saveNote
 * succeeds or deleteNote runs. onInit has to run before onResume, because it sets mCurFile and
 * mContentUri, which onResume and saveNote read. LinedEditText draws a rule under each line of
 * text.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;

/**
 * Edits a plain-text note. The intent data path is either the note file or a directory for a new
 * note. A content:// Uri's text is read and saved through the ContentResolver.
 */
public class NotesEditor extends BaseActivity {
	
	/**
	 * Set by onInit from the intent data path. For a content Uri it holds that Uri's path, which
	 * gives the title.
	 */
	private File mCurFile;
	/**
	 * Non-null only for content data. In that case reads and writes go through the
	 * ContentResolver.
	 */
	private Uri mContentUri;
	
	protected EditText mText;
	protected EditText mTitle;
	
	/**
	 * Set by mChangeWatcher after any edit. It makes Back ask to save, and it stops onResume from
	 * reloading the note.
	 */
	protected boolean mHasChanged;
	
	/**
	 * Action ids for the quick action menu, offset from Menu.FIRST.
	 */
	protected static final int DISCARD_ID = Menu.FIRST + 1;
	protected static final int DELETE_ID = Menu.FIRST + 2;
	protected static final int SAVE_ID = Menu.FIRST + 3;

	static Class IconMenuItemView_class  = null;
    static Constructor IconMenuItemView_constructor = null;
    

    protected static final Class[] standard_inflater_constructor_signature = new Class[] { Context.class, AttributeSet.class };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);
		
		mText = (EditText)findViewById(R.id.note);
		mTitle = (EditText)findViewById(R.id.note_title);
		
        // Reads the intent here, so the fields are set before onResume loads the note.
        onInit();
        try {
        	// The action bar setup is best effort; any failure is ignored.
        	this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception ex) {}
        
        
	}
	
	protected TextWatcher mChangeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			mHasChanged = true;
		}
	}; 
	
	
	protected boolean validateFileName() {
		
		// Rejects only an empty title. Any other title goes into the file name as typed.
		if (mTitle.getText().toString().length() == 0) {
			return false;
		}
		
		return true;
	}
	
	public void showInfo(String title, String msg) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
		
	}
	
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		 // Back with changes opens the save dialog and consumes the key; otherwise default
		 // handling runs.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if (mHasChanged) {
				 showSaveDlg();
				 return true;
			 }
		 }
		 
		 return super.onKeyDown(keyCode,event);
	 } 
	 
	 void showSaveDlg() {
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(R.string.Savenote);
			 builder.setItems(R.array.ask_to_save, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The positions in R.array.ask_to_save mean save, discard and cancel. If
						// saving fails the editor stays open, since saveNote has already shown an
						// error.
						switch(which) {
						case 0:
							if (saveNote()) {
								setResult(RESULT_OK);
								finish();
							}
							break;
						case 1:
							setResult(RESULT_CANCELED);
							finish();
							break;
						case 2:
							dialog.dismiss();
							break;
						}
					}
				});
			 builder.create().show();

	 }
	
	protected void onInit() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		if (uri == null) {
			return;
		}
		
		// Any Uri path becomes a File, content Uris included, so the title comes from the path's
		// last segment.
		mCurFile = new File(uri.getPath());
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			mContentUri = uri;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A null file or a directory means a new note, so the fields start empty. Once the user
		// has changed the text, a later resume keeps those edits instead of reloading the file.
		if (mCurFile == null || mCurFile.isDirectory() || mHasChanged) {
			//new note
		} else {
			String name = mCurFile.getName();
			
			// Strips the last extension for the title, so shopping.txt gives shopping. A name
			// without a dot is kept whole.
			int indx = name.lastIndexOf(".");
			
			if (indx != -1) {
				name = name.substring(0, indx);
			}
			
			mTitle.setTextKeepState(name);
			
			if (mContentUri == null) {
				mText.setTextKeepState(FileUtils.readTextFile(mCurFile));
			} else {
				try {
					// Read errors are ignored, and the text field keeps its current content.
					InputStream is = getContentResolver().openInputStream(mContentUri);
					mText.setTextKeepState(FileUtils.readStreamString(is));
					is.close();
				} catch (Exception ex) {}
			}
		}
		
		// The watcher is added after the text is set, so loading the note does not count as a
		// change.
		mText.addTextChangedListener(mChangeWatcher);
	}
	
	
	
	@Override
	protected void showQuickAction(View v) {
		if (v == null) {
			return;
		}
		
		QuickAction qc = new QuickAction(this);

		// The menu shows discard, delete and save, in that order.
		qc.addActionItem(makeItem(DISCARD_ID, R.string.Discard,R.drawable.ic_menu_discard));
		qc.addActionItem(makeItem(DELETE_ID, R.string.menu_delete,R.drawable.ic_menu_delete));
		qc.addActionItem(makeItem(SAVE_ID, R.string.Save,R.drawable.ic_menu_save));
		
		qc.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				 switch(actionId) {
		            case DISCARD_ID:
		            	showConfirm(false);
		            	break;
		            case DELETE_ID:
		            	showConfirm(true);
		            	break;
		            case SAVE_ID:
		            	if (saveNote()) {
		            		setResult(RESULT_OK);
		            		finish();
		            	}
		            	break;
		            }

			}
		});
		qc.show(v);
	}
	
	
	protected boolean deleteNote() {
		try {
			// A directory means a new, unsaved note, so there is no file to delete.
			if (mCurFile.isDirectory()) {
        		return true;
        	}
			
			mCurFile.delete();
		} catch (Exception ex) {
			showErr(getString(R.string.error_title), ex);
			return false;
		}
		
		return false;
	}
	
	protected boolean saveNote() {
		try {
        	
            // An empty title shows an error, and the editor stays open.
            if (!validateFileName()) {
            	showInfo(getString(R.string.error_title), getString(R.string.Pleaseprovidevalidtitle));
            	return false;
            }
            
            // A new note is created inside the directory. An existing note is saved in its parent
            // under title + ".txt", so a changed title writes a new file next to the old one. A
            // content:// Uri is written back in place whatever the title.
            if (mCurFile.isDirectory()) {
            	NotesTools.saveFile(this,mCurFile, mTitle.getText().toString() + NotesTools.NOTES_EXT, mText.getText().toString());
            } else if (mContentUri != null) {
            	// Mode wt truncates the target first, so shorter text leaves no old bytes behind.
            	OutputStream os = getContentResolver().openOutputStream(mContentUri, "wt");
            	try {
            		os.write(mText.getText().toString().getBytes());
            	} finally {
            		os.close();
            	}
            } else {
            	//existing note
            	NotesTools.saveFile(this,mCurFile.getParentFile(), mTitle.getText().toString() + NotesTools.NOTES_EXT, mText.getText().toString());
            }
            return true;
        } catch (Exception ex) {
        	// Any failure is shown to the user, and false keeps callers from finishing.
        	showErr(getString(R.string.error_title),ex);
        	return false;
        }
	}
	
	/**
	 * With delete true, confirming deletes the note file and finishes with RESULT_OK. With false,
	 * it only drops the edits and finishes with RESULT_CANCELED.
	 */
	void showConfirm(final boolean delete) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (delete) {
			builder.setTitle(R.string.DeleteNoteConfirm);
		} else {
			builder.setTitle(R.string.Discardnotechanges);
		}
		
		builder.setMessage(R.string.Areyousure);
		builder.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (delete) {
					deleteNote();
					setResult(RESULT_OK);
					finish();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
				
			}
		});
		builder.setNegativeButton(R.string.ui_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	/**
	 * An EditText that draws a rule one pixel below each text line's baseline.
	 */
	public static class LinedEditText extends EditText {
        protected Rect mRect = new Rect();
        protected Paint mPaint = new Paint();

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setStyle(Paint.Style.STROKE);
            // The lines are half-transparent blue.
            mPaint.setColor(Color.argb(128,0,148,227));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getLineCount();
            // Reuses the same Rect and Paint, so drawing allocates nothing.
            Rect r = mRect;
            Paint paint = mPaint;
            
            for (int i = 0; i < count; i++) {
                // getLineBounds fills r with the line's box and returns its baseline y.
                int baseline = getLineBounds(i, r);
                
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            }
            // The lines are drawn first, so the text paints over them.
            super.onDraw(canvas);
        }
    }
}
