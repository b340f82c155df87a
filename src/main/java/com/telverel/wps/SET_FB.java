/*
 * Holds a frame-buffer settings record and fills it from a ByteBuffer.
 */
package com.telverel.wps;

import java.nio.ByteBuffer;

public class SET_FB {
	short m_usWidth;
	short m_usHeight;
	byte m_ucActualBpp;
	byte m_ucColorSpace;
	byte RET;
	byte m_ucCodecType;
	short m_usActualWidth;
	short m_usActualHeight;
	byte[] Reserved = new byte[9];
	
	SET_FB() {}
	
	SET_FB(short usWidth, short usHeight, byte ucActualBpp,
    		byte ucColorSpace, byte ucCodecType, short usActualWidth, short usActualHeight)
	{
		m_usWidth = usWidth;
		m_usHeight = usHeight;
		m_ucActualBpp = ucActualBpp;
		m_ucColorSpace = ucColorSpace;
		m_ucCodecType = ucCodecType;
		m_usActualWidth = usActualWidth;
		m_usActualHeight = usActualHeight;
		RET = 0;
	}
	
 public void  setData(ByteBuffer data) throws Exception{
	// Reading starts at position 0 in the buffer's byte order: two shorts, four bytes, two shorts
	// and 9 reserved bytes, 21 bytes in all. A shorter buffer throws BufferUnderflowException
	// partway through, leaving the earlier fields set.
	data.rewind();
	m_usWidth = data.getShort();
	m_usHeight = data.getShort();
	m_ucActualBpp = data.get();
	m_ucColorSpace = data.get();
	RET = data.get();
	m_ucCodecType= data.get();
	m_usActualWidth = data.getShort();
	m_usActualHeight = data.getShort();
	data.get(Reserved, 0, 9);

 }	
}
