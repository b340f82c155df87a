package com.telverel.sphone2tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStub;
import com.telverel.wps.CmdClient;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: running the main looper, logging in to the receiver stand-in, files, pictures, menus. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until done holds; false after 20 s. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// Wall-clock deadline; done is tested before each round, so a condition already true
		// returns at once without idling.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Delivers what worker threads have posted to the main thread; the sleep gives those
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}

	/** Runs the main looper for ms milliseconds. */
	public static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// idleUntil's false is ignored, so a wait longer than 20 s is cut short at about 20 s.
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Forgets the orientation sensor's last reading, which would rotate the next test's mirror. */
	public static void resetOrientation() throws Exception {
		// The field is private and static, hence reflection and a null receiver. Renaming it fails
		// here at run time with NoSuchFieldException, not at compile time.
		java.lang.reflect.Field degree = OrientationManager.class.getDeclaredField("nDegree");
		degree.setAccessible(true);
		degree.setInt(null, -1);
	}

	/** Runs what the main looper has due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the receiver stand-in's IP and code into login and presses Login. */
	public static void loginTyped(Login login, String code) {
		((EditText) login.findViewById(R.id.EditTextIP)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.EditTextCode)).setText(code);
		// The click runs synchronously, but the login itself finishes only while the main looper
		// is idled.
		login.findViewById(R.id.ButtonLogin).performClick();
	}

	/** Waits until login has started Function; its intent. */
	public static Intent waitForFunction(Login login) throws InterruptedException {
		// The permission request is removed from the started-activity queue first, so the next
		// entry is the one that opens Function.
		permissionRequest(login);
		// peek leaves the intent queued; the get below removes it.
		assertTrue(idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Function.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Takes the permission request that Login starts first. */
	public static void permissionRequest(Login login) {
		// If nothing was started, getNextStartedActivity gives null and this line fails with a
		// NullPointerException.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
	}

	/** Logs in through a new Login with the typed IP and the receiver stand-in's code; the intent that opens Function. */
	public static Intent loginThroughTypedIp() throws InterruptedException {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		loginTyped(login, ReceiverStub.LOGIN_CODE);
		return waitForFunction(login);
	}

	/** Logs client in to the receiver stand-in on loopback with model and code. */
	public static void login(WPSClient client, String model, String code) throws Exception {
		client.Login(InetAddress.getByName("127.0.0.1"), model, code, CmdClient.OS_Android, CmdClient.APP_MOBISHOW, CmdClient.POIN_TOUCH, true);
	}

	/** Reads the receiver stand-in's DevAnnounce into dev and logs client in with its code, as Login does. */
	public static void loginDirectly(WPSClient client, DevAnnounceType dev, String model) throws Exception {
		// The DevAnnounce is read before logging in, in the same order Login uses.
		client.GetDevAnnounceThruIP(InetAddress.getByName("127.0.0.1"), dev, 5);
		login(client, model, ReceiverStub.LOGIN_CODE);
	}

	/** A ProgressDialog is showing. */
	public static boolean busy() {
		// isShowing is checked too, so a dialog that was shown and later dismissed doesn't count
		// as busy.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/** Waits for an image block after box's first n and for the (re)start to end; the last block. */
	public static ReceiverStub.ImageBlock blockAfter(ReceiverStub box, int n) throws InterruptedException {
		// Both a block beyond the first n and no progress dialog are required, so the block
		// returned comes after the (re)start has finished.
		assertTrue("no image block", idleUntil(() -> box.imageBlocks() > n && !busy()));
		return box.lastImageBlock();
	}

	/** Presses Setting and picks the item of the options menu (or one of its submenus). */
	public static void choose(Screen screen, int group, int id) {
		screen.findViewById(R.id.ImageButtonSetting).performClick();
		MenuItem item = find(shadowOf(screen).getOptionsMenu(), group, id);
		assertNotNull("no menu item " + group + "/" + id, item);
		screen.onOptionsItemSelected(item);
	}

	private static MenuItem find(Menu menu, int group, int id) {
		for (int i = 0; i < menu.size(); i++) {
			// Depth first through submenus; the first item matching both group and id wins, and
			// null means none matched.
			MenuItem item = menu.getItem(i), sub;
			if (item.getGroupId() == group && item.getItemId() == id)
				return item;
			if (item.hasSubMenu() && (sub = find(item.getSubMenu(), group, id)) != null)
				return sub;
		}
		return null;
	}

	/** The browser's row labels. */
	public static List<String> rows(FileBrowser browser) {
		ListView lv = (ListView) browser.findViewById(R.id.ListViewFiles);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row each time; every row must hold a TextView with
			// id text.
			View row = lv.getAdapter().getView(i, null, lv);
			labels.add(((TextView) row.findViewById(R.id.text)).getText().toString());
		}
		return labels;
	}

	/** Clicks the browser's row labelled label, which must be listed. */
	public static void click(FileBrowser browser, String label) {
		// indexOf takes the first row with that label, so duplicate labels always click the top
		// one.
		int i = rows(browser).indexOf(label);
		assertTrue(label + " in " + rows(browser), i >= 0);
		shadowOf((ListView) browser.findViewById(R.id.ListViewFiles)).performItemClick(i);
	}

	public static void deleteTree(File f) throws Exception {
		if (f.exists())
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	/** A w x h JPEG, its left half in colour left, its right half in right. */
	public static File jpeg(File f, int w, int h, int left, int right) throws Exception {
		// RGB without alpha, since JPEG stores none.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(left));
		g.fillRect(0, 0, w / 2, h);
		g.setColor(new Color(right));
		// The right half takes the odd column: w = 5 gives 2 columns left and 3 right.
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// ImageIO.write returns false when no writer takes the image, which would otherwise
			// leave an empty file.
			assertTrue(ImageIO.write(img, "jpg", out));
		}
		return f;
	}

	/** The picture of a JPEG block, which fills the block's rectangle. */
	public static BufferedImage jpeg(ReceiverStub.ImageBlock b) throws Exception {
		assertEquals(ReceiverStub.FMT_JPEG, b.format);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(b.data));
		// Block bounds are inclusive: left 0 and right 1279 give a width of 1280.
		assertEquals(b.right - b.left + 1, img.getWidth());
		assertEquals(b.bottom - b.top + 1, img.getHeight());
		return img;
	}

	public static void assertColour(int expected, BufferedImage img, int x, int y) {
		int c = img.getRGB(x, y);
		// Shifts 0, 8 and 16 compare blue, green and red. Each must be within 47 of the expected
		// value because JPEG is lossy; alpha is ignored.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(String.format("%06x at %d,%d, not %06x", c & 0xFFFFFF, x, y, expected),
					Math.abs(((c >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) < 48);
	}
}
