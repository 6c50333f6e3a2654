/*
 * Runs the screenshot trigger as an ongoing status-bar notification whose tap starts the snap
 * service through a pending intent. getInstance hands out one shared instance. start registers the
 * base receiver, posts the notification, marks the mode running and sends the start event. stop
 * undoes these steps only while the static running flag is set.
 */
package com.belbevik.ascreenshot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ModeNotification extends ModeBase {
	
	private static ModeNotification mode = null;
	private static Boolean isRunning = false;

	protected ModeNotification(Context context)
	{
		super(context);
	}
	
	/**
	 * The first call creates the instance with its context; later calls return that instance and
	 * ignore their argument.
	 */
	public static ModeNotification getInstance(Context context) 
	{ 
		if (mode != null) { // return the instance
			return mode;
		}
		else {			 // Let's create a new instance
			mode = new ModeNotification(context);
			return mode;
        }
	}
	
	public static Boolean isRunning()
	{
		return isRunning;
	}
	
	@Override
	protected Boolean start() {
		registerReceiver();
		addToNotification();
		isRunning = true;
		
		sendStartEvent();
		
		return true;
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
			NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);			
			// Cancels every notification this app has posted, not only the one with id 0.
			nManager.cancelAll();
		    
			sendStopEvent();
			unregisterReceiver();
			isRunning = false;
		}
	}
	
	public void addToNotification() 
	{
		RemoteViews notifyView = new RemoteViews(context.getPackageName(), R.layout.notification);
		
		Intent intent = getSnapIntent(1, true);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent
		// and replace its extras with those of the new snap intent.
		PendingIntent intentBack = PendingIntent.getService(context, 
				0,  
				intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification();
		notification.contentView = notifyView;
		notification.contentIntent = intentBack;
		notification.icon = R.drawable.ic_launcher;
		// The ongoing flag keeps the notification from being removed by the user's clear-all.
		notification.flags = Notification.FLAG_ONGOING_EVENT; 
		
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		nManager.notify(0, notification);
	};

}
