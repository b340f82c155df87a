/*
 * Loads the checkneon native library once, at class initialisation, and exposes its one query; a
 * failed load is only logged.
 */
package com.telverel.util;

import android.util.Log;

public class CheckNeonJniWrapper {
	
	static {
 		try {
            System.loadLibrary("checkneon");
        } catch( UnsatisfiedLinkError e ) {
        	Log.e( "AWSENDER", "CheckNeonJniWrapper:: Unsatisfied Link Error: Failed to load library [checkneon]!" );
        }
    }
	
    public static native int IsNeonSupport();
    
}
