/*
 * Shows the comments of one cloud file and lets the user post a new one. A caller fills an Intent
 * with setCommentsData, which writes a count, the file name and id, and every comment serialized
 * into one byte array. getIntentData reads these back in the same order and binds the list. doSend
 * posts the typed text through a ServerCallTask, and onTaskFinished appends the comment parsed
 * from the reply and clears the input.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;

public class FileCommnetsForm extends BaseActivity {

	ArrayList<CommentData> mCommnets;
	String mFileID;
	String mFileName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If reading the extras fails, the form is finished as cancelled, although the rest of
        // onCreate still runs.
        if (!getIntentData())
        	doFinish(Activity.RESULT_CANCELED, null);
        findViewById(R.id.sendBtn).setOnClickListener(this);
        // Any exception from the action bar call is ignored, so a missing bar does not stop the
        // form.
        try {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex)
        {}
	}
	
	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.sendBtn)
			doSend();			
	}
	
	@Override
    public int getLayoutXML() {
        return R.layout.file_comments_form;
    }
    
    static public void setCommentsData(Intent intent, CloudFileInfo fi, CommentData[] comments) throws IOException {
    	intent.putExtra("comments_count", comments.length);
    	intent.putExtra("file_name", fi.getFileName());
    	intent.putExtra("file_id", fi.getID());
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream os = new DataOutputStream(bos);
    	// Comments are written back to back with no separators; the count stored above is what
    	// tells the reader where to stop.
    	for(int i = 0; i < comments.length; i++)
    		comments[i].exportToStream(os);
    	intent.putExtra("comments_data", bos.toByteArray());
    }
    
    boolean getIntentData() {
    	try {
    		// A missing count reads as 0, in which case no byte array is needed and the list
    		// starts empty.
    		int count = getIntent().getIntExtra("comments_count", 0);
    		mFileID = getIntent().getStringExtra("file_id");
    		mFileName = getIntent().getStringExtra("file_name");
    		
    		mCommnets = new ArrayList<CommentData>();
    		if (count > 0) {
    			byte data[] = getIntent().getByteArrayExtra("comments_data");
    			DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
    			// Reads exactly count records, in the order exportToStream wrote them.
    			for(int i = 0; i < count; i++)
    				mCommnets.add(CommentData.fromStream(is));
    		}
    			
    		// The list is bound here, so the layout has to be in place already when this method
    		// runs.
    		ListView lv = (ListView)findViewById(R.id.listView1);
    		lv.setAdapter(new CommentsAdapter());
    		setPageTitleString(mFileName);
    		
    		return true;
    	} catch(Exception ex) {
    		showErr(getString(R.string.error_title), ex);
    		return false;
    	}
    }
    
    void doSend() {
    	try {
	    	String msg = ((TextView)findViewById(R.id.newMsgFld)).getText().toString();
	    	// An empty message sends nothing.
	    	if (msg.length() > 0) {
	    		String url = ServerCalls.makeAddFileComment(getSettings(), mFileID, msg);
	    		// The text is passed as task data and the button's view id as the request code;
	    		// onTaskFinished checks both.
	    		ServerCallTask task = new ServerCallTask(this, R.id.sendBtn, msg, url);
	    		task.execute();
	    	}
    	} catch (Exception ex) {
    		showErr(getString(R.string.error_title), ex);
    	}
    }
    
	@Override
	public void onTaskFinished(int requestCode, Object data, XmlPullParser parser, Exception error) {
		try {
			if (error != null) {
				showErr(getString(R.string.error_title), error);
				return;
			}
			
			if (requestCode == R.id.sendBtn && data != null) {
				// The reply is parsed for the new comment, which is appended to mCommnets; the
				// adapter is then rebuilt over that same list and the input is cleared.
				mCommnets.add(XmlPullParsing.getFileComment(parser));
				((ListView)findViewById(R.id.listView1)).setAdapter(new CommentsAdapter());
				((TextView)findViewById(R.id.newMsgFld)).setText("");
			}
			
		} catch(Exception ex) {
			showErr(getString(R.string.error_title), ex);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public class CommentsAdapter extends ArrayAdapter<CommentData>{

		public CommentsAdapter() {
			// Backed directly by mCommnets, so comments appended to that list are the ones the
			// adapter shows.
			super(FileCommnetsForm.this, R.layout.commnet_item, mCommnets);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			// A recycled row is reused; a row is inflated only when none is supplied.
			if (convertView == null)
				item = getLayoutInflater().inflate(R.layout.commnet_item, parent, false);
			CommentData cd = getItem(position);
			TextView tv = (TextView)item.findViewById(R.id.comment);
			tv.setText(cd.mText);
			
			// own comments are shown in green, others in yellow
			int bubbleId = R.drawable.bubble_yellow;
			// Both names must be non-null to be compared, so a comment without a user name, or a
			// missing signed-in name, keeps the yellow bubble.
			if (cd.mUserName != null && getSettings().getUserName() != null &&
				getSettings().getUserName().equals(cd.mUserName))
				bubbleId = R.drawable.bubble_green;
			
			tv.setBackgroundResource(bubbleId);
			((TextView)item.findViewById(R.id.dateFld)).setText(cd.mDate);
			((TextView)item.findViewById(R.id.userFld)).setText(cd.mUserName);
			
			return item;
		}
	}
}
