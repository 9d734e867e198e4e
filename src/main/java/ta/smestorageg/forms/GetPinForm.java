/*
 * Unlocks a caller in one of two ways: a typed PIN that must match the stored settings PIN, or, on
 * API 23 and later, a recognized fingerprint. Both paths set RESULT_OK and finish the activity.
 * onCreate wires the PIN button and then calls checkFP, which returns quietly unless the device
 * has a sensor, the permission, an enrolled fingerprint and a secure lock screen. When all of
 * these are present, it generates an AES key in the Android keystore that needs user
 * authentication and initializes cipher with it. It then shows the fingerprint image and hands a
 * CryptoObject to FingerprintHandler, whose callbacks close the activity or report errors.
 */
package ta.smestorageg.forms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import ta.smestorageg.lib.R;

public class GetPinForm extends BaseActivity {
	Button mPinBtn;
	EditText mPinEdit;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity itself is the click listener, and onClick tells the PIN button apart by
        // comparing the view reference.
        this.mPinBtn = (Button) this.findViewById(R.id.pinBtn);
        this.mPinBtn.setOnClickListener(this);
        
        this.mPinEdit = (EditText) this.findViewById(R.id.getPinFld);
        setViewBg(this.mPinBtn);

        // Runs after the views exist because checkFP may reveal the imgFP view. Every failure
        // inside it is caught there, so onCreate completes with PIN entry usable.
        checkFP();
    }
	
	@Override
	public void onClick(View v) {
		if (v==this.mPinBtn) {
			String pin_s = this.mPinEdit.getText().toString();
			
			// Exact, case-sensitive string match against the stored PIN. On success the caller
			// gets RESULT_OK; on a mismatch the activity stays open and shows an error.
			if (getSettings().getPinCode().equals(pin_s)) {
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
			else {
				showErr(this.getString(R.string.Pinenteredisnotvalid),null);
			}
			
		}
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.ask_pin_dlg;
	}
	
 // ---------- FP
    
    private KeyStore keyStore;
    // Alias of the key in the Android Keystore container
    private static final String KEY_NAME = "yourKey";
    /**
     * Set by initCipher and wrapped in cryptoObject. Its key requires user authentication, so only
     * a successful fingerprint scan authorizes it.
     */
    private Cipher cipher;
    private KeyguardManager keyguardManager = null;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyGenerator keyGenerator;
    
    /**
     * Exceptions from generateKey and initCipher, checked or runtime, all end in this method's
     * catch and are only printed, so the activity keeps running with the PIN path alone.
     */
    @TargetApi(Build.VERSION_CODES.M) void checkFP() {
    	try {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		
	    		//Get an instance of KeyguardManager and FingerprintManager
	    		keyguardManager = (KeyguardManager) getSystemService(this.KEYGUARD_SERVICE);
	    		fingerprintManager = (FingerprintManager) getSystemService(this.FINGERPRINT_SERVICE);
	
	    		//Check whether the device has a fingerprint sensor
	    		if (!fingerprintManager.isHardwareDetected()) return;
	    		
	    		//Check whether the fingerprint permission is granted
		    	if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) return;

	
		    	//Check whether at least one fingerprint is registered
		    	if (!fingerprintManager.hasEnrolledFingerprints()) return;
		    	
		    	//Checks whether lock screen security is enabled or not
		    	if (!keyguardManager.isKeyguardSecure()) return;
		    	
		    	// A key is generated under KEY_NAME on every run that gets this far, so initCipher
		    	// can load it by alias right after.
		    	generateKey();

		    	if (initCipher()) {
		    		
		    		// Made visible only after initCipher returns true. On false, as with an
		    		// invalidated key, no scan starts and the image is not touched.
		    		findViewById(R.id.imgFP).setVisibility(View.VISIBLE);
		    		
		    		//Create a new instance of CryptoObject
		    		cryptoObject = new FingerprintManager.CryptoObject(cipher);

		    		FingerprintHandler helper = new FingerprintHandler(this);

		    		// From here the result arrives through FingerprintHandler callbacks on the
		    		// main thread, since startAuth passes no Handler.
		    		helper.startAuth(fingerprintManager, cryptoObject);
		    	}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	}
    
    @TargetApi(Build.VERSION_CODES.M) private void generateKey() throws FingerprintException {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        try {
	            keyStore = KeyStore.getInstance("AndroidKeyStore");
	
	            //Obtain a key generator backed by the standard Android keystore container ("AndroidKeyStore")
	            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

	            // The Android keystore must be loaded with a null parameter before keys can be
	            // read or generated.
	            keyStore.load(null);

	            // The purposes, block mode and padding set here must match the transformation
	            // built in initCipher, or cipher.init rejects the key.
	            keyGenerator.init(new
	                    //Specify the operation(s) this key can be used for
	                    KeyGenParameterSpec.Builder(KEY_NAME,
	                    KeyProperties.PURPOSE_ENCRYPT |
	                            KeyProperties.PURPOSE_DECRYPT)
	                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
	                    //Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it
	                    .setUserAuthenticationRequired(true)
	                    .setEncryptionPaddings(
	                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
	                            .build());

	            keyGenerator.generateKey();

	        } catch (Exception e) {
	        	e.printStackTrace();
	            // Wrapping every generation failure in one type lets checkFP handle them all in a
	            // single catch.
	            throw new FingerprintException(e);
	        }
    	}
    }
    
    /**
     * Returns true once the cipher is in encrypt mode with the stored key. Returns false when that
     * key was permanently invalidated or the API level is below 23. Other keystore failures
     * surface as RuntimeException.
     */
    public boolean initCipher() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        try {
	            //Obtain a cipher instance and configure it with the properties required for fingerprint authentication
	            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
	                    + KeyProperties.BLOCK_MODE_CBC + "/"
	                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
	        } catch (Exception e) {
	            throw new RuntimeException("Failed to get Cipher", e);
	        }
	
	        try {
	            keyStore = KeyStore.getInstance("AndroidKeyStore");
	            keyStore.load(null);
	            SecretKey key = (SecretKey) keyStore.getKey(
	                    KEY_NAME, null);
	            cipher.init(Cipher.ENCRYPT_MODE, key);
	            return true;
	        } catch (KeyPermanentlyInvalidatedException e) {
	            return false;
	        } catch (KeyStoreException | CertificateException
	                | UnrecoverableKeyException | IOException
	                | NoSuchAlgorithmException | InvalidKeyException e) {
	            throw new RuntimeException("Failed to init Cipher", e);
	        }
    	}
    	
    	return false;
    }
    
    /**
     * Inner, not static, so its callbacks can reach the enclosing activity to set the result,
     * finish or show errors.
     */
    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    	private Context context;
    	private CancellationSignal cancellationSignal;

    	public FingerprintHandler(Context _context) {
    		context = _context;
    	}

    	public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

    		cancellationSignal = new CancellationSignal();
    		
    		// authenticate needs USE_FINGERPRINT, so if that permission is missing here no scan
    		// starts.
    		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
    			return;
    		
    		// Starts listening with flags 0; the CryptoObject ties success to the cipher whose key
    		// needs fingerprint confirmation.
    		manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    	}

    	@Override
    	public void onAuthenticationError(int errMsgId, CharSequence errString) {
	    			// Called when scanning stops for good, such as after too many failed tries;
	    			// the PIN field stays usable.
	    			Toast.makeText(context, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
    	}

    	@Override
    	public void onAuthenticationFailed() {
    		// A finger was read but not recognized; scanning continues, and the same message as
    		// for a wrong PIN is shown.
    		showErr(GetPinForm.this.getString(R.string.Pinenteredisnotvalid),null);
    	}

    	@Override
    	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    	}

    	@Override
    	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    		// A recognized fingerprint ends the activity exactly as a correct PIN does in onClick.
    		GetPinForm.this.setResult(Activity.RESULT_OK);
    		GetPinForm.this.finish();
    	}
    }
    
    private class FingerprintException extends Exception {
    	public FingerprintException(Exception e) {
    		super(e);
    	}
    }
}
