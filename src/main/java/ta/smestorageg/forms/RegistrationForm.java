/*
 * Runs the sign-up screen. It loads registration form data (package choices, and a captcha image
 * with its session id) from the server on a worker thread, shows the captcha, and validates the
 * typed fields. It then fills mRegData and starts PackagesForm. PackagesForm's result decides the
 * outcome: success ends this activity with RESULT_OK, and a cancel with PackagesForm.mErr set
 * loads the form data again.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.Base64;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.RegData;

public class RegistrationForm extends BaseActivity {
	
	static final int REG_REQ=1;	
	
	EditText mUserNameFld;
	EditText mUserLoginFld;
	EditText mUserPassFld;
	EditText mUserPassFldR;
	EditText mUserMailFld;
	EditText mVerificationCodeFld;
	ImageView mVerImg;

	Button mRegBtn;
	
	ArrayAdapter<PackagesData> mProvidersAdapter;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setTitleString(getString(R.string.app_name) + " " + getString(R.string.Registration));
		 mUserNameFld=(EditText)findViewById(R.id.userNameFld); 
		 mUserLoginFld=(EditText)findViewById(R.id.userLoginFld); 
		 mUserPassFld=(EditText)findViewById(R.id.userPassFld); 
		 mUserPassFldR=(EditText)findViewById(R.id.userPassFldR); 
		 mUserMailFld=(EditText)findViewById(R.id.userMailFld); 
		 mVerificationCodeFld=(EditText)findViewById(R.id.verCodeFld); 
		 mVerImg=(ImageView)findViewById(R.id.verCodeImg);
		 mRegBtn=(Button)findViewById(R.id.regBtn);
		 TextView onlineTxt =(TextView) findViewById(R.id.reg_online);
		 // reg_info and reg_info2 are HTML. LinkMovementMethod makes their anchors clickable
		 // inside the TextViews.
		 onlineTxt.setText(Html.fromHtml(getString(R.string.reg_info)));
		 onlineTxt.setMovementMethod(LinkMovementMethod.getInstance());
		 onlineTxt.setLinksClickable(true);
		 
		 TextView tcTxt =(TextView) findViewById(R.id.reg_tc);
		 tcTxt.setMovementMethod(LinkMovementMethod.getInstance());
		 tcTxt.setText(Html.fromHtml(getString(R.string.reg_info2)));
		 tcTxt.setLinksClickable(true);
		 
		 mRegBtn.setOnClickListener(this);		
		 setViewBg(mRegBtn);		
		 // The form data must be loaded before registering, because doRegister reads
		 // mRegFormData.captcha_sessionid.
		 doServerDataLoad();
	  }
	 
	 
	 @Override
	 public int getLayoutXML() {
		 return R.layout.reg_form;
	 }
	 
	 public void doServerDataLoad() {
		 showWait();
		  Thread thr=new Thread(new Runnable() {
				@Override
				public void run() { 				
					try {
						// mRegFormData is written on the worker thread and read in updateUI only
						// after the handler post, so it is read on the main thread.
						mRegFormData=ServerCalls.getRegistrationForm(getSettings());
						mHandler.post(  new Runnable() {  
							@Override
							public void run() { 
								closeWaitDirect();
								updateUI();								
							} 
						});
						
					} catch (Exception e) {
							// isHackedSSL limits the retry. The first SSL error sets the flag and
							// calls doServerDataLoad again. Once the flag is set, any failure is
							// reported as no network instead of being retried.
							if(getSettings().isHackedSSL()){
								showErrT(getString(R.string.Nonetworkavailable),e);	
							} else {
								if(HttpRequest.isSSLError(e)) {
									getSettings().setHackedSSL(true);
									doServerDataLoad();
								}
								showErrT(getString(R.string.error_title),e);	
							}
						}
					}
				});
			thr.start();
	 }
	 
	 void updateUI(){
		 try{
		 mProvidersAdapter=new ArrayAdapter<PackagesData>(RegistrationForm.this,android.R.layout.simple_spinner_dropdown_item);
		 // One adapter entry per package, in the order the server sent them.
		 for (int i=0;i<mRegFormData.mPackagesData.length;i++){
			 mProvidersAdapter.add(mRegFormData.mPackagesData[i]);
		 }
		 // captcha arrives as Base64-encoded image data
		 byte[] buff=Base64.decode(mRegFormData.captcha);
		 Bitmap img = BitmapFactory.decodeByteArray(buff, 0, buff.length);

		 // The decoded captcha is stretched to a fixed 480 by 120 pixels without filtering,
		 // whatever its source size. Any exception while decoding or scaling is shown as an error
		 // instead of ending the activity.
		 Bitmap imgScaled =   Bitmap.createScaledBitmap(img,480, 120, false); 
		 mVerImg.setImageBitmap(imgScaled);
		 } catch(Exception e) {
			 showErr(getString(R.string.error_title),e);	
		 }
	 }
	 
	 
	 
	@Override
	public void onClick(View v) { 
		 if (v==mRegBtn){
			 if(!validateInput()){
				 return;
			 }
			 doRegister();
		 } 
		 
	}	
	/**
	 * Checks fields from top to bottom and stops at the first failure with that field's message,
	 * so each tap shows one error. For example, an empty login plus a bad e-mail reports only the
	 * login.
	 */
	boolean validateInput () {
		 
		 String userName=mUserNameFld.getText().toString();
		 if(userName==null ||userName.length()==0){ 
			 showErr(getString(R.string.Pleaseprovidevalidname), null);
			 return false;
		 }
		 String userLogin=mUserLoginFld.getText().toString();
		 if(userLogin==null || userLogin.length()==0){
			 showErr(getString(R.string.Pleaseprovidevaliduserlogin),null);
			 return false;
		 }
		
		 String userPass=mUserPassFld.getText().toString();
		 if(userPass==null || userPass.length()==0){
			 showErr(getString(R.string.Pleaseprovidevaliduserpass),null);
			 return false;
		 }
		
		 String rPass=mUserPassFldR.getText().toString();
		 // Runs after the empty-password check, so any mismatch, including an empty repeat field,
		 // is caught here.
		 if(!rPass.equals(userPass)){
			 showErr(getString(R.string.RepeatedpasswordErr),null);
			 return false;
		 }

		 String userMail=mUserMailFld.getText().toString();
		 // Empty text fails before Utils.isValidMail is called; after that, Utils.isValidMail
		 // decides whether the format is accepted.
		 if(userMail==null || userMail.length()==0 || !Utils.isValidMail(userMail)){
			 showErr(getString(R.string.Pleaseprovidevalidemail),null);
			 return false;
		 }

		 String verCode=mVerificationCodeFld.getText().toString();
		 if(verCode==null || verCode.length()==0){
			 showErr(getString(R.string.Pleaseprovideverificationcode),null);
			 return false;
		 }
		 return true;
	 }
	 
	 public void doRegister() {

			 mRegData=new RegData();
			 mRegData.mImageCode=mVerificationCodeFld.getText().toString();
			 mRegData.mMail=(mUserMailFld.getText().toString());
			 mRegData.mPass=mUserPassFld.getText().toString();
			 // The captcha session id from the loaded form pairs the typed code with the image the
			 // user saw.
			 mRegData.mSessionID=mRegFormData.captcha_sessionid;
			 mRegData.mUserLogin=mUserLoginFld.getText().toString();
			 mRegData.mUserName=mUserNameFld.getText().toString();
			
			// Nothing is sent to the server here. The outcome comes back through onActivityResult
			// with REG_REQ.
			startActivityForResult(new Intent(RegistrationForm.this,PackagesForm.class),REG_REQ);
		
	 }
	 	
	 @Override
	 protected void  onActivityResult(int requestCode, int resultCode,final Intent data){		
		switch(requestCode) {
		 case REG_REQ:
		  	mJustStarted.set(true);
			 switch(resultCode) {
			 case Activity.RESULT_OK:
				 setResult(RESULT_OK);
				 finish();				 
				 break;
			 case Activity.RESULT_CANCELED:
				 // A cancel loads the form again only when PackagesForm left an error in mErr. A
				 // plain cancel keeps the current fields and captcha.
				 if(PackagesForm.mErr!=null) {
					 doServerDataLoad();
				 }
				 break;
			 }
			 break;
		 default:
		 	super.onActivityResult(requestCode, resultCode, data);
		}
	}	
}
