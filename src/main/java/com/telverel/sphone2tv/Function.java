/*
 * Hub screen that, after login, lets the user pick a sending feature (Screen, Photo, Media or
 * PtG), each of which opens its own activity. onCreate picks a layout from the app name and
 * registers itself in Global. It then shows, hides or enables each button according to the app
 * name, whether screen capture could be prepared, and flags in the announced device Model array.
 * It needs Global.wpsClient to be set before it starts, and closes at once without it. Pressing
 * Back cleans up and logs out of that client, then finishes.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.WPSException;

public class Function extends Activity
{
	private ImageButton btnScreen;
	private TextView tvScreen;
	private ImageButton btnPhoto;
	private ImageButton btnMediaSender;
	private TextView tvMediaSender;
	private ImageButton btnPtG;
	private TextView tvPtG;
	
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		Log.v( "AWSENDER", "Function:: onPrepareOptionsMenu()" );
		
		return super.onPrepareOptionsMenu( menu );
	}
	
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Log.v( "AWSENDER", "Function:: onOptionsItemSelected()" );	
		
		super.onOptionsItemSelected( item );
		
		switch ( item.getItemId() )
		{
		// Item id 0 opens the engineer preferences; the method returns true for every item, so any
		// selection counts as handled.
		case 0:
			Intent i = new Intent( this, EngineerPreferences.class );
			startActivity( i );
			break;
		default:
			break;
		}
		
		return true;
	}
	
	public boolean onKeyDown( final int keyCode, final KeyEvent event )
	{
		switch ( keyCode )
		{
		// Back tears down the session: pending input is cleaned up and the client logged out, and
		// the activity finishes even if either call throws.
		case KeyEvent.KEYCODE_BACK:
			Log.v( "AWSENDER", "Function:: onKeyDown() KEYCODE_BACK" );
			
			try
			{
				if ( Global.wpsClient != null )
				{
					Global.wpsClient.CleanUpInput();
					Global.wpsClient.Logout();
				}
			}
			catch ( WPSException e )
			{
				// The error is shown on the login screen when no device was picked (index -1) or
				// the announcement's Disable_Login_Code is 0, and on the device scan screen
				// otherwise.
				if ( Login.m_nSelectDeviceIndex == -1 )
				{
					Global.wpsClient.ShowErrorMessage( Global.m_LoginContext, e );
				}
				else if ( WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0 )
				{
					Global.wpsClient.ShowErrorMessage( Global.m_LoginContext, e );
				}
				else
				{
					Global.wpsClient.ShowErrorMessage( Global.m_DeviceScanContext, e );
				}
				Log.e( "AWSENDER", "Function:: ", e );
			}
			
			finish();
			break;
		case KeyEvent.KEYCODE_MENU:
			Log.v( "AWSENDER", "Function:: onKeyDown() KEYCODE_MENU" );
			break;
		default:
			break;
		}
		
		// Every key, Back included, is still passed on to the base class.
		return super.onKeyDown( keyCode, event );
	}
	
	protected void onDestroy()
	{
		Log.v( "AWSENDER", "Function:: onDestroy()" );
		
		super.onDestroy();
	}

	protected void onCreate( Bundle savedInstanceState )
	{
		Log.v( "AWSENDER", "Function:: onCreate()" );
		
		super.onCreate( savedInstanceState );
		
		final String appName = getString( R.string.app_name );
		if ( appName.toLowerCase().contains("mobishow") || 
			 appName.toLowerCase().contains("mobishow-pro") || 
			 appName.toLowerCase().startsWith("tcl scrproj") || 
			 appName.toLowerCase().startsWith("") )
		{
			setContentView( R.layout.function );
		}
		else
		{
			setContentView( R.layout.function_2x2 );
		}
		
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
		
		// Published so other code can reach this activity through Global.
		Global.m_FunctionContext = this;
		
		// Done here because the Screen button handler later calls Tools.SetPreference.
		Tools.CreatePreference( this );
		
		btnScreen = (ImageButton) findViewById( R.id.ImageButtonScreen );
		tvScreen = (TextView) findViewById( R.id.TextViewScreen );
		btnPhoto = (ImageButton) findViewById( R.id.ImageButtonPhoto );
		btnMediaSender = (ImageButton) findViewById( R.id.ImageButtonMediaSender );
		tvMediaSender = (TextView) findViewById( R.id.TextViewMediaSender );
		btnPtG = (ImageButton) findViewById( R.id.ImageButtonPtG );
		tvPtG = (TextView) findViewById( R.id.TextViewPtG );
		
		// finish() does not return from onCreate; skipping the else branch is what leaves the
		// buttons without listeners when there is no client.
		if ( Global.wpsClient == null )
		{
			Log.e( "AWSENDER", 
				   "Function:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)" );
			finish();
		}
		else
		{
			if ( appName.equalsIgnoreCase("SPhone2TV") || 
				 appName.toLowerCase().startsWith("sender") || 
				 appName.toLowerCase().startsWith("internal sender") )
			{
				// The Screen button is usable only when Tools.prepareFBServer reports that screen
				// capture could be set up.
				boolean bIsScreenCapOK = Tools.prepareFBServer( this );
				if ( bIsScreenCapOK == true )
				{
					btnScreen.setEnabled( true );
				}
				else
				{
					btnScreen.setEnabled( false );
				}
				
				// Media is enabled only when element 8 of the announced Model is '1'.
				if ( WPSClientAdapter.DevAnnounce.Model[8] == '1' )
				{
					btnMediaSender.setEnabled( true );
				}
				else
				{
					btnMediaSender.setEnabled( false );
				}
			}
			else
			{
				// Other app names hide Screen entirely, and hide Media rather than disabling it
				// when the flag is not set.
				btnScreen.setVisibility(View.GONE);
				tvScreen.setVisibility(View.GONE);
				
				if ( WPSClientAdapter.DevAnnounce.Model[8] == '1' )
				{
					btnMediaSender.setEnabled( true );
				}
				else
				{
					btnMediaSender.setVisibility(View.GONE);
					tvMediaSender.setVisibility(View.GONE);
				}
			}
			
			if ( appName.toLowerCase().startsWith("tcl scrproj") || 
				 appName.toLowerCase().startsWith("") )
			{
				// This branch prepares screen capture again and, on success, makes Screen visible
				// even if the block above hid it; PtG is hidden in this branch.
				boolean bIsScreenCapOK = Tools.prepareFBServer( this );
				if ( bIsScreenCapOK == true )
				{
					btnScreen.setEnabled( true );
					btnScreen.setVisibility(View.VISIBLE);
					tvScreen.setVisibility(View.VISIBLE);
				}
				else
				{
					btnScreen.setEnabled( false );
				}

				btnPtG.setVisibility(View.GONE);
				tvPtG.setVisibility(View.GONE);
			}
			else
			{
				// Otherwise PtG is kept only when element 15 of the announced Model is '1'.
				if ( WPSClientAdapter.DevAnnounce.Model[15] == '1' )
				{
					btnPtG.setEnabled( true );
				}
				else
				{
					btnPtG.setVisibility(View.GONE);
					tvPtG.setVisibility(View.GONE);
				}
			}
		
			btnScreen.setOnClickListener( 
				new View.OnClickListener() 
				{
					public void onClick( View v )
					{
						Log.v( "AWSENDER", "Function:: Press Screen" );
						
						Tools.SetPreference();
						
						Intent intent = new Intent();
						intent.setClass( Function.this, Screen.class );
						startActivity( intent );
					}
				} 
			);
			
			btnPhoto.setOnClickListener( 
				new View.OnClickListener() 
				{
					public void onClick( View v )
					{
						Log.v( "AWSENDER", "Function:: Press Photo" );
						
						// The direct JPEG option in the shared wps Global is switched off before
						// launching, because the photo screens cannot use it.
						if ( com.telverel.wps.Global.bGetJpegDirectly == true )
						{
							Log.w( "AWSENDER", "Function:: GetJpegDirectly option can't use in Photo activity! Auto disable it." );
							com.telverel.wps.Global.bGetJpegDirectly = false;
						}
						
						Intent intent = new Intent();
						
						final String appName = getString( R.string.app_name );
						// Names starting with mobishow-pro open PhotoPreview; all others go
						// straight to Photo.
						if ( appName.toLowerCase().startsWith("mobishow-pro") )
						{
							intent.setClass( Function.this, PhotoPreview.class );
						}
						else
						{
							intent.setClass( Function.this, Photo.class );
						}
						startActivity( intent );
					}
				} 
			);

			btnMediaSender.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("AWSENDER", "Function:: Press Media");

					Intent intent = new Intent();
					intent.setClass(Function.this, MediaSender.class);
					startActivity(intent);
				}
			});
			
			btnPtG.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("AWSENDER", "Function:: Press PtG");

					Intent intent = new Intent();
					intent.setClass(Function.this, PtG.class);
					startActivity(intent);
				}
			});
		}
	}
}
