package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.KeyClient;

/**
 * Registers a serial number with the licence key server through KeyClient. Extras: "title1" and
 * "producttype1" (the product and its key's product id), "licensed" (the value Global.m_LicensedType
 * takes once the server accepts); "keysec1", "keysec2" and "sku" belong to a store purchase, unused.
 * Only the server's "success" licenses; anything else is shown and changes nothing.
 * The server is the system properties "keyserver.host" and "keyserver.port", defaulting to KeyClient's.
 */
public class RegisterActivity extends Activity {
	private Bundle m_Extras;
	private Button btnRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","RegisterActivity:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Missing extras become an empty Bundle, so getString gives null and getInt gives 0.
		m_Extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		((TextView)findViewById(R.id.TextViewRegisterProduct)).setText(m_Extras.getString("title1"));
		btnRegister = (Button)findViewById(R.id.ButtonRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-enabled in OnResult, so only one request runs at a time.
				btnRegister.setEnabled(false);
				Register(((EditText)findViewById(R.id.EditTextRegisterSerial)).getText().toString().trim(),
						((EditText)findViewById(R.id.EditTextRegisterEmail)).getText().toString().trim());
			}
		});
	}

	/** Asks the key server on a worker thread: startConn, then Register (which runs verifyKey first). */
	protected void Register(final String szSerial, final String szMail) {
		// The device's ANDROID_ID goes to the key server with the serial and mail.
		final String szUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		new Thread() {
			public void run() {
				// Starts nonzero, so any path that does not reach a 0 from the server counts as a
				// failure.
				int nRet = 1;
				String szMes = null;
				KeyClient kc = null;
				try {
					kc = new KeyClient(System.getProperty("keyserver.host", KeyClient.getDefaultKeyServerIP()),
							Integer.getInteger("keyserver.port", KeyClient.getDefaultKeyServerPort()),
							szSerial, szMail, szUUID, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(),
							m_Extras.getString("producttype1"));
					nRet = kc.startConn();
					// Register is sent only after startConn returns 0.
					if (nRet == 0)
						nRet = kc.Register(false);
					szMes = kc.getMessage();
				} catch (Exception e) {
					Log.e("AWSENDER","RegisterActivity:: ", e);
					nRet = 1;
				} finally {
					// The connection is closed on every path, including exceptions.
					if (kc != null)
						kc.close();
				}
				final int nResult = nRet;
				// Without a server message, the generic failure text is shown.
				final String szResult = szMes != null ? szMes : getString(R.string.STR_IDX_Register_Failed);
				runOnUiThread(new Runnable() {
					public void run() {
						OnResult(nResult, szResult);
					}
				});
			}
		}.start();
	}

	protected void OnResult(int nRet, String szMes) {
		Log.i("AWSENDER","RegisterActivity:: Register result "+nRet+" "+szMes);
		btnRegister.setEnabled(true);
		if (nRet == 0) {
			// A missing "licensed" extra sets 0.
			Global.m_LicensedType = m_Extras.getInt("licensed");
			Toast.makeText(this, getString(R.string.STR_IDX_Register_Success), Toast.LENGTH_LONG).show();
			finish();
		} else if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_IDX_Register_Failed))
				.setMessage(szMes)
				.setPositiveButton(getString(R.string.STR_IDX_OK), null)
				.show();
		}
	}
}
