/*
 * Drives MediaSender the way a user would, in Robolectric. setUp logs in through TestSupport,
 * clicks the media button on Function, and builds MediaSender from the intent Function started.
 * Each test writes a random file under FileBrowser.ROOT and picks it through a real FileBrowser
 * with open. It then presses buttons with press, which waits until the Open button is enabled
 * again. The ReceiverStub box records the commands it got and the bytes it fetched from the
 * phone's streaming URL, and these are compared with the file. Global.wpsClient is static and
 * shared with the app, so setUp clears it and tearDown logs out and nulls it.
 */
package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.click;
import static com.telverel.sphone2tv.TestSupport.deleteTree;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.loginThroughTypedIp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStub;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** MediaSender as a user drives it: log in, Function's Media, Open a file, Play, Pause, Stop. */
@RunWith(RobolectricTestRunner.class)
public class MediaSenderTest {
	private static final File DIR = new File(FileBrowser.ROOT, "MediaSenderTest");
	private ReceiverStub box;
	private MediaSender media;

	@Before
	public void setUp() throws Exception {
		DIR.mkdirs();
		box = new ReceiverStub().start();
		// Global.wpsClient and Login.m_nSelectDeviceIndex are static and outlive a test, so both
		// are reset before logging in.
		Global.wpsClient = null;
		Login.m_nSelectDeviceIndex = -2;
		Function function = Robolectric.buildActivity(Function.class, loginThroughTypedIp()).setup().get();
		// The media button must be enabled after login. Clicking it only records the started
		// intent, which Robolectric hands back through getNextStartedActivity.
		assertTrue(function.findViewById(R.id.ImageButtonMediaSender).isEnabled());
		function.findViewById(R.id.ImageButtonMediaSender).performClick();
		Intent next = shadowOf(function).getNextStartedActivity();
		assertEquals(MediaSender.class.getName(), next.getComponent().getClassName());
		media = Robolectric.buildActivity(MediaSender.class, next).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// The finally block runs even if Logout throws, so the stub is stopped and the folder
		// removed in every case.
		try {
			if (Global.wpsClient != null)
				Global.wpsClient.Logout();
		} finally {
			Global.wpsClient = null;
			box.stop();
			deleteTree(DIR);
		}
	}

	private static byte[] makeFile(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the contents repeatable per size. The returned array
		// is what the box's fetched bytes are checked against.
		new Random(size).nextBytes(data);
		Files.write(new File(DIR, name).toPath(), data);
		return data;
	}

	/** Open, then in the FileBrowser the test's folder and the file; before the click, beforeChoosing runs. */
	private void open(String name, Runnable beforeChoosing) {
		media.findViewById(R.id.ButtonMediaOpen).performClick();
		// Open starts FileBrowser for a result. The browser is built from that intent and driven
		// by row clicks, and its result code and intent are passed back to MediaSender by hand
		// through receiveResult.
		ShadowActivity.IntentForResult open = shadowOf(media).getNextStartedActivityForResult();
		assertEquals(FileBrowser.TYPE_MEDIA, open.intent.getStringExtra("type"));
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, open.intent).setup().get();
		click(browser, DIR.getName());
		// Runs after entering the folder and before the file is chosen, so a test can change the
		// file after the browser listed it.
		beforeChoosing.run();
		click(browser, name);
		assertTrue(browser.isFinishing());
		shadowOf(media).receiveResult(open.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals(name, ((TextView) media.findViewById(R.id.TextViewMediaFileName)).getText().toString());
	}

	/** Clicks the button and waits until the command has run (the buttons are enabled again). */
	private void press(int id) throws InterruptedException {
		media.findViewById(id).performClick();
		// Open is enabled again when the command finishes, so this waits for that rather than a
		// fixed time. If idleUntil returns false, the test fails.
		assertTrue(idleUntil(() -> media.findViewById(R.id.ButtonMediaOpen).isEnabled()));
	}

	private static int httpStatus(String url) throws IOException {
		// Only the status code is wanted. disconnect runs even when getResponseCode throws.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void playSendsTheFileAndPauseAndStopReachTheBox() throws Exception {
		byte[] data = makeFile("clip.mp4", 200_000);
		open("clip.mp4", () -> {});
		press(R.id.ButtonMediaPlay);

		// Waits for the box's media fetch, with a limit of 10000. mediaError supplies the
		// assertion message if the bytes differ.
		assertTrue(box.waitForMediaFetches(0, 10000));
		assertArrayEquals(box.mediaError(), data, box.mediaBytes());
		assertTrue(box.receivedCommands().contains(ReceiverStub.PLAY_VIDEO));
		String url = box.mediaUrl();
		// The phone serves the file on loopback, with each octet written as three digits, a port,
		// and a numbered .mp4 path under /streaming/.
		assertTrue(url, url.matches("http://127\\.000\\.000\\.001:\\d+/streaming/\\d+\\.mp4"));
		assertTrue(idleUntil(() -> !Global.wpsClient.IsFuncPending()));   // the box's prebuffer notice is taken

		press(R.id.ButtonMediaPauseResume);
		assertTrue(box.receivedCommands().contains(ReceiverStub.PAUSE_VIDEO));
		assertEquals(media.getString(R.string.STR_IDX_Media_Resume), ((Button) media.findViewById(R.id.ButtonMediaPauseResume)).getText());

		press(R.id.ButtonMediaStop);
		assertTrue(box.receivedCommands().contains(ReceiverStub.STOP_VIDEO));
		assertEquals(404, httpStatus(url));                 // the stream is gone from the phone's server
		// After Stop, the Stop button itself is disabled.
		assertFalse(media.findViewById(R.id.ButtonMediaStop).isEnabled());
	}

	@Test
	public void playAudioSendsTheFile() throws Exception {
		byte[] data = makeFile("song.mp3", 50_000);
		open("song.mp3", () -> {});
		press(R.id.ButtonMediaPlay);

		assertTrue(box.waitForMediaFetches(0, 10000));
		assertArrayEquals(box.mediaError(), data, box.mediaBytes());
		assertTrue(box.receivedCommands().contains(ReceiverStub.PLAY_AUDIO));
	}

	@Test
	public void aFileThatIsGoneShowsTheError() throws Exception {
		makeFile("gone.mp4", 1000);
		// Deletes the file after the browser listed it and before it is chosen. The browser still
		// returns its path, but Play finds no file.
		open("gone.mp4", () -> new File(DIR, "gone.mp4").delete());
		press(R.id.ButtonMediaPlay);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("File does not exist: " + new File(DIR, "gone.mp4"), String.valueOf(shadowOf(dialog).getMessage()));
		// The error comes before any play command goes out, and Stop stays disabled because
		// nothing started.
		assertFalse(box.receivedCommands().contains(ReceiverStub.PLAY_VIDEO));
		assertFalse(media.findViewById(R.id.ButtonMediaStop).isEnabled());
	}
}
