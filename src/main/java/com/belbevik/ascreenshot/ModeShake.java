/*
 * Turns an accelerometer shake into a screenshot request. start reads the sensitivity preference
 * into a threshold and registers a listener on the first accelerometer. Only if that registration
 * succeeds does it register the base receiver, send the start event and mark the mode running. The
 * listener keeps at most one sample every 0.1 seconds and compares the change in summed axis
 * values with the threshold. When the threshold is passed and 0.5 seconds have gone by since the
 * last strong sample, it vibrates and starts the snap service.
 */
package com.belbevik.ascreenshot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.List;

public class ModeShake extends ModeBase {
	
	private static ModeShake mode = null;
	private static Boolean isRunning = false;	
	
	// Shake settings
	public static final int THRESHOLD_MIN = 10;
	public static final int THRESHOLD_DEF = 50;
	public static final int THRESHOLD_MAX = 90;
	/**
	 * Nanoseconds, matching the units of the SensorEvent timestamp.
	 */
	private static final int INTERVAL = 500000000;  // 0.5s	
	private int threshold = THRESHOLD_DEF;

	/**
	 * Its fields keep the last kept sample between callbacks; a lastUpdate of zero marks that no
	 * sample has been seen yet.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() 
	{
		private long now = 0;
		private long timeDiff = 0;
		private long lastUpdate = 0;
		private long lastShake = 0;
		
		private float x = 0;
		private float y = 0;
		private float z = 0;
		private float lastX = 0;
		private float lastY = 0;
		private float lastZ = 0;
		private float force = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			// Nothing
		}

		public void onSensorChanged(SensorEvent event) 
		{
			now = event.timestamp;
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			
			if (lastUpdate == 0)
			{
				lastUpdate = now;
				// Setting lastShake here means a shake within 0.5 seconds of the first sample does
				// not fire.
				lastShake = now;
				
				lastX = x;
				lastY = y;
				lastZ = z;
			} 
			else 
			{
				timeDiff = now - lastUpdate;
				
				// Events arriving sooner are dropped, not accumulated, so each comparison is
				// against the last kept sample.
				if (timeDiff > 100000000) // Update every 0.1 secs
				{
					// Change in the sum of the three axes; for example, sums of 9.8 and then 70
					// give a force of about 60.2, above the default threshold of 50.
					force = Math.abs(x + y + z - lastX - lastY - lastZ);
					
					if (force > threshold)
					{	
						if (now - lastShake >= INTERVAL) {
							fireSnapCmd();
						}
						
						// Updated on every over-threshold sample, fired or not, so continuous
						// shaking postpones the next shot until 0.5 seconds pass without one. For
						// example, strong samples at 1.0 s and 1.3 s fire only at 1.0 s.
						lastShake = now;
					}
					
					lastX = x;
					lastY = y;
					lastZ = z;
					lastUpdate = now;
				}
			}
		}
	};	
	
	private ModeShake(Context context)
	{
		super(context);
	}
	
	public static ModeShake getInstance(Context context) 
	{
		if (mode != null) { // return the instance
			return mode;
		}
		else {			 // Let's create a new instance
			mode = new ModeShake(context);
			return mode;
        }
	}
	
	public static Boolean isRunning()
	{
		return isRunning;
	}
	
	@Override
	protected Boolean start() {
		Boolean result = false;
		  
		threshold = getThreshold();
		 
		final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		// Without an accelerometer, result stays false and nothing is registered.
		if (sensors.size() > 0) 
		{
			final Sensor sensor = sensors.get(0);

			result = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
			if (result)
			{
				registerReceiver();
				sendStartEvent();
				isRunning = true;
			}
		}
		
		return result;
	}

	@Override
	protected void postSnap() {
	// Nothing
	}
	
	@Override
	protected void stop()
	{
		if (isRunning)
		{
			final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorEventListener);
			sendStopEvent();
			unregisterReceiver();
			isRunning = false;
		}
	}
	
	/**
	 * Maps progress 0 to 100 inversely onto 10 to 90. Progress 50 gives weight 0.5 and a threshold
	 * of 80*0.5+10 = 50, progress 100 gives 10, the most sensitive, and progress 0 gives 90.
	 */
	public void setThreshold(int seekBarProgress) 
	{		
		float weight = (100 - seekBarProgress) / (float)100;	
    	threshold = (int)((THRESHOLD_MAX - THRESHOLD_MIN) * weight + THRESHOLD_MIN);
	}
	
	/**
	 * Applies the same mapping as setThreshold to the stored sensitivity, which defaults to 50 and
	 * so gives a threshold of 50.
	 */
	public int getThreshold() 
	{
		SharedPreferences sharedPref = Prefs.getSharedPreferences(context);
		int seekBarProgress = sharedPref.getInt(Prefs.SENSITIVITY, Prefs.SENSITIVITY_DEF);
		
		float weight = (100 - seekBarProgress) / (float)100;
    	return (int)((THRESHOLD_MAX - THRESHOLD_MIN) * weight + THRESHOLD_MIN);
	}

	private void fireSnapCmd()
	{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(Prefs.VIBRATE_TIME);
	   	
    	Intent intent = getSnapIntent(0, false);
    	context.startService(intent);
	}
}
