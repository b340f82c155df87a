/*
 * Holds one device announcement record of a fixed 128-byte layout and fills it from raw bytes in
 * three ways. The package-private constructor reads a byte array through DataInputStream. setData
 * rewinds a ByteBuffer and parses it from the start. setDataSeries parses from the buffer's
 * current position, and only when the first four bytes read as AWPP. All three read the fields in
 * the same order; DataInputStream shorts are big-endian, and the ByteBuffer reads use the buffer's
 * own byte order.
 */
package com.telverel.wps;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DevAnnounceType {
	/**
	 * The array sizes fix the record layout: 4+4+4×2+40+32+2+1+6+1+16+4+2+1+7 = 128 bytes.
	 */
	public byte[] ID = new byte[4];
	public InetAddress IP_Address;
	/**
	 * Shorts are signed, so a port above 32767 reads as negative; masking with 0xFFFF gives the
	 * unsigned value.
	 */
	public short Command_Port;
	public short Data_Port;
	public short Video_Port;
	public short Remoting_Port;
	public byte[] Device_SSID_Name = new byte[40];
	public byte[] Model = new byte[32];
	public byte[] Protocol_Version = new byte[2];
	public byte Transport;
	public byte[] MAC = new byte[6];
	public byte Disable_Login_Code;
	public byte[] Custom_Device_Name = new byte[16];
	public byte[] Device_Version = new byte[4];
	public byte[] Model_Filter = new byte[2];
	public byte Model_Config;
	public byte[] Reserved = new byte[7];

	public DevAnnounceType() {
	}

	/**
	 * A buffer shorter than 128 bytes ends in EOFException from DataInputStream; bytes past 128
	 * are ignored.
	 */
	DevAnnounceType(byte[] buf) throws IOException {
		byte[] bAddr = new byte[4];
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);

		for (int c = 0; c < 4; c++)
			ID[c] = dis.readByte();
		for (int c = 0; c < 4; c++)
			bAddr[c] = dis.readByte();
		// getByAddress with four bytes yields an IPv4 address without any name lookup.
		IP_Address = InetAddress.getByAddress(bAddr);
		Command_Port = dis.readShort();
		Data_Port = dis.readShort();
		Video_Port = dis.readShort();
		Remoting_Port = dis.readShort();
		for (int c = 0; c < 40; c++)
			Device_SSID_Name[c] = dis.readByte();
		for (int c = 0; c < 32; c++)
			Model[c] = dis.readByte();
		for (int c = 0; c < 2; c++)
			Protocol_Version[c] = dis.readByte();
		Transport = dis.readByte();
		for (int c = 0; c < 6; c++)
			MAC[c] = dis.readByte();
		Disable_Login_Code = dis.readByte();
		for (int c = 0; c < 16; c++)
			Custom_Device_Name[c] = dis.readByte();
		for (int c = 0; c < 4; c++)
			Device_Version[c] = dis.readByte();
		for (int c = 0; c < 2; c++)
			Model_Filter[c] = dis.readByte();
		Model_Config = dis.readByte();
		for (int c = 0; c < 7; c++)
			Reserved[c] = dis.readByte();

		bais.close();
		dis.close();
	}

	public void setData(ByteBuffer data) throws Exception {
		byte[] bAddr = new byte[4];

		((Buffer) data).rewind();

		for (int c = 0; c < 4; c++)
			ID[c] = data.get();
		for (int c = 0; c < 4; c++)
			bAddr[c] = data.get();
		IP_Address = InetAddress.getByAddress(bAddr);
		Command_Port = data.getShort();
		Data_Port = data.getShort();
		Video_Port = data.getShort();
		Remoting_Port = data.getShort();
		for (int c = 0; c < 40; c++)
			Device_SSID_Name[c] = data.get();
		for (int c = 0; c < 32; c++)
			Model[c] = data.get();
		for (int c = 0; c < 2; c++)
			Protocol_Version[c] = data.get();
		Transport = data.get();
		for (int c = 0; c < 6; c++)
			MAC[c] = data.get();
		Disable_Login_Code = data.get();
		for (int c = 0; c < 16; c++)
			Custom_Device_Name[c] = data.get();
		for (int c = 0; c < 4; c++)
			Device_Version[c] = data.get();
		for (int c = 0; c < 2; c++)
			Model_Filter[c] = data.get();
		Model_Config = data.get();
		for (int c = 0; c < 7; c++)
			Reserved[c] = data.get();
	}

	/**
	 * Reads from the current position without rewinding, so a caller can walk consecutive records.
	 * On a non-matching ID it returns false with four bytes consumed, ID overwritten and the other
	 * fields unchanged. On a match it consumes all 128 bytes and returns true.
	 */
	public boolean setDataSeries(ByteBuffer data) throws Exception {

		byte[] bAddr = new byte[4];
		boolean bReturn = false;

		for (int c = 0; c < 4; c++)
			ID[c] = data.get();

		// Decodes with the platform default charset; the comparison is exact and case-sensitive.
		String ID2 = new String(ID);
		if (ID2.equals("AWPP")) {
			for (int c = 0; c < 4; c++)
				bAddr[c] = data.get();
			IP_Address = InetAddress.getByAddress(bAddr);
			Command_Port = data.getShort();
			Data_Port = data.getShort();
			Video_Port = data.getShort();
			Remoting_Port = data.getShort();
			for (int c = 0; c < 40; c++)
				Device_SSID_Name[c] = data.get();
			for (int c = 0; c < 32; c++)
				Model[c] = data.get();
			for (int c = 0; c < 2; c++)
				Protocol_Version[c] = data.get();
			Transport = data.get();
			for (int c = 0; c < 6; c++)
				MAC[c] = data.get();
			Disable_Login_Code = data.get();
			for (int c = 0; c < 16; c++)
				Custom_Device_Name[c] = data.get();
			for (int c = 0; c < 4; c++)
				Device_Version[c] = data.get();
			for (int c = 0; c < 2; c++)
				Model_Filter[c] = data.get();
			Model_Config = data.get();
			for (int c = 0; c < 7; c++)
				Reserved[c] = data.get();

			bReturn = true;
		}
		return bReturn;
	}
}
