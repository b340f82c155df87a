/*
 * Runs a photo slide show that sends pictures to a remote display through Global.wpsClient. The
 * user picks a JPEG in a file browser activity, and the other JPEGs in its folder fill a Gallery
 * strip. Each photo is sent by a worker thread. The play state m_State, the index
 * m_nPlayingPhotoIdx and the path list m_vecPhoto are shared by the buttons, the gallery listeners
 * and the slide timer. The CountDownTimer from setTimer calls PlayNextImage when it runs out, and
 * StartPlayMedia's thread then reports to MessageHandler, which restarts the timer only while
 * playing.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.wps.WPSException;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

public class PhotoPreview extends Activity {
	
	private static int SELECT_PICTURE = 1;
	
	/**
	 * STOP holds only until a photo is opened; after that the code moves only between PLAY and
	 * PAUSE.
	 */
	enum STATE {
		STATE_STOP, STATE_PLAY, STATE_PAUSE
	}
	
	private String m_szCurMediaPath = "";
	private String m_szCurMediaName = "";	
	/**
	 * Full paths of the JPEGs in the opened photo's folder, in listFiles order. CreatePhotoList
	 * rebuilds it, and it is indexed both by m_nPlayingPhotoIdx and by gallery positions.
	 */
	private Vector<String> m_vecPhoto = new Vector<String>();
	/**
	 * Index into m_vecPhoto. Prev and Next wrap it around at both ends.
	 */
	private int m_nPlayingPhotoIdx = 0;  // Keep playing index
	/**
	 * Cleared when the reminder timer is first started, so onActivityResult arms the reminder at
	 * most once per activity.
	 */
	private boolean m_bNeedRemind = true;
	/**
	 * Progress dialog shared by StartPlayMedia and onActivityResult. Each new dialog replaces the
	 * reference, so a later dismiss acts on the newest one.
	 */
	private ProgressDialog pd = null;
	private Thread m_dispThread = null;
	String appName = "";

	public Gallery photoGallery = null;
	public PhotoAdapter photoAdapter = null;
	
    /**
     * Set by the UI thread just before it joins the previous worker thread, so that thread can end
     * its loops early.
     */
    volatile boolean flagToStopThread = false;
    volatile boolean flagToDisplayThread = false;
    
    Thread freeBitmap = null;
    Thread displayBitmap = null;
	
    
	private ImageButton btnPrev, btnNext, btnPlayPause, btnOpen, btnRotateL, btnRotateR;
	private TextView tvPlayPause, tvFileName;
	private SharedPreferences m_Settings;
	/**
	 * Replaced by setTimer whenever the delay changes, because a CountDownTimer's length is fixed
	 * when it is built.
	 */
	private CountDownTimer m_timer;			// Timer for slide show delay
	/**
	 * One-shot purchase reminder built by setReminderTimer. It is started only from
	 * onActivityResult.
	 */
	private CountDownTimer m_Reminder_timer;
	
	private STATE m_State = STATE.STATE_STOP;
	/**
	 * Delay in seconds, loaded from the preferences in onCreate and changed from the options menu.
	 */
	private int m_nSlideShowDelay = 4;		// 4 seconds

	public static final int GROUP_MENU = 0;
	public static final int GROUP_SUBMENU_SLIDE_SHOW_DELAY = 1;
	
	/**
	 * Item ids equal the delay in seconds. onCreateOptionsMenu finds the checked item from the
	 * stored delay alone, as position delay/2 - 1.
	 */
	public static final int ID_MENU_ITEM_2SEC = 2;
	public static final int ID_MENU_ITEM_4SEC = 4;
	public static final int ID_MENU_ITEM_6SEC = 6;
	public static final int ID_MENU_ITEM_8SEC = 8;
	
	/**
	 * Codes that the display thread posts to MessageHandler when a send finishes or fails.
	 */
	protected static final int	MSG_FINISH_LOAD	= 0;
	protected static final int	MSG_FAILED_LOAD	= 1;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	Log.v("AWSENDER", "Photo:: onKeyDown() KEYCODE_BACK");

            	String appName = getString(R.string.app_name);
        		// Disconnect and logout
                m_timer.cancel();
        		
             	try {
         				Global.wpsClient.StopAll();			
         				// Disconnect and logout if the app is Photo Sender
        				if (appName.toLowerCase().startsWith("photo sender")) {
        					if (Global.wpsClient != null) {
        						Global.wpsClient.CleanUpInput();
        						Global.wpsClient.Logout();
        					}
        				}
        				
    				} catch (WPSException e) {
    					Log.e("AWSENDER", "Photo:: ", e);
						if (appName.toLowerCase().startsWith("photo sender")) {
							// The error is shown against the login screen's context, except when a
							// device was picked from the scan list and Disable_Login_Code is
							// nonzero; then the device scan screen's context is used.
							if (Login.m_nSelectDeviceIndex == -1) {
							    Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
							}
							else {
								if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0) {
									Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
								} else {
									Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
								}
								
							}
									
							Log.e("AWSENDER", "Screen:: ", e);
						}
        			}
             	// finish() runs whether or not the logout threw.
             	finish();
                break;
        }
		
		// The key still reaches the base class, so Back also gets its default handling.
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		Log.v("AWSENDER", "PhotoPreview:: onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// 5 * 60 * 1000 = 300000 ms, with a tick of the same length, so only onFinish matters. The
		// timer is only built here.
		setReminderTimer(5 * 60 * 1000, 5 * 60 * 1000);
		
		Global.m_PhotoContext = this;

		photoGallery = (Gallery) findViewById(R.id.PhotoGallery);
		// Selection callbacks come only after a fling settles, so the cache work in onItemSelected
		// runs once per stop, not once for every item passed.
		photoGallery.setCallbackDuringFling(false);
		photoGallery.setSpacing(0);
		// Stays hidden until CreatePhotoList finds at least one JPEG.
		photoGallery.setVisibility(View.GONE);
		
		photoGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// A long press sends the pressed photo at once. It pauses a running show and resets
			// rotation to 0. It returns StartPlayMedia's result, which is always true, so the
			// press is consumed.
			public boolean onItemLongClick(
				AdapterView<?> parent, View view, int position, long id) {
				
				m_timer.cancel();
	    		m_State = STATE.STATE_PAUSE;	    		
	    		DrawButton();
				
				photoGallery.setSelection(position);
				m_nPlayingPhotoIdx = position;
				m_szCurMediaPath = m_vecPhoto.get(position);
				m_szCurMediaName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);

				Global.wpsClient.SetRotateDegree(0);
				return StartPlayMedia(false);
			}
		});
		
		photoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								
				// Takes the last path segment, e.g. /sdcard/DCIM/a.jpg gives a.jpg.
				String[] temp = photoAdapter.data.get(position).split("/");
				String FileName = temp[temp.length-1];
				tvFileName.setText(FileName);
				
		        // The previous worker threads are joined before a new one starts. Setting the flag
		        // first lets a previous loop stop after its next successful clear. The join blocks
		        // the UI thread until that thread ends.
		        if (freeBitmap != null) {
		        	try {
		    			flagToStopThread = true;
		        		freeBitmap.join();
		        		flagToStopThread = false;
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
		        }
		        
				if (displayBitmap != null) {
		        	try {
		    			flagToDisplayThread = true;
		        		displayBitmap.join();
		        		flagToDisplayThread = false;
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
		        }
		        
		        
		        // Frees cached bitmaps for items well outside the visible range. For example, with
		        // items 5..7 visible among 20, it clears 0..3 and 8..19, and keeps 4 along with
		        // the visible ones.
		        freeBitmap = new Thread() {
		    		@Override
		            public void run() {
		    		    		    			
		    			for (int i = 0; i < photoGallery.getFirstVisiblePosition()-1; i++){
		    				if (photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.data.get(i))
		    						&& flagToStopThread)
		    				{
		    					break;
		    				}
		    			}
		    			
		    			for (int j = photoGallery.getLastVisiblePosition()+1; j < photoAdapter.data.size(); j++){
		    				if (photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.data.get(j))
		    						&& flagToStopThread)
		    				{
		    					break;
		    				}
		    			}
		    			
		    			// Asks the VM to collect the bitmaps whose cache references were just
		    			// dropped.
		    			System.gc();
		    		}
		        };
		        
		        freeBitmap.start();
		        // Restarts loading and refreshes the adapter so the items now visible reload their
		        // images.
		        photoAdapter.startToLoadImage();
		        photoAdapter.notifyDataSetChanged();   
		        
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
		
		// When the finger lifts, the adapter stops loading images. Returning false lets the
		// Gallery still receive the event for scrolling and clicks.
		photoGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		          case MotionEvent.ACTION_DOWN:
		          case MotionEvent.ACTION_POINTER_DOWN:
		          break;
		          case MotionEvent.ACTION_UP:
		        	 photoAdapter.stopToLoadImage();
		          break;
		          case MotionEvent.ACTION_POINTER_UP:
		          case MotionEvent.ACTION_MOVE:
		          break;
		        }
		        return false;

			}
		});
		
		// Create button and set it false
		btnPrev = (ImageButton) findViewById(R.id.ImageButtonPrev);
		btnNext = (ImageButton) findViewById(R.id.ImageButtonNext);
		btnPlayPause = (ImageButton) findViewById(R.id.ImageButtonPlayPause);
		btnOpen = (ImageButton) findViewById(R.id.ImageButtonOpen);
		btnRotateL = (ImageButton)findViewById(R.id.ImageButtonRotateL);
		btnRotateR = (ImageButton) findViewById(R.id.ImageButtonRotateR);
		
		// Stay disabled until DrawButton enables them after a photo is opened.
		btnPrev.setEnabled(false);
		btnNext.setEnabled(false);
		btnPlayPause.setEnabled(false);
		btnRotateL.setEnabled(false);
		btnRotateR.setEnabled(false);
		
		tvPlayPause = (TextView) findViewById(R.id.TextViewPlayPause);
		tvFileName = (TextView) findViewById(R.id.TextViewFileName);
		
		// Holds SlideShowDelay (seconds) and PhotoFolder (the last folder opened).
		m_Settings = getSharedPreferences("SPhone2TV-Pref", MODE_PRIVATE);

		// Set slide show delay
		m_nSlideShowDelay = m_Settings.getInt("SlideShowDelay", 4);
		// Builds the slide timer but does not start it. For example, a stored 6 gives a 6000 ms
		// countdown with 1000 ms ticks.
		setTimer(m_nSlideShowDelay * 1000, 1 * 1000);
		
		appName = getString(R.string.app_name);

		// For builds whose app name contains this text, a purchase reminder is shown at start
		// whenever character 11 of the announced device model is not '1'.
		if (appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro"))
		{
			if(WPSClientAdapter.DevAnnounce.Model[11] != '1') {
				new AlertDialog.Builder(this)
		    	 .setTitle(getString(R.string.STR_IDX_Screen_Reminder))
		    	 .setMessage(getString(R.string.STR_IDX_Screen_Reminder_Mes))
		    	 .setPositiveButton(getString(R.string.STR_IDX_Screen_BuyNow), 
		    			 new DialogInterface.OnClickListener() {
		    		 
			    	 @Override
			    	 public void onClick(DialogInterface dialog, int which) {
		    			 // The positive button opens a web page with ACTION_VIEW; the negative
		    			 // button only closes the dialog.
		    			 Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.shop.example/store_Android_Sender.html"));
		    			 startActivity(marketIntent);
		    			 
			    	 }
		    	 })
		    	 .setNegativeButton(getString(R.string.STR_IDX_Screen_Later), 
		    			 new DialogInterface.OnClickListener() {
		    		 
			    	 @Override
			    	 public void onClick(DialogInterface dialog, int which) {
			    	 }
		    	 })
		    	 .show();
			}
		}
		
		// Button "Previous"
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PhotoPreview:: Click Prev");
				
				// It is playing now, take following actions to pause the timer
	    		if (m_State == STATE.STATE_PLAY) {
	    			m_timer.cancel();
	    			m_State = STATE.STATE_PAUSE;
	    			DrawButton();
	    		}
				
				// Play previous
				m_nPlayingPhotoIdx--;
				if (m_nPlayingPhotoIdx < 0) {
					m_nPlayingPhotoIdx = m_vecPhoto.size() - 1;
				}
				photoGallery.setSelection(m_nPlayingPhotoIdx);
				m_szCurMediaPath = m_vecPhoto.get(m_nPlayingPhotoIdx);
				m_szCurMediaName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);

				StartPlayMedia(false);
			}
		});
		
		// Button "Play/Pause"
		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.v("AWSENDER", "PhotoPreview:: Click Play/Pause");
				
				onClickedButtonPlayPause();
			}
		});
		
		// Button "Next"
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.v("AWSENDER", "PhotoPreview:: Click Next");
				
				if (m_State == STATE.STATE_PLAY) {
					m_timer.cancel();
					m_State = STATE.STATE_PAUSE;
					DrawButton();
				}
				
				// Play next one
				PlayNextImage();
			}
		});
				
		// Button "Open"
		btnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PhotoPreview:: Click Open");
				
				// Drops all cached images before leaving for the file browser.
				if(photoAdapter != null) {
					photoAdapter.imageLoader.clearCache();
					photoAdapter.notifyDataSetChanged();
				}
				
				// Check sd card
				File f = new File("/sdcard");
				// A missing /sdcard, or one that cannot be listed, counts as no card and ends the
				// click with a message.
				if (!f.exists() || f.listFiles() == null) {
					Global.MessageBox(PhotoPreview.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_NoSDCard), 0, true, false);
					return;
	    		}
	    		
				// Enter file browser
				Intent i = new Intent();
				Bundle bundle = new Bundle();
				// The browser opens in the last used photo folder, or in /sdcard if that folder no
				// longer exists.
				String szDefaultFolder = m_Settings.getString("PhotoFolder", "/sdcard");
				
				if (!szDefaultFolder.equals("/sdcard")) {
					File folder = new File(szDefaultFolder);
					if (!folder.exists()) {
						szDefaultFolder = "/sdcard";
					}
				}
				bundle.putString("type", "Photo");
				bundle.putString("folder", szDefaultFolder);
		        i.putExtras(bundle);
		        i.setClass(PhotoPreview.this, FileBrowser.class);
				// The browser's answer comes back in onActivityResult, which checks only
				// resultCode.
				startActivityForResult(i, 0);
			}	
		});
		
		// Button "Rotate"
		btnRotateL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PhotoPreview:: Click Rotate");
				
				// It is playing now, take following actions to pause the timer
	    		if (m_State == STATE.STATE_PLAY) {
	    			m_timer.cancel();
	    			m_State = STATE.STATE_PAUSE;
	    			DrawButton();
	    		}
	    		
	    		// Rotates 90 degrees left. Adding 360 keeps the value nonnegative before the
	    		// modulo, e.g. 0 gives (0 + 360 - 90) % 360 = 270. The photo is then sent again.
	    		Global.wpsClient.SetRotateDegree((Global.wpsClient.GetRotateDegree() + 360 - 90) % 360);

				StartPlayMedia(false);
			}
		});

		// Button "Rotate"
		btnRotateR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PhotoPreview:: Click Rotate");
				
				// It is playing now, take following actions to pause the timer
	    		if (m_State == STATE.STATE_PLAY) {
	    			m_timer.cancel();
	    			m_State = STATE.STATE_PAUSE;
	    			DrawButton();
	    		}
	    		
	    		// Rotates 90 degrees right, e.g. 270 gives (270 + 90) % 360 = 0, and the photo is
	    		// sent again.
	    		Global.wpsClient.SetRotateDegree((Global.wpsClient.GetRotateDegree() + 90) % 360);

				StartPlayMedia(false);
			}
		});
	}
	
	 @Override
	 protected void onDestroy() {

		 Log.v("AWSENDER", "PhotoPreview:: onDestroy()");
		 
		 	if(photoAdapter != null) {
		 		photoAdapter.imageLoader.stopThread();
			}
			
		 	if(photoGallery != null) {
		 		photoGallery.setAdapter(null);
		 	}
			
			if(m_timer != null) {
				m_timer.cancel();
			}
			
			if (m_Reminder_timer != null) {
				m_Reminder_timer.cancel();
				m_Reminder_timer = null;
			}
		 
	    	super.onDestroy();
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		Log.v("AWSENDER", "PhotoPreview:: onCreateOptionsMenu()");
		
		boolean result = super.onCreateOptionsMenu(menu);
				
		SubMenu subMenu = menu.addSubMenu(GROUP_MENU, GROUP_MENU,
				0, getString(R.string.STR_IDX_Menu_SlideShowDelay));		
		
		subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_2SEC, 0, getString(R.string.STR_IDX_Menu_2s));
		subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_4SEC, 1, getString(R.string.STR_IDX_Menu_4s));
		subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_6SEC, 2, getString(R.string.STR_IDX_Menu_6s));
		subMenu.add(GROUP_SUBMENU_SLIDE_SHOW_DELAY, ID_MENU_ITEM_8SEC, 3, getString(R.string.STR_IDX_Menu_8s));
		// Makes the delay items an exclusive group, so checking one unchecks the rest.
		subMenu.setGroupCheckable(GROUP_SUBMENU_SLIDE_SHOW_DELAY, true, true);
		
		int slideshowDelay = m_Settings.getInt("SlideShowDelay", 4);
		// Maps a stored delay of 2/4/6/8 to item 0..3, e.g. 8 gives 8/2 - 1 = 3.
		subMenu.getItem((slideshowDelay / 2) - 1).setChecked(true);

		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Log.v("AWSENDER", "PhotoPreview:: onOptionsItemSelected()");
		
		// The base result is ignored; this method always returns true.
		super.onOptionsItemSelected(item);
		
		int groupId = item.getGroupId();
		
		SharedPreferences.Editor editor;
		
		// Only the delay items act. The submenu header has group GROUP_MENU and falls through to
		// return true.
		if (groupId == GROUP_SUBMENU_SLIDE_SHOW_DELAY) {
			
			editor = m_Settings.edit();
			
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
			
			Log.i("AWSENDER", "Photo:: Set slide show delay to " + m_nSlideShowDelay + " seconds");

			// The running timer is cancelled and replaced; a playing slide show goes on with the
			// new delay.
			m_timer.cancel();
			setTimer(m_nSlideShowDelay * 1000, 1 * 1000);
			if (m_State == STATE.STATE_PLAY) {
				m_timer.start();
			}
			
			item.setChecked(true);			
			// Saves the choice so the next onCreate and onCreateOptionsMenu read it.
			editor.commit();
		}		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case Activity.RESULT_OK:
				
				Log.v("AWSENDER", "PhotoPreview:: onActivityResult() resultCode=RESULT_OK");
		
				String szPath = data.getExtras().getString("path");
				
				if (szPath == null) {
				    szPath = data.getDataString();
				    if (szPath.contains("file://")) {
				        szPath = szPath.substring(7);
				    }
				}

				// The name is empty when the path ends in '/', which is taken as nothing selected.
				String szFileName = szPath.substring(szPath.lastIndexOf("/") + 1);
				int nFileLen = szFileName.length();
				
				// Get media
				if (nFileLen > 0) {
					m_szCurMediaPath = szPath;
					m_szCurMediaName = szFileName;

					Log.d("AWSENDER", "Photo:: Open file path: " + m_szCurMediaPath);
				    // Save this file's folder
				    SharedPreferences.Editor editor = m_Settings.edit();
				    // Stores the file's folder so the next Open starts there.
				    String folderName = szPath.substring(0, szPath.lastIndexOf("/"));
				    editor.putString("PhotoFolder", folderName);
				    editor.commit();

				    // Opening a file pauses any running show before the new photo is sent.
				    m_timer.cancel();
			    	m_State = STATE.STATE_PAUSE;			
			    	DrawButton();	
			    				    
					// The extension is the text after the last dot; a name without a dot uses the
					// whole name. Only jpg, in any case, is sent at once. Anything else, jpeg
					// included, shows a decode-error toast and still lists the folder's JPEGs.
					String picType = null;
					int index = szFileName.lastIndexOf('.');
					picType = szFileName.substring(index+1);
					if(picType.toLowerCase().equals("jpg")) {
						// Warning for the trial version
						if (appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro")) {
							// The reminder is armed the first time a JPEG is opened, and only when
							// character 11 of the model is not '1'.
							if (WPSClientAdapter.DevAnnounce.Model[11] != '1' && m_bNeedRemind == true) {
								m_Reminder_timer.start();
								m_bNeedRemind = false;
							}
						}
						// Play
						StartPlayMedia(true);
					} else {
						Toast toast = Toast.makeText(getApplicationContext(), picType + getString(R.string.STR_IDX_Photo_Decode_Error), Toast.LENGTH_LONG);
					    toast.show();
						pd = ProgressDialog.show(this,"",getString(R.string.STR_IDX_Loading));
						// Called from the UI thread, so runOnUiThread runs the list build at once
						// and the dialog is dismissed right after.
						PhotoPreview.this.runOnUiThread(new Runnable(){
							public void run() {
								CreatePhotoList();
								pd.dismiss();
							}
						});
					}	
				} else {
					Log.v("AWSENDER", "PhotoPreview:: File length <= 0 (Nothing selected)");
				}
				break;
			}	
	}
	
	/**
	 * Resolves a content URI to the path in the MediaStore DATA column of the first row. Returns
	 * null when the query gives no cursor.
	 */
	protected String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if (cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } else {
	    	return null;
	    }
		
	}
	
	/**
	 * Sets button images, labels and enabled states from m_State. In STOP, Play is enabled only
	 * once a media path is set. PLAY and PAUSE enable every control and differ only in the
	 * Play/Pause image and label.
	 */
	protected void DrawButton() {
		
		Log.v("AWSENDER", "Photo:: DrawButton()");
		
		switch (m_State) {	
			case STATE_STOP:
				btnPlayPause.setImageResource(R.drawable.btn_play);
				tvPlayPause.setText("Play");
				btnPlayPause.setEnabled(m_szCurMediaPath.length() > 0);
				btnNext.setEnabled(false);
				btnPrev.setEnabled(false);
				btnRotateL.setEnabled(false);
				btnRotateR.setEnabled(false);
					
				btnOpen.setEnabled(true);
			
				tvFileName.setText(m_szCurMediaName.length() > 0 ? m_szCurMediaName : "");
				
				break;
			case STATE_PLAY:
				btnPlayPause.setImageResource(R.drawable.btn_pause);
				tvPlayPause.setText("Pause");
				btnPlayPause.setEnabled(true);
				btnNext.setEnabled(true);
				btnPrev.setEnabled(true);
				btnRotateL.setEnabled(true);
				btnRotateR.setEnabled(true);
				
				btnOpen.setEnabled(true);
				
				break;
			case STATE_PAUSE:
				btnPlayPause.setImageResource(R.drawable.btn_play);
				tvPlayPause.setText("Play");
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
	 * Shows a progress dialog and sends m_szCurMediaPath on a new thread, so the UI stays
	 * responsive. The result goes to MessageHandler: FINISH restarts the slide timer if playing,
	 * and FAILED pauses. With bStartByFileDialog, the folder list is rebuilt on the UI thread
	 * first. Always returns true.
	 */
	protected boolean StartPlayMedia(final boolean bStartByFileDialog) {
		 
		boolean bRet = true;
		Log.d("AWSENDER", "PhotoPreview:: StartPlayMedia() " + bStartByFileDialog);

		pd = ProgressDialog.show(this,"",getString(R.string.STR_IDX_Loading));
		m_dispThread = new Thread() {
			@Override
			public void run() {

				if (bStartByFileDialog == true) {
					PhotoPreview.this.runOnUiThread(new Runnable(){
						public void run() {
							CreatePhotoList();
						}
					});
				}				
				try {			
					// Blocking send in full-screen mode. The Message is posted only after it
					// returns or throws, so the next delay starts after the photo is out.
					Global.wpsClient.PlayImageFile(m_szCurMediaPath, Screen.SPLS_FULL_SCREEN);
					pd.dismiss();

					Message m = new Message();
					m.what = PhotoPreview.MSG_FINISH_LOAD;
					MessageHandler.sendMessage(m);
				
				} catch (WPSException e) {
					Log.e("AWSENDER", "PhotoPreview:: ", e);
					
					pd.dismiss();
				
					Global.wpsClient.ShowErrorMessage(PhotoPreview.this, e);

					Message m = new Message();
					m.what = PhotoPreview.MSG_FAILED_LOAD;
					MessageHandler.sendMessage(m);
					
					// The return still runs the finally block, which dismisses the dialog again.
					return;
				} finally {
					pd.dismiss();
				}
			}
		};
		
		PhotoPreview.this.runOnUiThread(new Runnable(){
			public void run() {
			}
		});
		
		m_dispThread.start();			
	    	
		// Buttons and the file name update at once, before the send finishes.
		DrawButton();
		tvFileName.setText(m_szCurMediaName);
		
		return bRet;
	}
	
	 /**
	  * Rebuilds m_vecPhoto from the JPEGs in the current photo's folder, then hands the list to a
	  * new PhotoAdapter that replaces the previous one and selects the opened file. Needs
	  * m_szCurMediaPath and m_szCurMediaName to be set first.
	  */
	 protected void CreatePhotoList() {	
		 
		Log.v("AWSENDER", "PhotoPreview:: CreatePhotoList()");
		   
		// Get its folder
		String szFolderPath = m_szCurMediaPath.substring(0, m_szCurMediaPath.lastIndexOf("/"));
		File dir = new File(szFolderPath);
		
		// List all jpegs
		FileFilter fileFilter = new FileFilter() {
		    @Override
			public boolean accept(File file) {
		    	// Only names whose extension is jpg or jpeg, in any case, pass the filter.
		    	String szFileExt = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		    	if (szFileExt.equalsIgnoreCase("jpg") ||
		    		szFileExt.equalsIgnoreCase("jpeg")) {
		    		return true;
		    	} else {
		    		return false;	
		    	}	    	
		    }  
		};
		// The order is whatever listFiles returns; File does not sort it.
		File[] files = dir.listFiles(fileFilter);	
		
		// The index starts at 0, so the first file is used when no name matches.
		m_vecPhoto.clear();
		m_nPlayingPhotoIdx = 0;
		for (int i = 0; i < files.length; i++) {
				
			m_vecPhoto.addElement(files[i].getPath());
			
			// Match is by file name without case, so the selection lands on the opened file; if
			// none matches, the first photo is selected.
			if (files[i].getName().equalsIgnoreCase(m_szCurMediaName)) {
				m_nPlayingPhotoIdx = i;
			}
		}
		// With no JPEGs, the gallery and adapter are left as they were and a toast is shown.
		if(files.length > 0) {
			photoGallery.setVisibility(View.VISIBLE);
		    photoAdapter = new PhotoAdapter(this, m_vecPhoto, 10);
		    photoGallery.setAdapter(photoAdapter);
			photoGallery.setSelection(m_nPlayingPhotoIdx);
			Log.d("AWSENDER", "PhotoPreview:: Total jpeg list number: " + files.length);
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.STR_IDX_Photo_NoJPG) ,Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Advances with wrap-around (the last index of 5 goes to 0), resets rotation and sends. Both
	 * Next and the slide timer's onFinish call it, so it drives the show.
	 */
	protected boolean PlayNextImage() {

		Log.v("AWSENDER", "PhotoPreview:: PlayNextImage()");
			
		// Play next one
		m_nPlayingPhotoIdx++;
		if (m_nPlayingPhotoIdx >= m_vecPhoto.size()) {
			m_nPlayingPhotoIdx = 0;
		}

		photoGallery.setSelection(m_nPlayingPhotoIdx);
		m_szCurMediaPath = m_vecPhoto.get(m_nPlayingPhotoIdx);
		m_szCurMediaName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);

		Global.wpsClient.SetRotateDegree(0);

		return StartPlayMedia(false);
	}
	
	/**
	 * Toggles between play and pause. Resuming starts the timer, so the next photo comes only
	 * after a full delay. Drawing through runOnUiThread lets callers on other threads use this
	 * method.
	 */
	protected void onClickedButtonPlayPause() {
		
		Log.v("AWSENDER", "PhotoPreview:: onClickedButtonPlayPause()");
		
		// Media is playing, take following actions to pause it
		if (m_State == STATE.STATE_PLAY) {
			m_timer.cancel();
			m_State = STATE.STATE_PAUSE;
			
		// Take resume action
		} else {
			m_timer.start();
			m_State = STATE.STATE_PLAY;
		}

		// Draw button
		PhotoPreview.this.runOnUiThread(new Runnable(){
			public void run() {
				DrawButton();
			}
		});
	}
	
	protected void setTimer(int delay, int tick) {
		Log.v("AWSENDER", "PhotoPreview:: setTimer()");
        // CountDownTimer cannot change its duration, so a new timer is built whenever the delay
        // changes. The old one is not cancelled here: a caller replacing a running timer cancels it
        // first.
        m_timer = new CountDownTimer(delay, tick) {
        	@Override
        	public void onTick(long millisUntilFinished) {
        	}
        	@Override
        	public void onFinish() {
        		PlayNextImage();
        	}
        };
	}
	
	public void onMediaStop(byte pucSplit) {
		
		Log.v("AWSENDER", "PhotoPreview:: onMediaStop()");
		
		if (m_State == STATE.STATE_PLAY) {
    		onClickedButtonPlayPause();
    	}
	}
	
	/**
	 * Built when the activity is constructed, so it runs on the UI thread. Timer starts and pauses
	 * posted by the display thread therefore happen there.
	 */
	Handler MessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case  MSG_FINISH_LOAD:
				Log.v("AWSENDER", "Photo:: handleMessage get MSG_FINISH_LOAD.");
				// Restarting after each successful send makes the delay count from when the photo
				// finished sending.
				if (m_State == STATE.STATE_PLAY) {
					m_timer.start();
				}
				break;
			case MSG_FAILED_LOAD:
				Log.v("AWSENDER", "Photo:: handleMessage get MSG_FAILED_LOAD.");
				// A failed send pauses a playing show, so the timer does not keep advancing past
				// errors.
				if (m_State == STATE.STATE_PLAY) {
		    		onClickedButtonPlayPause();
		    	}	
				break;
			}

			super.handleMessage(msg);
		}

	};
	
	/**
	 * Builds the one-shot purchase reminder. Its onFinish shows the same dialog as onCreate. It is
	 * not started here.
	 */
	protected void setReminderTimer(int delay, int tick) {
		Log.v("AWSENDER", "Screen:: setTimer()");
		m_Reminder_timer = new CountDownTimer(delay, tick) {
        	@Override
        	public void onTick(long millisUntilFinished) {
       
        	}
        	@Override
        	public void onFinish() {
           	new AlertDialog.Builder(PhotoPreview.this)
           	 .setTitle(PhotoPreview.this.getString(R.string.STR_IDX_Screen_Reminder))
           	 .setMessage(PhotoPreview.this.getString(R.string.STR_IDX_Screen_Reminder_Mes))
           	 .setPositiveButton(PhotoPreview.this.getString(R.string.STR_IDX_Screen_BuyNow), 
           			 new DialogInterface.OnClickListener() {
           		 
           		 @Override
           		 public void onClick(DialogInterface dialog, int which) {
           			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.shop.example/store_Android_Sender.html"));
           			PhotoPreview.this.startActivity(marketIntent);
   			    	 }
           	 })
           	 .setNegativeButton(PhotoPreview.this.getString(R.string.STR_IDX_Screen_Later), 
           			 new DialogInterface.OnClickListener() {
           		 
           		 @Override
           		 public void onClick(DialogInterface dialog, int which) {
           		 }
           	 })
           	 .show();
        	}
		};
	}
}
