/*
 * One-shot timer mode: start asks SnapService for a shot after pref_delay and shows a toast. The
 * post-snap event then calls stop, which clears isRunning and tells the main screen.
 */
package com.belbevik.ascreenshot;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ModeDelayTime extends ModeBase {
	private static ModeDelayTime mode = null;

	private static Boolean isRunning = false;

	private ModeDelayTime(Context context) {
		super(context);
	}

	public static ModeDelayTime getInstance(Context context) {
		if (mode == null) {
			mode = new ModeDelayTime(context);
		}

		return mode;
	}

	public static Boolean isRunning() {
		return isRunning;
	}

	@Override
	protected Boolean start() {
		registerReceiver();

		// Default 5, matching the default MainActivity shows.
		int delay = Prefs.getSharedPreferences(context).getInt(Prefs.DELAY, Prefs.DELAY_DEF);
		Intent in = getSnapIntent(delay, true);
		context.startService(in);

		notifyDelay();

		sendStartEvent();
		isRunning = true;
		return true;
	}

	@Override
	protected void stop() {
		if (isRunning) {
			sendStopEvent();
			unregisterReceiver();
			isRunning = false;
		}
	}

	@Override
	protected void postSnap() {
		// Stopping on the first post-snap event is what makes each start take exactly one timed
		// shot.
		stop();
	}

	private void notifyDelay() {
		int delay = Prefs.getSharedPreferences(context).getInt(Prefs.DELAY, Prefs.DELAY_DEF);
		String msg = String.format(context.getString(R.string.delay_time_toast), delay);
		// With a delay of 0 no toast appears; with 5, the delay_time_toast text is filled with 5.
		if (delay != 0) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
