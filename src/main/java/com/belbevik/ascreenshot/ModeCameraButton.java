package com.belbevik.ascreenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Takes a shot each time the camera button is pressed. It stays on after each shot because
 * postSnap does nothing, so the mode ends only through stop.
 */
class ModeCameraButton extends ModeBase {
	private static ModeCameraButton mode = null;

	private static Boolean isRunning = false;

	protected ModeCameraButton(Context context) {
		super(context);
	}

	public static ModeCameraButton getInstance(Context context) {
		if (mode == null) {
			mode = new ModeCameraButton(context);
		}

		return mode;
	}

	public static Boolean isRunning() {
		return isRunning;
	}

	@Override
	protected Boolean start() {
		registerReceiver();

		IntentFilter inf = new IntentFilter();
		inf.addAction(Intent.ACTION_CAMERA_BUTTON);
		inf.addCategory(Intent.CATEGORY_DEFAULT);
		// The high priority places this receiver early in the ordered camera-button broadcast,
		// ahead of lower-priority receivers.
		inf.setPriority(999);

		context.registerReceiver(cameraButtonReceiver, inf);

		sendStartEvent();
		isRunning = true;
		return true;
	}

	@Override
	protected void stop() {
		// The guard stops a second call from unregistering receivers that are no longer
		// registered.
		if (isRunning) {
			context.unregisterReceiver(cameraButtonReceiver);

			sendStopEvent();
			unregisterReceiver();
			isRunning = false;
		}
	}

	@Override
	protected void postSnap() {
	}

	private BroadcastReceiver cameraButtonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Asks for a shot with delay 1 and vibration; abortBroadcast then keeps the press from
			// lower-priority receivers.
			Intent in = getSnapIntent(1, true);
			context.startService(in);

			abortBroadcast();
		}
	};
}
