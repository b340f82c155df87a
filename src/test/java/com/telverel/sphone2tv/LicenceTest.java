package com.telverel.sphone2tv;

import static com.telverel.sphone2tv.TestSupport.idle;
import static com.telverel.sphone2tv.TestSupport.idleUntil;
import static com.telverel.sphone2tv.TestSupport.loginThroughTypedIp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.telverel.stubs.KeyServerStub;
import com.telverel.stubs.ReceiverStub;
import com.telverel.wps.WPSClient;

import java.time.Duration;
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
 * Screen's licence reminder, its five-minute timer and RegisterActivity against the licence key
 * server's stand-in, which refuses every registration.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private ReceiverStub box;
	private KeyServerStub keyServer;
	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		// 0 is the unlicensed value. A test that needs a licence sets it before openScreen, since
		// the reminder is checked as soon as Screen opens.
		Global.m_LicensedType = 0;
		Global.wpsClient = null;
		box = new ReceiverStub().start();
		keyServer = new KeyServerStub().start();
		// The loopback address and the stub's own port. tearDown clears both so no other test in
		// the JVM inherits them.
		System.setProperty("keyserver.host", "127.0.0.1");
		System.setProperty("keyserver.port", String.valueOf(keyServer.getPort()));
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
			Global.m_LicensedType = 0;
			System.clearProperty("keyserver.host");
			System.clearProperty("keyserver.port");
			keyServer.stop();
			box.stop();
		}
	}

	/** Logs in to the receiver stand-in whose Model[19] is licence, and opens Screen. */
	private void openScreen(char licence) throws Exception {
		box.androidLicence = licence;
		loginThroughTypedIp();
		// The stub's androidLicence character must come back as byte 19 of the announced model. In
		// the tests below, '0' leads to the reminder and '1' suppresses it.
		assertEquals(licence, (char) WPSClientAdapter.DevAnnounce.Model[19]);
		// Cleared after login so the latest dialog can only be one that Screen shows.
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
	}

	/** The reminder Screen shows on opening, or null. */
	private static AlertDialog reminder() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when there is no dialog and when it has been dismissed; the
		// no-reminder tests accept either.
		if (d == null || !d.isShowing())
			return null;
		assertEquals(str(R.string.STR_IDX_REMINDER_MSG), String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Presses the reminder's Register; the intent that opens RegisterActivity. */
	private Intent pressRegister(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent it = shadowOf(screen).getNextStartedActivity();
		assertNotNull(it);
		assertEquals(RegisterActivity.class.getName(), it.getComponent().getClassName());
		Bundle b = it.getExtras();
		assertEquals(1, b.getInt("productamount"));
		assertEquals("MP", b.getString("producttype1"));
		assertEquals("SPhone2TV", b.getString("title1"));
		// The same value as the licensed state set in aLicensedPhoneGetsNoReminder.
		assertEquals(5885, b.getInt("licensed"));
		assertNotNull(b.getString("keysec1"));
		assertNotNull(b.getString("keysec2"));
		assertNotNull(b.getString("sku"));
		return it;
	}

	@Test
	public void anUnlicensedPhoneGetsTheReminderAndRegisterOpensRegisterActivity() throws Exception {
		openScreen('0');
		AlertDialog d = reminder();
		assertNotNull(d);
		assertEquals(str(R.string.STR_IDX_REMINDER), String.valueOf(shadowOf(d).getTitle()));
		// The assertions are inside pressRegister: the neutral button must start RegisterActivity
		// with the expected extras.
		pressRegister(d);
	}

	@Test
	public void registeringIsRefusedAndChangesNothing() throws Exception {
		openScreen('0');
		Intent it = pressRegister(reminder());
		ActivityController<RegisterActivity> rc = Robolectric.buildActivity(RegisterActivity.class, it).setup();
		RegisterActivity reg = rc.get();
		((EditText) reg.findViewById(R.id.EditTextRegisterSerial)).setText("ABCD-EFGH-IJKL-MNOP-QRSTUVWXYZ0");
		((EditText) reg.findViewById(R.id.EditTextRegisterEmail)).setText("user@mail.example");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		reg.findViewById(R.id.ButtonRegister).performClick();
		// Disabled while the request is in flight; the check further down shows it enabled again
		// after the refusal.
		assertFalse(reg.findViewById(R.id.ButtonRegister).isEnabled());
		// before is captured so the wait ends only when a new dialog replaces it.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));

		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refusal.isShowing());
		assertEquals(str(R.string.STR_IDX_Register_Failed), String.valueOf(shadowOf(refusal).getTitle()));
		assertEquals("Connection closed.", String.valueOf(shadowOf(refusal).getMessage()));
		// Exactly one connection: the click made a single attempt and the refusal brought no
		// retry.
		assertEquals(1, keyServer.connections());
		assertEquals(0, Global.m_LicensedType);
		assertFalse(reg.isFinishing());
		assertTrue(reg.findViewById(R.id.ButtonRegister).isEnabled());
		rc.pause().stop().destroy();
	}

	@Test
	public void leavingScreenWhileMirroringStopsTheMirrorWhenTheTimerRunsOut() throws Exception {
		openScreen('0');
		reminder().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Later
		screen.findViewById(R.id.ImageButtonPlay).performClick();
		assertTrue(idleUntil(() -> box.imageBlocks() > 0
				&& Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Kept to prove that the reminder shown after the stop is a new dialog.
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();

		controller.pause();
		// Four minutes after leaving Screen, short of the five-minute limit: still playing and
		// nothing posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, Global.wpsClient.GetStatus());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// One more minute and one second brings the total to 5:01, past the limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));

		// Waits up to 5000 ms for the stub to receive the stop.
		assertTrue(box.waitForCommand(0x88, 5000));   // STOP_PLAY_IMAGE
		assertEquals(WPSClient.STATUS.STATUS_STOP, Global.wpsClient.GetStatus());
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals(R.drawable.notification, n.icon);
		assertEquals("SPhone2TV " + str(R.string.STR_IDX_SCREEN_IS_STOPPED), String.valueOf(n.tickerText));
		assertEquals(str(R.string.STR_IDX_APP_NOT_LICENSED), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		// The notification's PendingIntent must be immutable and must reopen Screen.
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		assertEquals(Screen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotSame(later, ShadowAlertDialog.getLatestAlertDialog());   // Register offered again
		assertNotNull(reminder());
	}

	@Test
	public void aLicensedPhoneGetsNoReminder() throws Exception {
		Global.m_LicensedType = 5885;
		openScreen('0');
		assertNull(reminder());
	}

	@Test
	public void aReceiverFlaggingAndroidSupportGivesNoReminder() throws Exception {
		// A receiver announcing '1' skips the reminder even though m_LicensedType is still 0.
		openScreen('1');
		assertNull(reminder());
	}
}
