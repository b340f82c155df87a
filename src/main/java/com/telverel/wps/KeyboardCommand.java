/*
 * Decodes a 16-byte keyboard event from the start of the buffer in native byte order: two 4-byte
 * time fields, 2-byte type and code, and a 4-byte value.
 */
package com.telverel.wps;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyboardCommand {

	public timeval time = new timeval();
	public short type;
	
	public short code;
	public int value;
	public void setData(ByteBuffer data){
		data.order(ByteOrder.nativeOrder());
		data.rewind();
		time.tv_sec  = data.getInt();
		time.tv_usec = data.getInt();
		type         = data.getShort();
		code         = data.getShort();
		value        = data.getInt();
	}
}
