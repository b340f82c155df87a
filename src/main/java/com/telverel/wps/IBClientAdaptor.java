/*
 * Passes the image channel's close, per-frame and error events on to the owning WPSClient once the
 * base IBClient has handled each one. SetEventUser must be called first.
 */
package com.telverel.wps;

/**
 * Hands the image channel's events on to the WPSClient that owns it.
 */
public class IBClientAdaptor extends IBClient {
	private WPSClient m_EventUser = null;

	public IBClientAdaptor() throws WPSException {
		super();
	}

	public void SetEventUser(WPSClient user) {
		m_EventUser = user;
	}

	@Override
	public void OnConnectClose() {
		super.OnConnectClose();
		// The owner learns of a closed connection as a send error.
		m_EventUser.OnSendIBError();
	}

	@Override
	public void OnFinishSendOneFrame(int capTime, int sendTime) {
		super.OnFinishSendOneFrame(capTime, sendTime);
		m_EventUser.OnFinishSendOneFrame(capTime, sendTime);
	}

	@Override
	public void OnError(int errorCode) {
		super.OnError(errorCode);
		m_EventUser.OnCapEngineError(errorCode);
	}
}
