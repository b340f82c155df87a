/*
 * Loads either the NEON or the plain build of the wpsutil native library and exposes its
 * frame-buffer, bitmap, JPEG and device calls as static natives. Each getFB* helper makes a fresh
 * getFBInfo call into new one-element arrays and returns a single field. If getFBInfo returns a
 * negative code, the helper returns -1 instead.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class WPSUtilJniWrapper {
	
	 public static final int FMT_RGB565 = 0;
	 public static final int FMT_BGR565 = 1;
	 public static final int FMT_RGBA8888 = 2;
	 public static final int FMT_BGRA8888 = 3;
	 
	 static {
 		// Calling IsNeonSupport runs CheckNeonJniWrapper's static block first. If checkneon failed
 		// to load, that call throws UnsatisfiedLinkError and this catch handles it, so neither
 		// wpsutil build is loaded. Any result other than 1 picks the plain build.
 		try {
 			if ( CheckNeonJniWrapper.IsNeonSupport() == 1 ) {
 				System.loadLibrary("wpsutil-neon");
 				Log.i( "AWSENDER", "WPSUtilJniWrapper:: load wpsutil-neon" );
 			}
 			else {
 				System.loadLibrary("wpsutil");
 				Log.i( "AWSENDER", "WPSUtilJniWrapper:: load wpsutil" );
 			}
        } catch( UnsatisfiedLinkError e ) {
        	// The same message is logged whichever of the two builds failed to load.
        	Log.e( "AWSENDER", "WPSUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [wpsutil]!" );
        }
    }
		
	public static native int InitFB();
	
	public static native int CleanUpFB();
	
	public static native int RotateBitmap( byte[] buffer, int offbmp, int offpad, int rotation, int bpp );
	
	public static native int ScanDirtyRect( byte[] oldbmp, byte[] newbmp, int width, int height, int bmpbpp, int frmbpp, int threads, byte[] mptbl );
	public static native int ConvertBufferColor();
	public static native int UpdateScreen();
	
	public static native int EncodeJpeg( int bwid, int bhgt, int dw, int dh, int tpdx, int tpdy, byte[] data, int quality, byte[] jpdata, int[] bpanks, int[] scans );
	public static native int DeviceDiscover( byte[] buf, int frmbpp, int bufln, int pgln );
	public static native int InitBuffer( ByteBuffer buffer );
	public static native int RegisterAll();

	public static native int SetFBMaxResolution( int width, int height );
	public static native int StopFBServer();
	public static native int SetFBServerType( int type );
	
	public static native int GetFBServerType();
	public static native int getFBData( byte[] buffer );
	/**
	 * The helpers below pass one-element arrays and read element 0 only when the return is
	 * non-negative. The memory length, line length and offsets come back as long, while
	 * resolution, bpp and colour offsets come back as int.
	 */
	public static native int getFBInfo(	long[] smem_len, long[] line_length, 
										int[] xres, int[] yres, 
										long[] xoffset, long[] yoffset, 
										int[] bpp, int[] roffset, int[] goffset, int[] boffset);
	
	/**
	 * Returns smem_len from a fresh query, or -1 without logging when the return is negative.
	 */
	public static long getFBSize() {
 		
		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		long len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0 ) {
			len = smem_len[0];
		} 
		
		return len;	
 	}
	
	/**
	 * Works like getFBSize but returns line_length.
	 */
	public static long getFBLineLen() {
 		
		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		long len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0 ) {
			len = line_length[0];
		} 
		
		return len;	
 	}
 	
 	/**
 	 * Returns xres, or -1 after logging the negative code. This helper and getFBYRes are the only
 	 * getters that log.
 	 */
 	public static int getFBXRes()	{
 		
 		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		int len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0 ) {
			len = xres[0];
		} 
		else 
			Log.e( "AWSENDER", "WPSUtilJniWrapper:: " + ret );
		
		return len;		 		 
 	}

 	/**
 	 * Each helper makes its own native query, so calling getFBXRes then getFBYRes may read two
 	 * different states. For one consistent set of values, call getFBInfo once directly.
 	 */
 	public static int getFBYRes()	{
 		
 		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		int len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0  ) {
			len = yres[0];		
		} 
		else 
			Log.e( "AWSENDER", "WPSUtilJniWrapper:: " + ret );
		
		return len;		
 	}  
 	
 	/**
 	 * Returns xoffset as a long, or -1 without logging when the query fails.
 	 */
 	public static long getFBXOffset()	{
 		
 		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		long len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0  ) {
			len = xoffset[0];		
		} 
		
		return len;		
 	}
 	
 	public static long getFBYOffset()	{
 		
 		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		long len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0  ) {
			len = yoffset[0];		
		} 
		
		return len;		
 	}
 	
 	/**
 	 * Returns bpp from a fresh query, or -1 without logging when getFBInfo returns a negative
 	 * code.
 	 */
 	public static int getFBBPP()	{
 		
 		long[]	smem_len = new long[1];
		long[]	line_length = new long[1];
 		
 		int[]	xres = new int[1];
 		int[]	yres = new int[1];
 		
 		long[]	xoffset = new long[1];
 		long[]	yoffset = new long[1];
 		
 		int[]	bpp = new int[1];
 		int[]	roffset = new int[1];
 		int[]	goffset = new int[1];
 		int[]	boffset = new int[1];
		
 		int len = -1;
 		int ret = -1;
 		
		if ( ( ret = WPSUtilJniWrapper.getFBInfo( smem_len, line_length,
												  xres, yres,
												  xoffset, yoffset,
												  bpp, roffset, goffset, boffset ) ) >= 0  ) {
			len = bpp[0];		
		} 
		
		return len;		
 	}
 	
 	/**
 	 * The JPEG device-node calls pass the node only as a plain int nodefd, and nothing in this
 	 * class tracks whether it is still open.
 	 */
 	public static native int openJpegDevNode( int formatI420, int dimln );
 	public static native int closeJpegDevNode( int nodefd );
 	
 	public static native int getJpegFromDevNode( int nodefd, byte[] jpdata, int quality, int flags );
	
}
