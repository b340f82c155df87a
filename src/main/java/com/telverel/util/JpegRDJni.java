package com.telverel.util;

import android.util.Log;

/**
 * Class that implements the jpeg reading native functions
 */
public class JpegRDJni {
//------------------------------------------------------------
	
	static {
		// Library loading will be done when class is referenced.
		try {
			// As in the other wrappers, a failed load is only logged, and later native calls throw
			// UnsatisfiedLinkError.
			System.loadLibrary("jpegrd");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "JpegRDJni:: Unsatisfied Link Error: Failed to load library [jpegrd]!");
		}
	}	

//------------------------------------------------------------

	public native static int getJpegHeader (int ret_width[], int ret_height[], String jpeg_path);
	
	public native static int loadJpegFile (byte[] buffer, String jpeg_path, int scale_width, int scale_height, 
			int left, int top, int buff_width, int buff_height, int bpp, boolean is_rgb565);

}
