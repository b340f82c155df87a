package com.telverel.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 encoding of raw YUV frames through MediaCodec (DLCapCore's MediaCodec path). DLCapCore
 * converts each screen frame to the colour format get_color_format() names (a
 * MediaCodecInfo.CodecCapabilities constant: 21 = YUV420 semi-planar (NV12), 19 = YUV420 planar
 * (I420)) and hands it to h264_encode.
 */
public class EncodeDecodeVideo {

	/**
	 * Each input and output dequeue waits up to 20 ms.
	 */
	private static final long TIMEOUT_US = 20000;

	private static MediaCodec sCodec = null;
	private static int sColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	private static int sFps = 20;
	private static long sFrames = 0;
	private static final MediaCodec.BufferInfo sInfo = new MediaCodec.BufferInfo();
	/**
	 * A one-slot holder, so drain (shared with ScreenRecorder) can replace the saved SPS/PPS.
	 */
	private static final byte[][] sConfig = new byte[1][];

	/** Starts an encoder for mime at w x h; 0 on success, -1 on failure. */
	public static synchronized int h264_init(String mime, int w, int h, int fps, int bitrate) {
		// The old encoder goes first, so a failed init leaves none and h264_encode returns -4.
		h264_exit();
		try {
			MediaCodecInfo info = null;
			for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
				for (String type : ci.isEncoder() ? ci.getSupportedTypes() : new String[0]) {
					// The info == null check keeps the first matching encoder in MediaCodecList
					// order.
					if (info == null && type.equalsIgnoreCase(mime))
						info = ci;
				}
			}
			if (info == null)
				throw new IllegalStateException("no encoder for " + mime);
			// Semi-planar is preferred; planar is taken only when the encoder lists planar but not
			// semi-planar. Listing neither still requests semi-planar.
			sColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			boolean bSemiPlanar = false, bPlanar = false;
			for (int cf : info.getCapabilitiesForType(mime).colorFormats) {
				bSemiPlanar |= cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
				bPlanar |= cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			}
			if (!bSemiPlanar && bPlanar)
				sColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			// fps of 0 or less takes 20; sFps also divides the presentation times, so it must stay
			// non-zero.
			sFps = fps > 0 ? fps : 20;
			MediaFormat format = MediaFormat.createVideoFormat(mime, w, h);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, sColorFormat);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, sFps);
			// One key frame per second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			sCodec = MediaCodec.createByCodecName(info.getName());
			sCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			sCodec.start();
			Log.i("AWSENDER", "EncodeDecodeVideo:: " + info.getName() + " " + w + "x" + h + " colour " + sColorFormat);
			return 0;
		} catch (Exception e) {
			Log.e("AWSENDER", "EncodeDecodeVideo:: h264_init failed", e);
			h264_exit();
			return -1;
		}
	}

	public static synchronized void h264_exit() {
		if (sCodec != null) {
			try {
				sCodec.stop();
			} catch (Exception e) {
				Log.w("AWSENDER", "EncodeDecodeVideo:: stop: " + e);
			}
			sCodec.release();
			sCodec = null;
		}
		// The saved config and the frame count are reset too, so the next encoder's times start at
		// 0 and no old SPS/PPS is put before its frames.
		sConfig[0] = null;
		sFrames = 0;
	}

	/** The colour format the encoder's input must be in (see the class comment). */
	public static synchronized int get_color_format() {
		return sColorFormat;
	}

	/**
	 * Queues the frame in yuv (position to limit) and writes the next encoded frame to out from 0.
	 * Returns its length; -1 when no frame came out yet, -2 when the encoder took no input and gave
	 * no output (both worth a retry), -4 on an error or when the encoder is not open.
	 */
	public static synchronized int h264_encode(ByteBuffer yuv, ByteBuffer out) {
		if (sCodec == null)
			return -4;
		try {
			boolean bQueued = false;
			int in = sCodec.dequeueInputBuffer(TIMEOUT_US);
			if (in >= 0) {
				ByteBuffer ib = sCodec.getInputBuffer(in);
				ByteBuffer src = yuv.duplicate();
				ib.clear();
				// Copies at most what the input buffer holds, so a larger frame is cut. Only the
				// duplicate moves, so yuv's position is left alone.
				src.limit(src.position() + Math.min(src.remaining(), ib.remaining()));
				int n = src.remaining();
				ib.put(src);
				// Presentation time in microseconds from the frame count: at 20 fps, frame 3 gets
				// 3 * 1000000 / 20 = 150000.
				sCodec.queueInputBuffer(in, 0, n, sFrames++ * 1000000L / sFps, 0);
				bQueued = true;
			}
			int len = drain(sCodec, sInfo, sConfig, out, TIMEOUT_US);
			// A 0 from drain means nothing was ready: -1 if this call queued a frame, -2 if it did
			// not.
			return len != 0 ? len : (bQueued ? -1 : -2);
		} catch (Exception e) {
			Log.e("AWSENDER", "EncodeDecodeVideo:: h264_encode failed", e);
			return -4;
		}
	}

	/**
	 * Takes the next encoded frame out of codec into out (cleared, then rewound; DLCapCore sets
	 * the limit). The codec config (SPS/PPS) is kept in config[0] and put before every key frame,
	 * so the receiver can start decoding at any key frame. Returns the length, 0 when nothing is
	 * ready within timeoutUs, -4 when the frame does not fit in out.
	 */
	static int drain(MediaCodec codec, MediaCodec.BufferInfo info, byte[][] config, ByteBuffer out, long timeoutUs) {
		while (true) {
			// Format and buffer change notices loop back; only a timeout or a real buffer ends the
			// loop.
			int idx = codec.dequeueOutputBuffer(info, timeoutUs);
			if (idx == MediaCodec.INFO_TRY_AGAIN_LATER)
				return 0;
			if (idx < 0)
				continue;	// output format or buffers changed
			ByteBuffer ob = codec.getOutputBuffer(idx);
			ob.position(info.offset);
			ob.limit(info.offset + info.size);
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// A config buffer is kept, not returned; the loop goes on for a frame.
				config[0] = new byte[info.size];
				ob.get(config[0]);
				codec.releaseOutputBuffer(idx, false);
				continue;
			}
			boolean bKey = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
			// Example: a 30-byte config with a 5000-byte key frame gives len 5030; other frames
			// carry no config.
			int nCfg = (bKey && config[0] != null) ? config[0].length : 0;
			int len = info.size + nCfg;
			// Empty buffers are released and skipped.
			if (info.size == 0) {
				codec.releaseOutputBuffer(idx, false);
				continue;
			}
			// The whole frame is dropped, not truncated.
			if (len > out.capacity()) {
				codec.releaseOutputBuffer(idx, false);
				Log.e("AWSENDER", "EncodeDecodeVideo:: frame of " + len + " bytes exceeds " + out.capacity());
				return -4;
			}
			out.clear();
			if (nCfg > 0)
				out.put(config[0]);
			out.put(ob);
			// rewind leaves the limit at capacity; the caller relies on the returned length.
			out.rewind();
			codec.releaseOutputBuffer(idx, false);
			return len;
		}
	}
}
