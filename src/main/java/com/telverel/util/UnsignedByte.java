/*
 * Reads a Java byte as unsigned, giving 0 to 255; for example byte -1 becomes 255 as short or int.
 */
package com.telverel.util;

public class UnsignedByte {
	
	public static short unsignedByteToShort( byte bValue ) {
		short rtn;
		if( (bValue & 0x80) == 0x80 )
			rtn = (short)( 0x80 + (bValue & 0x7F) );
		else
			rtn = bValue;
		return rtn;
	}
	
	public static int unsignedByteToInt( byte bValue ) {
		
		return ( bValue & 0xff );
		
	}
	
}
