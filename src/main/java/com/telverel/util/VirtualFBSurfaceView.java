package com.telverel.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Frames of the SurfaceView given to VirtualFBImpl.SetResource (a camera preview, say): its surface
 * is copied with PixelCopy (API 24 and later) into a Bitmap of the preview frame size, which
 * DLCapCore takes as pixels (getBitmap) or as a JPEG (getJPEG).
 */
public class VirtualFBSurfaceView {

	private static final int JPEG_QUALITY = 80;
	private static final VirtualFBSurfaceView sInstance = new VirtualFBSurfaceView();
	private Handler mHandler = null;

	public static VirtualFBSurfaceView getInstance() {
		return sInstance;
	}

	private static SurfaceView getSurfaceView() {
		Object o = VirtualFBImpl.getInstance().GetResource(null);
		return (o instanceof SurfaceView) ? (SurfaceView) o : null;
	}

	private static Rect getFrame() {
		SurfaceView v = getSurfaceView();
		return (v == null) ? new Rect() : v.getHolder().getSurfaceFrame();
	}

	/** Width of the surface's frame rounded down to a multiple of 16, as for a View; 0 without one. */
	public static int getPreviewFrameWidth() {
		// & ~15 rounds down to a multiple of 16: 1080 gives 1072, and 15 gives 0.
		return getFrame().width() & ~15;
	}

	public static int getPreviewFrameHeight() {
		return getFrame().height() & ~15;
	}

	/** A new Bitmap of the current frame (the caller recycles it), or null when none is ready. */
	public Bitmap getBitmap() {
		SurfaceView v = getSurfaceView();
		int w = getPreviewFrameWidth(), h = getPreviewFrameHeight();
		// PixelCopy of a SurfaceView needs API 24. No view, an invalid surface or a frame under 16
		// pixels gives null.
		if (v == null || w <= 0 || h <= 0 || Build.VERSION.SDK_INT < 24 || !v.getHolder().getSurface().isValid())
			return null;
		Bitmap bmp = Bitmap.createBitmap(w, h, VirtualFBImpl.m_format == VirtualFBImpl.HAL_PIXEL_FORMAT_RGB_565
				? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		// Stays -1 until the callback answers; a one-element array so the listener can write it.
		final int[] result = { -1 };
		final CountDownLatch done = new CountDownLatch(1);
		try {
			PixelCopy.request(v, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
				@Override
				public void onPixelCopyFinished(int copyResult) {
					result[0] = copyResult;
					done.countDown();
				}
			}, getHandler());
			// Waits at most 500 ms. On a timeout or an exception, result is still -1 and the
			// bitmap is recycled.
			done.await(500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e("AWSENDER", "VirtualFBSurfaceView:: PixelCopy failed", e);
		}
		if (result[0] != PixelCopy.SUCCESS) {
			bmp.recycle();
			return null;
		}
		return bmp;
	}

	/** The current frame as a JPEG in out: its length, 0 when no frame is ready, -1 when it does not fit. */
	public int getJPEG(byte[] out) {
		Bitmap bmp = getBitmap();
		if (bmp == null)
			return 0;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
		bmp.recycle();
		// A JPEG too large for out is discarded, not truncated.
		if (jpeg.size() > out.length) {
			Log.e("AWSENDER", "VirtualFBSurfaceView:: JPEG of " + jpeg.size() + " bytes exceeds " + out.length);
			return -1;
		}
		System.arraycopy(jpeg.toByteArray(), 0, out, 0, jpeg.size());
		return jpeg.size();
	}

	/** PixelCopy answers on this thread, so the capture thread can wait for it. */
	private synchronized Handler getHandler() {
		// Made once on first use and kept for the instance's life. The callback runs here, not on
		// the thread blocked in await.
		if (mHandler == null) {
			HandlerThread t = new HandlerThread("VirtualFBSurfaceView");
			t.start();
			mHandler = new Handler(t.getLooper());
		}
		return mHandler;
	}
}
