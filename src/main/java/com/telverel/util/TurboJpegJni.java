/*
 * Loads the native JPEG libraries when the class initialises and exposes one native encoder. Each
 * load has its own try, so a missing library is only logged and the rest are still tried. The
 * class always initialises, and an unlinked encodeJpeg fails only when it is called.
 */
package com.telverel.util;

import android.util.Log;

public class TurboJpegJni {

    static {
		try{
		System.loadLibrary("jpeg-turbo");
		}catch(UnsatisfiedLinkError ule){
			Log.e("AWSENDER", "TurboJpegJni:: Unsatisfied Link Error: Failed to load library [jpeg-turbo]!");
		}
		try{
			System.loadLibrary("jpeg-turbo-neon");
		}catch(UnsatisfiedLinkError ule){
			Log.e("AWSENDER", "TurboJpegJni:: Unsatisfied Link Error: Failed to load library [jpeg-turbo-neon]!");
		}
		try{
       		System.loadLibrary("tjencode");
		}catch(UnsatisfiedLinkError ule){
			Log.e("AWSENDER", "TurboJpegJni:: Unsatisfied Link Error: Failed to load library [tjencode]!");
		}
    }

    public static native int encodeJpeg(int width, int height, int bpp, int jpegQuality,
                                        int pixelFormat, int rotateDegree,
                                        byte[] in, int outCapacity,
                                        byte[] out, int[] outArraySize, int[] outJpegSize);
}
