/*
 * Holds one receive callback and forwards buffers to it. Until setOnEventListener is called,
 * performRecvData logs a warning and returns -1 without reading the buffer. After that it returns
 * the callback's result and passes on its WPSException.
 */
package com.telverel.wps;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Reference to member function
 */
class RecvDataPtr {

	interface RecvData {
		int function(ByteBuffer ptr) throws WPSException;
	}
	
	public boolean isRecvUnknownData() {
		return m_bRecvUnknownData;
	}
	
	public void setOnEventListener(RecvData function) {
		onRecvDataListener = function;
		m_bRecvUnknownData = false;		
	}

	private RecvData onRecvDataListener;
	private boolean m_bRecvUnknownData = true;
	
	public int performRecvData(ByteBuffer ptr) throws WPSException {
	    int ret = -1;
		if (isRecvUnknownData()) {
			Log.w("AWSENDER", "ProtocolBase:: OnRecvUnknownData");
		} else {
			ret = (onRecvDataListener.function(ptr));
		}
	    return ret;
	}
}
