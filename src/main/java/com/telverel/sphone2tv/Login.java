/*
 * Finds receivers and logs in to one, then opens Function. Scan and LoginTo each disable the
 * controls through SetBusy, do their network work on a new thread, then return to the UI thread to
 * update the screen and re-enable the controls. Both share one WPSClientAdapter, which GetClient
 * creates in Global.wpsClient on first use. A successful LoginTo leaves that client holding the
 * receiver's address for the screens that follow. The list rows and m_vecDevices are filled
 * together from the same discovery result, so a row position is also an index into m_vecDevices.
 */
package com.telverel.sphone2tv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.wps.CmdClient;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * The launcher: finds the receivers on the network (Scan) or takes a typed IP address, logs in
 * with the login code the TV shows, and opens Function. Scan and login run on worker threads.
 */
public class Login extends Activity {
	/** The receiver chosen from the list, or -1 for a typed IP address. */
	public static int m_nSelectDeviceIndex = -1;
	/** The UDP port range [begin, end) the discovery probe goes to. */
	static final short DISCOVER_PORT_BEGIN = 3268;
	/**
	 * With the end excluded, the probe goes to port 3268 only.
	 */
	static final short DISCOVER_PORT_END = 3269;

	/**
	 * Replaced only on the UI thread, in the same order the adapter rows are added.
	 */
	private final Vector<DevAnnounceType> m_vecDevices = new Vector<DevAnnounceType>();
	private ArrayAdapter<String> m_Adapter;
	private TextView tvStatus;
	private Button btnScan;
	private Button btnLogin;
	private ListView lvReceivers;
	private EditText etIP;
	private EditText etCode;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER", "Login:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The storage, microphone and notification permissions the other screens use are asked for once, here.
		if (Build.VERSION.SDK_INT >= 23)
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.POST_NOTIFICATIONS }, 0);

		// Other code shows errors on these contexts, and OrientationManager falls back to the
		// login context when no screen context is set.
		Global.m_LoginContext = this;
		Global.m_DeviceScanContext = this;

		tvStatus = (TextView) findViewById(R.id.TextViewLoginStatus);
		btnScan = (Button) findViewById(R.id.ButtonScan);
		btnLogin = (Button) findViewById(R.id.ButtonLogin);
		lvReceivers = (ListView) findViewById(R.id.ListViewReceivers);
		etIP = (EditText) findViewById(R.id.EditTextIP);
		etCode = (EditText) findViewById(R.id.EditTextCode);
		m_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lvReceivers.setAdapter(m_Adapter);

		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER", "Login:: Press Scan");
				Scan();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER", "Login:: Press Login");
				String szIP = etIP.getText().toString().trim();
				// An empty address field shows a dialog and starts no thread.
				if (szIP.length() == 0)
					Global.MessageBox(Login.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_Login_NoIP), 0, true, false);
				else
					LoginTo(szIP, -1);
			}
		});

		lvReceivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v("AWSENDER", "Login:: Choose receiver " + position);
				// The row position indexes m_vecDevices because both were filled from the same
				// vector in the same order.
				LoginTo(m_vecDevices.get(position).IP_Address.getHostAddress(), position);
			}
		});
	}

	/**
	 * Synchronized so that a scan thread and a login thread cannot each create their own client; a
	 * WPSException from the constructor passes to the caller.
	 */
	private static synchronized WPSClientAdapter GetClient() throws WPSException {
		if (Global.wpsClient == null)
			Global.wpsClient = new WPSClientAdapter();
		return Global.wpsClient;
	}

	/**
	 * Decodes with the platform charset, cuts at the first NUL and trims, so a NUL-padded field
	 * such as "TV\0\0" gives "TV".
	 */
	private static String CString(byte[] buf) {
		String s = new String(buf);
		return (s.indexOf('\0') >= 0 ? s.substring(0, s.indexOf('\0')) : s).trim();
	}

	private static String GetName(DevAnnounceType dev) {
		String szName = CString(dev.Custom_Device_Name);
		// An empty custom name falls back to the SSID name; the row reads "name (address)".
		if (szName.length() == 0)
			szName = CString(dev.Device_SSID_Name);
		return szName + " (" + dev.IP_Address.getHostAddress() + ")";
	}

	private void SetBusy(boolean bBusy, String szStatus) {
		btnScan.setEnabled(!bBusy);
		btnLogin.setEnabled(!bBusy);
		lvReceivers.setEnabled(!bBusy);
		// A null status keeps the current text.
		if (szStatus != null)
			tvStatus.setText(szStatus);
	}

	private void Scan() {
		SetBusy(true, getString(R.string.STR_IDX_Login_Scanning));
		new Thread() {
			public void run() {
				// Results go into a local vector so that the shared list and adapter are changed
				// only on the UI thread.
				final Vector<DevAnnounceType> vecFound = new Vector<DevAnnounceType>();
				try {
					GetClient().DeviceDiscover(vecFound, false, false, DISCOVER_PORT_BEGIN, DISCOVER_PORT_END);
				} catch (WPSException e) {
					Log.e("AWSENDER", "Login:: ", e);
					// After an error the list is still replaced, by whatever was found (possibly
					// nothing), and the controls are re-enabled.
					WPSClientAdapter.ShowErrorMessage(Login.this, e);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						m_vecDevices.clear();
						m_vecDevices.addAll(vecFound);
						m_Adapter.clear();
						for (DevAnnounceType dev : vecFound)
							m_Adapter.add(GetName(dev));
						// The status text includes the number of receivers found.
						SetBusy(false, getString(R.string.STR_IDX_Login_Found, vecFound.size()));
					}
				});
			}
		}.start();
	}

	/**
	 * Reads the receiver's DevAnnounce and logs in with the typed code (the box takes any code,
	 * WPSClient sends "5885", when its Disable_Login_Code is 1); opens Function on success,
	 * shows the error and stays otherwise.
	 */
	private void LoginTo(final String szIP, int nIndex) {
		// Recorded before the attempt and kept even when login fails; -1 marks a typed address.
		m_nSelectDeviceIndex = nIndex;
		// The code is read on the UI thread, before the worker starts.
		final String szCode = etCode.getText().toString().trim();
		SetBusy(true, getString(R.string.STR_IDX_Login_LoggingIn, szIP));
		new Thread() {
			public void run() {
				boolean bOK = false;
				try {
					InetAddress addr;
					try {
						addr = InetAddress.getByName(szIP);
					} catch (UnknownHostException e) {
						// An unresolvable address is wrapped as a WPSException, so it reaches the
						// same error dialog as the protocol errors.
						throw new WPSException(-6526000, null, null, e);
					}
					WPSClientAdapter client = GetClient();
					// The announce must be read before Login, since Login depends on the
					// DevAnnounce it stores.
					client.GetDevAnnounceThruIP(addr, WPSClientAdapter.DevAnnounce, 5);
					client.Login(addr, Build.MODEL, szCode, CmdClient.OS_Android, CmdClient.APP_MOBISHOW, CmdClient.POIN_TOUCH, true);
					// The address is stored on the shared client only after Login returned without
					// an exception.
					client.deviceIP = addr;
					bOK = true;
				} catch (WPSException e) {
					Log.e("AWSENDER", "Login:: ", e);
					WPSClientAdapter.ShowErrorMessage(Login.this, e);
				}
				final boolean bLoggedIn = bOK;
				runOnUiThread(new Runnable() {
					public void run() {
						// Busy is cleared and the hint restored whether or not the login worked;
						// Function opens only on success.
						SetBusy(false, getString(R.string.STR_IDX_Login_Hint));
						if (bLoggedIn)
							startActivity(new Intent(Login.this, Function.class));
					}
				});
			}
		}.start();
	}
}
