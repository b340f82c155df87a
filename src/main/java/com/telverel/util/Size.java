package com.telverel.util;

/**
 * A width (cx) and height (cy) in pixels.
 */
public class Size {
	/**
	 * Mutable, and no range is enforced: zero or negative sizes are accepted.
	 */
	public int cx;
	public int cy;

	public Size(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}
}
