package com.telverel.sphone2tv;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.InputUtilJni;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.KeyboardCommand;
import com.telverel.wps.MouseCommand;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's WPSClient: the receiver's DevAnnounce read at login, the phone's input device for
 * remote control, errors shown to the user, and the play-image settings of the Screen.
 */
public class WPSClientAdapter extends WPSClient {
	/** The receiver's announcement, read by Login before logging in. */
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();
	/** Screen signals m_ResultCond under m_ResultCotex when the capture permission is answered. */
	public static final Lock m_ResultCotex = new ReentrantLock();
	public static final Condition m_ResultCond = m_ResultCotex.newCondition();
	private static final short EV_KEY = 1;   // input_event type of a key

	/** WPSClient.IC_*, from the engineer preferences; SetPlayImageForAndroid passes it on. */
	public int imageCodec = IC_DEFAULT;
	/** The receiver's address, set at login. */
	public InetAddress deviceIP = null;
	/**
	 * True only between a successful initInput and cleanUp; read and written only under
	 * m_InputLock.
	 */
	private boolean m_bInputReady = false;
	private final Object m_InputLock = new Object();   // guards the input device

	public WPSClientAdapter() throws WPSException {
		super();
	}

	/**
	 * Opens the phone's input device for the receiver's remote control. The native library is
	 * only touched while remote control is enabled; the first event opens it too.
	 */
	public void InitInput() {
		// Taken under m_InputLock so opening cannot race the key, mouse and touch callbacks that
		// also open the device.
		synchronized (m_InputLock) {
			OpenInput();
		}
	}

	/** Closes the input device if it is open. */
	public void CleanUpInput() {
		synchronized (m_InputLock) {
			if (!m_bInputReady)
				return;
			InputUtilJni.cleanUp();
			m_bInputReady = false;
			Log.d("AWSENDER", "WPSClientAdapter:: CleanUpInput");
		}
	}

	/** Under m_InputLock: opens the device if need be; true while remote control may inject. */
	private boolean OpenInput() {
		// With remote control off no event opens the device, but a device already open stays open
		// until CleanUpInput.
		if (!com.telverel.wps.Global.bEnableRemoteControl)
			return false;
		if (!m_bInputReady) {
			// A negative initInput result leaves it closed, so the next event tries again.
			m_bInputReady = InputUtilJni.initInput() >= 0;
			Log.d("AWSENDER", "WPSClientAdapter:: InitInput " + m_bInputReady);
		}
		return m_bInputReady;
	}

	/** The receiver's key: a Linux input_event (KeyboardCommand); key presses go to the device. */
	@Override
	public void OnKeyboardCommand(byte[] pCmdData) {
		KeyboardCommand key = new KeyboardCommand();
		key.setData(ByteBuffer.wrap(pCmdData));
		synchronized (m_InputLock) {
			// Only EV_KEY events are injected; every other input_event type is dropped.
			if (EV_KEY == key.type && OpenInput())
				InputUtilJni.keyEvent(key.code, key.value);
		}
	}

	/** The receiver's mouse (MouseCommand): the movement and the buttons held (bits 0-2); no wheel. */
	@Override
	public void OnMouseCommand(byte[] pCmdData) {
		MouseCommand mouse = new MouseCommand();
		mouse.setData(ByteBuffer.wrap(pCmdData));
		synchronized (m_InputLock) {
			// BitFlag & 7 keeps the three button bits: a flag of 0x0D sends 5.
			if (OpenInput())
				InputUtilJni.ptrEvent(mouse.dx, mouse.dy, mouse.BitFlag & 7);
		}
	}

	/**
	 * The receiver's touch point id at x, y, passed on as it gives them: the device library maps
	 * them onto the screen with the rotation Screen hands InputUtilJni.setScrInfo.
	 */
	@Override
	public void OnTouchEvent(byte id, int x, int y, byte state) {
		synchronized (m_InputLock) {
			// & 0xFF passes the bytes unsigned: an id of (byte) 0x80 goes on as 128, not -128.
			if (OpenInput())
				InputUtilJni.mtEvent(state & 0xFF, id & 0xFF, x, y);
		}
	}

	/** Shows e's text in a dialog on ctx's UI thread; any thread may call it. */
	public static void ShowErrorMessage(Context ctx, WPSException e) {
		Log.e("AWSENDER", String.format("WPSClientAdapter:: ShowErrorMessage %d %s", e.getErrorCode(), e.getMessage()));
		// Without a context the error is only logged.
		if (ctx != null)
			Global.MessageBox(ctx, ctx.getString(R.string.STR_IDX_Error), e.getMessage(), 0, true, false);
	}

	/**
	 * view: the window to capture, null for the whole screen. nScaleOption 4: the receiver
	 * scales the picture (hardware scaler or changeable frame buffer); 1 and 2: it shows it as
	 * sent. tbScalerCopy: keep the aspect ratio. bScanEdge and bThin have no setter in
	 * WPSClient (every caller passes false). The JPEG quality is the Screen's
	 * (wps.Global.nQuality) and the coding imageCodec.
	 */
	public void SetPlayImageForAndroid(View view, boolean bScanEdge, boolean bThin, int nScaleOption, int nRotateDegree, IBClient.TRI_BOOL tbScalerCopy) {
		Log.d("AWSENDER", String.format("WPSClientAdapter:: SetPlayImageForAndroid %s %s %s %d %d %s", view, bScanEdge, bThin, nScaleOption, nRotateDegree, tbScalerCopy));
		SetWindowCapture(view, false);
		// Only option 4 turns the scaler on; 1, 2 and any other value turn it off.
		SetImageScaler(4 == nScaleOption);
		SetAspectRatio(tbScalerCopy);
		SetRotateDegree(nRotateDegree);
		SetJpegQuality(com.telverel.wps.Global.nQuality);
		SetImageCoding(imageCodec);
	}
}
