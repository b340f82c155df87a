package com.telverel.sphone2tv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Function's PtG button opens this; the button is always hidden in this build, and the page
 * player (PtGPlayerJniWrapper, PtGThumbLoader) is not part of it, so the screen only says so.
 */
public class PtG extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","PtG:: onCreate()");
		super.onCreate(savedInstanceState);
		// Only the layout is shown; nothing here talks to the box.
		setContentView(R.layout.ptg);
	}
}
