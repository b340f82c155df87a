/*
 * Holds one block-sending callback. performFunction returns -1 while none is set, and otherwise
 * returns the callback's own result, letting its WPSException pass through.
 */
package com.telverel.wps;

/**
 * Reference to the function that sends one captured image block.
 */
public class DLCAP_IB_FUNC {

	public interface Function {
		int function(IMAGE_BLOCK pImageBlock, byte[] strSource) throws WPSException;
	}

	private Function onFunctionListener;

	public void setOnFunctionListener(Function function) {
		onFunctionListener = function;
	}

	public int performFunction(IMAGE_BLOCK pImageBlock, byte[] strSource) throws WPSException {
		if (null == onFunctionListener)
			return -1;
		return onFunctionListener.function(pImageBlock, strSource);
	}
}
