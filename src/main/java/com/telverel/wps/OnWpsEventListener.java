package com.telverel.wps;

/**
 * Callbacks for frame completion and for errors.
 */
public interface OnWpsEventListener {
	/**
	 * a frame has been sent.
	 * @param nFrameIndex:the index of frame .
	 */
	public void OnFinishSendOneFrame(int nFrameIndex, int nResult);

	/**
	 * error occurred
	 * @param errorCode
	 */
	public void OnError(int errorCode);
}
