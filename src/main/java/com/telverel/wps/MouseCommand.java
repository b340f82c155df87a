/*
 * Decodes a 4-byte mouse report from the start of the buffer: a flag byte, signed x and y deltas,
 * and the wheel.
 */
package com.telverel.wps;

import java.nio.ByteBuffer;

public class MouseCommand {
	
	public byte BitFlag;
	public byte dx;
	public byte dy;
	public byte wheel;
	
	public void setData(ByteBuffer data){
		data.rewind();
		BitFlag=data.get();
		dx=data.get();
		dy=data.get();
		wheel=data.get();
	}
}
