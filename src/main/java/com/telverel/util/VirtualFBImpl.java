/*
 * Holds one shared set of capture settings (source, size, scale, pixel format) and turns a source
 * View's pixels into a ByteBuffer or Bitmap through VirtualFBMonitor. SetResource points the
 * shared monitor at the source; GetWidth and GetHeight derive the size from it and push View sizes
 * back into the monitor. CapturedImage runs the shared monitor on the main thread and waits for
 * it, while saveView and saveSendingView build Bitmaps. All settings are static, so every instance
 * and caller sees the same values.
 */
package com.telverel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VirtualFBImpl implements VirtualFBBase {

	/**
	 * Format codes matched against m_format to choose bytes per pixel in GetStride and the Bitmap
	 * config.
	 */
	public static final int HAL_PIXEL_FORMAT_RGBA_8888 = 0x1;
	public static final int HAL_PIXEL_FORMAT_BGRA_8888 = 0x5;
	public static final int HAL_PIXEL_FORMAT_RGB_565 = 0x04;
	
	private static final int Mode_Get_Drawing_View = 0;
	
	private static int m_width = 0;
	private static int m_height = 0;
	private static float m_viewscalefactor=1.0f;
	public static int m_format = 0;
	private static int m_stride = 0;
	private static int m_mode = 0;
    /**
     * Bound to the main Looper, so the posted monitor runs on the UI thread whatever thread calls
     * CapturedImage.
     */
    private static Handler m_handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Static initialisers run in textual order, so this constructor runs while mVirtualFBMonitor
	 * is still null and before the initialisers of m_sPackagePath and mObject; mObject is null
	 * then, so init is skipped. Reordering these declarations changes what the constructor sees.
	 */
	private static VirtualFBImpl mVirtualFBImpl = new VirtualFBImpl();
	private static VirtualFBMonitor mVirtualFBMonitor = new VirtualFBMonitor(null);
	private static String m_sPackagePath = null;

    private static Object mObject = null;
	
	public VirtualFBImpl(){
		
		GetPackageName();
    	if (mObject != null)
    	{
    		m_mode = Mode_Get_Drawing_View;
    	
    	init(mObject); 
    	}
    	
	}
	public static VirtualFBImpl getInstance()
	{
	       return mVirtualFBImpl;
	}
	
	private void init(Object source){
		if( m_mode == Mode_Get_Drawing_View){ 
			mVirtualFBMonitor.setContentView(source);
		}
		
	}
	
	@Override
	synchronized public void SetWidth(int width){
		m_width = width;
	}
	
	@Override
	synchronized public void SetHeight(int height){
		m_height = height;
	}
	synchronized public void SetScaleFactor(float scale){
		m_viewscalefactor=scale;
	}
	@Override
	synchronized public void SetFormat(int format){
		m_format = format;
	}
	
	@Override
	synchronized public void SetResource(Object source) {
		mObject=source;
		mVirtualFBMonitor.setContentView(mObject);
	}
	synchronized private void SetPackageName(){
		// getClass returns the runtime class, so a subclass sends its own name; for this class the
		// dots become slashes, giving com/telverel/util/VirtualFBImpl.
		m_sPackagePath = super.getClass().getName();
		m_sPackagePath = m_sPackagePath.replace(".", "/");
	}
	protected int GetWidth() {
		
		if (mObject != null) { 
    		if (mObject instanceof SurfaceView){
    			VirtualFBSurfaceView.getInstance();
    			m_width = VirtualFBSurfaceView.getPreviewFrameWidth();
    		}
    		else if (mObject instanceof View){

                    // scaled width rounded down to a multiple of 16
                    int viewwidth=((View) mObject).getWidth();
                    // For example a 1080-pixel view at scale 0.5 gives 540, and 540 & 0xfffffff0 =
                    // 528. The result also resizes the shared monitor.
                    m_width = (((int)(viewwidth*m_viewscalefactor)) & (0xfffffff0));
                    mVirtualFBMonitor.setWidth(m_width);

           	}
    	}
		return m_width;
	}
	
	protected int GetHeight() {
		
		if (mObject != null) { 
    		if (mObject instanceof SurfaceView){				
    			VirtualFBSurfaceView.getInstance();
    			m_height = VirtualFBSurfaceView.getPreviewFrameHeight();
    		}
    		else if (mObject instanceof View){

                    // scaled height rounded down to a multiple of 16
                    int viewheight=((View) mObject).getHeight();
                    m_height = (((int)(viewheight*m_viewscalefactor)) & (0xfffffff0));
                    mVirtualFBMonitor.setHeight(m_height);

            }
    	}
		return m_height;
	}

	protected int GetFormat() {
		return m_format;
	}

	/**
	 * Uses the view's unscaled width, not m_width: a 720-pixel view in RGBA_8888 gives 2880. Any
	 * other format, or a non-View source, returns the last stored stride, 0 at first.
	 */
	protected int GetStride() {
		if (mObject instanceof View){
			if (m_format == HAL_PIXEL_FORMAT_RGBA_8888 )
				m_stride = ((View) mObject).getWidth()*4;
			else if (m_format == HAL_PIXEL_FORMAT_BGRA_8888)
				m_stride = ((View) mObject).getWidth() * 4;  
			else if (m_format == HAL_PIXEL_FORMAT_RGB_565)
				m_stride = ((View) mObject).getWidth() * 2;  
		}
		
		return m_stride;
	}
	
	/**
	 * Ignores target and returns the stored source cast to View.
	 */
	protected View GetResource(View target){
		return  (View)mObject;
	}
	
	protected String GetPackageName(){
		SetPackageName();
		FbJni.getPackageName(m_sPackagePath);
		return m_sPackagePath;
	}
	
	/**
	 * Captures target at full size with a fresh monitor run on the calling thread, leaving the
	 * shared monitor untouched. Returns null for a null target, when the retries give no buffer,
	 * or when the copy fails, for example with OutOfMemoryError.
	 */
	public synchronized Bitmap saveView(Context context, View target) {
		Bitmap image = null;
		Log.d("AWSENDER", "saveView"+  Thread.currentThread().getName());
		if(target != null) {
			int target_w = target.getWidth();
			int target_h = target.getHeight();
			Log.d("AWSENDER", "view widht= "+target_w + " view height= "+target_h );
			// m_viewscalefactor is static, so this also sets the scale for later GetWidth and
			// GetHeight calls.
			m_viewscalefactor=1.0f;
			VirtualFBMonitor monitor = new VirtualFBMonitor(target);
			monitor.setWidth(target_w);
			monitor.setHeight(target_h);
			int i = 0;
			synchronized (monitor) {
				// retry the capture up to five times
				do {
					monitor.run();
					i++;
				}while (monitor.getter() == null && i < 5);
				try {
					ByteBuffer Buffer = monitor.getter();
					if(Buffer == null){
						Log.e("AWSENDER", "VirtualFBMonitor getDrawingCache failed.");
						return null;
					}
					int buffer_w = monitor.getCurrentWidth();
					int buffer_h = monitor.getCurrentHeight();
					Log.d("AWSENDER", "save buffer size = "+buffer_w + "*"+ buffer_h);
					// RGB_565 only when m_format is that format; every other value, including 0,
					// gives ARGB_8888.
					image = Bitmap.createBitmap(buffer_w, buffer_h,  m_format == HAL_PIXEL_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
					Log.d("AWSENDER", "save bitmap size = "+image.getWidth() + "*"+ image.getHeight());
                    Log.d("AWSENDER", "buffer = ["+
                            (Buffer == null ?  null :
                                    Buffer.capacity()+"]"));
                    Log.d("AWSENDER", "bitmap = ["+
                            (image == null ? null :
                                    (image.getHeight() * image.getRowBytes())+"]"));
	            
					// Rewind so the copy reads from position 0; copyPixelsFromBuffer throws if
					// fewer bytes remain than the bitmap needs, and the catch below turns that
					// into null.
					Buffer.rewind();
	            	image.copyPixelsFromBuffer(Buffer);
				} catch (OutOfMemoryError ome) {
					Log.e("AWSENDER", "Failed to write data :: OutOfMemoryError "+ome);
					ome.printStackTrace();
					return null;
				} catch (Exception e) {
					Log.e("AWSENDER", "Failed to write data "+e);
					e.printStackTrace();
					return null;
				}
			}
		}
		return image;
	}
		
		/**
		 * Writes bmp as JPEG at quality 85 to filename and recycles it, so the caller must not use
		 * bmp afterwards; failures are only printed.
		 */
		private void writeFile(Context context, Bitmap bmp, String filename) {
				
				if( bmp == null ){
					Log.e("AWSENDER", "Cannot save this bitmap because this bitmap is null");
					return;
				}
				FileOutputStream out = null;
			
				
				try{
					Log.d("AWSENDER", "path: "+filename);
				    out = new FileOutputStream(filename);
					    //save the compressed bitmap to the file
				    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				    //free the bitmap data
				    bmp.recycle();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			    finally{

					try{
						out.close();
					}
					catch(Exception e){}
			    }
			
			}
		/**
		 * Prefers the shared monitor's buffer and falls back to a fresh monitor on target only
		 * when that is null. The bitmap takes its size from VirtualFBMonitor's static getters, not
		 * from target, and stays blank if no buffer was found.
		 */
		public Bitmap saveSendingView(Context context, View target) {
			Log.d("AWSENDER", "saveSendingView");
			Bitmap image = null;
				ByteBuffer OutBuffer = mVirtualFBMonitor.getter();
				if (OutBuffer == null)
				{
				    VirtualFBMonitor monitor = new VirtualFBMonitor(target);
				    monitor.setWidth(target.getWidth());
					monitor.setHeight(target.getHeight());
					monitor.run();
					OutBuffer = monitor.getter();
					
				}
				
				image = Bitmap.createBitmap(VirtualFBMonitor.getWidth(), VirtualFBMonitor.getHeight(), m_format == HAL_PIXEL_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		           
				Log.d("AWSENDER", "buffer = ["+
			    		(OutBuffer == null ?  null : 
			    			OutBuffer.capacity()+"]"));					  
			    Log.d("AWSENDER", "bitmap = ["+
			    		(image == null ? null : 
			    			(image.getHeight() * image.getRowBytes())+"]"));
			    if (OutBuffer != null) {
			      OutBuffer.rewind();
				  image.copyPixelsFromBuffer(OutBuffer);                 
				  // clear resets position and limit for the next capture; it does not erase the
				  // bytes.
				  OutBuffer.clear();
			    }
			mCachedSendingBitmap=image;
			return mCachedSendingBitmap;
            
		}
	 
		/**
		 * Keeps size, format and scale; only the source and the shared monitor's buffer are
		 * released.
		 */
		public void free(){
			Log.d("AWSENDER", "VirtualFBImpl:: free");
			mObject = null;
			mVirtualFBMonitor.freeByteBuffer();

			System.gc();
		}

	private Bitmap mCachedSendingBitmap; 
	/**
	 * Returns null unless the stored source is a View.
	 */
	public ByteBuffer CapturedImage(){
		
		ByteBuffer Buffer = null;
	
		{
			if (mObject instanceof View)
            {
				// capture on the main thread and wait up to 500 ms for it
				synchronized(mVirtualFBMonitor)
    		    {
					m_handler.post(mVirtualFBMonitor);
					
					try {
						// wait releases the monitor's lock while blocked, so the posted run can
						// take it; getter is read afterwards whether or not the capture finished.
						// If this is called on the main thread, the posted run cannot start until
						// the wait has timed out.
						mVirtualFBMonitor.wait(500);
					} catch (InterruptedException e) {
						Log.e("AWSENDER", "VirtualFBImpl:: " + e);
					}
    		    }
               Buffer = mVirtualFBMonitor.getter();   				

            }

	    }
		   return Buffer; 
	}
	
	
}
