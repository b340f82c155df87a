package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Class that implements the framebuffer native function
 */
public class FbJni {
	/**
	 * Log tag shared with the other native wrapper classes in this package, so their messages can
	 * be filtered together.
	 */
	private static final String tag = "AWSENDER";
	/**
	 * Pixel format codes. initViewFb and initCameraFb both pass FMT_RGBA8888 to VirtualFBImpl.
	 */
	public static final int FMT_RGB565 = 0;
	public static final int FMT_BGR565 = 1;
	public static final int FMT_RGBA8888 = 2;
	public static final int FMT_BGRA8888 = 3;
	public static final int FMT_ARGB8888 = 4;
	public static final int FMT_ABGR8888 = 5;

	/**
	 * Server type codes for setFbServerType. The view and camera initializers select
	 * FB_SERVER_VIRTUAL.
	 */
	public static final int FB_SERVER_FB0 = 0;
	public static final int FB_SERVER_SF = 1;
	public static final int FB_SERVER_TEGRA = 2;
	public static final int FB_SERVER_VIRTUAL = 3;
	
	/**
	 * Not final, so any caller can reassign this default path.
	 */
	public static String FB_DEF_PATH = "/dev/graphics/fb0";
	
	static {
		// Library loading will be done when class is referenced.
		try {
			// If loading fails the class still initializes, but every native method below throws
			// UnsatisfiedLinkError when called.
			System.loadLibrary("fb");
			Log.i(tag, "FbJni:: load fb");
		} catch (UnsatisfiedLinkError e) {
			Log.e(tag, "FbJni:: Unsatisfied Link Error: Failed to load library [fb]!");
		}
	}	

//------------------------------------------------------------
	
	/** save framebuffer size */
	static long[] smem_len = new long[1];
	/** save framebuffer line length */
	static long[] line_length = new long[1];
	/** save screen x resolution */
	static int[] xres = new int[1];
	/** save screen y resolution */
	static int[] yres = new int[1];
	/** save x offset */
	static long[] xoffset = new long[1];
	/** save y offset*/
	static long[] yoffset = new long[1];
	/** save bits per pixel */
	static int[] bits_per_pixel = new int[1];
	/** save red bits offset */
	static int[] roffset = new int[1];
	/** save green bits offset*/
	static int[] goffset = new int[1];
	/** save blue bits offset*/
	static int[] boffset = new int[1];

//------------------------------------------------------------

	/**
     * Initialize virtual frame buffer server with view 
     */
	public static int initViewFb(float scale, Object v) {
		// The server type is chosen first, and initFb runs last, after scale, format and resource
		// are set. Returns initFb's result: 0 on success, negative on error.
		setFbServerType(FB_SERVER_VIRTUAL);
		VirtualFBImpl.getInstance().SetScaleFactor(scale);
		VirtualFBImpl.getInstance().SetFormat(FMT_RGBA8888);
		VirtualFBImpl.getInstance().SetResource(v);

		return initFb();
	}
	
//------------------------------------------------------------

	/**
     * Initialize virtual frame buffer server with Camera view 
     */
	public static int initCameraFb(float scale, Object c) {
		// Same sequence as initViewFb; only the resource object differs.
		setFbServerType(FB_SERVER_VIRTUAL);
		VirtualFBImpl.getInstance().SetScaleFactor(scale);
		VirtualFBImpl.getInstance().SetFormat(FMT_RGBA8888);
		VirtualFBImpl.getInstance().SetResource(c);

		return initFb();
	}

//------------------------------------------------------------

	/**
     * Initialize framebuffer for capture screen
     */
	public static int initFb(int try_times) {
		int i;
		int ret = -1;

		// Calls initFb up to try_times times and sleeps 100 ms after each failure, including the
		// last one, so five failing tries cost about 500 ms. With try_times of zero or less
		// nothing is tried and -1 is returned.
		for (i = 0; i < try_times; i ++) {
			ret = initFb();
			if (ret >= 0)
				break;
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag for the caller and stops retrying. The last failing
				// result is returned.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return ret;
	}

//------------------------------------------------------------	

	public static int setFbMaxFpsProc(int fps) {
		int ret;
		// The framebuffer is opened only to set the fps, and it is closed again even when initFb
		// failed. An initFb error is returned in preference to the setFbMaxFps result.
		ret = FbJni.initFb();
		int retFps = FbJni.setFbMaxFps(fps);
		FbJni.cleanUpFb();
		return (ret < 0) ? ret : retFps;
	}
//------------------------------------------------------------
   public static long getFbSize() {
        long ret = -1;
        int r;
        
        // Each getter below calls getFbInfo afresh, reads one field from the one-element static
        // arrays and returns -1 on a negative result. All threads share these arrays, so
        // concurrent callers need their own locking.
        r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
        		yoffset, bits_per_pixel, roffset, goffset, boffset);
        if(r >= 0)
            ret = smem_len[0];

        return ret;
    }

//------------------------------------------------------------
   public static long getFbLineLen() {
       long ret = -1;
       int r;
       
       r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
       		yoffset, bits_per_pixel, roffset, goffset, boffset);
       if(r >= 0)
           ret = line_length[0];
       
       return ret;
   }
//------------------------------------------------------------
   public static int getFbXRes() {
       int ret = -1;
       int r;
   
       r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
       		yoffset, bits_per_pixel, roffset, goffset, boffset);
       // Only the x and y resolution getters log the native error code.
       if(r >= 0)
           ret = xres[0];
       else
           Log.e(tag, "FbJni:: " + r);
       
       return ret;
   }
//------------------------------------------------------------
public static int getFbYRes() {
    int ret = -1;
    int r;

    r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
    		yoffset, bits_per_pixel, roffset, goffset, boffset);
    if(r >= 0)
        ret = yres[0];
    else
        Log.e(tag, "FbJni:: " + r);
    
    return ret;
}
//------------------------------------------------------------
public static long getFbXOffset() {
    long ret = -1;
    int r;
    
    r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
    		yoffset, bits_per_pixel, roffset, goffset, boffset);
    if(r >= 0)
        ret = xoffset[0];
    
    return ret;
}
//------------------------------------------------------------
public static long getFbYOffset() {
    long ret = -1;
    int r;
    
    r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
    		yoffset, bits_per_pixel, roffset, goffset, boffset);
    if(r >= 0)
        ret = yoffset[0];
    
    return ret;
}
//------------------------------------------------------------
public static int getFbBpp() {
    int ret = -1;
    int r;
    
    r = getFbInfo(smem_len, line_length, xres, yres, xoffset,
    		yoffset, bits_per_pixel, roffset, goffset, boffset);
    if(r >= 0)
        ret = bits_per_pixel[0];

    return ret;
}


//------------------------------------------------------------
	/**
     * Initialize framebuffer for capture screen
     * return 0 on success and <0 on error
     */
    public native static int initFb();

//------------------------------------------------------------
    /**
     * Close framebuffer
     * @return 0 on success and <0 on error
     */
    public native static int cleanUpFb();

//------------------------------------------------------------
    /**
     * Get framebuffer information
     * @param smem_len framebuffer buffer length
     * @param line_length framebuffer scan line length
     * @param xres framebuffer x resolution
     * @param yres framebuffer y resolution
     * @param xoffset framebuffer x offset
     * @param yoffset framebuffer y offset
     * @param bits_per_pixel framebuffer bits per pixel
     * @param roffset framebuffer red channel offset
     * @param goffset framebuffer green channel offset
     * @param boffset framebuffer blue channel offset
     * @return >=0 means success and <0 means error
     */
    public native static int getFbInfo(long smem_len[], long line_length[], int xres[],
    		int yres[], long xoffset[], long yoffset[], int bits_per_pixel[],
    		int roffset[], int goffset[], int boffset[]);

//------------------------------------------------------------
    /**
     * Get screen width.
     * @return screen width or <0 on error
     */
    public native static int getScreenWidth();

//------------------------------------------------------------
    /**
     * Get screen height.
     * @return screen height or <0 on error
     */
    public native static int getScreenHeight();

//------------------------------------------------------------
    /**
     * Capture screen.
     * @return 0 on success and <0 on error
     */
    public native static int updateScreen();

//------------------------------------------------------------
    /**
     * Get the package name from the framebuffer server.
     * @return package name or null
     */
    public native static String getPackageName(String title);

//------------------------------------------------------------
    /**
     * Set the maximum frame rate from the client of the framebuffer server.
     * @return 0 on success and <0 on error
     */
    public native static int setFbMaxFps(int max_fps);

//------------------------------------------------------------
    /**
     * Set the maximum resolution of the framebuffer server.
     * @return 0 on success and <0 on error
     */
    public native static int setFbMaxResolution(int width, int height);

//------------------------------------------------------------
    /**
     * Set the framebuffer path.
     * @return 0 on success and <0 on error
     */
    public native static int setFbPath(String fb_path);
    
//------------------------------------------------------------
    /**
     * Set the framebuffer server type.
     * @return 0 on success and <0 on error
     */
    public native static int setFbServerType(int server_type);

//------------------------------------------------------------
    /**
     * Stop the framebuffer server.
     * @return 0 on success and <0 on error
     */
    public native static int stopFbServer();

//------------------------------------------------------------
    /**
     * Get the framebuffer server type.
     * @return server type <0 on error
     */
    public native static int getFbServerType();

//------------------------------------------------------------
//------------------------------------------------------------
//------------------------------------------------------------
    
    /**
     * Open x264 encoder.
     *
     * @param rotate_degree screen rotation in degrees
     * @param quality encoding quality
     * @return x264 frame size, <0 on error
     */
    public native static int openX264(int rotate_degree, int quality);

//------------------------------------------------------------

    /**
     * Close x264 encoder.
     *
     * @return 0 on success, <0 on error
     */
    public native static int closeX264();

//------------------------------------------------------------

    /**
     * Get x264 encoded frame.
     *
     * @param frame frame data buffer
     * @param rotate_degree screen rotation in degrees
     * @param quality encoding quality
     * @return :
     *     positive: data length,
     *     negative: exception,
     *     zero: no date(no key frame available).
     */
    public native static int getX264Frame(byte[] frame, int rotate_degree, int quality);
    
//------------------------------------------------------------

    /**
     * Open kitkat capture and encode.
     *
     * @param width frame width
     * @param height frame height
     * @param bitrate bitrate
     * @param fps framerate
     * @return kitkat frame size, <0 on error
     */
    public native static int openKitkatCap(int width, int height, int bitrate, int fps);

//------------------------------------------------------------

    /**
     * Close kitkat capture and encode.
     *
     * @return 0 on success, <0 on error
     */
    public native static int closeKitkatCap();

//------------------------------------------------------------

    /**
     * Get kitkat encoded frame.
     *
     * @param frame frame data buffer
     * @return :
     *     positive: data length,
     *     negative: exception,
     *     zero: no date(no key frame available).
     */
    public native static int getKitkatH264(ByteBuffer frame);

//------------------------------------------------------------

    /**
     * Initialize pixel bufer addresses.
     *
     * @param px_buf pixel bufer address
     * @return buffer length of 0 on exception.
     */
    public native static int initBuffer(ByteBuffer px_buf);


	
	
}
