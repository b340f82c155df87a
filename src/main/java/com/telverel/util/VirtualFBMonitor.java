package com.telverel.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Captures a View by drawing it into a Bitmap (scaled to the set width and height) and keeps the
 * pixels in a direct ByteBuffer: RGB565 when VirtualFBImpl.m_format is RGB_565, otherwise 32 bpp in
 * RGBA byte order, or BGRA when the format is BGRA_8888. run() is posted to the main thread by
 * VirtualFBImpl.CapturedImage, which waits on this object, so run() notifies when it is done.
 */
public class VirtualFBMonitor implements Runnable {

	/** Size of the last capture made by any monitor. */
	private static int sWidth = 0;
	private static int sHeight = 0;

	private View mView;
	private int mWidth = 0;		// requested size; 0 takes the view's own
	private int mHeight = 0;
	private int mCurWidth = 0;	// size of the pixels in mBuffer
	private int mCurHeight = 0;
	private Bitmap mBitmap = null;
	private ByteBuffer mBuffer = null;

	public VirtualFBMonitor(View target) {
		mView = target;
	}

	public synchronized void setContentView(Object source) {
		// Anything that is not a View clears the target, so the next run() captures nothing.
		mView = (source instanceof View) ? (View) source : null;
	}

	public synchronized void setWidth(int width) {
		mWidth = width;
	}

	public synchronized void setHeight(int height) {
		mHeight = height;
	}

	public static int getWidth() {
		return sWidth;
	}

	public static int getHeight() {
		return sHeight;
	}

	public synchronized int getCurrentWidth() {
		return mCurWidth;
	}

	public synchronized int getCurrentHeight() {
		return mCurHeight;
	}

	/** The last captured pixels (position 0), or null when nothing could be captured. */
	public synchronized ByteBuffer getter() {
		return mBuffer;
	}

	/** Drops the view and the pixel buffers. */
	public synchronized void freeByteBuffer() {
		mView = null;
		mBuffer = null;
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;
	}

	@Override
	public synchronized void run() {
		try {
			View v = mView;
			int vw = (v == null) ? 0 : v.getWidth(), vh = (v == null) ? 0 : v.getHeight();
			int w = mWidth > 0 ? mWidth : vw, h = mHeight > 0 ? mHeight : vh;
			// A missing view, or one not yet laid out (0 size), gives a null buffer rather than an
			// empty one.
			if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) {
				Log.w("AWSENDER", "VirtualFBMonitor:: nothing to capture (view " + vw + "x" + vh + ")");
				mBuffer = null;
				return;
			}
			int format = VirtualFBImpl.m_format;
			Bitmap.Config cfg = (format == VirtualFBImpl.HAL_PIXEL_FORMAT_RGB_565) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
			// The bitmap is reused while its size and config match.
			if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h || mBitmap.getConfig() != cfg)
				mBitmap = Bitmap.createBitmap(w, h, cfg);
			// Cleared to black, so transparent areas do not show the previous capture.
			mBitmap.eraseColor(Color.BLACK);
			Canvas canvas = new Canvas(mBitmap);
			// Fits the view to the requested size: a view 1080 wide drawn at 540 gets a factor of
			// 0.5.
			canvas.scale((float) w / vw, (float) h / vh);
			v.draw(canvas);

			// Sized from getRowBytes, which may include row padding, not from w alone.
			int size = mBitmap.getRowBytes() * h;
			if (mBuffer == null || mBuffer.capacity() != size)
				mBuffer = ByteBuffer.allocateDirect(size);
			mBuffer.clear();
			if (cfg == Bitmap.Config.RGB_565)
				mBitmap.copyPixelsToBuffer(mBuffer);
			else {
				// from the ARGB ints, as the bitmap's own byte order differs between hosts
				boolean bgra = format == VirtualFBImpl.HAL_PIXEL_FORMAT_BGRA_8888;
				int[] row = new int[w];
				for (int y = 0; y < h; y++) {
					mBitmap.getPixels(row, 0, w, 0, y, w, 1);
					// For ARGB 0x80112233 (A 80, R 11, G 22, B 33), RGBA gives 0x11223380 and BGRA
					// 0x33221180. putInt writes big-endian, so the bytes come out in that order.
					for (int c : row)
						mBuffer.putInt(bgra ? c << 24 | (c & 0xFF00) << 8 | (c >> 8 & 0xFF00) | c >>> 24
								: c << 8 | c >>> 24);       // B, G, R, A or R, G, B, A
				}
			}
			mBuffer.rewind();
			// The static size is shared by all monitors and is updated only after a successful
			// capture.
			mCurWidth = sWidth = w;
			mCurHeight = sHeight = h;
		} catch (Exception | OutOfMemoryError e) {
			Log.e("AWSENDER", "VirtualFBMonitor:: capture failed", e);
			// OutOfMemoryError is caught too, so an oversized bitmap leaves a null buffer instead
			// of ending the main thread.
			mBuffer = null;
		} finally {
			notifyAll();
		}
	}
}
