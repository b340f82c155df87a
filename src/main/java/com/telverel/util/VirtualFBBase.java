/*
 * Declares the setters a frame source takes: source object, width, height and pixel format.
 */
package com.telverel.util;

interface VirtualFBBase {

	public void SetResource(Object source);
	public void SetWidth(int width);
	public void SetHeight(int height);
	public void SetFormat(int format);
	
}
