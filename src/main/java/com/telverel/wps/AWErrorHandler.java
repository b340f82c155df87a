/*
 * Keeps the latest error code and up to two message strings. Each RETURN variant stores its
 * arguments through SET_ERR_ALL and hands the code back, so a caller can record and return an
 * error in one statement; GetErrorCode reads it later.
 */
package com.telverel.wps;

public class AWErrorHandler {
	protected int m_nErrorCode;
	protected int m_nErrLine;
	protected String m_strErrorMsg1;
	protected String m_strErrorMsg2;
	protected String m_strLine;
	protected String m_strFileLine;
	protected String m_strErrFile;
	protected String m_strErrorString;

	protected int m_nErrorCodeBk;
	protected int m_nErrLineBk;
	protected String m_strErrorMsg1Bk;
	protected String m_strErrorMsg2Bk;
	protected String m_strLineBk;
	protected String m_strErrFileBk;
	protected String m_strErrorStringBk;

	/**
	 * Overwrites both messages and resets the error line to 0, so an earlier error's messages and
	 * line number do not carry over.
	 */
	public void SET_ERR_ALL( int nErrorCode, String strErrorMsg1, String strErrorMsg2 )
	{
		m_nErrorCode = nErrorCode;
		m_strErrorMsg1 = strErrorMsg1;
		m_strErrorMsg2 = strErrorMsg2;
		m_nErrLine = 0;
	}

	/**
	 * Stores empty messages rather than null.
	 */
	public void SET_ERR( int nErrorCode )
	{
		SET_ERR_ALL(nErrorCode, "", "");
	}

	public void SET_LAST_ERR( int nErrorCode )
	{
		SET_ERR( nErrorCode );
	}

	public int RETURN( int nErrorCode )
	{
		SET_ERR( nErrorCode );
		return nErrorCode;
	}

	public int RETURN1( int nErrorCode, String strErrorMessage )
	{
		SET_ERR_ALL( nErrorCode, strErrorMessage, "" );
		return nErrorCode;
	}

	public int RETURN2( int nErrorCode, String strErrorMsg1, String strErrorMsg2 )
	{
		SET_ERR_ALL( nErrorCode, strErrorMsg1, strErrorMsg2 );
		return nErrorCode;
	}

	/**
	 * Returns the field set by SET_LAST_ERR, not the argument itself.
	 */
	public int RET_LAST_ERR( int nErrorCode )
	{
		SET_LAST_ERR( nErrorCode );
		return m_nErrorCode;
	}
	
	public int GetErrorCode()
	{
		return m_nErrorCode;
	}
}
