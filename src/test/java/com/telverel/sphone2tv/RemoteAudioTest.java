/*
 * Exercises two Screen menu groups against a ReceiverStub: audio mirroring and remote control.
 * setUp logs in through the typed-IP path and starts Screen. The audio test feeds
 * ShadowAudioRecord a counting byte source and checks that the box receives those bytes in order,
 * and how Disable, a restart and Stop behave. The remote-control test sends touch, key and pointer
 * commands from the box and reads back the lines written to the input log file. tearDown destroys
 * Screen before logging out and clears the audio source so later tests see none.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.blockAfter;
import static com.telverel.sphone2tv.TestSupport.choose;
import static com.telverel.sphone2tv.TestSupport.idleFor;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.loginThroughTypedIp;
import static com.telverel.sphone2tv.TestSupport.resetOrientation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telverel.stubs.ReceiverStub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Screen's audio mirror (the phone's sound as PCM to the receiver stand-in's port 1688) and the
 * receiver's remote control (its events to the input device stand-in, which logs them).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAudioTest {
	/**
	 * The log path comes from INPUTUTIL_LOG, or /tmp/inpututil.log when that is unset.
	 */
	private static final Path INPUT_LOG = Paths.get(System.getenv().getOrDefault("INPUTUTIL_LOG", "/tmp/inpututil.log"));
	private ReceiverStub box;
	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		Global.wpsClient = null;
		resetOrientation();  // no reading yet
		loginThroughTypedIp();
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			controller.pause().stop().destroy();
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			ShadowAudioRecord.clearSource();
			box.stop();
		}
	}

	@Test
	public void audioMirrorStreamsWhileMirroringUntilDisableOrStop() throws Exception {
		// the recorder gives the bytes 0, 1, 2, ... in real time (48 kHz, 2 channels, 16 bits)
		int[] next = { 0 };   // (the provider is asked for a source on each read)
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				for (int i = 0; i < len; i++)
					b[off + i] = (byte) next[0]++;
				try {
					// At 48000 frames of 4 bytes, 192000 bytes make one second, so each read
					// sleeps as long as its audio lasts; 19200 bytes sleep 100 ms.
					Thread.sleep(len * 1000L / 192000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return len;
			}
		});
		choose(screen, Screen.GROUP_SUBMENU_AUDIO_MIRROR, Screen.ID_MENU_AM_ENABLE);
		// 300 ms of looper time would let a sender connect if enabling alone started one.
		idleFor(300);
		assertEquals(0, box.audioConnections());     // nothing mirrored yet

		screen.findViewById(R.id.ImageButtonPlay).performClick();
		// Waits for the first image block, which means mirroring is running.
		blockAfter(box, 0);
		assertTrue(idleUntil(() -> box.audioBytes() >= 40000));
		byte[] pcm = box.audioHead();
		// The head of the stream must be 0, 1, 2 and so on, wrapping at 256 as a byte, so nothing
		// was dropped or reordered at the start.
		for (int i = 0; i < pcm.length; i++)
			assertEquals("byte " + i, (byte) i, pcm[i]);

		choose(screen, Screen.GROUP_SUBMENU_AUDIO_MIRROR, Screen.ID_MENU_AM_DISABLE);
		assertTrue(idleUntil(() -> !box.isAudioConnected()));
		int n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_QUALITY, Screen.ID_MENU_Q_LOW);   // a restart keeps it off
		// The new block shows the restart has finished before the byte count is taken.
		blockAfter(box, n);
		long bytes = box.audioBytes();
		idleFor(500);
		assertEquals(bytes, box.audioBytes());
		// Still one connection in total, so the restart opened no new audio connection.
		assertEquals(1, box.audioConnections());

		choose(screen, Screen.GROUP_SUBMENU_AUDIO_MIRROR, Screen.ID_MENU_AM_ENABLE);
		// Enabling again while playing reconnects, making a second connection, and the byte count
		// grows.
		assertTrue(idleUntil(() -> box.audioConnections() == 2 && box.audioBytes() > bytes));
		screen.findViewById(R.id.ImageButtonStop).performClick();
		assertTrue(idleUntil(() -> !box.isAudioConnected()));
		assertFalse(screen.m_AudioSender.IsAudioSending());
	}

	@Test
	public void theReceiversEventsReachTheInputDeviceUntilDisable() throws Exception {
		// Empties the log so that only this test's lines are read.
		Files.write(INPUT_LOG, new byte[0]);
		choose(screen, Screen.GROUP_SUBMENU_REMOTE_CONTROL, Screen.ID_MENU_RC_ENABLE);
		screen.findViewById(R.id.ImageButtonPlay).performClick();
		blockAfter(box, 0);
		int n = box.imageBlocks();
		// After the 90-degree choice, the log must hold scrinfo 90 before the init line, as
		// asserted below.
		choose(screen, Screen.GROUP_SUBMENU_ROTATE_DEGREE, Screen.ID_MENU_ITEM_90);
		blockAfter(box, n);

		box.sendTouch(1, 640, 360, 1);
		box.sendTouch(1, 700, 400, 0);
		// a key (an input_event in the phone's byte order: time, EV_KEY, KEY_ENTER, down) and a mouse move
		box.sendCommand(0xF1, ByteBuffer.allocate(19).order(ByteOrder.nativeOrder()).putLong(0)
				.putShort((short) 1).putShort((short) 28).putInt(1).array());
		// The line the log must show for this command is "ptr 5 -3 1".
		box.sendCommand(0xF2, new byte[] { 1, 5, -3, 0, 0, 0, 0 });
		assertTrue(idleUntil(() -> input().contains("ptr 5 -3 1")));
		List<String> in = input();
		int init = in.indexOf("init");
		assertTrue(in.toString(), in.indexOf("scrinfo 90") >= 0 && init > in.indexOf("scrinfo 90"));
		// After init, with scrinfo lines dropped, the log must hold exactly the two touches, the
		// key and the pointer move, in sending order. sendTouch(1, 640, 360, 1) shows as "mt 1 1
		// 640 360", with its last argument moved to the front.
		assertEquals(List.of("mt 1 1 640 360", "mt 0 1 700 400", "key 28 1", "ptr 5 -3 1"),
				in.stream().skip(init + 1).filter(l -> !l.startsWith("scrinfo")).toList());

		choose(screen, Screen.GROUP_SUBMENU_REMOTE_CONTROL, Screen.ID_MENU_RC_DISABLE);
		// Disabling writes cleanup to the log at once.
		assertTrue(input().contains("cleanup"));
		box.sendTouch(2, 10, 20, 1);
		idleFor(500);
		List<String> after = input();
		// Ignoring scrinfo lines, cleanup must still be the last line, so the touch sent after
		// disabling was not passed on.
		assertEquals(after.toString(), "cleanup", after.stream().filter(l -> !l.startsWith("scrinfo")).reduce((a, b) -> b).get());
	}

	private static List<String> input() {
		try {
			return Files.readAllLines(INPUT_LOG);
		} catch (java.io.IOException e) {
			// A log that can't be read fails the test as an assertion.
			throw new AssertionError(e);
		}
	}
}
