package com.telverel.wps;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Records the phone's audio and streams it to the device as raw PCM over TCP.
 */
public class AudioSender {
	private Thread m_SendThread = null;
	private volatile boolean m_bSending = false;
	private AudioRecord m_AudioRecord = null;
	private Socket m_Socket = null;

	public AudioSender() throws WPSException {
	}

	/**
	 * Starts recording at nRate Hz with nChannels channels of nBits bits and sends the samples
	 * in blocks of nBufSize bytes to addrDevice:usPort, no faster than they play (the device plays
	 * them as they come). Returns 0, also when audio mirroring (Global.bAudioProjection) is off and
	 * nothing starts, or -1 when it can't start.
	 */
	public synchronized int StartAudioSender(InetAddress addrDevice, short usPort, int nRate, int nChannels, int nBits, int nBufSize) throws WPSException {
		Log.d("AWSENDER", String.format("AudioSender:: StartAudioSender %s:%d %d %d %d", addrDevice, usPort, nRate, nChannels, nBits));
		if (m_bSending || !Global.bAudioProjection)
			return 0;
		Release();   // what a session that ended by itself (the device hung up) left
		int channelMask = (2 == nChannels) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int encoding = (8 == nBits) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minSize = AudioRecord.getMinBufferSize(nRate, channelMask, encoding);
		try {
			AudioFormat format = new AudioFormat.Builder().setSampleRate(nRate).setChannelMask(channelMask).setEncoding(encoding).build();
			// The recorder's buffer holds at least two of the blocks read below, and never less
			// than the platform minimum for this format.
			AudioRecord.Builder builder = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(Math.max(minSize, nBufSize * 2));
			// With a screen capture session the phone's playback is recorded, else the microphone.
			if (Global.mediaProjection != null && Build.VERSION.SDK_INT >= 29)
				builder.setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(Global.mediaProjection).build());
			else
				builder.setAudioSource(MediaRecorder.AudioSource.MIC);
			m_AudioRecord = builder.build();
			m_Socket = new Socket();
			// The port arrives as a signed short, so ports above 32767 are negative; the mask
			// restores 0..65535, e.g. (short) 0xC350 = -15536 gives 50000.
			m_Socket.connect(new InetSocketAddress(addrDevice, usPort & 0xFFFF), 3000);
			// Recording starts only once the device has accepted the connection.
			m_AudioRecord.startRecording();
		} catch (Exception e) {
			Log.e("AWSENDER", "AudioSender:: ", e);
			Release();
			return -1;
		}

		// The thread keeps its own references, so a Release that nulls the fields doesn't change
		// the objects it is using.
		final AudioRecord record = m_AudioRecord;
		final Socket sock = m_Socket;
		final byte[] buf = new byte[nBufSize];
		// Example: 48000 Hz, 2 channels, 16 bits gives 192000 bytes per second.
		final long bytesPerSec = (long) nRate * nChannels * nBits / 8;
		// Set before the thread starts, so the loop runs and IsAudioSending is true at once.
		m_bSending = true;
		m_SendThread = new Thread("AudioSender") {
			public void run() {
				try {
					OutputStream out = sock.getOutputStream();
					long start = System.nanoTime(), sent = 0;
					while (m_bSending) {
						int nLen = record.read(buf, 0, buf.length);
						// A negative read is an error code from AudioRecord and ends the session.
						// A zero-length read writes nothing and loops.
						if (nLen < 0)
							break;
						out.write(buf, 0, nLen);
						// a recorder that hands out samples faster than real time is held back
						sent += nLen;
						// Milliseconds of audio sent minus milliseconds elapsed. Example: 192000
						// bytes at 192000 B/s is 1000 ms; after 900 ms it sleeps 100 ms.
						long ahead = sent * 1000 / bytesPerSec - (System.nanoTime() - start) / 1000000;
						if (ahead > 0)
							Thread.sleep(ahead);
					}
				} catch (Exception e) {
					Log.e("AWSENDER", "AudioSender:: ", e);
				}
				// The thread clears the flag itself when the device hangs up, so the next
				// StartAudioSender starts again.
				m_bSending = false;
			}
		};
		m_SendThread.start();
		return 0;
	}

	public synchronized void StopAudioSender() {
		Log.d("AWSENDER", "AudioSender:: StopAudioSender");
		m_bSending = false;
		if (m_SendThread != null) {
			try {
				// The wait is bounded; Release below runs even if the thread has not ended.
				m_SendThread.join(2000);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "AudioSender:: ", e);
			}
			m_SendThread = null;
		}
		Release();
	}

	public boolean IsAudioSending() {
		return m_bSending;
	}

	/**
	 * stop() throws on a recorder that never started recording; release() still runs. Nulling the
	 * fields makes a second call do nothing.
	 */
	private void Release() {
		if (m_AudioRecord != null) {
			try {
				m_AudioRecord.stop();
			} catch (IllegalStateException e) {
				Log.w("AWSENDER", "AudioSender:: " + e.getMessage());
			}
			m_AudioRecord.release();
			m_AudioRecord = null;
		}
		try {
			if (m_Socket != null)
				m_Socket.close();
		} catch (Exception e) {
			Log.e("AWSENDER", "AudioSender:: ", e);
		}
		m_Socket = null;
	}
}
