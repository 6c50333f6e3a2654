/*
 * Shows a floating overlay button that takes a screenshot when tapped and can be dragged around
 * the screen. getInstance hands out one shared instance. start registers the base receiver, adds
 * the overlay window and sends the start event; stop removes the window only while the static
 * running flag is set. onTouch compares finger movement with the touch slop to tell a tap from a
 * drag, and lets only a tap's release reach onClick. onClick hides the button and starts the snap
 * service, and postSnap shows the button again once the service reports the shot is done.
 */
package com.belbevik.ascreenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class ModeOnScreenButton extends ModeBase 
                                implements View.OnClickListener, View.OnTouchListener
{	
	
	private View buttonView;
	private WindowManager wm;
	private WindowManager.LayoutParams layout; 
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, compared against touchSlop to detect a drag.
	 */
	private float xDown, yDown;
	private int touchSlop;	
	/**
	 * True while the current gesture is still a tap; cleared once the finger has moved past the
	 * slop.
	 */
	private boolean isPush;
	private static ModeOnScreenButton mode = null;
	private static boolean isRunning = false;
	
	private ModeOnScreenButton(Context context) {
		super(context);
	}
	
	public static ModeOnScreenButton getInstance(Context context) 
	{ 
		if (mode != null) { // return the instance
			return mode;
		}
		else {			 // Let's create a new instance
			mode = new ModeOnScreenButton(context);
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
		addButton();
		isRunning = true;
		
		sendStartEvent();
		
		return true;
	}

	@Override
	protected void postSnap() {
		buttonView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void stop() {
		if (isRunning)
		{
			removeButton();
			sendStopEvent();
			unregisterReceiver();
			isRunning = false;
		}
	}
	
	private void addButton()
	{
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// Distance in pixels a finger may move before the gesture counts as a drag.
		touchSlop = configuration.getScaledTouchSlop();
		wm= (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		buttonView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.onscreen_button, null);
   		buttonView.setOnClickListener(this);
   		buttonView.setOnTouchListener(this);
    	
   		layout =new WindowManager.LayoutParams();    	
    	layout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    	layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	layout.width = WindowManager.LayoutParams.WRAP_CONTENT;
    	layout.format = PixelFormat.TRANSLUCENT;
    	layout.gravity = Gravity.TOP | Gravity.LEFT;
    	// Not focusable, so key input keeps going to the window underneath.
    	layout.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | 
    			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; 
    	
    	Point size = new Point();
    	wm.getDefaultDisplay().getSize(size);    	
    	// With TOP|LEFT gravity, x is set to the full display width and y to half the height, so
    	// on a 1080x1920 display the request is x 1080, y 960.
    	layout.x = size.x; 
    	layout.y = size.y / 2;
    	
        wm.addView(buttonView, layout);
	}
	
	private void removeButton()
	{
    	wm.removeView(buttonView);
	}

	@Override
	public void onClick(View v) 
	{		
    	// Hidden before the service starts so the button is not in the capture; postSnap makes it
    	// visible again.
    	buttonView.setVisibility(View.INVISIBLE);
		
    	Intent intent = getSnapIntent(0, true);
    	context.startService(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
	    switch (event.getAction()) 
	    {
	        case MotionEvent.ACTION_DOWN:
	        	xDown = event.getRawX();
	            yDown = event.getRawY();
	            isPush = true;
	            // Returning false lets the view's own handling see the down event, which it needs
	            // in order to report a click on release.
	            return false;

	        case MotionEvent.ACTION_MOVE:
	        	// Once isPush is false, every later move repositions the button, even a small one
	        	// within the slop.
	        	if (Math.abs(event.getRawX() - xDown) > touchSlop || 
	        	    Math.abs(event.getRawY() - yDown) > touchSlop ||
	        	    !isPush)
	        	{        		
	        		// Centres the button under the finger by subtracting half the view's width and
	        		// height from the raw touch point.
	        		layout.x = (int) event.getRawX() - (v.getWidth() / 2);
		        	layout.y = (int) event.getRawY() - (v.getHeight() / 2);
		        	
			        wm.updateViewLayout(buttonView, layout);
			        isPush = false;
	        	}	                	
	            return true;

	        case MotionEvent.ACTION_UP:
	        	// A release after a drag is consumed, so no click fires; a tap's release falls
	        	// through to onClick.
	        	if (isPush)
	                return false;
	        	else
	        		return true;	            
	    }
	    
	    return false;
	}

}
