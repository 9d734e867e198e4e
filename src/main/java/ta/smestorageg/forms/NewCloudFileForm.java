/*
 * Creates a new file in a remote folder, either a text note or a link, from what the user types. A
 * radio group switches the form between the two modes, and the create button reads and checks the
 * fields and sends a new-file request through ServerCallTask. When the server replies, a link
 * finishes this form, while a text file is opened in RemoteNotesEditor and this form ends with
 * that editor's result.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class NewCloudFileForm extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Shows the contents field as a one-line URL input and relabels the name field for a site
	 * name.
	 */
	void setForLink() {
		findViewById(R.id.textFld).setVisibility(View.VISIBLE);
		findViewById(R.id.contents_lbl).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.contents_lbl)).setText(R.string.SiteURL);
		((TextView)findViewById(R.id.nameLbl)).setText(R.string.SiteName);
		((EditText)findViewById(R.id.textFld)).setMinLines(1);
		((EditText)findViewById(R.id.textFld)).setLines(1);
		((EditText)findViewById(R.id.textFld)).setSingleLine(true);

	}
	
	/**
	 * Hides the contents field and its label; the name label becomes the file name.
	 */
	void setForText() {
		findViewById(R.id.textFld).setVisibility(View.GONE);
		findViewById(R.id.contents_lbl).setVisibility(View.GONE);
		((TextView)findViewById(R.id.nameLbl)).setText(R.string.FileName);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		((RadioGroup)findViewById(R.id.fileTypeRG)).setOnCheckedChangeListener(this);

		// The form starts in text mode until the user picks the link option.
		setForText();	
		
		findViewById(R.id.createBtn).setOnClickListener(this);
	}
		
	@Override
	public int getLayoutXML() {
		return R.layout.new_file_form;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId==R.id.htmlRB)
			setForLink();
		else
			setForText();
		
	}
		
	@Override
		public void onClick(View v) {
			if (v.getId()==R.id.createBtn)
				createFile();
		}
		
	/**
	 * The refresh delay of 0 makes the page redirect to url as soon as it loads.
	 */
	String createHtml(String url) {
		String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" +
				  "<html><head><title>Opening " + url + "</title>" +
				  "<meta http-equiv=\"REFRESH\" content=\"0;url=" + url + "\"></HEAD>" +
				  "<BODY style=\"font-family:Tahoma;Arial;font-size:12px;padding:20px;color:#aaa\">" +
				  "Opening <b>" + url + "</b></BODY></HTML>"; 
		return html;
	}
	
	void createFile() {
		
		try {
			String contents = "", type = "", ext = "";
			
			boolean isLink = (((RadioGroup)findViewById(R.id.fileTypeRG)).getCheckedRadioButtonId()==R.id.htmlRB);
			// getValue returns null when the field does not pass its check, and then no request is
			// sent.
			String fname = getValue(R.id.nameFld, "file name", 1);
			// Target folder path, passed in by the caller under this extra key.
			String fpath = getIntent().getStringExtra("GENERIC_DATA_TAG");
			
			if (fname==null) return;
			
			if (isLink) {
				type = "link"; 
				ext = "htm";
				contents = getValue(R.id.textFld, "contents", 5);
				if (contents==null) return;
				
				// Link mode also requires a well-formed URL; otherwise the error is shown on the
				// field and nothing is sent.
				if (!URLUtil.isValidUrl(contents)){
					((TextView)findViewById(R.id.textFld)).setError("URL is not valid");
					return;
				}
				
			} else {
				type = "txt";
				ext = "txt";
				contents = getValue(R.id.textFld, "contents", 0);
			}
						
			String req = ServerCalls.makeNewEmptyFileReq(getSettings(), fpath, fname, type, ext, contents);
			// Request code 0; the reply comes back through onTaskFinished.
			ServerCallTask task = new ServerCallTask(this, 0, null, req);
			task.execute();
			
		} catch (Exception e) {
			showErr("Invalid input", e);
		}
		
	}
	
	@Override
	public void onTaskFinished(int reqCode, Object result, XmlPullParser reply, Exception err) {
		try {
			if (err==null) {
				
				// The mode is read again from the radio group, so it reflects the choice shown
				// when the reply arrives.
				boolean isLink = (((RadioGroup)findViewById(R.id.fileTypeRG)).getCheckedRadioButtonId()==R.id.htmlRB);								
				
				if (isLink) {
					doFinish(RESULT_OK, null);
				} else {
					CloudFileInfo newFile = XmlPullParsing.getUploadedFile(reply);
					Intent intent = RemoteNotesEditor.getIntent(this, newFile, "");				
					// Request code 13 ties the editor's result to onActivityResult below.
					showForm(intent, 13);
				}
				
			} else 				
				showErr("Error processing the request", err);

		} catch (Exception e) {
			showErr("Error reading created file", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 13) {
			// Ends this form with the editor's result code and data unchanged.
			doFinish(resultCode, data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
