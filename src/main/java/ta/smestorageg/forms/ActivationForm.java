package ta.smestorageg.forms;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;

/**
 * Sends the activation code. Finishes with RESULT_OK when the account is activated, or with
 * RESULT_FIRST_USER and an intent for the pay page the server returned, which LoginForm starts.
 */
public class ActivationForm extends BaseActivity {

	EditText mCodeEdit;
	Button mActBtn;

	@Override
	public int getLayoutXML() {
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.Activate));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(10, 20, 10, 10);

		mCodeEdit = new EditText(this);
		mCodeEdit.setBackgroundResource(R.drawable.form_text);
		mCodeEdit.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mCodeEdit.setGravity(Gravity.LEFT);
		mCodeEdit.setSingleLine(true);
		mCodeEdit.setTextSize(18);
		mCodeEdit.setTextColor(Color.BLACK);
		root.addView(mCodeEdit);

		mActBtn = new Button(this);
		mActBtn.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mActBtn.setText(getString(R.string.Activate));
		mActBtn.setTextColor(Color.WHITE);
		mActBtn.setTextSize(16);
		mActBtn.setBackgroundResource(R.drawable.button_selector_blue);
		mActBtn.setOnClickListener(this);
		setViewBg(mActBtn);
		root.addView(mActBtn);

		setContentView(root);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mActBtn) {
			if (mCodeEdit.getText().length() == 0) {
				showErr(getString(R.string.Pleaseprovidevalidinput), null);
				return;
			}
			doActivation(mCodeEdit.getText().toString());
		}
	}

	void doActivation(final String code) {
		showWait();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String payUrl = ServerCalls.doActivation(getSettings(), code);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							closeWaitDirect();
							if (payUrl == null) {
								setResult(RESULT_OK);
							} else {
								setResult(RESULT_FIRST_USER,
										new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
							}
							finish();
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		});
		t.start();
	}
}
