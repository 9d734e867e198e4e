/*
 * Stand-in for the XML viewer of the fr.zenritix.xmleditor library, which no registry serves:
 * shows the text of the file its ACTION_VIEW intent names.
 */
package fr.zenritix.xmleditor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the whole stream into memory as UTF-8; with no data URI the view stays empty, and a read
 * failure shows its message instead.
 */
public class AxelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		Uri uri = getIntent().getData();
		if (uri == null) {
			return;
		}
		setTitle(uri.getLastPathSegment());
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			text.setText(out.toString("UTF-8"));
		} catch (Exception ex) {
			text.setText("Cannot open the file: " + ex.getMessage());
		}
	}
}
