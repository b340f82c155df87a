/*
 * Serves page thumbnails for image views. DisplayImage shows a cached bitmap at once, or shows the
 * stub and pushes a request for the page. The loader thread starts on the first request and pops
 * requests newest first. For each request it fetches the page's pixels from the player and stores
 * the bitmap. It posts the bitmap to the UI thread only if the view's tag still equals that page
 * index. stopThread ends the loop, and since a thread cannot be started twice, queuePhoto never
 * starts it again.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.telverel.util.PtGPlayerJniWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads page thumbnails from the player on one background thread and caches them by page index.
 * The cache is a synchronized map, written on the loader thread and read on the UI thread.
 */
public class PtGThumbLoader {

    private Map<Integer, Bitmap> cache=Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
    /**
     * Reallocated on every fetch and only used by the loader thread.
     */
    protected ByteBuffer data;
    PtGPlayerJniWrapper ptgPlayer = null;
    Bitmap.Config config = null;
            
    
    PhotosQueue photosQueue=new PhotosQueue();
    PhotosLoader photoLoaderThread=new PhotosLoader();

    final int stub_id=R.drawable.stub;
    
    public PtGThumbLoader(Context context, PtGPlayerJniWrapper ptgPlayer, Bitmap.Config config)
    {
        //Run the background thread at low priority
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);  
    	this.ptgPlayer = ptgPlayer;
    	this.config = config;
    }
    
    public void DisplayImage(Integer PageIndex, Activity activity, ImageView imageView)
    {
        if(cache.containsKey(PageIndex))
        {
        	imageView.setImageBitmap(cache.get(PageIndex));
        }
        else
        {
        	queuePhoto(PageIndex, activity, imageView);
            imageView.setImageResource(stub_id);            
        }        
    }
        
    private void queuePhoto(Integer Index, Activity activity, ImageView imageView)
    {
    	// Drops older requests for this view so a reused view only loads its latest page, under
    	// the lock the loader thread uses.
    	photosQueue.Clean(imageView);
    	// Pushed onto a stack, so the latest request is served first.
    	PhotoToLoad p = new PhotoToLoad(Index, imageView);
    	
        synchronized(photosQueue.photosToLoad)
        {
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
         }        
         // Only a never-started thread is started; after the first call the state is never NEW
         // again.
         if( photoLoaderThread.getState() == Thread.State.NEW )
         {
        	 photoLoaderThread.start();
         }
    }
    
    private Bitmap getBitmapFromPtgThumb( int PageIndex )
    {
    	try
    	{
    		int [] nDataSize = new int [1]; 
    		int [] nWidth = new int [1];
    		int [] nHeight = new int [1];

    		// A first call with a null buffer only reports the byte count and dimensions, which
    		// size both the buffer and the bitmap.
    		this.ptgPlayer.PtGP_GetPageThumb( 0, null, nDataSize, nWidth, nHeight );
          	this.data = ByteBuffer.allocate( nDataSize[0] );
          	
          	Bitmap bm = Bitmap.createBitmap( nWidth[0], nHeight[0], config );
          	((Buffer) this.data).clear();
        	
          	this.ptgPlayer.PtGP_GetPageThumb( PageIndex, this.data.array(), nDataSize, nWidth, nHeight );
          	((Buffer) this.data).rewind();
          	
        	if( this.config == Bitmap.Config.ARGB_8888 )
        	{
        		byte[] pb = this.data.array();
        		int j = 0;
        		// Exchanges bytes 0 and 2 of every 4-byte pixel, e.g. 10,20,30,40 becomes
        		// 30,20,10,40; a byte count that is not a multiple of four runs past the array and
        		// ends in the catch.
        		for( j = 0; j < nDataSize[0]; j+=4 )
        		{
        			byte tmp = pb[j];
        			pb[j] = pb[j+2];
        			pb[j+2] = tmp;
        		}
        	}        	
        	bm.copyPixelsFromBuffer( this.data );
            
            return bm;
    	} catch (Exception ex) {
    		Log.e( "AWSENDER", "PtGThumbLoader:: ", ex );
    		try{
    			return null;
    		}catch(Exception e ){}
    	}
    	return null;
    }
    
    private Bitmap getBitmapFromThumb()
    {
    	return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public int Index;
        public ImageView imageView;
        public PhotoToLoad(int index,ImageView i)
        {
        	Index = index; 
            imageView=i;
        }
    }
    
    class PhotosQueue
    {
        /**
         * Guarded by synchronizing on this stack itself, by both the UI thread and the loader
         * thread.
         */
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView image)
        {
            synchronized(photosToLoad)
            {
                for(int j=0 ;j < photosToLoad.size();)
                {
                    if(photosToLoad.get(j).imageView == image)
                    {
                            // The index is not advanced after a removal, because later elements
                            // shift down into slot j.
                            photosToLoad.remove(j);
                    }
                    else 
                    {
                    	++j;
                    }
                }
            }
        }
    }
    
    class PhotosLoader extends Thread
    {
    	public void run()
        {
            try
            {
                while(true)
                {
                    // The size is checked under the lock that queuePhoto pushes and notifies under,
                    // so no push is missed between the check and the wait.
                    synchronized(photosQueue.photosToLoad)
                    {
                        if(photosQueue.photosToLoad.size() == 0)
                        {
                            // An interrupt while waiting throws InterruptedException, which leaves
                            // the loop and ends the thread.
                            photosQueue.photosToLoad.wait();
                        }                        
                    }
                    if(photosQueue.photosToLoad.size() != 0)
                    {
                        try
                        {
	                        PhotoToLoad photoToLoad;
	                        synchronized(photosQueue.photosToLoad)
	                        {
	                           photoToLoad = photosQueue.photosToLoad.pop();
	                        }     
	                           
	                        Bitmap bmp = getBitmapFromPtgThumb(photoToLoad.Index);
	                        cache.put(photoToLoad.Index, bmp);
	                        Object tag = photoToLoad.imageView.getTag();
	                           
	                        //Check if the ImageView has been used in a different time, if so do not show the old image
	                        if(tag != null && ((Integer)tag).equals(photoToLoad.Index))
	                        {
	                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
	                            Activity a = (Activity)photoToLoad.imageView.getContext();
	                            // ImageView methods must run on the UI thread, so the bitmap is
	                            // posted through the view's activity.
	                            a.runOnUiThread(bd);
	                        }
                        }
                        catch(Exception ex){
                    		Log.e( "AWSENDER", "ImageLoader::getBitmapFromFilePath " + ex );
                    		clearCache();
                         }                        
                    }
                    // Thread.interrupted clears the flag as it reads it; an interrupt arriving
                    // during a load stops the thread after that load.
                    if(Thread.interrupted())
                        break;
                }
            }
            catch(InterruptedException e){}
        }
    }
         
    
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i)
        {
        	bitmap = b; 
        	imageView = i;
        }
        public void run()
        {
            // A failed fetch leaves a null bitmap, so the stub is shown instead.
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }
    
    public void stopThread()
    {
        photoLoaderThread.interrupt();
    }
    
    public void clearCache()
    {
    	cache.clear();
    }

    public boolean clearCacheFromPtgThumbIndex(int PageIndex)
    {
    	// The int is boxed to match the Integer keys; this returns false both when the index is
    	// absent and when it mapped to null.
    	if( this.cache.remove(PageIndex) != null  )
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }    
}
