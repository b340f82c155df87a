package com.telverel.sphone2tv;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.InputUtilJni;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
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

	/** WPSClient.IC_*, from the engineer preferences; SetPlayImageForAndroid passes it on. */
	public int imageCodec = IC_DEFAULT;
	/** The receiver's address, set at login. */
	public InetAddress deviceIP = null;
	private boolean m_bInputReady = false;

	public WPSClientAdapter() throws WPSException {
		super();
	}

	/**
	 * Opens the phone's input device for the receiver's remote control. The native library is
	 * only touched while remote control is enabled.
	 */
	public synchronized void InitInput() {
		if (!com.telverel.wps.Global.bEnableRemoteControl || m_bInputReady)
			return;
		m_bInputReady = InputUtilJni.initInput() >= 0;
		Log.d("AWSENDER", "WPSClientAdapter:: InitInput " + m_bInputReady);
	}

	/** Closes the input device if InitInput opened it. */
	public synchronized void CleanUpInput() {
		if (!m_bInputReady)
			return;
		InputUtilJni.cleanUp();
		m_bInputReady = false;
		Log.d("AWSENDER", "WPSClientAdapter:: CleanUpInput");
	}

	/** Shows e's text in a dialog on ctx's UI thread; any thread may call it. */
	public static void ShowErrorMessage(Context ctx, WPSException e) {
		Log.e("AWSENDER", String.format("WPSClientAdapter:: ShowErrorMessage %d %s", e.getErrorCode(), e.getMessage()));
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
		SetImageScaler(4 == nScaleOption);
		SetAspectRatio(tbScalerCopy);
		SetRotateDegree(nRotateDegree);
		SetJpegQuality(com.telverel.wps.Global.nQuality);
		SetImageCoding(imageCodec);
	}
}
