/*
 * Drives EngineerPreferences, Function and Screen under Robolectric against a ReceiverStub, with
 * the framebuffer file filled grey before login. The test reads the six preference keys in order
 * and uses their positions to click rows. It then checks SharedPreferences, the client's codec
 * after Function's Screen button, and the bounds of the first LZO block and of one sent after a
 * single pixel changes.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.blockAfter;
import static com.telverel.sphone2tv.TestSupport.loginThroughTypedIp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.telverel.stubs.ReceiverStub;
import com.telverel.wps.WPSClient;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * EngineerPreferences, started by its intent: what it saves reaches the mirror when Screen is
 * pressed in Function (Tools.SetPreference): LZO blocks, and whole frames with dirty-rectangle
 * scanning off.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineerPreferencesTest {
	/**
	 * Framebuffer geometry shared by fill, the pixel offset and the block-size checks. At 4 bytes
	 * per pixel a row is 1920 bytes and the whole buffer is 1,536,000.
	 */
	private static final int W = 480, H = 800;
	private ReceiverStub box;
	private Intent function;
	private ActivityController<Screen> screen;

	@Before
	public void setUp() throws Exception {
		box = new ReceiverStub().start();
		Global.wpsClient = null;
		// Filled before login so the first captured frame is one uniform colour.
		fill(0xFF808080);
		function = loginThroughTypedIp();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (screen != null)
				screen.pause().stop().destroy();
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			com.telverel.wps.Global.bScanDirtyRectPref = true;     // the capture settings outlive the test
			box.stop();
		}
	}

	@Test
	public void lzoAndNoDirtyRectScanReachTheMirror() throws Exception {
		EngineerPreferences prefs = Robolectric.buildActivity(EngineerPreferences.class,
				new Intent(RuntimeEnvironment.getApplication(), EngineerPreferences.class)).setup().get();
		PreferenceScreen ps = prefs.getPreferenceScreen();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < ps.getPreferenceCount(); i++)
			keys.add(ps.getPreference(i).getKey());
		// The order is checked because the clicks below find each row by its index in this list.
		assertEquals(List.of("imagecodec", "fbcode", "scandirtyrect", "getjpgdirectly", "audioprojection", "gotohomescreen"), keys);

		// Image codec: its row opens the choices, LZO is stored as a pick in that dialog stores it
		// (Robolectric doesn't run the dialog's posted dismiss); Scan dirty rect: its row unticks it
		ListView list = prefs.getListView();
		shadowOf(list).performItemClick(keys.indexOf("imagecodec"));
		assertArrayEquals(new CharSequence[] { "Default", "LZO" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((ListPreference) ps.findPreference("imagecodec")).setValue("LZO");
		shadowOf(list).performItemClick(keys.indexOf("scandirtyrect"));
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("LZO", saved.getString("imagecodec", null));
		// The default of true in this lookup means a false can only come from the stored untick.
		assertFalse(saved.getBoolean("scandirtyrect", true));

		// Function's Screen, then Play
		Function f = Robolectric.buildActivity(Function.class, function).setup().get();
		f.findViewById(R.id.ImageButtonScreen).performClick();
		// Pressing Screen has already copied the saved codec into the client before Screen starts.
		assertEquals(WPSClient.IC_LZO, Global.wpsClient.imageCodec);
		Intent next = shadowOf(f).getNextStartedActivity();
		assertEquals(Screen.class.getName(), next.getComponent().getClassName());
		screen = Robolectric.buildActivity(Screen.class, next).setup();
		screen.get().findViewById(R.id.ImageButtonPlay).performClick();
		ReceiverStub.ImageBlock first = blockAfter(box, 0);
		assertEquals(ReceiverStub.FMT_LZO, first.format);
		// Coordinates are inclusive: a block 480 pixels wide spans, for example, 0 to 479, so
		// right minus left is W - 1.
		assertEquals(W - 1, first.right - first.left);
		assertEquals(H - 1, first.bottom - first.top);

		// a change of a few pixels: the next frame is the whole screen again
		int n = box.imageBlocks();
		try (RandomAccessFile fb = new RandomAccessFile("/dev/graphics/fb0", "rw")) {
			// Offset of pixel (100, 100) is (100 * 480 + 100) * 4 = 192,400 bytes; writeInt then
			// replaces its four bytes, big-endian.
			fb.seek((100 * W + 100) * 4);
			fb.writeInt(0x0000FFFF);
		}
		ReceiverStub.ImageBlock b = blockAfter(box, n);
		assertEquals(ReceiverStub.FMT_LZO, b.format);
		// With dirty-rectangle scanning off, a one-pixel change still gives a block with the first
		// block's full-screen bounds.
		assertEquals(first.left, b.left);
		assertEquals(first.top, b.top);
		assertEquals(first.right, b.right);
		assertEquals(first.bottom, b.bottom);
	}

	/** Fills the framebuffer with one BGRA pixel value. */
	private static void fill(int bgra) throws Exception {
		byte[] row = new byte[W * 4];
		// Shifting by 24 - 8k and casting to byte keeps bits 24 - 8k to 31 - 8k, so the highest
		// byte comes first: 0xFF808080 gives FF, 80, 80, 80.
		for (int x = 0; x < W; x++)
			for (int k = 0; k < 4; k++)
				row[x * 4 + k] = (byte) (bgra >> (24 - 8 * k));
		try (RandomAccessFile fb = new RandomAccessFile("/dev/graphics/fb0", "rw")) {
			for (int y = 0; y < H; y++)
				fb.write(row);
		}
	}
}
