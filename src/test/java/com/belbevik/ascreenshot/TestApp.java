package com.belbevik.ascreenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import com.belbevik.screenshothelper.ScreenshotHelper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps its modes, the broadcast manager and the capture setup in static fields, which
 * outlive a test's application under Robolectric; each test starts them afresh. The app is
 * started as a launcher does and driven by clicks.
 */
final class TestApp {
	static void reset() throws Exception {
		for (Class<?> mode : new Class<?>[] { ModeDelayTime.class, ModeShake.class, ModeOnScreenButton.class, ModeNotification.class, ModeCameraButton.class }) {
			set(mode, "mode", null);
			set(mode, "isRunning", false);
		}
		set(LocalBroadcastManager.class, "mInstance", null);
		set(ScreenshotHelper.class, "initialized", false);
		set(ScreenshotHelper.class, "exePath", "");
	}

	/** Starts the launcher activity that the manifest names, as the phone's launcher does. */
	static ActivityController<? extends Activity> start(Application app) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An accelerometer reading at the given time, on the x axis alone. */
	static void sense(SensorManager sensors, Sensor sensor, double seconds, float x) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setTimestamp((long) (seconds * 1e9)).setValues(new float[] { x, 0, 0 }).build());
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
