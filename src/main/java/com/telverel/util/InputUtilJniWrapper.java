/*
 * Loads the inpututil native library at class initialisation and exposes its input and screen
 * calls as static natives returning int. A failed load is only logged, so a missing library shows
 * up as UnsatisfiedLinkError on the first native call.
 */
package com.telverel.util;

import android.util.Log;

public class InputUtilJniWrapper {
	
	static {
 		try {
            System.loadLibrary("inpututil");
        } catch( UnsatisfiedLinkError e ) {
        	Log.e( "AWSENDER", "InputUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [inpututil]!" );
        }
    }
	
	public static native int PtrEvent( int fd, int absX, int absY );
	
	public static native int KeyEvent( int fd, int keyCode );
	
	public static native int InitInput();
	
	public static native int SetScrInfo( int srcW, int srcH, int rotation ); 
	
    public static native int CleanUp();
    
}
