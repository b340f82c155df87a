/*
 * Starts Login under Robolectric against a ReceiverStub and covers three ways in (typed address,
 * wrong code and Scan) plus Back from Function. Every test resets the shared client and the
 * selected-device index. tearDown logs out whatever client is left before stopping the stub.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.loginTyped;
import static com.telverel.sphone2tv.TestSupport.permissionRequest;
import static com.telverel.sphone2tv.TestSupport.waitForFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.telverel.stubs.ReceiverStub;
import com.telverel.wps.WPSClient;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher Login against the receiver stand-in: typed IP, wrong code, Scan, and Function's Back. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private ReceiverStub box;
	private Login login;

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		Global.wpsClient = null;
		// -2 is neither the typed-address value -1 nor a list position, so the assertions show
		// that Login itself set the index.
		Login.m_nSelectDeviceIndex = -2;
		login = Robolectric.buildActivity(Login.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			if (box != null)
				box.stop();
		}
	}

	@Test
	public void typedIpWithTheBoxCodeOpensFunction() throws Exception {
		loginTyped(login, ReceiverStub.LOGIN_CODE);
		waitForFunction(login);

		assertEquals(-1, Login.m_nSelectDeviceIndex);
		assertTrue(box.isConnected());
		// Only the last recorded code is compared, so any earlier attempts the stub logged do not
		// matter.
		assertEquals(ReceiverStub.LOGIN_CODE, box.loginCodes().get(box.loginCodes().size() - 1));
		assertEquals(InetAddress.getByName("127.0.0.1"), Global.wpsClient.deviceIP);
		assertEquals('1', WPSClientAdapter.DevAnnounce.Model[8]);
		assertEquals(login, Global.m_LoginContext);
		// Login must have included READ_MEDIA_IMAGES among the permissions of its latest request.
		assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
	}

	@Test
	public void wrongCodeShowsTheErrorAndStays() throws Exception {
		loginTyped(login, "0000");
		// Waits for both the error dialog and the login button being enabled again for another
		// try.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& login.findViewById(R.id.ButtonLogin).isEnabled()));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Login rejected"));
		permissionRequest(login);
		// No activity started: a rejected login must not open Function.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The stub must see the rejected connection closed within 5000 ms.
		assertTrue(box.waitForDisconnect(5000));
	}

	@Test
	public void scanListsTheBoxAndChoosingItLogsIn() throws Exception {
		login.findViewById(R.id.ButtonScan).performClick();
		ListView list = (ListView) login.findViewById(R.id.ListViewReceivers);
		assertTrue(idleUntil(() -> login.findViewById(R.id.ButtonScan).isEnabled()));
		assertEquals(1, list.getAdapter().getCount());
		// The stub is listed by its name with its loopback address.
		assertEquals("Receiver Stub (127.0.0.1)", list.getAdapter().getItem(0));

		((EditText) login.findViewById(R.id.EditTextCode)).setText(ReceiverStub.LOGIN_CODE);
		// The code was entered just above, before this click, because choosing a receiver starts
		// the login.
		shadowOf(list).performItemClick(0);
		waitForFunction(login);

		// 0 is the chosen row's position and replaces the -2 sentinel.
		assertEquals(0, Login.m_nSelectDeviceIndex);
		assertTrue(box.isConnected());
	}

	@Test
	public void backOnFunctionLogsOut() throws Exception {
		loginTyped(login, ReceiverStub.LOGIN_CODE);
		Intent next = waitForFunction(login);
		Function function = Robolectric.buildActivity(Function.class, next).setup().get();
		assertNotNull(Global.wpsClient);
		assertTrue(box.isConnected());

		function.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(function.isFinishing());
		assertTrue(box.waitForDisconnect(5000));
		// The client object survives Logout and reports DISCONNECTED, so tearDown calls Logout on
		// it once more.
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, Global.wpsClient.GetStatus());
	}
}
