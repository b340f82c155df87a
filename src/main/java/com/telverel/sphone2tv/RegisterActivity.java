package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telverel.util.KeyClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registers a licence key with the key server (KeyClient). Extras: "productamount" n, and for
 * i = 1..n "producttype"+i (the key's product id, e.g. "MP") and "title"+i; "licensed", the value
 * Global.m_LicensedType takes once the server accepts the key. "keysec1", "keysec2" and "sku"
 * belong to a store purchase, which this build does not offer.
 * Only the server's "success" answer licenses; anything else is shown and changes nothing.
 * The server is the system properties "keyserver.host" and "keyserver.port", defaulting to
 * KeyClient's.
 */
public class RegisterActivity extends Activity {

	/**
	 * Register returns 0 also when the connection drops before the server answers, so the
	 * answer itself is noted here.
	 */
	private static class Client extends KeyClient {
		volatile boolean bAnswered = false;

		Client(String host, int port, String SN, String mail, String UUID, String PType) throws Exception {
			super(host, port, SN, mail, UUID, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), PType);
		}

		@Override
		protected void dispatchData(byte[] recData, int len) {
			if (new String(recData, 0, len).startsWith("private|"))
				bAnswered = true;
			super.dispatchData(recData, len);
		}
	}

	private List<String> m_Types = new ArrayList<String>();
	private List<String> m_Titles = new ArrayList<String>();
	private String m_szPType = "";
	private int m_nLicensed = 0;
	private SharedPreferences m_Settings;
	private TextView tvProduct;
	private EditText etSerial;
	private EditText etMail;
	private Button btnRegister;
	private TextView tvStatus;
	private ProgressDialog pd = null;

	public static String GetKeyServerHost() {
		return System.getProperty("keyserver.host", KeyClient.getDefaultKeyServerIP());
	}

	public static int GetKeyServerPort() {
		return Integer.getInteger("keyserver.port", KeyClient.getDefaultKeyServerPort());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","RegisterActivity:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitle(getString(R.string.STR_IDX_Register_Title));

		m_Settings = getSharedPreferences("SPhone2TV-Pref", Context.MODE_PRIVATE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int n = extras.getInt("productamount", 0);
			for (int i = 1; i <= n; i++) {
				String type = extras.getString("producttype"+i);
				if (type == null)
					continue;
				m_Types.add(type);
				String title = extras.getString("title"+i);
				m_Titles.add(title != null ? title : type);
			}
			m_nLicensed = extras.getInt("licensed", 0);
		}
		tvProduct = (TextView)findViewById(R.id.TextViewRegisterProduct);
		etSerial = (EditText)findViewById(R.id.EditTextRegisterSerial);
		etMail = (EditText)findViewById(R.id.EditTextRegisterEmail);
		btnRegister = (Button)findViewById(R.id.ButtonRegister);
		tvStatus = (TextView)findViewById(R.id.TextViewRegisterStatus);
		etMail.setText(m_Settings.getString("LicenseMail", ""));

		Spinner spProduct = (Spinner)findViewById(R.id.SpinnerRegisterProduct);
		if (m_Types.size() > 1) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_Titles);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spProduct.setAdapter(adapter);
			spProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					SelectProduct(position);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		} else {
			spProduct.setVisibility(View.GONE);
		}
		if (m_Types.size() > 0) {
			SelectProduct(0);
		} else {
			Log.e("AWSENDER","RegisterActivity:: No product in the extras");
			btnRegister.setEnabled(false);
		}

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","RegisterActivity:: Click Register");
				String szSerial = etSerial.getText().toString().trim();
				String szMail = etMail.getText().toString().trim();
				if (szSerial.length() == 0 || !szMail.contains("@")) {
					tvStatus.setText(getString(R.string.STR_IDX_Register_NeedFields));
					return;
				}
				DoRegister(szSerial, szMail, false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	protected void SelectProduct(int i) {
		m_szPType = m_Types.get(i);
		tvProduct.setText(m_Titles.get(i));
	}

	/**
	 * Checks the key's form here, then asks the server on a worker thread; bForce answers the
	 * server's "confirm" (the key is in use elsewhere).
	 */
	protected void DoRegister(final String szSerial, final String szMail, final boolean bForce) {
		btnRegister.setEnabled(false);
		tvStatus.setText(getString(R.string.STR_IDX_Register_Progress));
		pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_Register_Progress));
		final String szType = m_szPType;
		final String szUUID = GetDeviceUUID();
		new Thread() {
			public void run() {
				int nRet = 1;
				String szMes = null;
				Client kc = null;
				try {
					KeyClient local = new KeyClient(szSerial, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), szType);
					boolean bValid = false;
					try {
						bValid = local.verifyKey();
					} catch (Exception e) {
						// checkPOC decodes and cuts the key's ends without checking them.
						Log.w("AWSENDER","RegisterActivity:: verifyKey", e);
					}
					if (!bValid) {
						szMes = local.getMessage() != null ? local.getMessage() : getString(R.string.STR_IDX_Register_Invalid);
					} else {
						Log.i("AWSENDER","RegisterActivity:: Key server "+GetKeyServerHost()+":"+GetKeyServerPort());
						kc = new Client(GetKeyServerHost(), GetKeyServerPort(), szSerial, szMail, szUUID, szType);
						if (kc.startConn() != 0) {
							szMes = kc.getMessage();
						} else {
							nRet = kc.Register(bForce);
							if (nRet == 0 && !kc.bAnswered) {
								nRet = 1;
								szMes = getString(R.string.STR_IDX_Register_NoAnswer);
							} else if (nRet != 0) {
								szMes = kc.getMessage();
							}
						}
					}
				} catch (Exception e) {
					Log.e("AWSENDER","RegisterActivity:: ", e);
					nRet = 1;
					szMes = getString(R.string.STR_IDX_Register_Unreachable);
				} finally {
					if (kc != null)
						kc.close();
				}
				final int nResult = nRet;
				final String szResult = szMes != null ? szMes : getString(R.string.STR_IDX_Register_Failed);
				runOnUiThread(new Runnable() {
					public void run() {
						OnResult(nResult, szResult, szSerial, szMail);
					}
				});
			}
		}.start();
	}

	protected void OnResult(int nRet, String szMes, final String szSerial, final String szMail) {
		Log.i("AWSENDER","RegisterActivity:: Register result "+nRet+" "+(nRet == 0 ? "" : szMes));
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		btnRegister.setEnabled(true);
		if (isFinishing())
			return;
		if (nRet == 0) {
			Global.m_LicensedType = m_nLicensed;
			SharedPreferences.Editor editor = m_Settings.edit();
			editor.putInt("LicensedType", m_nLicensed);
			editor.putString("LicenseKey", szSerial);
			editor.putString("LicenseMail", szMail);
			editor.commit();
			tvStatus.setText(getString(R.string.STR_IDX_Register_Success));
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_IDX_Register_Title))
				.setMessage(getString(R.string.STR_IDX_Register_Success))
				.setPositiveButton(getString(R.string.STR_IDX_Register_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
		} else if (nRet == 2) {
			tvStatus.setText(getString(R.string.STR_IDX_Register_Confirm));
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_IDX_Register_Title))
				.setMessage(getString(R.string.STR_IDX_Register_Confirm))
				.setPositiveButton(getString(R.string.STR_IDX_Register_Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DoRegister(szSerial, szMail, true);
					}
				})
				.setNegativeButton(getString(R.string.STR_IDX_Register_No), null)
				.show();
		} else {
			tvStatus.setText(szMes);
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_IDX_Register_Failed))
				.setMessage(szMes)
				.setPositiveButton(getString(R.string.STR_IDX_Register_OK), null)
				.show();
		}
	}

	/**
	 * The id the key server binds the key to: made once per installation and kept.
	 */
	protected String GetDeviceUUID() {
		String szUUID = m_Settings.getString("DeviceUUID", "");
		if (szUUID.length() == 0) {
			szUUID = UUID.randomUUID().toString();
			m_Settings.edit().putString("DeviceUUID", szUUID).commit();
		}
		return szUUID;
	}
}
