/*
 * Wraps a native streaming server. Initialize stores the port and runs the native init call on a
 * new thread. Start registers a file under a generated URL path and writes that path into the
 * caller's buffer; Stop deregisters the file and Shutdown stops the server. IsPwsReady and
 * IsStopFinished return true unconditionally, so Initialize returns 0 on its first check.
 */
package com.telverel.wps;

import android.util.Log;

import com.pelberio.pws.PWSJniWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PWSStream {
	protected Thread m_pHttpServerThread = null;

	PWSStream() throws Exception {
		;
	}

	public static boolean IsPwsReady(short usPort) throws WPSException {
		return true;
	}

	protected void HttpServerThread(ThreadGroup threadGroup, String szThreadName) {
		m_pHttpServerThread = new Thread(threadGroup, szThreadName) {
            @Override
            public void run() {
         	   Log.v("AWSENDER", "PWSStream:: HttpServerThread begin");
         	   // The thread lives for as long as the PWSInit call runs.
         	   pws.PWSInit(myPort);
         	   Log.v("AWSENDER", "PWSStream:: HttpServerThread end");
        }};
		m_pHttpServerThread.start();
		return ;
	}
	
	protected PWSJniWrapper pws = new PWSJniWrapper();

	protected int myPort = 0;

	public int Initialize(short usPort) throws WPSException {
		// The short port is read unsigned, so ports above 32767 stay as they are.
		myPort = usPort & 0xFFFF;
		HttpServerThread(null, "HttpServerThread");

		for (int i = 0; i < 10; ++i) {
			if (IsPwsReady(usPort)) {
				return 0;
			}
		}

		throw new WPSException(-6528501,
				String.format("%d", usPort), null, null);
	}

	public int Start(String szVideoFile, ByteBuffer strStreamPath)
			throws WPSException {
		// The URL keeps the file's extension, if it has one.
		int sep = szVideoFile.lastIndexOf(".");
		String ext = sep < 0 ? "" : szVideoFile.substring(sep);
		// The path is "/streaming/" plus the last eight decimal digits of the current time in
		// milliseconds plus the extension; for example, "clip.mp4" at time ...12345678 gives
		// "/streaming/12345678.mp4", and two calls in the same millisecond get the same path.
		String szUrl = "/streaming/" + System.currentTimeMillis()%100000000 + ext;
		byte[] Url = szUrl.getBytes();
		if (!pws.PWSRegister(szVideoFile, Url)) {
			throw new WPSException(-6528503,szVideoFile, null, null);
		} else {
			int size = Url.length;
			// strStreamPath must be array-backed and hold the whole URL; it is zeroed, filled from
			// index 0 and limited to the URL length.
			strStreamPath.clear();
			Arrays.fill(strStreamPath.array(), (byte) 0x0);
			System.arraycopy(Url, 0, strStreamPath.array(), 0, size);
			strStreamPath.limit(size);
		}

		return 0;
	}

	public int Stop(String szVideoFile) throws WPSException {
		if (!pws.PWSDeregister(szVideoFile)) {
			
		}

		return 0;
	}

	public int Shutdown() throws WPSException {
		if (!pws.PWSShutdown())
			throw new WPSException(-6528502, null, null,null);

		return 0;
	}

	public boolean IsStopFinished() {
		return true;
	}
}
