/*
 * Forwards each command-channel event that the base CmdClient handles to the owning WPSClient.
 * Most overrides run the base handler first and then notify the owner. The relay, keyboard, mouse
 * and string-input handlers notify the owner first and let the base handler run after. Where a
 * handler returns an int, it is always the base class's result, so the owner's reaction never
 * changes what the channel sees.
 */
package com.telverel.wps;

import java.nio.ByteBuffer;

/**
 * Hands the device's events on the command channel on to the WPSClient that owns it.
 */
public class CmdClientAdaptor extends CmdClient {
	/**
	 * Must be set through SetEventUser before any event arrives. Every handler here calls it
	 * without a null check, so an event on an adaptor with no owner ends in a
	 * NullPointerException.
	 */
	private WPSClient m_EventUser = null;

	public CmdClientAdaptor() throws WPSException {
		super();
	}

	public void SetEventUser(WPSClient user) {
		m_EventUser = user;
	}

	@Override
	public synchronized int OnStartPlayImage(byte pucSplit) {
		int nRet = super.OnStartPlayImage(pucSplit);
		m_EventUser.OnStartPlayImage(pucSplit);
		return nRet;
	}

	@Override
	public synchronized int OnStopPlayImage(byte pucSplit) {
		int nRet = super.OnStopPlayImage(pucSplit);
		m_EventUser.OnStopPlayImage(pucSplit);
		return nRet;
	}

	@Override
	public synchronized int OnChangeValue(byte[] sName, byte[] sValue) {
		int nRet = super.OnChangeValue(sName, sValue);
		m_EventUser.OnChangeValue(sName, sValue);
		return nRet;
	}

	@Override
	public int OnDeviceNotice(byte[] pucMSG_CODE) {
		int nRet = super.OnDeviceNotice(pucMSG_CODE);
		m_EventUser.OnDeviceNotice(pucMSG_CODE);
		return nRet;
	}

	@Override
	public synchronized int OnStopVideo(byte ucVTYPE, byte[] szURL, byte[] STOP_INFO) {
		int nRet = super.OnStopVideo(ucVTYPE, szURL, STOP_INFO);
		// Only the stop information is passed on to the owner; the video type and URL go no
		// further than the base class.
		m_EventUser.OnStopVideo(STOP_INFO);
		return nRet;
	}

	@Override
	public int OnRelayCommand(byte[] pCmdData) {
		m_EventUser.OnRelayCommand(pCmdData);
		return super.OnRelayCommand(pCmdData);
	}

	@Override
	public int OnKeyboardCommand(byte[] pCmdData) {
		m_EventUser.OnKeyboardCommand(pCmdData);
		return super.OnKeyboardCommand(pCmdData);
	}

	@Override
	public int OnMouseCommand(byte[] pCmdData) {
		m_EventUser.OnMouseCommand(pCmdData);
		return super.OnMouseCommand(pCmdData);
	}

	@Override
	public void OnTouchEvent(byte id, int x, int y, byte state) {
		super.OnTouchEvent(id, x, y, state);
		m_EventUser.OnTouchEvent(id, x, y, state);
	}

	@Override
	public int OnStringInput(byte[] pCmdData) {
		m_EventUser.OnStringInput(pCmdData);
		return super.OnStringInput(pCmdData);
	}

	@Override
	public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) {
		super.OnForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
		m_EventUser.OnForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
	}

	@Override
	protected void OnConnectClose() {
		super.OnConnectClose();
		m_EventUser.OnConnectClose();
	}
}
