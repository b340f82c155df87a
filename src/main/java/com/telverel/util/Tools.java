package com.telverel.util;

/**
 * Capture settings shared by the capture engine (DLCapCore) and the Screen activity.
 *
 * The RES_* values are the resolution caps (pixels, passed to FbJni.setFbMaxResolution for both
 * sides and used as the virtual display height) behind the Very High, High, Medium and Low menu
 * entries. Screen.fixResolution raises the top two for screens of 1280 pixels or more before it
 * copies them, so they are settable.
 */
public class Tools {

	/**
	 * Public and not final. Very High and High have setters; Medium and Low have none.
	 */
	public static int RES_VERYHIGH_VALUE = 1024;
	public static int RES_HIGH_VALUE = 800;
	public static int RES_MEDIUM_VALUE = 640;
	public static int RES_LOW_VALUE = 480;

	/** SurfaceFlinger frame-rate cap while mirroring raw frames; 0 (the H.264 paths) means no cap. */
	private static final int SF_MAX_FPS = 30;

	/**
	 * No check is made; the value is stored as given.
	 */
	public static void setResVeryHighValue(int value) {
		RES_VERYHIGH_VALUE = value;
	}

	public static void setResHighValue(int value) {
		RES_HIGH_VALUE = value;
	}

	/**
	 * The frame rate the framebuffer server (SurfaceFlinger) is limited to while the screen is
	 * sent as JPEG/LZO frames. DLCapCore drops it to 1 after 5 s without changes and restores this
	 * value once something changes.
	 */
	public static int getSFMaxFPS() {
		return SF_MAX_FPS;
	}
}
