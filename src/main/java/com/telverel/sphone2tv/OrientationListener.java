package com.telverel.sphone2tv;

/**
 * Told by OrientationManager when the phone turns a quarter: which edge is now up.
 * The return value tells whether the listener acted on it.
 */
public interface OrientationListener {
	/**
	 * Called only on a change to this quarter. OrientationManager ignores the returned value.
	 */
	public boolean onTopUp();      // 0 degrees, held upright
	public boolean onLeftUp();     // 90 degrees
	public boolean onBottomUp();   // 180 degrees
	public boolean onRightUp();    // 270 degrees
}
