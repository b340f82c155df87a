/*
 * Loads the jpegrd native library when the class initialises and exposes two static native calls
 * that take a file path. A failed load is logged, not thrown, so either call can throw
 * UnsatisfiedLinkError later.
 */
package com.telverel.util;

import android.util.Log;

public class JpegRDJniWrapper {
	
	static {
 		try {
            System.loadLibrary("jpegrd");
        } catch( UnsatisfiedLinkError e ) {
        	Log.e( "AWSENDER", "JpegRDJniWrapper:: Unsatisfied Link Error: Failed to load library [jpegrd]!" );
        }
    }
		
    public static native int GetJpegHeader( int[] width, int[] height, String file_loc );

    public static native int LoadJpegFile( byte[] bmpdata, String file_loc, int width, int height, int bpp, int banks, int dcpan, int dcscan, int threads, boolean pixswap );
    
}
