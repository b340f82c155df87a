/*
 * Stand-in for the licence key server (com.telverel.util.KeyClient's peer), on loopback only. It
 * always refuses, as a licence server's stand-in must: it accepts a connection, reads the request
 * and closes the connection with a reset, so the client's read fails and its pending wait ends as
 * a failure. It answers nothing and licenses nothing. It counts the connections for tests.
 * Tests start it in their own JVM: new KeyServerStub().start() ... getPort() ... stop().
 */
package com.telverel.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class KeyServerStub {
	private ServerSocket server;
	private int connections = 0;

	public synchronized KeyServerStub start() throws IOException {
		server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "KeyServerStub");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try { server.close(); } catch (IOException e) { }
	}

	public int getPort() { return server.getLocalPort(); }

	public synchronized int connections() { return connections; }

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				synchronized (this) { connections++; }
				s.setSoLinger(true, 0);                    // closing resets the connection
				s.setSoTimeout(5000);
				s.getInputStream().read(new byte[256]);   // the request ("conn|...")
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}
}
