/*
 * Runs each capture mode through the real launcher screen under Robolectric. A mode is picked and
 * Start is clicked. The test then reads back the started-service intent that carries
 * EXTRA_TAKE_SHOT, builds SnapService and runs it on that intent, so an image lands in the save
 * folder. The number in EXTRA_TAKE_SHOT matches the wait in seconds before capture, so tests move
 * the main looper's clock past it before counting files. Settings are written straight into the
 * app's SharedPreferences before each click, and setUp clears static mode state, the first-run
 * flag and the storage state left by earlier tests.
 */
package com.belbevik.ascreenshot;

import static com.belbevik.ascreenshot.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each mode driven from the main screen's Start through SnapService to an image on disk. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * Colour that the capture gives in this test setup; the PNG test expects it at the screen's
	 * centre pixel.
	 */
	private static final int SHOT_COLOUR = Color.rgb(0x40, 0x80, 0xC0);

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = Prefs.getSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps static fields between tests, so the modes' statics and the capture
		// setup must be cleared before each one.
		reset();
		// Without this the first-run readme dialog opens on every launch.
		prefs.edit().putBoolean(Prefs.FIRSTRUN, false).commit();
		// The error test sets storage to removed; mounting it here keeps saving possible for every
		// other test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Activity startMode(int modeId) throws Exception {
		Activity a = start(app).get();
		click(a, modeId);
		// Clearing the started-service list after the mode click leaves only what Start sets off
		// for nextShotRequest to read.
		shadowOf(app).clearStartedServices();
		click(a, R.id.start);
		return a;
	}

	/** The next shot request a mode made, or null. */
	private Intent nextShotRequest() {
		Intent intent = shadowOf(app).getNextStartedService();
		// In these tests every service start a mode makes must be a shot request; any other intent
		// fails here instead of being read as one.
		assertTrue(intent == null || intent.hasExtra(SnapService.EXTRA_TAKE_SHOT));
		return intent;
	}

	/** Runs SnapService on the request as Android does. */
	private static void runService(Intent request) {
		// Creating the service and then calling onStartCommand with flags 0 and start id 1 stands
		// for a single startService; idling the main looper then runs whatever the service posted
		// that is due now.
		Robolectric.buildService(SnapService.class, request).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File[] shots(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder does not exist yet, and that counts as no shots.
		return files == null ? new File[0] : files;
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void delayModeShootsAfterDelayThenStops() throws Exception {
		// Delay 3 must show up in the toast and as EXTRA_TAKE_SHOT 3, which the service waits out
		// before capturing.
		prefs.edit().putInt("pref_delay", 3).commit();
		Activity a = startMode(R.id.mode_delay_time);
		assertEquals("Screenshot in 3 seconds", ShadowToast.getTextOfLatestToast());
		Intent request = nextShotRequest();
		assertEquals(3, request.getIntExtra(SnapService.EXTRA_TAKE_SHOT, -1));

		runService(request);
		// Right after the service runs, nothing is saved yet; only moving the looper clock on by
		// the full 3 seconds lets the shot run.
		assertEquals(0, shots(Prefs.getDefaultSaveDir()).length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, shots(Prefs.getDefaultSaveDir()).length);
		assertTrue(vibrating());
		// The delay mode fires once and then turns itself off, so the button reads Start again
		// without a click.
		assertFalse(ModeDelayTime.isRunning());
		assertEquals("Start", text(a, R.id.start));

		// With delay 0 there is no toast and the shot is taken at once.
		prefs.edit().putInt("pref_delay", 0).putString("pref_save_dir", app.getCacheDir() + "/now").commit();
		ShadowToast.reset();
		click(a, R.id.start);
		// The save folder is also changed, so this second shot is counted on its own, apart from
		// the first.
		assertEquals(0, ShadowToast.shownToastCount());
		runService(nextShotRequest());
		assertEquals(1, shots(new File(app.getCacheDir(), "now")).length);
	}

	@Test
	public void shakeModeShootsOnStrongChangeOnly() throws Exception {
		Activity a = startMode(R.id.mode_shake);
		// With no accelerometer present, Start leaves the shake mode off.
		assertFalse("no accelerometer, no shake mode", ModeShake.isRunning());
		assertEquals("Start", text(a, R.id.start));

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Adding the sensor to the shadow SensorManager is what lets the second Start register a
		// listener and run.
		shadowOf(sensors).addSensor(accelerometer);
		click(a, R.id.start);
		assertTrue(ModeShake.isRunning());

		// Sensitivity 50 gives threshold 50.
		sense(sensors, accelerometer, 1.0, 0);
		sense(sensors, accelerometer, 1.05, 100); // under 0.1 s after the last sample
		sense(sensors, accelerometer, 1.2, 40); // weaker
		sense(sensors, accelerometer, 1.4, 100); // strong, but under 0.5 s after the first
		// None of the four readings above counts as a shake, so there is no request and no
		// vibration yet.
		assertNull(nextShotRequest());
		assertFalse(vibrating());

		// This reading comes a full second after the first sample and is the first to count as a
		// shake.
		sense(sensors, accelerometer, 2.0, 20);
		Intent request = nextShotRequest();
		assertEquals(0, request.getIntExtra(SnapService.EXTRA_TAKE_SHOT, -1));
		// The mode vibrates on its own as it fires, before any service runs, and its request
		// carries EXTRA_NO_VIBRATE.
		assertTrue(request.hasExtra(SnapService.EXTRA_NO_VIBRATE));
		assertTrue(vibrating());
		click(a, R.id.start);
		assertFalse(ModeShake.isRunning());
	}

	/** The windows shown over other apps. */
	private List<View> overlays() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// Only views added with TYPE_SYSTEM_ALERT count; any other window the window manager
			// holds is skipped.
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	@Test
	public void onScreenButtonShootsOnTapAndMovesOnDrag() throws Exception {
		Activity a = startMode(R.id.mode_onscreen_button);
		List<View> views = overlays();
		assertEquals(1, views.size());
		View button = views.get(0);

		// A tap hides the floating button before the request goes out, and the button is shown
		// again once the service has run.
		button.performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());
		Intent request = nextShotRequest();
		assertEquals(0, request.getIntExtra(SnapService.EXTRA_TAKE_SHOT, -1));
		runService(request);
		assertEquals(1, shots(Prefs.getDefaultSaveDir()).length);
		assertEquals(View.VISIBLE, button.getVisibility());

		long now = SystemClock.uptimeMillis();
		// Down at (10,10), a move to (150,210), then up: a drag rather than a tap.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 210, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 210, 0));
		WindowManager.LayoutParams layout = (WindowManager.LayoutParams) button.getLayoutParams();
		// The button's window ends up centred on the last touch point, which puts its corner half
		// the button's size back on each axis.
		assertEquals(150 - button.getWidth() / 2, layout.x);
		assertEquals(210 - button.getHeight() / 2, layout.y);
		// A drag moves the button without asking for a shot.
		assertNull(nextShotRequest());

		click(a, R.id.start);
		// Stopping the mode removes the overlay window.
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void notificationTapShootsAfterOneSecond() throws Exception {
		Activity a = startMode(R.id.mode_notification);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(0);
		// The notification has the ongoing flag and is built from the app's own layout.
		assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(R.layout.notification, notification.contentView.getLayoutId());

		notification.contentIntent.send();
		Intent request = nextShotRequest();
		// A tap asks for EXTRA_TAKE_SHOT 1, so the file appears only after the looper clock moves
		// on one second.
		assertEquals(1, request.getIntExtra(SnapService.EXTRA_TAKE_SHOT, -1));
		runService(request);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, shots(Prefs.getDefaultSaveDir()).length);

		click(a, R.id.start);
		// Stopping the mode cancels the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void cameraButtonShootsAndStopsTheBroadcast() throws Exception {
		Activity a = startMode(R.id.mode_camera);
		final int[] later = { 0 };
		IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
		// The counter in this receiver shows whether the ordered broadcast went on past the mode's
		// receiver.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				later[0]++;
			}
		}, filter);

		app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, nextShotRequest().getIntExtra(SnapService.EXTRA_TAKE_SHOT, -1));
		// While the mode runs, the ordered broadcast ends before it reaches the priority-0
		// receiver.
		assertEquals(0, later[0]);

		click(a, R.id.start);
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextShotRequest());
		// After Stop there is no shot request, and the broadcast now reaches the test's own
		// receiver.
		assertEquals(1, later[0]);
	}

	private void startAndRunShot(Activity a) {
		// Clears earlier starts so the next read is this Start's request; the service runs at
		// once, so a mode with no wait must be set.
		shadowOf(app).clearStartedServices();
		click(a, R.id.start);
		runService(nextShotRequest());
	}

	/** Takes one shot through the delay mode (delay 0) and returns the file it leaves in dir. */
	private File shoot(Activity a, File dir) throws Exception {
		startAndRunShot(a);
		File[] files = shots(dir);
		assertEquals(1, files.length);
		// Each call expects exactly one file in dir, so callers delete the previous shot or use an
		// empty folder.
		return files[0];
	}

	private static Bitmap decode(File file, String mimeType) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		FileInputStream in = new FileInputStream(file);
		Bitmap image = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// outMimeType is filled in by the decode, so this checks the bytes written, not the file
		// name.
		assertEquals(mimeType, options.outMimeType);
		return image;
	}

	@Test
	public void shotIsSavedAsSetAndScanned() throws Exception {
		prefs.edit().putInt("pref_delay", 0).commit();
		Activity a = start(app).get();
		File png = shoot(a, Prefs.getDefaultSaveDir());
		// The name is four-digit year, month, day, hour, minute and second joined by dashes,
		// ending in .png.
		assertTrue(png.getName(), png.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.png"));
		Bitmap image = decode(png, "image/png");
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels, image.getWidth());
		assertEquals(screen.heightPixels, image.getHeight());
		// The saved image is the whole screen at its pixel size.
		assertEquals(SHOT_COLOUR, image.getPixel(screen.widthPixels / 2, screen.heightPixels / 2));
		// The saved path is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
		assertTrue(vibrating());
		// The shot's file is closed once written.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(png.getCanonicalFile(), fd.getCanonicalFile());
		}

		File dir = new File(app.getCacheDir(), "shots");
		// Format index 1 saves JPEG; with no quality stored yet, the default 100 gives the
		// baseline size.
		prefs.edit().putString("pref_save_dir", dir.getPath()).putInt("pref_format", 1).commit();
		File best = shoot(a, dir);
		assertTrue(best.getName().endsWith(".jpg"));
		decode(best, "image/jpeg");
		long bestSize = best.length();
		// Deleted so the next shoot finds a single file.
		best.delete();
		prefs.edit().putInt("pref_quality", 10).commit();
		// At quality 10 the JPEG comes out smaller than at the default.
		assertTrue(shoot(a, dir).length() < bestSize);

		// Removes the quality-10 JPEG; format index 2 then saves WebP.
		shots(dir)[0].delete();
		prefs.edit().putInt("pref_format", 2).commit();
		File webp = shoot(a, dir);
		assertTrue(webp.getName().endsWith(".webp"));
		decode(webp, "image/webp");
	}

	@Test
	public void regionIsClampedToTheScreenAndNoVibrateIsKept() throws Exception {
		File dir = new File(app.getCacheDir(), "region");
		prefs.edit().putString("pref_save_dir", dir.getPath()).commit();
		Intent request = new Intent(app, SnapService.class).putExtra(SnapService.EXTRA_TAKE_SHOT, 0)
				.putExtra(SnapService.EXTRA_NO_VIBRATE, 0).putExtra(SnapService.EXTRA_SHOT_COOR, new int[] { 10, 20, 59, 100000 });
		// The region is left, top, right and bottom with the right edge included, so 10 to 59
		// gives 50 pixels. Bottom 100000 is clamped to the screen, which leaves the screen height
		// minus the 20 of top.
		runService(request);
		Bitmap image = decode(shots(dir)[0], "image/png");
		assertEquals(50, image.getWidth());
		assertEquals(app.getResources().getDisplayMetrics().heightPixels - 20, image.getHeight());
		// With EXTRA_NO_VIBRATE set, the service skips its vibration.
		assertFalse(vibrating());
	}

	@Test
	public void shotErrorsAreShownAndTheModeHearsBack() throws Exception {
		prefs.edit().putInt("pref_delay", 0).commit();
		Activity a = start(app).get();
		// No capture program works at the first shot, here none for the level; the next shot
		// looks again.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		// At SDK_INT 16 the shot fails and shows the root error toast.
		startAndRunShot(a);
		assertEquals(app.getString(R.string.error_occurred_root), ShadowToast.getTextOfLatestToast());
		// Once the level is raised, the next shot saves; that file is deleted so later counts
		// start from zero.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		shoot(a, Prefs.getDefaultSaveDir()).delete();

		// With external storage removed, the shot shows the unavailable toast and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startAndRunShot(a);
		assertEquals(app.getString(R.string.external_storage_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shots(Prefs.getDefaultSaveDir()).length);
		click(a, R.id.start);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File notAFolder = new File(app.getCacheDir(), "file");
		notAFolder.createNewFile();
		// The folder cannot be made under a plain file, which gives the unwritable toast; the mode
		// hears of the failure and stops.
		prefs.edit().putString("pref_save_dir", notAFolder + "/shots").commit();
		startAndRunShot(a);
		assertEquals(app.getString(R.string.dir_unwritable), ShadowToast.getTextOfLatestToast());
		assertFalse(ModeDelayTime.isRunning());

		prefs.edit().remove("pref_save_dir").commit();
		// The save folder goes back to the default, and removing this file from the files folder
		// makes the shot fail with the root error again; no file is written and the mode stops.
		assertTrue(new File(app.getFilesDir(), "msf_ge_17").delete());
		startAndRunShot(a);
		assertEquals(app.getString(R.string.error_occurred_root), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shots(Prefs.getDefaultSaveDir()).length);
		assertFalse(ModeDelayTime.isRunning());
	}
}
