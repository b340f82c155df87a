/*
 * Collects capture settings through synchronized setters and replays them onto a fresh capture
 * object each time Open runs, so settings take effect only at the next Open. Open picks a
 * DLCapCore for live capture, or an IFLoader fed the stored image buffer when a file name is set.
 * It then closes and opens that object and leaves it in dlcap.
 */
package com.telverel.wps;

import android.view.View;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class DLCapPool {
	// 輸入參數
	View hCapWnd = null;
	boolean bCursorMode = true; // true:add cursor shape into returned image
	short biBitCount = 16; // 螢幕抓圖使用
	int nOutWidth = 0;
	int nOutHeight = 0;
	int nRotateDegree = 0; // 畫面要旋轉角度
	boolean bBitBltCap = false; // 使用BitBlt方式抓圖
	boolean b16Bit565 = false; // 輸出為RGB565
	boolean bCapLayer = false;
	int nCapScr;
	int nRectDist = 32;
	int nMaxFrameTime = 250;
	int nMaxFPS = 50; // default max fps
	String szFileName = ""; // 讀取檔案時使用
	/**
	 * Passed only to IFLoader in Open, together with the width, height and bits per pixel below.
	 */
	protected ByteBuffer m_imgBuf = null;
	protected int m_imgBufWidth = 0;
	protected int m_imgBufHeight = 0;
	protected int m_imgBufBpp = 16;
    DLCAP_IB_FUNC IBFunc = null;
	byte[] pParameter = null;

	/**
	 * Reset to STATUS_STOP by each Open.
	 */
	FrameBufferBase.STATUS Status = FrameBufferBase.STATUS.STATUS_STOP;
	public FrameBufferBase dlcap = null;

	IBClient.IB_FORMAT nSelectFmt;

	public synchronized void SetFileName(String fileName) {
		szFileName = fileName;
	}

	/**
	 * Only records the buffer and its geometry; they reach the loader at the next Open with a file
	 * name set.
	 */
	public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp) {
		m_imgBuf = imgBuf;
		m_imgBufWidth = width;
		m_imgBufHeight = height;
		m_imgBufBpp = bpp;
	}

	public synchronized void SetCursorMode(boolean cursorMode) {
		/*
		 * DLFALSE i.e. Do not include cursor image; DLTRUE i.e. Include cursor image
		 */
		bCursorMode = cursorMode;
	}

	public synchronized void SetWindowCapture(View capWnd, boolean bitBltCap) {
		hCapWnd = capWnd;
		bBitBltCap = bitBltCap;
	}

	public synchronized void SetScreenCapture(int capScr) {
		nCapScr = capScr;
	}

	public synchronized void SetRotateDegree(int degree) {
		// angle: 0 i.e. No degree rotation
		// 90 i.e. 90 degree of rotation
		// 180 i.e. 180 degree of rotation
		// 270 i.e. 270 degree of rotation
		nRotateDegree = degree;
	}

	public synchronized void SetSelectFmt(IBClient.IB_FORMAT selectFmt) {
		nSelectFmt = selectFmt;
	}

	public synchronized void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {

		// A throwaway core given just the window and rotation answers the size query without
		// touching dlcap or its open state.
		DLCapCore dlcap_temp = new DLCapCore();
		dlcap_temp.SetWindowCapture(hCapWnd);
		dlcap_temp.SetRotateDegree(nRotateDegree);
		dlcap_temp.GetWindowSize(nWidth, nHeight);

	}

	public synchronized void SetBitCount(short bibitCount) {
		biBitCount = bibitCount;
	}

	public synchronized void Set16BitRGB(boolean rgb565) {
		b16Bit565 = rgb565;
	}

	public synchronized void SetCapLayer(boolean capLayer) {
		bCapLayer = capLayer;
	}

	public synchronized void SetRectDist(int rectDist) {
		nRectDist = rectDist;
	}

	public synchronized void SetMaxFrameTime(int maxFrameTime) {
		nMaxFrameTime = maxFrameTime;
	}

	public synchronized void SetMaxFPS(int maxFPS) {
		nMaxFPS = maxFPS;
	}

	public synchronized int Open(DLCAP_IB_FUNC ibFunc, byte[] parameter, int outWidth, int outHeight) throws WPSException {
		Status = FrameBufferBase.STATUS.STATUS_STOP;
		IBFunc = ibFunc;
		pParameter = parameter;
		nOutWidth = outWidth;
		nOutHeight = outHeight;

		// szFileName must be non-null because length() is called on it; an empty name selects live
		// capture.
		if (szFileName.length() == 0) {
			dlcap = new DLCapCore();
		} else {
			dlcap = new IFLoader(szFileName, m_imgBuf, m_imgBufWidth, m_imgBufHeight, m_imgBufBpp);
		}

		dlcap.SetCursorMode(bCursorMode);
		dlcap.SetWindowCapture(hCapWnd);
		dlcap.SetRotateDegree(nRotateDegree);
		dlcap.SetSelectFmt(nSelectFmt);

		dlcap.SetBitCount(biBitCount);
		dlcap.Set16BitRGB(b16Bit565);

		dlcap.SetRectDist(nRectDist);

		dlcap.SetMaxFrameTime(nMaxFrameTime);

		dlcap.SetMaxFPS(nMaxFPS);

		// Close runs on the new object before Open, so it is opened from a closed state with the
		// stored callback, parameter and output size.
		dlcap.Close();

		return dlcap.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
	}
}
