/*
 * Drives the launcher screen by clicks and checks what it shows and stores. It covers the
 * first-run readme, settings read back from SharedPreferences, the mode radio list, the delay and
 * shake seek bars, the folder, format and quality dialogs, Start, Hide and Quit, and the options
 * menu. Each test resets the app's static state and marks the first run as done. Settings are
 * written straight into the preferences before a launch, so that launch reads them. Click and
 * dialog helpers idle the main looper so posted work finishes before anything is asserted.
 */
package com.belbevik.ascreenshot;

import static org.junit.Assert.*;
import static com.belbevik.ascreenshot.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = Prefs.getSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		prefs.edit().putBoolean(Prefs.FIRSTRUN, false).commit();
	}

	private MainActivity launch() throws Exception {
		return (MainActivity) start(app).get();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs work the button posted, so stored values and labels are current when the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchShowsReadmeThatOnlyOkDismisses() throws Exception {
		// Clearing every preference also removes the first-run flag that setUp wrote.
		prefs.edit().clear().commit();
		launch();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.firtrun_readme), shadowOf(first).getMessage().toString());
		// Not cancelable, so back or a tap outside cannot dismiss it.
		assertFalse(shadowOf(first).isCancelable());

		// Without OK the flag stays unset, so a second launch shows the readme again in a new
		// dialog.
		launch();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, again);
		press(again, DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("pref_first_run", true));

		launch();
		// Once OK has stored false, a launch opens no readme, and the latest dialog is still the
		// old one.
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showsDefaultsThenStoredSettings() throws Exception {
		// With nothing stored, the screen shows the first mode, a 5 s delay, sensitivity 50,
		// Pictures/Screenshots, PNG and 100%.
		MainActivity a = launch();
		assertTrue(((RadioButton) a.findViewById(R.id.mode_delay_time)).isChecked());
		assertEquals("5 secs", text(a, R.id.delay_time_display));
		assertEquals(50, ((SeekBar) a.findViewById(R.id.shake_sensitivity_picker)).getProgress());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(new File(pictures, "Screenshots").toString(), text(a, R.id.save_dir_display));
		assertEquals("PNG", text(a, R.id.image_format_display));
		assertEquals("100%", text(a, R.id.image_quality_display));

		prefs.edit().putInt("pref_delay", 12).putInt("pref_sensitivity", 30).putString("pref_save_dir", "/sdcard/shots")
				.putInt("pref_format", 2).putInt("pref_quality", 70).putInt("pref_last_mode", 3).commit();
		// Stored mode index 3 checks the notification mode, and format 2 shows WEBP.
		a = launch();
		assertTrue(((RadioButton) a.findViewById(R.id.mode_notification)).isChecked());
		assertEquals("12 secs", text(a, R.id.delay_time_display));
		assertEquals(12, ((SeekBar) a.findViewById(R.id.delay_time_picker)).getProgress());
		assertEquals(30, ((SeekBar) a.findViewById(R.id.shake_sensitivity_picker)).getProgress());
		assertEquals("/sdcard/shots", text(a, R.id.save_dir_display));
		assertEquals("WEBP", text(a, R.id.image_format_display));
		assertEquals("70%", text(a, R.id.image_quality_display));
	}

	@Test
	public void clickingAModeChecksOnlyItAndIsRestored() throws Exception {
		MainActivity a = launch();
		click(a, R.id.mode_delay_time);
		// Clicking the mode that is already checked by default writes nothing.
		assertFalse(prefs.contains("pref_last_mode"));

		click(a, R.id.mode_shake);
		assertFalse(((RadioButton) a.findViewById(R.id.mode_delay_time)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.mode_shake)).isChecked());
		// The shake mode is second in the list and is stored as index 1.
		assertEquals(1, prefs.getInt("pref_last_mode", -1));

		a = launch();
		assertTrue(((RadioButton) a.findViewById(R.id.mode_shake)).isChecked());
		assertFalse(((RadioButton) a.findViewById(R.id.mode_delay_time)).isChecked());

		// A stored index past the list falls back to the first mode.
		prefs.edit().putInt("pref_last_mode", 7).commit();
		assertTrue(((RadioButton) launch().findViewById(R.id.mode_delay_time)).isChecked());
	}

	@Test
	public void seekBarsStoreDelayAndSetShakeThreshold() throws Exception {
		MainActivity a = launch();
		((SeekBar) a.findViewById(R.id.delay_time_picker)).setProgress(10);
		// The seek bar's listener stores the delay and updates the label at once, with no OK step.
		assertEquals(10, prefs.getInt("pref_delay", -1));
		assertEquals("10 secs", text(a, R.id.delay_time_display));

		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Shake readings only reach the app once an accelerometer exists and the shake mode is
		// running.
		click(a, R.id.mode_shake);
		click(a, R.id.start);
		SeekBar shakeBar = (SeekBar) a.findViewById(R.id.shake_sensitivity_picker);
		// Progress 0 gives threshold 90: a change of 80 is not a shake.
		shakeBar.setProgress(0);
		assertEquals(0, prefs.getInt("pref_sensitivity", -1));
		sense(sensors, accelerometer, 1, 0);
		shadowOf(app).clearStartedServices();
		sense(sensors, accelerometer, 2, 80);
		assertNull(shadowOf(app).getNextStartedService());

		// Progress 100 gives threshold 10: a change of 11 is.
		shakeBar.setProgress(100);
		// The new threshold applies to the running mode without a restart.
		assertEquals(100, prefs.getInt("pref_sensitivity", -1));
		sense(sensors, accelerometer, 3, 91);
		assertTrue(shadowOf(app).getNextStartedService().hasExtra(SnapService.EXTRA_TAKE_SHOT));

		click(a, R.id.quit);
	}

	@Test
	public void saveFolderDialogStoresTextOnOkOnly() throws Exception {
		MainActivity a = launch();
		String shown = text(a, R.id.save_dir_display);
		click(a, R.id.save_dir_picker);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		// The dialog's edit field starts out holding the folder shown on the screen.
		assertEquals(shown, edit.getText().toString());
		edit.setText("/sdcard/My Shots");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("/sdcard/My Shots", text(a, R.id.save_dir_display));
		assertEquals("/sdcard/My Shots", prefs.getString("pref_save_dir", null));

		click(a, R.id.save_dir_picker);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("/elsewhere");
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves both the label and the stored value unchanged.
		assertEquals("/sdcard/My Shots", text(a, R.id.save_dir_display));
		assertEquals("/sdcard/My Shots", prefs.getString("pref_save_dir", null));
	}

	@Test
	public void formatListPreselectsStoredAndStoresPick() throws Exception {
		prefs.edit().putInt("pref_format", 1).commit();
		MainActivity a = launch();
		String[] names = { "PNG", "JPEG", "WEBP" };
		// The picks 2, 0 and 1 each start from a different stored format, so the preselection is
		// checked against all three values.
		int[] order = { 2, 0, 1 };
		int stored = 1;
		for (int pick : order) {
			click(a, R.id.image_format_picker);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The list opens with the stored format checked.
			assertEquals(stored, dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(pick);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pick, prefs.getInt("pref_format", -1));
			assertEquals(names[pick], text(a, R.id.image_format_display));
			// Picking an item stores it and closes the dialog, with no OK button needed.
			assertFalse(dialog.isShowing());
			stored = pick;
		}
	}

	@Test
	public void qualityDialogStoresOnOkOnly() throws Exception {
		prefs.edit().putInt("pref_quality", 40).commit();
		MainActivity a = launch();
		click(a, R.id.image_quality_picker);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = (SeekBar) shadowOf(dialog).getView();
		// The dialog's bar starts at the stored quality.
		assertEquals(40, bar.getProgress());
		bar.setProgress(80);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("80%", text(a, R.id.image_quality_display));
		assertEquals(80, prefs.getInt("pref_quality", -1));

		click(a, R.id.image_quality_picker);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(10);
		// Cancel drops the bar's new value.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("80%", text(a, R.id.image_quality_display));
		assertEquals(80, prefs.getInt("pref_quality", -1));
	}

	@Test
	public void startTogglesCheckedModeHideKeepsItQuitStopsAll() throws Exception {
		ActivityController<? extends Activity> screen = start(app);
		Activity a = screen.get();
		click(a, R.id.start);
		// With nothing chosen, Start toggles the delay mode and its state marker.
		assertEquals("Stop", text(a, R.id.start));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mode_delay_state).getVisibility());
		click(a, R.id.start);
		assertEquals("Start", text(a, R.id.start));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.mode_delay_state).getVisibility());

		click(a, R.id.start);
		click(a, R.id.hide);
		// Hide finishes the screen but leaves the mode running and SnapService not stopped.
		assertTrue(a.isFinishing());
		screen.pause().stop().destroy();
		assertTrue(ModeDelayTime.isRunning());
		assertNull(shadowOf(app).getNextStoppedService());

		Activity hidden = a;
		screen = start(app);
		a = screen.get();
		// A new screen shows that the delay mode is still running.
		assertEquals(View.VISIBLE, a.findViewById(R.id.mode_delay_state).getVisibility());
		click(a, R.id.mode_camera);
		click(a, R.id.start);
		assertEquals(View.VISIBLE, a.findViewById(R.id.mode_camera_state).getVisibility());
		// The hidden screen's receiver went with it.
		assertEquals(View.INVISIBLE, hidden.findViewById(R.id.mode_camera_state).getVisibility());
		click(a, R.id.quit);
		// Quit stops every running mode, here both the delay and camera modes, and finishes the
		// screen.
		assertFalse(ModeDelayTime.isRunning());
		assertFalse(ModeCameraButton.isRunning());
		assertTrue(a.isFinishing());
		screen.pause().stop();
		// Once the screen stops, SnapService is stopped too.
		assertEquals(SnapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void optionsMenuRatesAndContacts() throws Exception {
		MainActivity a = launch();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);

		a.onOptionsItemSelected(menu.findItem(R.id.rate_me));
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate item opens a view intent on the market details page for this package.
		assertEquals("market://details?id=com.belbevik.ascreenshot", rate.getDataString());

		a.onOptionsItemSelected(menu.findItem(R.id.contact_me));
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, contact.getAction());
		assertArrayEquals(new String[] { "contact@example.com" }, contact.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The contact item sends mail with the app's name as subject.
		assertEquals(app.getString(R.string.app_name), contact.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
