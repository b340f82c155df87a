/*
 * Carries a numeric error code plus up to two text tokens, and builds a readable message from them
 * once, at construction. The constructor stores the code, replaces null tokens with empty strings,
 * sets the cause, then calls setErrorMessage. That method picks a format by code and fills in
 * szToken1 and, for a few codes, szToken2. getMessage returns the stored text, so later changes to
 * the tokens do not alter it. Codes that are not listed fall back to the cause's message, or to
 * "Java Exception".
 */
package com.telverel.wps;

public class WPSException extends Exception 
{

	private static final long serialVersionUID = 1L;
	/**
	 * Built once by setErrorMessage; getMessage returns it unchanged.
	 */
	String szErrorMessage;
	private int nErrorCode;
	/**
	 * Defaults to empty, so a null argument prints as an empty string in %s instead of "null".
	 */
	String szToken1 = "";
	String szToken2 = "";
	
	public WPSException(int nError, String szSrc1, String szSrc2, Throwable tb)
	{
		// The no-argument super leaves the cause unset, which lets initCause below succeed even
		// when tb is null.
		super();
		nErrorCode = nError;
		if(szSrc1 != null)
			szToken1 = szSrc1;
		
		if(szSrc2 != null)
			szToken2 = szSrc2;
		
		initCause(tb);
		// Must follow initCause, since the default branch reads getCause().
		setErrorMessage();
	}
	
	/**
	 * Returns the code as given, even for codes the switch does not list.
	 */
	public int getErrorCode() 
	{ 
		return nErrorCode; 
	}

	private void setErrorMessage() 
	{
		// Each case formats a fixed text chosen by code; cases whose format has no %s ignore the
		// tokens entirely.
		switch(nErrorCode) {
		
		case -6527006:
			// WPSClientExt.Login uses this code for both expiry and license failures; with
			// szToken1 "Invalid license" the message reads "Invalid license key: Invalid
			// license.".
			szErrorMessage = new String(
					String.format("Invalid license key: %s.", szToken1));
			break;
			
		case -6527003:
			szErrorMessage = new String(
					String.format("Out of memory! Failed to allocate %s bytes memory.", szToken1));
			break;
			
		case -6527002:
			szErrorMessage = new String(
					String.format("Function reentry is not allowed: %s", szToken1));
			break;
			
		case -6527001:
			szErrorMessage = new String(
					String.format("Failed to create object: %s", szToken1));
			break;
			
		case -6527004:
			szErrorMessage = new String(
					String.format("Failed to init object: %s", szToken1));
			break;
			
		case -6528305:
			szErrorMessage = new String(
					String.format("No available inbound port could be found for video."));
			break;

		case -6528307:
			szErrorMessage = new String(
					String.format("Device returned fail on stopping video stream."));
			break;
			
		case -6528105:
			szErrorMessage = new String(
					String.format("Device returned fail on getting video duration."));
			break;
			
		case -6528103:
			szErrorMessage = new String(
					String.format("Device returned fail on getting video position."));
			break;
		
		case -6528801:
			szErrorMessage = new String(
					String.format("Can't decode the file."));
			break;
		
		case -6528102:
			szErrorMessage = new String(
					String.format("Device ROLL aliveness message timeout."));
			break;
			
		case -6528303:
			szErrorMessage = new String(
					String.format("Device returned fail on stopping play image."));
			break;
			
		case -6528302:
			szErrorMessage = new String(
					String.format("Unable to start play image due to device is occupied."));
			break;
			
		// Only the user name goes into the message text; the password (szToken2) is left out, as
		// the message is logged and shown.
		case -6528301:
			szErrorMessage = new String(
					String.format("Login rejected. User name = %s", szToken1));
			break;
			
		case -6527005:
			szErrorMessage = new String(
					String.format("Receiver version is too old to support this operation: %s", szToken1));
			break;
	
		case -6528206:
			szErrorMessage = new String(
					String.format("Failed to open jpeg file engine: %s", szToken1));
			break;
			
		case -6528201:
			szErrorMessage = new String(
					String.format("Failed to open screen capture engine: %s", szToken1));
			break;
			
		case -6528202:
			szErrorMessage = new String(
					String.format("Failed to start screen capture engine."));
			break;
			
		case -6528203:
			szErrorMessage = new String(
					String.format("Already tried to send image block several times, but still failed."));
			break;
		
		case -6528205:
			szErrorMessage = new String(
					String.format("Failed to load JPEG encoder library."));
			break;

		case -6528324:
			szErrorMessage = new String(
					String.format("This program does not have JPEG encoder for device JPEG image requirement."));
			break;

		case -6528101:
			// Uses both tokens: with "A" and "5" the text reads "A command failed to receive
			// response packet within 5 seconds.".
			szErrorMessage = new String(
					String.format("%s command failed to receive response packet within %s seconds.", szToken1, szToken2));
			break;
		
		case -6528325:
			szErrorMessage = new String(
					String.format("The receiver does not have JPEG decoder."));
			break;
			
		case -6528318:
			szErrorMessage = new String(
					String.format("Device returned fail on hiding screen."));
			break;
			
		case -6528403:
			szErrorMessage = new String(
					String.format("Internal error - no stop function."));
			break;
			
		case -6528402:
			szErrorMessage = new String(
					String.format("Internal error - no start function."));
			break;
			
		case -6528002:
			szErrorMessage = new String(
					String.format("The connection has been gracefully closed."));
			break;
			
		case -6528004:
			szErrorMessage = new String(
					String.format("It's invliad to specify empty port number vector (vecPort) to OpenConnect()."));
			break;
			
		case -6528005:
			szErrorMessage = new String(
					String.format("Previous network thread is still busy at closing itself, please wait a moment then retry."));
			break;
			
		case -6528104:
			szErrorMessage = new String(
					String.format("Can't init any UDP broadcast socket between this port range: %s", szToken1));
			break;
			
		case -6528006:
			szErrorMessage = new String(
					String.format("It's OK to build connection, but server handshake was fail. This problem is probably caused by anti-virus or firewall software"));
			break;
			
		case -6528001:
			// Both tokens are address and port text supplied by the thrower; if either is null,
			// its slot prints empty.
			szErrorMessage = new String(
					String.format("No TCP connection could be built to IP:%s Port:%s", szToken1, szToken2));
			break;

		case -6528320:
			szErrorMessage = new String(
					String.format("Failed to change Windows display setting for better projection performance: %s.", szToken1));
			break;
			
		case -6528321:
			// szToken1 fills the name slot and szToken2 the value slot.
			szErrorMessage = new String(
					String.format("Device returned fail on changing value -> name:%s, value:%s", szToken1, szToken2));
			break;
			
		case -6528319:
			szErrorMessage = new String(
					String.format("Internal error - BackupAccel() failed."));
			break;
			
		case -6528317:
			// szToken1 fills in what is already logged in, as given by the caller.
			szErrorMessage = new String(
					String.format("There is already a %s logged in.", szToken1));
			break;

		case -6528315:
			szErrorMessage = new String(
					String.format("Internal error - Failed to convert video offset: %s", szToken1));
			break;
			
		case -6528323:
			szErrorMessage = new String(
					String.format("Device is busy. Can't play video at this moment."));
			break;
			
		case -6528322:
			szErrorMessage = new String(
					String.format("Failed to create log file \"%s\"", szToken1));
			break;
			
		case -6528503:
			szErrorMessage = new String(
					String.format("PWSRegister() failed to register file: %s", szToken1));
			break;

		case -6528504:
			
			szErrorMessage = new String(
					String.format("PWSDeregister() failed to unregister file: %s", szToken1));
			break;

		case -6528501:
			
			szErrorMessage = new String(
					String.format("PWSInit() failed at port: %s", szToken1));
			break;

		case -6528326:
			
			szErrorMessage = new String(
					String.format("File does not exist: %s", szToken1));
			break;

		case -6528502:

			szErrorMessage = new String(
					String.format("PWSShutdown() failed."));
			break;
			
		case -6528506:

			szErrorMessage = new String(
					String.format("Video streaming server can not have multiple instances"));
			break;
			
		case -6528505:

			szErrorMessage = new String(
					String.format("Video streaming server is not running."));
			break;
			
		case -6528309:

			szErrorMessage = new String(
					String.format("Device returned fail on setting video volume."));
			break;
			
		case -6528310:

			szErrorMessage = new String(
					String.format("Device returned fail on seeking video stream."));
			break;

		case -6528308:

			szErrorMessage = new String(
					String.format("Device returned fail on pausing video stream."));
			break;
			
		case -6527007:

			// Raised by WPSClientExt.Login when white-list mode rejects the receiver; no token is
			// used.
			szErrorMessage = new String(
					String.format("The receiver is not allowed for login by this sender."));
			break;

		case -6528306:

			szErrorMessage = new String(
					String.format("WPSClient is disconnected."));
			break;
			
		case -6528304:

			szErrorMessage = new String(
					String.format("Device returned fail on playing video stream."));
			break;
			
		case -6528314:

			szErrorMessage = new String(
					String.format("Unsupported video file format."));
			break;
		case -6528313:

			szErrorMessage = new String(
					String.format("Can't open video file: %s", szToken1));
			break;
			
		case -6528316:

			szErrorMessage = new String(
					String.format("The projector is in the conference mode. Only the conference admin can assign someone to project."));
			break;
			
		case -6528703:
			szErrorMessage = new String(
					String.format("DVDPlayer: can not find IFO or VOB files"));
			break;
			
		case -6528702:
			szErrorMessage = new String(
					String.format("DVDPlayer: no next VOB file"));
			break;
			
		case -6528701:
			szErrorMessage = new String(
					String.format("DVDPlayer: invalid audioID or subtitleID"));
			break;
			
		case -6528603:
			szErrorMessage = new String(
					String.format("PWST not enabled."));
			break;
			
		case -6528401:
			
			szErrorMessage = new String(
					String.format("Unable to proceed this operation due to Z2TV component is not installed."));
			break;
			
		case -6528406:
			
			szErrorMessage = new String(
					String.format("Internal error - can't start Z2TV."));
			break;
			
		case -6528604:
			
			szErrorMessage = new String(
					String.format("PWST dll functions loading failure."));
			break;
			
		case -6528601:
			szErrorMessage = new String(
					String.format("PWSTRegister() failed."));
			break;
			
		case -6528602:
			szErrorMessage = new String(
					String.format("PWSTDeregister failed."));
			break;
		
		case -6528405:
			
			szErrorMessage = new String(
					String.format("Your Z2TV version is too old to run this function. Please upgrade it!"));
			break;
			
		// -6526000 shares the fallback with every code not listed above.
		case -6526000:
		default:
			// Takes the cause's message when there is one; a missing cause and a cause with a null
			// message both yield "Java Exception".
			if(getCause() != null)
			{
				if(getCause().getMessage() != null)
					szErrorMessage = new String(getCause().getMessage());
				else
					szErrorMessage = "Java Exception";
			}
			else 
			{
				szErrorMessage = "Java Exception";
			}
			break;
		}
	}

	/**
	 * Overrides Throwable's message, so callers and logs see the code-based text rather than the
	 * null detail left by super().
	 */
	@Override
	public String getMessage() 
	{
		return szErrorMessage;
	}
}
