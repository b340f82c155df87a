/*
 * Sends media commands for one chosen file to the box through the shared Global.wpsClient. The
 * static helpers GetExt, IsAudioFile, IsMediaFile and GetVideoExts sort file names into audio,
 * video or neither, and FileBrowser uses IsMediaFile as its filter. Open starts FileBrowser for a
 * result; onActivityResult keeps the chosen path and remembers its folder in the preferences. Each
 * button goes through RunCommand, which marks the screen busy and queues the command on a single
 * worker thread. When the command finishes, the worker updates m_State, clears busy and asks
 * DrawButton to refresh the enabled buttons.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telverel.wps.WPSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a video or audio file on the box: the box fetches it from the phone's HTTP stream.
 * Open picks the file (FileBrowser, type "Media"); Play, Pause/Resume and Stop go to the box on
 * one worker thread, in the order pressed; Back stops the file and closes the screen.
 */
public class MediaSender extends Activity {
	enum STATE {STATE_STOP, STATE_PLAY, STATE_PAUSE};
	/**
	 * Command codes that RunCommand passes to its worker switch.
	 */
	private static final int CMD_PLAY = 0;
	private static final int CMD_PAUSE_RESUME = 1;
	private static final int CMD_STOP = 2;
	/** Played with PlayAudioFile; every other media file with PlayVideoFile. */
	private static final String[] AUDIO_EXT = {"mp3", "wav", "wma", "aac", "m4a", "ogg", "flac", "ac3"};
	/** Used when the box announces no video extensions of its own (DeviceCap VIDEO_EXT). */
	private static final String[] VIDEO_EXT = {"mp4", "m4v", "mov", "avi", "mkv", "wmv", "asf", "mpg", "mpeg", "ts", "3gp", "flv", "vob", "webm"};

	private Button btnOpen;
	private Button btnPlay;
	private Button btnPauseResume;
	private Button btnStop;
	private TextView tvFileName;

	private SharedPreferences m_Settings;
	/**
	 * An empty string means no file has been chosen; DrawButton keys Play and the file name on it.
	 */
	private String m_szCurMediaPath = "";
	/**
	 * Volatile because the worker thread writes these and the UI thread reads them in DrawButton.
	 */
	private volatile STATE m_State = STATE.STATE_STOP;
	private volatile boolean m_bBusy = false;
	/**
	 * A single thread runs queued commands one at a time, in the order they were submitted.
	 */
	private final ExecutorService m_Worker = Executors.newSingleThreadExecutor();

	public static String GetExt(String name) {
		// For example, "clip.MP4" gives "mp4" and "a.tar.gz" gives "gz"; a name without a dot
		// gives "".
		int n = name.lastIndexOf(".");
		return n < 0 ? "" : name.substring(n+1).toLowerCase();
	}

	public static boolean IsAudioFile(String name) {
		return Arrays.asList(AUDIO_EXT).contains(GetExt(name));
	}

	public static boolean IsMediaFile(String name) {
		// Audio is checked first; the video test may query the box on every call.
		return IsAudioFile(name) || GetVideoExts().contains(GetExt(name));
	}

	/**
	 * The box's video extensions (GetVideoFileExt: any separators, NUL-padded), else VIDEO_EXT.
	 */
	public static List<String> GetVideoExts() {
		List<String> exts = new ArrayList<String>();
		try {
			if (Global.wpsClient != null) {
				String szExt = Global.wpsClient.GetVideoFileExt();
				if (szExt.indexOf('\0') >= 0)
					szExt = szExt.substring(0, szExt.indexOf('\0'));
				// Splits on runs of other characters. For example, ".mp4;.MKV" gives "", "mp4",
				// "MKV"; the empty piece is skipped and the rest lowercased to mp4 and mkv.
				for (String s : szExt.split("[^A-Za-z0-9]+")) {
					if (s.length() > 0)
						exts.add(s.toLowerCase());
				}
			}
		} catch (Exception e) {
			Log.w("AWSENDER","MediaSender:: No video extensions from the box", e);
		}
		// No client, an error, or an empty answer from the box all fall back to the built-in list.
		return exts.isEmpty() ? Arrays.asList(VIDEO_EXT) : exts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","MediaSender:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_sender);

		m_Settings = getSharedPreferences("SPhone2TV-Pref", Context.MODE_PRIVATE);
		btnOpen = (Button)findViewById(R.id.ButtonMediaOpen);
		btnPlay = (Button)findViewById(R.id.ButtonMediaPlay);
		btnPauseResume = (Button)findViewById(R.id.ButtonMediaPauseResume);
		btnStop = (Button)findViewById(R.id.ButtonMediaStop);
		tvFileName = (TextView)findViewById(R.id.TextViewMediaFileName);

		btnOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","MediaSender:: Click Open");
				File f = new File(FileBrowser.ROOT);
				// listFiles is null when the root cannot be read, so the browser is not opened.
				if (!f.exists() || f.listFiles() == null) {
					Global.MessageBox(MediaSender.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_NoSDCard), 0, true, false);
					return;
				}
				String szFolder = m_Settings.getString("MediaFolder", FileBrowser.ROOT);
				// A remembered folder that no longer exists falls back to ROOT.
				if (!new File(szFolder).isDirectory())
					szFolder = FileBrowser.ROOT;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("type", FileBrowser.TYPE_MEDIA);
				bundle.putString("folder", szFolder);
				intent.putExtras(bundle);
				intent.setClass(MediaSender.this, FileBrowser.class);
				startActivityForResult(intent, 0);
			}
		});
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","MediaSender:: Click Play");
				RunCommand(CMD_PLAY);
			}
		});
		btnPauseResume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","MediaSender:: Click Pause/Resume");
				RunCommand(CMD_PAUSE_RESUME);
			}
		});
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","MediaSender:: Click Stop");
				RunCommand(CMD_STOP);
			}
		});
		// At start there is no file and the state is stop, so only Open is enabled.
		DrawButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v("AWSENDER","MediaSender:: onKeyDown() KEYCODE_BACK");
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The stop runs after any command still queued; errors go to Function, which stays.
		m_Worker.execute(new Runnable() {
			public void run() {
				try {
					// Skipped when there is no client.
					if (Global.wpsClient != null)
						Global.wpsClient.StopVideoFile();
				} catch (WPSException e) {
					Log.e("AWSENDER","MediaSender:: ", e);
					// Shown on Function's context because this screen is finishing.
					Global.wpsClient.ShowErrorMessage(Global.m_FunctionContext, e);
				} catch (Exception e) {
					Log.e("AWSENDER","MediaSender:: ", e);
				}
			}
		});
		// Set on the UI thread at once, without waiting for the queued stop.
		m_State = STATE.STATE_STOP;
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.v("AWSENDER","MediaSender:: onDestroy()");
		// Queued commands still run; no new ones are taken.
		m_Worker.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null)
			return;
		String szPath = data.getExtras().getString("path");
		// Rejects a path with nothing after its last "/", for example "/sdcard/": its "/" ends at
		// index 7, 7+1 = 8, the length.
		if (szPath == null || szPath.lastIndexOf("/")+1 >= szPath.length())
			return;
		Log.d("AWSENDER","MediaSender:: Open file path: "+szPath);
		m_szCurMediaPath = szPath;
		SharedPreferences.Editor editor = m_Settings.edit();
		// Keeps the folder part, for example "/sdcard/Movies" for "/sdcard/Movies/a.mp4"; Open
		// starts there next time.
		editor.putString("MediaFolder", szPath.substring(0, szPath.lastIndexOf("/")));
		editor.commit();
		DrawButton();
	}

	protected void RunCommand(final int cmd) {
		// The path is captured at press time, so a later Open does not change a Play already
		// queued.
		final String szPath = m_szCurMediaPath;
		m_bBusy = true;
		// The buttons are disabled before queueing and stay disabled until the worker clears
		// m_bBusy.
		DrawButton();
		m_Worker.execute(new Runnable() {
			public void run() {
				try {
					switch (cmd) {
					case CMD_PLAY:
						// Only the extensions in AUDIO_EXT use the audio call; every other file,
						// such as "clip.mkv", goes as video.
						if (IsAudioFile(szPath))
							Global.wpsClient.PlayAudioFile(szPath, true);
						else
							Global.wpsClient.PlayVideoFile(szPath, true, false);
						// The state changes only when the box call returned without an exception.
						m_State = STATE.STATE_PLAY;
						break;
					case CMD_PAUSE_RESUME:
						Global.wpsClient.PauseResumeVideoFile();
						// Toggles between play and pause; DrawButton keeps this button disabled in
						// the stop state.
						m_State = (m_State == STATE.STATE_PLAY) ? STATE.STATE_PAUSE : STATE.STATE_PLAY;
						break;
					case CMD_STOP:
						Global.wpsClient.StopVideoFile();
						m_State = STATE.STATE_STOP;
						break;
					}
				} catch (WPSException e) {
					Log.e("AWSENDER","MediaSender:: ", e);
					Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
				} catch (Exception e) {
					Log.e("AWSENDER","MediaSender:: ", e);
				} finally {
					// Cleared in finally, so an error also re-enables the buttons; the redraw is
					// posted because views are touched only on the UI thread.
					m_bBusy = false;
					runOnUiThread(new Runnable() {
						public void run() {
							DrawButton();
						}
					});
				}
			}
		});
	}

	protected void DrawButton() {
		boolean bHasFile = m_szCurMediaPath.length() > 0;
		btnOpen.setEnabled(!m_bBusy);
		btnPlay.setEnabled(!m_bBusy && bHasFile);
		// Pause/Resume and Stop are enabled only while the state is play or pause.
		btnPauseResume.setEnabled(!m_bBusy && m_State != STATE.STATE_STOP);
		btnStop.setEnabled(!m_bBusy && m_State != STATE.STATE_STOP);
		btnPauseResume.setText(getString(m_State == STATE.STATE_PAUSE ? R.string.STR_IDX_Media_Resume : R.string.STR_IDX_Media_Pause));
		// Shows only the part after the last "/", or a no-file note.
		tvFileName.setText(bHasFile ? m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/")+1) : getString(R.string.STR_IDX_Media_NoFile));
	}
}
