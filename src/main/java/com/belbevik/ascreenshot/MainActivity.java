/*
 * Main screen where the user picks one of five capture modes and sets the delay, shake
 * sensitivity, save folder, image format and quality. It also turns the chosen mode on and off.
 * Every setting is written to the shared preferences from Prefs as soon as it changes, and the
 * mode classes read it back from there. The start, hide and quit buttons act on the mode
 * singletons through their static isRunning and getInstance. Modes announce their start and stop
 * by local broadcast, and the receiver registered here answers with updateStatus, so the state
 * icons and the Start/Stop label follow. SnapService is started on every onStart and stopped on
 * onStop only when no mode is running.
 */
package com.belbevik.ascreenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Order matters: the position in this array is what pref_last_mode stores, so reordering it
	 * changes which mode is restored on the next launch.
	 */
	private Integer[] modeIds = { R.id.mode_delay_time, R.id.mode_shake, R.id.mode_onscreen_button, R.id.mode_notification, R.id.mode_camera };
	private List<Integer> modeIdList = new ArrayList<Integer>(Arrays.asList(modeIds));

	/**
	 * Layout id of the selected mode's radio button; startListener acts on it and updateStatus
	 * uses it to choose the button label.
	 */
	private int currentCheckedModeId;

	private RadioButton modeDelay;
	private RadioButton modeShake;
	private RadioButton modeOnScreen;
	private RadioButton modeNotif;
	private RadioButton modeCamera;

	private ImageView modeDelayState;
	private ImageView modeShakeState;
	private ImageView modeOnScreenState;
	private ImageView modeNotifState;
	private ImageView modeCameraState;

	private TextView delaytimeDisplay;
	private SeekBar delaytimePicker;

	private SeekBar shakePicker;

	private View saveDirPicker;
	private TextView saveDirDisplay;

	private View formatPicker;
	private TextView formatDisplay;

	private View qualityPicker;
	private TextView qualityDisplay;

	private Button startButton;
	private Button hideButton;
	private Button quitButton;

	private SharedPreferences prefs;

	/**
	 * The buttons are not in a shared group, so this listener does the exclusive selection by
	 * hand: it unchecks the old button, adopts the clicked one and refreshes the label. A click on
	 * the mode that is already selected changes nothing and writes nothing.
	 */
	private View.OnClickListener triggerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentCheckedModeId != v.getId()) {
				((RadioButton) MainActivity.this.findViewById(currentCheckedModeId)).setChecked(false);
				currentCheckedModeId = v.getId();
				updateStatus();

				SharedPreferences.Editor prefEditor = prefs.edit();
				// Example: clicking mode_shake stores index 1. An id missing from the list would
				// give -1, and that is saved as 0, the delay mode.
				int index = modeIdList.indexOf(v.getId());
				if (index <= -1) {
					index = 0;
				}
				// commit writes synchronously, so the choice is on disk before the listener
				// returns.
				prefEditor.putInt(Prefs.LASTMODE, index);
				prefEditor.commit();
			}
		}
	};

	/**
	 * One listener serves both seek bars and tells them apart by view id. It fires for every
	 * progress change, including the setProgress calls in setupView, which write the same values
	 * back.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			switch (seekBar.getId()) {
			case R.id.delay_time_picker:
				prefEditor.putInt(Prefs.DELAY, progress);
				prefEditor.commit();

				// The delay_time_secs format is filled with the raw progress; for example,
				// progress 10 shows that string with 10.
				delaytimeDisplay.setText(String.format(getString(R.string.delay_time_secs), progress));
				break;

			case R.id.shake_sensitivity_picker:
				// The new sensitivity goes straight into the ModeShake singleton, so a running
				// shake mode uses it without a restart. The preference only keeps it for later
				// sessions.
				ModeShake.getInstance(MainActivity.this).setThreshold(progress);

				prefEditor.putInt(Prefs.SENSITIVITY, progress);
				prefEditor.commit();
				break;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Opens a text box prefilled from the folder shown on screen. OK copies the text to the
	 * display and to pref_save_dir exactly as entered; Cancel leaves both untouched.
	 */
	private View.OnClickListener editDirListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

			final EditText dirEdit = new EditText(MainActivity.this);
			dirEdit.setText(((TextView) MainActivity.this.findViewById(R.id.save_dir_display)).getText());
			builder.setView(dirEdit);

			builder.setCancelable(true);
			builder.setTitle(R.string.change_save_dir);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveDirDisplay.setText(dirEdit.getText());

					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putString(Prefs.SAVEDIR, dirEdit.getText().toString());
					prefEditor.commit();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);

			builder.create().show();
		}
	};

	private View.OnClickListener editFormatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The stored index preselects the current format in the list.
			int checked = prefs.getInt(Prefs.FORMAT, Prefs.FORMAT_DEF);
			// The list position is the stored value: 0 png, 1 jpeg, 2 webp. setupView uses the
			// same mapping to show the current format.
			final CharSequence[] formats = { getString(R.string.png), getString(R.string.jpeg), getString(R.string.webp) };

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

			builder.setCancelable(true);
			builder.setTitle(R.string.image_format);
			builder.setSingleChoiceItems(formats, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					SharedPreferences.Editor prefEditor = prefs.edit();
					switch (item) {
					case 0:
						formatDisplay.setText(R.string.png);
						prefEditor.putInt(Prefs.FORMAT, item);
						prefEditor.commit();
						break;
					case 1:
						formatDisplay.setText(R.string.jpeg);
						prefEditor.putInt(Prefs.FORMAT, item);
						prefEditor.commit();
						break;
					case 2:
						formatDisplay.setText(R.string.webp);
						prefEditor.putInt(Prefs.FORMAT, item);
						prefEditor.commit();
						break;
					}

					// Picking an item closes the dialog at once, so the dialog has no OK button.
					dialog.cancel();
				}
			});

			builder.create().show();
		}
	};

	private View.OnClickListener editQualityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

			// A plain SeekBar has a default maximum of 100, so the stored quality lies between 0
			// and 100. The default of 100 matches setupView.
			final SeekBar qualitySeeker = new SeekBar(MainActivity.this);
			qualitySeeker.setProgress(prefs.getInt(Prefs.QUALITY, Prefs.QUALITY_DEF));
			builder.setView(qualitySeeker);

			builder.setCancelable(true);
			builder.setTitle(R.string.image_quality);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Shown as a percentage; for example, progress 80 becomes "80%".
					qualityDisplay.setText(qualitySeeker.getProgress() + "%");

					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putInt(Prefs.QUALITY, qualitySeeker.getProgress());
					prefEditor.commit();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);

			builder.create().show();
		}
	};

	/**
	 * Toggles only the selected mode: it starts the mode when it is not running and stops it
	 * otherwise. The label is not changed here; it changes when the mode's start or stop broadcast
	 * reaches broadcastReceiver.
	 */
	private View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (currentCheckedModeId) {
			case R.id.mode_delay_time:
				if (!ModeDelayTime.isRunning()) {
					ModeDelayTime.getInstance(MainActivity.this).start();
				}
				else {
					ModeDelayTime.getInstance(MainActivity.this).stop();
				}
				break;

			case R.id.mode_shake:
				if (!ModeShake.isRunning()) {
					ModeShake.getInstance(MainActivity.this).start();
				}
				else {
					ModeShake.getInstance(MainActivity.this).stop();
				}
				break;

			case R.id.mode_onscreen_button:
				if (!ModeOnScreenButton.isRunning()) {
					ModeOnScreenButton.getInstance(MainActivity.this).start();
				}
				else {
					ModeOnScreenButton.getInstance(MainActivity.this).stop();
				}
				break;

			case R.id.mode_notification:
				if (!ModeNotification.isRunning()) {
					ModeNotification.getInstance(MainActivity.this).start();
				}
				else {
					ModeNotification.getInstance(MainActivity.this).stop();
				}
				break;

			case R.id.mode_camera:
				if (!ModeCameraButton.isRunning()) {
					ModeCameraButton.getInstance(MainActivity.this).start();
				}
				else {
					ModeCameraButton.getInstance(MainActivity.this).stop();
				}
				break;
			}
		}
	};

	/**
	 * Closes the screen but leaves running modes alone. Because a mode is then still running,
	 * onStop keeps SnapService alive.
	 */
	private View.OnClickListener hideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Stops every running mode before finishing, so the onStop that follows finds none running and
	 * stops SnapService.
	 */
	private View.OnClickListener quitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ModeDelayTime.isRunning()) {
				ModeDelayTime.getInstance(MainActivity.this).stop();
			}

			if (ModeShake.isRunning()) {
				ModeShake.getInstance(MainActivity.this).stop();
			}

			if (ModeOnScreenButton.isRunning()) {
				ModeOnScreenButton.getInstance(MainActivity.this).stop();
			}

			if (ModeNotification.isRunning()) {
				ModeNotification.getInstance(MainActivity.this).stop();
			}

			if (ModeCameraButton.isRunning()) {
				ModeCameraButton.getInstance(MainActivity.this).stop();
			}

			finish();
		}
	};

	/**
	 * Receives the start and stop events that the modes send; registerReceiver decides which ones
	 * match.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// prefs must be set before the first-run dialog and setupView, because both read or write
		// it.
		prefs = Prefs.getSharedPreferences(getApplicationContext());

		if (prefs.getBoolean(Prefs.FIRSTRUN, true)) {
			firstRunDialog();
		}

		int lastIndex = prefs.getInt(Prefs.LASTMODE, 0);
		// Guards against a stored index past the end of the list; for example, 7 falls back to the
		// first mode.
		if (lastIndex < modeIdList.size()) {
			currentCheckedModeId = modeIdList.get(lastIndex);
		}
		else {
			currentCheckedModeId = modeIdList.get(0);
		}

		// Must run before onStart, because updateStatus there uses the view fields set here.
		setupView();

		registerReceiver();
	}

	@Override
	protected void onStart() {
		Intent in = new Intent(getApplicationContext(), SnapService.class);
		// startService on a running service creates no second instance; it only delivers another
		// start request.
		startService(in);

		// Modes may have changed while the screen was hidden, for example the delay mode stops
		// itself after its snap, so the icons and label are refreshed here.
		updateStatus();

		super.onStart();
	}

	@Override
	protected void onStop() {
		// The service is kept while any mode is still running.
		if (!ModeDelayTime.isRunning() && !ModeShake.isRunning() && !ModeOnScreenButton.isRunning() && !ModeNotification.isRunning() && !ModeCameraButton.isRunning()) {
			Intent in = new Intent(this, SnapService.class);
			stopService(in);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Registered in onCreate, so a finished screen stops hearing mode events.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void setupView() {
		modeDelay = (RadioButton) findViewById(R.id.mode_delay_time);
		modeShake = (RadioButton) findViewById(R.id.mode_shake);
		modeOnScreen = (RadioButton) findViewById(R.id.mode_onscreen_button);
		modeNotif = (RadioButton) findViewById(R.id.mode_notification);
		modeCamera = (RadioButton) findViewById(R.id.mode_camera);

		modeDelay.setOnClickListener(triggerOnClickListener);
		modeShake.setOnClickListener(triggerOnClickListener);
		modeOnScreen.setOnClickListener(triggerOnClickListener);
		modeNotif.setOnClickListener(triggerOnClickListener);
		modeCamera.setOnClickListener(triggerOnClickListener);

		((RadioButton) findViewById(currentCheckedModeId)).setChecked(true);

		modeDelayState = (ImageView) findViewById(R.id.mode_delay_state);
		modeShakeState = (ImageView) findViewById(R.id.mode_shake_state);
		modeOnScreenState = (ImageView) findViewById(R.id.mode_onscreen_state);
		modeNotifState = (ImageView) findViewById(R.id.mode_notif_state);
		modeCameraState = (ImageView) findViewById(R.id.mode_camera_state);

		delaytimeDisplay = (TextView) findViewById(R.id.delay_time_display);
		delaytimePicker = (SeekBar) findViewById(R.id.delay_time_picker);
		// Default 5, the same default ModeDelayTime reads.
		delaytimePicker.setProgress(prefs.getInt(Prefs.DELAY, Prefs.DELAY_DEF));
		delaytimeDisplay.setText(String.format(getString(R.string.delay_time_secs), prefs.getInt(Prefs.DELAY, Prefs.DELAY_DEF)));
		delaytimePicker.setOnSeekBarChangeListener(seekBarListener);

		shakePicker = (SeekBar) findViewById(R.id.shake_sensitivity_picker);
		shakePicker.setProgress(prefs.getInt(Prefs.SENSITIVITY, Prefs.SENSITIVITY_DEF));
		shakePicker.setOnSeekBarChangeListener(seekBarListener);

		saveDirPicker = findViewById(R.id.save_dir_picker);
		saveDirDisplay = (TextView) findViewById(R.id.save_dir_display);

		// With no stored folder yet, the default folder from Prefs is shown instead; it is not
		// written to the preferences here.
		if (prefs.getString(Prefs.SAVEDIR, null) == null) {
			saveDirDisplay.setText(Prefs.getDefaultSaveDir().toString());
		}
		else {
			saveDirDisplay.setText(prefs.getString(Prefs.SAVEDIR, null));
		}
		saveDirPicker.setOnClickListener(editDirListener);

		formatPicker = findViewById(R.id.image_format_picker);
		formatDisplay = (TextView) findViewById(R.id.image_format_display);
		// A stored value other than 0, 1 or 2 leaves the text as the layout set it.
		switch (prefs.getInt(Prefs.FORMAT, Prefs.FORMAT_DEF)) {
		case 0:
			formatDisplay.setText(R.string.png);
			break;
		case 1:
			formatDisplay.setText(R.string.jpeg);
			break;
		case 2:
			formatDisplay.setText(R.string.webp);
			break;
		}
		formatPicker.setOnClickListener(editFormatListener);

		qualityPicker = findViewById(R.id.image_quality_picker);
		qualityDisplay = (TextView) findViewById(R.id.image_quality_display);
		// Same percentage display as the quality dialog, with 100 when nothing is stored.
		qualityDisplay.setText(prefs.getInt(Prefs.QUALITY, Prefs.QUALITY_DEF) + "%");
		qualityPicker.setOnClickListener(editQualityListener);

		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(startListener);

		hideButton = (Button) findViewById(R.id.hide);
		hideButton.setOnClickListener(hideListener);

		quitButton = (Button) findViewById(R.id.quit);
		quitButton.setOnClickListener(quitListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.xml.option_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.rate_me:
			// Failures such as no app being able to handle the intent are ignored, so the menu
			// item then does nothing.
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belbevik.ascreenshot"));
				startActivity(intent);
			}
			catch (Exception e) {
				// Do nothing.
			}
			break;

		case R.id.contact_me:
			try {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@example.com" });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(intent);
			}
			catch (Exception e) {
				// Do nothing.
			}
			break;
		}

		// Returns true for every item, marking the selection as handled even for unknown ids.
		return true;
	}

	private void firstRunDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only OK dismisses it, and only OK clears pref_first_run. Until then
		// the dialog shows on every launch.
		builder.setMessage(R.string.firtrun_readme).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean(Prefs.FIRSTRUN, false);
				prefEditor.commit();
			}
		});
		builder.create().show();
	}

	/**
	 * The icons show which modes are running at all, while the button label reflects only the
	 * selected mode: Stop when it runs, Start otherwise.
	 */
	private void updateStatus() {
		modeDelayState.setVisibility(ModeDelayTime.isRunning() ? View.VISIBLE : View.INVISIBLE);
		modeShakeState.setVisibility(ModeShake.isRunning() ? View.VISIBLE : View.INVISIBLE);
		modeOnScreenState.setVisibility(ModeOnScreenButton.isRunning() ? View.VISIBLE : View.INVISIBLE);
		modeNotifState.setVisibility(ModeNotification.isRunning() ? View.VISIBLE : View.INVISIBLE);
		modeCameraState.setVisibility(ModeCameraButton.isRunning() ? View.VISIBLE : View.INVISIBLE);

		int buttonStringId = R.string.stop;

		switch (currentCheckedModeId) {
		case R.id.mode_delay_time:
			buttonStringId = ModeDelayTime.isRunning() ? R.string.stop : R.string.start;
			break;

		case R.id.mode_shake:
			buttonStringId = ModeShake.isRunning() ? R.string.stop : R.string.start;
			break;

		case R.id.mode_onscreen_button:
			buttonStringId = ModeOnScreenButton.isRunning() ? R.string.stop : R.string.start;
			break;

		case R.id.mode_notification:
			buttonStringId = ModeNotification.isRunning() ? R.string.stop : R.string.start;
			break;

		case R.id.mode_camera:
			buttonStringId = ModeCameraButton.isRunning() ? R.string.stop : R.string.start;
			break;

		default:
			buttonStringId = R.string.start;
			break;
		}

		startButton.setText(buttonStringId);
	}

	/**
	 * Filter matching requires every category on an incoming intent to be listed here. Mode events
	 * carry CATEGORY_UI_EVENT plus the sender's class name, so start or stop events from any of
	 * the five modes match. Intents tagged CATEGORY_SERVICE_EVENT do not match.
	 */
	private void registerReceiver() {
		IntentFilter inf = new IntentFilter();
		inf.addAction(ModeBase.ACTION_START);
		inf.addAction(ModeBase.ACTION_STOP);
		inf.addCategory(ModeBase.CATEGORY_UI_EVENT);
		inf.addCategory(ModeDelayTime.class.getName());
		inf.addCategory(ModeShake.class.getName());
		inf.addCategory(ModeOnScreenButton.class.getName());
		inf.addCategory(ModeNotification.class.getName());
		inf.addCategory(ModeCameraButton.class.getName());

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(broadcastReceiver, inf);
	}
}
