package com.telverel.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receiver discovery and dirty-rectangle scan, written in Java (no native library).
 */
public class WpsJni {

	/** Size of one DevAnnounce record, as DevAnnounceType parses it. */
	public static final int DEV_ANNOUNCE_SIZE = 128;
	/** Discovery probe: the 8 bytes "wppdisc\0". */
	public static final byte[] DISCOVER_PROBE = { 'w', 'p', 'p', 'd', 'i', 's', 'c', 0 };
	/** System property naming the probe's target address; the default is the broadcast address. */
	public static final String DISCOVER_ADDRESS_PROPERTY = "wps.discover.address";

	/**
	 * Discovery probe, as sent and answered:
	 *   request  (UDP, sender -> receiver): the 8 bytes "wppdisc\0", sent once to every port in
	 *            [portBegin, portEnd) (portEnd exclusive, as CmdClient's error text "[begin, end-1]"
	 *            says; a single port when portEnd <= portBegin) at the address in the system property
	 *            "wps.discover.address" (default "255.255.255.255", sent with SO_BROADCAST).
	 *   answer   (UDP, receiver -> the probe's source address and port): one datagram holding one
	 *            128-byte DevAnnounce record in DevAnnounceType's layout (ID "AWPP", IPv4 address,
	 *            then the big-endian ports, SSID, Model, ...). Datagrams shorter than 128 bytes or not
	 *            starting with "AWPP" are ignored; longer ones are cut to 128 bytes. A record whose
	 *            address is 0.0.0.0 gets the datagram's source address.
	 * ip is the local interface address to send from (CmdClient.ipToInt of a NIC address, 0 = any);
	 * it is not the target. Answers are collected for timeout seconds (CmdClient divides its 5 s among
	 * the NICs). The records are written back to back into out (at most out.length / 128, duplicates
	 * dropped); the rest of out is zeroed, so the list ends at the first record whose ID is not "AWPP".
	 * Returns 0, or -1 when the socket cannot be opened or bound or no probe could be sent.
	 */
	public static int deviceDiscover(int ip, byte[] out, short portBegin, short portEnd, int timeout) {
		// Zeroed first, so the unused slots end the list even when the call fails.
		Arrays.fill(out, (byte) 0);
		// Ports are taken unsigned: a short of -1 is port 65535.
		int begin = portBegin & 0xFFFF, end = portEnd & 0xFFFF;
		// When end <= begin, the probe goes to begin alone.
		if (end <= begin)
			end = begin + 1;
		byte[] local = { (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip };
		int nMax = out.length / DEV_ANNOUNCE_SIZE, nFound = 0;
		// Created unbound, so the broadcast option is set before bind.
		try (DatagramSocket sock = new DatagramSocket(null)) {
			sock.setBroadcast(true);
			// Port 0 lets the system pick the source port, which is where answers come back.
			sock.bind(new InetSocketAddress(InetAddress.getByAddress(local), 0));
			InetAddress target = InetAddress.getByName(System.getProperty(DISCOVER_ADDRESS_PROPERTY, "255.255.255.255"));
			Log.d("AWSENDER", "WpsJni:: deviceDiscover from " + sock.getLocalAddress().getHostAddress() + " to "
					+ target.getHostAddress() + " ports [" + begin + ", " + (end - 1) + "] timeout " + timeout + " s");
			int nSent = 0;
			for (int port = begin; port < end; port++) {
				try {
					sock.send(new DatagramPacket(DISCOVER_PROBE, DISCOVER_PROBE.length, target, port));
					nSent++;
				} catch (java.io.IOException e) {
					Log.w("AWSENDER", "WpsJni:: deviceDiscover cannot send to port " + port + ": " + e.getMessage());
				}
			}
			// As long as any port was sent to, failures on the others are only logged.
			if (nSent == 0)
				return -1;

			// A timeout below 1 is raised to 1 s.
			long deadline = System.currentTimeMillis() + Math.max(timeout, 1) * 1000L;
			byte[] buf = new byte[2048];
			long left;
			while (nFound < nMax && (left = deadline - System.currentTimeMillis()) > 0) {
				DatagramPacket pkt = new DatagramPacket(buf, buf.length);
				// The remaining time becomes the socket timeout, so the total wait stays within
				// the deadline. left is always above 0 here, and 0 would mean wait forever.
				sock.setSoTimeout((int) left);
				try {
					sock.receive(pkt);
				} catch (SocketTimeoutException e) {
					// A timeout ends collection early; what was found so far is kept.
					break;
				}
				// Short or foreign datagrams are skipped and the wait goes on.
				if (pkt.getLength() < DEV_ANNOUNCE_SIZE || buf[0] != 'A' || buf[1] != 'W' || buf[2] != 'P' || buf[3] != 'P')
					continue;
				// The address is filled in before the duplicate check, so answers differing only
				// by a zero or a real address compare equal.
				if (buf[4] == 0 && buf[5] == 0 && buf[6] == 0 && buf[7] == 0)
					System.arraycopy(pkt.getAddress().getAddress(), 0, buf, 4, 4);
				boolean bExist = false;
				// A duplicate means all 128 bytes are equal, so a receiver that answers the same
				// on several ports is listed once.
				for (int i = 0; i < nFound && !bExist; i++)
					bExist = Arrays.equals(out, i * DEV_ANNOUNCE_SIZE, (i + 1) * DEV_ANNOUNCE_SIZE, buf, 0, DEV_ANNOUNCE_SIZE);
				if (!bExist)
					System.arraycopy(buf, 0, out, DEV_ANNOUNCE_SIZE * nFound++, DEV_ANNOUNCE_SIZE);
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "WpsJni:: deviceDiscover", e);
			return -1;
		}
		Log.d("AWSENDER", "WpsJni:: deviceDiscover found " + nFound);
		return 0;
	}

	/**
	 * Compares the old and new frame (both with a row stride of fbW pixels of bpp bits) over the
	 * region outW x outH and writes the changed areas to rects as little-endian int quads
	 * (left, top, right, bottom; right and bottom inclusive), at most rects.length / 16 of them.
	 * Changed pixels are boxed per band of rectDist rows, split where rectDist or more unchanged
	 * columns lie between; boxes closer than rectDist to an earlier one are merged into it. The
	 * new frame is not copied into old (DLCapCore does that) and new's position is left alone.
	 * Returns the number of rects.
	 */
	public static int scanDirtyRect(byte[] old, ByteBuffer newBuf, int fbW, int outW, int outH, short bpp,
			int rectDist, byte[] rects) {
		// bpp below 8 counts as one byte per pixel; 16 bpp gives 2 and 32 bpp gives 4.
		int nBpp = Math.max(bpp / 8, 1), nMax = rects.length / 16;
		// rectDist below 1 acts as 1.
		int band = Math.max(rectDist, 1), rowLen = outW * nBpp, stride = fbW * nBpp;
		if (nMax == 0 || outW <= 0 || outH <= 0)
			return 0;
		// The duplicate moves its own position, so newBuf's is left untouched.
		ByteBuffer src = newBuf.duplicate();
		byte[] row = new byte[rowLen];
		boolean[] col = new boolean[outW];
		ArrayList<int[]> list = new ArrayList<int[]>();
		for (int y0 = 0; y0 < outH; y0 += band) {
			Arrays.fill(col, false);
			int top = -1, bottom = -1;
			for (int y = y0; y < Math.min(y0 + band, outH); y++) {
				int off = y * stride;
				// A row past either buffer ends this band; later bands stop at the same point.
				if (off + rowLen > old.length || off + rowLen > src.limit())
					break;
				src.position(off);
				src.get(row);
				// Rows that are entirely unchanged are skipped without a per-pixel scan.
				if (Arrays.equals(row, 0, rowLen, old, off, off + rowLen))
					continue;
				for (int x = 0; x < outW; x++) {
					int p = x * nBpp;
					// A column already marked in this band is not checked again.
					for (int b = 0; b < nBpp && !col[x]; b++)
						col[x] = row[p + b] != old[off + p + b];
				}
				if (top < 0)
					top = y;
				bottom = y;
			}
			if (top < 0)
				continue;
			for (int x = 0; x < outW; x++) {
				if (!col[x])
					continue;
				int left = x, right = x;
				// Extends right across gaps shorter than band. With band 8, changes at 10 and 17
				// (6 unchanged between) join; changes at 10 and 19 (8 between) split.
				for (int gap = 0; ++x < outW && gap < band; ) {
					if (col[x]) {
						right = x;
						gap = 0;
					} else
						gap++;
				}
				// Back to right, so the loop's x++ resumes just past this box.
				x = right;
				// top and bottom are the band's first and last changed rows, shared by every box
				// in the band.
				addRect(list, new int[] { left, top, right, bottom }, band, nMax);
			}
		}
		ByteBuffer out = ByteBuffer.wrap(rects).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int[] r : list)
			out.putInt(r[0]).putInt(r[1]).putInt(r[2]).putInt(r[3]);
		return list.size();
	}

	/** Merges r into the first rect within dist of it, else appends it (into the last when full). */
	private static void addRect(ArrayList<int[]> list, int[] r, int dist, int nMax) {
		int[] into = null;
		for (int[] e : list) {
			// Overlap test with dist slack on every side. A box grown by a merge is not merged
			// again with earlier boxes.
			if (r[0] <= e[2] + dist && e[0] <= r[2] + dist && r[1] <= e[3] + dist && e[1] <= r[3] + dist) {
				into = e;
				break;
			}
		}
		if (into == null && list.size() < nMax) {
			list.add(r);
			return;
		}
		// When the list is full, a rect that fits nowhere widens the last box, so no change is
		// lost; it is only boxed more loosely.
		if (into == null)
			into = list.get(list.size() - 1);
		into[0] = Math.min(into[0], r[0]);
		into[1] = Math.min(into[1], r[1]);
		into[2] = Math.max(into[2], r[2]);
		into[3] = Math.max(into[3], r[3]);
	}
}
