package com.telverel.wps;

import android.media.projection.MediaProjection;

/**
 * Process-wide capture settings shared by the protocol classes and the app's screens.
 */
public class Global {
	public static boolean bGetFrameDirectly = false;
	public static boolean bUseMediaProjection = false;
	public static boolean bUseH264 = false;
	public static boolean bUseCameraJpegCap = false;
	public static boolean bEnableScanDirtyRect = true;
	/** The engineer preference "scandirtyrect": off, every frame is sent whole (the capture modes set the flag above). */
	public static boolean bScanDirtyRectPref = true;
	public static boolean bUseKitkat264 = false;
	public static boolean bUseMediaCodec = false;
	public static boolean m_bAutoDisableGetJpegDirectly = false;
	public static boolean bGetJpegDirectly = true;
	public static boolean bUseNativeToReadFB = false;
	public static boolean bAudioProjection = false;
	public static boolean bEnableRemoteControl = false;
	public static boolean bGoToHomeScreen = false;

	public static int vdWidth = 1280;
	public static int vdHeight = 720;
	public static int vdBitRate = 6000000;
	public static int nQuality = 85;
	public static int nResolution = 0;

	/**
	 * When this is set on API 29 or later, AudioSender records the phone's playback instead of the
	 * microphone.
	 */
	public static MediaProjection mediaProjection = null;
	public static DLCapPool dlcapPool = new DLCapPool();
	public static Benchmark screenBenchmark = new Benchmark();

	/**
	 * Frame rate of one capture session: the capture thread reports each frame's time in ms,
	 * the Screen's benchmark dialog reads the session's duration and its frames per second.
	 */
	public static class Benchmark {
		private long m_nStartTime = 0;
		private long m_nEndTime = 0;
		private long m_nFrames = 0;
		private long m_nTotalMs = 0;
		private long m_nMinMs = 0;
		private long m_nMaxMs = 0;

		/**
		 * Clears every counter so a new session's rates don't mix with the last one's.
		 */
		public synchronized void setInit() {
			m_nStartTime = m_nEndTime = 0;
			m_nFrames = m_nTotalMs = m_nMinMs = m_nMaxMs = 0;
		}

		public synchronized void setStartTime(long time) {
			m_nStartTime = time;
		}

		public synchronized void setEndTime(long time) {
			m_nEndTime = time;
		}

		public synchronized void setValue(long msPerFrame) {
			// A frame of 0 ms or less counts as 1 ms, so the rate divisions below never divide by
			// zero.
			if (msPerFrame <= 0)
				msPerFrame = 1;
			// The first frame sets the minimum, since m_nMinMs starts at 0.
			if (0 == m_nFrames || msPerFrame < m_nMinMs)
				m_nMinMs = msPerFrame;
			if (msPerFrame > m_nMaxMs)
				m_nMaxMs = msPerFrame;
			m_nTotalMs += msPerFrame;
			m_nFrames++;
		}

		public synchronized long getDuration() {
			// Gives 0 when the end is unset or lies before the start.
			return Math.max(0, m_nEndTime - m_nStartTime);
		}

		public synchronized double getAvg() {
			// Example: 30 frames totalling 1000 ms give 30.0 frames per second.
			return 0 == m_nTotalMs ? 0 : 1000.0 * m_nFrames / m_nTotalMs;
		}

		// the slowest frame gives the lowest rate, the fastest the highest
		public synchronized double getMax() {
			return 0 == m_nMinMs ? 0 : 1000.0 / m_nMinMs;
		}

		public synchronized double getMin() {
			return 0 == m_nMaxMs ? 0 : 1000.0 / m_nMaxMs;
		}
	}
}
