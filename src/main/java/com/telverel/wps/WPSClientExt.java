/*
 * Wraps the AwRdpProvider sender with SDK-expiry, receiver white-list and license checks around
 * login and image playback. Login first rejects an expired SDK and, when white-list mode is on,
 * any receiver whose announced name is not listed. It then logs in through the parent and verifies
 * the license for mCode. Starting image playback without a valid license does not fail; it starts
 * a timer thread that stops playback once mAutoStopTimeoutInMillis has passed. The stop, logout,
 * connection-close and error methods stop that timer before handing on to the parent.
 */
package com.telverel.wps;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.InputUtilJni;
import com.telverel.util.LicenseTypeTool;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class WPSClientExt extends AwRdpProvider
{
	public Context mContext;
	/**
	 * License code passed to LicenseTypeTool; the value 140403 skips verification in Login and in
	 * both StartPlayImage overloads.
	 */
	private int mCode;
	private Thread mAutoStopThread;
	/**
	 * Loop flag read by the timer thread; clearing it ends the wait and also keeps the thread from
	 * stopping playback.
	 */
	private boolean mKeepRunningAutoStop;
	private long mAutoStopTimeoutInMillis;
    /**
     * Static, so it is shared by all instances and overwritten by every license check that
     * actually runs.
     */
    private static boolean mLicensed = true;
    /**
     * Expiry limit tested at each Login; a Login on any later day throws -6527006.
     */
    private static GregorianCalendar mDateSDKExp = new GregorianCalendar(2099,0,1);
    
    // SDK build information.
    final static boolean BUILD_FOR_EXTSDK = true;
    final static String SDK_DATE = "20150812";
    
    // For receiver validation 
    private Vector<String> mvecWhiteListReceiver;
    private boolean mUseWhiteListReceiverOnly ;
	
	// Constructor.
	public WPSClientExt(Context context, int code) throws WPSException
	{ 
		super(context, code);
		mContext = context;
		mCode = code;
		mAutoStopThread = null;
		mKeepRunningAutoStop = false;
		// 5 * 60 * 1000 = 300000 ms, which is about 300 one-second polls in the timer thread.
		mAutoStopTimeoutInMillis = 5*60*1000; // 5 minutes
		mUseWhiteListReceiverOnly = false;
			
		// Create white list receiver
		CreateWhiteList();
		
		if(BUILD_FOR_EXTSDK) {
			Log.i("AWSENDER", "WPSClientExt:: SDK_DATE = " + SDK_DATE);
		}
	}
	
	private void CreateWhiteList() {
		// Create white list receiver
		mvecWhiteListReceiver = new Vector<String>();
		mvecWhiteListReceiver.add(new String("DAPINGMU"));
	}
	
	@Override
	public int Login(
			InetAddress addrDevice,
			String szUserName,
			String szPwd, 
			int os,
			int app,
			int poin,
            boolean bAutoConfig
			) throws WPSException
	{
        if(BUILD_FOR_EXTSDK) {
        GregorianCalendar dateToday = new GregorianCalendar();
        if (dateToday.after(mDateSDKExp)) {
            Log.e("AWSENDER", "WPSClientExt:: SDK is expired..." + "You need to renew the SDK or nothing will run.");
            // Calendar months are zero-based, hence the + 1. This text becomes szToken1, so
            // WPSException shows it after "Invalid license key: ".
            throw new WPSException(
                    -6527006, 
                    String.format("SDK expired on: %d/%d/%d", 
                            mDateSDKExp.get(Calendar.YEAR),
                            mDateSDKExp.get(Calendar.MONTH) + 1,
                            mDateSDKExp.get(Calendar.DATE)),
                            null, null);
            }
        }
		
		// Reads the receiver's announcement, passing 5 as the last argument. Login is refused with
		// -6527007 if the trimmed ASCII custom name is not in the white list; an encoding failure
		// is only logged, and login then continues.
		if(mUseWhiteListReceiverOnly) {
			try 
			{
				DevAnnounceType DevAnnounce = new DevAnnounceType();
				GetDevAnnounceThruIP(addrDevice, DevAnnounce, 5);
				String customName;
				customName = new String(DevAnnounce.Custom_Device_Name, "US-ASCII").trim();
				Log.d("AWSENDER", "WPSClientExt:: Receiver:" + customName);
				if(!mvecWhiteListReceiver.contains(customName))
				{
					throw new WPSException(-6527007, null, null, null);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e("AWSENDER", "WPSClientExt:: " + e);
			}
		}
		
		// The parent login runs before the license check, so its return value is passed back only
		// when the license holds or mCode is 140403.
		int nLoginRet = super.Login(addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
		
		// Short-circuit: with mCode 140403, verifyLicenseType is not called and mLicensed keeps
		// its value; otherwise the result is stored in mLicensed before being tested.
		if( 
			( 140403 != mCode ) &&
			!( mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode) )
		  )
		{
			// Invalid license.
			Log.w("AWSENDER", "WPSClientExt:: Invalid license.");
			throw new WPSException(-6527006, "Invalid license", null, null);
		}
		else
		{
			Log.i("AWSENDER", "WPSClientExt:: Valid license");
		}
	    
	    return nLoginRet;
	}

	/**
	 * Starts a thread that sleeps in 1-second steps until timeoutInMillis has passed or
	 * mKeepRunningAutoStop is cleared. It calls OnStopPlayImage only if the flag is still set and
	 * the status is still STATUS_PLAY_IMAGE; any exception from that call is logged, not rethrown.
	 */
	private void AutoStopThread(final long timeoutInMillis)
	{
		mKeepRunningAutoStop = true;
		mAutoStopThread = 
    		new Thread()
    		{ 
				@Override
				public void run() 
				{  
		    		long startT = System.currentTimeMillis();
		    		// a test every 1 second
		    		while(
		    			(System.currentTimeMillis() - startT < timeoutInMillis) &&
		    			mKeepRunningAutoStop
		    		){

		    			try {

			    			TimeUnit.MILLISECONDS.sleep(1000);
						} catch (InterruptedException e) {
							
							Log.e("AWSENDER", "WPSClientExt:: " + e);
						}
		    		}

		    		if( 
		    			mKeepRunningAutoStop && 
		    			(WPSClient.STATUS.STATUS_PLAY_IMAGE == GetStatus())
		    		  )
		    		{
						// Stop mirroring
						Log.w("AWSENDER", "WPSClientExt:: " + "Auto Stop due to invalid license");
						
						try {
							OnStopPlayImage((byte)0x80);
						}
						// Ignore all exceptions
						catch (Exception e) {
								
								Log.e("AWSENDER", "WPSClientExt:: ", e);
						}
		    		}
	    		}
    		};
    		
    		mAutoStopThread.start();
	}
	
	/**
	 * Clears the flag, then waits up to 3000 ms for the thread. Because the thread checks the flag
	 * after each 1-second sleep, it normally ends within that wait. With no thread started, only
	 * the flag is cleared.
	 */
	private void StopAutoStopThread() 
	{
		try 
		{
			mKeepRunningAutoStop = false;
			if(mAutoStopThread != null) 
			{
				mAutoStopThread.join(3000);
			}
		} 
		catch (InterruptedException e) 
		{
			Log.e("AWSENDER", "WPSClientExt:: JoinAutoStopThread" + e);
		}
	}
	
	@Override
	public int StartPlayImage(byte ucSplit) throws WPSException
	{
		Log.v("AWSENDER", "WPSClientExt:: StartPlayImage");
		
		int nStartPlayImageRet = super.StartPlayImage(ucSplit);
		
		// Hands the inherited m_RotateDegree to the native input helper once the parent has
		// started playback.
		InputUtilJni.setScrInfo(m_RotateDegree);
	    
		// An invalid license does not throw here; playback runs until the auto-stop thread ends it
		// after mAutoStopTimeoutInMillis.
		if( 
			( 140403 != mCode ) &&
			!( mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode) )
		  )
		{
			// Auto stop after the auto stop timeout
			AutoStopThread(mAutoStopTimeoutInMillis);
		}
	    
	    return nStartPlayImageRet;
	}

	@Override
	public int StartPlayImage(View view, int format, float scaleFactor, byte ucSplit) throws WPSException
	{
		
		Log.v("AWSENDER", "WPSClientExt:: StartPlayImage");
		
		int nStartPlayImageRet = super.StartPlayImage(view, format, scaleFactor, ucSplit);
		
		// Set the screen information for input events
	    InputUtilJni.setScrInfo(m_RotateDegree);
	    
	    // Same license check and auto-stop as the single-argument overload.
	    if( 
				( 140403 != mCode ) &&
				!( mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode) )
		  )
		{
			// Auto stop after the auto stop timeout
			AutoStopThread(mAutoStopTimeoutInMillis);
		}

	    return nStartPlayImageRet;
	}

	@Override
	public synchronized int StopPlayImage() throws WPSException
	{
		
		Log.v("AWSENDER", "WPSClientExt:: StopPlayImage");
		
		// Need to stop this thread first
		StopAutoStopThread();
		
		// Ending the timer first keeps it from calling OnStopPlayImage while the parent is already
		// stopping.
		return super.StopPlayImage();
	}

	@Override
	public synchronized void Logout() throws WPSException
	{
		Log.v("AWSENDER", "WPSClientExt:: Logout");
		
		// Need to stop this thread first
		StopAutoStopThread();
		
		super.Logout();
	}
	
	@Override
	public void OnStartPlayImage(byte pucSplit)
	{
		Log.v("AWSENDER", "WPSClientExt:: OnStartPlayImage");
	    
		super.OnStartPlayImage(pucSplit);
	    
	}
	
	@Override
	public void OnStopPlayImage(byte pucSplit)
	{
		Log.v("AWSENDER", "WPSClientExt:: OnStopPlayImage");
	    
		super.OnStopPlayImage(pucSplit);
	    
	}
	
	@Override
	public synchronized void OnConnectClose()
	{
		Log.v("AWSENDER", "WPSClientExt:: OnConnectClose");
		
		// Need to stop this thread first
		StopAutoStopThread();
		
		super.OnConnectClose();
	}
	
	@Override
	public synchronized void OnSendIBError()
	{
		Log.v("AWSENDER", "WPSClientExt:: OnSendIBError");
	    
		// Need to stop this thread first
		StopAutoStopThread();
		
		super.OnSendIBError();
	}
	
	@Override
	public synchronized void OnCapEngineError(int errorCode)
	{
		Log.v("AWSENDER", "WPSClientExt:: OnCapEngineError");
	    
		// Need to stop this thread first
		StopAutoStopThread();
		
		super.OnCapEngineError(errorCode);
	}
}
