/*
 * Wraps a PWSStream and gates its initialize, start, stop and shutdown calls with per-object flags
 * and a reference count shared by every instance. Initialize must succeed before Start or Stop,
 * which otherwise throw code -6528505. Start and Stop reach the stream only outside transcode
 * mode, and Shutdown closes it once the shared count falls below 1. Stream failures are rethrown,
 * and Start wraps them in code -6528503.
 */
package com.telverel.wps;

import android.util.Log;

import java.nio.ByteBuffer;

public class VideoFileStream {
	protected PWSStream pws;
	
	protected boolean m_bIsPlaying;
	
	/**
	 * Static, so every instance raises, lowers and resets the same number.
	 */
	protected static int c_nRefCount = 0;
	protected boolean m_bTranscode = false;
	protected boolean m_bInit = false;
	protected short m_usPort=0;

	
	VideoFileStream() throws WPSException {
		// Any failure while creating the stream, checked or not, becomes a WPSException with code
		// -6526000.
		try {
			pws = new PWSStream();
		} catch (Exception ex) {
			throw new WPSException(-6526000, null, null, ex);
		}
	}


/**
	 * Finalize the object
	 * 
	 * @exception Throwable
	 *                underlying Throwable related to Object.finalize()
	 */
	@Override
	protected void finalize() throws Throwable {

		// Runs on garbage collection; the server, shared by the process, stops as in Shutdown:
		// only if this object is still initialized and this drops the last count.
		Shutdown();
		super.finalize();
	}
	
	public int Initialize(final short usPort, final boolean bTranscode) throws WPSException
    {
        int ret = 0;
        Log.d("AWSENDER", String.format("VideoFileStream:: Initialize %d %s %s %d",
                                                 usPort, m_bInit, bTranscode, c_nRefCount));

        // Initialize is ref counted; PWS is only initialized when not already initialized
        if (!m_bInit || bTranscode || m_bTranscode) {
            // Switching to transcode while the shared count shows other users is refused before
            // anything is shut down.
            if (bTranscode && !m_bTranscode && c_nRefCount > 0) {
                throw new WPSException (-6528506, null, null, null);
            }
            // The stream is shut down before every reinitialization, including when only the
            // transcode flag changes.
            pws.Shutdown();
        
            m_bTranscode = bTranscode;
            m_usPort = usPort;

            // In transcode mode -1 stays the result: the stream is not initialized, and m_bInit
            // and the count are left as they were.
            ret = -1;
        
            if (!bTranscode) {
            	try {
                ret = pws.Initialize(usPort);
                m_bInit = true;
                // The shared count is set to 1, not incremented, so counts held by other instances
                // are overwritten.
                c_nRefCount = 1;
                Log.d("AWSENDER", String.format("VideoFileStream:: vfs init ok, ref count=1,usPort=%d", usPort));
            	} catch (WPSException ex)
            	{
            		m_bInit = false;
                    c_nRefCount = 0;
                    m_bIsPlaying = false;
                    Log.d("AWSENDER", String.format("VideoFileStream:: vfs init fail, ref count=0"));
                    throw ex;
            	}
            }
        } else {
            // Calling again on an initialized, non-transcode object only raises the count; usPort
            // is ignored and 0 is returned. Example: two Initialize calls give count 2, and it
            // then takes two Shutdown calls to close the stream.
            c_nRefCount++;
            Log.d("AWSENDER", String.format("VideoFileStream:: vfs bypass init, ref count = %d\n",c_nRefCount));
        }
        return ret;
    }
	
	public int Start(final String szVideoFile, ByteBuffer strStreamPath) throws WPSException
    {
		int ret = 0;
		
        Log.d("AWSENDER", String.format("VideoFileStream:: Start in %s", szVideoFile));
        if (!m_bInit)
            throw new WPSException(-6528505, null, null, null);

        // Returns 0 without calling the stream when already playing or in transcode mode.
        if (!m_bIsPlaying) {
            Log.d("AWSENDER", String.format("VideoFileStream:: Start out %s", strStreamPath));
            if (!m_bTranscode) {
            	try {
                // A nonzero result leaves playing false without throwing, and is returned.
                ret = pws.Start(szVideoFile, strStreamPath);
                if (ret == 0) {
                    m_bIsPlaying = true;
                }
            	} catch (WPSException ex)
            	{
            		m_bIsPlaying = false;
                    // The new exception carries the transcode flag and the caught exception's text
                    // in its message.
                    throw new WPSException(-6528503, String.format("bTranscode=%s, pws(t) err=%s", m_bTranscode, ex), null, null);
            	}
            }
        }
        return ret;
    }
	
	public int Stop(final String szVideoFile) throws WPSException
    {
        int ret = 0;
        
        Log.d("AWSENDER", String.format("VideoFileStream:: Stop %s", szVideoFile));
        if (!m_bInit)
        	throw new WPSException(-6528505, null, null, null);

        // When not playing, or in transcode mode, Stop returns 0 without touching the stream or
        // the count.
        if (!m_bIsPlaying) {
            ret = 0;
        } else if (!m_bTranscode) {
        	// One count is given back and playing is cleared whether the stream call succeeds or
        	// throws.
        	try {
            ret = pws.Stop(szVideoFile);
            Log.d("AWSENDER", String.format("VideoFileStream:: vfs stop, ref count = %d", c_nRefCount));
            c_nRefCount--;
            m_bIsPlaying = false;
        	} catch (WPSException ex)
        	{
        		c_nRefCount--;
                m_bIsPlaying = false;
                Log.d("AWSENDER", String.format("VideoFileStream:: vfs stop, ref count = %d", c_nRefCount));
                throw ex;
        	}
        }
        return ret;
    }
	
	public int Shutdown() throws WPSException
    {
        int ret = 0;
        
        Log.d("AWSENDER", String.format("VideoFileStream:: Shutdown %s %d", m_bInit, c_nRefCount));
        if (m_bInit) {
            // Each Shutdown drops one count; the stream is closed, and this object marked
            // uninitialized, only when no users remain.
            if (--c_nRefCount < 1)
            {
                m_bInit = false;
                if (!m_bTranscode)
                    ret = pws.Shutdown();
            }
        } else {
            ret = 0;
        }
        return ret;
    }
	
	public boolean IsStopFinished() {
        // In transcode mode the stream is never started, so there is nothing to wait for and true
        // is returned.
        if (!m_bTranscode)
            return pws.IsStopFinished();
        else
            return true;
    }
}
