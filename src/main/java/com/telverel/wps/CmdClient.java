/*
 * Runs the command channel of a client that talks to a display device over m_Socket: it frames
 * requests, takes answers and handles events the device pushes. The constructor fills two
 * 256-entry tables indexed by message id. m_RecvDataTable maps each answer or event id to a reader
 * that pulls that message's fixed or length-driven payload off the socket. m_EventCommandTable
 * maps event ids to handlers, and HandleRetVal turns any result from 0 to 255 into an
 * acknowledgement frame. Synchronized request methods send through RequestCommand, then read the
 * reply from the shared m_pParameter buffer, or from m_pMessage for forward replies. m_Status
 * tracks image and video play state, a keep-alive thread starts after login, and media playback
 * starts a thread that waits for a prebuffer-done signal.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.UnsignedByte;
import com.telverel.util.WpsJni;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CmdClient extends ProtocolBase {

	private static final String TAG = "AWSENDER";

	/**
	 * Operating-system codes in steps of ten; LoginEx narrows its os argument to one byte, so
	 * every value here fits.
	 */
	public final static int OS_UNKNOWN = 0;
	public final static int OS_Windows = 10;
	public final static int OS_Android = 20;
	public final static int OS_iOS = 30;
	public final static int OS_BlackBerry = 40;
	public final static int OS_WindowsPhone = 50;
	public final static int OS_Mac = 60;

	/**
	 * Application codes for the app byte LoginEx sends at payload offset 61.
	 */
	public final static int APP_UNKNOWN = 0;
	public final static int APP_MIRROROP = 10;
	public final static int APP_MOBISHOW = 20;
	public final static int APP_WIFIDOC = 30;
	public final static int APP_PHOTO = 40;
	public final static int APP_SHOT_AND_SHOW = 50;
	public final static int APP_DOUSB = 60;
	public final static int APP_HID_ONLY = 70;
	public final static int APP_PRESENTER = 80;
	public final static int APP_MIRROROP_GALAXY = 90;

	/**
	 * Pointer-input codes for the poin byte LoginEx sends at payload offset 62.
	 */
	public final static int POIN_UNKNOWN = 0;
	public final static int POIN_TOUCH = 10;
	public final static int POIN_MOUSE = 20;
	public final static int POIN_TOUCH_INJECTION = 30;

	/**
	 * Reply buffer for FORWARD_ANS. ForwardMessage points it at a duplicate of the caller's reply
	 * buffer, so RecvForwardMessageReplyParam writes into the caller's backing array while keeping
	 * its own position and limit. It is null until the first ForwardMessage call.
	 */
	protected ByteBuffer m_pMessage;
	/**
	 * Dual-mode flag from the last PlayAudio, kept so that RepeatMedia can replay audio with the
	 * same setting.
	 */
	protected boolean m_bDualModeSave;

	/**
	 * Header of an acknowledgement frame. sPrefix holds "wppcmd" and two zero bytes, ID is the
	 * event id plus one, and RET is the handler's result byte, as HandleRetVal writes them.
	 */
	protected class EventAckType {
		byte[] sPrefix = new byte[8];
		byte ID;
		byte RET;
	}

	/**
	 * States that m_Status moves through. Request methods change it before sending and restore it
	 * on failure, and event handlers change it when the device reports a change.
	 */
	public enum STATUS { 
		STATUS_STOP, 
		STATUS_PLAY_IMAGE, 
		STATUS_PAUSE_IMAGE, 
		STATUS_PLAY_VIDEO, 
		STATUS_PAUSE_VIDEO
	};

	/**
	 * 8192-byte buffer that the answer readers fill with reply parameters, each starting at offset
	 * 0. Request methods rewind it after RequestCommand and read their result from it. Every reply
	 * overwrites it, so a result must be taken before the next request.
	 */
	protected ByteBuffer m_pParameter;
	/**
	 * Time in milliseconds of the last sign of life. Login and LoginEx set it, OnDeviceAlive
	 * refreshes it on each ROLL, and AliveThread disconnects once it is older than m_nRnRTimeout
	 * seconds.
	 */
	protected long m_nAliveTimer;
	/**
	 * Feature bit bytes copied from the device capabilities by GetDeviceCap. The Is* predicates
	 * test them only when the protocol version is 0x0117 or later.
	 */
	protected byte m_ucFuncBitFlag;
	protected byte m_ucFuncBitFlag2;
	protected byte m_ucFuncBitFlag3;
	/**
	 * True when the last media started was audio (PlayAudio) and false after PlayVideo;
	 * RepeatMedia uses it to pick which one to replay.
	 */
	protected boolean m_bMediaIsAudio;
	/**
	 * Local mute state, flipped only by MuteUnmuteVolume or forced by WaitPreBufDone. GetMuteState
	 * and MuteUnmuteVolume report it as 0 for muted and 1 for not muted.
	 */
	protected boolean m_bMute = false;
	protected STATUS m_Status = STATUS.STATUS_STOP;
	/**
	 * When true, CheckNCC returns 1 without sending a request.
	 */
	protected boolean m_bIgnoreNCC = false;
	/**
	 * Lock and condition shared by the prebuffer waiter in WaitPreBufDone and the signallers
	 * OnDeviceNotice and OnStopVideo.
	 */
	protected Lock m_PrebufCotex = new ReentrantLock();
	protected Condition m_PrebufCond = m_PrebufCotex.newCondition();
	/**
	 * Set by the waiting thread while it holds m_PrebufCotex, just before await releases the lock.
	 * OnDeviceNotice polls it so it signals only once a waiter exists.
	 */
	protected volatile boolean m_bPrebufWaiting = false;
	/**
	 * Current prebuffer waiting thread. InitPreBufThread and OnStopVideoImpl hand it to
	 * ResetThreadPtr before any new thread replaces it.
	 */
	protected Thread m_PreBufThreadPtr = null;
	/**
	 * Extra bytes to append to the next acknowledgement, held from offset 0 up to the limit. A
	 * limit of 0 means none. OnRefreshScreen fills it, and HandleRetVal empties it after building
	 * each ack.
	 */
	protected ByteBuffer m_strAckData;
	protected EventAckType m_EventAck = new EventAckType();
	/**
	 * Protocol version from the device announcement in ConnectToDeviceThruIP. It stays 0 until
	 * then, so every version-gated Is* predicate returns false before that call.
	 */
	protected short m_usProtocolVersion;
	/**
	 * Last pre-buffer time passed to SetPreBufTime; an unchanged value is not sent again unless
	 * bInit is set.
	 */
	protected short m_usPreBufTime;
	/**
	 * Set by the new prebuffer thread once it holds the lock; InitPreBufThread polls it so it
	 * returns only after the thread is running.
	 */
	protected boolean m_bThreadInited;
	/**
	 * AliveThread multiplies this by 1000 and compares it with the age of m_nAliveTimer on every
	 * pass.
	 */
	protected int m_nRnRTimeout = 20; // in seconds
	/**
	 * Gates the logging of ROCK and ROLL keep-alive traffic, which repeats every few seconds.
	 */
	protected boolean m_bLogAliveMsg = false;
	
	
	
	/**
	 * Request ids. Each answer id is its request id plus one, and the constructor registers a
	 * payload reader for each answer id.
	 */
	public final static int DEVICE_CAP_REQ = 128;
	public final static int DEVICE_CAP_ANS = 129;
	public final static int DEVICE_STATUS_REQ = 130;
	public final static int DEVICE_STATUS_ANS = 131;
	public final static int LOGIN_REQ = 132;
	public final static int LOGIN_ANS = 133;
	public final static int START_PLAY_IMAGE_REQ = 134;
	public final static int START_PLAY_IMAGE_ANS = 135;
	public final static int STOP_PLAY_IMAGE_REQ = 136;
	public final static int STOP_PLAY_IMAGE_ANS = 137;
	public final static int CHECK_NCC_REQ = 138;
	public final static int CHECK_NCC_ANS = 139;
	public final static int START_PLAY_ACKIMAGE_REQ = 140;
	public final static int START_PLAY_ACKIMAGE_ANS = 141;
	public final static int SET_PRE_BUF_TIME_REQ = 142;
	public final static int SET_PRE_BUF_TIME_ANS = 143;
	public final static int CONNECT_THRU_IP_REQ = 144;
	public final static int CONNECT_THRU_IP_ANS = 145;
	public final static int LOGIN_EX_REQ = 146;
	public final static int LOGIN_EX_ANS = 147;
	public final static int PAUSE_PLAY_IMAGE_REQ = 148;
	public final static int PAUSE_PLAY_IMAGE_ANS = 149;
	public final static int CHANGE_VALUE_REQ = 150;
	public final static int CHANGE_VALUE_ANS = 151;
	public final static int GET_VALUE_REQ = 152;
	public final static int GET_VALUE_ANS = 153;
	public final static int HIDE_SCREEN_REQ = 156;
	public final static int HIDE_SCREEN_ANS = 157;
	public final static int TEST_PORT_REQ = 158;
	public final static int TEST_PORT_ANS = 159;
	public final static int PLAY_VIDEO_REQ = 160;
	public final static int PLAY_VIDEO_ANS = 161;
	public final static int STOP_VIDEO_REQ = 162;
	public final static int STOP_VIDEO_ANS = 163;
	public final static int PAUSE_VIDEO_REQ = 164;
	public final static int PAUSE_VIDEO_ANS = 165;
	public final static int VIDEO_SPEED_REQ = 166;
	public final static int VIDEO_SPEED_ANS = 167;
	public final static int SET_VIDEO_VOL_REQ = 168;
	public final static int SET_VIDEO_VOL_ANS = 169;
	public final static int SEEK_VIDEO_REQ = 170;
	public final static int SEEK_VIDEO_ANS = 171;
	public final static int GET_VIDEO_POS_REQ = 172;
	public final static int GET_VIDEO_POS_ANS = 173;
	public final static int PLAY_AUDIO_REQ = 174;
	public final static int PLAY_AUDIO_ANS = 175;
	public final static int SUPERVISOR_LOGIN_REQ = 176;
	public final static int SUPERVISOR_LOGIN_ANS = 177;
	public final static int GET_KEY_REQ = 178;
	public final static int GET_KEY_ANS = 179;
	public final static int CLEAR_SCREEN_REQ = 182;
	public final static int CLEAR_SCREEN_ANS = 183;
	public final static int GET_VIDEO_DUR_REQ = 184;
	public final static int GET_VIDEO_DUR_ANS = 185;
	public final static int SET_FRAME_BUFFER_REQ = 186;
	public final static int SET_FRAME_BUFFER_ANS = 187;
	public final static int GET_SENDER_COUNT_REQ = 188;
	public final static int GET_SENDER_COUNT_ANS = 189;
	public final static int SET_PEN_ATTR_REQ = 190;
	public final static int SET_PEN_ATTR_ANS = 191;
	public final static int FORWARD_REQ = 192;
	public final static int FORWARD_ANS = 193;
	// Events
	public final static int START_PLAY_IMAGE_EVT = 134;
	/**
	 * Event ids reuse the request ids, and each ack id is the event id plus one, which is how
	 * HandleRetVal computes ID. The input ids from RELAY_EVT on are also the first byte of frames
	 * sent by SendTouchEvent, SendMouseEvent and SendInputEvent.
	 */
	public final static int START_PLAY_IMAGE_ACK = 135;
	public final static int STOP_PLAY_IMAGE_EVT = 136;
	public final static int STOP_PLAY_IMAGE_ACK = 137;
	public final static int PAUSE_PLAY_IMAGE_EVT = 148;
	public final static int PAUSE_PLAY_IMAGE_ACK = 149;
	public final static int CHANGE_VALUE_EVT = 150;
	public final static int CHANGE_VALUE_ACK = 151;
	public final static int DEVICE_NOTICE_EVT = 154;
	public final static int DEVICE_NOTICE_ACK = 155;
	public final static int STOP_VIDEO_EVT = 162;
	public final static int STOP_VIDEO_ACK = 163;
	public final static int FORWARD_EVT = 192;
	public final static int FORWARD_ACK = 193;
	public final static int RELAY_EVT = 240;
	public final static int KEYBOARD_EVT = 241;
	public final static int MOUSE_EVT = 242;
	public final static int TOUCH_EVT = 243;
	public final static int STRINGINPUT_EVT = 245;
	public final static int RAW_INPUT_EVT = 246;
	/**
	 * A refresh event is read as 15 bytes and acknowledged with 14 extra zero bytes queued by
	 * OnRefreshScreen.
	 */
	public final static int REFRESH_SCREEN_EVT = 112; // 70H
	public final static int REFRESH_SCREEN_ACK = 113; // 71H
	public final static int RESERVED_72 = 114; // 72H
	public final static int RESERVED_73 = 115; // 73H
	public final static int RESERVED_50 = 80; // 50H
	public final static int RESERVED_51 = 81; // 51H

	/**
	 * Reads exactly one byte into position 0 of the caller's buffer, because clear then limit(1)
	 * bounds the read. This reader serves the image start, stop and pause events and the device
	 * notice, whose handlers use only byte 0.
	 */
	protected int Recv1ByteData(ByteBuffer strBuffer) throws WPSException {
		strBuffer.clear();
		strBuffer.limit(1);

		int nRet = ProtocolBase.ReadSocket(m_Socket, strBuffer);

		Log.d(TAG,
				String.format("CmdClient:: Recv1ByteData %#2x", strBuffer.get(0)));

		return nRet;
	}

	/**
	 * Fixed 15-byte payload for REFRESH_SCREEN_EVT, read from offset 0 of the caller's buffer.
	 */
	protected int Recv15ByteData(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: Recv15ByteData");

		strBuffer.clear();
		strBuffer.limit(15);

		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}

	/**
	 * Fixed seven-byte payload shared by the relay, mouse and touch events; OnTouchEventImpl
	 * decodes id, x, y and state from its start.
	 */
	protected int Recv7BytesData(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: Recv7ByteData");

		strBuffer.clear(); 
		strBuffer.limit(7);

		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}

	/**
	 * Fixed 19-byte payload for KEYBOARD_EVT.
	 */
	protected int Recv19BytesData(ByteBuffer strBuffer) throws WPSException {
		strBuffer.clear();
		strBuffer.limit(19);

		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}

	protected int RecvStopVideoData(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: RecvStopVideoData");

		// VTYPE, URL_LEN, szURL[URL_LEN]
		strBuffer.clear();
		// The first read takes only the three header bytes: VTYPE and the two-byte URL_LEN.
		strBuffer.limit(3);
		ProtocolBase.ReadSocket(m_Socket, strBuffer);

		strBuffer.getShort(1);
		short URL_LEN = 256;
		// The limit grows from 3 to 263 so the second read fills a 256-byte URL field and 4
		// STOP_INFO bytes after the header. That is the exact layout OnStopVideoImpl decodes.
		strBuffer.limit(strBuffer.limit() + URL_LEN + 4);

		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}

	/**
	 * 64 bytes: a 32-byte name and then a 32-byte value, which OnChangeValueImpl splits apart.
	 */
	protected int RecvChangeValueData(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: RecvChangeValueData");

		strBuffer.clear();
		strBuffer.limit(64); 

		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}

	protected int RecvStringInputData(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: RecvStringInputData");

		// EVENT_ID, ID, LEN16, STRING
		strBuffer.clear();
		// The first read takes a fixed 16-byte header; LEN16 is the big-endian short at offset 2.
		strBuffer.limit(16); 
		
		ProtocolBase.ReadSocket(m_Socket, strBuffer);

		strBuffer.rewind();
		strBuffer.getShort();
		short LEN16 = strBuffer.getShort();
		// Sets the limit to the header plus the body, so the second read takes exactly LEN16 bytes
		// after offset 16. For example, LEN16 = 5 gives a limit of 21.
		strBuffer.limit(LEN16 + 16); 

		int nLen = 0;
		if (LEN16 > 0) {
			strBuffer.position(16); 
			nLen = ProtocolBase.ReadSocket(m_Socket, strBuffer);
		}

		// Returns the body count plus 2 + 2 + 12, which is the 16 header bytes. A zero LEN16 skips
		// the body read and returns 16.
		return nLen + 2 + 2 + 12;
	}

	/**
	 * Reads a 32-byte header holding the recipient id at offset 0 and the body size at offset 4,
	 * both big-endian ints, then reads the body after offset 32. It returns the total length; for
	 * example, a size of 100 gives a limit of 132.
	 */
	protected int RecvForwardMessageData(ByteBuffer strBuffer) throws WPSException {
		strBuffer.clear();
		strBuffer.limit(32);
		ProtocolBase.ReadSocket(m_Socket, strBuffer);
		strBuffer.position(4);
		int nSize = strBuffer.getInt();
		// Rejects a negative size, or one that would not fit after the header, before it becomes a
		// limit. OnForwardMessageImpl checks the same bound against the array it receives.
		if (nSize < 0 || nSize > strBuffer.capacity() - 32) {
			throw new WPSException(-6526000, null, null, null);
		}
		if (nSize > 0) {
			strBuffer.limit(nSize + 32);
			strBuffer.position(32);
			ProtocolBase.ReadSocket(m_Socket, strBuffer);
		}

		return strBuffer.limit();
	}

	/**
	 * Ignores strBuffer and reads one result byte into m_pParameter at offset 0. Most request
	 * methods read their single result from there. Returns the count from ReadSocket.
	 */
	protected int Recv1ByteParam(ByteBuffer strBuffer) throws WPSException {
		int nLen = 0;

		m_pParameter.clear(); 
		m_pParameter.limit(1); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind(); 
		int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG,
				String.format("CmdClient:: Recv1ByteParam %#2x", b1));

		return nLen;
	}

	/**
	 * Two bytes into m_pParameter: GetDeviceStatus copies both, and TestPort reads the echoed type
	 * and then the result.
	 */
	protected int Recv2ByteParam(ByteBuffer strBuffer) throws WPSException {
		int nLen = 0;

		m_pParameter.clear(); 
		m_pParameter.limit(2); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind(); 
		int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int b2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG,
				String.format("CmdClient:: Recv2ByteParam %#2x %#2x", b1, b2));

		return nLen;
	}

	/**
	 * Four bytes into m_pParameter. GetVideoPos and GetSenderCount read them as a big-endian int,
	 * and GetKey copies them raw.
	 */
	protected int Recv4ByteParam(ByteBuffer strBuffer) throws WPSException {
		int nLen = 0;

		m_pParameter.clear(); 
		m_pParameter.limit(4); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();
		
		int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int b2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int b3 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int b4 = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG,
				String.format("CmdClient:: Recv2ByteParam %#2x %#2x %#2x %#2x", b1, b2, b3, b4));

		return nLen;
	}

	/**
	 * Reads the capability record in stages. Each stage extends the limit of m_pParameter and
	 * reads the new bytes, so the whole record sits contiguously from offset 0 for
	 * DeviceCapType.setData. The record is 42 fixed bytes, then the IFMT bytes, then 2 bytes, then
	 * 20 bytes per VFMT entry, then 256 bytes. With 3 IFMT bytes and 2 VFMT entries it totals
	 * 42+3+2+40+256 = 343 bytes.
	 */
	protected int RecvDeviceCapParam(ByteBuffer strBuffer) throws WPSException {
		int nLen = 0;

		m_pParameter.clear();
		m_pParameter.limit(42);
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);

		// The last of the 42 fixed bytes holds the IFMT byte count, read unsigned so it ranges
		// from 0 to 255.
		m_pParameter.position(m_pParameter.limit() - 1);
		int nIFMTSize = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		if (nIFMTSize > 0) {
			m_pParameter.limit(m_pParameter.limit() + nIFMTSize); 
			nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		}

		// Two more bytes; the second of them is the VFMT entry count.
		m_pParameter.limit(m_pParameter.limit() + 2);
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.position(m_pParameter.limit() - 1); 
		int nVFMTSize = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		if (nVFMTSize > 0) {
			m_pParameter.limit(m_pParameter.limit() + nVFMTSize * 20);
			nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		}

		// A final fixed 256-byte block closes the record whatever the two counts were.
		m_pParameter.limit(m_pParameter.limit() + 256); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);

		return nLen;
	}

	protected int RecvForwardMessageReplyParam(ByteBuffer strBuffer) throws WPSException {
		// SIZE, TOKEN[12], BODY
		m_pMessage.clear(); 
		// The header is a 4-byte big-endian body size and then a 12-byte token, read into
		// m_pMessage, which is the caller's reply buffer.
		m_pMessage.limit(16); 
		ProtocolBase.ReadSocket(m_Socket, m_pMessage);
		m_pMessage.rewind();	
		int bodySize = m_pMessage.getInt();
		int nLen = 0;
		Log.d(TAG, "CmdClient:: RecvForwardMessageReplyParam size:" + bodySize);
		// A body larger than the reply buffer is rejected. A zero or negative size skips the body
		// read and returns 16.
		if (bodySize > m_pMessage.capacity()) {
			throw new WPSException(-6526000, null, null, null);
		}
		if (bodySize > 0) {
			// clear() restarts at offset 0, so the body overwrites the header in the caller's
			// array and starts at its first byte.
			m_pMessage.clear();
			m_pMessage.limit(bodySize);
			nLen = ProtocolBase.ReadSocket(m_Socket, m_pMessage);
		}
		// Returns the body count plus the 4 size bytes and 12 token bytes.
		return nLen + 4 + 12;
	}

	protected int RecvConnectToDeviceThruIPParam(ByteBuffer strBuffer)
			throws WPSException {
		Log.v(TAG,String.format("CmdClient:: RecvConnectToDeviceThruIPParam"));

		int nLen = 0;

		m_pParameter.clear();
		// A fixed 128-byte device announcement for DevAnnounceType.setData in
		// ConnectToDeviceThruIP.
		m_pParameter.limit(128);
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);

		return nLen;
	}

	protected int RecvGetValueParam(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG,String.format("CmdClient:: RecvGetValueParam"));

		int nLen = 0;

		m_pParameter.clear(); 
		// A fixed 32-byte value that GetValue copies out.
		m_pParameter.limit(32); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind(); 

		return nLen;
	}

	protected int RecvVideoDurationParam(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG,String.format("CmdClient:: RecvVideoDurationParam"));

		int nLen = 0;

		m_pParameter.clear(); 
		// Reads 20 bytes, then narrows the limit to 4 so that only the leading int stays visible
		// to GetVideoDuration.
		m_pParameter.limit(20); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.limit(4); 

		return nLen;
	}

	protected int RecvSetFrameBufferParam(ByteBuffer strBuffer) throws WPSException {
		Log.v(TAG, "CmdClient:: RecvSetFrameBufferParam");

		int nLen = 0;

		m_pParameter.clear(); 
		// A fixed 21-byte reply for SET_FB.setData in SetFrameBuffer.
		m_pParameter.limit(21); 
		nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind(); 

		return nLen;
	}

	public static int ipToInt(String addr) {                                                                              
		String[] addrArray = addr.split("\\.");                                                                
		int num = 0;                                                                                               
		for (int i = 0; i < addrArray.length; i++) {                                                               
			int power = 3 - i;                                                                                 
			num += Integer.parseInt(addrArray[i]) << power * 8;                            
		}                                                                                                          
		return num;                                                                                                
	}

	/**
	 * Stores the text of each non-loopback address without a colon, which means each IPv4 address,
	 * in szIP and returns how many it stored. The array must have room for all of them. A
	 * SocketException is logged and the count found so far is returned.
	 */
	public int getAvailableNICAddress(String szIP[]) {
		int nNIC = 0;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				Log.d(TAG, "CmdClient:: Found NIC = " + intf.getName());
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						Log.d(TAG, "CmdClient:: Found non-loopback address = " + inetAddress.getHostAddress());
						if (inetAddress.getHostAddress().toString().indexOf(":") == -1) {
							szIP[nNIC++] = inetAddress.getHostAddress().toString();
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "CmdClient:: ", e);
		}
		
		return nNIC;
	}

	int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd, int nTimeout) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: DeviceDiscover %s %d %d %d", bOneDevOnly, usPortBegin, usPortEnd, nTimeout));

		String szIP[] = new String[10];
		int numNIC = getAvailableNICAddress(szIP);
		szIP[numNIC++] = "0.0.0.0";
		int i, idx;

		int divideTimeout = nTimeout / numNIC;
		if (nTimeout % numNIC != 0) {
			divideTimeout ++;
		}

		for (i = 0; i < numNIC; i++) {

			// A fresh 8 KB buffer for each address; the native discovery fills its backing array
			// with announcement records.
			ByteBuffer DevAnnounce = ByteBuffer.allocate(8 * 1024);
			int RET = WpsJni.deviceDiscover(ipToInt(szIP[i]), DevAnnounce.array(), usPortBegin, usPortEnd, divideTimeout);
			if (RET != 0) {
				// The error text shows the range with the end port lowered by one, so the range is
				// reported inclusive.
				String stm = "[" + usPortBegin + ", " + (usPortEnd - 1) + "]";
				throw new WPSException(-6528104, stm, null, null);
			}

			DevAnnounce.rewind();
			// Parses records until the buffer is used up or setDataSeries returns false. A record
			// whose IP_Address equals one already in vecDevAnnounce is dropped, so a device found
			// through several interfaces is listed once.
			while (DevAnnounce.hasRemaining()) {
				DevAnnounceType announce = new DevAnnounceType();

				try {
					if (announce.setDataSeries(DevAnnounce)) {
						boolean bExist = false;
						for (idx = 0; idx < vecDevAnnounce.size(); idx++) {
							if (vecDevAnnounce.elementAt(idx).IP_Address.equals(announce.IP_Address)) {
								bExist = true;
								break;
							}
						}

						if (!bExist) {
							vecDevAnnounce.addElement(announce);
						}
					}
					else {
						break;
					}
				} catch (Exception e) {
					// Any parse exception becomes a WPSException with code -6526000, and the call
					// ends with the exception.
					throw new WPSException(-6526000, null, null, e);
				}
			}
		}

		// Always returns 0 when no exception is thrown; the devices found are reported through
		// vecDevAnnounce.
		return 0;
	}

	CmdClient() throws WPSException {
		String strPrefix = "wppcmd";

		// Copies six prefix bytes into the eight-byte array and leaves the last two zero. The same
		// array serves as the command prefix and as the header HandleRetVal writes into each
		// acknowledgement.
		System.arraycopy(strPrefix.getBytes(), 0, m_EventAck.sPrefix, 0, 6);

		SetCmdPrefix(m_EventAck.sPrefix, 8);

		String strCustPrefix = "wppalive";

		// "wppalive" is also the first eight bytes of the ROCK message that AliveThread sends.
		SetCustCmdPrefix(strCustPrefix.getBytes());

		m_pParameter = ByteBuffer.allocate(8192);
		m_strAckData = ByteBuffer.allocate(32);
		// A limit of 0 marks the ack extra payload as empty until a handler such as
		// OnRefreshScreen fills it.
		m_strAckData.limit(0);

		// 256 entries cover every possible one-byte message id, so every id has a non-null entry
		// even when nothing is registered for it.
		for (int i = 0; i < 256; i++) {
			m_RecvDataTable[i] = new RecvDataPtr();
			m_EventCommandTable[i] = new EventCommandPtr();
		}

		///////////////////////////////
		// Set up m_RecvDataTable
		///////////////////////////////

		m_RecvDataTable[DEVICE_CAP_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvDeviceCapParam(strBuffer);
			}
		});

		// The status answer carries two bytes, which GetDeviceStatus copies into DEV_STATUS.
		m_RecvDataTable[DEVICE_STATUS_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv2ByteParam(strBuffer);
			}
		});

		// Most answers carry one result byte at m_pParameter offset 0, which the matching request
		// method reads unsigned.
		m_RecvDataTable[LOGIN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[LOGIN_EX_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[START_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[STOP_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[CHECK_NCC_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[START_PLAY_ACKIMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[CONNECT_THRU_IP_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvConnectToDeviceThruIPParam(strBuffer);
			}
		});

		m_RecvDataTable[PAUSE_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[CHANGE_VALUE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[GET_VALUE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvGetValueParam(strBuffer);
			}
		});

		m_RecvDataTable[HIDE_SCREEN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[CLEAR_SCREEN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[TEST_PORT_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv2ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[PLAY_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[PLAY_AUDIO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[STOP_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[PAUSE_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[SET_VIDEO_VOL_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[SEEK_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		// Position, sender count and key answers carry four bytes.
		m_RecvDataTable[GET_VIDEO_POS_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv4ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[GET_SENDER_COUNT_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv4ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[SUPERVISOR_LOGIN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[GET_KEY_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv4ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[GET_VIDEO_DUR_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvVideoDurationParam(strBuffer);
			}
		});

		m_RecvDataTable[SET_FRAME_BUFFER_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvSetFrameBufferParam(strBuffer);
			}
		});

		m_RecvDataTable[SET_PRE_BUF_TIME_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		// The forward reply is the one answer written to m_pMessage rather than m_pParameter.
		m_RecvDataTable[FORWARD_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvForwardMessageReplyParam(strBuffer);
			}
		});

		m_RecvDataTable[GET_KEY_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv4ByteParam(strBuffer);
			}
		});

		m_RecvDataTable[SET_PEN_ATTR_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteParam(strBuffer);
			}
		});

		///////////////////////////////
		// Set up m_EventCommandTable
		///////////////////////////////

		m_EventCommandTable[START_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnStartPlayImage(commandData[0]);
			}
		});

		// Each event id is paired with a payload reader here and a handler above; the image and
		// notice handlers use only byte 0 of what the one-byte reader reads.
		m_RecvDataTable[START_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteData(strBuffer);
			}
		});

		m_EventCommandTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnStopPlayImage(commandData[0]);
			}
		});

		m_RecvDataTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteData(strBuffer);
			}
		});

		m_EventCommandTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnPausePlayImage(commandData[0]);
			}
		});

		m_RecvDataTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteData(strBuffer);
			}
		});

		m_EventCommandTable[CHANGE_VALUE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnChangeValueImpl(commandData);
			}
		});

		// 64 bytes, which OnChangeValueImpl splits into name and value.
		m_RecvDataTable[CHANGE_VALUE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvChangeValueData(strBuffer);
			}
		});

		m_EventCommandTable[DEVICE_NOTICE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnDeviceNotice(commandData);
			}
		});

		m_RecvDataTable[DEVICE_NOTICE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv1ByteData(strBuffer);
			}
		});

		m_EventCommandTable[STOP_VIDEO_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnStopVideoImpl(commandData);
			}
		});

		// The fixed 263-byte stop-video layout matches what OnStopVideoImpl decodes.
		m_RecvDataTable[STOP_VIDEO_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvStopVideoData(strBuffer);
			}
		});

		m_EventCommandTable[REFRESH_SCREEN_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnRefreshScreen(commandData);
			}
		});

		m_RecvDataTable[REFRESH_SCREEN_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv15ByteData(strBuffer);
			}
		});

		// The relay, keyboard, mouse and string-input handlers return -1 by default, which
		// HandleRetVal ignores, so those events get no acknowledgement.
		m_EventCommandTable[RELAY_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnRelayCommand(commandData);
			}
		});

		m_RecvDataTable[RELAY_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv7BytesData(strBuffer);
			}
		});

		m_EventCommandTable[KEYBOARD_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnKeyboardCommand(commandData);
			}
		});

		m_RecvDataTable[KEYBOARD_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv19BytesData(strBuffer);
			}
		});

		m_EventCommandTable[MOUSE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnMouseCommand(commandData);
			}
		});

		m_RecvDataTable[MOUSE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv7BytesData(strBuffer);
			}
		});

		m_EventCommandTable[TOUCH_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnTouchEventImpl(commandData);
			}
		});

		m_RecvDataTable[TOUCH_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return Recv7BytesData(strBuffer);
			}
		});

		m_EventCommandTable[STRINGINPUT_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnStringInput(commandData);
			}
		});

		m_RecvDataTable[STRINGINPUT_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvStringInputData(strBuffer);
			}
		});

		// The forward handler sends its own FORWARD_ANS reply through AckCommand and returns -1,
		// so no second acknowledgement follows.
		m_EventCommandTable[FORWARD_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnForwardMessageImpl(commandData);
			}
		});

		m_RecvDataTable[FORWARD_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException {
				return RecvForwardMessageData(strBuffer);
			}
		});
	}

	/**
	 * Closes any existing connection first, so calling this twice replaces the connection.
	 * m_Status is reset to STATUS_STOP only when the base open returns a non-negative result. The
	 * method returns 0 whatever that result was; failures reach the caller only as exceptions.
	 */
	public synchronized int OpenConnect(String szHost, Vector<Short> vecPort, int nTimeout) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: OpenConnect %s %d", szHost, vecPort.size()));

		CloseConnect();
		if (super.OpenConnect(szHost, vecPort, false, nTimeout) >= 0) {
			m_Status = STATUS.STATUS_STOP;
		}
		return 0;
	}

	public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort, int nTimeout) throws WPSException {
		// Connects by the address's textual form through the String overload.
		return OpenConnect(addrHost.getHostAddress(), vecPort, nTimeout);
	}

	/**
	 * Sends an empty request, parses m_pParameter into DeviceCap and copies its three feature-flag
	 * bytes. The bit-based Is* predicates stay false until this has run. Parse failures become
	 * WPSException -6526000.
	 */
	public synchronized int GetDeviceCap(DeviceCapType DeviceCap) throws WPSException
	{
		Log.v(TAG,String.format("CmdClient:: GetDeviceCap"));


		String str = "";
		byte[] emptyStr = str.getBytes();
		RequestCommand(DEVICE_CAP_REQ,
				DEVICE_CAP_ANS, "GetDeviceCap", emptyStr, true, 10);

		try {
			DeviceCap.setData(m_pParameter);
		m_ucFuncBitFlag =DeviceCap. FUNC_BIT_FLAG;
		m_ucFuncBitFlag2 =DeviceCap. FUNC_BIT_FLAG2;
		m_ucFuncBitFlag3 =DeviceCap. FUNC_BIT_FLAG3;
		} catch (Exception e) {
			throw new WPSException(-6526000, null, null, e);
		}

		Log.d(TAG,String.format("CmdClient:: RecvDeviceCapParam w:%d h:%d bpp:%d abpp:%d iw:%d ih:%d iabpp:%d fbf:%#2x fbf2:%#2x fbf3:%#2x max_vol:%d cur_vol:%d",
		DeviceCap. CUR_DISP_W,
		DeviceCap. CUR_DISP_H,
		DeviceCap. CUR_DISP_BPP,
		DeviceCap. CUR_DISP_ACTUAL_BPP,
		DeviceCap. INIT_DISP_W,
		DeviceCap. INIT_DISP_H,
		DeviceCap. INIT_DISP_ACTUAL_BPP,
		DeviceCap. FUNC_BIT_FLAG,
		DeviceCap. FUNC_BIT_FLAG2,
		DeviceCap. FUNC_BIT_FLAG3,
		DeviceCap. MAX_VOL_LEVEL,
		DeviceCap. CURRENT_VOL_LEVEL));

		return 0;
	}

	public synchronized int GetDeviceStatus(byte[] DEV_STATUS) throws WPSException {
		Log.v(TAG,String.format("CmdClient:: GetDeviceStatus"));

		String str = "";
		byte[] emptyStr = str.getBytes();
		RequestCommand(DEVICE_STATUS_REQ,
				DEVICE_STATUS_ANS, "GetDeviceStatus", emptyStr, true, 10);

		// DEV_STATUS needs at least two elements; a shorter array throws inside the try and is
		// rethrown as -6526000.
		m_pParameter.rewind();
		try {

			DEV_STATUS[0] = m_pParameter.get();
			DEV_STATUS[1] = m_pParameter.get();
		} catch (Exception e) {
			throw new WPSException(-6526000, null, null, e);
		}

		return 0;
	}

	public synchronized int Login(String szUserName, String szPwd) throws WPSException {
		String szToken = new String();

		// Only one of two fixed placeholders goes to the log, never the password itself.
		if (szPwd.equals("5885")) {
			szToken = "xxxx";
		} else {
			szToken = "****";
		}

		Log.d(TAG,String.format("CmdClient:: Login %s %s", szUserName, szToken));

		// The 60-byte payload holds the user name in UTF-8 from offset 0, the connected peer's
		// 4-byte address at offset 48, and the ASCII password from offset 52, so up to 8 password
		// bytes fit. A name longer than 48 bytes is partly overwritten by the address, and more
		// than 60 bytes in total throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(60);
		buf.limit(60);

		try {
			buf.put(szUserName.getBytes("UTF-8"));
			buf.position(48);
			byte[] ip = m_Socket.socket().getInetAddress().getAddress();
			buf.put(ip);
			buf.put(szPwd.getBytes("US-ASCII"));
			RequestCommand(LOGIN_REQ, LOGIN_ANS, "Login", 
					buf.array(), true, 10);

			m_pParameter.rewind();
			// A result of 1 means success and starts keep-alive; the method returns the unsigned
			// result byte either way.
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			if (1 == RET) {
				// The timer is stamped before the thread starts; at 0 the first timeout check in
				// AliveThread would find it stale and disconnect at once.
				m_nAliveTimer = System.currentTimeMillis();

				AliveThread(m_pThreadGroup, "AliveThread");
			}

			return RET;
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(-6526000, null, null, e);
		}
	}

	public synchronized int LoginEx(String szUserName, String szPwd, int os, int app, int poin) throws WPSException {
		String szToken = new String();

		if (szPwd.equals("5885")) {
			szToken = "xxxx";
		} else {
			szToken = "****";
		}

		Log.d(TAG,
				String.format("CmdClient:: LoginEx %s %s %d %d %d", szUserName,
						szToken, os, app, poin));

		// Same layout as Login with a 128-byte buffer, plus the os, app and poin bytes at offsets
		// 60 to 62; the rest stays zero.
		ByteBuffer buf = ByteBuffer.allocate(128);
		buf.limit(128); 

		try {
			buf.put(szUserName.getBytes("UTF-8"));
			buf.position(48); 
			byte[] ip = m_Socket.socket().getInetAddress().getAddress();
			buf.put(ip);
			buf.put(szPwd.getBytes("US-ASCII"));
			// Jumps to offset 60 whatever the password length, so the three code bytes keep fixed
			// offsets when the password is shorter than 8 bytes.
			buf.position(60); 
			buf.put((byte)os);
			buf.put((byte)app);
			buf.put((byte)poin);

			RequestCommand(LOGIN_EX_REQ, LOGIN_EX_ANS, "LoginEx", buf.array(), true, 10);

			m_pParameter.rewind(); 
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			if (1 == RET) {
				m_nAliveTimer = System.currentTimeMillis();

				AliveThread(m_pThreadGroup, "AliveThread");
			}

			return RET;
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(-6526000, null, null, e);
		}
	}

	public synchronized int StartPlayImage(byte ucSplit) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: StartPlayImage %02x %s", ucSplit,
				m_Status));

		int RET = 1;
		boolean bIgnoreRestore = false;

		// m_Status shows play before the request goes out. It stays so if the device returns a
		// nonzero byte and reverts to lastStat on a zero result or any exception. For example,
		// from STATUS_STOP an answer of 1 leaves STATUS_PLAY_IMAGE and an answer of 0 returns to
		// STATUS_STOP.
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_IMAGE;

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);

		try {
			RequestCommand(START_PLAY_IMAGE_REQ,
					START_PLAY_IMAGE_ANS, "StartPlayImage",
					strData.array(), true, 10);
		} catch (WPSException wpse) {
			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}


		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG,
				String.format("CmdClient:: StartPlayImage RET %#2x", RET));
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int StartPlayAckImage(byte ucSplit) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: StartPlayAckImage %#2X %s",
				ucSplit, m_Status));

		int RET = 1;
		boolean bIgnoreRestore = false;

		// Uses the same status rule as StartPlayImage, with the acknowledged-image request ids.
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_IMAGE;

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);

		try {
			RequestCommand(START_PLAY_ACKIMAGE_REQ, START_PLAY_ACKIMAGE_ANS,
					"StartPlayAckImage", strData.array(), true, 10);
		} catch (WPSException wpse) {
			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}


		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG,
				String.format("CmdClient:: StartPlayAckImage RET %#2x", RET));
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int StopPlayImage(byte ucSplit, boolean bNoCheck) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: StopPlayImage %#2x %s", ucSplit,
				m_Status));

		int RET = 1;

		// Unless bNoCheck is set, it returns 1 without sending when no image is playing or paused.
		if (!bNoCheck && (STATUS.STATUS_PLAY_IMAGE != m_Status && STATUS.STATUS_PAUSE_IMAGE != m_Status))
		return RET;

    	boolean bIgnoreRestore = false;
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_STOP;

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);

		try {
			RequestCommand(STOP_PLAY_IMAGE_REQ, STOP_PLAY_IMAGE_ANS,
					"StopPlayImage", strData.array(), true, 10);
		} catch (WPSException wpse) {
			// On error -6528101 the STOP status is kept; any other error restores the previous
			// status.
			if (wpse.getErrorCode() == -6528101)
			bIgnoreRestore = true;

			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: StopPlayImage RET %#2X", RET));
		// A nonzero result keeps STATUS_STOP; a zero result restores the previous status.
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int CheckNCC() throws WPSException {
		Log.d(TAG, String.format("CmdClient:: CheckNCC %s %s", m_Status, m_bIgnoreNCC));

		// Returns 1 without contacting the device when m_bIgnoreNCC is set; otherwise returns the
		// device's unsigned result byte.
		int RET = 1;
		if (!m_bIgnoreNCC) {
			String str = "";
			byte[] emptyStr = str.getBytes();
			RequestCommand(CHECK_NCC_REQ, CHECK_NCC_ANS, "CheckNCC",
					emptyStr, true, 10);

			m_pParameter.rewind();
			RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

			Log.d(TAG, String.format("CmdClient:: CheckNCC RET %#2x", RET));
		}

		return RET;
	}

	public void SetIgnoreNCC(boolean bIgnoreNCC) {
		Log.d(TAG, String.format("CmdClient:: SetIgnoreNCC %s", bIgnoreNCC));

		m_bIgnoreNCC = bIgnoreNCC;
	}

	public boolean GetIgnoreNCC() {
		return m_bIgnoreNCC;
	}

	public synchronized int ConnectToDeviceThruIP(DevAnnounceType DevAnnounce) throws WPSException {
		Log.v(TAG,String.format("CmdClient:: ConnectToDeviceThruIP"));

		String str = "";
		byte[] emptyStr = str.getBytes();
		// RET is RequestCommand's own result, not a byte of the reply.
		int RET = RequestCommand(CONNECT_THRU_IP_REQ,
				CONNECT_THRU_IP_ANS, "ConnectToDeviceThruIP", emptyStr, true, 10);

		try {
			// Parses the 128-byte announcement that RecvConnectToDeviceThruIPParam stored.
			DevAnnounce.setData(m_pParameter);
		} catch (Exception e) {
			throw new WPSException(-6526000, null, null, e);
		}

		String szModel;
		try {
			szModel = new String(DevAnnounce.Model, "US-ASCII").trim();
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(-6526000, null, null, e);
		}

		Log.d(TAG, String.format("CmdClient:: DevAnnounce %s %d %d %d %d",
				szModel, DevAnnounce.Command_Port,
				DevAnnounce.Data_Port, DevAnnounce.Video_Port,
				DevAnnounce.Remoting_Port));

		// Reads the first two Protocol_Version bytes big-endian, so bytes 0x01 0x17 give 0x0117.
		// Every version-gated Is* predicate depends on this value.
		ByteBuffer bb = ByteBuffer.wrap(DevAnnounce.Protocol_Version);
		m_usProtocolVersion = bb.getShort();

		return RET;
	}

	public synchronized int PausePlayImage(byte ucSplit) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: PausePlayImage %#2x %s", ucSplit,
				m_Status));

		int RET = 1;
		boolean bIgnoreRestore = false;

		// Sets STATUS_PAUSE_IMAGE before the request without checking the current state. A nonzero
		// result keeps it; a zero result or an exception restores the previous state.
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PAUSE_IMAGE;

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);
		try {
			RequestCommand(PAUSE_PLAY_IMAGE_REQ, PAUSE_PLAY_IMAGE_ANS,
					"PausePlayImage", strData.array(), true, 10);
		} catch (WPSException wpse) {
			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: PausePlayImage RET %#2x", RET));
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	/**
	 * Joins the first nLen bytes, each formatted "%#2x" with no separator. A negative byte prints
	 * as its unsigned value, so {0x0a, -1} gives "0xa0xff". nLen must not exceed the array length.
	 */
	static final String PrintHex(byte[] sData, int nLen) {
		String str = "";
		for (int i = 0; i < nLen; ++i)
		str += String.format("%#2x", sData[i]);

		return str;
	}

	public synchronized int ChangeValue(ByteBuffer sName, ByteBuffer sValue, int nTimeout) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: ChangeValue %s %s",
				PrintHex(sName.array(), 32), PrintHex(sValue.array(), 32)));

		// The payload is the 32-byte name followed by the 32-byte value. Both buffers need a
		// capacity of at least 32, or limit(32) throws IllegalArgumentException, and both are left
		// at position 32.
		ByteBuffer strData = ByteBuffer.allocate(64);

		sName.limit(32);
		sName.rewind();
		sValue.limit(32);
		sValue.rewind();

		strData.put(sName);
		strData.put(sValue);

		RequestCommand(CHANGE_VALUE_REQ, CHANGE_VALUE_ANS, "ChangeValue",
				strData.array(), true, nTimeout);
		m_pParameter.rewind(); 
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: ChangeValue RET %#2X", RET));

		return RET;
	}

	public synchronized int GetValue(ByteBuffer sName, ByteBuffer strValue, int nTimeout) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: GetValue %s",
				PrintHex(sName.array(), 32)));

		ByteBuffer strData = ByteBuffer.allocate(32);

		sName.limit(32); 
		sName.rewind();
		strData.put(sName);

		int RET = RequestCommand(GET_VALUE_REQ, GET_VALUE_ANS, "GetValue",
				strData.array(), true, nTimeout);

		// Bounds the copy to the 32 bytes RecvGetValueParam read. strValue needs a capacity of at
		// least 32 and is left at position 32.
		m_pParameter.limit(32); 
		m_pParameter.rewind(); 

		strValue.limit(32);
		strValue.rewind();
		strValue.put(m_pParameter);

		return RET;
	}

	public int ForwardMessage(int nRecipientID, ByteBuffer strSendMessage, ByteBuffer strReplyMessage) 
								throws WPSException
	{
		// Sends the backing array from index 0 up to the limit; the buffer's position is ignored.
		return ForwardMessage(nRecipientID, strSendMessage.limit(), strSendMessage.array(), strReplyMessage);
	}

	public synchronized int ForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) throws WPSException {
		Log.d(TAG,
				String.format("CmdClient:: ForwardMessage: id=%d, size=%d",
						nRecipientID, nSize));

		// Must run before the request, because the FORWARD_ANS reader writes into m_pMessage. The
		// duplicate shares content with the caller's buffer, so the reply body lands at its offset
		// 0 while its position and limit stay untouched.
		m_pMessage = strReplyMessage.duplicate();

		// ID, SIZE, BODY
		ByteBuffer strData = ByteBuffer.allocate(32 + nSize);
		strData.putInt(nRecipientID);
		strData.putInt(nSize);
		strData.position(32);
		strData.put(sSendMessage, 0, nSize);
		return RequestCommand(FORWARD_REQ, FORWARD_ANS,
				"ForwardMessage", strData.array(), true, 15);
	}

	public synchronized int HideScreen(byte ucSplit) throws WPSException {
		Log.v(TAG,String.format("CmdClient:: HideScreen"));

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);

		int RET = RequestCommand(HIDE_SCREEN_REQ, HIDE_SCREEN_ANS,
				"HideScreen", strData.array(), true, 10);

		m_pParameter.rewind();
		// Replaces RequestCommand's result with the device's result byte.
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: HideScreen RET %#2X", RET));
		return RET;
	}

	public synchronized int ClearScreen(byte ucSplit, int nTimeout) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: ClearScreen %#2x %d", ucSplit, nTimeout));

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);

		RequestCommand(CLEAR_SCREEN_REQ, CLEAR_SCREEN_ANS,
				"ClearScreen", strData.array(), true, nTimeout);

		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: ClearScreen RET %#2x", RET));
		return RET;
	}

	public synchronized int TestPort(byte ucType, short usPort, boolean bReturnValue) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: TestPort %#2x %d", ucType,
				usPort));

		byte RET = 0;

		// The payload is the type byte and then the port as a big-endian short.
		ByteBuffer strData = ByteBuffer.allocate(3);
		strData.put(ucType);
		strData.putShort(usPort);

		if (bReturnValue) {
			RequestCommand(TEST_PORT_REQ, TEST_PORT_ANS,
					"TestPort", strData.array(), true, 10);

			m_pParameter.rewind(); 

			// Read only to step past the echoed type to the result byte. The result is returned as
			// a signed byte, so 0xFF comes back as -1.
			byte cmdType = m_pParameter.get();

			RET = m_pParameter.get();
		} else {
			// The no-reply path builds the frame directly in the base command buffer: 12 bytes
			// with the request id at offset 8, after the 8-byte prefix. The type and port go at
			// the buffer's current position. The frame is written without waiting for an answer,
			// and 0 is returned.
			m_strCmdData.limit(12);
			m_strCmdData.put(8, (byte) TEST_PORT_REQ);

			// type, port
			m_strCmdData.put(ucType);
			m_strCmdData.putShort(usPort);

			m_strCmdData.rewind();

			WriteSocket(m_Socket, m_strCmdData);
		}

		return RET;
	}

	public synchronized int PlayVideo(byte ucVTYPE, byte ucVTRANSPORT, ByteBuffer szURL) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: PlayVideo %#2x %#2x %s %s", ucVTYPE, ucVTRANSPORT,
				new String(szURL.array()).trim(), m_Status));

		int RET = 1;
		boolean bIgnoreRestore = false;

		// Marks video playing and not audio before the request, so a failure path that calls
		// StopVideo passes its state check.
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_VIDEO;
		m_bMediaIsAudio = false;

		// The URL length is the buffer's limit, and the 260-byte payload leaves room for at most
		// 256 URL bytes after the 4 header bytes.
		short URL_LEN = (short) szURL.limit();

		ByteBuffer strData = ByteBuffer.allocate(4 + 256);
		strData.put(ucVTYPE);
		strData.put(ucVTRANSPORT);
		strData.putShort(URL_LEN);

		szURL.rewind();

		strData.put(szURL);

		try {
			RequestCommand(PLAY_VIDEO_REQ, PLAY_VIDEO_ANS,
					"PlayVideo", strData.array(), true, 30);
		} catch (WPSException wpse) {
			if (wpse.getErrorCode() == -6528101) {
				// Stop video if it failed.
				byte[] STOP_INFO = new byte[4];
				STOP_INFO[0] = 0x01;
				// The status is STATUS_PLAY_VIDEO at this point, so StopVideo sends its request;
				// the restore that follows then replaces the STOP that StopVideo set.
				StopVideo((byte) 0x0, szURL, STOP_INFO);
			}

			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind(); 
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: PlayVideo RET %#2x", RET));
		// Only a result of exactly 1 keeps STATUS_PLAY_VIDEO and starts the prebuffer waiter with
		// the current mute flag; any other result restores the previous status.
		if (1 == RET) {
			bIgnoreRestore = true;

			InitPreBufThread(200, m_bMute);
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int PlayAudio(ByteBuffer szURL, int ulDuration, boolean bDualMode) throws WPSException {
		Log.d(TAG,
				String.format("CmdClient:: PlayAudio %s %d %s", new String(
						szURL.array()).trim(), ulDuration, m_Status));

		int RET = 1;
		boolean bIgnoreRestore = false;

		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_VIDEO;
		m_bMediaIsAudio = true;
		m_bDualModeSave = bDualMode;

		// The 292-byte payload is the 4-byte duration, then a 256-byte URL field, then the
		// dual-mode byte at offset 260; the rest stays zero.
		ByteBuffer strData = ByteBuffer.allocate(256 + 4 + 32);
		// The duration goes out in the host's native byte order. On a little-endian host the bytes
		// are reversed before the big-endian putInt, so 0x00000102 is written as 02 01 00 00.
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
			strData.putInt(ulDuration);
		}
		else {
			int littleLong=0;
			littleLong |= (ulDuration & 0x000000ff)<< 24;
			littleLong |= (ulDuration & 0x0000ff00)<< 8;
			littleLong |= (ulDuration & 0x00ff0000)>> 8;
			littleLong |= (ulDuration & 0xff000000)>> 24;
			strData.putInt(littleLong);
		}

		// Copies 256 bytes from the URL's backing array whatever its limit, so the array must hold
		// at least 256 bytes.
		strData.put(szURL.array(), 0, 256);
		strData.put(bDualMode ? (byte)1 : (byte)0);

		try {
			RequestCommand(PLAY_AUDIO_REQ, PLAY_AUDIO_ANS, "PlayAudio",
					strData.array(), true, 30);
		} catch (WPSException wpse) {
			if (wpse.getErrorCode() == -6528101) {
				// Stop audio if it failed.
				byte[] STOP_INFO = new byte[4];
				STOP_INFO[0] = 0x01;
				StopVideo((byte) 0x0, szURL, STOP_INFO);
			}

			if (!bIgnoreRestore)
				m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind(); 
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: PlayAudio RET %#2x", RET));
		if (1 == RET) {
			bIgnoreRestore = true;

			InitPreBufThread(200, m_bMute);
		}

		if (!bIgnoreRestore)
			m_Status = lastStat;

		return RET;
	}

	public int RepeatMedia(ByteBuffer szURL) throws WPSException
	{
		Log.d(TAG,
				String.format("CmdClient:: RepeatMedia %s %s",
						new String(szURL.array()).trim(),
						m_bMediaIsAudio));

		// Replays the last media kind: audio with duration 0 and the saved dual mode, or video
		// with type 0 and transport 3.
		if (m_bMediaIsAudio) {
			return PlayAudio(szURL, 0, m_bDualModeSave);
		}
		
		return PlayVideo((byte)0, (byte)3, szURL);
	}

	public synchronized int StopVideo(byte ucVTYPE, ByteBuffer szURL, byte[] STOP_INFO)
			throws WPSException {
		Log.d(TAG, String.format(
				"CmdClient:: StopVideo %#2x %s %#2x %#2x %#2x %#2x %s", ucVTYPE,
				new String(szURL.array()).trim(), STOP_INFO[0], STOP_INFO[1],
				STOP_INFO[2], STOP_INFO[3], m_Status));

		int RET = 1;
		// Returns 1 without sending unless video is playing or paused.
		if (STATUS.STATUS_PLAY_VIDEO != m_Status
				&& STATUS.STATUS_PAUSE_VIDEO != m_Status)
			return RET;

    	boolean bIgnoreRestore = false;
		STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_STOP;

		short URL_LEN = (short) szURL.limit();

		// The payload is the type byte, URL_LEN, the URL bytes up to the limit, and then
		// STOP_INFO. STOP_INFO must be exactly 4 bytes: the log reads indexes 0 to 3, and a longer
		// array would overflow the buffer.
		ByteBuffer strData = ByteBuffer.allocate(1 + 2 + URL_LEN + 4);
		strData.put(ucVTYPE);
		strData.putShort(URL_LEN);

		szURL.rewind(); 

		strData.put(szURL);
		strData.put(STOP_INFO);

		try {
			RequestCommand(STOP_VIDEO_REQ, STOP_VIDEO_ANS,
					"StopVideo", strData.array(), true, 15);
		} catch (WPSException wpse) {
			// As in StopPlayImage, error -6528101 keeps STOP and other errors restore the previous
			// status.
			if (wpse.getErrorCode() == -6528101)
			bIgnoreRestore = true;

			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: StopVideo RET %#2x", RET));
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int PauseVideo(byte ucVTYPE, ByteBuffer szURL) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: PauseVideo %#2x %s %s", ucVTYPE,
				new String(szURL.array()).trim(), m_Status));

		int RET = 1;
		// Returns 1 without sending unless video is playing or paused.
		if (STATUS.STATUS_PLAY_VIDEO != m_Status
				&& STATUS.STATUS_PAUSE_VIDEO != m_Status)
			return RET;

    	boolean bIgnoreRestore = false;
		STATUS lastStat = m_Status;
		// Toggles between play and pause; a nonzero result keeps the toggled state, and zero or an
		// exception restores it.
		m_Status = (STATUS.STATUS_PLAY_VIDEO == m_Status ? STATUS.STATUS_PAUSE_VIDEO
				: STATUS.STATUS_PLAY_VIDEO);

		short URL_LEN = (short) szURL.limit();



		ByteBuffer strData = ByteBuffer.allocate(1 + 2 + URL_LEN);
		strData.put(ucVTYPE);
		strData.putShort(URL_LEN);

		szURL.rewind(); 

		strData.put(szURL);

		try {
			RequestCommand(PAUSE_VIDEO_REQ, PAUSE_VIDEO_ANS,
					"PauseVideo", strData.array(), true, 10);
		} catch (WPSException wpse) {
			if (!bIgnoreRestore)
			m_Status = lastStat;

			throw wpse;
		}

		m_pParameter.rewind();
		RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: PauseVideo RET %#2x", RET));
		if (RET != 0) {
			bIgnoreRestore = true;
		}

		if (!bIgnoreRestore)
		m_Status = lastStat;

		return RET;
	}

	public synchronized int SetVideoVol(byte ucVOL) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: SetVideoVol %#2x", ucVOL));

		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucVOL);

		// A volume of -1 (byte 0xFF) is the toggle that MuteUnmuteVolume sends. Any other volume
		// unmutes first while muted. That inner call sends -1, so it does not come back here.
		if (-1 != ucVOL && m_bMute) MuteUnmuteVolume();

		RequestCommand(SET_VIDEO_VOL_REQ, SET_VIDEO_VOL_ANS,
				"SetVideoVol", strData.array(), false, 10);

		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: SetVideoVol RET %#2x", RET));

		return RET;
	}

	public synchronized int MuteUnmuteVolume() throws WPSException {
		Log.d(TAG, String.format("CmdClient:: MuteUnmuteVolume %s", m_bMute));

		// Contacts the device only when connected and a stream is playing or paused. A 0 result
		// throws -6528309 before the flag flips. In any other state only the local flag changes.
		if (IsConnected())
		if (STATUS.STATUS_PLAY_VIDEO == GetStatus()
					|| STATUS.STATUS_PAUSE_VIDEO == GetStatus()) // With stream.
			if (SetVideoVol((byte)-1) == 0)
				throw new WPSException(-6528309, null, null, null);

		m_bMute = !m_bMute;
		// Returns 0 when now muted and 1 otherwise, the same coding as GetMuteState.
		return m_bMute ? 0 : 1;
	}

	public int GetMuteState() 
	{
		Log.d(TAG, String.format("CmdClient:: GetMuteState %s", m_bMute));

		return m_bMute ? 0 : 1;
	}

	public synchronized int SeekVideo(byte ucVTYPE, int ulTO_TIME, ByteBuffer szURL) throws WPSException {
		Log.d(TAG, String.format("CmdClient:: SeekVideo %02x %d %s", ucVTYPE,
				ulTO_TIME, new String(szURL.array()).trim()));

		short URL_LEN = (short) szURL.limit();

		// The payload is the type byte, the 4-byte target time in native byte order (as in
		// PlayAudio), 4 zero bytes, URL_LEN and the URL. A 20-byte URL gives 31 bytes.
		ByteBuffer strData = ByteBuffer.allocate(1 + 4 + 4 + 2 + URL_LEN);
		strData.put(ucVTYPE);
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
			strData.putInt(ulTO_TIME);
		}
		else {
			int littleLong=0;
			littleLong |= (ulTO_TIME & 0x000000ff)<< 24;
			littleLong |= (ulTO_TIME & 0x0000ff00)<< 8;
			littleLong |= (ulTO_TIME & 0x00ff0000)>> 8;
			littleLong |= (ulTO_TIME & 0xff000000)>> 24;
			strData.putInt(littleLong);
		}
		strData.position(strData.position() + 4);
		strData.putShort(URL_LEN);
		
		szURL.rewind(); 
		
		strData.put(szURL);

		RequestCommand(SEEK_VIDEO_REQ, SEEK_VIDEO_ANS,
				"SeekVideo", strData.array(), true, 10);

		m_pParameter.rewind();
		
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: SeekVideo RET %#2x", RET));
		// A result of 1 restarts the prebuffer waiter with count 66 and without mute control.
		if (1 == RET) {
			InitPreBufThread(66, false);
		}

		return RET;
	}

	public synchronized int GetVideoPos() throws WPSException {
		Log.v(TAG,String.format("CmdClient:: GetVideoPos"));

		String str = "";
		byte[] emptyStr = str.getBytes();
		RequestCommand(GET_VIDEO_POS_REQ,
				GET_VIDEO_POS_ANS, "GetVideoPos", emptyStr, true, 10);

		m_pParameter.rewind();
		int VPOS_RET = m_pParameter.getInt();

		Log.d(TAG, String
				.format("CmdClient:: GetVideoPos VPOS_RET %d", VPOS_RET));
		// A negative position is reported as WPSException -6528103 rather than returned.
		if (VPOS_RET < 0)
			throw new WPSException(-6528103, null, null, null);

		return VPOS_RET;
	}

	public synchronized int GetVideoDuration() throws WPSException {
		Log.v(TAG,String.format("CmdClient:: GetVideoDuration"));

		// Sends 16 zero bytes as the request payload.
		RequestCommand(GET_VIDEO_DUR_REQ, GET_VIDEO_DUR_ANS, 
				"GetVideoDuration", ByteBuffer.allocate(16).array(), 
				true, 10);

		m_pParameter.rewind();
		int VDUR_RET = m_pParameter.getInt();
		
		Log.d(TAG,
				String.format("CmdClient:: GetVideoDuration VDUR_RET %d",
						VDUR_RET));
		// A negative duration is reported as WPSException -6528105.
		if (VDUR_RET < 0)
			throw new WPSException(-6528105, null, null, null);

		return VDUR_RET;
	}

	public synchronized int GetSenderCount() throws WPSException {
		Log.v(TAG, "CmdClient:: GetSenderCount");

		String str = "";
		byte[] emptyStr = str.getBytes();
		RequestCommand(GET_SENDER_COUNT_REQ, GET_SENDER_COUNT_ANS,
				"GetSenderCount", emptyStr, true, 10);

		m_pParameter.rewind();
		int SCNT_RET = m_pParameter.getInt();

		Log.d(TAG, String.format("CmdClient:: GetSenderCount SCNT_RET %d",
				SCNT_RET));

		return SCNT_RET;
	}

	public synchronized int SetFrameBuffer(ShortBuffer usWidth, ShortBuffer usHeight, ByteBuffer ucActualBpp,
			ByteBuffer ucColorSpace, boolean bDemandScaler, ByteBuffer ucCodecType, short usActualWidth, 
			short usActualHeight) throws WPSException {
		// Each buffer carries one value at index 0, which is read here and overwritten with the
		// device's choice on success. The casts are needed because rewind is declared to return
		// Buffer.
		short width = ((ShortBuffer) usWidth.rewind()).get();
		short height = ((ShortBuffer) usHeight.rewind()).get();
		byte actualBpp = ((ByteBuffer) ucActualBpp.rewind()).get();
		byte colorSpace = ((ByteBuffer) ucColorSpace.rewind()).get();
		byte codecType = ((ByteBuffer) ucCodecType.rewind()).get();

		Log.d(TAG,
				String.format("CmdClient:: SetFrameBuffer %d %d %d %d %s %d",
						width, height, actualBpp, colorSpace, bDemandScaler,
						codecType));

		// 12 bytes are used: width and height (2 bytes each), bpp, colour space, scaler flag,
		// codec, then actual width and height (2 bytes each); the rest of the 21 stays zero.
		ByteBuffer strData = ByteBuffer.allocate(10 + 2 + 1 + 4 + 4);
		strData.putShort(width);
		strData.putShort(height);
		strData.put(actualBpp);
		strData.put(colorSpace);
		if (bDemandScaler) {
			strData.put((byte) 1);
		} else {
			strData.put((byte) 0);
		}
		strData.put(codecType);
		strData.putShort(usActualWidth);
		strData.putShort(usActualHeight);

		RequestCommand(SET_FRAME_BUFFER_REQ, SET_FRAME_BUFFER_ANS,
				"SetFrameBuffer", strData.array(), true, 10);

		SET_FB sfb = new SET_FB();
		try {
			sfb.setData(m_pParameter);
			// A nonzero RET returns early and leaves the caller's buffers as they were sent.
			if (sfb.RET != 0)
				return sfb.RET;
		} catch (Exception e) {
			throw new WPSException(-6526000, null, null, e);
		}

		usWidth.rewind();
		usHeight.rewind();
		ucActualBpp.rewind();
		ucColorSpace.rewind();
		ucCodecType.rewind();

		usWidth.put(sfb.m_usWidth);
		usHeight.put(sfb.m_usHeight);
		ucActualBpp.put(sfb.m_ucActualBpp);
		ucColorSpace.put(sfb.m_ucColorSpace);
		ucCodecType.put(sfb.m_ucCodecType);

		Log.d(TAG,
				String.format("CmdClient:: SetFrameBuffer recv %d %d %d %d %d",
						sfb.m_usWidth, sfb.m_usHeight, sfb.m_ucActualBpp,
						sfb.m_ucColorSpace, sfb.m_ucCodecType));

		return sfb.RET;
	}

	public synchronized int SupervisorLogin(String szPwd) throws WPSException {
		Log.d(TAG, "CmdClient:: SupervisorLogin");

		// The password is encoded in the platform default charset into a 20-byte field; longer
		// passwords throw BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(20);
		buf.limit(20); 
		buf.put(szPwd.getBytes());
		RequestCommand(SUPERVISOR_LOGIN_REQ, SUPERVISOR_LOGIN_ANS,
				"SupervisorLogin", buf.array(), true, 10);

		m_pParameter.rewind(); 
		return UnsignedByte.unsignedByteToInt(m_pParameter.get());
	}

	public synchronized int SetPreBufTime(short usPreBufTime, boolean bInit)
			throws WPSException {
		int RET = 0;

		// Sends only on bInit or a changed value, and returns 0 when skipped. The value is
		// recorded before the request, so after a failed send the same value is not sent again
		// unless bInit is set.
		if (bInit || usPreBufTime != m_usPreBufTime) {
			Log.d(TAG, String.format("CmdClient:: SetPreBufTime %d %s",
					usPreBufTime, bInit));

			m_usPreBufTime = usPreBufTime;

			ByteBuffer strData = ByteBuffer.allocate(18);
			strData.putShort(usPreBufTime);

			RequestCommand(SET_PRE_BUF_TIME_REQ,
					SET_PRE_BUF_TIME_ANS, "SetPreBufTime",
					strData.array(), true, 10);

			m_pParameter.rewind();
			RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		}

		return RET;
	}

	public synchronized int SendTouchEvent(byte id, short x, short y, byte state) throws WPSException
	{
		// Needs protocol 0x012A or later; earlier devices get WPSException -6527005 before
		// anything is sent.
		if (!IsSendInputEvent())
			throw new WPSException(-6527005, "SendTouchEvent", null, null);

		Log.d(TAG,
				String.format("CmdClient:: SendTouchEvent id:%d x:%d y:%d st:0x%02X",
						id, x, y, state));

		// The frame is the event id, the touch id, x and y as big-endian shorts, and state: 7
		// bytes in an 8-byte buffer. All 8 are sent, the last as zero, without waiting for an
		// answer.
		ByteBuffer strData = ByteBuffer.allocate(8);
		strData.put((byte)TOUCH_EVT);
		strData.put(id);
		strData.putShort(x);
		strData.putShort(y);
		strData.put(state);

		return SendCommandData(strData.array(), strData.limit(), 0, false);
	}

	public synchronized int SendMouseEvent(boolean bLeftBtnDown, boolean bRightBtnDown, boolean bMiddleBtnDown, byte dx, byte dy, byte wheel) throws WPSException
	{
		if (!IsSendInputEvent())
			throw new WPSException(-6527005, "SendMouseEvent", null, null);

		Log.d(TAG,
				String.format("CmdClient:: SendMouseEvent l:%s r:%s m:%s dx:%d dy:%d wh:%d",
						bLeftBtnDown, bRightBtnDown, bMiddleBtnDown, dx, dy, wheel));

		ByteBuffer strData = ByteBuffer.allocate(5);
		strData.put((byte)MOUSE_EVT);
		// Button bitmask: left = 1, right = 2, middle = 4, so left plus middle gives 5.
		byte value = 0;
		if (bLeftBtnDown) value = 1;
		if (bRightBtnDown) value |= 2;
		if (bMiddleBtnDown) value |= 4;
		strData.put(value);
		strData.put(dx);
		strData.put(dy);
		strData.put(wheel);

		return SendCommandData(strData.array(), strData.limit(), 0, false);
	}

	public synchronized int SendInputEvent(short type, short code, int value) throws WPSException
	{
		if (!IsSendInputEvent())
			throw new WPSException(-6527005, "SendInputEvent", null, null);

		Log.d(TAG,
				String.format("CmdClient:: SendInputEvent type:%d code:%d value:%d",
						type, code, value));

		// 9 bytes: the event id, then type, code and value in big-endian order, sent without
		// waiting for an answer.
		ByteBuffer strData = ByteBuffer.allocate(9);
		strData.put((byte)RAW_INPUT_EVT);
		strData.putShort(type);
		strData.putShort(code);
		strData.putInt(value);

		return SendCommandData(strData.array(), strData.limit(), 0, false);
	}

	public synchronized int SetPenAttribute(byte[] ColorRGB, byte ucWidth) throws WPSException
	{
		if (!IsSendInputEvent())
			throw new WPSException(-6527005, "SetPenAttribute", null, null);

		Log.d(TAG,
				String.format("CmdClient:: SetPenAttribute cl:%02X%02X%02X w:%d",
						ColorRGB[0], ColorRGB[1], ColorRGB[2], ucWidth));

		// PEN_R, PEN_G, PEN_B, PEN_WIDTH
		ByteBuffer strData = ByteBuffer.allocate(32);
		strData.put(ColorRGB[0]);
		strData.put(ColorRGB[1]);
		strData.put(ColorRGB[2]);
		strData.put(ucWidth);

		RequestCommand(SET_PEN_ATTR_REQ, SET_PEN_ATTR_ANS,
				"SetPenAttribute", strData.array(), true, 10);

		m_pParameter.rewind();

		return UnsignedByte.unsignedByteToInt(m_pParameter.get());
	}

	public short GetPreBufTime() {
		// Reports 0 for devices older than 0x011B, whatever was last set.
		return IsSetPreBufTime() ? m_usPreBufTime : 0;
	}

    public synchronized int GetKey( ByteBuffer sKey )
        throws WPSException
    {
		Log.v(TAG,String.format("CmdClient:: GetKey"));

        String str = new String( "" );
        byte[] emptyStr = str.getBytes();
        int RET = RequestCommand( GET_KEY_REQ, GET_KEY_ANS, "GetKey", emptyStr, true, 10 );

        // On a non-negative result, copies the four answer bytes into sKey from offset 0 and
        // rewinds it for reading; sKey needs a capacity of at least 4.
        if ( RET >= 0 )
        {
            m_pParameter.rewind();

            m_pParameter.limit( 4 );
            sKey.limit( 4 );
            sKey.put( m_pParameter );
			sKey.rewind();
        }

        return RET;
    }

	public STATUS GetStatus() {
		return m_Status;
	}

	public synchronized void CloseConnect() {
		Log.d(TAG, String.format("CmdClient:: CloseConnect %s", m_Status));

		super.CloseConnect();
		// Reset after the base close, so a reconnect starts from STATUS_STOP.
		m_Status = STATUS.STATUS_STOP;
	}

	protected void SignalPreBufDone() {}

	/**
	 * Marks image playing and returns the split byte as 0 to 255, which HandleRetVal sends back as
	 * the ack result.
	 */
	public synchronized int OnStartPlayImage(byte pucSplit) {
		Log.d(TAG,String.format("CmdClient:: OnStartPlayImage %#2X %s", pucSplit, m_Status));

		m_Status = STATUS.STATUS_PLAY_IMAGE;

		return UnsignedByte.unsignedByteToInt(pucSplit);
	}

	public synchronized int OnStopPlayImage(byte pucSplit) {
		Log.d(TAG,String.format("CmdClient:: OnStopPlayImage %#2x %s", pucSplit, m_Status));

		// Leaves the video states alone; only image states drop to STATUS_STOP. Always
		// acknowledges with 1.
		if (STATUS.STATUS_PLAY_IMAGE == m_Status || STATUS.STATUS_PAUSE_IMAGE == m_Status)
			m_Status = STATUS.STATUS_STOP;

		return 1;
	}

	public int OnPausePlayImage(byte pucSplit) {
		Log.d(TAG, String.format("CmdClient:: OnPausePlayImage %#2x %s", pucSplit, m_Status));

		// Pauses only from STATUS_PLAY_IMAGE. Unlike the other image handlers, it is not
		// synchronized.
		if (STATUS.STATUS_PLAY_IMAGE == m_Status)
			m_Status = STATUS.STATUS_PAUSE_IMAGE;

		return UnsignedByte.unsignedByteToInt(pucSplit);
	}

	/* Override this function if needed */
	public synchronized int OnChangeValue(byte[] sName, byte[] sValue) {
		// sName is the whole 64-byte payload, so only its first 32 bytes are logged as the name.
		// The default returns 1 for the acknowledgement.
		Log.d(TAG,String.format("CmdClient:: OnChangeValue %s %s",
				PrintHex(sName, 32), PrintHex(sValue, 32)));

		return 1;
	}

	public int OnDeviceNotice(byte[] pucMSG_CODE) {
		Log.d(TAG,String.format("CmdClient:: OnDeviceNotice %#2x", pucMSG_CODE[0]));
		
		// Other notice codes fall through and are still acknowledged with 1.
		int waitCount = 0;
		
		switch (pucMSG_CODE[0]) {
		case (byte) 0xB6: // MSG_CODE_PREBUF_DONE_NOTICE
			// Polls every 100 ms until the waiter has set m_bPrebufWaiting, so the signal is not
			// sent before anyone waits. The waiter sets that flag while holding the lock and
			// releases the lock only inside await, so once this side holds the lock the waiter is
			// already waiting or has timed out.
			while (!m_bPrebufWaiting) {
				try {
					Log.w(TAG,"CmdClient:: Get OnDeviceNotice so soon...Have to wait until going to WaitPreBufDone()");
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				waitCount++;
				// After 300 polls, about 30 seconds, it stops waiting and signals anyway.
				if (waitCount > 300 ) {
					Log.e(TAG,"CmdClient:: Get OnDeviceNotice for 30 seconds. Give up...it will hang here.");
					break;
				}
			}

			m_PrebufCotex.lock();
			try {
				Log.v(TAG,"CmdClient:: Signal the WaitPreBufDone() to exit");
				m_PrebufCond.signalAll();
			} finally {
				m_PrebufCotex.unlock();
			}

			break;
		}
		
		return 1;
	}

	public synchronized int OnStopVideo(byte ucVTYPE, byte[] szURL,
			byte[] STOP_INFO) {
		Log.d(TAG,
				String.format("CmdClient:: OnStopVideo %#2x %s %#2x %#2x %#2x %#2x",
						ucVTYPE, new String(szURL).trim(), STOP_INFO[0],
						STOP_INFO[1], STOP_INFO[2], STOP_INFO[3]));

		// Under the lock: drops a playing or paused video to STATUS_STOP and wakes any prebuffer
		// waiter, so it ends before its 30-second timeout.
		m_PrebufCotex.lock();
		try {
			if (STATUS.STATUS_PLAY_VIDEO == m_Status || STATUS.STATUS_PAUSE_VIDEO == m_Status) {
				Log.v(TAG,"CmdClient:: OnStopVide Change status to STATUS_STOP");
				m_Status = STATUS.STATUS_STOP;
			}
			m_PrebufCond.signalAll();
		} finally {
			m_PrebufCotex.unlock();
		}
		
		return 1;
	}

	public synchronized int OnRefreshScreen(byte[] Reserved) {
		Log.v(TAG,"CmdClient:: OnRefreshScreen");

		// Queues 14 zero bytes from offset 0, so the refresh ack is 8 + 1 + 1 + 14 = 24 bytes.
		m_strAckData.clear();

		byte[] bAry = new byte[14];
		m_strAckData.put(bAry, 0, 14);

		m_strAckData.limit(14);

		return 1;
	}

	public int OnRelayCommand(byte[] pCmdData) {
		Log.v(TAG,"CmdClient:: OnRelayCommand");

		// -1 lies outside 0 to 255, so HandleRetVal sends no acknowledgement.
		return -1;
	}

	public int OnKeyboardCommand(byte[] pCmdData) {
		Log.v(TAG,"CmdClient:: OnKeyboardCommand");

		return -1;
	}

	public int OnMouseCommand(byte[] pCmdData) {
		Log.v(TAG,"CmdClient:: OnMouseCommand");

		return -1;
	}

	/**
	 * Receives x and y already widened to unsigned values by OnTouchEventImpl. The default only
	 * logs.
	 */
	public void OnTouchEvent(byte id, int x, int y, byte state) {
		Log.d(TAG,
				String.format("CmdClient:: OnTouchEvent id:%d x:%d y:%d state:0x%02X",
						id, x, y, state));

	}
	
	public int OnStringInput(byte[] pCmdData) {
		Log.v(TAG,"CmdClient:: OnStringInput");

		return -1;
	}

	/**
	 * The default writes nothing into strReplyMessage, so OnForwardMessageImpl replies with the
	 * buffer's initial 16 zero bytes.
	 */
	public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) {
		Log.d(TAG,
				String.format("CmdClient:: OnForwardMessage id:%d size:%d reply:%d",
						nRecipientID, nSize, strReplyMessage.limit()));
	}
	
	public void OnAckError(byte ucCmd, int nRetVal, Exception excep) {
		Log.d(TAG,String.format("CmdClient:: OnAckError %#2X %d %s", ucCmd, nRetVal, excep));
	}

	protected void HandleRetVal(byte ucCmd, int nRetVal) {
		// Only results from 0 to 255 produce an ack; -1 and larger values send nothing.
		if (nRetVal >= 0 && nRetVal <= 0xFF) {
			ByteBuffer strAckData = ByteBuffer.allocate(10 + m_strAckData.limit());

			// The ack id is the event id plus one; REFRESH_SCREEN_EVT 112 is answered as 113,
			// REFRESH_SCREEN_ACK.
			m_EventAck.ID = (byte)(ucCmd + 1);
			m_EventAck.RET = (byte)nRetVal;

			strAckData.put(m_EventAck.sPrefix, 0, 8);
			strAckData.put(m_EventAck.ID);
			strAckData.put(m_EventAck.RET);

			// Appends from array offset 0 up to the limit, so handlers must place the extra
			// payload at the start of the array.
			strAckData.put(m_strAckData.array(), 0, m_strAckData.limit());

			Log.d(TAG,
					String.format("CmdClient:: ==> HandleRetVal ack event %#2x %d %d",
							m_EventAck.ID, m_EventAck.RET,
							strAckData.limit()));

			// Cleared before the write, so a failed write also drops the extra payload.
			m_strAckData.limit(0);

			strAckData.rewind();

			try {
				WriteSocket(m_Socket, strAckData);
			} catch (WPSException wpse) {
				// A write failure goes to OnAckError instead of propagating, so the event loop
				// keeps running.
				OnAckError(m_EventAck.ID, nRetVal, wpse);
			}
		}
	}

	protected int OnCustCommand() throws WPSException {
		ByteBuffer sROLL = ByteBuffer.allocate(4);

		int nLen = 0;
		// Retries up to 50 times, sleeping 30 ms between tries (about 1.5 seconds), while a read
		// does not return 4 bytes. Any exception, including an interrupt during the sleep, becomes
		// -6526000.
		for( int i = 0; i< 50;i++ ) {
			try{
			nLen = ReadSocket(m_Socket, sROLL);
				if (4 != nLen){
					Log.d(TAG,String.format("CmdClient:: OnCustCommand recv few bytes %d", nLen));
					TimeUnit.MILLISECONDS.sleep(30);
				}
				else{
					break;
				}

    		} catch (Exception e) {
    			throw new WPSException(-6526000, null, null, e);
    		}
		}
		if (4 != nLen) {
			Log.d(TAG,String.format("CmdClient:: OnCustCommand not enough ROLL 4 bytes %d", nLen));
		}
		else {
			// Only the exact text "ROLL" refreshes the alive timer. Anything else is logged and
			// the byte count is returned.
			if (new String(sROLL.array()).equals("ROLL")) {
				if (m_bLogAliveMsg)
					Log.v(TAG,String.format("CmdClient:: <== Got ROLL"));

				OnDeviceAlive();
			}
			else {
				Log.v(TAG,String.format("CmdClient:: OnCustCommand not ROLL"));
			}
		}

		return nLen;
	}

	protected void OnConnectClose() {
		// Runs the base close handling first, then logs.
		super.OnConnectClose();

		Log.w(TAG,"CmdClient:: Command socket disconnected!");
	}

	protected void OnConnectCloseThread(ThreadGroup group, String name)
	{
		// Runs OnConnectClose on its own thread; AliveThread starts it on timeout so the closing
		// work does not run on the alive thread.
		m_pConnectCloseThread = new Thread(group, name) {
			public void run() {
				OnConnectClose();
			}
		};
		m_pConnectCloseThread.start();
	}

	protected void OnDeviceAlive() {
		// The refreshed time is what AliveThread compares against m_nRnRTimeout.
		m_nAliveTimer = System.currentTimeMillis();

		if (m_bLogAliveMsg)
			Log.d(TAG,String.format("CmdClient:: OnDeviceAlive %d",
					m_nAliveTimer));
	}

	protected int OnStopVideoImpl(byte[] pData) {
		Log.v(TAG,"CmdClient:: OnStopVideoImpl");

		ByteBuffer buf = ByteBuffer.wrap(pData);

		byte ucVTYPE = buf.get();

		// Skips the two length bytes; the URL is taken as the fixed 256-byte field that
		// RecvStopVideoData read.
		buf.getShort(); // ignore URL_LEN;

		short URL_LEN = 256;
		byte[] strURL = new byte[URL_LEN];
		buf.get(strURL, 0, URL_LEN);

		byte[] STOP_INFO = new byte[4];
		buf.get(STOP_INFO, 0, 4);

		// OnStopVideo wakes the prebuffer waiter before ResetThreadPtr, so the reset does not have
		// to wait out the 30-second await.
		int nRet = OnStopVideo(ucVTYPE, strURL, STOP_INFO);
		// Waits for the prebuffer thread only here, holding neither the monitor nor the lock it
		// needs to end.
		ResetThreadPtr(m_PreBufThreadPtr);
		return nRet;
	}

	protected int OnChangeValueImpl(byte[] pData) {
		Log.v(TAG,"CmdClient:: OnChangeValueImpl");

		ByteBuffer buf = ByteBuffer.allocate(32);

		// Copies payload bytes 32 to 63 as the value and passes the whole payload as the name;
		// pData must hold at least 64 bytes.
		buf.put(pData, 32, 32);

		return OnChangeValue(pData, buf.array());
	}

	protected int OnForwardMessageImpl(byte[] pData)
	{
		Log.v(TAG,"CmdClient:: OnForwardMessageImpl");

		ByteBuffer buf = ByteBuffer.wrap(pData);
		int nRecipientID = buf.getInt();
		int nSize = buf.getInt();
		// Handlers write into this 16-byte buffer and set its limit. It is passed by reference and
		// cannot be replaced, so a reply carries at most 16 bytes.
		ByteBuffer strReplyMessage = ByteBuffer.allocate(16);

		Log.d(TAG,
				String.format("CmdClient:: OnForwardMessageImpl id:%d size:%d", nRecipientID, nSize));

		// Repeats the bound checked by RecvForwardMessageData, so the copy below stays inside
		// pData.
		if (nSize < 0 || nSize > pData.length - 32) {
			Log.w(TAG, "CmdClient:: OnForwardMessageImpl invalid size " + nSize);
			return -1;
		}

		byte[] msg = new byte[nSize];
		System.arraycopy(pData, 32, msg, 0, nSize);
		OnForwardMessage(nRecipientID, nSize, msg, strReplyMessage);

		// SIZE, TOKEN[12], then the reply's bytes up to its limit
		ByteBuffer strHeader = ByteBuffer.allocate(16 + strReplyMessage.limit());
		// The size is the limit the handler left, read after OnForwardMessage returns. A 5-byte
		// reply gives a 21-byte ack body carrying size 5.
		nSize = strReplyMessage.limit();
		strHeader.putInt(nSize);

		strHeader.position(16);
		// Rewinds so the put copies from offset 0 up to that limit.
		strReplyMessage.rewind();

		strHeader.put(strReplyMessage);

		AckCommand(FORWARD_ANS, "OnForwardMessage", strHeader.array());

		// FORWARD_ANS has already gone out through AckCommand; -1 keeps HandleRetVal from sending
		// a second ack.
		return -1; // send command reply here
	}

	protected int OnTouchEventImpl(byte[] pData) {
		Log.v(TAG,"CmdClient:: OnTouchEventImpl");
		
		ByteBuffer buf = ByteBuffer.wrap(pData);
		byte id = buf.get();
		// Masking with 0xffff makes the coordinates unsigned, so 0xFFFF gives 65535 rather than
		// -1.
		int x = (buf.getShort() & 0xffff);
		int y = (buf.getShort() & 0xffff);
		byte state = buf.get();

		OnTouchEvent(id, x, y, state);

		// No acknowledgement is sent for touch events.
		return -1;
	}

	// Sends keep-alive ROCK messages and disconnects when no ROLL arrives within the timeout.
	protected void AliveThread(ThreadGroup group, String name) {
		// The loop sleeps in 30 ms steps, up to 30 steps (about 0.9 seconds), while checking
		// m_bKeepThread. It then disconnects if no ROLL has come for m_nRnRTimeout seconds, or
		// sends "wppaliveROCK" once at least 3 seconds have passed since the last send time.
		new Thread(group, name) {
			public void run() {
				Log.v(TAG,"CmdClient:: AliveThread begin");

				String szRockCMD = "wppaliveROCK";
				ByteBuffer szRock = ByteBuffer.wrap(szRockCMD.getBytes());
				long nRockTimer = 0;

				boolean bFinish = false;
				
				Selector selector = null;
				try {
					selector = Selector.open();	
					// Registering needs a non-blocking channel. Any failure clears m_bKeepThread,
					// so the loop below does not run.
					m_Socket.register(selector, SelectionKey.OP_WRITE);
				} catch (Exception e) {
					Log.e(TAG, "CmdClient:: ", e);
					m_bKeepThread = false;
				}
				
				while (m_bKeepThread) {
					for (int i = 0; i < 30; i++) {
						try {
							TimeUnit.MILLISECONDS.sleep(30);
						} catch (InterruptedException e) {
							Log.e(TAG, "CmdClient:: ", e);
						}

						if (!m_bKeepThread)
							break;
					}
					
					// With the default 20 the limit is 20000 ms since the last ROLL, or since
					// login.
					if (System.currentTimeMillis() - m_nAliveTimer > m_nRnRTimeout * 1000) {
						Log.w(TAG, "CmdClient:: AliveThread Got NO UDP(Rock&Roll) identifier for " + m_nRnRTimeout * 1000 + "ms. Give up and disconnect.");
						
						// Clears the flag, hands any earlier close thread to ResetThreadPtr, then
						// starts a new close thread with no thread group.
						m_bKeepThread = false;
		    			ResetThreadPtr(m_pConnectCloseThread);
		    			OnConnectCloseThread(null, "OnConnectCloseThread");
		    			
		    			break;
					}

					// nRockTimer starts at 0, so the first pass sends a ROCK at once.
					if (System.currentTimeMillis() - nRockTimer >= 3000) {
						try {
							// Waits at most 30 ms for writability. If the socket is not writable
							// by then nothing is sent, yet nRockTimer is still updated below, so
							// the next try comes 3 seconds later.
							selector.select(30);
						} catch (IOException e1) {
							Log.w(TAG, "CmdClient:: ", e1);
							
							break;
						}
						
						for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
							SelectionKey selKey = it.next();
							it.remove();
						
							try {
								if (selKey.isValid() && selKey.isWritable()) {
									SocketChannel sChannel = (SocketChannel)selKey.channel();
									
									// Rewinds so the whole 12-byte message is written on each
									// send.
									szRock.rewind();
									sChannel.write(szRock);
								}
							} catch (IOException ioe) {
								// A write failure cancels the key and ends the thread without
								// starting the close thread; only the timeout path does that.
								selKey.cancel();
							
								Log.w(TAG, ioe);
								bFinish = true;
								break;
							}
						}
						
						if (bFinish) {
							break;
						}
						
						nRockTimer = System.currentTimeMillis();
						
						if (m_bLogAliveMsg)
							Log.d(TAG, String.format("CmdClient:: ==> Send ROCK %d", nRockTimer));
					}
				}

				try {
					// Closed whether the loop ended by break or because m_bKeepThread was cleared.
					if (selector != null)
						selector.close();
				} catch (IOException e) {
				}

				Log.v(TAG,"CmdClient:: AliveThread end");
			}
		}.start();
	}

	// Waits in a thread for the prebuffer-done signal, then restores the mute state if asked.
	protected void WaitPreBufDone(ThreadGroup group, String name, int nCount, boolean bMuteControl) {
		// The new thread holds m_PrebufCotex from start to finish except while in await, which
		// releases it so OnDeviceNotice or OnStopVideo can signal. m_bFuncPending is set for the
		// duration of the wait.
		m_PreBufThreadPtr = new Thread(group, name) {
			public void run() {
				m_PrebufCotex.lock();
				try {
					int i = nCount;
					m_bFuncPending = true;
					// InitPreBufThread polls this flag; it is set while the lock is held, so the
					// waiter is running before that poll ends.
					m_bThreadInited = true;

					if (IsPreBufDoneNotice()) {
					}

					m_bPrebufWaiting = true;
					Log.v(TAG,"CmdClient:: Enter Prebuf Waiting State...");

					try {
						// await returns false after 30 seconds with no signal; either way the
						// flags are cleared and the thread goes on.
						if (m_PrebufCond.await(30000,
								TimeUnit.MILLISECONDS)) {
							Log.v(TAG,"CmdClient:: Get Prebuf Done notification (signal)");
						} else {
							Log.e(TAG,
									String.format("CmdClient:: Get NO Prebuf Done notification (signal) for 30 seconds"));
						}
					} catch (InterruptedException e) {
						Log.e(TAG,"CmdClient:: ", e);
					}
					m_bPrebufWaiting = false;
					Log.v(TAG,"CmdClient:: Exit Prebuf Waiting State...");

					m_bFuncPending = false;
				} finally {
					m_PrebufCotex.unlock();
				}

				// Outside the lock: MuteUnmuteVolume takes this object's monitor, which OnStopVideo
				// holds while it takes the lock.
				if (bMuteControl) {
					// Clearing the flag first means MuteUnmuteVolume's flip leaves m_bMute true.
					// While video is still streaming, the device also receives one more toggle.
					m_bMute = false;

					try {
						MuteUnmuteVolume();
					} catch (WPSException e) {
						Log.e(TAG,"CmdClient:: ", e);
					}
				}
			}
		};
		m_PreBufThreadPtr.start();
	}

	protected void InitPreBufThread(int nCount, boolean bMuteControl) throws WPSException
	{
		// The previous waiter goes to ResetThreadPtr before the new one starts.
		ResetThreadPtr(m_PreBufThreadPtr);

		m_bThreadInited = false;
		WaitPreBufDone(null, "WaitPreBufDone", nCount, bMuteControl);

		// in case thread doesn't have time to work, we let it wake up
		for ( int i = 0; i < 400 && !m_bThreadInited; ++i )
		{
			try {
				TimeUnit.MILLISECONDS.sleep( 15 );
			}
			catch ( Exception e) {
				throw new WPSException( -6526000, null, null, e );
			}
		}
	}

	public void SetStatus(STATUS Status) {
		// Overrides the tracked state without contacting the device.
		m_Status = Status;
	}

	// timeout in seconds
	public void SetRnRTimeout(int nTimeout) {
		// Read on each pass of AliveThread, so a change takes effect on the next check.
		m_nRnRTimeout = nTimeout;
	}

	public boolean IsStartPlayAckImage() {
		// Version gates compare against m_usProtocolVersion, which is 0 before
		// ConnectToDeviceThruIP, so they are all false until then.
		return (m_usProtocolVersion >= 0x0111);
	}

	public boolean IsPlayAudio() {
		return (m_usProtocolVersion >= 0x0112);
	}

	public boolean IsPlayAudioDualMode() {
		return (m_usProtocolVersion >= 0x0113); // 275
	}

	public boolean IsPreBufDoneNotice() {
		// Versions 0x0115 and 0x0116 have the notice whatever the flags. From 0x0117 it depends on
		// bit 0x01, so 0x0118 with flags 0x02 gives false.
		return (m_usProtocolVersion >= 0x0115 && m_usProtocolVersion < 0x0117)
				|| (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x01) > 0);
	}

	public boolean IsGetVideoPos() {
		return (m_usProtocolVersion >= 0x0115 && m_usProtocolVersion < 0x0117)
				|| (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x02) > 0);
	}

	public boolean IsGetVideoDuration() {
		return (m_usProtocolVersion >= 0x0116 && m_usProtocolVersion < 0x0117)
				|| (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x04) > 0);
	}

	public boolean IsFrameBufferChangeable() {
		// The bit tests below need protocol 0x0117 or later and depend on GetDeviceCap having
		// filled the flags.
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x08) > 0);
	}

	public boolean IsRemoteDesktop() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x10) > 0);
	}

    public boolean IsAudioProjection() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x20) > 0);
	}

	public boolean IsH264Decoder() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x40) > 0);
	}

	public boolean IsExtendIbBuf() {
		// The byte is signed, but masking with 0x80 leaves 0 or 128, so the test still works for
		// the top bit.
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag & 0x80) > 0);
	}

	public boolean IsIgnoreSetFbReply() {
		return (m_usProtocolVersion >= 0x0119); // 281
	}

	public boolean IsHardwareScaler() {
		// From 0x0119 a changeable frame buffer counts only when bit 0x02 of the second flag byte
		// is clear. Before that version, a changeable frame buffer alone is enough.
		return (m_usProtocolVersion >= 0x0119 ? IsFrameBufferChangeable()
				&& (m_ucFuncBitFlag2 & 0x02) <= 0
				: IsFrameBufferChangeable());
	}

	public boolean IsIbHandshake() {
		return (m_usProtocolVersion >= 0x011A); // 282
	}

	public boolean IsSetPreBufTime() {
		return (m_usProtocolVersion >= 0x011B); // 283
	}

	public boolean IsGetKey() {
		return (m_usProtocolVersion >= 0x011C); // 284
	}

	public boolean IsChangePreBufTime() {
		return (m_usProtocolVersion >= 0x011E); // 286
	}

	public boolean IsForwardMessage() {
		return (m_usProtocolVersion >= 0x011F); // 287
	}

	public boolean IsLoginEx() {
		return (m_usProtocolVersion >= 0x0123); // 291
	}

	public boolean IsH264Preferred() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag2 & 0x10) > 0);
	}

	public boolean IsPausePlayOk() {
		return (m_usProtocolVersion >= 0x0124); // 292
	}

	public boolean IsRePlaySplitOk()
	{
		return ( m_usProtocolVersion >= 0x0125 ); // 293
	}

	public boolean IsFullscreenJPEG() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag2 & 0x20) > 0);
	}

	public boolean IsDisableCursor() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag2 & 0x40) > 0);
	}

	public boolean IsRotation() {
		return (m_usProtocolVersion >= 0x0117 && (m_ucFuncBitFlag2 & 0x80) > 0);
	}

	public boolean IsReuseIbConn() {
		return (m_usProtocolVersion >= 0x0126); // 294
	}

	public boolean IsTouchPointInput() {
		return (m_usProtocolVersion >= 0x0127); // 295
	}

	public boolean IsSendInputEvent() {
		// Gates SendTouchEvent, SendMouseEvent, SendInputEvent and SetPenAttribute.
		return (m_usProtocolVersion >= 0x012A); // 298
	}

	public boolean IsGetSenderCount() {
		return (m_usProtocolVersion >= 0x0128); // 296;
	}

	public boolean IsInputInjectionEnabled()
	{
		// Needs both the 0x012A version gate and bit 0x01 of the third flag byte.
		return (IsSendInputEvent() && (m_ucFuncBitFlag3 & 0x1) > 0);
	}
}
