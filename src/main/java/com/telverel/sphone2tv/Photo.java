/*
 * Runs a photo slide show. The user picks a JPEG in a file-browser activity, and the other JPEGs
 * in the same folder become a playlist. Each picture is sent through the shared client's
 * PlayImageFile on a background thread while a loading dialog is up. The thread reports back
 * through MessageHandler, which restarts the slide-show CountDownTimer only in STATE_PLAY, so the
 * delay counts from the end of each transfer. m_State decides which buttons DrawButton enables,
 * and Prev, Next and both rotate buttons first drop a playing show to pause. A separate
 * five-minute timer can show a purchase reminder.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.WPSException;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

public class Photo extends Activity {
	
	public static final int GROUP_MENU = 0;
	public static final int GROUP_SUBMENU_SLIDE_SHOW_DELAY = 1;
	/**
	 * Each item ID equals its delay in seconds.
	 */
	public static final int ID_MENU_ITEM_2SEC = 2;
    public static final int ID_MENU_ITEM_4SEC = 4;
    public static final int ID_MENU_ITEM_6SEC = 6;
    public static final int ID_MENU_ITEM_8SEC = 8;

	/**
	 * What the background load thread posts to MessageHandler.
	 */
	protected static final int MSG_FINISH_LOAD = 0;
	protected static final int MSG_FAILED_LOAD = 1;
	enum STATE {STATE_STOP, STATE_PLAY, STATE_PAUSE};
	
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageButton btnPlayPause;
	private ImageButton btnOpen;
	private ImageButton btnRotateL;
	private ImageButton btnRotateR;
	private TextView tvPlayPause;
	private TextView tvFileName;

	private SharedPreferences m_Settings;
	private String m_szCurMediaPath = "";
	private String m_szCurMediaName = "";
	/**
	 * Full paths filled by CreatePhotoList; m_nPlayingPhotoIdx indexes into it and wraps at both
	 * ends.
	 */
	private Vector<String> m_vecPhoto = new Vector<String>();
	private int m_nPlayingPhotoIdx = 0;
	/**
	 * Replaced by setTimer whenever the delay changes, so the old instance must be cancelled
	 * before the new one is built.
	 */
	private CountDownTimer m_timer;
	private CountDownTimer m_Reminder_timer;
	/**
	 * Cleared after the reminder timer is first started, so a later file pick does not start it
	 * again.
	 */
	private boolean m_bNeedRemind = true;

	private ProgressDialog pd = null;
	private Thread m_dispThread = null;
	String appName = "";
	private STATE m_State = STATE.STATE_STOP;
	/**
	 * Read from and written to the "SlideShowDelay" preference.
	 */
	private int m_nSlideShowDelay = 4; //secs

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
        		Log.v("AWSENDER","Photo:: onKeyDown() KEYCODE_BACK");
        		String appName = getString(R.string.app_name);
        		
        		// Cancelled first so its onFinish cannot call PlayNextImage after the activity
        		// finishes.
        		m_timer.cancel();
    			try {
					Global.wpsClient.StopAll();
		    		// Only when the app name starts with this prefix does leaving the screen also
		    		// end the session with CleanUpInput and Logout.
		    		if(appName.toLowerCase().startsWith("photo sender")) {
						if(Global.wpsClient != null) {
							Global.wpsClient.CleanUpInput();
							Global.wpsClient.Logout();
						}
		    		}
				} catch (WPSException e) {
					Log.e("AWSENDER","Photo:: ",e);
					if (appName.toLowerCase().startsWith("photo sender"))
					{
						// The error is shown on the login context when no device index was chosen
						// or the announced login-disable code is zero, otherwise on the
						// device-scan context.
						if( Login.m_nSelectDeviceIndex == -1)
							Global.wpsClient.ShowErrorMessage(Global.m_LoginContext ,e);
						else if( WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0)
							Global.wpsClient.ShowErrorMessage(Global.m_LoginContext ,e);
						else
							Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
						Log.e("AWSENDER","Screen:: ", e);
					}
				}
    	    	finish();
    	    	break;
        }
		// The event still reaches super, so the default Back handling runs after finish() as well.
		return super.onKeyDown(keyCode, event);
    }

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","Photo:: onCreate()");
		/* Activity initialize */
		super.onCreate(savedInstanceState);
		/* Layout */		
		setContentView(R.layout.photo);
		
		// The screen does not follow the sensor, so turning the phone does not rotate this
		// activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// 5*60*1000 = 300000 ms, five minutes. The timer is only built here; onActivityResult
		// starts it.
		setReminderTimer(5*60*1000,5*60*1000);
		
		// Publishes this instance in a shared static field.
		Global.m_PhotoContext = this;
		appName = getString(R.string.app_name);
		
		/* Initialize button */
		btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
		btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
		btnPlayPause = (ImageButton)findViewById(R.id.ImageButtonPlayPause);
		btnOpen = (ImageButton)findViewById(R.id.ImageButtonOpen);
		btnRotateL = (ImageButton)findViewById(R.id.ImageButtonRotateL);
		btnRotateR = (ImageButton)findViewById(R.id.ImageButtonRotateR);
		// Navigation stays disabled until a photo has been picked; DrawButton enables it later.
		btnPrev.setEnabled(false);
		btnNext.setEnabled(false);
		btnPlayPause.setEnabled(false);
		btnRotateL.setEnabled(false);
		btnRotateR.setEnabled(false);
		tvPlayPause = (TextView)findViewById(R.id.TextViewPlayPause);
		tvFileName = (TextView)findViewById(R.id.TextViewFileName);
		
		/* Timer */
		m_Settings = getSharedPreferences("SPhone2TV-Pref",Context.MODE_PRIVATE);
		// setTimer takes milliseconds, so the default 4 becomes 4000 ms; the 1000 ms ticks do
		// nothing.
		m_nSlideShowDelay = m_Settings.getInt("SlideShowDelay", 4); //secs
		setTimer(m_nSlideShowDelay*1000, 1000);
			
		// For app names containing this text, the reminder is shown at once at startup unless byte
		// 11 of the announced model equals 49.
		if ( appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro"))
		{
			if (WPSClientAdapter.DevAnnounce.Model[11] != 49)
			{
		// The buy button opens a web page through ACTION_VIEW; the later button only closes the
		// dialog.
		new AlertDialog.Builder(Photo.this)
	    .setTitle(getString(R.string.STR_IDX_Screen_Reminder))
	    .setMessage(getString(R.string.STR_IDX_Screen_Reminder_Mes))
	    .setPositiveButton(getString(R.string.STR_IDX_Screen_BuyNow),new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog,int which) {
	    		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/store_Android_Sender.html"));	    		
                startActivity(marketIntent);
	    	}
	    })
	    .setNegativeButton(getString(R.string.STR_IDX_Screen_Later), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int which) {}
	    })
        .show();
	        }
		}

		
		/* button event */
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Prev");
				if(m_State == STATE.STATE_PLAY) {
					m_timer.cancel();
					m_State = STATE.STATE_PAUSE;
					DrawButton();
				}
				// Wraps backward: with 5 photos, index 0 becomes 4.
				m_nPlayingPhotoIdx--;
				if(m_nPlayingPhotoIdx < 0) {
					m_nPlayingPhotoIdx = m_vecPhoto.size()-1;
				}
				m_szCurMediaPath = m_vecPhoto.get(m_nPlayingPhotoIdx);
				// The name is the text after the last '/', for example "/sdcard/a/b.jpg" gives
				// "b.jpg".
				m_szCurMediaName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/")+1);
				// false keeps the current playlist. Unlike PlayNextImage, this path does not reset
				// the rotation.
				StartPlayMedia(false);
			}
		});
		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Play/Pause");
				onClickedButtonPlayPause();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Next");
				if(m_State == STATE.STATE_PLAY) {
					m_timer.cancel();
					m_State = STATE.STATE_PAUSE;
					DrawButton();
				}
				// PlayNextImage also resets the rotation to 0.
				PlayNextImage();
			}
		});
		
		btnOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Open = ");
				
				// Is there any SD card?
				File f = new File("/sdcard");
		        // The browser is opened only if /sdcard exists and can be listed; otherwise an
		        // error box is shown.
		        if (f.exists() && f.listFiles() != null) {
                    /* Open File Browser */
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    String szDefaultFolder  = m_Settings.getString("PhotoFolder", "/sdcard");
                    // The last used folder is reused, but falls back to /sdcard if it no longer
                    // exists.
                    if ( !szDefaultFolder.equals("/sdcard") ) {
                    	File folder = new File(szDefaultFolder);
                    	if ( !folder.exists() ) {
                    		szDefaultFolder = "/sdcard";
                    	}
                    }
    				bundle.putString("type", "Photo");  //File type to browse
    				bundle.putString("folder", szDefaultFolder);  //The start you want to show folder
    				intent.putExtras(bundle);
    				intent.setClass(Photo.this, FileBrowser.class);
    				// onActivityResult does not check this request code; it acts on the result
    				// code alone.
    				startActivityForResult(intent, 0);
		        } else {
		        	Global.MessageBox(Photo.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_NoSDCard), 0, true, false);
		        }
			}
		});
		
		btnRotateL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Rotate");
				if(m_State == STATE.STATE_PLAY) {
					m_timer.cancel();
					m_State = STATE.STATE_PAUSE;
					DrawButton();
				}
				// Adding 360 before subtracting 90 keeps the value non-negative: 0 gives 270, 90
				// gives 0. The same file is then sent again with the new angle.
				Global.wpsClient.SetRotateDegree((Global.wpsClient.GetRotateDegree()+360-90)%360);
				StartPlayMedia(false);
			}
		});
		
		btnRotateR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER","Photo:: Click Rotate");
				if(m_State == STATE.STATE_PLAY) {
					m_timer.cancel();
					m_State = STATE.STATE_PAUSE;
					DrawButton();
				}
				// Turns 90 degrees the other way: 270 gives (270+90)%360 = 0.
				Global.wpsClient.SetRotateDegree((Global.wpsClient.GetRotateDegree()+90)%360);
				StartPlayMedia(false);
			}
		});		
	}
	
	@Override
	protected void onDestroy() {
		Log.v("AWSENDER","Photo:: onDestroy()");
		// Both timers are cancelled so neither fires on a destroyed activity.
		if(m_timer != null) {
			m_timer.cancel();
		}
		if (m_Reminder_timer != null)
		{
			m_Reminder_timer.cancel();
			m_Reminder_timer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v("AWSENDER","Photo:: onCreateOptionsMenu()");
		boolean result = super.onCreateOptionsMenu(menu);
        SubMenu subMenu = menu.addSubMenu(GROUP_MENU, GROUP_MENU, 0, getString(R.string.STR_IDX_Menu_SlideShowDelay));
        subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_2SEC, 0, getString(R.string.STR_IDX_Menu_2s));
        subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_4SEC, 1, getString(R.string.STR_IDX_Menu_4s));
        subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_6SEC, 2, getString(R.string.STR_IDX_Menu_6s));
        subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_8SEC, 3, getString(R.string.STR_IDX_Menu_8s));       
        subMenu.setGroupCheckable(GROUP_SUBMENU_SLIDE_SHOW_DELAY, true, true);
    	int slideshowDelay = m_Settings.getInt("SlideShowDelay", 4);
        // The saved delay maps to its position in the submenu: 2→0, 4→1, 6→2, 8→3, matching the
        // order values given to add().
        subMenu.getItem(slideshowDelay/2-1).setChecked(true);
        return result;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v("AWSENDER","Photo:: onOptionsItemSelected()");

        // The result from super is ignored; this method returns true for every item.
        super.onOptionsItemSelected(item);
        if(item.getGroupId() == GROUP_SUBMENU_SLIDE_SHOW_DELAY) {
        	SharedPreferences.Editor editor = m_Settings.edit();
            switch (item.getItemId()) {
                case ID_MENU_ITEM_2SEC:
                	editor.putInt("SlideShowDelay", 2);
                	m_nSlideShowDelay = 2;
                    break;
                case ID_MENU_ITEM_4SEC:
                	editor.putInt("SlideShowDelay", 4);
                	m_nSlideShowDelay = 4;
                    break;
                case ID_MENU_ITEM_6SEC:
                	editor.putInt("SlideShowDelay", 6);
                	m_nSlideShowDelay = 6;
                    break;
                case ID_MENU_ITEM_8SEC:
                	editor.putInt("SlideShowDelay", 8);
                	m_nSlideShowDelay = 8;
                    break;                    
            }
            Log.i("AWSENDER","Photo:: Set slide show delay to "+m_nSlideShowDelay+" seconds");
            // The running countdown is cancelled and rebuilt with the new length; a slide show
            // that is playing goes on with the new delay.
            m_timer.cancel();
            setTimer(m_nSlideShowDelay*1000, 1000);
            if(m_State == STATE.STATE_PLAY) {
                m_timer.start();
            }
            item.setChecked(true);
            // Committing lets the next onCreate read the new delay.
            editor.commit();
        }
		return true;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		// Only RESULT_OK with a non-empty file name changes anything.
  		switch(resultCode){
  		case RESULT_OK:
  			Log.v("AWSENDER","Photo:: onActivityResult() resultCode=RESULT_OK");
  			Bundle bundle = data.getExtras();
  			String szPath = bundle.getString("path");
  			// A path ending in '/' gives an empty name, which falls through to the "nothing
  			// selected" branch.
  			String szFileName = szPath.substring(szPath.lastIndexOf("/")+1);
  			if(szFileName.length() > 0) {
  	  			m_szCurMediaPath = szPath;
  	  			m_szCurMediaName = szFileName;
  	  			Log.d("AWSENDER", "Photo:: Open file path: "+m_szCurMediaPath);
  	  			SharedPreferences.Editor editor = m_Settings.edit();
  	  	        // The folder is the text before the last '/', for example "/sdcard/DCIM/x.jpg"
  	  	        // gives "/sdcard/DCIM".
  	  	        editor.putString("PhotoFolder", szPath.substring(0,szPath.lastIndexOf("/")));
  	  	        editor.commit();
  	  			m_timer.cancel();
  	  			// A newly picked photo starts paused, so it does not advance until Play is
  	  			// pressed.
  	  			m_State = STATE.STATE_PAUSE;
  	  			DrawButton();
  	  			// For the same app names and model check as onCreate, the reminder timer starts on
  	  			// the first pick only, because m_bNeedRemind is then cleared.
  	  			if ((appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro")) && WPSClientAdapter.DevAnnounce.Model[11] != 49 && m_bNeedRemind)
	  			{
		  			m_Reminder_timer.start();
		  			m_bNeedRemind = false;
	  			}
  	  			// true makes the load thread rebuild the playlist from the picked file's folder.
  	  			StartPlayMedia(true);
  			}
  			else {
  				Log.v("AWSENDER","Photo:: File length <= 0 (Nothing selected)");
  			}
  			break;
  		case RESULT_CANCELED:
  			break;
  		default:
  			break;
    	}
    }
	
	/**
	 * Only the stop state rewrites the file-name label; the other states leave it to
	 * StartPlayMedia. In the stop state, Play is enabled only once a path is set.
	 */
	protected void DrawButton() {
		Log.v("AWSENDER","Photo:: DrawButton()");
		switch(m_State) {
		case STATE_STOP:
			btnPlayPause.setImageResource(R.drawable.btn_play);
			tvPlayPause.setText("Play");
			btnPlayPause.setEnabled(m_szCurMediaPath.length()>0);
			btnNext.setEnabled(false);
			btnPrev.setEnabled(false);
			btnRotateL.setEnabled(false);
			btnRotateR.setEnabled(false);
			btnOpen.setEnabled(true);
			tvFileName.setText(m_szCurMediaName.length()>0?m_szCurMediaName:"");
			break;
		case STATE_PLAY:
			btnPlayPause.setImageResource(R.drawable.btn_pause);
			tvPlayPause.setText(getString(R.string.STR_IDX_Photo_Pause));
			btnPlayPause.setEnabled(true);
			btnNext.setEnabled(true);
			btnPrev.setEnabled(true);
			btnRotateL.setEnabled(true);
			btnRotateR.setEnabled(true);
			btnOpen.setEnabled(true);
			break;
		case STATE_PAUSE:
			btnPlayPause.setImageResource(R.drawable.btn_play);
			tvPlayPause.setText(getString(R.string.STR_IDX_Photo_Play));
			btnPlayPause.setEnabled(true);
			btnNext.setEnabled(true);
			btnPrev.setEnabled(true);
			btnRotateL.setEnabled(true);
			btnRotateR.setEnabled(true);
			btnOpen.setEnabled(true);
			break;
		}
	}
	
	/**
	 * Returns true in every case and does not wait for the transfer; success or failure arrives
	 * later through MessageHandler. DrawButton and the label update run before the load ends.
	 */
	protected boolean StartPlayMedia(final boolean bStartByFileDialog) {
		Log.d("AWSENDER", "Photo:: StartPlayMedia() "+bStartByFileDialog);
		boolean bRet = true;
	    
		// The progress dialog is kept in pd so the worker thread can dismiss it.
		pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_Loading));
		m_dispThread = new Thread() {
			public void run() {
				if(bStartByFileDialog) {
					// The playlist is built on the worker thread before sending, and this sets
					// m_nPlayingPhotoIdx for the picked file.
					CreatePhotoList();
				}
		        try {		        	
	        		// Blocks this thread until the client returns or throws WPSException.
	        		Global.wpsClient.PlayImageFile(m_szCurMediaPath, Screen.SPLS_FULL_SCREEN);
					pd.dismiss();
					Message m = new Message();
					m.what = MSG_FINISH_LOAD;
					// MessageHandler was created with the no-argument Handler constructor on the
					// thread that built the activity, so handleMessage runs there rather than on
					// this worker.
					MessageHandler.sendMessage(m);
		        } catch (WPSException e) {
		        	Log.e("AWSENDER","Photo:: ",e);
		        	pd.dismiss();
		    		Global.wpsClient.ShowErrorMessage(Photo.this,e);
		    		Message m = new Message();
					m.what = MSG_FAILED_LOAD;
					MessageHandler.sendMessage(m);
		    		return;
		        } finally {
		        	pd.dismiss();
		        }
			}
		};
		m_dispThread.start();
		DrawButton();
		tvFileName.setText(m_szCurMediaName);
		return bRet;
	}
	
	protected void CreatePhotoList() {
		Log.v("AWSENDER","Photo:: CreatePhotoList()");
		// find all the jpeg files in this folder
		String szFolderPath = m_szCurMediaPath.substring(0,m_szCurMediaPath.lastIndexOf("/"));
		File dir = new File(szFolderPath);
	    FileFilter filter = new FileFilter(){
	         public boolean accept(File file) {
	        	 // The extension is the text after the last '.'; a name with no '.' yields the
	        	 // whole name and is rejected unless it is exactly "jpg" or "jpeg".
	        	 String szFileExt = file.getName().substring(file.getName().lastIndexOf(".")+1);
	             return ( (szFileExt.equalsIgnoreCase("jpg")) || (szFileExt.equalsIgnoreCase("jpeg")) ); 
	         }
	    };
	    // File.listFiles gives no ordering guarantee, so playlist order follows what the file
	    // system returns.
	    File[] files = dir.listFiles(filter);
	    m_vecPhoto.clear();
	    for(int i=0; i<files.length; i++) {
	    	m_vecPhoto.addElement(files[i].getPath());
	    	// The case-insensitive name match sets the playing index; if nothing matches, the
	    	// previous index is kept.
	    	if(files[i].getName().equalsIgnoreCase(m_szCurMediaName)) {
	    		m_nPlayingPhotoIdx = i;
	    	}
	    }
	    Log.d("AWSENDER","Photo:: Total jpeg list number: "+files.length);
	}

	protected boolean PlayNextImage() {
		Log.v("AWSENDER","Photo:: PlayNextImage()");
		// Wraps forward: with 3 photos, index 2 becomes 0.
		m_nPlayingPhotoIdx++;
		if(m_nPlayingPhotoIdx >= m_vecPhoto.size()) {
			m_nPlayingPhotoIdx = 0;
		}
		m_szCurMediaPath = m_vecPhoto.get(m_nPlayingPhotoIdx);
		m_szCurMediaName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/")+1);
		
		// Every newly shown photo starts unrotated.
		Global.wpsClient.SetRotateDegree(0);
		return StartPlayMedia(false);
	}	

	/**
	 * Starting from stop or pause starts the countdown, so the first advance comes after one full
	 * delay.
	 */
	protected void onClickedButtonPlayPause() {
		Log.v("AWSENDER","Photo:: onClickedButtonPlayPause()");
		if(m_State == STATE.STATE_PLAY) {
			m_timer.cancel();
			m_State = STATE.STATE_PAUSE;
		} else {
			m_timer.start();
			m_State = STATE.STATE_PLAY;
		}
		// The redraw is posted to the UI thread because this method is also reached from
		// MessageHandler and onMediaStop.
		runOnUiThread(new Runnable() { 
			public void run() {
				DrawButton();
			}
		});
	}

	/**
	 * onTick is empty, so only onFinish matters. Each start() counts the full delay again, which
	 * is how MessageHandler re-arms it after each photo.
	 */
	protected void setTimer(int delay, int tick) {
		Log.v("AWSENDER","Photo:: setTimer()");
		m_timer = new CountDownTimer(delay, tick) {
        	public void onTick(long millisUntilFinished) {}
        	public void onFinish() {
        		PlayNextImage();
        	}
        };
	}
	public void onMediaStop(byte pucSplit) {
		Log.v("AWSENDER","Photo:: onMediaStop()");
		// Pauses a playing show through the same toggle as the button, so the timer is cancelled
		// and the buttons redrawn.
		if(m_State == STATE.STATE_PLAY) {
			onClickedButtonPlayPause();
		}
	}
	/**
	 * Each start() shows the reminder dialog once, after the full delay.
	 */
	protected void setReminderTimer(int delay, int tick) {
		Log.v("AWSENDER","Screen:: setTimer()");
		m_Reminder_timer = new CountDownTimer(delay, tick) {
        	public void onTick(long millisUntilFinished) {}
        	public void onFinish() {
        		new AlertDialog.Builder(Photo.this)
        	    .setTitle(getString(R.string.STR_IDX_Screen_Reminder))
        	    .setMessage(getString(R.string.STR_IDX_Screen_Reminder_Mes))
        	    .setPositiveButton(getString(R.string.STR_IDX_Screen_BuyNow),new DialogInterface.OnClickListener(){
        	    	public void onClick(DialogInterface dialog,int which) {
        	    		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/store_Android_Sender.html"));	    		
                        startActivity(marketIntent);
        	    	}
        	    })
        	    .setNegativeButton(getString(R.string.STR_IDX_Screen_Later), new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog,int which) {}
        	    })
                .show();
        	}
        };
	}
	
	Handler MessageHandler = new Handler ()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_FINISH_LOAD :
				Log.v("AWSENDER","Photo:: handleMessage get MSG_FINISH_LOAD.");
				// The next photo is queued only after this one has loaded, and only if the show is
				// still playing.
				if(m_State == STATE.STATE_PLAY) {
	        		m_timer.start();
        		}
				break;
			case MSG_FAILED_LOAD :
				Log.v("AWSENDER","Photo:: handleMessage get MSG_FAILED_LOAD.");
				// On a failed load, a playing show is paused rather than skipping ahead.
				if(m_State == STATE.STATE_PLAY) {
					onClickedButtonPlayPause();
        		}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
