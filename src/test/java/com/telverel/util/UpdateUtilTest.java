/*
 * Serves a fixed version text and a 150,000-byte package from a JDK HttpServer on a free loopback
 * port. It then checks that UpdateUtil reads the version, and that downFile shows a progress
 * dialog, saves the package under the activity's files directory and starts an install intent for
 * it.
 */
package com.telverel.util;

import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** UpdateUtil against an HTTP server on loopback: the version file, and the package downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {
	private final byte[] apk = new byte[150_000];
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the package the same bytes on every run, so the byte-for-byte comparison at
		// the end is reproducible.
		new Random(1).nextBytes(apk);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/app.apk", apk);
		serve("/version.txt", "2.1.0\n".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(String path, byte[] body) {
		server.createContext(path, x -> {
			// Giving the exact length sends a fixed-length response, and closing the body stream
			// ends the exchange.
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void readsTheVersionAndDownloadsThePackageIntoTheInstaller() throws Exception {
		UpdateUtil update = new UpdateUtil();
		// The served text ends in a newline, hence the trim.
		assertEquals("2.1.0", update.getLatestVersionString(base + "/version.txt").trim());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		update.downFile(base + "/app.apk", "update.apk", activity, "Downloading");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// The install intent appears only after the main looper has run, so the test idles for up
		// to 20 s waiting for it.
		assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent install = shadowOf(activity).getNextStartedActivity();
		File file = new File(activity.getFilesDir(), "update.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertFalse(progress.isShowing());
	}
}
