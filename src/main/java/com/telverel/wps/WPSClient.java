/*
 * Runs one sender session against a remote display device: a command connection (m_CmdClient)
 * discovers the device, logs in and sends control commands, and a separate image connection
 * (m_IBClient) carries captured screen, view, image-buffer or image-file frames. Local audio and
 * video files are served over HTTP by VideoFileStream, and the device is told which URL to play.
 * Callers set capture options through the Set methods, call Login, then call one of the
 * StartPlayImage, PlayImage* or Play*File methods, and each of these first stops the other mode
 * through StopTheOthers. StartPlayImageImpl chooses the image format, resizes the device frame
 * buffer in ChangeFrameBuffer, then opens and starts the image connection. GetStatus combines the
 * two clients' states into the one state most public methods check first, and the command client
 * calls back into the On* methods to restart or stop playback, repeat media or log out.
 */
package com.telverel.wps;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.telverel.util.FbJni;
import com.telverel.util.VirtualFBImpl;
import com.telverel.wps.IBClient.IB_FORMAT;
import com.telverel.wps.IBClient.TRI_BOOL;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

public class WPSClient {
	/**
	 * Filled by ConnectToDeviceThruIP during a new login; its ports, login-code flag and model
	 * fields are read later by the video port search, the image connection setup and AutoConfig.
	 */
	public DevAnnounceType m_DevAnnounce = new DevAnnounceType();
	public CmdClientAdaptor m_CmdClient = new CmdClientAdaptor();
	protected IBClientAdaptor m_IBClient = new IBClientAdaptor();
	protected InetAddress m_addrDevice;
	/**
	 * Local address of the command socket; it becomes the host part of the HTTP URL the device
	 * uses to fetch streamed files.
	 */
	protected InetAddress m_addrClient;
	
	protected boolean m_b32BppAlpha = false;
	/**
	 * Screen capture selector passed to the image client; StartPlayImageImpl compares it with
	 * m_nPrevCapScr to decide whether the image connection has to be reopened.
	 */
	protected int m_nCapScr = 0;
	protected int m_nPrevCapScr = m_nCapScr;
	/**
	 * Values for m_ColorFormat: CF_DEFAULT derives the bits per pixel from the device, while 15
	 * and 16 are sent as the requested bits per pixel directly.
	 */
	public static int CF_DEFAULT = 0;
	public static int CF_16BPP_0555 = 15;
	public static int CF_16BPP_565 = 16;
	/**
	 * Values for m_ImageCoding: IC_H264 and IC_DEFAULT leave H.264 possible in PreferH264, IC_LZO
	 * forces LZO when the device decodes it, and any other non-default value rules H.264 out
	 * unless Global.bUseH264 is set.
	 */
	public static int IC_DEFAULT = 0;
	public static int IC_LZO = 2;
	public static int IC_JPEG = 4;
	public static int IC_H264 = 7;
	
	protected View m_hCapWnd;
	protected String m_strVideoFile = "";
	protected ByteBuffer m_strStreamURL;
	protected ByteBuffer m_strURL;
	protected boolean m_bVideoRepeat = false;
	/**
	 * Static, so it is shared by every instance: once one FindVideoPort succeeds, later calls in
	 * the same process skip the search.
	 */
	public static boolean s_bVideoPortFound = false;
	/**
	 * Set while a local file stream is being started or stopped, so IsFuncPending reports busy
	 * during that time.
	 */
	protected boolean m_bFuncPending = false;
	
    protected VideoFileStream m_FileStream;
    protected boolean m_bConferenceControl = false;
    /**
     * Announcements from the last DeviceDiscover keyed by device IP; a later entry with the same
     * IP replaces an earlier one.
     */
    protected HashMap<InetAddress, DevAnnounceType> m_mapDevCache = new HashMap<InetAddress, DevAnnounceType>();
	protected DeviceCapType m_DeviceCap = new DeviceCapType();
    protected IBClient.IB_FORMAT m_SelectFmt;
    protected int m_nEnlargeFactor = 1;
    /**
     * Scale the image client applies to captured frames; ChangeFrameBuffer sets it to
     * 1/m_nHardScalerQuality when the device grants the requested size, otherwise to
     * m_nEnlargeFactor.
     */
    protected float m_fResizeFactor = m_nEnlargeFactor;
    protected int m_RotateDegree = 0;
    /**
     * Split value of the last successful StartPlayImageImpl; -128 is the only split for which
     * H.264 and the window-sized frame buffer are used.
     */
    protected byte m_ucSplit;
    protected IBClient.TRI_BOOL m_tbMaintainAspectRatio = IBClient.TRI_BOOL.INDETERMINATE;
    protected int m_nIbQueueSize = 4;
	protected int m_nMediaProgress = 0;
    protected boolean m_bBitBltCap = false;
    protected String m_strFileName = "";
	protected int m_ColorFormat = CF_DEFAULT;
    protected boolean m_bHardwareScaler = true;
    protected int m_nHardScalerQuality = 1;
    protected boolean m_bAutoConfig = false;
    protected int m_ImageCoding = IC_DEFAULT;
    protected int m_nDeOverscanWidth = 0;
    protected int m_nDeOverscanHeight = 0;
    protected short m_usPreBufTime = 0;
    protected boolean m_bDemandScaler = true;
    protected int m_ScreenWidth = 0;
    protected int m_ScreenHeight = 0;
    /**
     * Bits per pixel chosen by ChangeFrameBuffer and then replaced by the device's reply; a value
     * of 32 makes StartPlayImageImpl start the image client in 32-bit alpha mode.
     */
    protected byte m_ucActualBpp;
    /**
     * Size, depth and colour space last sent on the fixed-size path of ChangeFrameBuffer; an
     * identical request is skipped, and both stop methods reset these to 0 so the next start sends
     * again.
     */
    protected short m_LastSetW = 0;
    protected short m_LastSetH = 0;
    protected short m_LastSetBpp = 0;
    protected short m_LastSetCs = 0;
    protected boolean m_bAlwaysCheckNCC = false;
    /**
     * Resolution limits from SetResLimit; a pair applies only when both its width and height are
     * above 0.
     */
    protected int m_nMaxResWidth = 0;
    protected int m_nMaxResHeight = 0;
    protected int m_nMinResWidth = 0;
    protected int m_nMinResHeight = 0;
	

	
    /**
     * Tells StopTheOthers which mode the caller is starting so that mode keeps running:
     * IMAGE_BLOCK keeps image playback, FILE_STREAM keeps the file stream, and the other two
     * values stop both.
     */
    protected enum IAM {
        IMAGE_BLOCK,
        FILE_STREAM,
        SCREEN_STREAM,
        NONE
    };
    

    /**
     * Combined session state that GetStatus derives from the command and image client states.
     */
    public enum STATUS {
        STATUS_STOP, STATUS_PLAY_IMAGE, STATUS_PAUSE_IMAGE, STATUS_PLAY_FILE_STREAM, STATUS_PAUSE_FILE_STREAM, STATUS_PLAY_SCREEN_STREAM, STATUS_DISCONNECTED, STATUS_NONE
    }

	
	
	/**
	 * Registers this object as the event receiver of both clients first, sets the wildcard address
	 * that means not logged in, and allocates the 1024-byte URL buffers; a failed address lookup
	 * is rethrown as WPSException.
	 */
	public WPSClient() throws WPSException {
		try {
			m_CmdClient.SetEventUser(this);
			m_IBClient.SetEventUser(this);
			m_addrDevice = InetAddress.getByName("0.0.0.0");
			m_DeviceCap.CUR_DISP_BPP=16;
			m_strStreamURL = ByteBuffer.allocate(1024);
			m_strURL = ByteBuffer.allocate(1024);
			m_FileStream = new VideoFileStream();
   	} catch (UnknownHostException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
			throw new WPSException(-6526000, null,null,e);

   	} 
	}
	

	
    public int Release() {
        return 0;
    }
	
	/**
	 * Sends a 32-byte record on the image socket: bytes 0-7 hold the ASCII text "SenderId", bytes
	 * 8-11 the key from the command client, and the rest stay zero. Nothing is sent when GetKey
	 * returns a negative value.
	 */
	public  void NoticeKeyToIb(CmdClient Cmd, SocketChannel sockIb) throws WPSException {
		Log.v("AWSENDER","WPSClient:: NoticKeyToIb");
		
		ByteBuffer sKey = ByteBuffer.allocate(4);
		ByteBuffer SenderId = ByteBuffer.allocate(32);
		if (Cmd.GetKey(sKey) >= 0) {
			System.arraycopy(sKey.array(), 0, SenderId.array(), 8,  4);
			String str = "SenderId";  	
			byte[] sPrefix = str.getBytes(); 
			System.arraycopy(sPrefix, 0, SenderId.array(), 0, 8);
    	    ProtocolBase.WriteSocket(sockIb, SenderId);
		}
	}
	
	
	public boolean CanIEncodeJpeg() {
		return true;
	}


	
	public boolean CanIEncodeH264() {
		boolean bRet = false;
		if (Global.bUseH264)
			bRet = true;
		return bRet;
	}
	
        
	/**
	 * Clears both the caller's vector and the cache, lets the command client fill the vector
	 * (timeout argument 5), then indexes each result by its IP. Always returns 0; failures arrive
	 * as WPSException from the command client.
	 */
	public int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: DeviceDiscover %s", bOneDevOnly));
		
		vecDevAnnounce.clear();
        m_mapDevCache.clear();

        m_CmdClient.DeviceDiscover(vecDevAnnounce, bCancelDiscover, bOneDevOnly, usPortBegin, usPortEnd, 5);

        for (int i = 0; i < vecDevAnnounce.size(); i++) 
			m_mapDevCache.put(vecDevAnnounce.elementAt(i).IP_Address, vecDevAnnounce.elementAt(i));

		return 0;
	}


    /**
     * Fills DevAnnounce for addrDevice. When the session is already connected to that address the
     * existing connection is reused; otherwise a temporary one is opened, trying port 3268 then
     * 389 within nTimeout, and closed after the query whether the query succeeds or throws.
     */
    public int GetDevAnnounceThruIP(InetAddress addrDevice, DevAnnounceType DevAnnounce, int nTimeout) throws WPSException {
    	// we are connected to the device we want?
    	if (m_CmdClient.IsConnected() && addrDevice.equals(m_addrDevice))
            m_CmdClient.ConnectToDeviceThruIP(DevAnnounce);
		else {
            Vector<Short> vecWPPPort = new Vector<Short>();
            vecWPPPort.addElement((short)3268); // LDAP-GC
            vecWPPPort.addElement((short)389); // LDAP
			m_CmdClient.OpenConnect(addrDevice, vecWPPPort, nTimeout);
			try {
				m_CmdClient.ConnectToDeviceThruIP(DevAnnounce);
			} catch(WPSException e) {
				m_CmdClient.CloseConnect();
				throw e;
			}
			m_CmdClient.CloseConnect();
		}
		return 0;
	}
    
    
    /**
     * Normal user login; all of the work, including device switching and capability reads, happens
     * in LoginImpl.
     */
    public int Login(InetAddress addrDevice, String szUserName, String szPwd, int os, int app, int poin, boolean bAutoConfig) throws WPSException{
    	return LoginImpl(false, addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
    }
    
    /**
     * Same login path with the fixed user name "supervisor" and the supervisor check enabled.
     */
    private int SupervisorLogin(InetAddress addrDevice, String szPwd, int os, int app, int poin, boolean bAutoConfig) throws WPSException{
    	return LoginImpl(true, addrDevice, "supervisor", szPwd, os, app, poin, bAutoConfig);
    }
	

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or the interfaces cannot be listed.
     */
    public InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toString();
                        if (InetAddressUtils.isIPv4Address(ip))
                        	return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
    
    /**
     * Switching to a different device logs out first. A command connection is opened only when
     * disconnected, and only then (bNewLogin) are the login command, capability read, buffer
     * sizing and m_addrDevice update done, so a repeat call for the connected device only runs the
     * supervisor check when one is requested.
     */
    protected synchronized int LoginImpl(boolean bSupervisor, InetAddress addrDevice, String szUserName, String szPwd, int os, int app, int poin, boolean bAutoConfig) throws WPSException{
		Log.d("AWSENDER",String.format("WPSClient:: LoginImpl %s %s %s %d %d %d", bSupervisor, addrDevice, szUserName, os, app, poin));
		
		boolean bNewLogin = false;

		if (!m_addrDevice.equals(addrDevice))
			Logout();
	   		
		if (STATUS.STATUS_DISCONNECTED == GetStatus()) {
            Vector<Short> vecWPPPort = new Vector<Short>();
            vecWPPPort.addElement((short)3268); // LDAP-GC
            vecWPPPort.addElement((short)389); // LDAP
			m_CmdClient.OpenConnect(addrDevice, vecWPPPort, 10);
			// Local end of the command socket, kept for building the media URL the device fetches.
			m_addrClient =m_CmdClient.m_Socket.socket().getLocalAddress();
			// From API 21 a socket that reports no local address (the wildcard) gets the first
			// non-loopback IPv4 interface address instead.
			if (Build.VERSION.SDK_INT >= 21 && m_addrClient.isAnyLocalAddress())
				m_addrClient = getLocalIpAddress();
			try {
				m_CmdClient.ConnectToDeviceThruIP(m_DevAnnounce);
				bNewLogin = true;
			} catch(WPSException e) {
				m_CmdClient.CloseConnect();
				throw e;
			}
		}

		Log.d("AWSENDER",String.format("WPSClient:: Device Protocol Version %#2x %#2x", m_DevAnnounce.Protocol_Version[0], m_DevAnnounce.Protocol_Version[1]));
		
		String szLoginCode = new String();
		if (bSupervisor) {
			try {
				int nRet = m_CmdClient.SupervisorLogin(szPwd);
				if ((0 == nRet || 255 == nRet) && bNewLogin)
	        		m_CmdClient.CloseConnect();
				
				if (0 == nRet)
            		throw new WPSException(-6528301, szUserName, szPwd, null);
				
				if (255 == nRet)
            		throw new WPSException(-6528317, szUserName, null, null);	
	    		// On success the login code is a fixed value; on failure a connection this call
	    		// opened is closed before the error is thrown on.
	    		szLoginCode = "5885";
			} catch (WPSException e) {
				if (!bNewLogin)
					throw e;
        		m_CmdClient.CloseConnect();
        		throw e;
			}
		} else { // User
    		// When the device announces Disable_Login_Code as 1 the fixed code is sent instead of
    		// the password; otherwise the password itself is the login code.
    		if (1 == m_DevAnnounce.Disable_Login_Code)
        		szLoginCode = "5885";
    		else
        		szLoginCode = szPwd;	
		}
		
		if (bNewLogin) {
			try {

				int nRet;
				// The extended login, which also carries os, app and poin, is used whenever the
				// command client reports support for it. A reply of 0 or 255 is a failure with its
				// own error code.
				if (m_CmdClient.IsLoginEx())
					nRet = m_CmdClient.LoginEx(szUserName, szLoginCode, os, app, poin);
				else
					nRet = m_CmdClient.Login(szUserName, szLoginCode);
					
				if ((0 == nRet || 255 == nRet) && bNewLogin)
	        		m_CmdClient.CloseConnect();
					
				if (0 == nRet)
            		throw new WPSException(-6528301, szUserName, szPwd, null);		
				
				if (255 == nRet)
            		throw new WPSException(-6528317, szUserName, null, null);
				
			} catch (WPSException e) {
				if (bNewLogin) {
					m_CmdClient.CloseConnect();
					throw e;
				} else {
					throw e;
				}
			}

			// A fresh DeviceCapType replaces the one from any earlier session before the device's
			// capabilities are read into it.
			m_DeviceCap = new DeviceCapType();
			m_CmdClient.GetDeviceCap(m_DeviceCap);


            // Image buffer size: 0x00300000 (3 MiB) when the extended buffer is supported, else
            // 0x00180000 (1.5 MiB).
            if(m_CmdClient.IsExtendIbBuf())
                m_IBClient.SetIbBufSize(0x00300000);
            else
                m_IBClient.SetIbBufSize(0x00180000);
            
			// The device address is stored only after a successful login, so a failed attempt
			// leaves the earlier value in place.
			m_addrDevice = addrDevice;
			
			// AutoConfig runs before m_bAutoConfig is stored; StartPlayImageImpl reads that flag
			// later to set the rectangle distance for the chosen format.
			if (bAutoConfig)
				AutoConfig();
		
			m_bAutoConfig = bAutoConfig;
		}
		
		return 0;
	}


	


	
    /**
     * Picks frame rate and rectangle distance from the announcement: 30 fps and 128 when
     * Model_Config is 1 or the first two Model_Filter bytes read as the big-endian short 257,
     * otherwise 50 fps and 32. Model_Filter must hold at least 2 bytes for the read.
     */
    protected void AutoConfig() {
    	ByteBuffer bb = ByteBuffer.wrap(m_DevAnnounce.Model_Filter);
		if (1 == m_DevAnnounce.Model_Config || 257 == bb.getShort()) {
			SetMaxFPS(30);
			SetRectDist(128);  
		} else {
			SetMaxFPS(50);
			SetRectDist(32);
		}
    }
    

 
    
    public void SetIgnoreNCC(boolean bIgnoreNCC) {
    	m_CmdClient.SetIgnoreNCC(bIgnoreNCC);
    }
    
    /**
     * Reads the command client's flag directly; IsConferenceControl saves and restores it through
     * this getter.
     */
    public boolean GetIgnoreNCC() {
    	return m_CmdClient.m_bIgnoreNCC;
    }
    

	public synchronized int GetDeviceStatus(byte[] DEV_STATUS) throws WPSException {
		return m_CmdClient.GetDeviceStatus(DEV_STATUS);
	}
	
	/**
	 * Throws instead of sending when the connected device does not support the sender-count
	 * command.
	 */
	public synchronized int GetSenderCount() throws WPSException {
		if (!m_CmdClient.IsGetSenderCount())
			throw new WPSException(-6527005, "GetSenderCount", null, null);
		return m_CmdClient.GetSenderCount();
	}

	/**
	 * Sends the first limit() bytes of the backing array; the buffer's position is not taken into
	 * account, so the data must start at index 0 of an array-backed buffer.
	 */
	public synchronized int ForwardMessage(int nRecipientID, ByteBuffer strSendMessage, ByteBuffer strReplyMessage)  throws WPSException {
		return ForwardMessage(nRecipientID, strSendMessage.limit(), strSendMessage.array(), strReplyMessage);
	}
	
	/**
	 * When forwarding is unsupported the exception carries the device's protocol version.
	 */
	public synchronized int ForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) throws WPSException {
		if (!m_CmdClient.IsForwardMessage())
			throw new WPSException(-6527005, "" + m_CmdClient.m_usProtocolVersion, null, null);
		return m_CmdClient.ForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
	}
 	
 
	/**
	 * The name is encoded with the platform charset and cut or zero-padded to exactly 32 bytes,
	 * e.g. "vol" becomes 3 bytes followed by 29 zeros.
	 */
	public synchronized int GetValue(String sName, ByteBuffer strValue, int nTimeout) throws WPSException {
		ByteBuffer bufName = ByteBuffer.wrap(java.util.Arrays.copyOf(sName.getBytes(), 32));  // NAME[32]
		return m_CmdClient.GetValue(bufName, strValue, nTimeout);
	}
	
	
	
	public synchronized int ChangeValue(String sName, ByteBuffer sValue, int nTimeout) throws WPSException {
		ByteBuffer bufName = ByteBuffer.wrap(java.util.Arrays.copyOf(sName.getBytes(), 32));  // NAME[32]
		// A result of 0 is a failure; the exception carries the name and a hex rendering of the
		// value's backing array, with 32 passed as the length.
		int RET =  m_CmdClient.ChangeValue(bufName, sValue, nTimeout);
		if (RET == 0)
			throw new WPSException(-6528321, sName, CmdClient.PrintHex(sValue.array(),32), null);
		return RET;
	}
	

	

	
    /**
     * Applies each capture setting in this order. SetPreBufTime runs after SetIbQueueSize, so the
     * image client's queue size ends up as usPreBufTime/10+2, while m_nIbQueueSize keeps
     * nIbQueueSize.
     */
    public void SetPlayImage(View hCapWnd, boolean b32BppAlpha, boolean bCursorMode, int nEnlargeFactor, IBClient.TRI_BOOL tbMaintainAspectRatio, int nIbQueueSize, boolean bBitBltCap, boolean bCapLayer, int nRectDist, int ColorFormat, boolean bHardwareScaler, int nHardScalerQuality, int nMaxFrameTime, int nMaxFPS, int nJpegQuality, int nCapScr, int ImageCoding, int nDeOverscanWidth, int nDeOverscanHeight, short usPreBufTime, int rotateDegree) {
    	SetWindowCapture(hCapWnd, bBitBltCap);
    	Set32BppAlpha(b32BppAlpha);
    	SetCursorMode(bCursorMode);
    	SetEnlargeFactor(nEnlargeFactor);
    	SetAspectRatio(tbMaintainAspectRatio);
    	SetIbQueueSize(nIbQueueSize);
    	SetCapLayer(bCapLayer);
    	SetRectDist(nRectDist);
    	Set16BitFormat(ColorFormat);
    	SetImageScaler(bHardwareScaler);
    	SetHardScalerQuality(nHardScalerQuality);
    	SetMaxFrameTime(nMaxFrameTime);
    	SetMaxFPS(nMaxFPS);
    	SetJpegQuality(nJpegQuality);
    	SetScreenCapture(nCapScr);
    	SetImageCoding(ImageCoding);
    	SetDeOverscanOffset(nDeOverscanWidth, nDeOverscanHeight);
    	SetPreBufTime(usPreBufTime);
    	SetRotateDegree(rotateDegree);
    	
    }
    
    public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {
    	Log.d("AWSENDER",String.format("WPSClient:: SetWindowCapture %s %s", hCapWnd, bBitBltCap));
    		
    	m_hCapWnd = hCapWnd;
    	m_bBitBltCap = bBitBltCap;
    }

	public void Set32BppAlpha(boolean b32BppAlpha) {
		Log.d("AWSENDER",String.format("WPSClient:: Set32BppAlpha %s", b32BppAlpha));
		
		m_b32BppAlpha = b32BppAlpha;
	}
	
	public void SetCursorMode(boolean bCursorMode) {
		Log.d("AWSENDER",String.format("WPSClient:: SetCursorMode %s", bCursorMode));
		
	}
	
	/**
	 * The resize factor is reset along with the enlarge factor; ChangeFrameBuffer may replace it
	 * later with the scaler ratio.
	 */
	public void SetEnlargeFactor(int nEnlargeFactor) {
		Log.d("AWSENDER",String.format("WPSClient:: SetEnlargeFactor %d", nEnlargeFactor));
		
		m_nEnlargeFactor = nEnlargeFactor;
		m_fResizeFactor = nEnlargeFactor;
	}

	public void SetAspectRatio(IBClient.TRI_BOOL tbMaintainAspectRatio) {
		Log.d("AWSENDER",String.format("WPSClient:: SetAspectRatio %s", tbMaintainAspectRatio));
		
		m_tbMaintainAspectRatio = tbMaintainAspectRatio;
	}
	

	
	/**
	 * The stored value also decides whether StartPlayImageImpl uses the acknowledged start
	 * command, and whether the image connection is opened with its queue-size-zero flag.
	 */
	public void SetIbQueueSize(int nIbQueueSize) {
		Log.d("AWSENDER",String.format("WPSClient:: SetIbQueueSize %d", nIbQueueSize));
		
		m_nIbQueueSize = nIbQueueSize;
        m_IBClient.SetIbQueueSize(nIbQueueSize);
	}

	public void SetCapLayer(boolean bCapLayer) {
		Log.d("AWSENDER",String.format("WPSClient:: SetCapLayer %s", bCapLayer));
		
        m_IBClient.SetCapLayer(bCapLayer);
	}

	public void SetRectDist(int nRectDist) {
		Log.d("AWSENDER",String.format("WPSClient:: SetRectDist %d", nRectDist));
		
        m_IBClient.SetRectDist(nRectDist);
	}

	public void Set16BitFormat(int ColorFormat) {
		Log.d("AWSENDER",String.format("WPSClient:: Set16BitFormat %d", ColorFormat));
		
        m_ColorFormat = ColorFormat;
	}

	public void SetImageScaler(boolean bHardwareScaler) {
		Log.d("AWSENDER",String.format("WPSClient:: SetImageScaler %s", bHardwareScaler));
		
        m_bHardwareScaler = bHardwareScaler;
	}

	public void SetHardScalerQuality(int nHardScalerQuality) {
		Log.d("AWSENDER",String.format("WPSClient:: SetHardScalerQuality %d", nHardScalerQuality));
		
        m_nHardScalerQuality = nHardScalerQuality;
	}

	public void SetMaxFrameTime(int nMaxFrameTime) {
		Log.d("AWSENDER",String.format("WPSClient:: SetMaxFrameTime %d", nMaxFrameTime));
		
        m_IBClient.SetMaxFrameTime(nMaxFrameTime);
	}

	public void SetMaxFPS(int nMaxFPS) {
		Log.d("AWSENDER",String.format("WPSClient:: SetMaxFPS %d", nMaxFPS));
		
        m_IBClient.SetMaxFPS(nMaxFPS);
	}
	
	public void SetJpegQuality(int nJpegQuality) {
		Log.d("AWSENDER",String.format("WPSClient:: SetJpegQuality %d", nJpegQuality));
		
        m_IBClient.SetJpegQuality(nJpegQuality);
	}

	public void SetScreenCapture(int nCapScr) {
		Log.d("AWSENDER",String.format("WPSClient:: SetScreenCapture %d", nCapScr));
		
		m_nCapScr = nCapScr;	
	}

	public void SetImageCoding(int ImageCoding) {
		Log.d("AWSENDER",String.format("WPSClient:: SetImageCoding %d", ImageCoding));
		
        m_ImageCoding = ImageCoding;
	}

	public void SetDeOverscanOffset(int nDeOverscanWidth, int nDeOverscanHeight) {
		Log.d("AWSENDER",String.format("WPSClient:: SetDeOverscanOffset %d %d", nDeOverscanWidth, nDeOverscanHeight));
  
		m_nDeOverscanWidth = nDeOverscanWidth;
        m_nDeOverscanHeight = nDeOverscanHeight;
	}

	/**
	 * Queue size derived from the pre-buffer time: 0 gives 2, 100 gives 12, 250 gives 27. This
	 * overwrites the image client's queue size but leaves m_nIbQueueSize as it was.
	 */
	public void SetPreBufTime(short usPreBufTime) {
        Log.d("AWSENDER",String.format("WPSClient:: SetPreBufTime %d", usPreBufTime));
        
        m_usPreBufTime = usPreBufTime;
        m_IBClient.SetIbQueueSize(usPreBufTime/10+2);
	}
	
	public void SetRotateDegree(int degree) {
		Log.d("AWSENDER",String.format("WPSClient:: SetRotateDegree %d", degree));
	    
	    m_RotateDegree = degree;
	}
	
	public int GetRotateDegree(){
		return m_RotateDegree;
	}
	    
	public void SetDemandScaler(boolean bDemandScaler) {
		Log.d("AWSENDER",String.format("SetDemandScaler %s", bDemandScaler));
     
		m_bDemandScaler = bDemandScaler;
	}


	public void SetCursorPosition(Point point) {
		Log.d("AWSENDER",String.format("WPSClient:: SetCursorPosition (%d,%d)", point.x,point.y));
    
		m_IBClient.SetCursorPosition(point);
	}
	
	/**
	 * Stores the limits only when the maximum area is at least the minimum area, e.g. 1920x1080
	 * over 640x480 is accepted, but 320x240 over 640x480 returns false and keeps the old limits.
	 * All zeros are accepted and switch both limits off.
	 */
	public boolean SetResLimit(int maxWidth, int maxHeight, int minWidth, int minHeight) {
		boolean bRet = false;
		if (maxWidth*maxHeight >= minWidth*minHeight) {
			m_nMaxResWidth = maxWidth;
		    m_nMaxResHeight = maxHeight;
		    m_nMinResWidth = minWidth;
		    m_nMinResHeight = minHeight;
			bRet = true;
		}
		return bRet; 
	}
	
    public void SetAlwaysCheckNCC(boolean value) { 
    	m_bAlwaysCheckNCC = value;
    }
    
    public boolean GetAlwaysCheckNCC() {
    	return m_bAlwaysCheckNCC;
    }
	

	
	public void SetAndroidScreenCapService(Context packageContext, Class<?> cls) {
		m_IBClient.SetAndroidScreenCapService(packageContext, cls);
	}

	public void SetScreenWidth(int w) {
		Log.d("AWSENDER",String.format("WPSClient:: SetScreenWidth %d", w));
	      
		m_ScreenWidth = w;
	}

	public void SetScreenHeight(int h) {
		Log.d("AWSENDER",String.format("WPSClient:: SetScreenHeight %d", h));
		
		m_ScreenHeight = h;
	}
	
	

	


	public boolean IsHardwareScaler() {
		return m_CmdClient.IsHardwareScaler();
	}

	public boolean IsRemoteDesktop() {
		return m_CmdClient.IsRemoteDesktop();
	}
	

	public boolean IsAudioProjection() {
		return m_CmdClient.IsAudioProjection();
	}
	
	/**
	 * Both decode checks read m_DeviceCap, which holds real values only after a login has read the
	 * device's capabilities.
	 */
	public boolean IsH264Decoder() {
		return CanDevDecode(IB_FORMAT.H264_FMT);	
	}


	public boolean IsJpegIb() {
		return CanDevDecode(IB_FORMAT.JPEG_FMT);
	}

	

	

	
    /**
     * Runs the NCC check even when the caller chose to ignore it, by switching the ignore flag off
     * and restoring the caller's value in finally, also when CheckNCC throws. A result of 255
     * reports true.
     */
    public boolean IsConferenceControl() throws WPSException {
		boolean bRet = false;
        boolean temp_m_bIgnoreNCC = GetIgnoreNCC();
		SetIgnoreNCC(false);
		try {
			if (255 == m_CmdClient.CheckNCC()) {
				bRet = true;
			}
		} finally {
			SetIgnoreNCC(temp_m_bIgnoreNCC);
		}
		
		return bRet;
    }
    
    
    /**
     * Acts only when the device lets its frame buffer change. It picks the bits per pixel, then
     * either sizes the buffer from the capture window (no file, split -128, hardware scaler) or
     * requests the device's initial size clamped to the resolution limits. Always returns 0;
     * failures come as WPSException from the command client.
     */
    protected synchronized int ChangeFrameBuffer(View hCapWnd, int nCapScr, byte ucSplit, IB_FORMAT selectFmt) throws WPSException {

        m_ucActualBpp = 0;

		if (m_CmdClient.IsFrameBufferChangeable()) {
			// With CF_DEFAULT, a 16-bit device reporting "565" gives 16 and any other 16-bit
			// layout gives 15; a 32-bit device gives 32 only with m_b32BppAlpha, else 24; other
			// depths are used as reported.
			if (CF_DEFAULT == m_ColorFormat) {
				switch(m_DeviceCap.CUR_DISP_BPP) {
				case 16:
					if (new String(m_DeviceCap.CUR_DISP_BPP_FMT).equals("565"))
						m_ucActualBpp = 16;
					else
						m_ucActualBpp = 15;
					break;
				case 32:
					if (m_b32BppAlpha)
						m_ucActualBpp = 32;
					else
						m_ucActualBpp = 24;
					break;
				default:
					m_ucActualBpp = m_DeviceCap.CUR_DISP_BPP;
					break;
				}
			} else
				m_ucActualBpp = (byte) m_ColorFormat; 

			IntBuffer ww = IntBuffer.allocate(1);
			IntBuffer wh = IntBuffer.allocate(1);
			int nWndWidth = 0,  nWndHeight = 0;
			
			// A non-empty file name (an image file or image buffer) skips the window query and
			// leaves both sizes at 0.
			if (m_strFileName.length() == 0) {
				
				GetWindowSize(ww, wh);
				nWndWidth = ww.get(0);
				nWndHeight = wh.get(0);
			}
			

			
			Log.d("AWSENDER",String.format("WPSClient:: ChangeFrameBuffer iw:%d ih:%d bpp:%d", 
					m_DeviceCap.INIT_DISP_W, m_DeviceCap.INIT_DISP_H, m_ucActualBpp));
			
			// Colour space 1 for LZO and other formats, 2 for JPEG and H.264; the same value is
			// sent by both branches below.
			byte ucColorSpace = 1;
			if (IB_FORMAT.JPEG_FMT == selectFmt || IB_FORMAT.H264_FMT == selectFmt) 
				ucColorSpace = 2;

			// Example: a 1280x720 window, no overscan, enlarge factor 1 and quality 1 on a device
			// with initial size 1920x1080: the window fits, so the device size is kept and becomes
			// 1920x1072 after the 16-alignment.
			if (m_strFileName.length() <= 0 && -128 == ucSplit && m_bHardwareScaler) {
				short actualWidth = (short) nWndWidth;
				short actualHeight = (short) nWndHeight;

				// Overscan margins are added on both sides before enlarging, e.g. width 1280 with
				// margin 20 gives 1320, and factor 2 then gives 2640.
				nWndWidth += m_nDeOverscanWidth * 2;
				nWndHeight += m_nDeOverscanHeight * 2;
				nWndWidth *= m_nEnlargeFactor;
				nWndHeight *= m_nEnlargeFactor;

				int nDevWidth = m_DeviceCap.INIT_DISP_W;
				int nDevHeight = m_DeviceCap.INIT_DISP_H;

				int nFbWidth, nFbHeight;
				// A window larger than the device either keeps its own size (aspect ratio FALSE)
				// or is fitted to the device aspect on the tighter side, e.g. window 3000x1000 on
				// a 1920x1080 device: 0.64 < 1.08, so width 3000 and height 3000*1080/1920 = 1687.
				if (nWndWidth <= nDevWidth && nWndHeight <= nDevHeight) {
					nFbWidth = nDevWidth;
					nFbHeight = nDevHeight;
				} else if (m_tbMaintainAspectRatio == TRI_BOOL.FALSE) {
					nFbWidth = nWndWidth;
					nFbHeight = nWndHeight;
				} else if ((float) nDevWidth / (float) nWndWidth < (float) nDevHeight / (float) nWndHeight) {
					nFbWidth = nWndWidth;
					nFbHeight = nFbWidth * nDevHeight / nDevWidth;
				} else {
					nFbHeight = nWndHeight;
					nFbWidth = nFbHeight * nDevWidth / nDevHeight;
				}
				// Divides the enlarge factor and scaler quality back out, so both must be nonzero
				// or this throws ArithmeticException. Quality 2 halves the request, matched later
				// by a resize factor of 0.5.
				nFbWidth /= m_nEnlargeFactor * m_nHardScalerQuality;
				nFbHeight /= m_nEnlargeFactor * m_nHardScalerQuality;

				// Below the minimum area the size is replaced outright by the minimum dimensions,
				// without keeping the aspect ratio.
				if (m_nMinResWidth > 0 && m_nMinResHeight > 0 && nFbWidth * nFbHeight < m_nMinResWidth * m_nMinResHeight) {
					nFbWidth = m_nMinResWidth;
					nFbHeight = m_nMinResHeight;
				}

       			// Above the maximum area the larger ratio decides, e.g. 2400x1200 against
       			// 1920x1080 gives wFactor 1.25 and hFactor about 1.11, so the width becomes 1920
       			// and the height 1200/1.25 = 960.
       			if (m_nMaxResWidth > 0 && m_nMaxResHeight > 0 && nFbWidth*nFbHeight > m_nMaxResWidth*m_nMaxResHeight) {
       				float wFactor = (float) nFbWidth / (float) m_nMaxResWidth;
					float hFactor = (float) nFbHeight / (float) m_nMaxResHeight;
					if (hFactor >= wFactor) {
						nFbWidth /= hFactor;
						nFbHeight = m_nMaxResHeight;
					} else {
						nFbWidth = m_nMaxResWidth;
						nFbHeight /= wFactor;
					}
				}
				
				// The 16-alignment below rounds down, e.g. 1080 becomes 1072 and 1687 becomes
				// 1680.
				short usFbWidth = (short)nFbWidth;
				short usFbHeight = (short)nFbHeight;
				usFbWidth &= 0xFFF0; // align to 16
				usFbHeight &= 0xFFF0;

				// Single-element buffers carry each value to SetFrameBuffer and bring back what
				// the device granted; the window size before overscan and enlarging is passed
				// along as well.
				ShortBuffer w = ShortBuffer.allocate(1);
				w.put(usFbWidth);
				ShortBuffer h = ShortBuffer.allocate(1);
				h.put(usFbHeight);
				ByteBuffer bpp = ByteBuffer.allocate(1);
				bpp.put(m_ucActualBpp);
				ByteBuffer cs = ByteBuffer.allocate(1);
				cs.put(ucColorSpace);
				
				ByteBuffer sf = ByteBuffer.allocate(1);
				// The format travels as its enum ordinal, so this code, CanDevDecode and
				// GetSelectFormat all rely on the IB_FORMAT declaration order.
				sf.put((byte) selectFmt.ordinal());
				
				m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler, sf, actualWidth, actualHeight);
				usFbWidth = w.get(0);
				usFbHeight = h.get(0);
				m_ucActualBpp = bpp.get(0);
				cs.get(0);	

				// Capabilities are read again so the CUR_DISP_* fields describe the new buffer;
				// for devices flagged to ignore the set reply, the granted size and depth are
				// taken from them instead of the reply.
				m_CmdClient.GetDeviceCap(m_DeviceCap);
				
				if (m_CmdClient.IsIgnoreSetFbReply()) {
					m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
					usFbWidth = m_DeviceCap.CUR_DISP_W;
					usFbHeight = m_DeviceCap.CUR_DISP_H;
				}

				// If the device granted exactly the requested (16-aligned) size, scaling is done by
				// the scaler quality alone; otherwise the client resizes by the enlarge factor.
				if ((usFbWidth == (short) (nFbWidth & 0xFFF0)) && (usFbHeight == (short) (nFbHeight & 0xFFF0)))
					m_fResizeFactor = (float) 1 / m_nHardScalerQuality;
				else
					m_fResizeFactor = m_nEnlargeFactor;
			} else {
				// Otherwise the device's initial size is requested, replaced wholesale by the
				// minimum or maximum dimensions when its area is outside the limits, e.g. initial
				// 3840x2160 with a 1920x1080 maximum requests 1920x1080.
				short setW = m_DeviceCap.INIT_DISP_W;
				short setH = m_DeviceCap.INIT_DISP_H;
				if (m_nMinResWidth > 0 && m_nMinResHeight > 0 && m_DeviceCap.INIT_DISP_W*m_DeviceCap.INIT_DISP_H < m_nMinResWidth*m_nMinResHeight) {
					setW = (short) m_nMinResWidth;
					setH = (short) m_nMinResHeight;
				}
				if (m_nMaxResWidth > 0 && m_nMaxResHeight > 0 && m_DeviceCap.INIT_DISP_W*m_DeviceCap.INIT_DISP_H > m_nMaxResWidth*m_nMaxResHeight) {
					setW = (short) m_nMaxResWidth;
					setH = (short) m_nMaxResHeight;
				}

				// The request is skipped when size, depth and colour space all equal the previous
				// request on this path.
				if (setW != m_LastSetW || setH != m_LastSetH || m_ucActualBpp != m_LastSetBpp || ucColorSpace != m_LastSetCs) {

					ShortBuffer w = ShortBuffer.allocate(1);
					w.put(setW);
					ShortBuffer h = ShortBuffer.allocate(1);
					h.put(setH);
					ByteBuffer bpp = ByteBuffer.allocate(1);
					bpp.put(m_ucActualBpp);
					ByteBuffer cs = ByteBuffer.allocate(1);
					cs.put(ucColorSpace);
					
					ByteBuffer sf = ByteBuffer.allocate(1);
					sf.put((byte) selectFmt.ordinal());

					m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler, sf, w.get(0), h.get(0));
	
					// The granted size becomes the device's initial size, which
					// GetDevResolutionWidth/Height report from then on.
					m_DeviceCap.INIT_DISP_W = w.get(0);
					m_DeviceCap.INIT_DISP_H = h.get(0);
					m_ucActualBpp = bpp.get(0);
					ucColorSpace = cs.get(0);	

					// This path uses no hardware scaling, so the client resizes by the enlarge
					// factor.
					m_fResizeFactor = m_nEnlargeFactor;
					
					m_CmdClient.GetDeviceCap(m_DeviceCap);
					if (m_CmdClient.IsIgnoreSetFbReply())
						m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
					
					// The cache keeps the requested size but the granted depth and colour space,
					// and the next comparison runs against those values.
					m_LastSetW = setW;
					m_LastSetH = setH;
					m_LastSetBpp = m_ucActualBpp;
					m_LastSetCs = ucColorSpace;
				}
			}
		}
		return 0;
	}

    /**
     * True when the format's ordinal appears in the device's supported-format list read at login
     * or after a frame buffer change.
     */
    public boolean CanDevDecode(IB_FORMAT Format) {
		return -1 != m_DeviceCap.IFMT_SUPPORTS.indexOf((byte) Format.ordinal());
    }
    
    
    /**
     * A running image-file or image-buffer playback is stopped first, then the file name is
     * cleared and camera JPEG capture turned off, so the common start takes the capture path.
     */
    public int StartPlayImage(byte ucSplit) throws WPSException {
        Log.d("AWSENDER",String.format("WPSClient:: StartPlayImage %#2x %s", ucSplit, IsFuncPending()));
          	
        if (m_strFileName.length() > 0)
        	StopPlayImage();
        m_strFileName = "";
		Global.bUseCameraJpegCap = false;
		return StartPlayImageImpl(ucSplit);
    }
    

    /**
     * Plays frames rendered from a View through the virtual frame buffer. A playing image session
     * is paused first; a SurfaceView is read directly with camera JPEG capture and no
     * dirty-rectangle scan, while other views are scanned for dirty rectangles.
     */
    public int StartPlayImage(View view, int format, float scaleFactor, byte ucSplit) throws WPSException {
    	
        Log.d("AWSENDER",String.format("WPSClient:: StartPlayImage passing View"));
          
        m_strFileName = "";
        Global.bUseMediaProjection = false;
        FbJni.setFbServerType(FbJni.FB_SERVER_VIRTUAL);
        
        if (m_IBClient != null) {
        	if (m_IBClient.GetStatus() == IBClient.STATUS.STATUS_PLAY) {
        		PausePlayImage();
        	}
        } 

        
        if (view instanceof SurfaceView) {
    		Global.bEnableScanDirtyRect = false;	
    		Global.bGetFrameDirectly = true;
    		Global.bUseCameraJpegCap = true;
    	} else {
    		Global.bEnableScanDirtyRect = true;	
    		Global.bGetFrameDirectly = false;
    		Global.bUseCameraJpegCap = false;
    	}      

    	
        VirtualFBImpl.getInstance().SetScaleFactor(scaleFactor);
        VirtualFBImpl.getInstance().SetFormat(format);
        VirtualFBImpl.getInstance().SetResource(view);
        return StartPlayImageImpl(ucSplit);
    }
    
    
    
 /**
  * Hands the buffer to the image client; the marker file name makes StartPlayImageImpl treat it
  * like an image file, preferring JPEG and skipping window sizing.
  */
 public int PlayImageBuffer(ByteBuffer buf, int width, int height, int bpp, byte ucSplit) throws WPSException {
    	Log.d("AWSENDER",String.format("WPSClient:: PlayImageBuffer %d %d %d %d %s", width, height, bpp, ucSplit, IsFuncPending()));
    	   
		Global.bUseCameraJpegCap = false;
		Global.bGetFrameDirectly = false;
		 
        m_strFileName = IFLoader.IMAGE_BUF_ID; // A trick to reuse m_strFileName to get JPEG_FMT
        m_IBClient.SetImageBuffer(buf, width, height, bpp);  
        return StartPlayImageImpl(ucSplit);
    }
 
 
    
    /**
     * Fails early when the file is missing; otherwise any earlier image buffer in the image client
     * is cleared before the start.
     */
    public int PlayImageFile(String szFileName, byte ucSplit) throws WPSException {
    	Log.d("AWSENDER",String.format("WPSClient:: PlayImageFile %s %#2X %s", szFileName, ucSplit,IsFuncPending()));
    	  
		
		
	    File szFile = new File(szFileName);
    	if (!szFile.exists()) { 
    		throw new WPSException(-6528326, szFileName, null, null);	
    	}
    	
		Global.bUseCameraJpegCap = false;
		Global.bGetFrameDirectly = false;
		
        m_strFileName = szFileName;
        m_IBClient.SetImageBuffer(null, 0, 0, 16);
        return StartPlayImageImpl(ucSplit);
    }


    /**
     * The size comes from a fresh DLCap configured with the current capture view and rotation.
     */
    protected void GetWindowSize(IntBuffer nWndWidth, IntBuffer nWndHeight) {
		DLCap dlcap = new DLCap();
		dlcap.SetWindowCapture(m_hCapWnd);
		dlcap.SetRotateDegree(m_RotateDegree);	
		dlcap.GetWindowSize(nWndWidth, nWndHeight);	
	}
	
    /**
     * True when H.264 is globally on or IC_H264 is requested; otherwise only IC_DEFAULT can give
     * true, and then only when the device reports that it prefers H.264.
     */
    protected boolean PreferH264() {
		boolean bRet = true;
		if (!Global.bUseH264 && IC_H264 != m_ImageCoding) {
			if (IC_DEFAULT != m_ImageCoding)
				bRet = false;
			else if (!m_CmdClient.IsH264Preferred())
				bRet = false;
		}
		return bRet;
	}
	
    /**
     * Common start for every image mode. Order matters: status and encoder checks, format choice,
     * NCC check, stopping other modes, the device start command, the frame buffer change, and only
     * then the image connection and image client start. Failures after the start command stop
     * playback on the device before rethrowing.
     */
    protected synchronized int StartPlayImageImpl (byte ucSplit) throws WPSException {

		if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

		// Refuses a device that decodes JPEG but not LZO when this side cannot encode JPEG.
		if (CanDevDecode(IB_FORMAT.JPEG_FMT) && !CanDevDecode(IB_FORMAT.LZO_FMT) && !CanIEncodeJpeg())
    		throw new WPSException(-6528324, null, null, null);
		
		// LZO is the fallback. Example: a device decoding H.264, JPEG and LZO with split -128, no
		// file name and H.264 preferred gets H.264; the same with a file name gets JPEG; any other
		// split, or IC_LZO, gets LZO.
		m_SelectFmt = IB_FORMAT.LZO_FMT;
		if (CanDevDecode(IB_FORMAT.H264_FMT) && CanIEncodeH264() && -128 == ucSplit && 0 == m_strFileName.length() && PreferH264())
			m_SelectFmt = IB_FORMAT.H264_FMT;
		else if (CanDevDecode(IB_FORMAT.JPEG_FMT) && CanIEncodeJpeg())
			m_SelectFmt = IB_FORMAT.JPEG_FMT;
		
		if (0 < m_strFileName.length() && CanDevDecode(IB_FORMAT.JPEG_FMT))
			m_SelectFmt = IB_FORMAT.JPEG_FMT;
		else if (0 < m_strFileName.length() && CanDevDecode(IB_FORMAT.LZO_FMT))
			m_SelectFmt = IB_FORMAT.LZO_FMT;
			
		if ((-128 != ucSplit || IC_LZO == m_ImageCoding) && CanDevDecode(IB_FORMAT.LZO_FMT))
			m_SelectFmt = IB_FORMAT.LZO_FMT;

		

		// JPEG selected: leave the H.264 capture path
		if ( m_SelectFmt == IB_FORMAT.JPEG_FMT) {
			// Leaving H.264 pauses the running image session and clears the H.264, media codec and
			// media projection flags, so capture falls back to dirty-rectangle scanning.
			if (Global.bUseH264) {
				PausePlayImage();
	    		Global.bUseMediaCodec = false;
	    		Global.bUseKitkat264 = false;
	    		Global.bUseMediaProjection = false;
	    		Global.bGetFrameDirectly = false;
	    		Global.bEnableScanDirtyRect = true;	
				Global.bUseH264 = false;
			}
			
			// Camera JPEG capture reads frames directly instead of scanning for dirty rectangles.
			if (Global.bUseCameraJpegCap) {
				Global.bEnableScanDirtyRect = false;
				Global.bGetFrameDirectly = true;
			} else {
        		Global.bEnableScanDirtyRect = true;
				Global.bGetFrameDirectly = false;  
        	}
		} 
	

		// NCC is checked unless the device itself asked for this start (m_bConferenceControl) or a
		// paused session resumes with the same split; m_bAlwaysCheckNCC forces the check. A result
		// of 255 refuses the start.
		if (!m_bConferenceControl) {
           	boolean bCheckNCC = false;
        	if (STATUS.STATUS_PAUSE_IMAGE != GetStatus())
        		bCheckNCC = true;
        	else if (ucSplit != m_ucSplit) 
        		bCheckNCC = true;
        	
        	if (m_bAlwaysCheckNCC)
        		bCheckNCC = true;
        	
        	if (bCheckNCC && 255 == m_CmdClient.CheckNCC())
        		throw new WPSException(-6528316, null, null, null);
		}
       
		// Any file stream is stopped; a split change also stops image playback, keeping the
		// virtual frame buffer, so it restarts from scratch.
		StopTheOthers(IAM.IMAGE_BLOCK);
		if (ucSplit != m_ucSplit && !m_bConferenceControl)
			StopPlayImageEx(false);	

      	// The start command is skipped when the device already plays images. The acknowledged
      	// variant needs a nonzero queue size and device support; on error code -6528101 a stop is
      	// sent before rethrowing, and a result of 0 is a failure.
      	if (CmdClient.STATUS.STATUS_PLAY_IMAGE != m_CmdClient.GetStatus())	{

      		int RET;
			try {
				if (0 != m_nIbQueueSize && m_CmdClient.IsStartPlayAckImage())
					RET = m_CmdClient.StartPlayAckImage(ucSplit);
				else
					RET = m_CmdClient.StartPlayImage(ucSplit);
			}
			catch(WPSException e) {
				if (-6528101 == e.getErrorCode())
					m_CmdClient.StopPlayImage((byte)-128, true);
				throw e;
			}
			
			if (RET==0)
        		throw new WPSException(-6528302, null, null, null);
			
		}

      	// The pre-buffer time is sent only to devices that support that command.
      	if (m_CmdClient.IsSetPreBufTime())
            m_CmdClient.SetPreBufTime(m_usPreBufTime, true);
           
        // The image client is stopped, and its connection closed unless the device allows reuse or
        // a file or buffer is playing, before the frame buffer changes.
        m_IBClient.Stop(true);

    	if (!m_CmdClient.IsReuseIbConn() && m_strFileName.length() == 0)
    		m_IBClient.CloseConnect();

        

        ChangeFrameBuffer(m_hCapWnd, m_nCapScr, ucSplit, m_SelectFmt);
        
		// Image files and buffers are sent at JPEG quality 100. For split -128 with a capture view
		// or a changed screen selection the connection is closed so it is reopened below;
		// otherwise the device screen for this split is cleared.
		if (m_strFileName.length()>0) {
			m_IBClient.SetJpegQuality(100);
		} else if (-128 == ucSplit && (null != m_hCapWnd || m_nPrevCapScr != m_nCapScr)) {
    		m_IBClient.CloseConnect();
		} else
			m_CmdClient.ClearScreen(ucSplit, 5);
		
		// Remembered so the next start can detect a changed screen selection.
		m_nPrevCapScr = m_nCapScr;
    		

        // These settings must reach the image client before Start; 16-bit RGB mode follows whether
        // the device reports the "565" layout.
        m_IBClient.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
        m_IBClient.SetScreenCapture(m_nCapScr);
    	String szFmt = new String(m_DeviceCap.CUR_DISP_BPP_FMT);
        m_IBClient.Set16BitRGB(szFmt.equals("565"));
        m_IBClient.SetFileName(m_strFileName);


        
    	// Reconnects only when disconnected. A remembered last port is tried alone without the
    	// handshake; otherwise the announced data port, then 515 and 8080, are tried with whatever
    	// handshake the device supports.
    	if (IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus()) {
        	Vector<Short> vecIBPort = new Vector<Short>();

        	
        	int lastIBPort = m_IBClient.GetLastIBPort();
        	
        	// Use only the last successful IB port, if it is known.
        	if(lastIBPort != -1 && lastIBPort != 0) {
        		Log.i("AWSENDER", "Use last successful IB port: " + lastIBPort);
        		vecIBPort.addElement((short) lastIBPort);
        		m_IBClient.SetIbHandshake(false);
        	} else {
				if (vecIBPort.indexOf(new Short(m_DevAnnounce.Data_Port)) == -1)
					vecIBPort.addElement(m_DevAnnounce.Data_Port);	
				vecIBPort.addElement((short)515); // LPR
				vecIBPort.addElement((short)8080); // http-alt
				m_IBClient.SetIbHandshake(m_CmdClient.IsIbHandshake());
        	}
			
			try {
				m_IBClient.OpenConnect(m_addrDevice, vecIBPort, m_nIbQueueSize==0);
			} catch(WPSException e) {

				// A failed connection stops image playback on the device before the error is
				// rethrown.
				m_CmdClient.StopPlayImage((byte)-128,false);
				throw e;
			}
				
		

			// When keys are used, waits up to 3 x 500 ms for the image socket to appear, then
			// sends the key record; an interrupt ends the wait and skips the send.
			if (m_CmdClient.IsGetKey()) {
				int num = 0;
				
				try {
					while ((m_IBClient.GetSocket() == null ) && (num < 3)) {   
						TimeUnit.MILLISECONDS.sleep(500);
						num++;
					}
					NoticeKeyToIb(m_CmdClient, m_IBClient.GetSocket());
				} catch (InterruptedException e) {
				}
			}
		}
      
        // With auto configuration the rectangle distance follows the chosen format: 128 for JPEG,
        // 32 for any other.
        if (m_bAutoConfig) {
			if (IB_FORMAT.JPEG_FMT == m_SelectFmt)
				SetRectDist(128);
			else
				SetRectDist(32);
		}

        // Scan-race avoidance follows the device's H.264 decode support, not the format chosen for
        // this session.
        m_IBClient.SetAvoidScanRace(IsH264Decoder());
        m_IBClient.SetFullscreenJPEG(m_CmdClient.IsFullscreenJPEG());

        int RET;
        
        try {

    		// Frames are not fetched directly when LZO is selected
        	if (m_SelectFmt == IB_FORMAT.LZO_FMT && Global.bGetFrameDirectly) { 
        		Log.w("AWSENDER", "WPSClient:: This session or device only supports LZO. Auto set GetJpegDirectly to FALSE");
        		Global.bGetFrameDirectly = false;
        		Global.m_bAutoDisableGetJpegDirectly = true;
        	}
        		
        	// The image client starts at the device's current display size and depth, with 32-bit
        	// output when alpha is requested or the granted depth is 32. On failure the connection
        	// is closed and playback stopped on the device.
        	RET = m_IBClient.Start(m_DeviceCap.CUR_DISP_W, m_DeviceCap.CUR_DISP_H, m_DeviceCap.CUR_DISP_BPP, ucSplit, m_SelectFmt,
                m_b32BppAlpha || 32 == m_ucActualBpp, m_fResizeFactor, m_RotateDegree, m_tbMaintainAspectRatio);
        }
       catch (WPSException e) {
    	   m_IBClient.CloseConnect();
		   m_CmdClient.StopPlayImage((byte)-128,false);
			throw e;
		} 
    	
        // The split is recorded only after a successful start, and the conference flag is cleared
        // for the next call.
        m_ucSplit = ucSplit;
    	
        m_bConferenceControl = false;   
   		return RET;
    }

   /**
    * Probes which format the device would use: reads capabilities, starts acknowledged playback
    * and, for a file, a split other than -128 or no hardware scaler, sends a frame buffer request
    * at the initial size and reads back the format byte and colour space. Playback is stopped in
    * finally. A nonzero format byte maps to the IB_FORMAT with that ordinal; otherwise colour
    * space 1 gives LZO, 2 JPEG, anything else null. Errors are only logged.
    */
   public IB_FORMAT GetSelectFormat(byte ucSplit, IB_FORMAT selectFmt) {
	  int int_fmt = 0,int_colorspace = 0;
	  try {
		  m_CmdClient.GetDeviceCap(m_DeviceCap);

		  m_CmdClient.StartPlayAckImage(ucSplit);
	
		  byte colorSpace = 0;
		  if(selectFmt == IB_FORMAT.LZO_FMT)
			  colorSpace = 1;
		  else if(selectFmt == IB_FORMAT.JPEG_FMT)
			  colorSpace = 2;
	      IB_FORMAT format = IB_FORMAT.RLE_FMT;
		  if (m_strFileName.length()>0 || -128 != ucSplit || !m_bHardwareScaler) {
					ShortBuffer w = ShortBuffer.allocate(1);
					w.put(m_DeviceCap.INIT_DISP_W);
					ShortBuffer h = ShortBuffer.allocate(1);
					h.put(m_DeviceCap.INIT_DISP_H);
					ByteBuffer bpp = ByteBuffer.allocate(1);
					bpp.put(m_ucActualBpp);
					ByteBuffer cs = ByteBuffer.allocate(1);
					cs.put(colorSpace);
					ByteBuffer sf = ByteBuffer.allocate(1);
					sf.put((byte) selectFmt.ordinal());

					m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler, sf, (short) 0, (short) 0);
		
					// Rewinds so the relative get reads index 0, the value the device wrote back.
					cs.rewind();
					int_fmt = sf.get(0);
					int_colorspace = cs.get();
		      }
		
	  }catch (Exception e) {
		  Log.e("AWSENDER","GetSelectFormat "+e);
      } 
      finally{
		try {
			m_CmdClient.StopPlayImage((byte)-128,false);
		} catch (WPSException e) {
			e.printStackTrace();
		}
      }
		
		return int_fmt == 0 ? (int_colorspace == 1 ? IB_FORMAT.LZO_FMT  : int_colorspace == 2 ? IB_FORMAT.JPEG_FMT : null) 
				             : IB_FORMAT.values()[int_fmt];
    }
    
    
    public byte GetSplitScreen() {
		return m_ucSplit;
    }


	public int GetImageCoding() {
		return (STATUS.STATUS_PLAY_IMAGE == GetStatus() || STATUS.STATUS_PAUSE_IMAGE == GetStatus()) ? m_SelectFmt.ordinal() : IC_DEFAULT;
	}
 
	/**
	 * Resets the frame buffer cache so the next start resends its request, then stops and
	 * disconnects the image client. GetStatus then comes from the command client, so the device
	 * stop is sent only while it still reports an image state; a result of 0 is a failure,
	 * otherwise the virtual frame buffer is freed.
	 */
	public synchronized int StopPlayImage() throws WPSException {
		int nRet = 0;
		Log.d("AWSENDER",String.format("WPSClient:: StopPlayImage %s", IsFuncPending()));
	    		 
		// Reset the cached frame buffer settings
		m_LastSetW = 0;
		m_LastSetH = 0;
		m_LastSetBpp = 0;
		m_LastSetCs = 0;

		m_IBClient.Stop(false);	
		m_IBClient.CloseConnect();
		 
		if ((STATUS.STATUS_PLAY_IMAGE == GetStatus()) || (STATUS.STATUS_PAUSE_IMAGE == GetStatus())) {
            nRet = m_CmdClient.StopPlayImage((byte)-128,false);
		    	
		    if (nRet==0)
        		throw new WPSException(-6528303, null, null, null);		
		    
		    Log.d("AWSENDER","release VirtualFBMonitor's holding object and byte array");
		    VirtualFBImpl.getInstance().free();
		}
		return nRet;
	}
    
	/**
	 * Same steps as StopPlayImage, but the virtual frame buffer is freed only when freeVirtualFB
	 * is true; StartPlayImageImpl passes false on a split change.
	 */
	public synchronized int StopPlayImageEx(boolean freeVirtualFB) throws WPSException {
		int nRet = 0;
		Log.d("AWSENDER",String.format("WPSClient:: StopPlayImage %s", IsFuncPending()));
	    		 
		// Reset the cached frame buffer settings
		m_LastSetW = 0;
		m_LastSetH = 0;
		m_LastSetBpp = 0;
		m_LastSetCs = 0;

		m_IBClient.Stop(false);	
		m_IBClient.CloseConnect();
		 
		if ((STATUS.STATUS_PLAY_IMAGE == GetStatus()) || (STATUS.STATUS_PAUSE_IMAGE == GetStatus())) {
            nRet = m_CmdClient.StopPlayImage((byte)-128,false);
		    	
		    if (nRet==0)
        		throw new WPSException(-6528303, null, null, null);		
		    
            if(freeVirtualFB){
    		    Log.d("AWSENDER","release VirtualFBMonitor's holding object and byte array");
    		    VirtualFBImpl.getInstance().free();
    		}
		}
		return nRet;
	}
    
	/**
	 * Only a playing session is paused; any other connected state returns 0 without action.
	 */
	public synchronized int PausePlayImage() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: PausePlayImage %s", IsFuncPending()));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

    	if (STATUS.STATUS_PLAY_IMAGE == GetStatus())
    		m_IBClient.Pause();
    	return 0;
	}
	
	/**
	 * Only a paused session is resumed; any other connected state returns 0 without action.
	 */
	public synchronized int ResumePlayImage() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: ResumePlayImage %s", IsFuncPending()));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

    	if (STATUS.STATUS_PAUSE_IMAGE == GetStatus())
    		m_IBClient.Resume();
    	return 0;
	}

	/**
	 * Asks the image client for a full refresh only while an image session is playing or paused.
	 */
	public synchronized int RefreshScreenImage() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: RefreshScreenImage %s", IsFuncPending()));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

    	
    	if ((STATUS.STATUS_PLAY_IMAGE == GetStatus()) || (STATUS.STATUS_PAUSE_IMAGE == GetStatus())) {
    	
    		m_IBClient.RefreshScreenImage();
    	}
    	
    	return 0;
	}

	/**
	 * Always addresses split -128; a result of 0 from the device is a failure.
	 */
	public synchronized int HideScreen() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: HideScreen %s", IsFuncPending()));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	
    	int nRet = m_CmdClient.HideScreen((byte)-128);

    	if (nRet==0)
    		throw new WPSException(-6528318, null, null, null);	

    	return 0;
	}

	public byte GetDevBPP() {
		return m_DeviceCap.CUR_DISP_BPP;	
	}
	
	/**
	 * Reports the device's initial size when its frame buffer can be changed, otherwise its
	 * current size.
	 */
	public short GetDevResolutionWidth() {
		return m_CmdClient.IsFrameBufferChangeable() ? m_DeviceCap.INIT_DISP_W : m_DeviceCap.CUR_DISP_W;
	}
	
	public short GetDevResolutionHeight() {
		return m_CmdClient.IsFrameBufferChangeable() ? m_DeviceCap.INIT_DISP_H : m_DeviceCap.CUR_DISP_H;
	}
	
	/**
	 * Tries up to nPortTest ports starting at the announced video port. A failed test moves to a
	 * port 1 to 999 higher, chosen at random; the first port that passes is stored in the
	 * announcement. Throws when every try fails, including when nPortTest is 0 or less.
	 */
	public int FindVideoPort(int nPortTest) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: FindVideoPort %d", nPortTest));
		
		if (!s_bVideoPortFound) {
			short nPort = m_DevAnnounce.Video_Port;
			for (int i=0; i < nPortTest; ++i) {
				try {	
					TestPort(nPort);
					m_DevAnnounce.Video_Port = nPort;
					s_bVideoPortFound = true;
					return 0;
				}
				catch(Exception e) {
					nPort = (short) (nPort + 1 + (int) (Math.random()*1000) % 999);	
				}
			}
			throw new WPSException(-6528305, null, null, null);	
		}
		return 0;
	}
	
	/**
	 * Binds a local server socket (backlog 2) on the port while the command client asks the device
	 * to test it, and closes the socket in finally. A bind or I/O failure becomes WPSException; a
	 * command failure is rethrown as it is.
	 */
	protected int TestPort(short usPort) throws WPSException{
		try {
		    ServerSocket sock = new ServerSocket(usPort, 2); 
		    try {
		        byte ucType = (byte)0xA0;
		        m_CmdClient.TestPort(ucType, usPort, true);
		    } finally {
		        sock.close();
		    }
		} catch (IOException e) {
    		throw new WPSException(-6526000, null, null, e);
		} catch(WPSException e) {
			throw e;
		}
		
		Log.d("AWSENDER",String.format("WPSClient:: TestPort %d success", usPort));

		return 0;
	}
    
    public int GetMaxVolLevel() {
    	return m_DeviceCap.MAX_VOL_LEVEL;
    }
    
    public int GetMinVolLevel() {
    	return 0;
    }
    
    /**
     * Reads the capabilities again so the current level comes from the device, not from the cache.
     */
    public synchronized int GetVolLevel() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: GetVolLevel %s", false));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	
    	m_CmdClient.GetDeviceCap(m_DeviceCap);
    	return m_DeviceCap.CURRENT_VOL_LEVEL;
    }

    /**
     * Acts only during a file or screen stream. The level is clamped to 0..MAX_VOL_LEVEL, e.g.
     * with a maximum of 100, 150 becomes 100 and -5 becomes 0, and no command is sent when it
     * equals the cached level, which is updated only after the device accepts it.
     */
    public synchronized int SetVolLevel(int nVolLevel) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: SetVolLevel %d %s", nVolLevel, false));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	
    	

    	if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()
    			|| STATUS.STATUS_PLAY_SCREEN_STREAM == GetStatus()) {	
        	
        	if (nVolLevel > m_DeviceCap.MAX_VOL_LEVEL)
        		nVolLevel = m_DeviceCap.MAX_VOL_LEVEL;
        	else if (nVolLevel < 0)
        		nVolLevel = 0;
    	
        	
        	if (nVolLevel != m_DeviceCap.CURRENT_VOL_LEVEL) {
        		int RET = m_CmdClient.SetVideoVol ((byte)nVolLevel);
        		
        		if (RET==0)
            		throw new WPSException(-6528309, null, null, null);		
        		m_DeviceCap.CURRENT_VOL_LEVEL = (byte) nVolLevel;
        	}
    	}
		return 0;			
    }

    public synchronized int MuteUnmuteVolume() throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: MuteUnmuteVolume %s", false));
  
		return m_CmdClient.MuteUnmuteVolume();
    }

    public int GetMuteState() {
    	return m_CmdClient.GetMuteState();
    }    
    
    
	protected final ByteBuffer mmshURL(InetAddress name, short nPort) {
		String szAddr = name.getHostAddress();
		String[] ipArray =  szAddr.split("\\.");
		String szURL = String.format("mmsh://%03d.%03d.%03d.%03d:%d", Integer.parseInt(ipArray[0]), Integer.parseInt(ipArray[1]), Integer.parseInt(ipArray[2]), Integer.parseInt(ipArray[3]), nPort);
	
		m_strURL = ByteBuffer.wrap(szURL.getBytes());
		int i = 0;

		while(i < m_strURL.array().length && m_strURL.array()[i] != 0) {
			i++;
		}
		m_strURL.limit(i);
	
		return m_strURL;	
	}
	
	public final String GetVideoFileExt() {
		return new String(m_DeviceCap.VIDEO_EXT);		
	}
	
	protected final ByteBuffer httpURL(InetAddress name, short nPort, byte[] szPath) throws WPSException {
		String szAddr = name.getHostAddress();
		String[] ipArray =  szAddr.split("\\.");
		
		try {
			String szData = new String(szPath, "US-ASCII");
			String szURL = String.format("http://%03d.%03d.%03d.%03d:%d%s", Integer.parseInt(ipArray[0]), Integer.parseInt(ipArray[1]), Integer.parseInt(ipArray[2]), Integer.parseInt(ipArray[3]), nPort, szData);	
			
			// szPath comes from the stream URL buffer, so the string can carry trailing zero
			// bytes; the limit cuts the URL at the first of them.
			m_strURL = ByteBuffer.wrap(szURL.getBytes());
			int i = 0;
	
			while(m_strURL.array()[i] != 0) {
				i++;
			}
			m_strURL.limit(i);					
		}
		catch (UnsupportedEncodingException e) {
			throw new WPSException(-6526000, null, null, e);
		}
		
		return m_strURL;	
	}	
	
	public synchronized int PlayMediaUri(String uri, int nType) throws WPSException{
		return -1;
	}

	/**
	 * Checks the connection, the file and NCC, stops other modes, optionally searches for a free
	 * video port, starts the local file stream, then asks the device to play its URL.
	 */
	public synchronized int PlayVideoFile(String szVideoFile, boolean bPortTest, boolean bTranscode) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: PlayVideoFile %s %s %s", szVideoFile, bPortTest, bTranscode));
		
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	
    		
    	File szFile = new File(szVideoFile);
    	if (!szFile.exists())
    		throw new WPSException(-6528326, szVideoFile, null, null);	
    	if (255 == m_CmdClient.CheckNCC())
    		throw new WPSException(-6528316, null, null, null);	
    	
		StopTheOthers(IAM.NONE);

		if (bPortTest)
			FindVideoPort(3);

		m_FileStream.Initialize(m_DevAnnounce.Video_Port, bTranscode);
		
		// Held while the file stream starts so IsFuncPending reports busy, and cleared on both
		// success and failure.
		m_bFuncPending = true;
		
		try {
			// The file stream writes its path into m_strStreamURL, which httpURL then replaces
			// with the full URL on the client address and video port; stop, pause, seek and repeat
			// reuse that URL.
			m_FileStream.Start(szVideoFile, m_strStreamURL);
			m_bFuncPending = false;
		} catch(WPSException e) {
			m_bFuncPending = false;
			throw e;
		}
		
    	byte ucVTYPE = 0;
		m_strStreamURL = httpURL(m_addrClient, m_DevAnnounce.Video_Port, m_strStreamURL.array());

		
		int nRet;
		try {
			// A result of 0 or 2 is a failure with its own error, and the local stream is stopped
			// before throwing.
			nRet = m_CmdClient.PlayVideo(ucVTYPE, (byte) 3, m_strStreamURL);

			if (0 == nRet || 2 == nRet)
				m_FileStream.Stop(szVideoFile);	
             
			if (0 == nRet)
				throw new WPSException(-6528304, null, null, null);	
				 
			if (2 == nRet)
				throw new WPSException(-6528323, null, null, null);	
		} catch (WPSException e) {
			m_FileStream.Stop(szVideoFile);
			throw e;
		}
		
		// Recording the file name is what lets StopVideoFile and OnStopVideo know a stream is
		// active.
		m_strVideoFile = szVideoFile;
        m_nMediaProgress = 0;
        return 0;
	}
	
    /**
     * Same flow as PlayVideoFile without transcoding or the pending flag; the audio command is
     * used when the device supports it, otherwise the video command.
     */
    public synchronized int PlayAudioFile(String szAudioFile, boolean bPortTest) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: PlayAudioFileW %s %s %s", szAudioFile, bPortTest, false));
		
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	
    		
    	File szFile = new File(szAudioFile);
    	if (!szFile.exists())
    		throw new WPSException(-6528326, szAudioFile, null, null);
    	if (255 == m_CmdClient.CheckNCC())
    		throw new WPSException(-6528316, null, null, null);
		StopTheOthers(IAM.NONE);   	

		if (bPortTest)
			FindVideoPort(3);
    	
		m_FileStream.Initialize(m_DevAnnounce.Video_Port, false);
		
		m_FileStream.Start(szAudioFile, m_strStreamURL);
        
		m_strStreamURL = httpURL(m_addrClient, m_DevAnnounce.Video_Port, m_strStreamURL.array());

		try {
	        int nRet;
			if (m_CmdClient.IsPlayAudio()) {
				nRet = m_CmdClient.PlayAudio(m_strStreamURL, 0, false);
			} else
				nRet = m_CmdClient.PlayVideo((byte)0, (byte) 3, m_strStreamURL);
	
			if (0 == nRet || 2 == nRet)
				m_FileStream.Stop(szAudioFile);

			if (0 == nRet)
				throw new WPSException(-6528304,  null, null, null);
			 
			if (2 == nRet)
				throw new WPSException(-6528323,  null, null, null);
		}catch (WPSException e) {
			m_FileStream.Stop(szAudioFile);
			throw e;
		}
		
		// Stores the file for StopVideoFile and OnStopVideo and resets the progress counter.
		m_strVideoFile = szAudioFile;
        m_nMediaProgress = 0;
        
        m_hCapWnd = null;		
		
		if (null != m_hCapWnd && m_CmdClient.IsPlayAudioDualMode()) {
			// wait for the pending command to finish
			int nTimes = 0;
			while (nTimes < 1000 && m_CmdClient.IsFuncPending()) {	
				try{
					TimeUnit.MILLISECONDS.sleep(30);
				} catch( InterruptedException e ){
					Log.e("AWSENDER", "WPSClient:: ", e);
				} 
				nTimes++;
			}
			
			ChangeFrameBuffer(m_hCapWnd, 0, (byte) -128, IB_FORMAT.LZO_FMT);
			
			m_IBClient.Stop(true);	
			m_IBClient.CloseConnect();

		
			m_CmdClient.ClearScreen((byte)-128, 5);
			
			m_IBClient.Set16BitRGB(m_DeviceCap.CUR_DISP_BPP_FMT.equals("565".getBytes()));
            m_IBClient.SetFileName("");
		
        	if (IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus()) {
            	Vector<Short> vecIBPort = new Vector<Short>();
            	vecIBPort.addElement((short)8080); // http-alt
				if (vecIBPort.indexOf(new Short(m_DevAnnounce.Data_Port)) == -1)
					vecIBPort.addElement(m_DevAnnounce.Data_Port);	
				m_IBClient.SetIbHandshake(m_CmdClient.IsIbHandshake());

				try {
					m_IBClient.OpenConnect(m_addrDevice, vecIBPort, m_nIbQueueSize==0);
				} catch(WPSException e) {
					return 0;
				}
			}
		
			try {	
				m_IBClient.Start(m_DeviceCap.CUR_DISP_W, m_DeviceCap.CUR_DISP_H, m_DeviceCap.CUR_DISP_BPP, (byte) -128, IB_FORMAT.LZO_FMT, m_b32BppAlpha || 32 == m_ucActualBpp, m_fResizeFactor, 0, m_tbMaintainAspectRatio);
			}
			catch (WPSException e) {
				m_IBClient.CloseConnect();
		    }
		}
        
        return 0;
	}
  
	
    public boolean IsGetMediaProgress() {
		Log.d("AWSENDER","IsGetMediaProgress");
		return m_CmdClient.IsGetVideoPos();
	}
	/**
	 * Queries and caches the position only during a file stream; any other state returns 0.
	 */
	public synchronized int GetMediaProgress() throws WPSException {
    	int nProgress = 0;

		Log.d("AWSENDER",String.format("WPSClient:: GetMediaProgress %s", false));
    	if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()) {
			m_nMediaProgress = nProgress = m_CmdClient.GetVideoPos();
    	}
    	return nProgress;
    }
    

    /**
     * Returns 0 outside a file stream or when the device lacks the duration command.
     */
    public synchronized int GetMediaDuration() throws WPSException {
    	Log.d("AWSENDER",String.format("WPSClient:: GetMediaDuration %s", false));
    	if ((STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()) && m_CmdClient.IsGetVideoDuration()) {
			return  m_CmdClient.GetVideoDuration();
    	}
    	return 0;
    }
    

    
	/**
	 * Does nothing when no file is recorded. During a file stream the device is told to stop, with
	 * the first STOP_INFO byte set to 1 (OnStopVideo repeats only on 0), and a result of 0 is a
	 * failure; in other states only the local stream and image connection are shut.
	 */
	public synchronized int StopVideoFile( ) throws WPSException {
		int RET = 0;
		
		Log.d("AWSENDER",String.format("WPSClient:: StopVideoFile %s", false));
	    		 
    	if (0 != m_strVideoFile.length()) {
			if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()) {
				byte[] STOP_INFO = new byte[4]; 
				STOP_INFO[0] = 1;
				RET = m_CmdClient.StopVideo((byte)0, m_strStreamURL, STOP_INFO);
				
				if (RET==0)
            		throw new WPSException(-6528307, null, null, null);		
               
				m_IBClient.CloseConnect();
				m_bFuncPending = true;
				m_FileStream.Stop(m_strVideoFile);
				m_bFuncPending = false;
		    	m_strVideoFile = "";
			} else {
				m_IBClient.CloseConnect();
				m_FileStream.Stop(m_strVideoFile);
		    	m_strVideoFile = "";
			}
    	}
		
    	return RET;
	}


	/**
	 * The same command is sent whether the stream is playing or paused; a result of 0 is a
	 * failure.
	 */
	public synchronized int PauseResumeVideoFile( ) throws WPSException {
		Log.d("AWSENDER",String.format("WPSClient:: PauseResumeVideoFile %s", GetStatus()));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

    	if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()) {
			int RET = m_CmdClient.PauseVideo((byte)0, m_strStreamURL);
	    	
			if (RET == 0)
        		throw new WPSException(-6528308, null, null, null);		
    	}
    	return 0;
	}
	
	public void SetVideoFileRepeat(boolean bEnable) {
		 
		Log.d("AWSENDER",String.format("SetVideoFileRepeat %s", bEnable));
      
		m_bVideoRepeat = bEnable;
	}

	public boolean GetVideoFileRepeat() {
		return m_bVideoRepeat;
	}
	
	/**
	 * Seeks only while playing, not while paused; the cached progress is updated before the
	 * command is sent.
	 */
	public synchronized int SeekVideoFile(int ulTO_TIME) throws WPSException {
		Log.d("AWSENDER",String.format("SeekVideoFile %d", ulTO_TIME));
	    		 
    	if (STATUS.STATUS_DISCONNECTED == GetStatus()) 
    		throw new WPSException(-6528306, null, null, null);	

    	if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus()) {
        	m_nMediaProgress = ulTO_TIME;
    		int RET = m_CmdClient.SeekVideo((byte)0, ulTO_TIME, m_strStreamURL);
    		if (RET==0)
        		throw new WPSException(-6528310, null, null, null);		
    	}
		return 0;
    }
	
	
	/**
	 * Stops image playback and any file stream.
	 */
	public synchronized void StopAll() throws WPSException  {
		Log.v("AWSENDER","WPSClient:: StopAll");
		StopTheOthers(IAM.NONE);	
	}
	
	/**
	 * Disconnected when the command client is. Video states of the command client come first;
	 * otherwise the image client's state is used unless it is idle or disconnected.
	 */
	public STATUS GetStatus() {
		
		STATUS status;
		
        if (!m_CmdClient.IsConnected()) 
        	status = STATUS.STATUS_DISCONNECTED;
        else {
	  		switch (m_CmdClient.GetStatus()) {
        	case STATUS_PLAY_VIDEO:
        		status = STATUS.STATUS_PLAY_FILE_STREAM;
        		break;
        	case STATUS_PAUSE_VIDEO:
        		status = STATUS.STATUS_PAUSE_FILE_STREAM;
        		break;
        	default:
        		// With the image client idle or disconnected, the command client's state decides;
        		// otherwise the image client's play, pause or stop state wins.
        		if (IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus() || IBClient.STATUS.STATUS_STOP == m_IBClient.GetStatus()) {
        			switch (m_CmdClient.GetStatus()) {
            		case STATUS_STOP:
            			status = STATUS.STATUS_STOP;
                		break;
        			case STATUS_PLAY_IMAGE:
        				status = STATUS.STATUS_PLAY_IMAGE;
        				break;
        			case STATUS_PAUSE_IMAGE:
        				status = STATUS.STATUS_PAUSE_IMAGE;
                		break;
                	case STATUS_PLAY_VIDEO:
                		status = STATUS.STATUS_PLAY_FILE_STREAM;
                		break;
                	case STATUS_PAUSE_VIDEO:
                		status = STATUS.STATUS_PAUSE_FILE_STREAM;
                		break;
                	default:
                		status = STATUS.STATUS_DISCONNECTED;
                		break;	
        			}         			
        		} else {
        			switch (m_IBClient.GetStatus())
                	{
                	case STATUS_STOP:
                		status = STATUS.STATUS_STOP;
                		break;
                	case STATUS_PLAY:
                		status = STATUS.STATUS_PLAY_IMAGE;
                		break;
                	case STATUS_PAUSE:
                		status = STATUS.STATUS_PAUSE_IMAGE;
                		break;
                	case STATUS_DISCONNECTED:
                		status = STATUS.STATUS_DISCONNECTED;
                		break;	
                	default:
                		status = STATUS.STATUS_DISCONNECTED;
                		break;	
                	}
        		}
        		break;
        	}
        }
        
        return status;
	}
	
	public int GetFrameCount() {
		return m_IBClient.GetFrameCount();
	}
	
	public double GetDataCount() {
		return m_IBClient.GetDataCount();
	}
	
	/**
	 * Stops both modes, closes the command connection and file stream, and resets the stream URL
	 * and the device address to the wildcard that means not logged in.
	 */
	public synchronized void Logout() throws WPSException  {
		Log.d("AWSENDER",String.format("WPSClient:: Logout %s", GetStatus()));
	    		 
    	StopTheOthers(IAM.NONE);
		m_CmdClient.CloseConnect();

		m_FileStream.Shutdown();
    	
		m_strVideoFile = "";
		// Clears the buffer and writes a zero in its first byte so it reads as an empty
		// zero-terminated string.
		m_strStreamURL.clear();
		m_strStreamURL.array()[0] = 0;
		
		try {
			m_addrDevice = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			throw new WPSException(-6526000, null, null, e);
		}
	}
    
	/**
	 * Busy when either the command client has a call pending or a file stream is being started or
	 * stopped here.
	 */
	public boolean IsFuncPending() {
		return m_CmdClient.IsFuncPending() || m_bFuncPending;
	}

	public boolean IsSupportDLNA() {
		return false;
   	}
    
	
//// EVENTS 

	
	
    public void OnChangeValue(byte[] sName, byte[] sValue) {
    }

	public void OnDeviceNotice(byte[] pucMSG_CODE) {
    }

    /**
     * A start requested by the device: the conference flag skips the NCC check and the
     * split-change stop, and it is cleared again even when the start fails, which is only logged.
     */
    public void OnStartPlayImage(byte pucSplit) {
		m_bConferenceControl = true;
		try {
			StartPlayImage(pucSplit);
		} catch(WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
		m_bConferenceControl = false;
    }


    /**
     * A stop requested by the device; failures are logged, not thrown.
     */
    public void OnStopPlayImage(byte pucSplit) {
    	try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
    }

    
    
    /**
     * A first byte of 0 with repeat enabled replays the same URL; otherwise any recorded file
     * stream is stopped locally and the image connection closed. Errors are logged.
     */
    public synchronized void OnStopVideo(byte[] STOP_INFO) {
    	try { 
	    	if (0==STOP_INFO[0] && GetVideoFileRepeat()) {
	    		 m_CmdClient.RepeatMedia(m_strStreamURL);
	    	} else if (0 < m_strVideoFile.length()) {
				m_FileStream.Stop(m_strVideoFile);
		    	m_strVideoFile = "";
				m_IBClient.CloseConnect();
	    	}
    	} catch(WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
    }

    public void OnRelayCommand(byte[] pCmdData) {
    }
    
    public void OnKeyboardCommand(byte[] pCmdData) {
    }

    public void OnMouseCommand(byte[] pCmdData) {
    }

    public void OnTouchEvent(byte id, int x, int y, byte state) {
    }    

    public void OnStringInput(byte[] pCmdData) {
    }

    public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) {
    }
    
    /**
     * The command connection closed, so the whole session is logged out; failures are only logged.
     */
    public synchronized void OnConnectClose() {
    	Log.w("AWSENDER","WPSClient:: OnConnectClose()");
    	try {
			Logout();
		} catch (WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
    }

    /**
     * An image send error ends image playback; failures are only logged.
     */
    public synchronized void OnSendIBError() {
    	Log.w("AWSENDER","WPSClient:: OnSendIBError()");
    	try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
    }
    
    /**
     * A capture engine error ends image playback the same way; the error code is not used.
     */
    public synchronized void OnCapEngineError(int errorCode) {
    	Log.w("AWSENDER","WPSClient:: OnCapEngineError()");
    	try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER","WPSClient:: ", e);
		}
    }
    
    public void OnFinishSendOneFrame(int capTime, int sendTime)
    {
    }
    
//// OTHERS    
        
    protected void StopTheOthers(IAM iam) throws WPSException{
    	Log.v("AWSENDER",String.format("WPSClient:: StopTheOthers %s", iam));
    	// Image playback is stopped before the file stream.
    	if (IAM.IMAGE_BLOCK != iam)
    		StopPlayImage();
    	if (IAM.FILE_STREAM != iam)
    		StopVideoFile();
    }
}
