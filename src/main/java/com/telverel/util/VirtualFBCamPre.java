/*
 * Supplies preview callback buffers to a camera. Each run sizes two byte arrays from the set
 * width, height and preview format, then queues one of them with the camera, alternating between
 * them from run to run. setCamera, setWidth and setHeight must be called before run. run holds
 * this object's lock and ends with notify, so a thread waiting on this object wakes after each
 * run.
 */
package com.telverel.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

@SuppressWarnings("deprecation")
public class VirtualFBCamPre implements Runnable {
    private static final String TAG = "CAM_Preview";

	private byte[] frame;
	private byte[] frame1;
	/**
	 * 0 or 1: which array the next run queues.
	 */
	private int Id=0;
	private Camera mCameraDevice;
	private Camera.Parameters mParameters; 
	private int imgformat = -1;
	private int mFrameBufferSize;
	private int mFrameWidth;
	private int mFrameHeight;
    public void setCamera(final Camera camera) {
    	Log.d(TAG, "camera id: "+camera);
        if (camera == null) {
            throw new NullPointerException("The camera device cannot be null.");
        }
        mCameraDevice=camera;

        // A snapshot: a preview format set on the camera after this call is not seen, and run
        // reads the format only once.
        mParameters = mCameraDevice.getParameters();
    }
    public void setWidth(int width){
    	if( width > 0 )
    		mFrameWidth= width;
    	else
    	    throw new NullPointerException("The width cannot be less then or equal to zero");
    	Log.d(TAG, "frame buffer width= " + mFrameWidth);
    }
    
    public void setHeight(int height){
    	if( height > 0 )
    		mFrameHeight=height;
    	else
    		throw new NullPointerException("The height cannot be less then or equal to zero");
    	Log.d(TAG, "frame buffer height= " + mFrameHeight);
    }
    public void free(){
		
		frame = null;
		frame1 = null;
		System.gc();
		Log.d(TAG, "free the preview frame buffers");
		
    }
	@Override
	public void run() {
		synchronized (this) {
			
			if(mParameters == null) throw new NullPointerException("The camera parameters cannot be null.");
			
			if(imgformat == -1){
				imgformat=mParameters.getPreviewFormat();
			}
	        int bytesPerPixel = ImageFormat.getBitsPerPixel(imgformat)/8  ;
	
			// Multiplying before dividing keeps 12-bit formats exact: 640*480*12/8 = 460800 bytes.
			mFrameBufferSize = mFrameWidth * mFrameHeight
					* ImageFormat.getBitsPerPixel(imgformat) / 8;
			// Arrays are reallocated only when the size changes, so repeated runs at one size keep
			// queuing the same two arrays.
			if(frame == null || frame.length == 0){
				frame = new byte[ mFrameBufferSize ];
			}else if( mFrameBufferSize != frame.length ){
				frame = null;
				frame = new byte[ mFrameBufferSize ];
			}
			
			if(frame1 == null || frame1.length == 0){
				frame1 = new byte[ mFrameBufferSize ];
			}else if( mFrameBufferSize != frame1.length ){
				frame1 = null;
				frame1 = new byte[ mFrameBufferSize ];
			}
			
			// alternate between the two callback buffers
			try {
				if ( Id== 0) {
					Id = 1;
					mCameraDevice.addCallbackBuffer(frame);
				} else if ( Id== 1) {
					Id=0;
					mCameraDevice.addCallbackBuffer(frame1);
				}
			}catch (NullPointerException ex) {
				// A NullPointerException here is taken to mean the camera was released, so both
				// arrays are dropped.
				frame = null;
				frame1 = null;
				System.gc();
				Log.e(TAG, "mCamera had been released" + ex);
			}
			
			notify();
		}
	}
	
	
}
