/*
 * Tests PhotoPreview against a ReceiverStub. setUp writes three solid-colour 320x240 JPEGs under
 * /sdcard/DCIM, logs a WPSClientAdapter in directly and starts the activity. The test opens one
 * photo through FileBrowser, checks that the gallery lists the folder with that photo selected and
 * every thumbnail loaded, then long-presses another thumbnail. sent decodes the last block the box
 * received, and thumbnailsShown reads each thumbnail. Both snap the centre pixel through nearest
 * to one of the three colours, so JPEG noise does not matter. tearDown destroys the activity
 * before logging out.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.click;
import static com.telverel.sphone2tv.TestSupport.deleteTree;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.jpeg;
import static com.telverel.sphone2tv.TestSupport.loginDirectly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** PhotoPreview started by its intent: Open picks a photo, the gallery shows its folder's thumbnails, a long press sends one. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {
	private static final File DIR = new File("/sdcard/DCIM/PhotoPreviewTest");
	/**
	 * Map.of has no fixed iteration order, so nothing here relies on the order photos are written
	 * or listed, only on the colour each name maps to.
	 */
	private static final Map<String, Integer> PHOTOS = Map.of("red.jpg", 0xFF0000, "green.jpg", 0x00FF00, "blue.jpg", 0x0000FF);
	private ReceiverStub box;
	private ActivityController<PhotoPreview> controller;
	private PhotoPreview preview;

	@Before
	public void setUp() throws Exception {
		// Removes whatever a previous run left, so mkdirs returns true and the folder holds only
		// these three photos.
		deleteTree(DIR);
		assertTrue(DIR.mkdirs());
		for (Map.Entry<String, Integer> p : PHOTOS.entrySet())
			jpeg(new File(DIR, p.getKey()), 320, 240, p.getValue(), p.getValue());
		box = new ReceiverStub().start();
		Global.wpsClient = new WPSClientAdapter();
		// Logs in without the UI, announcing this device's model. Global.wpsClient has to be set
		// before the activity starts.
		loginDirectly(Global.wpsClient, WPSClientAdapter.DevAnnounce, Build.MODEL);
		controller = Robolectric.buildActivity(PhotoPreview.class, new Intent()).setup();
		preview = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (controller != null)
				controller.pause().stop().destroy();       // ends the thumbnail loader
			Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			box.stop();
			deleteTree(DIR);
		}
	}

	@Test
	public void openShowsTheFolderInTheGalleryAndALongPressSendsThatPhoto() throws Exception {
		// Open, through the file browser, green.jpg
		preview.findViewById(R.id.ImageButtonOpen).performClick();
		ShadowActivity.IntentForResult open = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("Photo", open.intent.getStringExtra("type"));
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, open.intent).setup().get();
		click(browser, "DCIM");
		click(browser, DIR.getName());
		click(browser, "green.jpg");
		shadowOf(preview).receiveResult(open.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// sent(0) waits for the first block, so choosing a photo sends it straight away.
		assertEquals(0x00FF00, sent(0));
		assertEquals("green.jpg", ((TextView) preview.findViewById(R.id.TextViewFileName)).getText().toString());

		// the gallery: the folder's three photos, green selected, each shown thumbnail its photo's
		Gallery gallery = (Gallery) preview.findViewById(R.id.PhotoGallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(3, gallery.getAdapter().getCount());
		// The adapter's data holds full paths in gallery order, so the selected position must map
		// to the chosen file.
		assertEquals(DIR + "/green.jpg", preview.photoAdapter.data.get(gallery.getSelectedItemPosition()));
		// More than one child must be laid out, so that a thumbnail other than the selected one
		// can be pressed.
		assertTrue(idleUntil(() -> gallery.getChildCount() > 1 && thumbnailsShown(gallery)));

		// a long press on another thumbnail sends that photo
		int n = box.imageBlocks(), i = gallery.getSelectedItemPosition() == gallery.getFirstVisiblePosition() ? 1 : 0;
		View child = gallery.getChildAt(i);
		String path = preview.photoAdapter.data.get(gallery.getFirstVisiblePosition() + i);
		// Touches 4 pixels inside the child's left edge, with the edge clamped to 0 for a child
		// scrolled partly off screen, at the child's vertical middle.
		float x = Math.max(child.getLeft(), 0) + 4, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second of looper time between down and up is longer than the long-press timeout, so
		// the gallery treats it as a long press, not a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		String name = path.substring(path.lastIndexOf('/') + 1);
		assertNotEquals("green.jpg", name);
		assertEquals((int) PHOTOS.get(name), sent(n));
		assertEquals(name, ((TextView) preview.findViewById(R.id.TextViewFileName)).getText().toString());
	}

	/** Every gallery child shows a loaded thumbnail of its photo's colour. */
	private boolean thumbnailsShown(Gallery gallery) {
		for (int i = 0; i < gallery.getChildCount(); i++) {
			ImageView image = (ImageView) gallery.getChildAt(i).findViewById(R.id.image);
			Drawable d = image.getDrawable();
			if (!(d instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			String path = (String) image.getTag();
			// Bitmaps wider than 40 pixels are rejected, so only thumbnail-sized images count. The
			// image's tag holds the photo path used to look up the expected colour.
			if (b.getWidth() > 40 || nearest(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) != PHOTOS.get(path.substring(path.lastIndexOf('/') + 1)))
				return false;
		}
		return true;
	}

	/** The colour of the picture the box got after its first n blocks, once PhotoPreview's sending is done. */
	private int sent(int n) throws Exception {
		// m_dispThread is read by reflection. The send counts as done only once the box has more
		// than n blocks and that thread has ended.
		assertTrue(idleUntil(() -> box.imageBlocks() > n && !((Thread) ReflectionHelpers.getField(preview, "m_dispThread")).isAlive()));
		BufferedImage img = jpeg(box.lastImageBlock());
		return nearest(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
	}

	private static int nearest(int rgb) {
		int best = 0;
		// Sums the absolute channel differences against each known colour, and a sum under 100 is
		// a match; 0 is returned when none matches. For example, 0x10F008 against green gives 16 +
		// 15 + 8 = 39.
		for (int c : PHOTOS.values())
			if (Math.abs((rgb >> 16 & 0xFF) - (c >> 16)) + Math.abs((rgb >> 8 & 0xFF) - (c >> 8 & 0xFF)) + Math.abs((rgb & 0xFF) - (c & 0xFF)) < 100)
				best = c;
		return best;
	}
}
