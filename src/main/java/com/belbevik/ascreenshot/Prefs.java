/*
 * Holds the preference keys and defaults shared by the trigger modes and the snap service. It also
 * opens the app's private preferences file and builds the default save folder, Screenshots inside
 * the public Pictures directory.
 */
package com.belbevik.ascreenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Prefs 
{
	public static final String PREF_NAME = "preferences";
	
	public static final String FIRSTRUN = "pref_first_run";
	
	public static final String SAVEDIR = "pref_save_dir";
	public static final String SAVEDIR_DEF = "Screenshots";	
	
	public static final String DELAY = "pref_delay";
	public static final int DELAY_DEF = 5;
	
	public static final String FORMAT= "pref_format";
	/**
	 * Index read by SnapService: 0 is PNG, 1 is JPEG, 2 is WEBP.
	 */
	public static final int FORMAT_DEF = 0;  // PNG
	
	public static final String QUALITY = "pref_quality";
	public static final int QUALITY_DEF = 100;
	
	public static final String SENSITIVITY = "pref_sensitivity";
	/**
	 * Seekbar progress from 0 to 100; ModeShake turns 50 into a threshold of 50.
	 */
	public static final int SENSITIVITY_DEF = 50;
	
	public static final String LASTMODE = "pref_last_mode";
	
	// Vibrator time
	public static final int VIBRATE_TIME = 200;
	
	public static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(Prefs.PREF_NAME, Context.MODE_PRIVATE);
	}
			
	public static File getDefaultSaveDir()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Prefs.SAVEDIR_DEF);
	}
 
}
