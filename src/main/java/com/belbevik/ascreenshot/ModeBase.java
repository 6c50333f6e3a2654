/*
 * Common base for the capture modes. It keeps the application context, builds the SnapService
 * intent that asks for a shot, and sends or receives the local broadcasts that link a mode with
 * the main screen and the snap path. Subclasses call registerReceiver in start and
 * unregisterReceiver in stop, and their postSnap runs when a matching post-snap event arrives.
 */
package com.belbevik.ascreenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ModeBase {
	public final static String ACTION_START = "ACTION_START";
	public final static String ACTION_STOP = "ACTION_STOP";
	public final static String CATEGORY_UI_EVENT = "CATEGORY_UI_EVENT";

	public final static String ACTION_POST_SNAP = "ACTION_POST_SNAP";
	public final static String CATEGORY_SERVICE_EVENT = "CATEGORY_SERVICE_EVENT";

	protected Context context;

	protected ModeBase(Context context) {
		// Keeping the application context lets the static mode singletons outlive the activity
		// that created them.
		this.context = context.getApplicationContext();
	}

	protected abstract Boolean start();

	protected abstract void stop();

	protected abstract void postSnap();

	/**
	 * Because of category matching, this receiver accepts only post-snap events tagged with this
	 * subclass's class name.
	 */
	protected void registerReceiver() {
		IntentFilter inf = new IntentFilter();
		inf.addAction(ACTION_POST_SNAP);
		inf.addCategory(CATEGORY_SERVICE_EVENT);
		inf.addCategory(getClass().getName());

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.registerReceiver(broadcastReceiver, inf);
	}

	protected void unregisterReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.unregisterReceiver(broadcastReceiver);
	}

	protected void sendStartEvent() {
		Intent bi = new Intent();
		bi.setAction(ACTION_START);
		bi.addCategory(CATEGORY_UI_EVENT);
		bi.addCategory(getClass().getName());

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(bi);
	}

	protected void sendStopEvent() {
		Intent bi = new Intent();
		bi.setAction(ACTION_STOP);
		bi.addCategory(CATEGORY_UI_EVENT);
		bi.addCategory(getClass().getName());

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(bi);
	}

	protected Intent getSnapIntent(int delay, boolean vibrate) {
		Intent in = new Intent(context, SnapService.class);
		// The source mode travels as a class name, the same tag used on the broadcast categories.
		in.putExtra(SnapService.EXTRA_SOURCE_MODE, getClass().getName());
		in.putExtra(SnapService.EXTRA_TAKE_SHOT, delay);
		// The no-vibrate extra works as a flag by its presence alone; its value 0 is not read
		// here.
		if (!vibrate) {
			in.putExtra(SnapService.EXTRA_NO_VIBRATE, 0);
		}
		return in;
	}

	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			postSnap();
		}
	};
}
