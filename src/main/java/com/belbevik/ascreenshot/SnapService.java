/*
 * Background service that captures the screen through ScreenshotHelper and saves it as an image
 * file. Each start command initialises the helper and checks that external storage is mounted. It
 * then takes the shot at once, or after the requested delay through a main-thread handler.
 * takeScreenshot reads format, quality and folder from the preferences and picks the capture
 * rectangle. It writes the file, asks the media scanner to index it, broadcasts a post-snap event
 * to the requesting mode and vibrates. Failures are shown as long toasts rather than thrown.
 */
package com.belbevik.ascreenshot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.belbevik.screenshothelper.ScreenshotHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class SnapService extends Service {
 
	public static final String EXTRA_SOURCE_MODE = "EXTRA_SOURCE_MODE";
    public static final String EXTRA_TAKE_SHOT = "EXTRA_TAKE_SHOT";
    public static final String EXTRA_NO_VIBRATE = "EXTRA_NO_VIBRATE";

    public static final String EXTRA_SHOT_COOR = "EXTRA_SHOT_COOR";
    
    /**
     * Sticky: if the system kills the service it may restart it with a null intent, which the null
     * checks below turn into a no-op.
     */
    private static final int SERVICE_RETURN = Service.START_STICKY;
    
	private Handler handler;
    
    @Override
	public void onCreate() {
    	// Created in onCreate on the main thread, so delayed shots run on that thread too.
    	handler = new Handler();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		// When init throws for a real request, the user sees the root error and no shot is taken.
		// For a null restart intent, execution falls through and the null check below skips the
		// shot.
		try {
			// Get ScreenshotHelper ready first
			ScreenshotHelper.init(getApplicationContext());
		}
		catch (Exception e)
		{
			// Only notify when started with an intent
			if (intent != null)
			{
				errorNotify(R.string.error_occurred_root);
				return SERVICE_RETURN;
			}
		}

		if (intent != null && intent.hasExtra(EXTRA_TAKE_SHOT))
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				errorNotify(R.string.external_storage_unavailable);
			}
			else
			{
				// The extra holds a delay in seconds: 5 is posted as 5000 ms, and 0 shoots
				// immediately. Storage is checked now, not when the delayed shot runs.
				if (intent.getIntExtra(EXTRA_TAKE_SHOT, Prefs.DELAY_DEF) != 0)
				{
		        	handler.postDelayed(new Runnable() {
		        		public void run() {    	
		        		    takeScreenshot(intent);
		        		}
		        	}, intent.getIntExtra(EXTRA_TAKE_SHOT, Prefs.DELAY_DEF) * 1000);
				}
				else
				{
	        		    takeScreenshot(intent);
				}
			}
		}

		return SERVICE_RETURN;
	}
	
	@Override
	public void onDestroy() 
	{

	}
     
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
	private void takeScreenshot(Intent intent) {
		// Determine output format
		SharedPreferences sharedPref = Prefs.getSharedPreferences(getApplicationContext());
		int prefFormat = sharedPref.getInt(Prefs.FORMAT, Prefs.FORMAT_DEF);
		
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		
		// Any stored value other than 1 or 2 falls back to PNG.
		switch (prefFormat) {
	    case 0:
	    default:
	    	format = Bitmap.CompressFormat.PNG;
	    	break;
		case 1:
			format = Bitmap.CompressFormat.JPEG;
			break;
		case 2:
			format = Bitmap.CompressFormat.WEBP;
			break;
		}
			           
		// Determine quality
		int quality = sharedPref.getInt(Prefs.QUALITY, Prefs.QUALITY_DEF);
		
		// Determine output dir
		String dirString = sharedPref.getString(Prefs.SAVEDIR, "");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Rect snapRect;
		
		// The array is read as left, top, right, bottom.
		if (intent.hasExtra(EXTRA_SHOT_COOR))
		{
			int[] coors = intent.getIntArrayExtra(EXTRA_SHOT_COOR);
			snapRect = new Rect(coors[0], coors[1], coors[2], coors[3]);
		}
		else
		{
			DisplayMetrics dm = new DisplayMetrics();
		    display.getMetrics(dm);
			
			// A 1080x1920 display gives the rectangle (0, 0, 1079, 1919).
			int right = dm.widthPixels - 1;
			int bottom = dm.heightPixels - 1;		
			snapRect = new Rect(0, 0, right, bottom);
		}	   	

   		// makeFullPath throws IllegalArgumentException for an unwritable folder, shown as
   		// dir_unwritable. I/O failures get the root error and anything else the generic one.
   		try {
   			File imageFile = makeFullPath(dirString, format);
   			Bitmap image = ScreenshotHelper.getScreenBitmap(snapRect, display);
   			ScreenshotHelper.writeImage(image, imageFile, format, quality);
    	   
   			addToMediaStore(imageFile.getAbsolutePath());
     	   
   		} catch(IllegalArgumentException e) {
   			errorNotify(R.string.dir_unwritable);
   			
   		} catch(IOException e) {
   			errorNotify(R.string.error_occurred_root);
   			
   		} catch(Exception e) {
   			errorNotify(R.string.error_occurred);
   		}
   		
   		// Sent whether or not the shot succeeded, so the on-screen button reappears even after an
   		// error.
   		sendPostSnapEvent(intent);
   		
   		// Vibrate
		if (!intent.hasExtra(EXTRA_NO_VIBRATE))
		{	 
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Prefs.VIBRATE_TIME);
		}
	}

	// Retrieve the file where the screenshot will be stored
	// Create directories if necessary
	private File makeFullPath(String dirString, Bitmap.CompressFormat format) throws IllegalArgumentException {
		
		// kk is the 1 to 24 hour field, so names carry the time down to the second; the extension
		// then comes from the chosen format.
		String fileName = DateFormat.format("yyyy-MM-dd-kk-mm-ss", new Date())
					.toString();
		
		switch(format) {
		case WEBP:
			fileName += ".webp";
			break;
		case JPEG:
			fileName += ".jpg";
			break;
		case PNG:
			fileName += ".png";
			break;
		}
		
		File dir;
		
		// An empty saved folder means the default Pictures/Screenshots folder.
		if(dirString.isEmpty()) {
			dir = Prefs.getDefaultSaveDir();
		}
		else {
			dir = new File(dirString);
		}
		
		// The mkdirs result is ignored; the canWrite check below catches a folder that still
		// doesn't exist or can't be written.
		dir.mkdirs();
		
		if(!dir.canWrite()) {
			throw new IllegalArgumentException("Not a Writable Path");
		}
		
		return new File(dir, fileName);
	}
	
	// Add the file to Android's MediaStore so it shows up in the Gallery etc.
	private void addToMediaStore(String path) {
		// Null MIME types and a null callback let the scanner infer the type and report nothing
		// back.
		String[] recentImageFile = { path };
		
		MediaScannerConnection.scanFile(getApplicationContext(),
			      recentImageFile,
			      null,
			      null);
	}	

	private void errorNotify(int stringId) {
		Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG)
			.show();
	}
	
	private void sendPostSnapEvent(Intent intent) {

		// Only requests that name their source mode get a reply. The mode string is added as a
		// category next to the service-event category, so receivers can filter for their own mode.
		if (intent.hasExtra(EXTRA_SOURCE_MODE))
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ModeBase.ACTION_POST_SNAP);		
			broadcastIntent.addCategory(ModeBase.CATEGORY_SERVICE_EVENT);   
			broadcastIntent.addCategory(intent.getStringExtra(EXTRA_SOURCE_MODE));
		
			// A local broadcast, delivered only within this app's process.
			LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(this);
			localManager.sendBroadcast(broadcastIntent);
		}
	}

}
