/*
 * Abstract source of image blocks. Open takes a DLCAP_IB_FUNC callback that receives the blocks.
 * Start, Pause, Resume, Stop and Close drive the source, and GetStatus reports one of the three
 * STATUS values. The live-capture setters default to doing nothing, so a picture source needs no
 * override for them.
 */
package com.telverel.wps;

import android.graphics.Point;
import android.view.View;

import java.nio.IntBuffer;

/**
 * A source of image blocks: the live screen (DLCapCore, through DLCap) or a picture (IFLoader).
 */
public abstract class FrameBufferBase {

	public enum COLOR_FORMAT {
		CF_16BPP_0555, CF_16BPP_565, CF_32BPP_0888, CF_32BPP_8888, CF_32BPP_X888
	}

	public enum STATUS {
		STATUS_STOP, STATUS_PLAY, STATUS_PAUSE
	}

	// settings that only a live capture uses
	public void SetCursorMode(boolean bCursorMode) {}
	public void SetWindowCapture(View hCapWnd) {}
	public void SetMaxFPS(int nMaxFPS) {}
	public void SetRectDist(int nRectDist) {}
	public void SetMaxFrameTime(int nMaxFrameTime) {}
	public void SetCursorPosition(Point point) {}
	public void SetSelectFmt(IBClient.IB_FORMAT SelectFmt) {}

	public abstract void SetRotateDegree(int degree);
	/**
	 * Being void, this and GetFrameBufSize can report sizes only through the two IntBuffer
	 * arguments.
	 */
	public abstract void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight);
	public abstract void SetColorFormat(COLOR_FORMAT nColorFormat);
	public abstract void SetBitCount(short biBitCount);
	public abstract void Set16BitRGB(boolean bRGB565);
	public abstract int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException;
	public abstract void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight);
	public abstract boolean Start() throws WPSException;
	public abstract void RefreshScreen() throws WPSException;
	public abstract void Pause();
	public abstract void Resume();
	public abstract STATUS GetStatus();
	public abstract void Stop();
	public abstract void Close();
}
