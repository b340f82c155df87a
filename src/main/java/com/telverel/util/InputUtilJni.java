/*
 * Loads the native inpututil library when the class is first used and declares static native
 * methods that are implemented there. A failed load is only logged, so the class still loads and
 * each later native call throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

/**
 * Class that implements the input native functions
 */
public class InputUtilJni {
//------------------------------------------------------------
	
	static {
		// Library loading will be done when class is referenced.
		try {
			// Runs once, in the static initializer, before any method of this class can run.
			System.loadLibrary("inpututil");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "InputUtilJni:: Unsatisfied Link Error: Failed to load library [inpututil]!");
		}
	}	

//------------------------------------------------------------

	public native static int initInput();
	public native static int setScrInfo(int screenInfo);
	public native static int openMtEvent();
	public native static int cleanUp();
	public native static int irEvent( int key);
	public native static int keyEvent(int code, int status);
	public native static int ptrEvent(int x, int y, int status);
	public native static int mtUpAll();
	public native static int mtEvent(int status, int id, int x, int y);
	public native static int getAbsCoord(int[] slist, int[] xy, int status, int channel);
}
