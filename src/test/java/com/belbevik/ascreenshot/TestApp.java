package com.belbevik.ascreenshot;

import android.support.v4.content.LocalBroadcastManager;

import com.belbevik.screenshothelper.ScreenshotHelper;

import java.lang.reflect.Field;

/**
 * The app keeps its modes, the broadcast manager and the capture setup in static fields, which
 * outlive a test's application under Robolectric; each test starts them afresh.
 */
final class TestState {
	static void reset() throws Exception {
		for (Class<?> mode : new Class<?>[] { ModeDelayTime.class, ModeShake.class, ModeOnScreenButton.class, ModeNotification.class, ModeCameraButton.class }) {
			set(mode, "mode", null);
			set(mode, "isRunning", false);
		}
		set(LocalBroadcastManager.class, "mInstance", null);
		set(ScreenshotHelper.class, "initialized", false);
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
