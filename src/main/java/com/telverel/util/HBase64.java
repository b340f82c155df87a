package com.telverel.util;

/**
 * Base64 decoding for KeyClient.
 */
public class HBase64 {

	/**
	 * The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
	 */
	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
