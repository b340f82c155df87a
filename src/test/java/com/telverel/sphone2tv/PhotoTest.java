/*
 * Tests the Photo activity and FileBrowser against a ReceiverStub. setUp logs a WPSClientAdapter
 * in directly, sets a loopback device address and starts Photo. Tests write JPEGs under
 * /sdcard/DCIM/PhotoTest and choose them either through a real FileBrowser or by handing Photo a
 * result intent with openPhoto. Each send runs on Photo's m_dispThread, so waitForPicture waits
 * for that thread to end and for a new block, then decodes the box's last block for colour checks.
 * Each FileBrowser built by browse is kept in browsers so tearDown can destroy it.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.assertColour;
import static com.telverel.sphone2tv.TestSupport.click;
import static com.telverel.sphone2tv.TestSupport.deleteTree;
import static com.telverel.sphone2tv.TestSupport.idle;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.jpeg;
import static com.telverel.sphone2tv.TestSupport.loginDirectly;
import static com.telverel.sphone2tv.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStub;
import com.telverel.wps.CmdClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Photo against the receiver stand-in: Open through FileBrowser shows the photo on the box's
 * 1280x720 display; Next/Prev, Rotate, the slide show, a broken file and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * BLACK is the letterbox colour and the others fill the test photos. nearest snaps decoded
	 * pixels to one of these four.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, BLACK = 0;
	private static final File DIR = new File("/sdcard/DCIM/PhotoTest");

	private ReceiverStub box;
	private Photo photo;
	/**
	 * tearDown destroys each controller in this list.
	 */
	private final List<ActivityController<FileBrowser>> browsers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		deleteTree(DIR);
		assertTrue(DIR.mkdirs());
		box = new ReceiverStub().start();
		Global.wpsClient = new WPSClientAdapter();
		loginDirectly(Global.wpsClient, WPSClientAdapter.DevAnnounce, Build.MODEL);
		// After login, the device address is set to loopback, so what Photo sends goes to this
		// machine.
		Global.wpsClient.deviceIP = InetAddress.getByName("127.0.0.1");
		photo = Robolectric.buildActivity(Photo.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			// Logout is skipped when wpsClient is already null. If Logout or a destroy throws, the
			// finally block still stops box and removes the folder.
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
			for (ActivityController<FileBrowser> c : browsers)
				c.destroy();             // ends the thumbnail loader
		} finally {
			Global.wpsClient = null;
			if (box != null)
				box.stop();
			deleteTree(DIR);
		}
	}

	// ---- the job and its rules ----

	@Test
	public void openingAJpegThroughTheBrowserShowsItScaledOnTheReceiverAndBackStopsIt() throws Exception {
		File trip = new File(DIR, "Trip");
		trip.mkdir();
		File big = jpeg(new File(trip, "big.jpg"), 1600, 1200, RED, RED);

		Intent open = clickOpen();
		assertEquals("Photo", open.getStringExtra("type"));
		// The first Open starts at /sdcard. A later Open starts in the last chosen photo's folder,
		// as checked further down.
		assertEquals("/sdcard", open.getStringExtra("folder"));
		FileBrowser browser = browse(open);
		click(browser, "DCIM");
		click(browser, "PhotoTest");
		click(browser, "Trip");
		click(browser, "big.jpg");
		ShadowActivity sb = shadowOf(browser);
		assertEquals(Activity.RESULT_OK, sb.getResultCode());
		assertEquals(big.getPath(), sb.getResultIntent().getStringExtra("path"));

		shadowOf(photo).receiveResult(open, Activity.RESULT_OK, sb.getResultIntent());
		BufferedImage shown = waitForPicture(0);
		// 1600x1200 into 1280x720 keeps its shape: 960x720 in the middle, black bars left and right
		assertEquals(1280, shown.getWidth());
		assertEquals(720, shown.getHeight());
		// The scale is min(1280/1600, 720/1200) = 0.6, giving 960x720 at x 160..1119. So x=180 and
		// x=1100 are inside the photo, and 140 and 1140 are in the bars.
		assertColour(RED, shown, 640, 360);
		assertColour(RED, shown, 180, 360);
		assertColour(RED, shown, 1100, 10);
		assertColour(BLACK, shown, 140, 360);
		assertColour(BLACK, shown, 1140, 360);
		// The block covers the whole display, 0..1279 by 0..719 inclusive, so the bars are part of
		// the sent JPEG.
		ReceiverStub.ImageBlock b = box.lastImageBlock();
		assertEquals(ReceiverStub.FMT_JPEG, b.format);
		assertEquals(0, b.left);
		assertEquals(0, b.top);
		assertEquals(1279, b.right);
		assertEquals(719, b.bottom);
		assertEquals("big.jpg", text(photo, R.id.TextViewFileName));
		assertTrue(photo.findViewById(R.id.ImageButtonNext).isEnabled());

		// the next Open starts in the chosen photo's folder
		assertEquals(trip.getPath(), clickOpen().getStringExtra("folder"));

		// Back on Photo sends the stop-image request to the box and finishes the activity.
		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(box.waitForCommand(CmdClient.STOP_PLAY_IMAGE_REQ, 5000));
		assertTrue(photo.isFinishing());
	}

	@Test
	public void fileBrowserListsFoldersAndJpegsGoesInAndUpAndReturnsThePath() throws Exception {
		new File(DIR, "Trip").mkdir();
		jpeg(new File(new File(DIR, "Trip"), "c.jpg"), 64, 64, RED, RED);
		File a = jpeg(new File(DIR, "a.jpg"), 64, 64, RED, RED);
		jpeg(new File(DIR, "b.JPEG"), 64, 64, RED, RED);
		Files.write(new File(DIR, "notes.txt").toPath(), "not a photo".getBytes());

		Intent in = new Intent().putExtra("type", "Photo").putExtra("folder", DIR.getPath());
		FileBrowser browser = browse(in);
		assertEquals(DIR.getPath(), text(browser, R.id.TextViewFolder));
		// The two back rows come first, then folders, then files. Both .jpg and .JPEG names are
		// listed, while notes.txt is not.
		assertEquals(List.of("Back to /sdcard", "Back..", "Trip", "a.jpg", "b.JPEG"), rows(browser));

		click(browser, "Trip");
		assertEquals(DIR.getPath() + "/Trip", text(browser, R.id.TextViewFolder));
		assertEquals(List.of("Back to /sdcard", "Back..", "c.jpg"), rows(browser));
		// The Back key goes up one folder instead of finishing the browser.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(DIR.getPath(), text(browser, R.id.TextViewFolder));
		// Back.. leaves /sdcard/DCIM/PhotoTest for its parent.
		click(browser, "Back..");
		assertEquals("/sdcard/DCIM", text(browser, R.id.TextViewFolder));
		click(browser, "PhotoTest");

		click(browser, "a.jpg");
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(a.getPath(), shadowOf(browser).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void nextAndPrevSendTheFolderNeighboursWrappingAround() throws Exception {
		jpeg(new File(DIR, "red.jpg"), 320, 240, RED, RED);
		jpeg(new File(DIR, "green.jpg"), 320, 240, GREEN, GREEN);
		jpeg(new File(DIR, "blue.jpg"), 320, 240, BLUE, BLUE);
		openPhoto(new File(DIR, "green.jpg"));
		assertColour(GREEN, waitForPicture(0), 640, 360);

		// three steps through three photos pass the end once and come back
		List<Integer> next = new ArrayList<>(), prev = new ArrayList<>();
		// Each press waits for its own picture, so every step's colour is recorded in order.
		for (int i = 0; i < 3; i++)
			next.add(centre(press(R.id.ImageButtonNext)));
		for (int i = 0; i < 3; i++)
			prev.add(centre(press(R.id.ImageButtonPrev)));
		// Starting from green, the third Next wraps past the end back to green. Prev then retraces
		// the steps: next[1], then next[0], then green.
		assertEquals(GREEN, (int) next.get(2));
		assertEquals(3, next.stream().distinct().count());
		assertEquals(List.of(next.get(1), next.get(0), next.get(2)), prev);
		// One block for opening plus one for each of the six presses makes 7.
		assertEquals(7, box.imageBlocks());
	}

	@Test
	public void rotateSendsThePhotoTurnedAQuarter() throws Exception {
		// red left half, blue right half, 400x200 in the middle of the display
		openPhoto(jpeg(new File(DIR, "halves.jpg"), 400, 200, RED, BLUE));
		BufferedImage shown = waitForPicture(0);
		// The 400x200 photo sits at x 440..839 by y 260..459, so x=540 is in the red half and
		// x=740 in the blue half.
		assertColour(RED, shown, 540, 360);
		assertColour(BLUE, shown, 740, 360);

		shown = press(R.id.ImageButtonRotateR);         // clockwise: left goes up, 200x400 upright
		assertEquals(1280, shown.getWidth());
		// Turned, the photo is 200x400 at x 540..739 by y 160..559. So y=260 is in the upper half,
		// y=460 in the lower half, and x=500 is in the bar.
		assertColour(RED, shown, 640, 260);
		assertColour(BLUE, shown, 640, 460);
		assertColour(BLACK, shown, 500, 360);

		// One left turn undoes the right turn and goes back to 0; the second left turn reaches
		// 270.
		press(R.id.ImageButtonRotateL);
		shown = press(R.id.ImageButtonRotateL);        // 270: left goes down
		assertColour(BLUE, shown, 640, 260);
		assertColour(RED, shown, 640, 460);
	}

	@Test
	public void slideShowMovesOnAfterTheChosenDelayAndPauseStopsIt() throws Exception {
		jpeg(new File(DIR, "one.jpg"), 320, 240, RED, RED);
		jpeg(new File(DIR, "two.jpg"), 320, 240, BLUE, BLUE);
		openPhoto(new File(DIR, "one.jpg"));
		assertColour(RED, waitForPicture(0), 640, 360);

		RoboMenu menu = new RoboMenu(photo);
		photo.onCreateOptionsMenu(menu);
		// The first menu item's submenu holds the delays, and its first entry must be the 2-second
		// one.
		MenuItem twoSeconds = menu.getItem(0).getSubMenu().getItem(0);
		assertEquals(Photo.ID_MENU_ITEM_2SEC, twoSeconds.getItemId());
		photo.onOptionsItemSelected(twoSeconds);

		photo.findViewById(R.id.ImageButtonPlayPause).performClick();
		Thread worker = worker();
		// This is looper time. At 1900 ms the worker is still the thread from opening, so no new
		// send has started.
		idleFor(1900);
		assertSame(worker, worker());                   // not yet
		// At 2000 ms the next photo, blue, is sent. 2000 ms later the slide show wraps round to
		// red.
		idleFor(100);
		assertColour(BLUE, waitForPicture(1), 640, 360);
		idleFor(2000);
		assertColour(RED, waitForPicture(2), 640, 360);  // and on, round the folder

		photo.findViewById(R.id.ImageButtonPlayPause).performClick();
		assertEquals(photo.getString(R.string.STR_IDX_Photo_Play), text(photo, R.id.TextViewPlayPause));
		worker = worker();
		// While paused, ten seconds pass with no new send. The open plus two slides make 3 blocks.
		idleFor(10000);
		assertSame(worker, worker());
		assertEquals(3, box.imageBlocks());
	}

	@Test
	public void aFileThatIsNotAJpegShowsTheErrorAndSendsNothing() throws Exception {
		File broken = new File(DIR, "broken.jpg");
		Files.write(broken.toPath(), "this is not a JPEG".getBytes());
		openPhoto(broken);
		// Waits until the worker has ended and a dialog exists, then idle runs whatever is still
		// posted.
		assertTrue(idleUntil(() -> !worker().isAlive() && ShadowAlertDialog.getLatestAlertDialog() != null));
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(photo.getString(R.string.STR_IDX_Error), shadowOf(dialog).getTitle());
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Failed to open jpeg file"));
		// The short sleep gives a late block time to arrive before asserting that none came.
		Thread.sleep(300);
		assertEquals(0, box.imageBlocks());
	}

	// ---- helpers ----

	private FileBrowser browse(Intent in) {
		// setup runs the activity up to resumed. The controller is kept so tearDown can destroy
		// it.
		ActivityController<FileBrowser> c = Robolectric.buildActivity(FileBrowser.class, in).setup();
		browsers.add(c);
		return c.get();
	}

	/** Clicks Open and returns the FileBrowser intent it started for a result. */
	private Intent clickOpen() {
		photo.findViewById(R.id.ImageButtonOpen).performClick();
		ShadowActivity.IntentForResult started = shadowOf(photo).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(FileBrowser.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** Open, and the browser returns f. */
	private void openPhoto(File f) {
		Intent open = clickOpen();
		// Skips the browser and returns the path the way FileBrowser does: under the "path" extra,
		// with RESULT_OK.
		shadowOf(photo).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("path", f.getPath()));
	}

	/** Clicks a button and returns the picture the receiver got for it. */
	private BufferedImage press(int id) throws Exception {
		// The count is taken before the click, so a block that already arrived is not mistaken for
		// this press's block.
		int n = box.imageBlocks();
		photo.findViewById(id).performClick();
		return waitForPicture(n);
	}

	/** Waits until Photo's sending thread is done and the receiver got more than n blocks. */
	private BufferedImage waitForPicture(int n) throws Exception {
		assertTrue(idleUntil(() -> !worker().isAlive() && box.imageBlocks() > n));
		// Runs what the main looper still holds before the picture is returned.
		idle();
		return jpeg(box.lastImageBlock());
	}

	private Thread worker() {
		// m_dispThread is private to Photo, so it is read by reflection.
		return ReflectionHelpers.getField(photo, "m_dispThread");
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The colour at the picture's centre, snapped to the nearest of red, green, blue, black. */
	private static int centre(BufferedImage img) {
		return nearest(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
	}

	/**
	 * Picks the colour with the smallest sum of squared channel differences. A tie goes to the
	 * earlier of red, green, blue, black because the comparison is strict. For example, 0x20E010
	 * against green is 32² + 31² + 16² = 2241.
	 */
	private static int nearest(int rgb) {
		int best = BLACK;
		long bestD = Long.MAX_VALUE;
		for (int c : new int[] { RED, GREEN, BLUE, BLACK }) {
			long d = 0;
			for (int s = 0; s < 24; s += 8) {
				int x = ((rgb >> s) & 0xFF) - ((c >> s) & 0xFF);
				d += x * x;
			}
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		return best;
	}
}
