package com.telverel.util;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Screen capture to H.264 through MediaProjection: a VirtualDisplay mirrors the screen onto a
 * MediaCodec encoder's input surface, and getVdH264 hands out the encoded frames.
 * The VirtualDisplay is made once per MediaProjection (later Android versions allow only one) and
 * kept across closeVdCap/openVdCap, which only swap its surface and size.
 */
public class ScreenRecorder {

	private static final String MIME = "video/avc";
	/**
	 * Each getVdH264 waits up to 50 ms for an encoded frame.
	 */
	private static final long TIMEOUT_US = 50000;
	/** testEncoder results: "WxH" -> { time of the test, 1 supported / 0 not }. */
	private static final HashMap<String, long[]> sTested = new HashMap<String, long[]>();

	private final MediaProjection mProjection;
	private final int mWidth, mHeight, mBitRate, mDpi;
	private MediaCodec mEncoder = null;
	private Surface mSurface = null;
	private VirtualDisplay mDisplay = null;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	private final byte[][] mConfig = new byte[1][];
	private final MediaProjection.Callback mCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			Log.i("AWSENDER", "ScreenRecorder:: projection stopped");
			closeVdCap();
		}
	};

	public ScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection mp) {
		mWidth = width;
		mHeight = height;
		mBitRate = bitrate;
		// dpi of 0 or less takes 1, so the virtual display always gets a positive density.
		mDpi = dpi > 0 ? dpi : 1;
		mProjection = mp;
	}

	private static MediaFormat format(int w, int h, int bitrate, int fps) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// bitrate 0 means 2 Mbit/s and fps 0 means 30; testEncoder passes both as 0.
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : 2000000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps > 0 ? fps : 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// a still screen keeps producing frames, so the capture loop's poll is answered
		format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000);
		return format;
	}

	/**
	 * Whether an H.264 encoder takes frames of w x h from a surface: checks the encoders' declared
	 * sizes, then configures and starts one. A result is kept for ms milliseconds (Screen probes
	 * ever smaller sizes and asks again on each start).
	 */
	public static synchronized boolean testEncoder(int w, int h, int ms) {
		String key = w + "x" + h;
		long now = System.currentTimeMillis();
		long[] cached = sTested.get(key);
		// Results are reused while they are younger than ms, whether they were supported or not.
		if (cached != null && now - cached[0] < ms)
			return cached[1] == 1;
		boolean bOk = false;
		for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			// Probing stops after the first encoder that works.
			if (bOk || !ci.isEncoder())
				continue;
			for (String type : ci.getSupportedTypes()) {
				if (bOk || !type.equalsIgnoreCase(MIME))
					continue;
				MediaCodec codec = null;
				Surface surface = null;
				try {
					MediaCodecInfo.VideoCapabilities vc = ci.getCapabilitiesForType(MIME).getVideoCapabilities();
					// A codec that reports no video capabilities is still tried by configuring it.
					if (vc != null && !vc.isSizeSupported(w, h))
						continue;
					codec = MediaCodec.createByCodecName(ci.getName());
					codec.configure(format(w, h, 0, 0), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					surface = codec.createInputSurface();
					// Support is counted only when configure, createInputSurface, start and stop
					// all succeed.
					codec.start();
					codec.stop();
					bOk = true;
				} catch (Exception e) {
					Log.w("AWSENDER", "ScreenRecorder:: " + ci.getName() + " refuses " + key + ": " + e);
				} finally {
					// Released in every case, so a probe leaves no codec or surface behind.
					if (surface != null)
						surface.release();
					if (codec != null)
						codec.release();
				}
			}
		}
		// Failures are cached as well.
		sTested.put(key, new long[] { now, bOk ? 1 : 0 });
		Log.i("AWSENDER", "ScreenRecorder:: testEncoder " + key + " = " + bOk);
		return bOk;
	}

	/** Starts mirroring the screen into a new encoder; fps 0 takes 30. 0 on success, -1 on failure. */
	public synchronized int openVdCap(int width, int height, int bitrate, int fps) {
		// Releases any running encoder first; the VirtualDisplay is kept.
		closeVdCap();
		int w = width > 0 ? width : mWidth, h = height > 0 ? height : mHeight;
		try {
			if (mProjection == null)
				throw new IllegalStateException("no MediaProjection");
			mEncoder = MediaCodec.createEncoderByType(MIME);
			mEncoder.configure(format(w, h, bitrate > 0 ? bitrate : mBitRate, fps), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mSurface = mEncoder.createInputSurface();
			mEncoder.start();
			// The display and the stop callback are made only once per recorder; later opens
			// resize it and give it the new surface.
			if (mDisplay == null) {
				mProjection.registerCallback(mCallback, null);
				mDisplay = mProjection.createVirtualDisplay("AWSENDER-VD", w, h, mDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
			} else {
				mDisplay.resize(w, h, mDpi);
				mDisplay.setSurface(mSurface);
			}
			Log.i("AWSENDER", "ScreenRecorder:: openVdCap " + w + "x" + h);
			return 0;
		} catch (Exception e) {
			Log.e("AWSENDER", "ScreenRecorder:: openVdCap failed", e);
			closeVdCap();
			return -1;
		}
	}

	/**
	 * Writes the next encoded frame to out from 0 (SPS/PPS before key frames). Returns its length,
	 * 0 when none is ready yet, or a negative value when capture is closed or failed.
	 */
	public synchronized int getVdH264(ByteBuffer out) {
		// Returns -1 both when closed and on an error; 0 (nothing yet) and -4 (frame too large)
		// come from drain.
		if (mEncoder == null)
			return -1;
		try {
			return EncodeDecodeVideo.drain(mEncoder, mInfo, mConfig, out, TIMEOUT_US);
		} catch (Exception e) {
			Log.e("AWSENDER", "ScreenRecorder:: getVdH264 failed", e);
			return -1;
		}
	}

	/** Stops the encoder; the VirtualDisplay is kept, without a surface, for the next openVdCap. */
	public synchronized void closeVdCap() {
		// The surface is detached before the encoder and surface are released, so the display is
		// never left drawing into a released surface.
		if (mDisplay != null)
			mDisplay.setSurface(null);
		if (mEncoder != null) {
			try {
				mEncoder.stop();
			} catch (Exception e) {
				Log.w("AWSENDER", "ScreenRecorder:: stop: " + e);
			}
			mEncoder.release();
			mEncoder = null;
		}
		if (mSurface != null)
			mSurface.release();
		mSurface = null;
		// The next encoder sends its own SPS/PPS, and the old one must not be put before its
		// frames.
		mConfig[0] = null;
	}
}
