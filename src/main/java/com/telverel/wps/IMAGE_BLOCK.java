/*
 * Holds one frame block for the image-block callback: pixel buffer, byte count, colour format,
 * target rectangle, delay, refresh and clear flags, and its index among the frame's blocks.
 */
package com.telverel.wps;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class IMAGE_BLOCK {
	FrameBufferBase.COLOR_FORMAT nColorFormat;
	ByteBuffer pFB;
	int lMilliseconds;
	int lBytes;
	Rect rectIB = new Rect(0, 0, 0, 0);
	boolean bRefresh;
	boolean bClear;
	short usIbSerialNum; // serial number, starting at 1
	short usIbTotalNum;  // total block num

	IMAGE_BLOCK() {
		usIbSerialNum = 1;
		usIbTotalNum = 1;
	}

	/**
	 * Copies field by field; pFB and rectIB are shared with the source block, not duplicated.
	 */
	IMAGE_BLOCK(IMAGE_BLOCK block) {
		pFB = block.pFB;
		lMilliseconds = block.lMilliseconds;
		lBytes = block.lBytes;
		rectIB = block.rectIB;
		bRefresh = block.bRefresh;
		bClear = block.bClear;
		usIbSerialNum = block.usIbSerialNum;
		usIbTotalNum = block.usIbTotalNum;
		nColorFormat = block.nColorFormat;
	}
}
