package com.pelberio.pws;

import android.util.Log;

/**
 * A JNI Wrapper class for send related APIs in native library - libpws.so
 * 
 */
public class PWSJniWrapper {
	
	static {
		try {
			System.loadLibrary("pws");
		} catch(UnsatisfiedLinkError e) {
			Log.e("PWSJniWrapper", "Unsatisfied Link Error: Failed to load library [pws]!");
		}
	}

	/**
	 * PWS_Init Initiate the library.
	 * 
	 * @return true if success
	 * 
	 */
	public native boolean PWSInit(int nRequestMode);
	
	/**
	 * PWS_InitFinished Query if service initial complete.
	 * 
	 * @return true if initial complete
	 * 
	 */
	public native boolean PWSInitFinished();
	
	/**
	 * PWS_Shutdown Stop related processes and clean up.
	 * 
	 * @return true if success
	 * 
	 */
	public native boolean PWSShutdown();
	
	/**
	 * PWS_ShutdownFinished Query if shutdown complete.
	 * 
	 * @return true if success
	 * 
	 */
	public native boolean PWSShutdownFinished();
	
	/**
	 * PWS_Register Register a service with its port.
	 */
	public native boolean PWSRegister( String strService, byte[] bytPort );

	/**
	 * PWS_Deregister Deregister a service.
	 */
	public native boolean PWSDeregister( String strService );
}
