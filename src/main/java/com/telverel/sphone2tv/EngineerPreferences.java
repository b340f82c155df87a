/*
 * Shows the engineering settings screen, with its preferences built from the eng_preferences XML
 * resource.
 */
package com.telverel.sphone2tv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class EngineerPreferences extends PreferenceActivity
{
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.eng_preferences );
	}
}
