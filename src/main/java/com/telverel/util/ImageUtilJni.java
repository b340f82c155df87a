package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Class that implements the image conversion native functions
 */
public class ImageUtilJni {
//------------------------------------------------------------
	
	static {
		// Library loading will be done when class is referenced.
		try {
			// On failure only an error is logged. The native methods below then throw
			// UnsatisfiedLinkError when called.
			System.loadLibrary("imageutil_2_1");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "ImageUtilJni:: Unsatisfied Link Error: Failed to load library [imageutil_2_1]!");
		}
	}	

//------------------------------------------------------------
	
	/**
     * Convert pixel data from BGRA to RGBA
     * @pixels pixel data
     * @width bitmap width
     * @height bitmap height
     */
	public native static void BGRAtoRGBA(byte[] pixels, int width, int height);
	
	/**
	 * Same conversion as BGRAtoRGBA, on a ByteBuffer instead of a byte array.
	 */
	public native static void BGRAtoRGBAforDirectBuf(ByteBuffer pixels, int width, int height);
	

	/**
	 * Each source pixel takes four bytes and becomes two in dest, so width 4 and height 2 read 32
	 * bytes and write 16.
	 */
	public native static int BGRA8888ToBGR565(byte[] src, ByteBuffer dest,
			int width, int height);
	
	public native static int RGBA8888ToBGR565(byte[] src, ByteBuffer dest,
			int width, int height);
	
	public native static void BGR565ToBGRA8888(byte[] pixels, int width, int height);
	
    /**
     * Rotate a bitmap into the destination buffer
     * @src bitmap source
     * @dest destination buffer
     * @width source width
     * @height source height
     * @bpp bits per pixel
     * @degree rotation degree
     * @return 0 on success
     */
    public native static int rotateBitmap(byte[] src, ByteBuffer dest,
			int width, int height, int bpp, int degree);
    
    public native static int RGBToYUV(byte[] srcBuf, ByteBuffer dstBuf, int width, int height, int srcFormat, int yuvFormat, int isNeon);

    public native static int rotateYUV420(byte[] data, int width, int height, int degree);
    
    public native static int mirrorYUV420(byte[] data, int width, int height);
    
    public native static void moveImageBlockToStartingPoint(byte[] data, int width, int height, int blockX, int blockY, int startX, int startY, int blockSize);

}
