/*
 * Calls WPSClient directly against a ReceiverStub. Each test starts a fresh stub and a client
 * logged in through the stub's DevAnnounce, and tearDown logs out, stops the stub and resets
 * static settings. Calls that can block run on one worker thread while the test thread keeps the
 * main looper running. Pictures are read back as the JPEG blocks the stub received and sampled
 * with a tolerance per colour channel.
 */
package com.telverel.wps;

import static com.telverel.sphone2tv.TestSupport.assertColour;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.jpeg;
import static com.telverel.sphone2tv.TestSupport.loginDirectly;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import com.telverel.stubs.ReceiverStub;
import com.telverel.util.FbJni;
import com.telverel.util.VirtualFBImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WPSClient's public calls that no screen of the app makes, each against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WPSClientCallsTest {
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, BLACK = 0;
	private ReceiverStub box;
	private WPSClient client;
	/**
	 * One thread, so calls made through offMain run one after another; shutdownNow in tearDown
	 * interrupts any call still running.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		client = new WPSClient();
		loginDirectly(client, new DevAnnounceType(), "");
	}

	@After
	public void tearDown() throws Exception {
		try {
			client.Logout();
		} finally {
			worker.shutdownNow();
			box.stop();
			FbJni.setFbServerType(FbJni.FB_SERVER_FB0);     // the native server type outlives the test
			// Global's flags are static and live as long as the JVM, so they are set to these
			// values after every test.
			Global.bEnableScanDirtyRect = true;
			Global.bGetFrameDirectly = false;
		}
	}

	/** Runs call on a worker thread (as the app's screens do) while the main looper runs; its result. */
	private <T> T offMain(Callable<T> call) throws Exception {
		Future<T> f = worker.submit(call);
		// Polling isDone while idling lets a call that waits on work posted to the main looper
		// finish; after 20 s the assertion fails instead of hanging.
		assertTrue(idleUntil(f::isDone));
		// get rethrows the call's exception wrapped in ExecutionException, which one test checks
		// for.
		return f.get();
	}

	private BufferedImage picture(int n) throws Exception {
		// n is the block count seen before the action, so only a block sent after it is accepted.
		assertTrue("no image block after " + n, idleUntil(() -> box.imageBlocks() > n));
		return jpeg(box.lastImageBlock());
	}

	/**
	 * px filled as 320x240 at 32 bpp, bytes B, G, R, A: the left half blue, the right half white (colours
	 * whose first byte is 0xFF too: the host's stand-in for Android's bitmaps takes that byte for alpha).
	 */
	private static ByteBuffer blueAndWhite(ByteBuffer px) {
		// 320*240 = 76,800 big-endian ints: 0xFF0000FF writes the bytes FF 00 00 FF, blue in B, G,
		// R, A order, for columns 0 to 159, and the rest get FFFFFFFF; the position is left at the
		// buffer's end.
		for (int i = 0; i < 320 * 240; i++)
			px.putInt(i % 320 < 160 ? 0xFF0000FF : 0xFFFFFFFF);
		return px;
	}

	@Test
	public void aPixelBufferIsShownFittedAndRefreshAndHideReachTheBox() throws Exception {
		int w = 320, h = 240;
		ByteBuffer px = blueAndWhite(ByteBuffer.allocate(w * h * 4));
		offMain(() -> client.PlayImageBuffer(px, w, h, 32, (byte) 0x80));

		// fitted into the box's 1280x720 keeping its shape: 960x720 in the middle
		BufferedImage img = picture(0);
		// The 4:3 source scales by 3 to 960x720 and spans x 160 to 1119: blue from 160 to 639,
		// white from 640. x 100 and x 1200 fall in the black bars.
		assertEquals(1280, img.getWidth());
		assertEquals(720, img.getHeight());
		assertColour(BLUE, img, 400, 360);
		assertColour(WHITE, img, 900, 360);
		assertColour(BLACK, img, 100, 360);
		assertColour(BLACK, img, 1200, 360);

		int n = box.imageBlocks();
		offMain(() -> client.RefreshScreenImage());
		assertColour(BLUE, picture(n), 400, 360);
		assertEquals(n + 1, box.imageBlocks());

		client.HideScreen();
		// The hide request carries just the flag byte that was given when the buffer was played.
		assertArrayEquals(new byte[] { (byte) 0x80 }, box.lastPayload(ReceiverStub.HIDE_SCREEN));
	}

	@Test
	public void aDirectPixelBufferIsShownFittedToo() throws Exception {
		offMain(() -> client.PlayImageBuffer(blueAndWhite(ByteBuffer.allocateDirect(320 * 240 * 4)), 320, 240, 32, (byte) 0x80));
		BufferedImage img = picture(0);
		assertColour(BLUE, img, 400, 360);
		assertColour(WHITE, img, 900, 360);
	}

	@Test
	public void aCaptureViewNotYetLaidOutIsACaptureError() throws Exception {
		client.SetWindowCapture(new View(RuntimeEnvironment.getApplication()), false);
		ExecutionException e = assertThrows(ExecutionException.class, () -> offMain(() -> client.StartPlayImage((byte) 0x80)));
		// The WPSException thrown on the worker arrives as the cause of the ExecutionException
		// from offMain.
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof WPSException);
	}

	@Test
	public void startPlayImageWithAViewMirrorsThatView() throws Exception {
		// one colour (the host's canvas stand-in fills, it doesn't place)
		View view = new View(RuntimeEnvironment.getApplication());
		view.setBackgroundColor(Color.RED);
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 240);

		offMain(() -> client.StartPlayImage(view, VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888, 1.0f, (byte) 0x80));
		BufferedImage img = picture(0);
		// Unlike a pixel buffer, a view at scale 1.0 is sent at its own 320x240, not fitted to the
		// box's screen.
		assertEquals(320, img.getWidth());
		assertEquals(240, img.getHeight());
		assertColour(RED, img, 160, 120);

		// a change of the view reaches the box
		int n = box.imageBlocks();
		// No further call is made, so the capture started above must pick up the new colour by
		// itself for a later block to show green.
		view.setBackgroundColor(Color.GREEN);
		assertColour(GREEN, picture(n), 0, 0);

		offMain(() -> client.StopPlayImage());
		assertTrue(box.receivedCommands().contains(CmdClient.STOP_PLAY_IMAGE_REQ));
	}

	@Test
	public void atScalerQuality2TheViewIsSentAtHalfSize() throws Exception {
		client.SetHardScalerQuality(2);       // the box's frame buffer at half its 1280x720: 640x352, 16-aligned
		View view = new View(RuntimeEnvironment.getApplication());
		view.setBackgroundColor(Color.RED);
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 240);

		offMain(() -> client.StartPlayImage(view, VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888, 1.0f, (byte) 0x80));
		assertEquals(160, picture(0).getWidth());
	}

	@Test
	public void valuesMessagesAndDeviceQueriesGetTheBoxAnswers() throws Exception {
		ByteBuffer value = ByteBuffer.allocate(32);
		client.GetValue("Brightness", value, 5);
		assertArrayEquals(new byte[32], value.array());      // never set

		byte[] set = Arrays.copyOf("80".getBytes(StandardCharsets.US_ASCII), 32);
		// A copy is passed so set keeps its contents for the comparison; ChangeValue returns 1
		// here.
		assertEquals(1, client.ChangeValue("Brightness", ByteBuffer.wrap(set.clone()), 5));
		client.GetValue("Brightness", value, 5);
		assertArrayEquals(set, value.array());

		ByteBuffer reply = ByteBuffer.allocate(64);
		client.ForwardMessage(7, ByteBuffer.wrap("hello box".getBytes(StandardCharsets.US_ASCII)), reply);
		// The first four payload bytes hold the message id, read big-endian, ByteBuffer's default
		// order.
		assertEquals(7, ByteBuffer.wrap(box.lastPayload(ReceiverStub.FORWARD)).getInt(0));
		assertEquals("hello box", new String(reply.array(), 0, 9, StandardCharsets.US_ASCII));
		ByteBuffer hi = ByteBuffer.allocate(64).put("hi".getBytes(StandardCharsets.US_ASCII));
		hi.flip();                                           // its array is longer than the message
		client.ForwardMessage(8, hi, reply);
		// reply is reused from the first call, so only the first two bytes are compared.
		assertEquals("hi", new String(reply.array(), 0, 2, StandardCharsets.US_ASCII));

		// deviceStatus and senderCount are set on the stub directly and must come back unchanged
		// through the client.
		box.deviceStatus = new byte[] { 3, 9 };
		byte[] status = new byte[2];
		client.GetDeviceStatus(status);
		assertArrayEquals(new byte[] { 3, 9 }, status);

		box.senderCount = 4;
		assertEquals(4, client.GetSenderCount());
	}

	@Test
	public void aForwardedMessageFromTheBoxGetsTheReplyBody() throws Exception {
		// The client logged in by setUp is replaced by one that overrides OnForwardMessage;
		// tearDown logs out the new one.
		client.Logout();
		client = new WPSClient() {
			@Override
			public void OnForwardMessage(int id, int size, byte[] msg, ByteBuffer reply) {
				// After the put, flip makes the echoed bytes the reply's content from position 0.
				reply.put(msg).flip();                      // echoes the message
			}
		};
		loginDirectly(client, new DevAnnounceType(), "");
		byte[] body = "ping".getBytes(StandardCharsets.US_ASCII);
		// 36 bytes: id 7 and size 4 as big-endian ints, zeros up to byte 32, then the four body
		// bytes.
		box.sendCommand(ReceiverStub.FORWARD, ByteBuffer.allocate(36).putInt(7).putInt(4).position(32).put(body).array());
		// Waits up to 5 s for the client's FORWARD_ACK; the expected 20-byte payload below leaves
		// the 12 token bytes zero.
		assertTrue(box.waitForCommand(CmdClient.FORWARD_ACK, 5000));
		// SIZE, TOKEN[12], BODY
		assertArrayEquals(ByteBuffer.allocate(20).putInt(4).position(16).put(body).array(), box.lastPayload(CmdClient.FORWARD_ACK));
	}

	@Test
	public void aForwardReplyLongerThanTheBufferFailsAsADisconnect() throws Exception {
		try {
			// The stub echoes forwarded messages, as the earlier test shows, so a 24-byte reply
			// meets a 16-byte buffer.
			client.ForwardMessage(7, ByteBuffer.wrap("a message of 24 letters.".getBytes(StandardCharsets.US_ASCII)), ByteBuffer.allocate(16));
			fail("a reply that did not fit was taken");
		} catch (WPSException e) {
			assertEquals(-6528002, e.getErrorCode());
		}
		assertFalse(client.m_CmdClient.m_NetMutex.isLocked());    // else every later send waits for ever
	}

	@Test
	public void aStopFromTheBoxWhilePrebufferingEndsTheWait() throws Exception {
		CmdClient cmd = client.m_CmdClient;
		cmd.InitPreBufThread(200, true);                   // as PlayVideo does with the sound muted
		// The stop's payload is 263 zero bytes, and the prebuffer thread must end within 5 s of
		// it.
		box.sendCommand(ReceiverStub.STOP_VIDEO, new byte[3 + 256 + 4]);
		cmd.m_PreBufThreadPtr.join(5000);
		boolean ended = !cmd.m_PreBufThreadPtr.isAlive();
		if (!ended) {                                      // frees the stuck dispatcher, else Logout waits for it
			cmd.m_pDispatcherThread.interrupt();
			cmd.m_PreBufThreadPtr.join(5000);
		}
		// Asserted only after the cleanup above, so a failure still leaves Logout able to finish.
		assertTrue(ended);
		assertFalse(client.IsFuncPending());
	}

	@Test
	public void aFileWithoutExtensionIsStreamed() throws Exception {
		File clip = Files.createTempFile("clip", "").toFile();
		Files.write(clip.toPath(), new byte[1000]);
		try {
			client.PlayVideoFile(clip.getPath(), false, false);
			assertTrue(box.waitForMediaFetches(0, 10000));
			// mediaError() is the failure message; the stub must have received all 1000 zero
			// bytes.
			assertArrayEquals(box.mediaError(), new byte[1000], box.mediaBytes());
		} finally {
			clip.delete();
		}
	}

	@Test
	public void theFileServerStopsAtTheShutdownThatMatchesItsLastInitialize() throws Exception {
		VideoFileStream vfs = new VideoFileStream();
		// Two Initialize calls on the fixed port 8091 are matched by two Shutdown calls, and after
		// the second the HTTP server thread must end within 5 s.
		vfs.Initialize((short) 8091, false);
		assertTrue(idleUntil(vfs.pws.pws::PWSInitFinished));     // serving
		vfs.Initialize((short) 8091, false);
		vfs.Shutdown();
		vfs.Shutdown();
		vfs.pws.m_pHttpServerThread.join(5000);
		assertFalse(vfs.pws.m_pHttpServerThread.isAlive());
	}

	@Test
	public void volumeProgressDurationAndSeekWhileAVideoPlays() throws Exception {
		File clip = Files.createTempFile("clip", ".mp4").toFile();
		Files.write(clip.toPath(), new byte[100_000]);
		try {
			// outside a stream the volume can be read but not set
			assertEquals(50, client.GetVolLevel());
			assertEquals(0, client.GetMediaProgress());
			client.SetVolLevel(20);
			assertTrue(!box.receivedCommands().contains(ReceiverStub.SET_VIDEO_VOL));

			client.PlayVideoFile(clip.getPath(), false, false);
			assertTrue(box.waitForMediaFetches(0, 10000));
			assertTrue(idleUntil(() -> !client.IsFuncPending()));   // the box's prebuffering done
			assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, client.GetStatus());

			client.SetVolLevel(70);
			assertEquals(70, client.GetVolLevel());
			client.SetVolLevel(500);                          // clamped to the box's maximum
			assertEquals(100, client.GetVolLevel());
			assertEquals(0, client.MuteUnmuteVolume());       // muted
			assertArrayEquals(new byte[] { -1 }, box.lastPayload(ReceiverStub.SET_VIDEO_VOL));
			// While muted the mute state reads 0, and the second MuteUnmuteVolume returns 1.
			assertEquals(0, client.GetMuteState());
			assertEquals(1, client.MuteUnmuteVolume());

			box.videoPos = 12_000;
			box.videoDuration = 95_000;
			// Progress and duration come from the stub's videoPos and videoDuration, read when
			// asked.
			assertEquals(12_000, client.GetMediaProgress());
			assertEquals(95_000, client.GetMediaDuration());

			client.SeekVideoFile(30_000);
			byte[] seek = box.lastPayload(ReceiverStub.SEEK_VIDEO);
			assertNotNull(seek);
			// The seek position is little-endian at bytes 1 to 4, unlike the big-endian forward
			// id; bytes 11 onward hold the stub's media URL as ASCII.
			assertEquals(30_000, ByteBuffer.wrap(seek, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
			assertEquals(box.mediaUrl(), new String(seek, 11, seek.length - 11, StandardCharsets.US_ASCII));
			// Once the seek settles, progress again follows whatever the stub reports.
			assertTrue(idleUntil(() -> !client.IsFuncPending()));
			box.videoPos = 31_000;
			assertEquals(31_000, client.GetMediaProgress());

			client.StopVideoFile();
			assertEquals(0, client.GetMediaDuration());
		} finally {
			clip.delete();
		}
	}
}
