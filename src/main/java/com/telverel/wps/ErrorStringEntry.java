/*
 * Immutable pairing of an error code with its message string.
 */
package com.telverel.wps;

class ErrorStringEntry
{
	public final int nErrorCode;
	public final String szErrorString;

	ErrorStringEntry( int nErr, String szStr )
	{
		nErrorCode = nErr;
		szErrorString = szStr;
	}
}
