/*
 * Runs the sender's mirroring screen. It picks a capture and encode path from the platform level
 * and from whether the receiver decodes H.264, then loads the saved rotation, correction, quality,
 * resolution, remote-control, audio and codec choices from shared preferences into static flags,
 * and drives the shared wpsClient through play, pause, split and stop. Every restart of streaming
 * goes through startPlayImageInCurrentCondition, which shows a progress dialog, reapplies rotation
 * and scaling on a background thread, plays the requested split and restarts audio for full-screen
 * play. The orientation callbacks, the options menu and the screen-capture permission result all
 * funnel into that method, so m_RotateDegree, m_nDeviationAngle, m_bAutoRotate and
 * m_nCurrentSplitScreen are the state they share. When the license check sets m_bNeedRemind, a
 * countdown started in onPause stops playback when it ends.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.InputUtilJni;
import com.telverel.util.Tools;
import com.telverel.wps.AudioSender;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.util.List;

/**
 * The four on...Up callbacks come from OrientationListener; onResume passes this activity to
 * OrientationManager.startListening as that listener. Each callback returns whether it handled the
 * event.
 */
public class Screen extends Activity implements OrientationListener {
	/**
	 * Set in onCreate to the newest instance and returned by getContext; nothing shown here clears
	 * it.
	 */
	private static Context CONTEXT;
	
    private ImageButton btnPlay, btnStop, btnSetting, btnGoHome,btnSplit1,btnSplit2,btnSplit3,btnSplit4;
    private TextView tvSplit1,tvSplit2,tvSplit3,tvSplit4,tvSetting,tvHome;
    
    /**
     * Rotation in degrees handed to InputUtilJni.setScrInfo and SetPlayImageForAndroid. Every
     * assignment reduces it modulo 360, and in auto mode it already includes m_nDeviationAngle.
     */
    private int m_RotateDegree = 0;
    /**
     * Active split: SPLS_FULL_SCREEN or SPLS_1 to SPLS_4. It changes only after a start attempt,
     * and DrawButton disables the button that matches it.
     */
    public byte m_nCurrentSplitScreen = SPLS_FULL_SCREEN;
    /**
     * Selects the scaler branch in startPlayImageInCurrentCondition. onCreate sets it when the
     * client reports a hardware scaler or a changeable frame buffer.
     */
    private boolean m_bZoom = false;

    /**
     * Progress dialog created by each restart. isProgDialogShowing reads it so play and split taps
     * are ignored while a restart runs.
     */
    private ProgressDialog pd = null;
    /**
     * Set through setFinishActivity by quitMirror. While it is true, onPause does not start the
     * reminder countdown.
     */
    private boolean finishActivity = false;
    private CountDownTimer m_timer;
    private NotificationManager m_nm;
    public static boolean m_bAutoRotate = true;
    /**
     * True while a restart triggered in auto mode is running. The orientation callbacks check it
     * and ignore events until the restart thread clears it.
     */
    public static boolean m_bRotating = false;
    /**
     * Correction added to every rotation. It is a multiple of 90 read from the "angularcorrection"
     * preference, and onCreate may override it for some devices.
     */
    private int m_nDeviationAngle = 0;
    public  MediaProjectionManager mMediaProjectionManager;
    public AudioSender m_AudioSender = null; 
    public SharedPreferences m_Settings;

    /**
     * Set by licenseCheck. It controls whether onPause starts m_timer and whether onResume and
     * onDestroy cancel it.
     */
    private boolean m_bNeedRemind = false;
    private int APP_NOTIFICATION_ID = 1;
    /**
     * Copied from Tools when the class loads. onCreate copies them again after fixResolution,
     * because fixResolution can change the Tools values.
     */
    public static int RES_VERYHIGH_VALUE = com.telverel.util.Tools.RES_VERYHIGH_VALUE;
    public static int RES_HIGH_VALUE = com.telverel.util.Tools.RES_HIGH_VALUE;
    public static int RES_MEDIUM_VALUE = com.telverel.util.Tools.RES_MEDIUM_VALUE;  
    public static int RES_LOW_VALUE = com.telverel.util.Tools.RES_LOW_VALUE;
    
    /**
     * Requested virtual-display heights for each resolution level. setVdRes can lower them to fit
     * the display and the encoder.
     */
    private int m_VdResVeryHigh=960;
    private int m_VdResHigh=800;
    private int m_VdResMedium=640;
    private int m_VdResLow=480;
    
    /**
     * Tell onActivityResult why the screen-capture consent was requested: a fresh play, a quality
     * change or a resolution change.
     */
    public static final int REQUEST_CODE_PLAY = 1;
    public static final int REQUEST_CODE_PLAY_QUALITY = 2;
    public static final int REQUEST_CODE_PLAY_RES = 3;
    
    /**
     * The GROUP_MENU* ids let onCreateOptionsMenu hide whole submenus. The GROUP_SUBMENU* ids tell
     * onOptionsItemSelected which setting a picked item belongs to.
     */
    public static final int GROUP_MENU = 0;
    public static final int GROUP_SUBMENU_ROTATE_DEGREE = 1;
    public static final int GROUP_MENU_DEGREE_CORRECT = 2;
    public static final int GROUP_SUBMENU_DEGREE_CORRECT = 3;
    public static final int GROUP_MENU_QUALITY = 4;
    public static final int GROUP_SUBMENU_QUALITY = 5;
    public static final int GROUP_MENU_RESOLUTION = 6;
    public static final int GROUP_SUBMENU_RESOLUTION= 7;
    public static final int GROUP_MENU_REMOTE_CONTROL=8;
    public static final int GROUP_SUBMENU_REMOTE_CONTROL=9;
    public static final int GROUP_MENU_AUDIO_MIRROR=10;
    public static final int GROUP_SUBMENU_AUDIO_MIRROR=11;   
    public static final int GROUP_BENCHMARK=12;
    public static final int GROUP_MENU_IMAGE_CODEC=14;
    public static final int GROUP_SUBMENU_IMAGE_CODEC=15;
    
    /**
     * The manual rotation ids times 90 give the angle, for example ID_MENU_ITEM_270 gives 3*90 =
     * 270. AUTO is 4, so it has to be tested on its own wherever an id is turned into degrees.
     */
    public static final int ID_MENU_ITEM_AUTO = 4;
    public static final int ID_MENU_ITEM_0 = 0;
    public static final int ID_MENU_ITEM_90 = 1;
    public static final int ID_MENU_ITEM_180 = 2;
    public static final int ID_MENU_ITEM_270 = 3;

    /**
     * Correction ids are also multiplied by 90. They double as item positions in their submenu, so
     * getItem(savedId) checks the right entry.
     */
    public static final int ID_MENU_DELTA_0 = 0;
    public static final int ID_MENU_DELTA_90 = 1;
    public static final int ID_MENU_DELTA_180 = 2;
    public static final int ID_MENU_DELTA_270 = 3;

    public static final int ID_MENU_Q_HIGH = 0;
    public static final int ID_MENU_Q_MEDIUM = 1;
    public static final int ID_MENU_Q_LOW = 2;
    /**
     * These values are stored in Global.nQuality and act as the case labels in setVdBitRate, so
     * any other number leaves the bitrate unchanged.
     */
    public static final int Q_HIGH_VALUE = 100;
    public static final int Q_MEDIUM_VALUE = 85;
    public static final int Q_LOW_VALUE = 65;

    /**
     * Saved under "maxresolution". Each id is also the item's position in the resolution submenu.
     */
    public static final int ID_MENU_RES_VERYHIGH = 0;
    public static final int ID_MENU_RES_HIGH = 1;
    public static final int ID_MENU_RES_MEDIUM = 2;
    public static final int ID_MENU_RES_LOW = 3;
    /**
     * Passed to StartPlayImage as the split byte for whole-screen mirroring. Splits 1 to 4 send
     * their own numbers.
     */
    public static final byte SPLS_FULL_SCREEN = -128;
    public static final byte SPLS_1 = 1;
    public static final byte SPLS_2 = 2;
    public static final byte SPLS_3 = 3;
    public static final byte SPLS_4 = 4;
    public static final int ID_MENU_RC_DISABLE=0;
    public static final int ID_MENU_RC_ENABLE=1;
    public static final int ID_MENU_AM_DISABLE=0;
    public static final int ID_MENU_AM_ENABLE=1;
    public static final int ID_MENU_CODEC_FAST=0;
    public static final int ID_MENU_CODEC_STANDARD=1;
    /**
     * Standalone menu item outside any submenu. onOptionsItemSelected recognises it by item id
     * alone.
     */
    public static final int ID_MENU_ITEM_BENCHMARK = 13;
    
   
    /**
     * Besides setting the flag, this stops the audio sender at once, so quitMirror does not leave
     * audio running while playback stops.
     */
    public void setFinishActivity(boolean finish){
    	this.finishActivity = finish;
    	if( m_AudioSender != null ){
    		m_AudioSender.StopAudioSender();
    	}
    }
    
    public static Context getContext(){ return CONTEXT; }
    
    /**
     * In Kitkat264 or MediaProjection mode this reports the event as handled and does nothing, so
     * orientation never triggers a restart there. Otherwise it acts only in auto mode when no
     * restart is in progress, and it stops listening first so the rotation is not applied twice.
     */
    public synchronized boolean onBottomUp(){ 
    	if ( com.telverel.wps.Global.bUseKitkat264 || com.telverel.wps.Global.bUseMediaProjection ) {
    		return true;
    	}
    	
    	if( m_bRotating==false && m_bAutoRotate == true ){
	    	if( OrientationManager.isListening() == true )
	    		OrientationManager.stopListening();
	        Log.i("AWSENDER","Screen:: Detect auto rotate degree: 180");
	        // With a correction of 90 this gives (180 + 90) % 360 = 270.
	        m_RotateDegree = (180+m_nDeviationAngle) % 360;
	        if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
	        	// The restart thread is started and this method returns right away, so the restore
	        	// on the next lines can run before StartPlayImage. Passing true for bIgnoreNCC
	        	// makes the thread force the flag itself around the call.
	        	boolean bIgnoreNCC = Global.wpsClient.GetIgnoreNCC();
	        	Global.wpsClient.SetIgnoreNCC(true);
	        	startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,
	        			WPSClient.STATUS.STATUS_NONE, true);        
	        	Global.wpsClient.SetIgnoreNCC(bIgnoreNCC);
	        	return true;
	        }
    	}
        return false; 
         }
    
    /**
     * Same steps as onBottomUp with a base angle of 90.
     */
    public synchronized boolean onLeftUp() { 
    	if ( com.telverel.wps.Global.bUseKitkat264 || com.telverel.wps.Global.bUseMediaProjection ) {
    		return true;
    	}
    	
        if( m_bRotating==false && m_bAutoRotate ==true ){
        	if( OrientationManager.isListening() == true )
        		OrientationManager.stopListening();
        	Log.i("AWSENDER","Screen:: Detect auto rotate degree: 90");
	    	// With no correction the rotation is 90; with a correction of 270 it is (90 + 270) %
	    	// 360 = 0.
	    	m_RotateDegree = (90+m_nDeviationAngle) % 360;
	    	if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
	    		boolean bIgnoreNCC = Global.wpsClient.GetIgnoreNCC();
	    		Global.wpsClient.SetIgnoreNCC(true);
	    		startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,
					WPSClient.STATUS.STATUS_NONE, true);         		
	    		Global.wpsClient.SetIgnoreNCC(bIgnoreNCC);
	    		return true;
	    	}
        }
        return false; 
    }

    /**
     * Same steps as onBottomUp with a base angle of 270.
     */
    public synchronized boolean onRightUp(){ 
    	if ( com.telverel.wps.Global.bUseKitkat264 || com.telverel.wps.Global.bUseMediaProjection ) {
    		return true;
    	}
    	
        if( m_bRotating==false && m_bAutoRotate ==true ){
        	if( OrientationManager.isListening() == true )
        		OrientationManager.stopListening();
	        Log.i("AWSENDER","Screen:: Detect auto rotate degree: 270");
	        // With a correction of 180 this wraps to (270 + 180) % 360 = 90.
	        m_RotateDegree = (270+m_nDeviationAngle) % 360;
	        if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
	        	boolean bIgnoreNCC = Global.wpsClient.GetIgnoreNCC();
	        	Global.wpsClient.SetIgnoreNCC(true);
	        	startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,
					WPSClient.STATUS.STATUS_NONE, true);
	        	Global.wpsClient.SetIgnoreNCC(bIgnoreNCC);
	        	return true;
	        }
        }
        return false; 
    }

    /**
     * Same steps as onBottomUp with a base angle of 0, so the rotation equals the correction.
     */
    public synchronized boolean onTopUp(){ 
    	if ( com.telverel.wps.Global.bUseKitkat264 || com.telverel.wps.Global.bUseMediaProjection ) {
    		return true;
    	}
    	
    	if( m_bRotating==false && m_bAutoRotate ==true ){	        
	    	if( OrientationManager.isListening() == true )
	    		OrientationManager.stopListening();
	        Log.i("AWSENDER","Screen:: Detect auto rotate degree: 0");
	        m_RotateDegree = (0+m_nDeviationAngle) % 360;
	        if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
        		boolean bIgnoreNCC = Global.wpsClient.GetIgnoreNCC();    		
	        	Global.wpsClient.SetIgnoreNCC(true);	        		
	        	startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,
					WPSClient.STATUS.STATUS_NONE, true);        	
	        	Global.wpsClient.SetIgnoreNCC(bIgnoreNCC);	        		
	        	return true;
	        }
    	}
        return false; 
     }
    
    
    @Override
    protected void onPostResume() {
	    super.onPostResume();
	    Log.v("AWSENDER","Screen:: onPostResume()");
    }
    
    /**
     * Receives the answer to the screen-capture consent request issued from the play button or the
     * quality and resolution menus.
     */
    @Override
    protected void onActivityResult(int requestCode,	int resultCode,	Intent data) {    	
		Log.v("AWSENDER","Screen:: onActivityResult()");
    	if( resultCode != RESULT_OK ){    		
    		// On refusal, playback is stopped while WPSClientAdapter.m_ResultCotex is held. The
    		// finally block signals m_ResultCond and unlocks on both the normal path and the
    		// exception path.
    		WPSClientAdapter.m_ResultCotex.lock();   		
    		try{
    			Toast.makeText(this, "User denied screen sharing permission", Toast.LENGTH_LONG).show(); 
    			Global.wpsClient.StopPlayImage();
    		}
    		catch(WPSException e){
    			Log.e("AWSENDER", "Screen:: "+ e);
    			// The finally block still runs before this return, so waiters are woken even when
    			// StopPlayImage throws.
    			return;
    		}
    		finally{
    			WPSClientAdapter.m_ResultCond.signalAll();
    			WPSClientAdapter.m_ResultCotex.unlock();    		
    		}	
    		return;
    	}
        // The projection is kept in the static Global.mediaProjection, where the capture code
        // reads it. A null result ends here with a toast and no restart.
        com.telverel.wps.Global.mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        if ( com.telverel.wps.Global.mediaProjection == null  ) {
        	Toast.makeText(this, "Failed to start media projection.", Toast.LENGTH_LONG).show(); 
        	Log.e("AWSENDER", "Screen:: onActivityResult: media projection is null");
        	return;
        }
        // REQUEST_CODE_PLAY starts full screen with the status forced to PLAY_IMAGE. QUALITY
        // restarts the current split and keeps its status. RES restarts the current split forced
        // to PLAY_IMAGE.
        switch(requestCode) {
	    	case REQUEST_CODE_PLAY:
	    		WPSClientAdapter.m_ResultCotex.lock();
	        	try{
	        		// The signal below goes out as soon as the background thread is launched, not
	        		// after playback has actually started.
	        		startPlayImageInCurrentCondition(SPLS_FULL_SCREEN,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);
	        		WPSClientAdapter.m_ResultCond.signalAll();
	        	}
	        	finally{
	        		WPSClientAdapter.m_ResultCotex.unlock();
	        	}	    		
	    		break;
	    	case REQUEST_CODE_PLAY_QUALITY:
	    		startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
	    		break;
	    	case REQUEST_CODE_PLAY_RES:
	    		startPlayImageInCurrentCondition(m_nCurrentSplitScreen,true,WPSClient.STATUS.STATUS_PLAY_IMAGE, true);
	    		break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	Log.v("AWSENDER","Screen:: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);
        // Like the other screens, the activity keeps its orientation: turning the phone must not
        // recreate it (onDestroy stops the mirror); the orientation sensor rotates the picture.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        // Makes this instance the one getContext returns, and also publishes it as
        // Global.m_ScreenContext.
        CONTEXT = this;
        
    	Global.m_ScreenContext = this;

    	btnPlay = (ImageButton)findViewById(R.id.ImageButtonPlay);
        btnStop= (ImageButton)findViewById(R.id.ImageButtonStop);
        btnSetting= (ImageButton)findViewById(R.id.ImageButtonSetting);
        btnGoHome= (ImageButton)findViewById(R.id.ImageButtonHome);
        btnSplit1= (ImageButton)findViewById(R.id.ImageButtonPlay1);
        btnSplit2= (ImageButton)findViewById(R.id.ImageButtonPlay2);
        btnSplit3= (ImageButton)findViewById(R.id.ImageButtonPlay3);
        btnSplit4= (ImageButton)findViewById(R.id.ImageButtonPlay4);

        tvSetting = (TextView)findViewById(R.id.TextViewSetting);
        tvHome = (TextView)findViewById(R.id.TextViewHome);
        tvSplit1= (TextView)findViewById(R.id.TextViewSplit1);
        tvSplit2= (TextView)findViewById(R.id.TextViewSplit2);
        tvSplit3= (TextView)findViewById(R.id.TextViewSplit3);
        tvSplit4= (TextView)findViewById(R.id.TextViewSplit4);
        
        // Every setting read here and written by the options menu lives in this private
        // preferences file.
        m_Settings = getSharedPreferences("SPhone2TV-Pref",MODE_PRIVATE);
        m_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Everything after this uses Global.wpsClient, so the activity closes at once when it is
        // missing.
        if(Global.wpsClient == null){
            Log.e("AWSENDER","Screen:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
            finish();
            return;
        }
        
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // MediaProjection capture needs API 21 and a receiver with an H.264 decoder. It forces
        // direct frames, no dirty-rect scanning, H.264 and no audio projection. A receiver without
        // H.264 gets a toast and quitMirror.
        if ( sdkInt >= Build.VERSION_CODES.LOLLIPOP && com.telverel.wps.Global.bUseMediaProjection == true ) {
        	if ( Global.wpsClient.IsH264Decoder() == true ) {
        		mMediaProjectionManager = (MediaProjectionManager)getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        		com.telverel.wps.Global.bGetFrameDirectly = true;
        		com.telverel.wps.Global.bEnableScanDirtyRect = false;
        		com.telverel.wps.Global.bUseH264 = true;
        		com.telverel.wps.Global.bUseKitkat264 = false;
        		com.telverel.wps.Global.bAudioProjection = false;        		
        	}
        	else {
        		Log.e("AWSENDER","Screen:: The lollipop sender can not support this receiver. ");
        		Toast.makeText(Global.m_DeviceScanContext , "Can not support this receiver!", Toast.LENGTH_LONG).show(); 
        		quitMirror();
        	}
        }
        else if ( sdkInt >= 16 	&& Global.wpsClient.IsH264Decoder() == true  ) {
        	int imagecodeIndex = m_Settings.getInt("imagecodec", ID_MENU_CODEC_STANDARD);
        	if( imagecodeIndex == Screen.ID_MENU_CODEC_FAST ) {
        		com.telverel.wps.Global.bGetFrameDirectly = true;
        		com.telverel.wps.Global.bEnableScanDirtyRect = false;
        		com.telverel.wps.Global.bUseH264 = true;
        		if ( sdkInt >= 19 ) {
        			com.telverel.wps.Global.bUseKitkat264 = true;
        			com.telverel.util.FbJni.setFbMaxFpsProc(0);
        		}
        		else{
        			com.telverel.wps.Global.bUseMediaCodec = true; 
        		}
        	}
        	else {
	            com.telverel.wps.Global.bUseMediaCodec = false;
	            com.telverel.wps.Global.bUseKitkat264 = false;
	            com.telverel.wps.Global.bGetFrameDirectly = false;
	            com.telverel.wps.Global.bEnableScanDirtyRect = true;
	            com.telverel.wps.Global.bUseH264 = false;
	            com.telverel.util.FbJni.setFbMaxFpsProc(com.telverel.util.Tools.getSFMaxFPS());
        	}
        }
        else {
            // Without H.264 support every encoder flag is cleared and dirty-rect scanning stays
            // on.
            com.telverel.wps.Global.bUseMediaCodec = false;
            com.telverel.wps.Global.bUseKitkat264 = false;
            com.telverel.wps.Global.bGetFrameDirectly = false;
            com.telverel.wps.Global.bEnableScanDirtyRect = true;
            com.telverel.wps.Global.bUseH264 = false;
        }

        // A missing key reads as AUTO. Any other saved id becomes id*90 degrees; for example, a
        // saved 2 gives 180.
        if( m_Settings.getInt("rotatedegree", ID_MENU_ITEM_AUTO) == ID_MENU_ITEM_AUTO )            
            m_bAutoRotate = true; //Auto or manual
        else {
            m_bAutoRotate = false;
            m_RotateDegree = m_Settings.getInt("rotatedegree",ID_MENU_ITEM_0) * 90; //Default setting
        }

        // The correction is added once here. For example, manual 90 with a saved correction of 1
        // gives 90 + 90 = 180. In auto mode m_RotateDegree is still 0, so it becomes the
        // correction alone.
        m_nDeviationAngle = m_Settings.getInt("angularcorrection",ID_MENU_DELTA_0) * 90; //Correct deviation angle
        m_RotateDegree = (m_RotateDegree + m_nDeviationAngle) % 360;

        // May raise the resolution values in Tools on large screens, so the RES_* copies are
        // refreshed only after it returns.
        fixResolution();
        RES_VERYHIGH_VALUE =  com.telverel.util.Tools.RES_VERYHIGH_VALUE;
        RES_HIGH_VALUE = com.telverel.util.Tools.RES_HIGH_VALUE;
        RES_MEDIUM_VALUE =  com.telverel.util.Tools.RES_MEDIUM_VALUE;  
        RES_LOW_VALUE = com.telverel.util.Tools.RES_LOW_VALUE;
        // Max resolution
        switch( m_Settings.getInt("maxresolution", ID_MENU_RES_HIGH))
        {
        	// setVdRes ends by computing the bitrate from the current Global.nQuality. The quality
        	// switch below sets that value and recomputes the bitrate, so the saved quality
        	// decides the final bitrate.
        	case ID_MENU_RES_VERYHIGH:        		
        		com.telverel.wps.Global.nResolution = RES_VERYHIGH_VALUE;
        		setVdRes(m_VdResVeryHigh);
        		break;
        	case ID_MENU_RES_HIGH:        		
        		com.telverel.wps.Global.nResolution = RES_HIGH_VALUE;         		
        		setVdRes(m_VdResHigh);
        		break;
        	case ID_MENU_RES_MEDIUM:
        		com.telverel.wps.Global.nResolution = RES_MEDIUM_VALUE;
        		setVdRes(m_VdResMedium);
        		break;
        	case ID_MENU_RES_LOW:
        		com.telverel.wps.Global.nResolution = RES_LOW_VALUE;
        		setVdRes(m_VdResLow);
        		break;
        }
        // With the SF server, the native frame-buffer layer is opened only long enough to set the
        // maximum capture size, then released.
        if (com.telverel.util.FbJni.getFbServerType() == com.telverel.util.FbJni.FB_SERVER_SF) {
        	com.telverel.util.FbJni.initFb();
    		com.telverel.util.FbJni.setFbMaxResolution(com.telverel.wps.Global.nResolution, com.telverel.wps.Global.nResolution);
    		com.telverel.util.FbJni.cleanUpFb();
        }
        // Quality
        switch( m_Settings.getInt("quality",ID_MENU_Q_MEDIUM))
        {
        // Quality defaults to medium. Each level sets Global.nQuality and the bitrate for the
        // virtual-display height that setVdRes just chose.
        case ID_MENU_Q_HIGH:        		
            com.telverel.wps.Global.nQuality = Q_HIGH_VALUE;
    		setVdBitRate(Q_HIGH_VALUE);
            break;
        case ID_MENU_Q_MEDIUM:        		
            com.telverel.wps.Global.nQuality = Q_MEDIUM_VALUE;
    		setVdBitRate(Q_MEDIUM_VALUE);
            break;
        case ID_MENU_Q_LOW:
            com.telverel.wps.Global.nQuality = Q_LOW_VALUE;
    		setVdBitRate(Q_LOW_VALUE);
            break;
        }
        //Remote Control
        switch(m_Settings.getInt("remotecontrol",ID_MENU_RC_ENABLE)){
        case ID_MENU_RC_DISABLE:
        	com.telverel.wps.Global.bEnableRemoteControl = false;
            break;
        case ID_MENU_RC_ENABLE:
        	com.telverel.wps.Global.bEnableRemoteControl = true;
            break;
        }
        // Audio mirroring is offered only from API 19, and in MediaProjection mode it stays off
        // even when enabled.
        if ( sdkInt >= 19 ) {
	        switch(m_Settings.getInt("audiomirror",ID_MENU_AM_ENABLE)){
		        case ID_MENU_AM_DISABLE:
		        	com.telverel.wps.Global.bAudioProjection = false;
		            break;
		        case ID_MENU_AM_ENABLE:
		        	if ( com.telverel.wps.Global.bUseMediaProjection == false ) {
			        	com.telverel.wps.Global.bAudioProjection = true;
			        }
		        	else {
		        		com.telverel.wps.Global.bAudioProjection = false;
		        	}
		            break;
	        }
        }

        // A 5-minute countdown with 5-second ticks. It is always created, but it only runs when
        // onPause starts it for an unlicensed session.
        setTimer(5*60*1000,5*1000);

        // Guesses a correction only when the user chose none and the frame buffer is not virtual.
        // This changes m_nDeviationAngle after m_RotateDegree was computed, so the new value takes
        // effect from the next rotation.
        if ( m_nDeviationAngle == 0 && com.telverel.util.FbJni.getFbServerType() != com.telverel.util.FbJni.FB_SERVER_VIRTUAL ) {
	        // Before API 11, a frame buffer wider than it is tall gets 270, with two model-name
	        // exceptions that set 90 and 0.
	        if(com.telverel.util.FbJni.getFbXRes() > com.telverel.util.FbJni.getFbYRes() && sdkInt < 11){
	            m_nDeviationAngle = 90*3;
	            Log.i("AWSENDER","Screen:: The device MAY be a tablet. (FB width > FB height) Model Name: "+ android.os.Build.MODEL);
	            //Special case for EVB panel such as flyer, hi3716mv200_demb
	            if (android.os.Build.MODEL.toLowerCase().contains("flyer")) {
	                m_nDeviationAngle = 90;
	            }else if (android.os.Build.MODEL.toLowerCase().contains("hi3716")) {
	                m_nDeviationAngle = 0;
	            }
	        }
            //Special case for panels such as T5, T6, T7, T8, T9
            if (android.os.Build.MODEL.equalsIgnoreCase("t5") ||
            		android.os.Build.MODEL.equalsIgnoreCase("eben t6") ||
            		android.os.Build.MODEL.equalsIgnoreCase("eben t7") ||
            		android.os.Build.MODEL.equalsIgnoreCase("eben t8") ||
            		android.os.Build.MODEL.equalsIgnoreCase("eben t9") ) {
                // These models get 180 at any API level, overriding the landscape guess above.
                m_nDeviationAngle = 180;
            }
	        // Releases the SF frame-buffer handle after the size queries above, the same close
	        // step used in fixResolution.
	        if ( com.telverel.util.FbJni.getFbServerType() == com.telverel.util.FbJni.FB_SERVER_SF ) {
	        	com.telverel.util.FbJni.cleanUpFb();
	        }
        }
        
        // If construction throws, m_AudioSender stays null, and every later audio start and stop
        // checks for null.
        if ( m_AudioSender == null ) {
        	try { 
				m_AudioSender = new AudioSender();
			} catch (WPSException e) {				
				Log.e("AWSENDER","Screen:: ",e);
			}
        }
        // Sets m_bNeedRemind, which onPause and onResume then use for the countdown.
        licenseCheck();

        int FBServerType = com.telverel.util.FbJni.getFbServerType();
        switch(FBServerType)
        {
        case com.telverel.util.FbJni.FB_SERVER_FB0:
            Toast.makeText(this, "FBServer: fb", Toast.LENGTH_LONG).show();
            break;
        case com.telverel.util.FbJni.FB_SERVER_SF:
            Toast.makeText(this, "FBServer: SF", Toast.LENGTH_LONG).show();
            break;
        case com.telverel.util.FbJni.FB_SERVER_TEGRA:
            Toast.makeText(this, "FBServer: Tegra", Toast.LENGTH_LONG).show();
            break;
        case com.telverel.util.FbJni.FB_SERVER_VIRTUAL:
            Toast.makeText(this, "FBServer: VirtualFB", Toast.LENGTH_LONG).show();
            break;
        }
        //Hide Split Screen
        boolean bHasSplitter=false;
        
        // Split buttons stay visible only when the receiver's announced model field has '1' at
        // index 13 and MediaProjection is off.
        if (WPSClientAdapter.DevAnnounce.Model[13] == '1')
        	bHasSplitter = true;
        
        if(!(bHasSplitter && (!com.telverel.wps.Global.bUseMediaProjection)) ){
        	btnSplit1.setVisibility(View.GONE);
            btnSplit2.setVisibility(View.GONE);
            btnSplit3.setVisibility(View.GONE);
            btnSplit4.setVisibility(View.GONE);
            tvSplit1.setVisibility(View.GONE);
            tvSplit2.setVisibility(View.GONE);
            tvSplit3.setVisibility(View.GONE);
            tvSplit4.setVisibility(View.GONE);
        }

	    //Check bit depth
        DeviceCapType DeviceCap = new DeviceCapType();
	    // Shows an error if the receiver's current colour depth differs from the local frame
	    // buffer and the receiver cannot change its frame buffer. It then applies an initial setup
	    // with rotation 0 and scale option 1, or 4 when scaling is possible.
	    try{		     	
        	Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);    		
        	if ( com.telverel.util.FbJni.getFbServerType() != com.telverel.util.FbJni.FB_SERVER_VIRTUAL ) {
        		if(DeviceCap.CUR_DISP_BPP != com.telverel.util.FbJni.getFbBpp() && Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() == false){
        			Global.MessageBox(this, 
        					this.getString(R.string.STR_IDX_ERROR), 
        					this.getString(R.string.STR_IDX_SCREEN_COL_DEPTH_NOT_MATCH), 
        					0, 
        					true, 
        					false);
        		}
        		if ( com.telverel.util.FbJni.getFbServerType() == com.telverel.util.FbJni.FB_SERVER_SF ) {
		    		com.telverel.util.FbJni.cleanUpFb();
		    	}
        	}
	    	Global.wpsClient.SetPlayImageForAndroid(null, //IBClient.PlayImageForAndroid
	    			false, // boolean       bScanEdge
	    			false, //boolean       bThin 
	    			((!Global.wpsClient.IsHardwareScaler() && Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() == false) ? 1 : 4), //int           nScaleOption
	    			0,// inti          nRotateDegree
	    			IBClient.TRI_BOOL.TRUE);//TRI_BOOL       bScalerCopy	    		
        } catch(WPSException e){
            Log.e("AWSENDER","Screen:: ",e);
    		Global.wpsClient.ShowErrorMessage(this, e);
        }

        // The same capability test decides scaling in every later restart.
        if( Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() == true)
            m_bZoom = true;

        // Sets the initial enabled state of the buttons from the client's status before any
        // playback.
        DrawButton();

        // Leaves the mirror running and brings up the home screen, with a toast if no launcher is
        // found.
        btnGoHome.setOnClickListener(   new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press GoHome");
                if( gotoLauncher() == true)
                    Log.i("AWSENDER","Screen:: Succefully go to HOME screen.");
                else
                {
                    Log.w("AWSENDER","Screen:: Failed to find Launcher so can't go to HOME screen.");
                	Toast.makeText(Screen.this, "Can not go to HOME screen" , Toast.LENGTH_LONG).show();
                }
            }
        });
        
        //onClickListener for start showing
        btnPlay.setOnClickListener(new View.OnClickListener() {
            // MediaProjection mode needs fresh user consent before each start, and
            // onActivityResult finishes the start. Other modes start directly unless a restart
            // dialog is already showing.
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Play");
                if ( com.telverel.wps.Global.bUseMediaProjection ) {
                	Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();               	
    	            startActivityForResult(captureIntent,REQUEST_CODE_PLAY);
                }
                else {
                	if(isProgDialogShowing()) return;
                	startPlayImageInCurrentCondition(SPLS_FULL_SCREEN,true,WPSClient.STATUS.STATUS_PLAY_IMAGE, false);
                }
            }
        });

        // Audio is stopped before the image stream. DrawButton then re-enables the buttons for the
        // stopped state.
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Stop");
                try {      
                	if( m_AudioSender != null )
                		m_AudioSender.StopAudioSender();
                   Global.wpsClient.StopPlayImage();
                   DrawButton();
                   }
                catch(WPSException e){
                    Log.e("AWSENDER","Screen:: ",e );
            		Global.wpsClient.ShowErrorMessage(Screen.this, e);
                }
                catch(Exception e){
                    Log.e("AWSENDER","Screen:: ",e );
                }
            }
        });
        
        // Goes through the openOptionsMenu override below, so the menu also opens on very large
        // screens.
        btnSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Setting");
                openOptionsMenu();
            }
        }); 
                
        // Each split button forces PLAY_IMAGE without ignoring NCC. A successful start records the
        // split and resets the saved codec to JPEG.
        btnSplit1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Split-1");
                if(isProgDialogShowing()) return;
                startPlayImageInCurrentCondition(SPLS_1,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);
                }
        });
        
        btnSplit2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Split-2");
                if(isProgDialogShowing()) return;
                startPlayImageInCurrentCondition(SPLS_2,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);
                }
        });
        
        btnSplit3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Split-3");
                if(isProgDialogShowing()) return;
                startPlayImageInCurrentCondition(SPLS_3,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);
                }
        });
        
        btnSplit4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER","Screen:: Press Split-4");
                if(isProgDialogShowing()) return;
                startPlayImageInCurrentCondition(SPLS_4,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);
                }
        });
       
    }
    

    /**
     * Handles only the back key. Other keys, and back once it has been handled here, fall through
     * to the default handling at the end.
     */
    @Override          
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	String   appName;

        appName = getString(R.string.app_name);
        switch( keyCode ){
            case KeyEvent.KEYCODE_BACK:
                Log.v("AWSENDER","Screen:: onKeyDown KEYCODE_BACK");

               // Only apps named "sender" or "sender for galaxy" quit the mirror on back. Any
               // other app name just clears remote input.
               if(appName.toLowerCase().equals("sender") || appName.equalsIgnoreCase("sender for galaxy")){
                   WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
                   // if keyback is pressed under streaming, ask client to select a proper result
                   if(nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE || nStatus == WPSClient.STATUS.STATUS_PAUSE_IMAGE){

                       // While playing or paused, a dialog offers logout, home or cancel.
                       new AlertDialog.Builder(this)
                           .setMessage(this.getString(R.string.STR_IDX_QUIT_MIRROR_OR_GO_HOME))
                           .setPositiveButton(this.getString(R.string.STR_IDX_LOGOUT),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int which) {
                                           quitMirror();
                                       }
                                   })
                           .setNeutralButton(this.getString(R.string.STR_IDX_HOME),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int which) {
                                           // Launching home from this dialog runs gotoLauncher on
                                           // a separate thread.
                                           new Thread() {
                                               public void run() {
                                                   if ( gotoLauncher() == true ) {
                                                       Log.i("AWSENDER", "Screen:: Succefully go to HOME screen.");
                                                   }
                                                   else {
                                                       Log.w("AWSENDER", "Screen:: Failed to find Launcher so can't go to HOME screen.");
                                                   }
                                               }
                                           }.start();
                                       }
                               })
                           .setNegativeButton(this.getString(R.string.STR_IDX_CANCEL),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int which) {

                                       }
                              })
                           .show();
                       // Returning here leaves the decision to the dialog. quitMirror only runs
                       // when the user picks logout.
                       return true;
                   }

                   // When not streaming, back logs out and finishes at once. super.onKeyDown still
                   // runs after the break.
                   quitMirror();
               }
               else{
                   Global.wpsClient.CleanUpInput();
               }
               break;
        }
        return super.onKeyDown(keyCode, event);
    }

   @Override
   protected void onResume() {
      Log.v("AWSENDER","Screen:: onResume()");        
      super.onResume();
      // Returning to the screen cancels a pending countdown and removes the reminder notification.
      if(m_bNeedRemind){
          m_timer.cancel();
          m_nm.cancel(APP_NOTIFICATION_ID);
      }
      
      // A licensed type equal to the "licensed" value that the register intent carries turns
      // reminding off, which covers a registration made while the activity was away.
      if(Global.m_LicensedType == 5885)
          m_bNeedRemind = false;

      // Starting listening here, with onDestroy stopping it, ties auto rotation to the visible
      // activity. Restarts stop and resume listening in between.
      if(OrientationManager.isSupported()){
          Log.i("AWSENDER","Screen:: Orientation sensor is supported and start to listen...");
          OrientationManager.startListening(this, this);
      }
      else{
          Log.w("AWSENDER","Screen:: Orientation sensor is NOT supported. Auto rotation won't be functional!");
          Toast.makeText(this, this.getString(R.string.STR_IDX_SCREEN_ORIEN_SENSOR_NOT_FOUND), Toast.LENGTH_SHORT).show();
      }
   }        
   
    @Override
    protected void onDestroy() {
    	Log.v("AWSENDER","Screen:: onDestroy()");
        super.onDestroy();
        // Stops orientation callbacks first, so no restart begins while the activity is being torn
        // down.
        if(OrientationManager.isListening()){
            Log.i("AWSENDER","Screen:: Stop orientation sensor listening.");
            OrientationManager.stopListening();
        }
        if(m_bNeedRemind)
            m_timer.cancel();
        // Dismisses any restart dialog that is still open, then stops audio before the image
        // stream.
        if (pd != null) pd.dismiss();
        try {
        	if( m_AudioSender != null )
            	m_AudioSender.StopAudioSender();   
        	if( Global.wpsClient != null ){
                Global.wpsClient.StopPlayImage();
        	}
           }
         catch(WPSException e){
             Log.e("AWSENDER","Screen:: ",e );
         }
        catch(Exception e){
            Log.e("AWSENDER","Screen:: ",e );
         }        
        Toast.makeText(this, this.getString(R.string.STR_IDX_QUIT_MIRROR), Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onStop(){
    	Log.v("AWSENDER","Screen:: onStop()");
    	super.onStop();
    }
    
    @Override
    protected void onPause(){
        // Leaving an unlicensed session starts the 5-minute countdown, unless the activity is
        // finishing through quitMirror.
        if(!finishActivity && m_bNeedRemind ){
            m_timer.start();        
        }
        super.onPause();
    }
    
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Log.v("AWSENDER","Screen:: onCreateOptionsMenu()");
      boolean result;
      result = super.onCreateOptionsMenu(menu);

      // Each submenu is a single-choice group whose checked item comes from the saved preference.
      SubMenu subMenu = menu.addSubMenu(GROUP_MENU, 0, 0, this.getString(R.string.STR_IDX_SCREEN_ROTATE));
      subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_AUTO, 0, this.getString(R.string.STR_IDX_SCREEN_AUTO));
      subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_0, 1, "0\u00B0");
      subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_90, 2, "90\u00B0");
      subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_180, 3, "180\u00B0");
      subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_270, 4, "270\u00B0");
      // Rotation item positions are shifted by one from their ids: AUTO (id 4) sits at position 0,
      // and 0° (id 0) at position 1.
      subMenu.setGroupCheckable(GROUP_SUBMENU_ROTATE_DEGREE, true, true);
      subMenu.getItem((m_Settings.getInt("rotatedegree", ID_MENU_ITEM_AUTO) + 1) % 5).setChecked(true); // "Auto" is the first item, so shift the saved id by one

      SubMenu subMenuDegreeCorrect = menu.addSubMenu(GROUP_MENU_DEGREE_CORRECT, 0, 0, this.getString(R.string.STR_IDX_SCREEN_ANGULAR_CORRECTION));
      subMenuDegreeCorrect.add(GROUP_SUBMENU_DEGREE_CORRECT, ID_MENU_DELTA_0, 0, "+0\u00B0");
      subMenuDegreeCorrect.add(GROUP_SUBMENU_DEGREE_CORRECT, ID_MENU_DELTA_90, 1, "+90\u00B0");
      subMenuDegreeCorrect.add(GROUP_SUBMENU_DEGREE_CORRECT, ID_MENU_DELTA_180, 2, "+180\u00B0");
      subMenuDegreeCorrect.add(GROUP_SUBMENU_DEGREE_CORRECT, ID_MENU_DELTA_270, 3, "+270\u00B0");
      subMenuDegreeCorrect.setGroupCheckable(GROUP_SUBMENU_DEGREE_CORRECT, true, true);
      // Correction, quality, resolution, remote-control and audio ids match their item positions,
      // so the saved id is used directly as the index.
      subMenuDegreeCorrect.getItem(m_Settings.getInt("angularcorrection", ID_MENU_DELTA_0)).setChecked(true);

      SubMenu subMenuQuality = menu.addSubMenu(GROUP_MENU_QUALITY, 0, 0, this.getString(R.string.STR_IDX_SCREEN_QUALITY));
      subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_HIGH, 0, this.getString(R.string.STR_IDX_SCREEN_HIGH));
      subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_MEDIUM, 1, this.getString(R.string.STR_IDX_SCREEN_MEDIUM));
      subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_LOW, 2, this.getString(R.string.STR_IDX_SCREEN_LOW));
      subMenuQuality.setGroupCheckable(GROUP_SUBMENU_QUALITY, true, true);
      subMenuQuality.getItem(m_Settings.getInt("quality", ID_MENU_Q_MEDIUM)).setChecked(true);
      
      // Maximum resolution is only offered with the SF frame-buffer server, the only path that
      // calls setFbMaxResolution at startup.
      if (com.telverel.util.FbJni.getFbServerType() == com.telverel.util.FbJni.FB_SERVER_SF) {
          SubMenu subMenuRes = menu.addSubMenu(GROUP_MENU_RESOLUTION, 0, 0, this.getString(R.string.STR_IDX_SCREEN_MAX_RES));
          subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_VERYHIGH, 0, this.getString(R.string.STR_IDX_SCREEN_VERY_HIGH));
          subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_HIGH, 1, this.getString(R.string.STR_IDX_SCREEN_HIGH));
          subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_MEDIUM, 2, this.getString(R.string.STR_IDX_SCREEN_MEDIUM));
          subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_LOW, 3, this.getString(R.string.STR_IDX_SCREEN_LOW));
          subMenuRes.setGroupCheckable(GROUP_SUBMENU_RESOLUTION, true, true);
          subMenuRes.getItem(m_Settings.getInt("maxresolution", ID_MENU_RES_HIGH)).setChecked(true);
      }
      
      SubMenu subMenuRemoteControl = menu.addSubMenu(GROUP_MENU_REMOTE_CONTROL, 0, 0, this.getString(R.string.STR_IDX_REMOTE_CONTROL));
      subMenuRemoteControl.add(GROUP_SUBMENU_REMOTE_CONTROL, ID_MENU_RC_DISABLE, 0,this.getString(R.string.STR_IDX_DISABLE));
      subMenuRemoteControl.add(GROUP_SUBMENU_REMOTE_CONTROL, ID_MENU_RC_ENABLE, 1,this.getString(R.string.STR_IDX_ENABLE));
      subMenuRemoteControl.setGroupCheckable(GROUP_SUBMENU_REMOTE_CONTROL, true, true);
      subMenuRemoteControl.getItem(m_Settings.getInt("remotecontrol", ID_MENU_RC_ENABLE)).setChecked(true);
      
      if ( android.os.Build.VERSION.SDK_INT >= 19 ) {
	      SubMenu subMenuAudioMirror = menu.addSubMenu(GROUP_MENU_AUDIO_MIRROR, 0, 0, this.getString(R.string.STR_IDX_AUDIO_MIRROR));
	      subMenuAudioMirror.add(GROUP_SUBMENU_AUDIO_MIRROR, ID_MENU_AM_DISABLE, 0,this.getString(R.string.STR_IDX_DISABLE));
	      subMenuAudioMirror.add(GROUP_SUBMENU_AUDIO_MIRROR, ID_MENU_AM_ENABLE, 1,this.getString(R.string.STR_IDX_ENABLE));
	      subMenuAudioMirror.setGroupCheckable(GROUP_SUBMENU_AUDIO_MIRROR, true, true);
	      subMenuAudioMirror.getItem(m_Settings.getInt("audiomirror", ID_MENU_AM_ENABLE)).setChecked(true);
      }
      
      menu.add(GROUP_BENCHMARK, ID_MENU_ITEM_BENCHMARK, 0, this.getString(R.string.STR_IDX_SCREEN_BENCHMARK));
      
      // The codec choice appears under the same API-16 and H.264 condition that onCreate uses to
      // read "imagecodec".
      if ( android.os.Build.VERSION.SDK_INT >= 16  && Global.wpsClient.IsH264Decoder() == true  ) {
          SubMenu subMenuRes = menu.addSubMenu(GROUP_MENU_IMAGE_CODEC, 0, 0, this.getString(R.string.STR_IDX_SCREEN_IMG_CODEC));
          subMenuRes.add(GROUP_SUBMENU_IMAGE_CODEC, ID_MENU_CODEC_FAST, 0, this.getString(R.string.STR_IDX_SCREEN_FAST) + " (H.264)");
          subMenuRes.add(GROUP_SUBMENU_IMAGE_CODEC, ID_MENU_CODEC_STANDARD, 1, this.getString(R.string.STR_IDX_SCREEN_STANDARD) + " (JPEG)");
          subMenuRes.setGroupCheckable(GROUP_SUBMENU_IMAGE_CODEC, true, true);
          int imagecodeIndex = m_Settings.getInt("imagecodec", ID_MENU_CODEC_STANDARD);
          subMenuRes.getItem(imagecodeIndex).setChecked(true);
      }
      
      // Rotation and correction are hidden in the modes where the orientation callbacks return
      // early.
      if ( com.telverel.wps.Global.bUseKitkat264 || com.telverel.wps.Global.bUseMediaProjection ) {
      	menu.setGroupVisible(GROUP_MENU, false); 
      	menu.setGroupVisible(GROUP_MENU_DEGREE_CORRECT, false); 
      }
      // MediaProjection mode also hides audio, remote control and codec, matching the flags
      // onCreate forced for it.
      if ( com.telverel.wps.Global.bUseMediaProjection ) {
      	menu.setGroupVisible(GROUP_MENU_AUDIO_MIRROR, false);
      	menu.setGroupVisible(GROUP_MENU_REMOTE_CONTROL, false);
      	menu.setGroupVisible(GROUP_MENU_IMAGE_CODEC, false);
      }

      return result;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      Log.v("AWSENDER","Screen:: onOptionsItemSelected()");
      boolean result;
      result = super.onOptionsItemSelected(item);
      SharedPreferences.Editor editor = m_Settings.edit();
      // A rotation choice only restarts the stream when the client is playing and the degree
      // actually changes. Picking AUTO never restarts; the next orientation event applies the new
      // rotation.
      if( item.getGroupId() == GROUP_SUBMENU_ROTATE_DEGREE) {
          if( m_bAutoRotate == false){
              //former is manual
              if( item.getItemId()*90 != m_RotateDegree )
              {
            	  // Reached when manual mode was on and the picked item's angle differs from
            	  // m_RotateDegree.
            	  if( item.getItemId() != ID_MENU_ITEM_AUTO ){
            		  m_bAutoRotate = false;
		              // For example, id 3 gives 270, with no correction added in this branch.
		              m_RotateDegree = item.getItemId()*90 % 360;
		              Log.i("AWSENDER","Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);
	                  if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
			              startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
	                  }
            	  }
            	  else{
            		  //AUTO
                      Log.i("AWSENDER","Screen:: Set AUTO rotate.");
                      m_bAutoRotate = true;
            	  }
              }
          }
          else{
              // Leaving auto mode for a manual angle switches auto off even when the angle matches
              // the current rotation.
              if(item.getItemId() != ID_MENU_ITEM_AUTO){
                  m_bAutoRotate = false;
                  if( item.getItemId()*90 != m_RotateDegree){
                      m_RotateDegree = item.getItemId()*90 % 360;
                      Log.i("AWSENDER","Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);
                      if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
			              startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
	                  }
                  }else
                      Log.i("AWSENDER","Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);
              }
              else{
                  Log.i("AWSENDER","Screen:: Set AUTO rotate.");
                  m_bAutoRotate = true;
              }
          }
         // The raw item id is saved, so 4 later means AUTO in onCreate and in the checked-item
         // index.
         editor.putInt("rotatedegree", item.getItemId());
         item.setChecked(true);
      }
      else if( item.getGroupId() == GROUP_SUBMENU_DEGREE_CORRECT) {
    	  m_nDeviationAngle = item.getItemId()*90;
          //Assure m_RotateDegree is int [0,360]
          m_RotateDegree = (m_RotateDegree + (m_nDeviationAngle-m_Settings.getInt("angularcorrection",ID_MENU_DELTA_0)*90) + 360) % 360;
          if ( Global.wpsClient.GetStatus()== WPSClient.STATUS.STATUS_PLAY_IMAGE){
              startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
          }
          editor.putInt("angularcorrection", item.getItemId());
          item.setChecked(true);
      }
      else if( item.getGroupId() == GROUP_SUBMENU_QUALITY) {
    	Intent captureIntent ;
        switch(item.getItemId())
        {
        case ID_MENU_Q_HIGH:
            // Acts only when the level really changes, and the bitrate is recomputed before the
            // restart.
            if( com.telverel.wps.Global.nQuality != Q_HIGH_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set Quality to High("+Q_HIGH_VALUE+").");
                com.telverel.wps.Global.nQuality =Q_HIGH_VALUE;
           		setVdBitRate(Q_HIGH_VALUE);
        		// MediaProjection needs new consent for the restart, handled as
        		// REQUEST_CODE_PLAY_QUALITY. Other modes restart with the current status, so a
        		// stopped stream stays stopped.
        		if ( com.telverel.wps.Global.bUseMediaProjection ) {
            		captureIntent = mMediaProjectionManager.createScreenCaptureIntent();   	                	
		            startActivityForResult(captureIntent,REQUEST_CODE_PLAY_QUALITY);
                }
                else {        		
	                startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
                }
            }
            break;
        case ID_MENU_Q_MEDIUM:
            if( com.telverel.wps.Global.nQuality != Q_MEDIUM_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set Quality to Medium("+Q_MEDIUM_VALUE+").");
                com.telverel.wps.Global.nQuality =Q_MEDIUM_VALUE;
           		setVdBitRate(Q_MEDIUM_VALUE);
        		
        		if ( com.telverel.wps.Global.bUseMediaProjection ) {
            		captureIntent = mMediaProjectionManager.createScreenCaptureIntent();   	                	
		            startActivityForResult(captureIntent,REQUEST_CODE_PLAY_QUALITY);
                }
                else {        		
	                startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
                }
            }
            break;
        case ID_MENU_Q_LOW:
            if( com.telverel.wps.Global.nQuality != Q_LOW_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set Quality to Low("+Q_LOW_VALUE+").");
                com.telverel.wps.Global.nQuality =Q_LOW_VALUE;
           		setVdBitRate(Q_LOW_VALUE);
        		
        		if ( com.telverel.wps.Global.bUseMediaProjection ) {
            		captureIntent = mMediaProjectionManager.createScreenCaptureIntent();   	                	
		            startActivityForResult(captureIntent,REQUEST_CODE_PLAY_QUALITY);
                }
                else {        		
	                startPlayImageInCurrentCondition(m_nCurrentSplitScreen,false,WPSClient.STATUS.STATUS_NONE, true);
                }
            }
            break;
        }
        // Saved even when the level did not change, so the check mark always follows the last
        // choice.
        editor.putInt("quality", item.getItemId());
        item.setChecked(true);
      }
      else if( item.getGroupId() == GROUP_SUBMENU_RESOLUTION) {        
    	// The status is read once before any pause, so the final step below sees the state from
    	// before the change.
    	WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
    	// When stopped, the frame buffer is opened here for setFbMaxResolution and closed again at
    	// the end.
    	if( nStatus == WPSClient.STATUS.STATUS_STOP ){
    		com.telverel.util.FbJni.initFb();
    	}    	
        switch(item.getItemId())
        {
        case ID_MENU_RES_VERYHIGH:
        	if( com.telverel.wps.Global.nResolution != RES_VERYHIGH_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set max res to Very High("+RES_VERYHIGH_VALUE+").");
                try{
                	// A playing stream is paused before its size changes, and the PLAY_IMAGE
                	// branch below restarts it.
                	if ( nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE ) {
                		Global.wpsClient.PausePlayImage();
                	}
                	com.telverel.wps.Global.nResolution =RES_VERYHIGH_VALUE;                	
            		com.telverel.util.FbJni.setFbMaxResolution(RES_VERYHIGH_VALUE, RES_VERYHIGH_VALUE);            		
        			setVdRes(m_VdResVeryHigh);
                }
                catch(Exception e){
                	Log.e("AWSENDER","Screen:: "+ e);
                }
            }
        	break;
        case ID_MENU_RES_HIGH:        		
            if( com.telverel.wps.Global.nResolution != RES_HIGH_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set max res to High("+RES_HIGH_VALUE+").");
                try{
                	if ( nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE ) {
                		Global.wpsClient.PausePlayImage();
                	}
                	com.telverel.wps.Global.nResolution =RES_HIGH_VALUE;                	
            		com.telverel.util.FbJni.setFbMaxResolution(RES_HIGH_VALUE, RES_HIGH_VALUE);            		
        			setVdRes(m_VdResHigh);
                }
                catch(Exception e){
                	Log.e("AWSENDER","Screen:: "+ e);
                }
            }
            break;
        case ID_MENU_RES_MEDIUM:
            if( com.telverel.wps.Global.nResolution != RES_MEDIUM_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set max res to Medium("+RES_MEDIUM_VALUE+").");
                try{
                	if ( nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE ) {
                		Global.wpsClient.PausePlayImage();
                	}
                	com.telverel.wps.Global.nResolution =RES_MEDIUM_VALUE;                	
            		com.telverel.util.FbJni.setFbMaxResolution(RES_MEDIUM_VALUE, RES_MEDIUM_VALUE);            		
        			setVdRes(m_VdResMedium);
                }
                catch(Exception e){
                	Log.e("AWSENDER","Screen:: "+ e);
                }
            }
            break;
        case ID_MENU_RES_LOW:
            if( com.telverel.wps.Global.nResolution != RES_LOW_VALUE)
            {
                Log.i("AWSENDER","Screen:: Set max res to Low("+RES_LOW_VALUE+").");
                try{
                	if ( nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE ) {
                		Global.wpsClient.PausePlayImage();
                	}
                	com.telverel.wps.Global.nResolution =RES_LOW_VALUE;                	
            		com.telverel.util.FbJni.setFbMaxResolution(RES_LOW_VALUE, RES_LOW_VALUE);            		
        			setVdRes(m_VdResLow);
                }
                catch(Exception e){
                	Log.e("AWSENDER","Screen:: "+ e);
                }
            }
            break;
        }

    	// Stopped: close the frame buffer. Playing: restart, in MediaProjection mode through a new
    	// consent request. A paused stream gets neither step.
    	if ( nStatus == WPSClient.STATUS.STATUS_STOP ){
    		com.telverel.util.FbJni.cleanUpFb();
    	}
    	else if ( nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE){        		
        	Intent captureIntent ;
    		if ( com.telverel.wps.Global.bUseMediaProjection ) {
        		captureIntent = mMediaProjectionManager.createScreenCaptureIntent();   	                	
	            startActivityForResult(captureIntent,REQUEST_CODE_PLAY_RES);
            }
            else {        		
                // The status is forced to PLAY_IMAGE because PausePlayImage above changed the
                // client's current status.
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen,true,WPSClient.STATUS.STATUS_PLAY_IMAGE, true);
            }
    	}

        editor.putInt("maxresolution", item.getItemId());
        item.setChecked(true);
      }
     else if( item.getGroupId() == GROUP_SUBMENU_REMOTE_CONTROL) {
    	 switch(item.getItemId()) {
    	 case ID_MENU_RC_DISABLE:
    		 //Disable
    		 Log.i("AWSENDER","Screen:: Disable remote control.");
    		 com.telverel.wps.Global.bEnableRemoteControl = false;
    		 // Disabling remote control also clears any remote input still in progress.
    		 if( Global.wpsClient != null )
                  Global.wpsClient.CleanUpInput();
    		 break;
    	 case ID_MENU_RC_ENABLE:
    		 //Enable
    		 Log.i("AWSENDER","Screen:: Enable remote control.");
    		 com.telverel.wps.Global.bEnableRemoteControl = true;
    		 break;
    	 }
    	 editor.putInt("remotecontrol", item.getItemId());
         item.setChecked(true);
     }
     else if( item.getGroupId() == GROUP_SUBMENU_AUDIO_MIRROR) {
    	 switch(item.getItemId()) {
    	 case ID_MENU_AM_DISABLE:
    		 Log.i("AWSENDER","Screen:: Disable audio mirror.");
    		 com.telverel.wps.Global.bAudioProjection = false;
            // Stops the audio stream only if it is actually sending.
            if( m_AudioSender != null && m_AudioSender.IsAudioSending())
                m_AudioSender.StopAudioSender();
    		 break;
    	 case ID_MENU_AM_ENABLE:
    		 Log.i("AWSENDER","Screen:: Enable audio mirror.");
    		 com.telverel.wps.Global.bAudioProjection = true;
     		 try {
				// Starts audio right away only for full-screen playback that is not already
				// sending. A negative result drops m_AudioSender, so no later start is tried.
				if( m_AudioSender != null && m_nCurrentSplitScreen == SPLS_FULL_SCREEN && Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE && !m_AudioSender.IsAudioSending() &&
				    m_AudioSender.StartAudioSender(Global.wpsClient.deviceIP, (short)1688, 48000, 2, 16, 10800) < 0)
						m_AudioSender = null;
			} catch (WPSException e) {				
				Log.e("AWSENDER","Screen:: ",e);
			}
    		 break;
    	 }
    	 editor.putInt("audiomirror", item.getItemId());
         item.setChecked(true);
      }
     else if( item.getGroupId() == GROUP_SUBMENU_IMAGE_CODEC) {
	    switch( item.getItemId() ){
     	case ID_MENU_CODEC_STANDARD:
     		try {
 				Log.i("AWSENDER", "Screen:: Set Image codec to Standard(JPEG).");
 				WPSClient.STATUS nStatus = Global.wpsClient.GetStatus(); // restarted as it was before the pause
    			// The pause must follow the status read. The restart then forces that earlier
    			// status, so a stream that was playing plays again in JPEG.
    			Global.wpsClient.PausePlayImage();
    			com.telverel.wps.Global.bUseMediaCodec = false;
            	com.telverel.wps.Global.bUseKitkat264 = false;
            	com.telverel.wps.Global.bGetFrameDirectly = false;
            	com.telverel.wps.Global.bEnableScanDirtyRect = true;
            	com.telverel.wps.Global.bUseH264 = false;
            	com.telverel.util.FbJni.setFbMaxFpsProc(Tools.getSFMaxFPS());
            	// The restart runs on its own thread, so the codec choice is saved and checked as
            	// soon as it has been launched.
            	startPlayImageInCurrentCondition(m_nCurrentSplitScreen,true,nStatus, true);
            	editor.putInt("imagecodec", item.getItemId());
            	item.setChecked(true);
     		}
     		catch (WPSException e) {
     			e.printStackTrace();
     		}
     		break;
     		
     	case ID_MENU_CODEC_FAST:
        	// Fast mode needs a confirmation dialog. Both buttons commit their own editor because
        	// the commit at the end of this method runs before the user answers.
        	new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.STR_IDX_WARNING))
        	.setMessage(getString(R.string.STR_IDX_ENC_MAY_CRASH))
        	.setPositiveButton(getString(R.string.STR_IDX_YES),
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			try {       				
        				Log.i("AWSENDER", "Screen:: Set Image codec to Fast(H.264).");
        				// Same pause and restart sequence as the standard codec, but it sets the
        				// H.264 flags: Kitkat264 with frame-rate limit 0 from API 19, MediaCodec
        				// below 19.
        				WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
        				Global.wpsClient.PausePlayImage();
            			com.telverel.wps.Global.bGetFrameDirectly = true;
        	            com.telverel.wps.Global.bEnableScanDirtyRect = false;
        	            com.telverel.wps.Global.bUseH264 = true;
        	            if ( android.os.Build.VERSION.SDK_INT >= 19 ) {
        	            	com.telverel.wps.Global.bUseKitkat264 = true;
        	            	com.telverel.util.FbJni.setFbMaxFpsProc(0);
        	            }
        	            else {        	            	
        	            	com.telverel.wps.Global.bUseMediaCodec = true;
        	            }
        	            startPlayImageInCurrentCondition(m_nCurrentSplitScreen,true,nStatus, true);
            			SharedPreferences.Editor editor = m_Settings.edit();
                        editor.putInt("imagecodec", ID_MENU_CODEC_FAST);
                        editor.commit();
                        item.setChecked(true);
        			} catch (WPSException e) {				
        				e.printStackTrace();
        			}
        		}
        	})
        	.setNegativeButton(getString(R.string.STR_IDX_NO),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                    			Log.i("AWSENDER", "Screen:: Set Image codec to Standard(JPEG).");
                    			// Answering no reverts to JPEG with the same sequence and saves
                    			// the standard codec.
                    			WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
                    			Global.wpsClient.PausePlayImage();
                                com.telverel.wps.Global.bUseMediaCodec = false;
                                com.telverel.wps.Global.bUseKitkat264 = false;
                                com.telverel.wps.Global.bGetFrameDirectly = false;
                                com.telverel.wps.Global.bEnableScanDirtyRect = true;
                                com.telverel.wps.Global.bUseH264 = false;
                                com.telverel.util.FbJni.setFbMaxFpsProc(Tools.getSFMaxFPS());
                                startPlayImageInCurrentCondition(m_nCurrentSplitScreen,true,nStatus, true);
                                SharedPreferences.Editor editor = m_Settings.edit();
                                editor.putInt("imagecodec", ID_MENU_CODEC_STANDARD);
                                editor.commit();
                    		} 
                    		catch (WPSException e) {				
                    			e.printStackTrace();
                    		}
                }
            })        	
        	.show();
 			break;

     	}
    	 
    	 // Rebuilds the menu on API 19 and above so the codec check mark is read again from the
    	 // preference.
    	 if ( android.os.Build.VERSION.SDK_INT >= 19 ) {
    		 invalidateOptionsMenu();
    	 }
      }
      else if (item.getItemId() == ID_MENU_ITEM_BENCHMARK) {
			Log.v("AWSENDER","Screen:: Select Last Session Benchmark");
			// Shows the statistics of the last session.
			getBenchmark();
	      }
      
      // One commit covers every branch that wrote through this editor; the dialog buttons commit
      // separately.
      editor.commit();
      return true;
    }

   @Override
   public void openOptionsMenu() {
       Configuration config = getResources().getConfiguration();
       // On layouts larger than LARGE, the size is reported as LARGE only while the panel is
       // requested, then the full original layout value is put back. The assignment replaces every
       // screenLayout bit, not just the size bits, until it is restored.
       if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
       {
           int originalScreenLayout = config.screenLayout;
           config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
           super.openOptionsMenu();
           config.screenLayout = originalScreenLayout;
       }
       else {
           super.openOptionsMenu();
       }
   }


   protected void startPlayImageImmediately()
   {	      
   	// Always starts full screen with PLAY_IMAGE forced and NCC not ignored.
   	Log.v("AWSENDER","Screen:: startPlayImageImmediately()");
	  startPlayImageInCurrentCondition(SPLS_FULL_SCREEN,true,WPSClient.STATUS.STATUS_PLAY_IMAGE,false);	      
   }

    /**
     * Shared restart path. The progress dialog is created on the caller's thread, and the work
     * runs on a new thread. bForceSetStatus makes forceStatus replace the client's status: STOP
     * only reconfigures, PAUSE plays and then pauses again. bIgnoreNCC sets the client flag only
     * around StartPlayImage.
     */
    protected void startPlayImageInCurrentCondition(final byte split,final boolean bForceSetStatus,final WPSClient.STATUS forceStatus, final boolean bIgnoreNCC){
        Log.v("AWSENDER","Screen:: startPlayImageInCurrentCondition()");
        pd = ProgressDialog.show(this, "", this.getString(R.string.STR_IDX_PLEASE_WAIT));
        new Thread(){
            public void run(){
            	// Audio is stopped on every restart. The block at the end starts it again only for
            	// full-screen playback.
            	if(m_AudioSender != null){
            		m_AudioSender.StopAudioSender();
            	}
                // In auto mode this marks a restart as running, stops the listener and takes the
                // current sensor angle. For example, a current 270 with a correction of 180 gives
                // 90.
                if(m_bAutoRotate == true){
                    m_bRotating = true;
                    if( OrientationManager.isListening() == true )
                        OrientationManager.stopListening();
                    m_RotateDegree = (OrientationManager.getCurrentDegree() + m_nDeviationAngle) % 360;
                }
                // The native input layer receives the rotation before the stream is set up with
                // it.
                InputUtilJni.setScrInfo(m_RotateDegree);

                // The scaler branch filters network errors out of the messages and updates the
                // split only without the NCC error. The plain branch passes every error to the
                // outer catch.
                if(m_bZoom){
                    WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
                    // Forcing overrides the live status, so the cases below follow the caller's
                    // intent rather than the client's current state.
                    if(bForceSetStatus) nStatus = forceStatus;

                    boolean bDoScaler = false;
                    
                    // If neither capability exists any longer, scaling is switched off for later
                    // restarts and nothing is started on this pass.
                    if ( Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() == true) {
                        bDoScaler = true;                        
                    }
                    else{
                        m_bZoom = false;
                        Log.w("AWSENDER","Screen:: No hardware scaler or resolution can't be changed.");
                    }

                    if(bDoScaler){
                        try {
                            boolean bNCCError = false;
                            // Given the check above, this condition yields option 4 unless the two
                            // client answers change between calls.
                            Global.wpsClient.SetPlayImageForAndroid(null, //IBClient.PlayImageForAndroid
                                    false, // boolean       bScanEdge
                                    false, //boolean       bThin
                                    (!Global.wpsClient.IsHardwareScaler() && Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() == false ? 2 : 4), //int           nScaleOption
                                    m_RotateDegree,// inti          nRotateDegree
                                    IBClient.TRI_BOOL.TRUE);//TRI_BOOL       bScalerCopy

                            if( nStatus != WPSClient.STATUS.STATUS_STOP ){
                            	// The old flag is restored after the attempt, and the inner catch
                            	// guarantees the restore is reached.
                            	if(bIgnoreNCC){
                            		boolean stateIgnoreNCC = Global.wpsClient.GetIgnoreNCC();
                            		Global.wpsClient.SetIgnoreNCC(true);
                            		try {
                            			Global.wpsClient.StartPlayImage(split);
                            		} 
                            		catch (WPSException e) {
                            			//disable error msg:  A network transfer error has occurred.
                            			if(e.getErrorCode() != -6526000)
                            				Global.wpsClient.ShowErrorMessage(Screen.this, e);
                            				// An error code of -6528316 sets bNCCError, which
                            				// keeps m_nCurrentSplitScreen at its previous split.
                            				if(e.getErrorCode() == -6528316){
                            					bNCCError = true;
                            				}
                            		}
                            		Global.wpsClient.SetIgnoreNCC(stateIgnoreNCC);
                            	}
                            	else{
                            		try {
                            		    Global.wpsClient.StartPlayImage(split);
                            		}
                            		catch (WPSException e) {
                            			//disable error msg:  A network transfer error has occurred.
                            			if(e.getErrorCode() != -6526000)
                            				Global.wpsClient.ShowErrorMessage(Screen.this, e);
                            				if(e.getErrorCode() == -6528316){
                            					bNCCError = true;
                            				}
                            		}
                            	}
                            }
                            // Plays and then pauses again, so a paused stream picks up the new
                            // rotation without resuming.
                            if( nStatus== WPSClient.STATUS.STATUS_PAUSE_IMAGE ){
                                Global.wpsClient.PausePlayImage();
                            }
                            m_bZoom = true;
                            if ( bNCCError == false ) {
                            	m_nCurrentSplitScreen = split;
                            }
                            // Any split other than full screen stores the JPEG codec choice and
                            // asks for the menu to be rebuilt.
                            if ( split != SPLS_FULL_SCREEN ) {
                                SharedPreferences.Editor editor = m_Settings.edit();
                                editor.putInt("imagecodec", ID_MENU_CODEC_STANDARD);
                                editor.commit();
                            	invalidateOptionsMenu();
                            }
                        }
                        catch(WPSException e){
                            // The dialog is dismissed both here and in finally. DrawButton is
                            // posted to the UI thread whatever the outcome.
                            pd.dismiss();
                            Log.e("AWSENDER","Screen:: ",e );
                    		Global.wpsClient.ShowErrorMessage(Screen.this, e);
                        }
                        finally{
                            pd.dismiss();
                            runOnUiThread(new Runnable(){
                                public void run(){
                                    DrawButton();
                                }
                            });
                        }
                    }
                }
                else{
                    WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
                    if(bForceSetStatus) nStatus = forceStatus;

                    try{
                        // Scale option 1 is used when no scaling is available.
                        Global.wpsClient.SetPlayImageForAndroid(null, //IBClient.PlayImageForAndroid
                                false, // boolean       bScanEdge
                                false, //boolean       bThin
                                1, //int           nScaleOption
                                m_RotateDegree,// inti          nRotateDegree
                                IBClient.TRI_BOOL.TRUE);//TRI_BOOL       bScalerCopy

                        // The try/finally restores the NCC flag. Unlike the scaler branch, any
                        // error skips updating the split and reaches the outer catch.
                        if( nStatus != WPSClient.STATUS.STATUS_STOP ){
                        	if(bIgnoreNCC){
                        		boolean stateIgnoreNCC = Global.wpsClient.GetIgnoreNCC();
                        		Global.wpsClient.SetIgnoreNCC(true);
                        		try{
                        			Global.wpsClient.StartPlayImage(split);
                        		}
                        		finally{
                        			Global.wpsClient.SetIgnoreNCC(stateIgnoreNCC);
                        		}
                        	}
                        	else{
                        		Global.wpsClient.StartPlayImage(split);
                        	}
                        }
                        if( nStatus== WPSClient.STATUS.STATUS_PAUSE_IMAGE ){
                            Global.wpsClient.PausePlayImage();
                        }
                        // Keeps the plain branch on later restarts.
                        m_bZoom = false;
                        m_nCurrentSplitScreen = split;
                        if ( split != SPLS_FULL_SCREEN ) {
                            SharedPreferences.Editor editor = m_Settings.edit();
                            editor.putInt("imagecodec", ID_MENU_CODEC_STANDARD);
                            editor.commit();
                        	invalidateOptionsMenu();
                        }
                    }
                    catch(WPSException e){
                        pd.dismiss();
                        Log.e("AWSENDER","Screen:: ",e );
                		Global.wpsClient.ShowErrorMessage(Screen.this, e);
                    }
                    finally{
                        pd.dismiss();
                        runOnUiThread(new Runnable(){
                            public void run(){
                                DrawButton();
                            }
                        });
                    }
                }
                
                // Auto mode listens again, if a sensor exists, and clears m_bRotating so the
                // orientation callbacks are accepted again.
                if(m_bAutoRotate == true){
                	pd.dismiss();
                    if(OrientationManager.isSupported())
                    	OrientationManager.startListening(Screen.this, Screen.this);
                    m_bRotating = false;
                }

                // Restart audio mirroring when full screen is playing
                try {
					// The status is read again after the restart, so audio is started only if the
					// stream really is playing. Conditions are checked left to right, and
					// StartAudioSender runs last.
					WPSClient.STATUS nStatus = Global.wpsClient.GetStatus();
					if( m_AudioSender != null && m_nCurrentSplitScreen == SPLS_FULL_SCREEN && nStatus == WPSClient.STATUS.STATUS_PLAY_IMAGE &&
						!m_AudioSender.IsAudioSending() &&
					    m_AudioSender.StartAudioSender(Global.wpsClient.deviceIP, (short)1688, 48000, 2, 16, 10800) < 0)
							m_AudioSender = null;
				} catch (WPSException e) {				
					Log.e("AWSENDER","Screen:: ",e);
				}
            }
        }.start();
    }
    
    protected void DrawButton(){
    	Log.v("AWSENDER","Screen:: DrawButton()");
    	// Posts itself to the UI thread, so restart threads and UI handlers can both call it.
    	runOnUiThread(new Runnable(){
            public void run(){
    	    	// Stopped enables every button. Playing enables all but the active mode's button.
    	    	// Other states leave the buttons as they are.
    	    	switch(Global.wpsClient.GetStatus()){
    	    	case STATUS_STOP:
    	    		btnPlay.setEnabled(true);
    	    		btnSplit1.setEnabled(true);
    	    		btnSplit2.setEnabled(true);
    	    		btnSplit3.setEnabled(true);
    	    		btnSplit4.setEnabled(true);
    	    		break;
    	    		
    	    	case STATUS_PLAY_IMAGE:
    	    		btnPlay.setEnabled(true);
    	    		btnSplit1.setEnabled(true);
    	    		btnSplit2.setEnabled(true);
    	    		btnSplit3.setEnabled(true);
    	    		btnSplit4.setEnabled(true);
    	    		
    	    		switch(m_nCurrentSplitScreen){
    	    		case SPLS_FULL_SCREEN:
    	    			btnPlay.setEnabled(false);
    	    			break;
    	    		case SPLS_1:
    	    			btnSplit1.setEnabled(false);
    	    			break;
    	    		case SPLS_2:
    	    			btnSplit2.setEnabled(false);
    	    			break;
    	    		case SPLS_3:
    	    			btnSplit3.setEnabled(false);    	    			
    	    			break;
    	    		case SPLS_4:
    	    			btnSplit4.setEnabled(false);
    	    			break;
    	    		}
    	    		break;
    	    	}
            }
    	});
    }
    
    protected void getBenchmark(){
    	Log.v("AWSENDER","Screen:: getBenchmark()");
    	
    	// The duration in minutes and seconds. Only the minutes within the hour are shown, so
    	// durations of an hour or more wrap around.
    	long nSeconds = com.telverel.wps.Global.screenBenchmark.getDuration() / 1000;
    	// Example: 75 s shows as "1:15". Seconds are not zero-padded, so 65 s shows as "1:5".
    	CharSequence mesBody = 
    			"Duration = " + (nSeconds / 60 % 60) + ":" + (nSeconds % 60) + 
    			"\nAverage FPS = " + com.telverel.wps.Global.screenBenchmark.getAvg() +
    			"\nMax FPS = " + com.telverel.wps.Global.screenBenchmark.getMax() +
    			"\nMin FPS = " + com.telverel.wps.Global.screenBenchmark.getMin();
    	
    	new AlertDialog.Builder(this)
    		.setTitle(this.getString(R.string.STR_IDX_SCREEN_BENCHMARK))
    		.setMessage(mesBody)
    		.setNeutralButton(this.getString(R.string.STR_IDX_OK), null).show();
    }
    
    private void showNotification(){
    	// Builds a reminder that reopens this activity through an immutable PendingIntent.
    	Notification reminder = new Notification(
    			R.drawable.notification, 
    			this.getString(R.string.app_name) + " " + this.getString(R.string.STR_IDX_SCREEN_IS_STOPPED),
    			System.currentTimeMillis());
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Screen.class), PendingIntent.FLAG_IMMUTABLE);
    	
    	reminder.setLatestEventInfo(
    			this, 
    			this.getString(R.string.app_name) + " "  + this.getString(R.string.STR_IDX_SCREEN_IS_STOPPED),   			
    			this.getString(R.string.STR_IDX_APP_NOT_LICENSED),
    			contentIntent);
    	if (android.os.Build.VERSION.SDK_INT >= 26) {	// from Android 8 a notification without a channel is not shown
    		m_nm.createNotificationChannel(new android.app.NotificationChannel("reminder", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    		// Creating the channel again on each call leaves an existing channel in place. The
    		// notification is then rebuilt with that channel id.
    		reminder = Notification.Builder.recoverBuilder(this, reminder).setChannelId("reminder").build();
    	}
    	
    	// Uses the fixed id APP_NOTIFICATION_ID, so onResume can cancel exactly this notification.
    	m_nm.notify(APP_NOTIFICATION_ID, reminder);
    }
    
    protected void setTimer(int delay, int tick){
        Log.v("AWSENDER","Screen:: setTimer()");
        // The timer is built once in onCreate, started by onPause and cancelled by onResume and
        // onDestroy.
        m_timer = new CountDownTimer(delay,tick){
            public void onTick(long millisUntilFinished){
                // Warns only while playing, in the last minute, counting whole seconds rounded up.
                // For example, 54,321 ms left gives 54 + 1 = 55. With 5-second ticks, that is
                // about 12 warnings.
                if ( Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE && 
                		millisUntilFinished/1000 +1 < 60){
                    Toast.makeText(Screen.this, 
                    		Screen.this.getString(R.string.STR_IDX_TICK_REMINDER_MSG) + " (" + (millisUntilFinished/1000 +1) + ")",
                    		Toast.LENGTH_LONG).show();
                }
            }

            public void onFinish(){
            	// On expiry, a playing stream is stopped with audio first, a notification is
            	// posted and a register-or-later dialog is shown. If nothing is playing, nothing
            	// happens.
            	if(Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE){
	            	try {
	            		if( m_AudioSender != null )
	                		m_AudioSender.StopAudioSender();   
	                   Global.wpsClient.StopPlayImage();
	                   DrawButton();
	                   }
	                catch(WPSException e){
	                     Log.e("AWSENDER","Screen:: ",e );
	            		Global.wpsClient.ShowErrorMessage(Screen.this, e);
	                }
	                catch(Exception e){
	                    Log.e("AWSENDER","Screen:: ",e );
	                }
	            	
	                showNotification();	                
	            	new AlertDialog.Builder(Screen.this).setTitle(Screen.this.getString(R.string.STR_IDX_REMINDER))
                          .setMessage(Screen.this.getString(R.string.STR_IDX_REMINDER_MSG))
                          .setNeutralButton(Screen.this.getString(R.string.STR_IDX_REGISTER),
                                  new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int which) {
                                  // Passes the product description in a bundle to
                                  // RegisterActivity, the same bundle that licenseCheck sends.
                                  Intent it = new Intent();
                                  Bundle bd = new Bundle();
                                  bd.putInt("productamount",1);
                                  bd.putString("producttype1","MP");
                                  bd.putString("title1",Screen.this.getString(R.string.app_name));
                                  bd.putInt("licensed",5885);
                                  bd.putString("keysec1", "YOUR_LICENSE_PUBLIC_KEY_PART1");
                                  bd.putString("keysec2", "YOUR_LICENSE_PUBLIC_KEY_PART2");
                                  bd.putString("sku", "mirrorop_sender_key");

                                  it.putExtras(bd);
                                  it.setClass(Screen.this, RegisterActivity.class);
                                  Screen.this.startActivity(it);
                              }
                          })
                         .setNegativeButton(Screen.this.getString(R.string.STR_IDX_LATER),
                                 new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int which) {
                             }
                         })
                         .show();
            	}
            }
        };
    }
    
    public boolean quitMirror(){
    	Log.v("AWSENDER","Screen:: quitMirror()");
    	try {
    		setFinishActivity(true);
            Global.wpsClient.StopPlayImage();
            // Clears input and logs out after the stop. Any WPSException skips the remaining steps
            // and goes to the catch.
            if( Global.wpsClient != null ) {
                Global.wpsClient.CleanUpInput();
    			Global.wpsClient.Logout();
            }
    	} catch(WPSException clse){
            Log.e("AWSENDER","Screen:: ",clse);
            final String appName = getString(R.string.app_name);
            // Errors are shown only for the two sender app names, either on the login screen or on
            // the device-scan screen, depending on the selected device index and the receiver's
            // Disable_Login_Code.
            if(appName.toLowerCase().equals("sender") || appName.equalsIgnoreCase("sender for galaxy")){
                if(Login.m_nSelectDeviceIndex == -1)
                    Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, clse);
                else
                {
                    if(WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0)
                        Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, clse);
                    else
                        Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, clse);
                }
                Log.e("AWSENDER","Screen:: ",clse);
            }
    	}
    	// The activity finishes whether or not logout succeeded, and the method always returns
    	// true.
    	finish();
    	return true;
    }
    
    public boolean gotoLauncher(){
    	Log.v("AWSENDER","Screen:: gotoLauncher()");
    	PackageManager pm = getPackageManager();
    	Intent intent = new Intent("android.intent.action.MAIN");
    	boolean bRet = false;
    	
    	intent.addCategory("android.intent.category.HOME");
    	
    	// When the system's own "android" package answers, no single home app is the default, so
    	// the first app that handles HOME is used instead.
    	ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
    	if(res.activityInfo.packageName.equals("android")) {
    		//multiple applications can do HOME
    		List <ResolveInfo> list = pm.queryIntentActivities(intent,0);

    		// False is returned only when no home app is found in this case.
    		if(list.size() > 0) {
    			Intent i = new Intent();
    			i.addCategory("android.intent.category.HOME");
    			i.setComponent(null);
    			i.setPackage(list.get(0).activityInfo.packageName);
    			this.startActivity(i);
    			bRet = true;
    		}
    	}
    	else{
    		// Otherwise the package of the resolved default home app is launched.
    		Intent i = new Intent();
    		i.addCategory("android.intent.category.HOME");
    		i.setComponent(null);
    		i.setPackage(res.activityInfo.packageName);        		
    		this.startActivity(i);
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    public boolean isInputMethodInstalled(String imLabel){
    	Log.v("AWSENDER","Screen:: isInputMethodInstalled() " + imLabel);
    	PackageManager pm = getPackageManager();
    	Intent intent = new Intent("android.view.InputMethod");
    	// Lists installed services that handle the input-method action, together with their
    	// meta-data.
    	List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
    
    	for( int i=0; i < services.size(); ++i ){
    		ResolveInfo ri = services.get(i);
    		ServiceInfo si = ri.serviceInfo;
    		ComponentName compName = new ComponentName(si.packageName, si.name);
    		// Services that do not require BIND_INPUT_METHOD are skipped, as the platform does for
    		// input methods.
    		if (!android.Manifest.permission.BIND_INPUT_METHOD.equals(si.permission)) {
                Log.w("AWSENDER",
                		"Skipping input method "
                                + compName + ": it does not require the permission "
                                + android.Manifest.permission.BIND_INPUT_METHOD);
                continue;
            }else{
            	try{            		
            		// Building the InputMethodInfo can throw. That entry is then logged and the
            		// search goes on.
            		InputMethodInfo imi = new InputMethodInfo(this, ri);
            		String label = imi.loadLabel(getPackageManager()).toString();
            		// The label must match exactly, case included; the first match ends the
            		// search.
            		if( label.equals(imLabel))
            			return true;
            		
            	}catch(Exception e){
            		Log.e("AWSENDER","Screen:: "+ e);
            	}
            }
    	}
    	return false;
    }

    private void licenseCheck(){
        //license check
    	Log.v("AWSENDER","Screen:: licenseCheck()");
        // Reminding starts unless the licensed type matches or the receiver's model field has '1'
        // at index 19. In that case a register-or-later dialog is shown at once.
        if(!(Global.m_LicensedType == 5885 || WPSClientAdapter.DevAnnounce.Model[19] == '1'))
        {                        
            Log.w("AWSENDER","Screen:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
            new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.STR_IDX_REMINDER))
                .setMessage(this.getString(R.string.STR_IDX_REMINDER_MSG))
                .setNeutralButton(this.getString(R.string.STR_IDX_REGISTER),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it=new Intent();
                        Bundle data=new Bundle();
                        data.putInt("productamount",1);
                        data.putString("producttype1","MP");
                        data.putString("title1",Screen.this.getString(R.string.app_name));
                        data.putInt("licensed",5885);
                        data.putString("keysec1", "YOUR_LICENSE_PUBLIC_KEY_PART1");
                        data.putString("keysec2", "YOUR_LICENSE_PUBLIC_KEY_PART2");
                        data.putString("sku", "mirrorop_sender_key");
                        it.putExtras(data);
                        it.setClass(Screen.this, RegisterActivity.class);
                        Screen.this.startActivity(it);
                    }
                })
                .setNegativeButton(this.getString(R.string.STR_IDX_LATER),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
            m_bNeedRemind = true;            
        }
        else
        {
            // Both accepted cases clear m_bNeedRemind; they differ only in the log message.
            if ( WPSClientAdapter.DevAnnounce.Model[19] == '1' ) {
                Log.i("AWSENDER","Screen:: This is a not-licensed sender but an android-supported receiver.");
                m_bNeedRemind = false;
            }
            else {                
                Log.i("AWSENDER","Screen:: This is a licensed sender.");
                m_bNeedRemind = false;
            }
        }
    }
            
    private boolean isProgDialogShowing(){
    	// Returns false before the first restart has created a dialog.
    	return (pd==null)? false : pd.isShowing();
    }
    
    private void fixResolution() {
    	Log.v("AWSENDER","Screen:: fixResolution");
    	// Runs only from API 18 and only when initFb(5) succeeds, and only then is cleanUpFb
    	// called. Smaller screens keep the default values in Tools.
    	if (android.os.Build.VERSION.SDK_INT >= 18 && com.telverel.util.FbJni.initFb(5) >= 0) {
			// A tall screen, height of at least 1280, gets very high 1152 and high 704 when the
			// width is over 1080, otherwise high 768.
			if (com.telverel.util.FbJni.getScreenHeight() >= 1280) {
				if ( com.telverel.util.FbJni.getScreenWidth() > 1080 ) {
					com.telverel.util.Tools.setResVeryHighValue(1152);
					com.telverel.util.Tools.setResHighValue(704);
				}
				else {
					com.telverel.util.Tools.setResVeryHighValue(1152);
					com.telverel.util.Tools.setResHighValue(768);				
				} 
			}
			else if ( com.telverel.util.FbJni.getScreenWidth() >= 1280 ) {
				// A wide screen, width of at least 1280, gets high 704 when the height is over
				// 1080, otherwise high 800.
				if ( com.telverel.util.FbJni.getScreenHeight() > 1080 ) {
					com.telverel.util.Tools.setResVeryHighValue(1152);
					com.telverel.util.Tools.setResHighValue(704);
				}
				else {
					com.telverel.util.Tools.setResVeryHighValue(1152);
					com.telverel.util.Tools.setResHighValue(800);				
				}
			}
			com.telverel.util.FbJni.cleanUpFb();
		}
    }
    
	private void setVdRes(int value)
	{	
    	WindowManager mWindowManager;
    	Display mDisplay;
    	mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	mDisplay = mWindowManager.getDefaultDisplay();
    	
    	// On 4.2 and later, limit the value to the short side of the real display
    	Point p = new Point();
    	// From API 17 the requested height is capped at the short side of the real display. On "mi
    	// 2s" models the cap becomes 640 when it applies.
    	if ( android.os.Build.VERSION.SDK_INT >= 17 ) {
    		mDisplay.getRealSize(p);
    		int nLimit;
    		if( p.x < p.y )
    			nLimit = p.x;
    		else
    			nLimit = p.y;
    		
    		if ( value > nLimit ) {    			
    			if(android.os.Build.MODEL.toLowerCase().contains("mi 2s")) nLimit = 640;
    			Log.w("AWSENDER", "Screen:: Res value bigger than the short side, so we reset the res value from " + value + " to " + nLimit);
    			value = nLimit;
    		}
    	}

    	boolean isEncoderSupport;
    	// Sets Global.vdWidth and vdHeight. The height is rounded down to a multiple of 32 and
    	// lowered in steps of 16 until the encoder accepts the size, with a give-up point below
    	// 96.
    	do {
    		// Example: value 800 with a 1920x1080 receiver gives a width of 1422 rounded down to
    		// 1408 and a height of 800. If that is rejected, 784 gives 1376x768.
    		float devW = Global.wpsClient.GetDevResolutionWidth();        
			float devH = Global.wpsClient.GetDevResolutionHeight();
	
			// We have to make the values align to 32.    
			com.telverel.wps.Global.vdWidth = (int)(value * (devW/devH)) & ~31;
			com.telverel.wps.Global.vdHeight = value & ~31;	
			
			// Below API 16 the aligned size is used without an encoder test.
			if ( android.os.Build.VERSION.SDK_INT < 16 ) {
				break;
			}
			isEncoderSupport =
					com.telverel.util.ScreenRecorder.testEncoder( com.telverel.wps.Global.vdWidth,
							com.telverel.wps.Global.vdHeight, 60 * 60 * 1000); 
    		if ( false == isEncoderSupport ) {
    			value -= 16;
    			Log.w("AWSENDER", "Screen:: Mediacodec doen't support: res: " + com.telverel.wps.Global.vdWidth + "x" + com.telverel.wps.Global.vdHeight );
    		}
    		else {
    			Log.i("AWSENDER", "Screen:: Mediacodec can support: virtual display res: " + com.telverel.wps.Global.vdWidth + "x" + com.telverel.wps.Global.vdHeight );
    		}
    	
        	// After giving up, the last tested size stays in vdWidth and vdHeight.
        	if ( value < 96 ) { 	    			
    			Log.e("AWSENDER", "Screen:: Mediacodec can not support almost all resolutions. Give up!");
    			break;
        	}
    	} 
    	while ( !isEncoderSupport );
        // The bitrate depends on the final height, so it is recomputed for the current quality.
        setVdBitRate(com.telverel.wps.Global.nQuality);  	
    }
    
    private void setVdBitRate(int option)
	{
        // Each quality level maps a height threshold of 960, 800, 640 or 480 to a bitrate. For
        // example, medium at height 768 gets 1,800,000. Heights under 480, or any unknown option,
        // leave vdBitRate unchanged.
        switch(option)
        {
        case Q_HIGH_VALUE:
        	if ( com.telverel.wps.Global.vdHeight >= 960 ) {
                com.telverel.wps.Global.vdBitRate = 10000000;     
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 800 ) {
                com.telverel.wps.Global.vdBitRate = 6000000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 640 ) {
                com.telverel.wps.Global.vdBitRate = 3000000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 480 ) {
                com.telverel.wps.Global.vdBitRate = 1000000;        		
        	}
            break;
        case Q_MEDIUM_VALUE:
        	if ( com.telverel.wps.Global.vdHeight >= 960 ) {
                com.telverel.wps.Global.vdBitRate = 6000000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 800 ) {
                com.telverel.wps.Global.vdBitRate = 3600000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 640 ) {
                com.telverel.wps.Global.vdBitRate = 1800000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 480 ) {
                com.telverel.wps.Global.vdBitRate = 540000;        		
        	}
        	break;
        case Q_LOW_VALUE:
        	if ( com.telverel.wps.Global.vdHeight >= 960 ) {
                com.telverel.wps.Global.vdBitRate = 4000000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 800 ) {
                com.telverel.wps.Global.vdBitRate = 2400000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 640 ) {
                com.telverel.wps.Global.vdBitRate = 1200000;        		
        	}
        	else if ( com.telverel.wps.Global.vdHeight >= 480 ) {
                com.telverel.wps.Global.vdBitRate = 400000;        		
        	}
            break;
        }

		// Logs the result, which may still be an earlier bitrate if no threshold matched.
		Log.i("AWSENDER", "Screen:: virtual display bitrate: " + com.telverel.wps.Global.vdBitRate );
	}    
}
