/*
 * Plain record of preallocated byte fields with no behavior of its own.
 */
package com.telverel.wps;

class VFMT {
	public byte[] FORMAT = new byte[16];
	public byte FR_FF;
	public byte[] Reserved = new byte[2];
	public byte SEEK;
}
