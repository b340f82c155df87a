/*
 * Stand-in for the receiver box on the TV: it speaks the box's side of the protocol that
 * com.telverel.wps (CmdClient, IBClient) and com.telverel.util.WpsJni speak, on loopback only
 * (every socket is bound to 127.0.0.1), and keeps what it received for tests to read.
 * Tests start it in their own JVM: new ReceiverStub().start() ... stop().
 *
 * Command channel, TCP (default port 3268). Every message starts with an 8-byte prefix.
 *   request  "wppcmd\0\0" + command byte + payload whose length is fixed per command (a few carry
 *            a length field: STOP_VIDEO 0xA2, PAUSE_VIDEO 0xA4, SEEK_VIDEO 0xAA, FORWARD 0xC0 and
 *            its ack 0xC1).
 *   reply    "wppcmd\0\0" + (command + 1) + the payload CmdClient's m_RecvDataTable reads:
 *            CONNECT_THRU_IP 0x90 -> the 128-byte DevAnnounce record (below);
 *            LOGIN 0x84 (60 bytes), LOGIN_EX 0x92 (128 bytes): the code sits at offset 52..59
 *              (user name at 0, the box's IPv4 at 48); reply 1 byte, 1 if it is LOGIN_CODE, else 0
 *              (any code is taken while disableLoginCode is 1: the app then sends "5885");
 *            DEVICE_CAP 0x80 -> the capability record (below);
 *            SET_FRAME_BUFFER 0xBA -> 21 bytes echoing the request with RET (byte 6) = 0, ok;
 *            TEST_PORT 0x9E -> type, 1;
 *            PLAY_VIDEO 0xA0 (VTYPE, VTRANSPORT, URL_LEN, URL[256]), PLAY_AUDIO 0xAE (duration,
 *              URL[256] NUL-padded, dual mode, ...) -> 1, and it fetches the URL over HTTP (on a
 *              thread; loopback URLs only), keeping the URL and the bytes; once the server answers
 *              it sends the event DEVICE_NOTICE 0x9A, MSG_CODE 0xB6 (prebuffering done: the sender
 *              takes no other command until then, or 30 s); STOP_VIDEO 0xA2 -> 1, and it drops a
 *              fetch still running;
 *            CHANGE_VALUE 0x96 (name[32], value[32]) -> 1, and it keeps the value under the name
 *              (up to its first NUL); GET_VALUE 0x98 (name[32]) -> the value kept, 32 bytes (zeros
 *              for a name never set); FORWARD 0xC0 -> SIZE (int), TOKEN[12], then the request's
 *              BODY echoed; DEVICE_STATUS 0x82 -> deviceStatus (2 bytes); GET_VIDEO_POS 0xAC,
 *              GET_SENDER_COUNT 0xBC, GET_VIDEO_DUR 0xB8 -> the int videoPos, senderCount,
 *              videoDuration (GET_VIDEO_DUR's followed by 16 bytes); SET_VIDEO_VOL 0xA8 (level;
 *              0xFF mutes or unmutes) -> 1, and the capability record's CUR_VOL is the level set;
 *              SEEK_VIDEO 0xAA -> 1, then DEVICE_NOTICE 0xB6 (prebuffering done at the new time);
 *            any other request -> its reply length, result 1: 1 byte = 1, or for GET_KEY int 1.
 *            Acks (odd ids) and input events (0xF2, 0xF3, 0xF6) the sender sends get no reply.
 *   keep-alive "wppaliveROCK" -> "wppaliveROLL".
 * All integers on the wire are big-endian (Java's ByteBuffer default, as the client reads them),
 * but SEEK_VIDEO's TO_TIME, which the sender puts little-endian. lastPayload(cmd) gives the payload
 * of the last request cmd.
 *
 * DevAnnounce record, 128 bytes: "AWPP", IPv4 127.0.0.1, Command_Port, Data_Port, Video_Port,
 *   Remoting_Port (shorts), Device_SSID_Name[40], Model[32], Protocol_Version[2], Transport,
 *   MAC[6], Disable_Login_Code, Custom_Device_Name[16], Device_Version[4], Model_Filter[2],
 *   Model_Config, Reserved[7]. Video_Port (the port the sender serves its media stream on) is the
 *   field videoPort. Model is all '0' but [8] (media) and [13] (splitter) '1', and [19]
 *   (the Android licence flag) from the field androidLicence.
 * Capability record: CUR_DISP_W, CUR_DISP_H (shorts), CUR_DISP_BPP, CUR_DISP_BPP_FMT[3],
 *   INIT_DISP_W, INIT_DISP_H, INIT_DISP_ACTUAL_BPP, FUNC_BIT_FLAG, CUR_DISP_ACTUAL_BPP,
 *   CUR_DISP_COLOR_SPACE, FUNC_BIT_FLAG2, FRAME_BUF_FPS, FUNC_BIT_FLAG3, Reserved[18], MAX_VOL,
 *   CUR_VOL, SPEED+, SPEED-, image format count + formats (IB_FORMAT ordinals: LZO 2, JPEG 4,
 *   H.264 7), VTRANSPORT, video format count (0), VIDEO_EXT[256]. 1280x720 at 32 bpp.
 *
 * Discovery, UDP (default port 3268 on 127.0.0.1): the probe is the 8 bytes "wppdisc\0" (WpsJni
 *   sends it to every port in [portBegin, portEnd)); the answer, sent to the probe's source, is one
 *   datagram holding the 128-byte DevAnnounce record.
 *
 * Audio, TCP on AUDIO_PORT 1688: raw PCM as the sender's AudioSender streams it (no framing); the
 *   stub counts connections and bytes and keeps the first AUDIO_HEAD bytes of the last connection.
 *
 * Input events to the phone: sendTouch(id, x, y, state) sends TOUCH 0xF3 (id, x, y as big-endian
 *   shorts, state, a reserved 0) on the command channel; sendCommand sends any other event.
 *
 * Image channel, TCP on the announced Data_Port, the first free port from 3269 (the sender keeps
 *   ports in Java shorts: the system's free ports, above 32767, are out of its reach). On accept
 *   the stub sends the 12-byte handshake "wppib\0\0" + IB_ACK 16 + int 0 (IBClient checks it when
 *   the protocol version is 0x011A or later; on a reconnect to the last port it doesn't, and takes
 *   it as an ack of 0).
 *   Then it reads, each connection on its own (the sender closes and reopens it between sessions):
 *   key message, 32 bytes: "SenderId", the GET_KEY key (int) at 8, zeros.
 *   image block: offsets from its start, integers big-endian:
 *     0 "AWINDIB", 7 bpp, 8 format (IB_FORMAT ordinal: LZO 2, JPEG 4, H.264 7; the sender puts
 *     every other format as 2), 9 reserved 0, 10 int milliseconds, 14 shorts left, top, right,
 *     bottom (inclusive, in the receiver's display, split offset added), 22 int lBytes (raw bytes
 *     of the rect), 26 int checksum = left + top + right + bottom + lBytes, 30 int raw length,
 *     34 int payload length n, 38 "VSMK", 42 int version 20070810, 46 payload (JPEG file, LZO1X
 *     stream of the raw rect, or H.264), then the 42-byte tail: int serial (1, 2, ... per
 *     session), split byte, short part, short parts (rect k of n in the frame), 27 reserved,
 *     "IBTAIL".
 *   After each block, while the last play request was START_PLAY_ACKIMAGE 0x8C (not 0x86), the
 *   stub acks it: "wppib\0\0" + 16 + int serial. The sender waits for acks only once one came, and
 *   then keeps at most its queue size (4) unacked. A block whose tail or checksum is wrong is
 *   counted in badImageBlocks() and dropped; bytes in no message are skipped.
 */
package com.telverel.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ReceiverStub {
	public static final int DEFAULT_COMMAND_PORT = 3268;
	public static final int DEFAULT_DISCOVER_PORT = 3268;
	public static final int DATA_PORT_BASE = 3269;
	public static final int AUDIO_PORT = 1688, AUDIO_HEAD = 65536;
	public static final String LOGIN_CODE = "1234";
	public static final byte[] CMD_PREFIX = "wppcmd\0\0".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] ALIVE_PREFIX = "wppalive".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] DISCOVER_PROBE = "wppdisc\0".getBytes(StandardCharsets.US_ASCII);

	public static final int DEVICE_CAP = 0x80, LOGIN = 0x84, START_PLAY_IMAGE = 0x86, START_PLAY_ACKIMAGE = 0x8C,
			CONNECT_THRU_IP = 0x90, LOGIN_EX = 0x92, TEST_PORT = 0x9E, STOP_VIDEO = 0xA2, PAUSE_VIDEO = 0xA4,
			SEEK_VIDEO = 0xAA, SET_FRAME_BUFFER = 0xBA, FORWARD = 0xC0, PLAY_VIDEO = 0xA0, PLAY_AUDIO = 0xAE,
			DEVICE_NOTICE = 0x9A, DEVICE_STATUS = 0x82, CHANGE_VALUE = 0x96, GET_VALUE = 0x98, HIDE_SCREEN = 0x9C,
			SET_VIDEO_VOL = 0xA8, GET_VIDEO_POS = 0xAC, GET_VIDEO_DUR = 0xB8, GET_SENDER_COUNT = 0xBC;
	public static final int FMT_LZO = 2, FMT_JPEG = 4, FMT_H264 = 7; // image block format byte
	public static final int IMAGE_HISTORY = 16;                       // blocks kept by lastImageBlocks()
	private static final byte[] IB_MAGIC = "AWINDIB".getBytes(StandardCharsets.US_ASCII),
			KEY_MAGIC = "SenderI".getBytes(StandardCharsets.US_ASCII),
			IB_TAIL = "IBTAIL".getBytes(StandardCharsets.US_ASCII);

	/** One image block as received. */
	public static final class ImageBlock {
		public final int format, bpp, left, top, right, bottom, rawLength, serial, split, part, parts;
		public final byte[] data;   // the payload: JPEG file, LZO stream or H.264

		ImageBlock(ByteBuffer h, byte[] data, ByteBuffer t) {
			bpp = h.get(0) & 0xFF;
			format = h.get(1);
			left = h.getShort(7);
			top = h.getShort(9);
			right = h.getShort(11);
			bottom = h.getShort(13);
			rawLength = h.getInt(23);
			this.data = data;
			serial = t.getInt(0);
			split = t.get(4);
			part = t.getShort(5);
			parts = t.getShort(7);
		}

		public int size() { return data.length; }

		@Override
		public String toString() {
			return "IB#" + serial + " fmt " + format + " (" + left + "," + top + ")-(" + right + "," + bottom + ") "
					+ data.length + " bytes, split " + split + ", part " + part + "/" + parts;
		}
	}

	/* Payload length of each message the sender sends on the command channel (-1: unknown), and
	 * reply length of each request that gets a generic reply (0: no reply). */
	private static final int[] REQUEST_LEN = new int[256], REPLY_LEN = new int[256];
	static {
		Arrays.fill(REQUEST_LEN, -1);
		int[][] req = { { 0x80, 0 }, { 0x82, 0 }, { 0x84, 60 }, { 0x86, 1 }, { 0x88, 1 }, { 0x8A, 0 },
				{ 0x8C, 1 }, { 0x8E, 18 }, { 0x90, 0 }, { 0x92, 128 }, { 0x94, 1 }, { 0x96, 64 }, { 0x98, 32 },
				{ 0x9C, 1 }, { 0x9E, 3 }, { 0xA0, 260 }, { 0xA6, 1 }, { 0xA8, 1 }, { 0xAC, 0 }, { 0xAE, 292 },
				{ 0xB0, 20 }, { 0xB2, 0 }, { 0xB6, 1 }, { 0xB8, 16 }, { 0xBA, 21 }, { 0xBC, 0 }, { 0xBE, 32 },
				// acks of events the box sends: RET (+ data), and input events
				{ 0x71, 15 }, { 0x87, 1 }, { 0x89, 1 }, { 0x95, 1 }, { 0x97, 1 }, { 0x9B, 1 }, { 0xA3, 1 },
				{ 0xC1, 16 }, { 0xF2, 4 }, { 0xF3, 7 }, { 0xF6, 8 } };
		for (int[] r : req)
			REQUEST_LEN[r[0]] = r[1];
		int[][] rep = { { 0x82, 2 }, { 0x84, 1 }, { 0x86, 1 }, { 0x88, 1 }, { 0x8A, 1 },
				{ 0x8C, 1 }, { 0x8E, 1 }, { 0x90, 128 }, { 0x92, 1 }, { 0x94, 1 }, { 0x96, 1 }, { 0x98, 32 },
				{ 0x9C, 1 }, { 0x9E, 2 }, { 0xA0, 1 }, { 0xA2, 1 }, { 0xA4, 1 }, { 0xA6, 1 }, { 0xA8, 1 },
				{ 0xAA, 1 }, { 0xAC, 4 }, { 0xAE, 1 }, { 0xB0, 1 }, { 0xB2, 4 }, { 0xB6, 1 }, { 0xB8, 20 },
				{ 0xBA, 21 }, { 0xBC, 4 }, { 0xBE, 1 }, { 0xC0, 16 } };
		for (int[] r : rep)
			REPLY_LEN[r[0]] = r[1];
	}

	// What the stub announces; tests may change these before (or between) requests.
	public volatile char androidLicence = '0';      // Model[19]
	public volatile int disableLoginCode = 0;       // Disable_Login_Code
	public volatile int protocolVersion = 0x0128;   // LOGIN_EX, IB handshake, GET_KEY, reused IB conn
	public volatile String deviceName = "Receiver Stub";
	public volatile int funcFlags = 0x4F, funcFlags2 = 0, funcFlags3 = 0;
	public volatile int dispWidth = 1280, dispHeight = 720, dispBpp = 32;
	public volatile int videoPort = 8090;           // Video_Port
	// What the value queries answer.
	public volatile byte[] deviceStatus = { 1, 0 };
	public volatile int videoPos = 1, videoDuration = 1, senderCount = 1;
	private volatile int curWidth, curHeight, curActualBpp, volume = 50;

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final int commandPort, discoverPort;
	private ServerSocket cmdServer, imageServer, audioServer;
	private DatagramSocket discoverSocket;
	private final List<Socket> sockets = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();
	private volatile boolean running;

	// What it received (guarded by 'this').
	private final List<Integer> commands = new ArrayList<>();
	private final Map<Integer, byte[]> payloads = new HashMap<>();
	private final Map<String, byte[]> values = new HashMap<>();  // CHANGE_VALUE's, by name
	private final List<String> loginCodes = new ArrayList<>();
	private int openCommandConnections, commandConnections, keepAlives, probes, imageConnections, imageBlocks,
			badImageBlocks;
	private long imageBytes;
	private int audioConnections, openAudioConnections;
	private long audioBytes;
	private byte[] audioHead = new byte[0];         // the first AUDIO_HEAD bytes of the last audio connection
	private final List<Integer> senderKeys = new ArrayList<>();
	private final List<ImageBlock> lastBlocks = new ArrayList<>();
	private volatile boolean ackImages;
	private String mediaUrl, mediaError;            // the last URL told to play; why its fetch failed
	private byte[] mediaData;                       // the bytes of the last completed fetch
	private int mediaFetches;                       // fetches ended (completed or failed)
	private volatile HttpURLConnection mediaConn;

	public ReceiverStub() {
		this(DEFAULT_COMMAND_PORT, DEFAULT_DISCOVER_PORT);
	}

	public ReceiverStub(int commandPort, int discoverPort) {
		this.commandPort = commandPort;
		this.discoverPort = discoverPort;
	}

	public synchronized ReceiverStub start() throws IOException {
		if (running)
			return this;
		curWidth = dispWidth;
		curHeight = dispHeight;
		curActualBpp = dispBpp;
		cmdServer = listen(commandPort);
		imageServer = null;
		for (int port = DATA_PORT_BASE; imageServer == null; port++) {
			try {
				imageServer = listen(port);
			} catch (java.net.BindException e) {
				if (port >= DATA_PORT_BASE + 999)
					throw e;
			}
		}
		audioServer = listen(AUDIO_PORT);
		// no SO_REUSEADDR here: UDP needs none to rebind, and with it two stubs could share the port
		discoverSocket = new DatagramSocket(new InetSocketAddress(loopback, discoverPort));
		running = true;
		spawn("stub-cmd-accept", () -> acceptLoop(cmdServer, true));
		spawn("stub-image-accept", () -> acceptLoop(imageServer, false));
		spawn("stub-discover", this::discoverLoop);
		spawn("stub-audio-accept", this::audioLoop);
		return this;
	}

	/** Closes every socket and waits for the stub's threads to end. */
	public void stop() {
		List<Thread> toJoin;
		synchronized (this) {
			running = false;
			closeQuietly(cmdServer);
			closeQuietly(imageServer);
			closeQuietly(audioServer);
			closeQuietly(discoverSocket);
			for (Socket s : sockets)
				closeQuietly(s);
			toJoin = new ArrayList<>(threads);
			threads.clear();
		}
		for (Thread t : toJoin) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public int getCommandPort() { return commandPort; }
	public int getDiscoverPort() { return discoverPort; }
	public int getDataPort() { return imageServer.getLocalPort(); }

	public synchronized List<Integer> receivedCommands() { return new ArrayList<>(commands); }
	/** The payload of the last request cmd (null before the first). */
	public synchronized byte[] lastPayload(int cmd) { return payloads.get(cmd); }
	public synchronized List<String> loginCodes() { return new ArrayList<>(loginCodes); }
	public synchronized boolean isConnected() { return openCommandConnections > 0; }
	public synchronized int commandConnections() { return commandConnections; }
	public synchronized int keepAlives() { return keepAlives; }
	public synchronized int probes() { return probes; }
	public synchronized int imageConnections() { return imageConnections; }
	public synchronized long imageBytes() { return imageBytes; }
	public synchronized int imageBlocks() { return imageBlocks; }
	public synchronized int badImageBlocks() { return badImageBlocks; }
	public synchronized int audioConnections() { return audioConnections; }
	public synchronized boolean isAudioConnected() { return openAudioConnections > 0; }
	public synchronized long audioBytes() { return audioBytes; }
	/** The first AUDIO_HEAD bytes (or fewer, as yet) of the last audio connection. */
	public synchronized byte[] audioHead() { return audioHead.clone(); }
	/** The keys of the "SenderId" messages, in order. */
	public synchronized List<Integer> senderKeys() { return new ArrayList<>(senderKeys); }
	/** The last image block received (null before the first). */
	public synchronized ImageBlock lastImageBlock() {
		return lastBlocks.isEmpty() ? null : lastBlocks.get(lastBlocks.size() - 1);
	}
	/** The last IMAGE_HISTORY blocks received, oldest first. */
	public synchronized List<ImageBlock> lastImageBlocks() { return new ArrayList<>(lastBlocks); }

	/** The URL of the last PLAY_VIDEO or PLAY_AUDIO (null before the first). */
	public synchronized String mediaUrl() { return mediaUrl; }
	/** The bytes the last completed fetch got (null while it runs or when it failed). */
	public synchronized byte[] mediaBytes() { return mediaData; }
	/** Why the last fetch failed (null when it didn't). */
	public synchronized String mediaError() { return mediaError; }
	public synchronized int mediaFetches() { return mediaFetches; }

	/** Waits until more than n media fetches have ended (at any time since start). */
	public boolean waitForMediaFetches(int n, long timeoutMs) throws InterruptedException {
		return await(() -> mediaFetches > n, timeoutMs);
	}

	/** Waits until more than n image blocks have been received (at any time since start). */
	public boolean waitForImageBlocks(int n, long timeoutMs) throws InterruptedException {
		return await(() -> imageBlocks > n, timeoutMs);
	}

	/** Waits until command cmd has been received (at any time since start). */
	public boolean waitForCommand(int cmd, long timeoutMs) throws InterruptedException {
		return await(() -> commands.contains(cmd), timeoutMs);
	}

	/** Waits until no command connection is open. */
	public boolean waitForDisconnect(long timeoutMs) throws InterruptedException {
		return await(() -> openCommandConnections == 0, timeoutMs);
	}

	private synchronized boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; !done.getAsBoolean(); left = end - System.currentTimeMillis()) {
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	/** Sends a message from the box ("wppcmd\0\0" + cmd + payload) on every open command connection. */
	public void sendCommand(int cmd, byte[] payload) {
		List<Socket> open;
		synchronized (this) {
			open = new ArrayList<>(sockets);
		}
		for (Socket s : open) {
			if (s.getLocalPort() == commandPort && !s.isClosed())
				send(s, cmd, payload);
		}
	}

	/** Sends the input event TOUCH 0xF3: touch point id at x, y in state. */
	public void sendTouch(int id, int x, int y, int state) {
		sendCommand(0xF3, ByteBuffer.allocate(7).put((byte) id).putShort((short) x).putShort((short) y)
				.put((byte) state).array());
	}

	/** The 128-byte DevAnnounce record. */
	public byte[] devAnnounce() {
		ByteBuffer b = ByteBuffer.allocate(128);
		b.put("AWPP".getBytes(StandardCharsets.US_ASCII));
		b.put(loopback.getAddress());
		b.putShort((short) commandPort);
		b.putShort((short) getDataPort());
		b.putShort((short) videoPort).putShort((short) 0);       // Video_Port, Remoting_Port
		b.put(fixed(deviceName, 40));
		byte[] model = new byte[32];
		Arrays.fill(model, (byte) '0');
		model[8] = '1';
		model[13] = '1';
		model[19] = (byte) androidLicence;
		b.put(model);
		b.putShort((short) protocolVersion);
		b.put((byte) 0);                                         // Transport
		b.put(new byte[] { 2, 0, 0, 0, 0, 1 });                  // MAC
		b.put((byte) disableLoginCode);
		b.put(fixed(deviceName, 16));                            // Custom_Device_Name
		b.put(new byte[] { 1, 0, 0, 0 });                        // Device_Version
		// Model_Filter[2], Model_Config, Reserved[7] stay 0
		return b.array();
	}

	/** The capability record. */
	public byte[] deviceCap() {
		ByteBuffer b = ByteBuffer.allocate(42 + 3 + 2 + 256);
		b.putShort((short) curWidth).putShort((short) curHeight);
		b.put((byte) dispBpp).put(fixed(dispBpp == 16 ? "565" : "888", 3));
		b.putShort((short) dispWidth).putShort((short) dispHeight);
		b.put((byte) dispBpp).put((byte) funcFlags);
		b.put((byte) curActualBpp).put((byte) 1).put((byte) funcFlags2).put((byte) 30).put((byte) funcFlags3);
		b.position(b.position() + 18);
		b.put((byte) 100).put((byte) volume).put((byte) 0).put((byte) 0); // volume max/current, speeds
		b.put((byte) 3).put((byte) 2).put((byte) 4).put((byte) 7);     // LZO, JPEG, H.264
		b.put((byte) 0).put((byte) 0);                                 // VTRANSPORT, no video formats
		return b.array();
	}

	// ---- command channel ----

	private void serveCommands(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] win = new byte[8];
		in.readFully(win);
		while (running) {
			if (Arrays.equals(win, CMD_PREFIX)) {
				int cmd = in.readUnsignedByte();
				byte[] payload = readPayload(in, cmd);
				byte[] reply = reply(cmd, payload);
				if (cmd == START_PLAY_IMAGE || cmd == START_PLAY_ACKIMAGE)
					ackImages = cmd == START_PLAY_ACKIMAGE;
				synchronized (this) {
					commands.add(cmd);
					payloads.put(cmd, payload);
					notifyAll();
				}
				if (reply != null)
					send(s, cmd + 1, reply);
				if (cmd == SEEK_VIDEO)
					send(s, DEVICE_NOTICE, new byte[] { (byte) 0xB6 });
				in.readFully(win);
			} else if (Arrays.equals(win, ALIVE_PREFIX)) {
				byte[] word = new byte[4];
				in.readFully(word);
				if (Arrays.equals(word, "ROCK".getBytes(StandardCharsets.US_ASCII))) {
					synchronized (this) {
						keepAlives++;
					}
					write(s, "wppaliveROLL".getBytes(StandardCharsets.US_ASCII));
				}
				in.readFully(win);
			} else {                                  // not in step: slide by one byte
				System.arraycopy(win, 1, win, 0, 7);
				win[7] = in.readByte();
			}
		}
	}

	private static byte[] readPayload(DataInputStream in, int cmd) throws IOException {
		int head, lenAt;
		switch (cmd) {
		case STOP_VIDEO:  head = 3; lenAt = 1; break;   // VTYPE, URL_LEN, URL, STOP_INFO[4]
		case PAUSE_VIDEO: head = 3; lenAt = 1; break;   // VTYPE, URL_LEN, URL
		case SEEK_VIDEO:  head = 11; lenAt = 9; break;  // VTYPE, TO_TIME, 4 bytes, URL_LEN, URL
		case FORWARD:     head = 32; lenAt = 4; break;  // ID, SIZE (int), ..., BODY at 32
		case FORWARD + 1: head = 16; lenAt = 0; break;  // the ack of FORWARD: SIZE (int), TOKEN[12], BODY
		default:
			return readN(in, Math.max(REQUEST_LEN[cmd], 0));
		}
		byte[] h = readN(in, head);
		ByteBuffer hb = ByteBuffer.wrap(h);
		int n = cmd == FORWARD || cmd == FORWARD + 1 ? hb.getInt(lenAt) : hb.getShort(lenAt) & 0xFFFF;
		if (cmd == STOP_VIDEO)
			n += 4;
		byte[] all = Arrays.copyOf(h, head + n);
		in.readFully(all, head, n);
		return all;
	}

	/** The reply payload for a request, or null when it gets none. */
	private byte[] reply(int cmd, byte[] p) {
		switch (cmd) {
		case CONNECT_THRU_IP:
			return devAnnounce();
		case DEVICE_CAP:
			return deviceCap();
		case LOGIN:
		case LOGIN_EX: {
			String code = cString(p, 52, 8);
			synchronized (this) {
				loginCodes.add(code);
			}
			return new byte[] { (byte) (LOGIN_CODE.equals(code) || disableLoginCode == 1 ? 1 : 0) };
		}
		case TEST_PORT:
			return new byte[] { p[0], 1 };
		case CHANGE_VALUE:
			synchronized (this) {
				values.put(cString(p, 0, 32), Arrays.copyOfRange(p, 32, 64));
			}
			return new byte[] { 1 };
		case GET_VALUE:
			synchronized (this) {
				return values.getOrDefault(cString(p, 0, 32), new byte[32]).clone();
			}
		case FORWARD:                             // SIZE, TOKEN[12], BODY: the body echoed
			return ByteBuffer.allocate(16 + p.length - 32).putInt(p.length - 32).position(16)
					.put(p, 32, p.length - 32).array();
		case DEVICE_STATUS:
			return deviceStatus.clone();
		case SET_VIDEO_VOL:
			if (p[0] != -1)
				volume = p[0] & 0xFF;
			return new byte[] { 1 };
		case GET_VIDEO_POS:
			return ByteBuffer.allocate(4).putInt(videoPos).array();
		case GET_SENDER_COUNT:
			return ByteBuffer.allocate(4).putInt(senderCount).array();
		case GET_VIDEO_DUR:
			return ByteBuffer.allocate(20).putInt(videoDuration).array();
		case PLAY_VIDEO:
		case PLAY_AUDIO: {
			// the URL at 4: URL_LEN long (video) or up to its first NUL (audio)
			int end = cmd == PLAY_VIDEO ? 4 + Math.min(ByteBuffer.wrap(p).getShort(2) & 0xFFFF, 256) : 260;
			String url = new String(p, 4, end - 4, StandardCharsets.US_ASCII);
			String u = url.indexOf('\0') < 0 ? url : url.substring(0, url.indexOf('\0'));
			synchronized (this) {
				mediaUrl = u;
				mediaData = null;
			}
			spawn("stub-media", () -> fetchMedia(u));
			return new byte[] { 1 };
		}
		case STOP_VIDEO: {
			HttpURLConnection c = mediaConn;
			if (c != null)
				c.disconnect();
			return new byte[] { 1 };
		}
		case SET_FRAME_BUFFER: {
			// request w, h, bpp, cs, scaler, codec, actual w, actual h (shorts big-endian);
			// reply w, h, bpp, cs, RET, codec, actual w, actual h, reserved[9]; RET 0 = taken
			curWidth = ByteBuffer.wrap(p).getShort(0) & 0xFFFF;
			curHeight = ByteBuffer.wrap(p).getShort(2) & 0xFFFF;
			curActualBpp = p[4];
			byte[] r = new byte[21];
			System.arraycopy(p, 0, r, 0, 12);
			r[6] = 0;
			return r;
		}
		default:
			int n = REPLY_LEN[cmd];
			if (n <= 0)
				return null;
			byte[] r = new byte[n];
			r[n == 4 ? 3 : 0] = 1;        // 1, or a big-endian int 1
			return r;
		}
	}

	/** Fetches url whole (retrying while the sender's server is not yet up) and keeps the bytes. */
	private void fetchMedia(String url) {
		byte[] data = null;
		String err = null;
		try {
			URL u = new URL(url);
			if (!InetAddress.getByName(u.getHost()).isLoopbackAddress())
				throw new IOException("not a loopback URL: " + url);
			for (int tries = 1; data == null; tries++) {
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				mediaConn = c;
				try (InputStream in = c.getInputStream()) {
					sendCommand(DEVICE_NOTICE, new byte[] { (byte) 0xB6 });
					data = in.readAllBytes();
				} catch (ConnectException e) {
					if (tries >= 30 || !running)
						throw e;
					Thread.sleep(100);
				} finally {
					mediaConn = null;
					c.disconnect();
				}
			}
		} catch (IOException | InterruptedException e) {
			err = e.toString();
		}
		synchronized (this) {
			mediaData = data;
			mediaError = err;
			mediaFetches++;
			notifyAll();
		}
	}

	private void send(Socket s, int cmd, byte[] payload) {
		byte[] msg = new byte[9 + payload.length];
		System.arraycopy(CMD_PREFIX, 0, msg, 0, 8);
		msg[8] = (byte) cmd;
		System.arraycopy(payload, 0, msg, 9, payload.length);
		write(s, msg);
	}

	private void write(Socket s, byte[] msg) {
		try {
			OutputStream out = s.getOutputStream();
			synchronized (s) {
				out.write(msg);
				out.flush();
			}
		} catch (IOException e) {
			closeQuietly(s);
		}
	}

	// ---- image channel ----

	private void serveImages(Socket s) throws IOException {
		if (protocolVersion >= 0x011A)
			write(s, ibAck(0));
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] win = readN(in, 7);
		while (running) {
			int used = 1;
			if (Arrays.equals(win, IB_MAGIC)) {
				ByteBuffer h = ByteBuffer.wrap(readN(in, 39));      // the header after "AWINDIB"
				int n = h.getInt(27);
				if (n >= 0 && n <= 1 << 26 && h.getInt(31) == 0x56534D4B) {  // "VSMK"
					byte[] data = readN(in, n);
					ByteBuffer t = ByteBuffer.wrap(readN(in, 42));
					int sum = h.getShort(7) + h.getShort(9) + h.getShort(11) + h.getShort(13) + h.getInt(15);
					boolean ok = Arrays.equals(Arrays.copyOfRange(t.array(), 36, 42), IB_TAIL) && sum == h.getInt(19);
					ImageBlock b = ok ? new ImageBlock(h, data, t) : null;
					synchronized (this) {
						if (ok) {
							imageBlocks++;
							lastBlocks.add(b);
							if (lastBlocks.size() > IMAGE_HISTORY)
								lastBlocks.remove(0);
						} else
							badImageBlocks++;
						notifyAll();
					}
					if (ok && ackImages)
						write(s, ibAck(b.serial));
					used = 46 + n + 42;
				} else
					used = 46;
				win = readN(in, 7);
			} else if (Arrays.equals(win, KEY_MAGIC)) {
				byte[] rest = readN(in, 25);                         // 'd', key, zeros
				if (rest[0] == 'd') {
					synchronized (this) {
						senderKeys.add(ByteBuffer.wrap(rest).getInt(1));
					}
				}
				used = 32;
				win = readN(in, 7);
			} else {                                  // not in step: slide by one byte
				System.arraycopy(win, 1, win, 0, 6);
				win[6] = in.readByte();
			}
			synchronized (this) {
				imageBytes += used;
				notifyAll();
			}
		}
	}

	/** "wppib\0\0" + IB_ACK 16 + int serial: an ack, and with serial 0 the handshake. */
	private static byte[] ibAck(int serial) {
		return ByteBuffer.allocate(12).put("wppib\0\0".getBytes(StandardCharsets.US_ASCII)).put((byte) 16)
				.putInt(serial).array();
	}

	// ---- audio ----

	private void audioLoop() {
		for (Socket s; (s = accept(audioServer)) != null;) {
			final Socket conn = s;
			synchronized (this) {
				audioConnections++;
				openAudioConnections++;
				audioHead = new byte[0];
				notifyAll();
			}
			spawn("stub-audio", () -> serveAudio(conn));
		}
	}

	/** Counts what arrives on one audio connection until the sender closes it. */
	private void serveAudio(Socket s) {
		byte[] buf = new byte[8192];
		try (InputStream in = s.getInputStream()) {
			for (int n; (n = in.read(buf)) > 0;) {
				synchronized (this) {
					int keep = Math.min(n, AUDIO_HEAD - audioHead.length);
					if (keep > 0) {
						audioHead = Arrays.copyOf(audioHead, audioHead.length + keep);
						System.arraycopy(buf, 0, audioHead, audioHead.length - keep, keep);
					}
					audioBytes += n;
					notifyAll();
				}
			}
		} catch (IOException e) {
			// reset, or closed by stop()
		} finally {
			closeQuietly(s);
			synchronized (this) {
				sockets.remove(s);
				openAudioConnections--;
				notifyAll();
			}
		}
	}

	// ---- discovery ----

	private void discoverLoop() {
		byte[] buf = new byte[512];
		while (running) {
			DatagramPacket pkt = new DatagramPacket(buf, buf.length);
			try {
				discoverSocket.receive(pkt);
				if (pkt.getLength() < 8 || !Arrays.equals(Arrays.copyOf(buf, 8), DISCOVER_PROBE))
					continue;
				synchronized (this) {
					probes++;
				}
				byte[] rec = devAnnounce();
				discoverSocket.send(new DatagramPacket(rec, rec.length, pkt.getSocketAddress()));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	// ---- plumbing ----

	private ServerSocket listen(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		try {
			ss.bind(new InetSocketAddress(loopback, port), 16);
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		return ss;
	}

	/** The next connection, kept in sockets for stop(); null once the server is closed or stopping. */
	private Socket accept(ServerSocket server) {
		Socket s;
		try {
			s = server.accept();
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			return null;
		}
		synchronized (this) {
			if (!running) {
				closeQuietly(s);
				return null;
			}
			sockets.add(s);
		}
		return s;
	}

	private void acceptLoop(ServerSocket server, boolean command) {
		for (Socket s; (s = accept(server)) != null;) {
			final Socket conn = s;
			synchronized (this) {
				if (command) {
					openCommandConnections++;
					commandConnections++;
				} else
					imageConnections++;
				notifyAll();
			}
			spawn(command ? "stub-cmd" : "stub-image", () -> {
				try {
					if (command)
						serveCommands(conn);
					else
						serveImages(conn);
				} catch (IOException e) {
					// EOF: the sender closed it; else closed by stop() or reset
				} finally {
					closeQuietly(conn);
					synchronized (ReceiverStub.this) {
						sockets.remove(conn);
						if (command)
							openCommandConnections--;
						ReceiverStub.this.notifyAll();
					}
				}
			});
		}
	}

	private synchronized void spawn(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private static byte[] readN(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** The ASCII string at p[off..off+len) up to its first NUL. */
	private static String cString(byte[] p, int off, int len) {
		int end = off;
		while (end < off + len && p[end] != 0)
			end++;
		return new String(p, off, end - off, StandardCharsets.US_ASCII);
	}

	private static byte[] fixed(String s, int len) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), len);
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) { /* already closed */ }
	}
}
