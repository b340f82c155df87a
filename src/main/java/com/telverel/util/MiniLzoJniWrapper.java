/*
 * Loads the minilzo native library at class initialisation and exposes two static natives. The
 * compressor takes its output length as a one-element long array, and a failed load is only
 * logged.
 */
package com.telverel.util;

import android.util.Log;

public class MiniLzoJniWrapper {

	static {
 		try {
        	System.loadLibrary("minilzo");
        } catch( UnsatisfiedLinkError e ) {
        	Log.e( "AWSENDER", "MiniLzoJniWrapper:: Unsatisfied Link Error: Failed to load library [lzo]!" );
        }
    }
	
	public static native int lzo_init();
	public static native int lzo1x_1_compress( byte[] src, int srcN, byte[] dst, long[] dstN, byte[] wrkmem, int srcOffset );

}
