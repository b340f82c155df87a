package com.telverel.wps;

import android.util.Log;

/**
 * Reference to the member function that handles one event command from the device.
 */
class EventCommandPtr {

	interface EventCommand {
		int function(byte[] commandData) throws WPSException;
	}

	/**
	 * True until a listener is set; the command is then only logged and -1 returned.
	 */
	public boolean isUnknowCommand() {
		return m_bUnknowCommand;
	}

	public void setOnEventListener(EventCommand function) {
		onEventCommandListener = function;
		m_bUnknowCommand = false;
	}

	private EventCommand onEventCommandListener;
	/**
	 * Starts true. setOnEventListener clears it, and nothing sets it back.
	 */
	private boolean m_bUnknowCommand = true;

	/**
	 * Returns the listener's result, or -1 when none was set.
	 */
	public int performEventCommand(byte[] commandData) throws WPSException {
		int ret = -1;
		if (isUnknowCommand()) {
			Log.w("AWSENDER", "ProtocolBase:: OnUnknowCommand");
		} else {
			ret = onEventCommandListener.function(commandData);
		}
		return ret;
	}
}
