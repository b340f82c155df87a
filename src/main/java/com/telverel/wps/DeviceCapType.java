/*
 * Decodes a device capability reply made of a fixed 41-byte header, two counted lists and a
 * 256-byte trailer. setData rewinds the buffer, reads every field in wire order and appends the
 * list entries to the vectors.
 */
package com.telverel.wps;

import android.os.Parcel;
import android.os.Parcelable;

import com.telverel.util.UnsignedByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class DeviceCapType implements Parcelable {

	public short CUR_DISP_W;
	public short CUR_DISP_H;
	public byte CUR_DISP_BPP;
	public byte[] CUR_DISP_BPP_FMT = new byte[3];

	public short INIT_DISP_W;
	public short INIT_DISP_H;
	public byte INIT_DISP_ACTUAL_BPP;

	public byte FUNC_BIT_FLAG;

	public byte CUR_DISP_ACTUAL_BPP;
	public byte CUR_DISP_COLOR_SPACE;
	public byte FUNC_BIT_FLAG2;
	public byte FRAME_BUF_FPS;
	public byte FUNC_BIT_FLAG3;
	public byte[] Reserved = new byte[18];

	public byte MAX_VOL_LEVEL;
	public byte CURRENT_VOL_LEVEL;
	public byte SPEED_SUPPORT_PLUS;
	public byte SPEED_SUPPORT_MINUS;
	public Vector<Byte> IFMT_SUPPORTS = new Vector<Byte>();
	public byte VTRANSPORT;
	public Vector<VFMT> VFMT_SUPPORTS = new Vector<VFMT>();
	public byte[] VIDEO_EXT = new byte[256];

	public DeviceCapType() {

	}

	public void setData(ByteBuffer data) throws Exception {

		((Buffer) data).rewind();

		CUR_DISP_W = data.getShort();
		CUR_DISP_H = data.getShort();
		CUR_DISP_BPP = data.get();
		data.get(CUR_DISP_BPP_FMT, 0, 3);

		INIT_DISP_W = data.getShort();
		INIT_DISP_H = data.getShort();
		INIT_DISP_ACTUAL_BPP = data.get();
		FUNC_BIT_FLAG = data.get();

		CUR_DISP_ACTUAL_BPP = data.get();
		CUR_DISP_COLOR_SPACE = data.get();
		FUNC_BIT_FLAG2 = data.get();
		FRAME_BUF_FPS = data.get();
		FUNC_BIT_FLAG3 = data.get();
		data.get(Reserved, 0, 18);

		MAX_VOL_LEVEL = data.get();
		CURRENT_VOL_LEVEL = data.get();
		SPEED_SUPPORT_PLUS = data.get();
		SPEED_SUPPORT_MINUS = data.get();

		// The count byte is read unsigned, so 0xFF means 255 entries, not -1.
		int nIFMTSize = UnsignedByte.unsignedByteToInt(data.get());

		// The vectors are not cleared first, so a second setData call appends to the entries from
		// the first.
		for (int i = 0; i < nIFMTSize; i++) {
			IFMT_SUPPORTS.addElement(new Byte(data.get()));
		}

		VTRANSPORT = data.get();
		int nVFMTSize = UnsignedByte.unsignedByteToInt(data.get());
		// Each video format entry takes 20 bytes: 16 format bytes, two single bytes and 2 reserved
		// bytes.
		for (int i = 0; i < nVFMTSize; i++) {
			VFMT item = new VFMT();
			data.get(item.FORMAT, 0, 16);
			item.FR_FF = data.get();
			item.SEEK = data.get();
			data.get(item.Reserved, 0, 2);
			VFMT_SUPPORTS.addElement(item);
		}

		// Total length is 41 + 1 + n + 1 + 1 + 20m + 256 for n image formats and m video formats.
		// For example, n = 2 and m = 1 give 322 bytes; a shorter buffer throws
		// BufferUnderflowException.
		data.get(VIDEO_EXT, 0, 256);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
