/*
 * Tests WPSClient against a ReceiverStub on loopback, started fresh for each test and stopped
 * after it. The tests cover reading the DevAnnounce record, logging in with the right and a wrong
 * code, failing to connect to a port that never answers, UDP discovery and logout. Each login goes
 * through TestSupport.login with an empty user name.
 */
package com.telverel.wps;

import static com.telverel.sphone2tv.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverel.stubs.ReceiverStub;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
			// Logout runs before stop so the client closes its side first; the finally still stops
			// the stub, freeing its fixed ports, if Logout throws.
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
		// The mask reads the short port as unsigned before comparing it with the int port.
		assertEquals(box.getDataPort(), dev.Data_Port & 0xFFFF);
		assertEquals(0, dev.Disable_Login_Code);
		assertEquals('1', dev.Model[8]);
		assertEquals('1', dev.Model[13]);
		// Model[19] is '0' because the stub's androidLicence is left at its default.
		assertEquals('0', dev.Model[19]);

		login(client, "", ReceiverStub.LOGIN_CODE);

		assertTrue(client.m_CmdClient.IsConnected());
		assertTrue(box.isConnected());
		assertEquals(box.getDataPort(), client.m_DevAnnounce.Data_Port & 0xFFFF);
		// Checks the last code the stub recorded, so earlier logins in this stub would not matter.
		assertEquals(ReceiverStub.LOGIN_CODE, box.loginCodes().get(box.loginCodes().size() - 1));
		assertTrue(box.receivedCommands().contains(ReceiverStub.DEVICE_CAP));
		// Both formats come from the stub's capability record, which lists LZO, JPEG and H.264.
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
			assertFalse(e.getMessage(), e.getMessage().contains("0000"));   // the code stays out of logs and dialogs
		}
		// The stub answered 0 because "0000" is not LOGIN_CODE and disableLoginCode is 0, so the
		// client must drop the command connection.
		assertFalse(client.m_CmdClient.IsConnected());
		assertTrue(box.waitForDisconnect(5000));
	}

	@Test
	public void tryingABoxThatDoesntAnswerLeavesNoSocketOpen() throws Exception {
		// a port whose queue of connections is full: the next connect gets no answer
		try (ServerSocket full = new ServerSocket(3390, 1, addr); Socket a = new Socket(addr, 3390); Socket b = new Socket(addr, 3390)) {
			Vector<Short> ports = new Vector<Short>();
			ports.add((short) 3390);
			int open = 0;
			// a closed socket is released at the next select on the connect selector (the next try's),
			// so from the first try on the count stays
			for (int i = 0; i < 2; i++) {
				try {
					client.m_CmdClient.OpenConnect("127.0.0.1", ports, 1);
					fail("connected to a port that doesn't answer");
				} catch (WPSException e) {
					assertEquals(-6528001, e.getErrorCode());
				}
				if (i == 0)
					open = new File("/proc/self/fd").list().length;
			}
			// Counts entries under Linux's /proc, so this check needs a Linux JVM.
			assertEquals(open, new File("/proc/self/fd").list().length);
		}
	}

	@Test
	public void deviceDiscoverFindsTheBox() throws Exception {
		Vector<DevAnnounceType> found = new Vector<DevAnnounceType>();
		short port = (short) ReceiverStub.DEFAULT_DISCOVER_PORT;
		// The range is [port, port + 1), so only the stub's discovery port gets the probe.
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
		// The stub sees the close when its read ends, so the test waits for it instead of
		// asserting at once.
		assertTrue(box.waitForDisconnect(5000));
	}
}
