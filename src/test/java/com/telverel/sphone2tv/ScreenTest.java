/*
 * Tests Screen mirroring the 480x800 framebuffer to a ReceiverStub. setUp writes four coloured
 * quarters into /dev/graphics/fb0 with write and logs in. Each test builds Screen with openScreen,
 * starts playing, and uses blockAfter to wait for the next image block the box gets, then decodes
 * it to check colours, size, position or format. Menu choices made with choose change rotation,
 * quality, codec and resolution, and each is checked through the block that follows. tearDown
 * destroys Screen before logging out and stopping the box.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.assertColour;
import static com.telverel.sphone2tv.TestSupport.blockAfter;
import static com.telverel.sphone2tv.TestSupport.choose;
import static com.telverel.sphone2tv.TestSupport.idleFor;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.jpeg;
import static com.telverel.sphone2tv.TestSupport.loginThroughTypedIp;
import static com.telverel.sphone2tv.TestSupport.resetOrientation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.telverel.stubs.ReceiverStub;
import com.telverel.util.FbJni;
import com.telverel.wps.WPSClient;

import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Screen mirroring the phone's framebuffer (/dev/graphics/fb0, 480x800 BGRA) to the receiver
 * stand-in, and its settings menu. The licence reminder Screen shows is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static final int W = 480, H = 800;
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, BLACK = 0;
	private ReceiverStub box;
	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		Global.wpsClient = null;
		resetOrientation();  // no reading yet
		// The quarters are red top left, green top right, blue bottom left and white bottom right,
		// each 240x400.
		write((x, y) -> y < H / 2 ? (x < W / 2 ? RED : GREEN) : (x < W / 2 ? BLUE : WHITE));
		loginThroughTypedIp();
		assertNotNull(Global.wpsClient);
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (controller != null)
				controller.pause().stop().destroy();
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			box.stop();
		}
	}

	private void openScreen() {
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
	}

	/** Writes the picture colour(x, y) (0xRRGGBB) into the framebuffer. */
	private static void write(IntBinaryOperator colour) throws Exception {
		byte[] px = new byte[W * H * 4];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				// Each pixel takes 4 bytes, row by row; for example, (10, 2) starts at (2*480 +
				// 10)*4 = 3880.
				int c = colour.applyAsInt(x, y), o = (y * W + x) * 4;
				// Stores blue, green, red, then opaque alpha. Each byte cast keeps the low 8 bits
				// of its shift.
				px[o] = (byte) c;
				px[o + 1] = (byte) (c >> 8);
				px[o + 2] = (byte) (c >> 16);
				px[o + 3] = (byte) 0xFF;
			}
		// The whole frame overwrites the file's first W*H*4 bytes in one write.
		try (RandomAccessFile f = new RandomAccessFile("/dev/graphics/fb0", "rw")) {
			f.write(px);
		}
	}

	private void play() throws Exception {
		screen.findViewById(R.id.ImageButtonPlay).performClick();
	}

	/** The quarters turned clockwise: blue top left, red top right, white bottom left, green bottom right. */
	private static void assertTurnedClockwise(ReceiverStub.ImageBlock b) throws Exception {
		BufferedImage img = jpeg(b);
		// Turned a quarter, the 480x800 picture becomes 800x480.
		assertEquals(H, img.getWidth());
		assertEquals(W, img.getHeight());
		// Clockwise, point (200, 120) maps back to source (120, 799 - 200) = (120, 599), which is
		// in the blue bottom-left quarter.
		assertColour(BLUE, img, 200, 120);
		assertColour(RED, img, 600, 120);
		assertColour(WHITE, img, 200, 360);
		assertColour(GREEN, img, 600, 360);
	}

	@Test
	public void playMirrorsTheFramebufferAndAChangeSendsItsRectangleOnly() throws Exception {
		openScreen();
		play();
		// The first block after 0 is the full frame.
		ReceiverStub.ImageBlock first = blockAfter(box, 0);
		BufferedImage img = jpeg(first);
		assertEquals(W, img.getWidth());
		assertEquals(H, img.getHeight());
		assertColour(RED, img, 120, 200);
		assertColour(GREEN, img, 360, 200);
		assertColour(BLUE, img, 120, 600);
		assertColour(WHITE, img, 360, 600);
		// Playing puts the client in STATUS_PLAY_IMAGE and disables the Play button.
		assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, Global.wpsClient.GetStatus());
		assertFalse(screen.findViewById(R.id.ImageButtonPlay).isEnabled());

		// a black 40x40 square in the white quarter
		int n = box.imageBlocks();
		write((x, y) -> x >= 300 && x < 340 && y >= 500 && y < 540 ? BLACK
				: y < H / 2 ? (x < W / 2 ? RED : GREEN) : (x < W / 2 ? BLUE : WHITE));
		ReceiverStub.ImageBlock change = blockAfter(box, n);
		idleFor(500);
		assertEquals(n + 1, box.imageBlocks());
		// Block coordinates are on the receiver's display, so they are made relative to the first
		// block's origin before comparing with the square's 300..339 by 500..539.
		int left = change.left - first.left, top = change.top - first.top;
		assertTrue(left <= 300 && top <= 500 && change.right - first.left >= 339 && change.bottom - first.top >= 539);
		// The rectangle must cover the square but stay under a sixteenth of the screen, 480*800/16
		// = 24000 pixels, so the full frame was not resent.
		assertTrue((change.right - change.left + 1) * (change.bottom - change.top + 1) < W * H / 16);
		img = jpeg(change);
		// The square's centre is (320, 520) in block coordinates. The block's corner is still
		// white, so the block starts outside the square.
		assertColour(BLACK, img, 320 - left, 520 - top);
		assertColour(WHITE, img, 0, 0);
	}

	/**
	 * Changes in one frame whose dirty rectangles overlap (B reaches into A grown by C) all arrive:
	 * cutting B out of A leaves two pieces of A, and both are sent.
	 */
	@Test
	public void aChangeInSeveralPartsArrivesWhole() throws Exception {
		openScreen();
		play();
		ReceiverStub.ImageBlock first = blockAfter(box, 0);
		int n = box.imageBlocks();
		// Three black shapes: a 10x10 corner, the band 300..400 by 0..60, and the strip 0..350 by
		// 130..139.
		write((x, y) -> x < 10 && y < 10 || x >= 300 && x <= 400 && y <= 60 || x <= 350 && y >= 130 && y < 140 ? BLACK
				: y < H / 2 ? (x < W / 2 ? RED : GREEN) : (x < W / 2 ? BLUE : WHITE));
		blockAfter(box, n);
		idleFor(500);
		List<ReceiverStub.ImageBlock> blocks = box.lastImageBlocks();
		// Keeps only the blocks sent after n.
		blocks = blocks.subList(blocks.size() - (box.imageBlocks() - n), blocks.size());
		for (int[] p : new int[][] { { 5, 5 }, { 350, 30 }, { 175, 135 } }) {
			boolean bFound = false;
			for (ReceiverStub.ImageBlock b : blocks) {
				// Translates the framebuffer point into this block's coordinates through the first
				// block's origin.
				int x = p[0] + first.left - b.left, y = p[1] + first.top - b.top;
				if (x >= 0 && y >= 0 && x <= b.right - b.left && y <= b.bottom - b.top) {
					assertColour(BLACK, jpeg(b), x, y);
					bFound = true;
				}
			}
			// Every probe point must show black in at least one block.
			assertTrue("no block shows " + p[0] + "," + p[1], bFound);
		}
	}

	@Test
	public void stopEndsTheFrames() throws Exception {
		openScreen();
		play();
		blockAfter(box, 0);
		screen.findViewById(R.id.ImageButtonStop).performClick();
		assertTrue(idleUntil(() -> screen.findViewById(R.id.ImageButtonPlay).isEnabled()));
		assertTrue(box.receivedCommands().contains(0x88));   // STOP_PLAY_IMAGE
		assertEquals(WPSClient.STATUS.STATUS_STOP, Global.wpsClient.GetStatus());

		int n = box.imageBlocks();
		write((x, y) -> GREEN);
		idleFor(1500);
		// With mirroring stopped, changing the whole screen to green sends nothing within 1.5 s.
		assertEquals(n, box.imageBlocks());
	}

	@Test
	public void split2SendsWithSplitByte2() throws Exception {
		openScreen();
		screen.findViewById(R.id.ImageButtonPlay2).performClick();
		ReceiverStub.ImageBlock b = blockAfter(box, 0);
		assertEquals(2, b.split);
		// the top right quarter of the receiver's display
		assertTrue(b.left >= box.dispWidth / 2 && b.right < box.dispWidth && b.bottom < box.dispHeight / 2);
		// Play2 is disabled while its session runs.
		assertFalse(screen.findViewById(R.id.ImageButtonPlay2).isEnabled());
	}

	/** A picture LZO can't shrink (its stream a little longer than the pixels) still arrives. */
	@Test
	public void split2SendsAPictureLzoCannotShrink() throws Exception {
		write((x, y) -> (x * 7919 + y * 104729) * 0x9E3779B1 >>> 8);
		openScreen();
		screen.findViewById(R.id.ImageButtonPlay2).performClick();
		ReceiverStub.ImageBlock b = blockAfter(box, 0);
		assertEquals(ReceiverStub.FMT_LZO, b.format);
		// size greater than rawLength means the compressed stream is longer than the raw pixels,
		// and the block was still sent.
		assertTrue(b.size() > b.rawLength);
	}

	@Test
	public void manual90DegreeRotationSendsThePictureTurned() throws Exception {
		openScreen();
		play();
		blockAfter(box, 0);
		int n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_ROTATE_DEGREE, Screen.ID_MENU_ITEM_90);
		ReceiverStub.ImageBlock b = blockAfter(box, n);
		assertTurnedClockwise(b);
	}

	@Test
	public void lowQualitySendsASmallerJpegThanHigh() throws Exception {
		// A varied pattern, unlike the flat quarters, so the quality setting changes the JPEG
		// size.
		write((x, y) -> ((x * 7 + y * 3) & 0xFF) << 16 | ((x ^ y) & 0xFF) << 8 | ((x * x + y * y) >> 6) & 0xFF);
		openScreen();
		play();
		blockAfter(box, 0);
		int n = box.imageBlocks();
		// Each choice is followed by a new full-width block, checked below, encoded at that
		// quality.
		choose(screen, Screen.GROUP_SUBMENU_QUALITY, Screen.ID_MENU_Q_HIGH);
		ReceiverStub.ImageBlock high = blockAfter(box, n);
		n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_QUALITY, Screen.ID_MENU_Q_LOW);
		ReceiverStub.ImageBlock low = blockAfter(box, n);
		assertEquals(W, jpeg(high).getWidth());
		assertEquals(W, jpeg(low).getWidth());
		// Low must be under three quarters of high; if high is 100000 bytes, low must be under
		// 75000.
		assertTrue(low.size() < high.size() * 3 / 4);
	}

	@Test
	public void fastCodecSendsH264AndStandardGoesBackToJpeg() throws Exception {
		openScreen();
		play();
		blockAfter(box, 0);
		int n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_IMAGE_CODEC, Screen.ID_MENU_CODEC_FAST);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The fast codec shows a warning first, and pressing its positive button goes ahead.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReceiverStub.ImageBlock h264 = blockAfter(box, n);
		assertEquals(ReceiverStub.FMT_H264, h264.format);
		assertEquals(0x67, h264.data[4]);   // an access unit starting with its SPS

		n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_IMAGE_CODEC, Screen.ID_MENU_CODEC_STANDARD);
		BufferedImage img = jpeg(blockAfter(box, n));
		assertEquals(W, img.getWidth());
		assertColour(RED, img, 120, 200);
	}

	@Test
	public void aCaptureErrorStopsTheSession() throws Exception {
		openScreen();
		play();
		blockAfter(box, 0);
		int n = box.imageBlocks();
		choose(screen, Screen.GROUP_SUBMENU_IMAGE_CODEC, Screen.ID_MENU_CODEC_FAST);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ReceiverStub.FMT_H264, blockAfter(box, n).format);
		// Counts the stop requests so far, so that a new one can be told apart from earlier ones.
		int nStops = (int) box.receivedCommands().stream().filter(c -> c == 0x88).count();

		FbJni.closeKitkatCap();   // the H.264 capture fails
		assertTrue(idleUntil(() -> Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_STOP));
		assertTrue(idleUntil(() -> box.receivedCommands().stream().filter(c -> c == 0x88).count() > nStops));
	}

	@Test
	public void lowMaximumResolutionOnTheSfServerSendsASmallerFrame() throws Exception {
		// Changes FbJni's static server type. The finally block restores it and the maximum
		// resolution so later tests see the defaults.
		FbJni.setFbServerType(FbJni.FB_SERVER_SF);
		try {
			openScreen();
			play();
			assertEquals(H, jpeg(blockAfter(box, 0)).getHeight());
			int n = box.imageBlocks();
			choose(screen, Screen.GROUP_SUBMENU_RESOLUTION, Screen.ID_MENU_RES_LOW);
			ReceiverStub.ImageBlock b = blockAfter(box, n);
			BufferedImage img = jpeg(b);
			// Low resolution brings the height down from 800 to 480, a factor of 0.6, so the 480
			// width becomes 288.
			assertEquals(480, img.getHeight());
			assertEquals(288, img.getWidth());
			// (72, 120) is (120, 200) scaled by 0.6, in red; (216, 360) is (360, 600) scaled, in
			// white.
			assertColour(RED, img, 72, 120);
			assertColour(WHITE, img, 216, 360);
		} finally {
			FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
			FbJni.setFbMaxResolution(0, 0);
		}
	}

	@Test
	public void benchmarkShowsTheSessionsDurationAndFps() throws Exception {
		openScreen();
		long start = System.currentTimeMillis();
		play();
		blockAfter(box, 0);
		for (int i = 0; i < 3; i++) {
			int k = i;
			int n = box.imageBlocks();
			// Each round makes the black bar 40 pixels wider, so every write is a change and
			// produces a block.
			write((x, y) -> x < 40 * (k + 1) && y < 40 ? BLACK : WHITE);
			blockAfter(box, n);
		}
		screen.findViewById(R.id.ImageButtonStop).performClick();
		assertTrue(idleUntil(() -> screen.findViewById(R.id.ImageButtonPlay).isEnabled()));
		long played = System.currentTimeMillis() - start;

		choose(screen, Screen.GROUP_BENCHMARK, Screen.ID_MENU_ITEM_BENCHMARK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(dialog).getMessage());
		com.telverel.wps.Global.Benchmark bm = com.telverel.wps.Global.screenBenchmark;
		long s = bm.getDuration() / 1000;
		// The recorded duration can't be longer than the wall time measured around the session.
		assertTrue(bm.getDuration() > 0 && bm.getDuration() <= played);
		assertTrue(bm.getAvg() > 0);
		// Duration is shown as minutes:seconds without zero padding, so 65 s shows as 1:5,
		// followed by the average FPS.
		assertTrue(msg.startsWith("Duration = " + s / 60 + ":" + s % 60 + "\nAverage FPS = " + bm.getAvg()));
	}

	@Test
	public void aTurnReportedByTheSensorRestartsAtTheNewAngle() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		openScreen();
		assertTrue(OrientationManager.isListening());
		// Gravity of 9.8 on the y axis is the upright reading, so the first frame stays 480 wide.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 9.8f, 0 }).setTimestamp(1).build());
		play();
		BufferedImage img = jpeg(blockAfter(box, 0));
		assertEquals(W, img.getWidth());

		int n = box.imageBlocks();
		// Gravity on the negative x axis makes the next block the picture turned clockwise, with
		// OrientationManager reporting 90 degrees.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { -9.8f, 0, 0 }).setTimestamp(2).build());
		assertTurnedClockwise(blockAfter(box, n));
		assertTrue(OrientationManager.isListening());
		assertEquals(90, OrientationManager.getCurrentDegree());
	}
}
