/*
 * Binds an instance to the ptgplayer native library and declares the enums and int constants for
 * property IDs, pixel formats, notify events and error codes that its instance natives use.
 * ShowImageCB takes a frame in a byte array and patches header bytes in place. It can shift the
 * frame's rectangle by the PtG context's offsets and rewrite its checksum, then writes the array
 * to m_Socket. NotifyCB posts page-change events to the UI thread. Both callbacks cast m_Context
 * to PtG, so it and m_Socket must be assigned before either runs.
 */
package com.telverel.util;

import android.content.Context;
import android.util.Log;

import com.telverel.sphone2tv.PtG;
import com.telverel.wps.ProtocolBase;
import com.telverel.wps.WPSException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PtGPlayerJniWrapper {
	
	static {
 		try {
            System.loadLibrary( "ptgplayer" );
        } catch( UnsatisfiedLinkError e ) {
        	Log.e( "AWSENDER", "PtGPlayerJniWrapper:: Unsatisfied Link Error: Failed to load library [ptgplayer]!" );
        }
    }
		   
	public static enum PtGP_STATE {
		PtGP_STATE_UNKNOWN,
		PtGP_STATE_PLAYING,
		PtGP_STATE_TRAVERSING,
		PtGP_STATE_PAUSE,
		PtGP_STATE_STOP,
		PtGP_STATE_NOT_OPEN,
	};
	
	/**
	 * Ordinals follow declaration order, from 0 for PtGPPTVer_UNKNOWN to 8 for PtGPPTVer_MAX.
	 */
	public static enum PtGPPTVer {
		PtGPPTVer_UNKNOWN,
		PtGPPTVer_V2000,
		PtGPPTVer_XP,
		PtGPPTVer_V2003,
		PtGPPTVer_V2004,
		PtGPPTVer_V2007,
		PtGPPTVer_V2008,
		PtGPPTVer_KEYNOTE_2,
		PtGPPTVer_MAX,
	};
			   
    /**
     * Get/SetPtGPropertyInt take an int ID, while this enum's ordinals run by declaration order
     * from 0 for PtGPT_PTG_W to 32 for PtGPT_MAX. Inserting or reordering an entry therefore
     * shifts the ordinal of every later entry.
     */
    public static enum PtGPropID {
    	PtGPT_PTG_W,
    	PtGPT_PTG_H,
    	PtGPT_PTG_PXFMT,
    	PtGPT_PTG_VERSION,
    	PtGPT_FNAME_W,
    	PtGPT_FNAME_H,
    	PtGPT_FNAME_FONT,
    	PtGPT_FNAME_FONT_SIZE,
    	PtGPT_FILE_THUMB_W,
    	PtGPT_FILE_THUMB_H,
    	PtGPT_PAGE_THUMB_W,
    	PtGPT_PAGE_THUMB_H,
    	PtGPT_ITEMS_IN_PAGE,
    	PtGPT_TOTAL_PAGE,
    	PtGPT_PPT_VERSION,
    	PtGPT_CURR_PAGE_NUM,
    	PtGPT_MAX_ANMIN_PERIOD,
    	PtGPT_MAX_IDLE_PERIOD,
    	PtGPT_MIN_STATIC_PERIOD,
    	PtGPT_FRAMEBUFFER,
    	PtGPT_FRAMEBUFFER_SIZE,
    	PtGPT_FRAMEBUFFER_WIDTH,
    	PtGPT_FRAMEBUFFER_HEIGHT,
    	PtGPT_MAX_IMAGE_DATA_SIZE,
    	PtGPT_KEYFRAME_DENSITY,
    	PtGPT_DROP_FRAME_COUNT,
    	PtGPT_IS_SENDER,
    	PtGPT_PLAYER_STATUS,
    	PtGPT_STAY_END,
    	PtGPT_NO_ELAPSE,
    	PtGPT_NO_PAUSE,
    	PtGPT_MAX_SLIDE_NUM,
		PtGPT_MAX,
	};
	
	public static final class PtGPixelFormat {
		public static final int PtGPF_YUV		=	0x0;
		public static final int PtGPF_1BPP		=	0x01;
		public static final int PtGPF_16BPP1555	=	0x10;
		public static final int PtGPF_24BPP		=	0x18;
		public static final int PtGPF_32BPP		=	0x20;
		public static final int PtGPF_16BPP565	=	0x110;
		public static final int PtGPF_JPEG		=	0x120;
		/**
		 * ANDing a format with this mask keeps its low byte: 0x110 & 0xFF is 0x10, the same as
		 * PtGPF_16BPP1555, and 0x120 & 0xFF is 0x20, the same as PtGPF_32BPP. The masked value
		 * alone therefore does not tell those pairs apart.
		 */
		public static final int PtGPF_MASK_BPP	=	0xFF;
	};
	
	/**
	 * NotifyCB switches on these event values, and only PtGP_NOTIFY_PAGE_CHANGE leads to any
	 * action there.
	 */
	public static final class PtGP_NOTIFY {
		public static final int PtGP_NOTIFY_PAGE_CHANGE	=	1;
		public static final int PtGP_NOTIFY_PAUSED		=	2;
		public static final int PtGP_NOTIFY_LASK_BLACK	=	3;
	};
	
	/**
	 * As a non-static inner class it can only be created through an instance of the wrapper, and
	 * its two fields are package-private.
	 */
	public class	PtGItemNUM {
		int page_number;
		int item_amount;
	};
	
	/**
	 * Success is 1, not 0, so a zero check does not detect success. Failures are negative and
	 * grouped by thousands: file -1000s, property -2000s, running -3000s and PowerPoint -4000s.
	 * PtGERR_IS_PAUSED is a positive 3000, so it passes a non-negative test.
	 */
	public static final class PtGERR {
		public static final int PtGERR_OK									=	1;
		public static final int PtGERR_FAIL								=	-1;
		public static final int PtGERR_IS_PAUSED							=	3000;
		/* private error code */
		public static final int PtGERR_FILE_NOT_EXIST						=	(-1000);
		public static final int PtGERR_FILE_EXIST							=	(-1001);
		public static final int PtGERR_FILE_ACCESS							=	(-1002);
		public static final int PtGERR_FILE_ILL_FORMAT						=	(-1003);
		public static final int PtGERR_FILE_VERSION						=	(-1004);
		public static final int PtGERR_FILE_NOT_OPEN						=	(-1005);
		public static final int PtGERR_NO_INSTANCE							=	(-1006);
		public static final int PtGERR_WRONG_HANDLER						=	(-1007);
		public static final int PtGERR_BUFFER_TOO_SMALL					=	(-1008);
		public static final int PtGERR_NULL_BUFFER 						=	(-1009);
		public static final int PtGERR_MEM_ALLOC							=	(-1010);
		public static final int PtGERR_FILE_END							=	(-1011);
		public static final int PtGERR_NOT_ENOUGH_DISK_SPC					=	(-1012);
		public static final int PtGERR_POWERPOINT							=	(-1013);
		public static final int PtGERR_RECORDER							=	(-1014);
		public static final int PtGERR_CANCEL								=	(-1015);
		public static final int PtGERR_THUMB								=	(-1016);
		public static final int PtGERR_POWERPOINT_PASSWORD					=	(-1017);

		/* private error code */
		public static final int PtGERR_ILL_ID								=	(-2000);
		public static final int PtGERR_ILL_VALUE							=	(-2001);

		//Running
		public static final int PtGERR_PAGE_OUT_OF_RANGE					=	(-3000);
		public static final int PtGERR_FRAMEBUFFER_SIZE_TOO_SMALL			=	(-3001);
		public static final int PtGERR_FRAMEBUFFER_WIDTH_TOO_SMALL			=	(-3002);
		public static final int PtGERR_FRAMEBUFFER_HEIGHT_TOO_SMALL		=	(-3003);
		public static final int PtGERR_CHECKSUM							=	(-3004);
		public static final int PtGERR_DECOMPRESS							=	(-3005);
		public static final int PtGERR_DECOMPRESS_TYPE						=	(-3006);
		public static final int PtGERR_NOT_PLAYING							=	(-3007);
		public static final int PtGERR_NOT_RUNNING							=	(-3008);
		public static final int PtGERR_TIME_OUT							=	(-3009);
		public static final int PtGERR_IN_PROGRESSING						=	(-3010);
		public static final int PtGERR_NO_THUMBNAIL						=	(-3011);
		public static final int PtGERR_SKIP_NEXT_IB						=	(-3012);
		public static final int PtGERR_USER_PAUSE							=	(-3013);

		/*  PowerPoint  */
		public static final int PtGERR_PPT_NOT_INSTALLED					=	(-4001);
		public static final int PtGERR_PPT_VERSION_NOT_SUPPORT				=	(-4002);
		public static final int PtGERR_WIN2K_BACKUROUND_NOT_SUPPORT		=	(-4004);

		public static final int PtGERR_NOT_SUPPORT							=	(-4005);
		public static final int PtGERR_INVALID_OS							=	(-4006);
		public static final int PtGERR_CONVERSION_ABORTED					=	(-4003); 		/*  converting job is aborted  */
		public static final int PtGERR_DESTINATION_NOT_FOUND				=	(-4007); 		/*  destination file (.ppt) not found */

	};
	
    /**
     * Unlike the static natives of the other wrappers, these are instance methods, so each native
     * call receives this object.
     */
    public native int PtGP_Init();
    public native int GetPtGPropertyInt( int nPropID);
    public native int SetPtGPropertyInt(int nPropID, int nVal);
    public native int PtGP_Open( String sPtGFileName );
    public native int PtGP_GetFileThumb( byte[] buffer, int[] width, int[] height, int[] default_size );
    public native int PtGP_GetFileNameBmp( byte[] buffer, int[] width, int[] height, int[] default_size );
    public native int PtGP_GoToPage( int page_number );
    public native int PtGP_GetPageThumb( int page_number, byte[] buffer, int[] width, int[] height, int[] default_size );
    public native int PtGP_Play();
    public native int PtGP_Pause();
    
    public native int PtGP_NextPage();

    public native int PtGP_PrevPage();
    
    public native int PtGP_Stop();
    
    public native int PtGP_Resume();
    
    public native int PtGP_NextItem();
    
    public native int PtGP_PrevItem();
    
    public native int PtGP_Close();
    
    public native int PtGP_Release();
    
    /**
     * ByteBuffer.wrap shares the array, so every put below changes the caller's data. The writes
     * at offsets 8 and 41 to 44 need at least 45 bytes, or the buffer calls throw. The method
     * returns 0 whether or not the socket write fails.
     */
    public int ShowImageCB( byte[] data, byte nKeyFrame, byte nDrop, byte nFreeze, int page_number, int nIB, int Dummy, int top, int bottom, int left, int right, byte[] HeadBuf, int nPtGCount ) {
        // keep only the low four bits of the flags byte
	    ByteBuffer ImageBuf = ByteBuffer.wrap( data );
	    ((Buffer) ImageBuf).position( 8 );
	    // Reading through the array leaves the buffer's position at 8, so the put writes the
	    // masked byte back to the same offset.
	    byte bTemp = data[ 8 ];
	    bTemp = (byte) ( bTemp & 0x0F );
	    ImageBuf.put( bTemp );
	    // clear the four notify bytes
	    ((Buffer) ImageBuf).position( 41 );
	    ImageBuf.put( (byte) 0 );
	    ImageBuf.put( (byte) 0 );
	    ImageBuf.put( (byte) 0 );
	    ImageBuf.put( (byte) 0 );
	    ((Buffer) ImageBuf).rewind();
	  	// Check if shift coordinates
	  	if ( ((PtG) m_Context).m_nPtGShiftX > 0 || ((PtG) m_Context).m_nPtGShiftY > 0 ) {
		    ((Buffer) ImageBuf).position( 14 );
		    // Entered when either shift is positive, and then both shifts are added, even one that
		    // is zero or negative. The reads use ByteBuffer's default big-endian order: four
		    // shorts at offsets 14 to 21 and an int at 22 to 25.
		    short X1 = ImageBuf.getShort();
		    short Y1 = ImageBuf.getShort();
		    short X2 = ImageBuf.getShort();
		    short Y2 = ImageBuf.getShort();
		    int OrgLen = ImageBuf.getInt();

		    // Each sum is cast back to short, so a coordinate above 32767 wraps to a negative
		    // value.
		    X1 = (short) ( X1 + ((PtG) m_Context).m_nPtGShiftX );
		    Y1 = (short) ( Y1 + ((PtG) m_Context).m_nPtGShiftY );
	        X2 = (short) ( X2 + ((PtG) m_Context).m_nPtGShiftX );
	        Y2 = (short) ( Y2 + ((PtG) m_Context).m_nPtGShiftY );
	        ((Buffer) ImageBuf).position( 14 );
	        ImageBuf.putShort( X1 );
			ImageBuf.putShort( Y1 );
			ImageBuf.putShort( X2 );
			ImageBuf.putShort( Y2 );
			// The shorts widen to int before adding. For example, shifted values 15, 20, 115 and
			// 120 with OrgLen 1000 give 1270, which replaces the int at offset 26. The unshifted
			// path leaves that field as it arrived.
			int Checksum = X1 + Y1 + X2 + Y2 + OrgLen;
			((Buffer) ImageBuf).position( 26 );
			ImageBuf.putInt( Checksum );
			((Buffer) ImageBuf).rewind();
		}
	    
	    try {
			// The earlier rewind makes the write start at offset 0 and run to the array's length.
			// A WPSException is logged and swallowed.
			ProtocolBase.WriteSocket( m_Socket, ImageBuf );
		} catch ( WPSException e ) {
			Log.w( "AWSENDER", "PtGPlayerJniWrapper:: " + e.getMessage() );
			
			return 0;
		}
		
        return 0;		
	}
	
	/**
	 * Every event, handled or not, returns 0. PtGP_NOTIFY_PAUSED and any unlisted value do
	 * nothing.
	 */
	public int NotifyCB( int event, int param, byte[] param2, byte[] param3 ) {

		switch( event ) {
		
			case PtGP_NOTIFY.PtGP_NOTIFY_PAGE_CHANGE:
				( (PtG) m_Context ).runOnUiThread( new Runnable() {
					// param is used inside the Runnable, which Java allows because the parameter
					// is never reassigned. The page shown is param + 1, so a param of 0 displays
					// 1.
					@Override
					public void run() {					    
						((PtG) m_Context).ShowPageNum( param + 1 );
					}

				});
				break;
				
			case PtGP_NOTIFY.PtGP_NOTIFY_PAUSED:
				break;
		}
		
		return 0;
	}
  
    /**
     * Both fields are public and set from outside. If m_Context is not a PtG, the casts in both
     * callbacks throw ClassCastException.
     */
    public Context m_Context;
    public SocketChannel m_Socket;

}
