/*
 * Presents a frame-buffer capture object whose settings and lifecycle calls (cursor, window,
 * rotation, color format, Open, Start, Pause, Resume, Stop, Close) all pass straight to one
 * DLCapCore made at construction, so any call-order rules are that core's. It also carries static
 * helpers that move a rectangular pixel region between a full-width frame and a tightly packed
 * buffer, one row per System.arraycopy.
 */
package com.telverel.wps;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.telverel.util.Size;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class DLCap extends FrameBufferBase {

	/**
	 * Set once in the constructor and never replaced, so each instance has its own core and every
	 * overridden method acts on it.
	 */
	private FrameBufferBase m_DLCapCore;

	public DLCap() {
		m_DLCapCore = new DLCapCore();
	}

	@Override
	public void SetCursorMode(boolean bCursorMode) {
		m_DLCapCore.SetCursorMode(bCursorMode);
	}

	@Override
	public void SetWindowCapture(View hCapWnd) {
		m_DLCapCore.SetWindowCapture(hCapWnd);
	}

	@Override
	public void SetRotateDegree(int degree) {
		m_DLCapCore.SetRotateDegree(degree);
	}

	@Override
	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
		m_DLCapCore.GetWindowSize(nWidth, nHeight);
	}

	@Override
	public void SetMaxFPS(int nMaxFPS) {
		m_DLCapCore.SetMaxFPS(nMaxFPS);
	}

	@Override
	public void SetColorFormat(FrameBufferBase.COLOR_FORMAT nColorFormat) {
		m_DLCapCore.SetColorFormat(nColorFormat);
	}

	@Override
	public void SetRectDist(int nRectDist) {
		m_DLCapCore.SetRectDist(nRectDist);
	}

	@Override
	public void SetMaxFrameTime(int nMaxFrameTime) {
		m_DLCapCore.SetMaxFrameTime(nMaxFrameTime);
	}

	@Override
	public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException {
		return m_DLCapCore.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
	}

	@Override
	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
		m_DLCapCore.GetFrameBufSize(nWidth, nHeight);
	}

	@Override
	public boolean Start() throws WPSException {
		return m_DLCapCore.Start();
	}

	@Override
	public void RefreshScreen() throws WPSException {
		m_DLCapCore.RefreshScreen();
	}

	@Override
	public void Pause() {
		m_DLCapCore.Pause();
	}

	@Override
	public void Resume() {
		m_DLCapCore.Resume();
	}

	@Override
	public FrameBufferBase.STATUS GetStatus() {
		return m_DLCapCore.GetStatus();
	}

	@Override
	public void Stop() {
		m_DLCapCore.Stop();
	}

	@Override
	public void Close() {
		m_DLCapCore.Close();
	}

	@Override
	public void SetCursorPosition(Point point) {
		m_DLCapCore.SetCursorPosition(point);
	}

	@Override
	public void SetBitCount(short biBitCount) {
		m_DLCapCore.SetBitCount(biBitCount);
	}

	@Override
	public void Set16BitRGB(boolean bRGB565) {
		m_DLCapCore.Set16BitRGB(bRGB565);
	}

	/**
	 * Writes a packed rectangle from srcBuf into the full frame dstBuf. Rect edges are inclusive
	 * and bpp is bits per pixel. For bpp 16, rect left 10, right 19, top 5, bottom 6 and
	 * dstSize.cx 100, it copies 20 bytes per row to destination bytes 1020 and then 1220, while
	 * the source advances 20 bytes per row.
	 */
	static void CopyImageBuffer(byte[] srcBuf, byte[] dstBuf, Rect dstRect, Size dstSize, int bpp) {
		int BPP = bpp / 8;
		int ws = ((dstRect.right - dstRect.left) + 1) * BPP;
		int wd = dstSize.cx * BPP;
		int ptrs = 0;
		int ptrd = (dstRect.left + (dstRect.top * dstSize.cx)) * BPP;
		for (int i = dstRect.top; i <= dstRect.bottom; i++) {
			System.arraycopy(srcBuf, ptrs, dstBuf, ptrd, ws);
			ptrs += ws;
			ptrd += wd;
		}
	}

	// 還不支援MASK
	static void NoMask(ByteBuffer buf, byte[] pSorc, Size size, Rect rect, FrameBufferBase.COLOR_FORMAT nColorFormat) {

		// Any format not listed below keeps this two-byte default.
		int BPP = 2;
		switch (nColorFormat) {
		case CF_16BPP_0555:
		case CF_16BPP_565:
			BPP = 2;
			break;

		case CF_32BPP_0888:
		case CF_32BPP_8888:
		case CF_32BPP_X888:
			BPP = 4;
			break;
		}

		// Source stride is the full frame width and destination stride is the rectangle width, the
		// reverse of CopyImageBuffer, so this packs the rectangle out of the frame.
		int ws = size.cx * BPP;
		int wd = ((rect.right - rect.left) + 1) * BPP;

		// array() throws for a direct or read-only buffer. Writing starts at the array offset, not
		// at the buffer's position, and the position is not advanced.
		byte[] pDest = buf.array();
		int ptrd = buf.arrayOffset();
		int ptrs = (rect.left + (rect.top * size.cx)) * BPP;

		for (int i = rect.top; i <= rect.bottom; i++) {
			System.arraycopy(pSorc, ptrs, pDest, ptrd, wd);
			ptrs += ws;
			ptrd += wd;
		}
	}

	/**
	 * Handles the mask case by copying the rectangle unmasked through NoMask.
	 */
	static void IBMask(ByteBuffer pDest, byte[] pSorc, Size sizeFB, Rect rectIB, FrameBufferBase.COLOR_FORMAT nColorFormat)  {
		NoMask(pDest, pSorc, sizeFB, rectIB, nColorFormat);
	}
}
