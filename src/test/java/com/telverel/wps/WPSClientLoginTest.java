package com.telverel.wps;

import static com.telverel.sphone2tv.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverel.stubs.ReceiverStub;

import java.net.InetAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WPSClient finding and logging in to the receiver stand-in, as the app's Login screen does. */
@RunWith(RobolectricTestRunner.class)
public class WPSClientLoginTest {
	private ReceiverStub box;
	private WPSClient client;
	private InetAddress addr;

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		addr = InetAddress.getByName("127.0.0.1");
		client = new WPSClient();
	}

	@After
	public void tearDown() throws Exception {
		try {
			client.Logout();
		} finally {
			box.stop();
		}
	}

	@Test
	public void loginWithTheBoxCodeConnectsAndReadsDevAnnounce() throws Exception {
		DevAnnounceType dev = new DevAnnounceType();
		client.GetDevAnnounceThruIP(addr, dev, 5);
		assertEquals(addr, dev.IP_Address);
		assertEquals(box.getDataPort(), dev.Data_Port & 0xFFFF);
		assertEquals(0, dev.Disable_Login_Code);
		assertEquals('1', dev.Model[8]);
		assertEquals('1', dev.Model[13]);
		assertEquals('0', dev.Model[19]);

		login(client, "", ReceiverStub.LOGIN_CODE);

		assertTrue(client.m_CmdClient.IsConnected());
		assertTrue(box.isConnected());
		assertEquals(box.getDataPort(), client.m_DevAnnounce.Data_Port & 0xFFFF);
		assertEquals(ReceiverStub.LOGIN_CODE, box.loginCodes().get(box.loginCodes().size() - 1));
		assertTrue(box.receivedCommands().contains(ReceiverStub.DEVICE_CAP));
		assertTrue(client.CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT));
		assertTrue(client.CanDevDecode(IBClient.IB_FORMAT.H264_FMT));
	}

	@Test
	public void loginWithAWrongCodeIsRefused() throws Exception {
		try {
			login(client, "", "0000");
			fail("login with a wrong code succeeded");
		} catch (WPSException e) {
			assertEquals(-6528301, e.getErrorCode());
		}
		assertFalse(client.m_CmdClient.IsConnected());
		assertTrue(box.waitForDisconnect(5000));
	}

	@Test
	public void deviceDiscoverFindsTheBox() throws Exception {
		Vector<DevAnnounceType> found = new Vector<DevAnnounceType>();
		short port = (short) ReceiverStub.DEFAULT_DISCOVER_PORT;
		client.DeviceDiscover(found, false, false, port, (short) (port + 1));

		assertEquals(1, found.size());
		assertEquals(addr, found.get(0).IP_Address);
		assertEquals(ReceiverStub.DEFAULT_COMMAND_PORT, found.get(0).Command_Port & 0xFFFF);
		assertEquals(box.getDataPort(), found.get(0).Data_Port & 0xFFFF);
	}

	@Test
	public void logoutClosesTheCommandChannel() throws Exception {
		login(client, "", ReceiverStub.LOGIN_CODE);
		assertTrue(box.isConnected());

		client.Logout();

		assertFalse(client.m_CmdClient.IsConnected());
		assertTrue(box.waitForDisconnect(5000));
	}
}
