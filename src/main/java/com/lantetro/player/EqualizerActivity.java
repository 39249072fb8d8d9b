/*
 * Drives the audio equalizer, a bass slider, the music stream volume and a waveform visualizer for
 * playback owned by a bound MusicService. onStart binds the service. Once it is connected,
 * setupEqualizerFxAndUI sizes the band sliders and installs listeners that write levels into the
 * service's Equalizer, setPresets applies the spinner's preset, and setBass wires the bass slider.
 * Slider progress and band level are tied by progress = level - minimum. A preset moves the
 * sliders, and their listeners then reapply the level and, while a custom flag is set, save it
 * into that custom slot. State lives in several private preference files, and while an external
 * DSP app runs, the spinner and band sliders stay locked.
 */
package com.lantetro.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lantetro.player.service.MusicService;

/**
 * Acts as both the spinner's selection listener and the click listener for the equalizer switch
 * and the three transport buttons, so onItemSelected and onClick below handle all of these views.
 */
public class EqualizerActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	private static final String TAG = "AudioFx";
	/**
	 * Height of the visualizer strip in density-independent pixels; initialize multiplies it by
	 * the display density, so 50 at density 2.0 gives a 100 px row.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 50f;

	/**
	 * Always taken from mService rather than built here, and fetched again before most uses
	 * because the service owns the effect.
	 */
	private Equalizer mEqualizer;
	/**
	 * Assigned only in setupVisualizerFxAndUI; every other use is guarded by called, which becomes
	 * true at that same moment.
	 */
	private Visualizer mVisualizer;

	private LinearLayout mLinearLayout;
	private VisualizerView mVisualizerView;
	TextView tvEqualizer, tvminus15_60, tvplus15_60, tvminus15_230,
			tvplus15_230, tvminus15_910, tvplus15_910, tvminus15_3600,
			tvplus15_3600, tvminus15_14000, tvplus15_14000, tvminus15_16000,
			tvplus15_16000, tvVolume, freqTextView60, freqTextView230,
			freqTextView910, freqTextView3600, freqTextView14000,
			freqTextView16000, tvBass;
	/**
	 * Row holding the sixth band slider, made visible only when the equalizer reports six bands.
	 */
	private LinearLayout lastSeekbar;
	SeekBar bar60, bar230, bar910, bar3600, bar14000, bar16000,
			seekBarVolume, bassBoost;
	ToggleButton startEqualizer;
	private ToggleButton play;
	private Button next, previous;
	Spinner spinner;
	SharedPreferences savePresets;
	/**
	 * theme holds the preference value "1" to "5" read in onCreate; savedPreset is the spinner
	 * label last stored under the key "preset".
	 */
	String savedPreset, theme;
	/**
	 * bolCheck mirrors the on/off switch and is persisted as eqUser; eqType true means the
	 * external DSP app was chosen over the built-in equalizer; called turns true once a Visualizer
	 * exists; custom1 to custom3 pick the slot that slider moves are saved into, and setPresets
	 * sets at most one of them.
	 */
	boolean bolCheck, sixthBand, eqType, called, custom1, custom2, custom3;
	/**
	 * Saved slider positions of the three custom slots, in raw progress units from 0 to max minus
	 * min rather than band levels; loadCustomPresets fills them from savePresets.
	 */
	int custom1seekBar1, custom1seekBar2, custom1seekBar3, custom1seekBar4,
			custom1seekBar5, custom2seekBar1, custom2seekBar2, custom2seekBar3,
			custom2seekBar4, custom2seekBar5, custom3seekBar1, custom3seekBar2,
			custom3seekBar3, custom3seekBar4, custom3seekBar5;
	MusicService mService = null;
	/**
	 * Sixth-band positions of the custom slots, used only when the equalizer has six bands.
	 */
	int custom1seekBar6 = 0;
	int custom2seekBar6 = 0;
	int custom3seekBar6 = 0;
	String[] items;
	private AudioManager audioManager = null;
	boolean bass = true;
	/**
	 * Cleared after the first refused bass change, so the warning toast about the DSP app appears
	 * once per activity instance.
	 */
	boolean canNotBass = true;

	/**
	 * Runs the setup chain only once the service exists, because every equalizer and visualizer
	 * call goes through mService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();

			// Slider ranges and listeners must be in place before setPresets moves the sliders, so
			// that each programmatic move reaches a listener that applies the level.
			setupEqualizerFxAndUI();

			// Reapplies the preset the spinner shows; an earlier onItemSelected call did nothing
			// in setPresets while mService was still null.
			String eq = spinner.getSelectedItem().toString();
			setPresets(eq);
			setBass();

		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the field makes the null checks in setBass, setPresets and onClick skip the
			// lost binder.
			mService = null;
		}
	};

	/**
	 * Default preference store, read for the theme in onCreate and for the portrait lock in
	 * onResume.
	 */
	private SharedPreferences getPreferences;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Defaults to "1"; any value outside "1" to "5" keeps the manifest theme, and "1" also
		// paints the window black.
		theme = getPreferences.getString("theme", "1");
		// Apply the selected theme
		if (theme.contentEquals("1")) {

			this.setTheme(R.style.BlackTheme);
			this.getWindow().getDecorView()
					.setBackgroundColor(Color.BLACK);
		} else if (theme.contentEquals("2")) {

			this.setTheme(R.style.LightTheme);
		} else if (theme.contentEquals("3")) {

			this.setTheme(R.style.BlueTheme);
		} else if (theme.contentEquals("4")) {

			this.setTheme(R.style.GreenTheme);
		} else if (theme.contentEquals("5")) {

			this.setTheme(R.style.WhiteTheme);
		}

		// Themes are set above because setTheme has to come before setContentView, or the inflated
		// views keep the earlier theme.
		setContentView(R.layout.equalizer);

		// initialize finds the views and opens savePresets, and initControls and loadPlayFile both
		// use them, so this order is required.
		initialize();
		initControls();
		// Load boolean for equalizer on/off
		loadPlayFile(this);
		// sixthBand is read only after loadPlayFile, so a disableSeekBars call inside loadPlayFile
		// still sees false and leaves the sixth slider's enabled state alone.
		loadSixthBand();
		// False here means no Visualizer exists yet, so the guarded mVisualizer calls in onPause,
		// onResume and onClick do nothing until one is created.
		called = false;
		doFirstRun();

	}

	/**
	 * Shows the explanation dialog once: show returns at once and the flag in the "first" file is
	 * written false right after, so later launches skip the dialog even if this one was dismissed
	 * unread.
	 */
	private void doFirstRun() {
		final SharedPreferences settings = getSharedPreferences("first",
				MODE_PRIVATE);

		if (settings.getBoolean("isFirstRun", true)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.equalizer)
					.setTitle(R.string.equalizer).setMessage(R.string.eqdialog)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();	
			final Editor editor = settings.edit();
			editor.putBoolean("isFirstRun", false);
			editor.commit();
		}

	}

	/**
	 * Loads the saved bass strength (0 to 1000, default 0) into the slider and installs a listener
	 * that stores each change and forwards it to the service, refusing changes while the DSP app
	 * runs. Does nothing when the service is not bound.
	 */
	public void setBass() {
		if (mService != null)

		{
			final SharedPreferences getPrefs = getSharedPreferences("bass", MODE_PRIVATE);
			int bass = getPrefs.getInt("bass", 0);
			if (MusicService.dspRunning) {
				// While the DSP app runs the label drops the percentage; otherwise integer
				// division shows 750 as "Bass 75 %".
				tvBass.setText("Bass");
			} else
				tvBass.setText("Bass " + bass / 10 + " %");
			bassBoost.setMax(1000);
			// The progress is set before the listener is attached, so restoring the saved value
			// neither saves it again nor calls mService.setBass.
			bassBoost.setProgress(bass);
			bassBoost.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Every change, user or programmatic, is saved first and then sent; a failing
					// service call is only printed, so the stored value can differ from the
					// applied one.
					if (!MusicService.dspRunning) {
						saveBass(progress);
						try {
							mService.setBass(progress);

						} catch (Exception e) {
							e.printStackTrace();
						}
						tvBass.setText("Bass " + progress / 10 + " %");
					} else {
						// A refused change leaves the slider where it was moved; only the toast is
						// limited to the first time.
						if (canNotBass) {
							Toast.makeText(getApplicationContext(),
									"Cannot use bass boost. DSP Manager is in used",
									Toast.LENGTH_SHORT).show();
						}
						canNotBass = false;
					}

				}
			});
		}
	}

	/**
	 * Binds the volume slider to the music stream, and setVolumeControlStream makes the hardware
	 * volume keys act on that same stream. Needs seekBarVolume, which initialize assigns.
	 */
	private void initControls() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The slider range equals the stream's own steps, so progress is the volume index
			// itself; a stream with maximum 15 gives slider values 0 to 15.
			seekBarVolume
					.setMax(audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			seekBarVolume.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			tvVolume = (TextView) findViewById(R.id.tvVolume);
			tvVolume.setText("Volume "
					+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			seekBarVolume
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Flags 0 change the volume without showing the system volume panel or
							// playing a sound.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
							tvVolume.setText("Volume " + progress);
						}
					});
		} catch (Exception e) {
			// Any failure is only printed, which leaves the volume slider without a listener.
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intentMusic = new Intent(this, MusicService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
		// through mConnection, not during this call.
		bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the flags cleared, a slider callback still delivered during teardown no longer
		// writes into a custom slot.
		custom1 = false;
		custom2 = false;
		custom3 = false;
		// Stores the switch state so that loadPlayFile restores it on the next creation.
		saveEqOnOff();
		// onPause has already disabled the visualizer, so release it regardless
		if (called) {
			mVisualizer.release();
		}

		// Pairs with bindService in onStart through the same mConnection object.
		unBindService();
	}

	/**
	 * Writes bolCheck under eqUser into the "equalizer" file, the same file loadPlayFile reads it
	 * from.
	 */
	public void saveEqOnOff() {
		Editor editor = savePresets.edit();
		editor.putBoolean("eqUser", bolCheck);
		editor.commit();
		Log.d(TAG, "boolean saved");
	}

	/**
	 * Stores the label text rather than the index, so SelectSpinnerItemByValue has to find it
	 * again among items on the next load.
	 */
	public void saveSpinnerType(String toSave) {
		Editor editor = savePresets.edit();
		editor.putString("preset", toSave);
		editor.commit();
		Log.d(TAG, "boolean saved");
	}

	/**
	 * Generic int writer used for custom slot keys such as custom2seekBar4; commit writes
	 * synchronously, once for every slider step that lands in a custom slot.
	 */
	public void savePlayFile(String type, int seekValue) {
		Editor editor = savePresets.edit();
		editor.putInt(type, seekValue);
		editor.commit();
		Log.d(TAG, "boolean saved");
	}

	/**
	 * Restores the switch, the label and the spinner selection from stored values. When called
	 * from onCreate the service is not yet bound, so the equalizer itself is not touched here.
	 */
	public void loadPlayFile(Context context) {
		SharedPreferences equalizerSettings = context.getSharedPreferences(
				"equalizer", MODE_PRIVATE);
		// load boolean
		bolCheck = equalizerSettings.getBoolean("eqUser", false);
		// set equalizer state off or on...
		if (bolCheck) {
			// Even with the switch on, a running DSP app keeps the spinner and sliders locked.
			if (!MusicService.dspRunning) {
				spinner.setEnabled(true);
			} else {
				spinner.setEnabled(false);
				disableSeekBars();
			}
			startEqualizer.setChecked(bolCheck);
		} else {
			startEqualizer.setChecked(bolCheck);
			spinner.setEnabled(false);
			disableSeekBars();
		}
		// Load equalizer type
		// if true, dsp Manager is on
		// if false equalizer is on
		loadEqType();
		setTextEqualizer(eqType, bolCheck);

		// null when no preset was ever stored; SelectSpinnerItemByValue then returns 0, the first
		// item.
		savedPreset = equalizerSettings.getString("preset", null);

		// The new selection reaches onItemSelected, which stores the label again and calls
		// setPresets; until the service is bound that call changes nothing.
		spinner.setSelection(SelectSpinnerItemByValue(savedPreset));
	}

	/**
	 * Linear search over items that returns the last matching index, or 0 when value is null or
	 * absent, such as a label stored under a locale whose items differ.
	 */
	public int SelectSpinnerItemByValue(String value) {
		int pos = 0;
		for (int position = 0; position < items.length; position++) {

			if (items[position].equals(value)) {
				pos = position;
			}
		}
		return pos;
	}

	/**
	 * Also clears all three custom flags, so any slider move that follows, programmatic or by the
	 * user, is no longer saved into a custom slot; enableSeekBars does not set them again.
	 */
	public void disableSeekBars() {
		bar60.setEnabled(false);
		bar230.setEnabled(false);
		bar910.setEnabled(false);
		bar3600.setEnabled(false);
		bar14000.setEnabled(false);
		if (sixthBand) {
			bar16000.setEnabled(false);
		}
		custom1 = false;
		custom2 = false;
		custom3 = false;

	}

	/**
	 * The sixth slider is unlocked only when sixthBand was loaded true.
	 */
	public void enableSeekBars() {
		bar60.setEnabled(true);
		bar230.setEnabled(true);
		bar910.setEnabled(true);
		bar3600.setEnabled(true);
		bar14000.setEnabled(true);
		if (sixthBand) {
			bar16000.setEnabled(true);
		}

	}

	/**
	 * Detects the external DSP app by looking up its package name; NameNotFoundException means it
	 * is absent, and any other exception propagates.
	 */
	public boolean isDSPInstalled() {
		boolean b = false;
		try {
			this.getPackageManager().getApplicationInfo("com.bel.android.dspmanager",
					0);
			b = true;
		} catch (PackageManager.NameNotFoundException e) {
			b = false;
		}
		return b;
	}

	/**
	 * Kept in its own preference file; the shown code writes it only with true, from
	 * setupEqualizerFxAndUI.
	 */
	public void saveSixthBand(boolean value) {
		final SharedPreferences settings = getSharedPreferences("SixthBand",
				MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putBoolean("SixthBand", value);

		editor.commit();
	}

	public void loadSixthBand() {
		final SharedPreferences getPrefs = getSharedPreferences("SixthBand", MODE_PRIVATE);
		// Defaults to false, so before any six-band equalizer has been seen the sixth slider is
		// never enabled or disabled.
		sixthBand = getPrefs.getBoolean("SixthBand", false);
	}

	/**
	 * Persists the chosen engine and refreshes the label with the current bolCheck, so callers set
	 * bolCheck first, as both dialog buttons do.
	 */
	public void saveEqType(boolean value) {
		final SharedPreferences settings = getSharedPreferences("eqType",
				MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putBoolean("eqType", value);

		editor.commit();
		setTextEqualizer(value, bolCheck);
	}

	/**
	 * type true means the DSP path, where the label shows whether the DSP app is running and check
	 * is ignored; otherwise check picks on or off for the built-in equalizer.
	 */
	public void setTextEqualizer(boolean type, boolean check) {
		if (type) {
			if (MusicService.dspRunning) {
				tvEqualizer.setText("DSP Manager on");
			} else {

				tvEqualizer.setText("DSP Manager off");
			}
		} else if (check) {
			tvEqualizer.setText(getString(R.string.equalizer) + " on");
		} else {
			tvEqualizer.setText(getString(R.string.equalizer) + " off");
		}
	}

	/**
	 * Stored in its own "bass" file as raw slider progress, 0 to 1000, which setBass reads back.
	 */
	public void saveBass(int progress) {
		final SharedPreferences settings = getSharedPreferences("bass",
				MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putInt("bass", progress);

		editor.commit();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The ToggleButton has already flipped when onClick runs, so isChecked gives the new
		// state.
		case R.id.switchStart:

			if (startEqualizer.isChecked()) {

				// With the DSP app installed the user picks the engine; without it the built-in
				// equalizer starts directly and eqType is not written.
				if (isDSPInstalled()) {

					new AlertDialog.Builder(this)
							.setTitle(R.string.dspinstalled)
							.setMessage(R.string.startdsp)
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// "No" selects the built-in equalizer; bolCheck is set
											// before saveEqType so the label reads on.
											bolCheck = true;
											saveEqType(false);
											Toast.makeText(
													getApplicationContext(),
													R.string.equalizeron,
													Toast.LENGTH_SHORT).show();
											spinner.setEnabled(true);
											// Same order as onServiceConnected: sliders and
											// listeners first, then the preset that moves them.
											setupEqualizerFxAndUI();
											String eq = spinner
													.getSelectedItem()
													.toString();
											setPresets(eq);
										}
									})
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// "Yes" does nothing while the service is unbound;
											// without a loaded player the DSP app is not started
											// and the sliders are locked, while the switch stays
											// checked.
											if (mService != null) {
												if (mService.getPlayer()) {
													mService.startDSPManager();
													bolCheck = true;
													saveEqType(true);
													// Opens the DSP app's own launch screen after the
													// service has started it.
													Intent LaunchIntent = getPackageManager()
															.getLaunchIntentForPackage(
																	"com.bel.android.dspmanager");
													startActivity(LaunchIntent);
													Toast.makeText(
															getApplicationContext(),
															"DSP Manager is on",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.nofileloaded,
															Toast.LENGTH_SHORT)
															.show();
													disableSeekBars();
												}
											}
										}
									}).show();

				} else {
					Toast.makeText(this, R.string.equalizeron,
							Toast.LENGTH_SHORT).show();
					bolCheck = true;
					setTextEqualizer(false, bolCheck);
					spinner.setEnabled(true);
					setupEqualizerFxAndUI();
					String eq = spinner.getSelectedItem().toString();
					setPresets(eq);
				}

			} else {
				if (mService != null) {
					// Switch turned off while the DSP app runs: it is stopped and the spinner and
					// sliders are locked.
					if (MusicService.dspRunning) {

						mService.stopDSPManager();
						bolCheck = false;
						setTextEqualizer(true, bolCheck);
						disableSeekBars();
						spinner.setEnabled(false);
						Toast.makeText(this, "DSP Manager is off",
								Toast.LENGTH_SHORT).show();
						if (called && mVisualizer.getEnabled()) {
							mVisualizer.setEnabled(false);
						}
					} else {
						Toast.makeText(this, R.string.equalizeroff,
								Toast.LENGTH_SHORT).show();
						bolCheck = false;
						setTextEqualizer(false, bolCheck);
						// disableSeekBars clears the custom flags first, so the slider resets
						// below do not overwrite saved custom slots through the listeners.
						disableSeekBars();
						spinner.setEnabled(false);
						// The service's equalizer may not exist yet, in which case the band levels
						// and sliders are left untouched.
						mEqualizer = mService.getEqualizer();
						if (mEqualizer != null) {
							// Sliders return to maxEQLevel, the centre of a symmetric range: a
							// range of -1500 to 1500 gives a slider maximum of 3000 and centre
							// 1500, which the listeners turn back into -1500 + 1500 = 0 mB.
							short maxEQLevel = (short) mEqualizer
									.getBandLevelRange()[1];
							// Index of the last band; the value 5 means a sixth band exists.
							short band5 = (short) (mEqualizer.getNumberOfBands() - 1);

							mEqualizer.setBandLevel((short) 0, (short) 0);
							mEqualizer.setBandLevel((short) 1, (short) 0);
							mEqualizer.setBandLevel((short) 2, (short) 0);
							mEqualizer.setBandLevel((short) 3, (short) 0);
							mEqualizer.setBandLevel((short) 4, (short) 0);
							if (band5 == 5) {
								mEqualizer.setBandLevel((short) band5,
										(short) 0);
							}
							bar60.setProgress(maxEQLevel);
							bar230.setProgress(maxEQLevel);
							bar910.setProgress(maxEQLevel);
							bar3600.setProgress(maxEQLevel);
							bar14000.setProgress(maxEQLevel);
							if (band5 == 5) {
								bar16000.setProgress(maxEQLevel);
							}

							/**
							 * Disable Visualizer
							 */
							if (called && mVisualizer.getEnabled()) {
								mVisualizer.setEnabled(false);
							}
						}
					}
				}
			}
			break;
		case R.id.bPreviousSongE:
			// Send action REWIND to MusicService
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_Previous");
			// Sends REWIND to the service; the code below re-enables the spinner, the custom
			// sliders and the visualizer when the built-in equalizer is active.
			Intent previous = new Intent(this, MusicService.class);
			previous.setAction("com.lantetro.player.action.REWIND");
			startService(previous);
			// Forced to checked without reading the service; setPresets later syncs the toggle
			// from mState.
			play.setChecked(true);
			String eq = spinner.getSelectedItem().toString();
			// Check if equalizer is on (startEqualizer.isChecked()),
			// dsp Manager is off (!MusicService.dspRunning)
			// if equalizer is on.....
			if (startEqualizer.isChecked()) {
				// if dsp Manager is off....
				if (!MusicService.dspRunning) {
					// enable spinner
					spinner.setEnabled(true);
					// if preset is one of the custom1/2/3 presets....
					if (eq.equals("Custom 1") || eq.equals("Custom 2")
							|| eq.equals("Custom 3")
							|| eq.equals("Benutzerdefiniert 1")
							|| eq.equals("Benutzerdefiniert 2")
							|| eq.equals("Benutzerdefiniert 3")) {
						// enable SeekBar
						enableSeekBars();
					}
				}
				// The visualizer runs whenever the switch is on, with either engine.
				if (called && !mVisualizer.getEnabled()) {
					mVisualizer.setEnabled(true);
				}
			}
			break;
		case R.id.bPlayFileE:
			// play has already flipped, so checked means the toggle now shows playing; the
			// branches unlock or lock the controls and the visualizer to match.
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
			Intent pause = new Intent(this, MusicService.class);
			pause.setAction("com.lantetro.player.action.PLAY_PAUSE");
			startService(pause);
			// Read before branching because both branches need to know whether a custom preset is
			// selected.
			String eq2 = spinner.getSelectedItem().toString();
			if (play.isChecked()) {
				// Check if equalizer is on (startEqualizer.isChecked()),
				// dsp Manager is off (!MusicService.dspRunning)
				if (startEqualizer.isChecked()) {

					// if dsp Manager is off....
					if (!MusicService.dspRunning) {
						// enable spinner
						spinner.setEnabled(true);
						// if preset is one of the custom1/2/3 presets....
						if (eq2.equals("Custom 1") || eq2.equals("Custom 2")
								|| eq2.equals("Custom 3")
								|| eq2.equals("Benutzerdefiniert 1")
								|| eq2.equals("Benutzerdefiniert 2")
								|| eq2.equals("Benutzerdefiniert 3")) {
							// enable SeekBar
							enableSeekBars();
						}
					}
					if (called && !mVisualizer.getEnabled()) {
						mVisualizer.setEnabled(true);
					}
				}

			} else {
				// Check if equalizer is on (startEqualizer.isChecked()),
				// dsp Manager is off (!MusicService.dspRunning)
				if (startEqualizer.isChecked()) {
					// if dsp Manager is off....
					if (!MusicService.dspRunning) {
						// if preset is one of the custom1/2/3 presets....
						if (eq2.equals("Custom 1") || eq2.equals("Custom 2")
								|| eq2.equals("Custom 3")
								|| eq2.equals("Benutzerdefiniert 1")
								|| eq2.equals("Benutzerdefiniert 2")
								|| eq2.equals("Benutzerdefiniert 3")) {
							// disable SeekBar
							disableSeekBars();
						}
						// disable spinner
						spinner.setEnabled(false);
					}
					if (called && mVisualizer.getEnabled()) {
						mVisualizer.setEnabled(false);
					}
				}
			}
			break;
		case R.id.bnextSongE:
			// Same handling as the previous button, with SKIP sent to the service.
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_SKIP");
			Intent next = new Intent(this, MusicService.class);
			next.setAction("com.lantetro.player.action.SKIP");
			startService(next);
			play.setChecked(true);
			String eq1 = spinner.getSelectedItem().toString();
			// Check if equalizer is on (startEqualizer.isChecked()),
			// dsp Manager is off (!MusicService.dspRunning)
			// if equalizer is on.....
			if (startEqualizer.isChecked()) {
				// if dsp Manager is off....
				if (!MusicService.dspRunning) {
					// enable spinner
					spinner.setEnabled(true);
					// if preset is one of the custom1/2/3 presets....
					if (eq1.equals("Custom 1") || eq1.equals("Custom 2")
							|| eq1.equals("Custom 3")
							|| eq1.equals("Benutzerdefiniert 1")
							|| eq1.equals("Benutzerdefiniert 2")
							|| eq1.equals("Benutzerdefiniert 3")) {
						// enable SeekBar
						enableSeekBars();
					}
				}
				if (called && !mVisualizer.getEnabled()) {
					mVisualizer.setEnabled(true);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds every view, builds the spinner from localized labels, inserts the visualizer view,
	 * styles the buttons by theme and opens savePresets; it must run before any method that uses
	 * these fields.
	 */
	public void initialize() {
		mLinearLayout = (LinearLayout) findViewById(R.id.vizualizer);
		lastSeekbar = (LinearLayout) findViewById(R.id.lastLayoutSeekbar);

		startEqualizer = (ToggleButton) findViewById(R.id.switchStart);
		startEqualizer.setOnClickListener(this);
		freqTextView60 = (TextView) findViewById(R.id.tv60hz);
		freqTextView230 = (TextView) findViewById(R.id.tv230hz);
		freqTextView910 = (TextView) findViewById(R.id.tv910hz);
		freqTextView3600 = (TextView) findViewById(R.id.tv3600hz);
		freqTextView14000 = (TextView) findViewById(R.id.tv14000hz);
		freqTextView16000 = (TextView) findViewById(R.id.tv16000hz);

		tvminus15_60 = (TextView) findViewById(R.id.tvminus15_60);
		tvplus15_60 = (TextView) findViewById(R.id.tvplus15_60);
		tvminus15_230 = (TextView) findViewById(R.id.tvminus15_230);
		tvplus15_230 = (TextView) findViewById(R.id.tvplus15_230);
		tvminus15_910 = (TextView) findViewById(R.id.tvminus15_910);
		tvplus15_910 = (TextView) findViewById(R.id.tvplus15_910);
		tvminus15_3600 = (TextView) findViewById(R.id.tvminus15_3600);
		tvplus15_3600 = (TextView) findViewById(R.id.tvplus15_3600);
		tvminus15_14000 = (TextView) findViewById(R.id.tvminus15_14000);
		tvplus15_14000 = (TextView) findViewById(R.id.tvplus15_14000);
		tvminus15_16000 = (TextView) findViewById(R.id.tvminus15_16000);
		tvplus15_16000 = (TextView) findViewById(R.id.tvplus15_16000);
		tvEqualizer = (TextView) findViewById(R.id.tvEqualizer);
		tvBass = (TextView) findViewById(R.id.tvBassText);

		bar60 = (SeekBar) findViewById(R.id.sb60);
		bar230 = (SeekBar) findViewById(R.id.sb230);
		bar910 = (SeekBar) findViewById(R.id.sb910);
		bar3600 = (SeekBar) findViewById(R.id.sb3600);
		bar14000 = (SeekBar) findViewById(R.id.sb14000);
		bar16000 = (SeekBar) findViewById(R.id.sb16000);
		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		bassBoost = (SeekBar) findViewById(R.id.seekBarbassBoost);

		// Labels come from string resources in this order, while setPresets compares against fixed
		// literal texts, so a locale whose labels differ from those literals matches no preset
		// branch.
		items = new String[] { getString(R.string.flat),
				getString(R.string.dance), getString(R.string.hiphop),
				getString(R.string.pop), getString(R.string.rock),
				getString(R.string.bass), getString(R.string.custom1),
				getString(R.string.custom2), getString(R.string.custom3) };
		spinner = (Spinner) findViewById(R.id.spinner1);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// Created in code and given MATCH_PARENT width, a density-scaled height and weight 1
		// before it is added to the vizualizer layout.
		mVisualizerView = new VisualizerView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (VISUALIZER_HEIGHT_DIP * getResources()
						.getDisplayMetrics().density),1);
		mVisualizerView.setLayoutParams(params);
		mLinearLayout.addView(mVisualizerView);

		play = (ToggleButton) findViewById(R.id.bPlayFileE);
		play.setOnClickListener(this);
		previous = (Button) findViewById(R.id.bPreviousSongE);
		previous.setOnClickListener(this);
		next = (Button) findViewById(R.id.bnextSongE);
		next.setOnClickListener(this);
		// Set theme for custom buttons
		if (theme.contentEquals("2")) {

			// Theme - LIGHT
			startEqualizer
					.setBackgroundResource(R.layout.custom_button_player_light);
			startEqualizer.setTextColor(Color.parseColor("#FFFFFF"));
			previous
					.setBackgroundResource(R.layout.custom_button_player_light);
			next.setBackgroundResource(R.layout.custom_button_player_light);
			play.setBackgroundResource(R.layout.custom_button_player_light);

		} else if (theme.contentEquals("3")) {

			// Theme - BLUE
			startEqualizer
					.setBackgroundResource(R.layout.custom_button_player_blue);
			startEqualizer.setTextColor(Color.parseColor("#FFFFFF"));
			previous
					.setBackgroundResource(R.layout.custom_button_player_blue);
			next.setBackgroundResource(R.layout.custom_button_player_blue);
			play.setBackgroundResource(R.layout.custom_button_player_blue);

		} else if (theme.contentEquals("4")) {

			// Theme - GREEN
			startEqualizer
					.setBackgroundResource(R.layout.custom_button_player_green);
			startEqualizer.setTextColor(Color.parseColor("#FFFFFF"));
			previous
					.setBackgroundResource(R.layout.custom_button_player_green);
			next.setBackgroundResource(R.layout.custom_button_player_green);
			play.setBackgroundResource(R.layout.custom_button_player_green);

		} else if (theme.contentEquals("5")) {

			// Theme - WHITE
			startEqualizer.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.bg_eq, 0, 0);
			startEqualizer
					.setBackgroundResource(R.layout.custom_button_player_white);
			startEqualizer.setTextColor(Color.parseColor("#000000"));

			previous.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.previous_white, 0, 0);
			previous
					.setBackgroundResource(R.layout.custom_button_player_white);

			next.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.next_white, 0, 0);
			next.setBackgroundResource(R.layout.custom_button_player_white);

			play.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.bg_play_pause, 0, 0);
			play.setBackgroundResource(R.layout.custom_button_player_white);

		}

		// Opens the same "equalizer" file that loadPlayFile reads; assigned last, so the save
		// methods cannot be used before initialize finishes.
		savePresets = getSharedPreferences("equalizer", MODE_PRIVATE);
	}

	public void loadEqType() {

		final SharedPreferences getPrefs = getSharedPreferences("eqType", MODE_PRIVATE);

		// Defaults to false, the built-in equalizer.
		eqType = getPrefs.getBoolean("eqType", false);
	}

	/**
	 * Fires for user picks and for the setSelection in loadPlayFile; the label is stored even when
	 * setPresets does nothing because the service is unbound.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int arg2,
			long arg3) {

		String eq = spinner.getSelectedItem().toString();
		saveSpinnerType(eq);
		setPresets(eq);

	}

	/**
	 * Reads the three custom slots, saved as raw slider progress, not band levels; a slider never
	 * moved reads as centre, the 0 dB midpoint of a symmetric range.
	 */
	private void loadCustomPresets(int centre) {
		custom1seekBar1 = savePresets.getInt("custom1seekBar1", centre);
		custom1seekBar2 = savePresets.getInt("custom1seekBar2", centre);
		custom1seekBar3 = savePresets.getInt("custom1seekBar3", centre);
		custom1seekBar4 = savePresets.getInt("custom1seekBar4", centre);
		custom1seekBar5 = savePresets.getInt("custom1seekBar5", centre);
		custom1seekBar6 = savePresets.getInt("custom1seekBar6", centre);
		custom2seekBar1 = savePresets.getInt("custom2seekBar1", centre);
		custom2seekBar2 = savePresets.getInt("custom2seekBar2", centre);
		custom2seekBar3 = savePresets.getInt("custom2seekBar3", centre);
		custom2seekBar4 = savePresets.getInt("custom2seekBar4", centre);
		custom2seekBar5 = savePresets.getInt("custom2seekBar5", centre);
		custom2seekBar6 = savePresets.getInt("custom2seekBar6", centre);
		custom3seekBar1 = savePresets.getInt("custom3seekBar1", centre);
		custom3seekBar2 = savePresets.getInt("custom3seekBar2", centre);
		custom3seekBar3 = savePresets.getInt("custom3seekBar3", centre);
		custom3seekBar4 = savePresets.getInt("custom3seekBar4", centre);
		custom3seekBar5 = savePresets.getInt("custom3seekBar5", centre);
		custom3seekBar6 = savePresets.getInt("custom3seekBar6", centre);
	}

	/**
	 * Applies a preset by label: built-in presets write fixed levels in millibels and lock the
	 * sliders, while custom presets restore saved slider positions and unlock them. It acts only
	 * with the switch on, the DSP app off, the service bound and a player loaded.
	 */
	public void setPresets(String eq) {

		// Sync the play button with the service state
		if (mService != null) {
			// The play toggle follows the service state; any state not named here leaves it
			// unchanged.
			switch (mService.mState) {
			case Stopped:
			case Paused:
				play.setChecked(false);
				break;
			case Preparing:
			case Playing:
				play.setChecked(true);
				break;
			}
		}

		if (startEqualizer.isChecked() && !MusicService.dspRunning
				&& mService != null) {
			if (mService.getPlayer()) {

				// Creates the service's equalizer when it has none, so getEqualizer below has an
				// effect to return.
				if (!mService.checkEqualizer()) {
					mService.setEqualizer();
				}

				mEqualizer = mService.getEqualizer();
				short maxEQLevel = (short) mEqualizer
						.getBandLevelRange()[1];
				// maxEQLevel is passed as the default for never-saved custom sliders, the centre
				// of a symmetric range.
				loadCustomPresets(maxEQLevel);
				// Cleared before any slider moves, so built-in presets moving the sliders cannot
				// write into a custom slot through the listeners.
				custom1 = false;
				custom2 = false;
				custom3 = false;
				short band5Found = (short) (mEqualizer
						.getNumberOfBands() - 1);
				// Reloaded because setupEqualizerFxAndUI may just have stored true, and
				// enableSeekBars in the custom branches reads this field.
				loadSixthBand();

				// Each built-in preset has a six-value variant for six-band equalizers and a
				// five-value variant otherwise.
				if (eq.equals("Dance")) {
					if (band5Found == 5) {

						mEqualizer.setBandLevel((short) 0, (short) 600);
						mEqualizer.setBandLevel((short) 1, (short) 600);
						mEqualizer.setBandLevel((short) 2, (short) 0);
						mEqualizer.setBandLevel((short) 3, (short) 200);
						mEqualizer.setBandLevel((short) 4, (short) 400);
						mEqualizer.setBandLevel((short) 5, (short) 100);

					} else {

						mEqualizer.setBandLevel((short) 0, (short) 600);
						mEqualizer.setBandLevel((short) 1, (short) 0);
						mEqualizer.setBandLevel((short) 2, (short) 200);
						mEqualizer.setBandLevel((short) 3, (short) 400);
						mEqualizer.setBandLevel((short) 4, (short) 100);
					}
					// Levels are read back from the equalizer and the sliders set to maxEQLevel +
					// level; with max 1500 and level 600 the progress is 2100, which the listener
					// maps back to -1500 + 2100 = 600 when the minimum is -1500.
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					// A changed progress fires that slider's listener, which sets the band level
					// again from the progress.
					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					// Built-in presets lock the sliders; this also clears the custom flags once
					// more.
					disableSeekBars();
				} else if (eq.equals("Flat") || eq.equals("Neutral")
						|| eq.equals("Ploché")) {

					if (band5Found == 5) {

						mEqualizer.setBandLevel((short) 0, (short) 0);
						mEqualizer.setBandLevel((short) 1, (short) 0);
						mEqualizer.setBandLevel((short) 2, (short) 0);
						mEqualizer.setBandLevel((short) 3, (short) 0);
						mEqualizer.setBandLevel((short) 4, (short) 0);
						mEqualizer.setBandLevel((short) 5, (short) 0);

					} else {

						mEqualizer.setBandLevel((short) 0, (short) 0);
						mEqualizer.setBandLevel((short) 1, (short) 0);
						mEqualizer.setBandLevel((short) 2, (short) 0);
						mEqualizer.setBandLevel((short) 3, (short) 0);
						mEqualizer.setBandLevel((short) 4, (short) 0);
					}
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					disableSeekBars();
				} else if (eq.equals("Hip-Hop")) {
					if (band5Found == 5) {

						mEqualizer.setBandLevel((short) 0, (short) 700);
						mEqualizer.setBandLevel((short) 1, (short) 600);
						mEqualizer.setBandLevel((short) 2, (short) 400);
						mEqualizer.setBandLevel((short) 3, (short) 0);
						mEqualizer.setBandLevel((short) 4, (short) 300);
						mEqualizer.setBandLevel((short) 5, (short) 500);

					} else {

						mEqualizer.setBandLevel((short) 0, (short) 700);
						mEqualizer.setBandLevel((short) 1, (short) 600);
						mEqualizer.setBandLevel((short) 2, (short) 0);
						mEqualizer.setBandLevel((short) 3, (short) 300);
						mEqualizer.setBandLevel((short) 4, (short) 500);
					}
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					disableSeekBars();
				} else if (eq.equals("Pop")) {
					if (band5Found == 5) {

						mEqualizer
								.setBandLevel((short) 0, (short) -200);
						mEqualizer
								.setBandLevel((short) 1, (short) -100);
						mEqualizer.setBandLevel((short) 2, (short) 200);
						mEqualizer.setBandLevel((short) 3, (short) 500);
						mEqualizer.setBandLevel((short) 4, (short) 100);
						mEqualizer
								.setBandLevel((short) 5, (short) -300);

					} else {

						mEqualizer
								.setBandLevel((short) 0, (short) -200);
						mEqualizer.setBandLevel((short) 1, (short) 200);
						mEqualizer.setBandLevel((short) 2, (short) 500);
						mEqualizer.setBandLevel((short) 3, (short) 100);
						mEqualizer
								.setBandLevel((short) 4, (short) -300);
					}
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					disableSeekBars();
				} else if (eq.equals("Rock")) {
					if (band5Found == 5) {

						mEqualizer.setBandLevel((short) 0, (short) 500);
						mEqualizer.setBandLevel((short) 1, (short) 400);
						mEqualizer.setBandLevel((short) 2, (short) 300);
						mEqualizer
								.setBandLevel((short) 3, (short) -200);
						mEqualizer.setBandLevel((short) 4, (short) 300);
						mEqualizer.setBandLevel((short) 5, (short) 500);

					} else {

						mEqualizer.setBandLevel((short) 0, (short) 500);
						mEqualizer.setBandLevel((short) 1, (short) 300);
						mEqualizer
								.setBandLevel((short) 2, (short) -200);
						mEqualizer.setBandLevel((short) 3, (short) 300);
						mEqualizer.setBandLevel((short) 4, (short) 500);
					}
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					disableSeekBars();
				} else if (eq.equals("Bass")) {
					if (band5Found == 5) {

						mEqualizer.setBandLevel((short) 0, (short) 800);
						mEqualizer.setBandLevel((short) 1, (short) 750);
						mEqualizer.setBandLevel((short) 2, (short) 600);
						mEqualizer.setBandLevel((short) 3, (short) 0);
						mEqualizer.setBandLevel((short) 4, (short) 0);
						mEqualizer.setBandLevel((short) 5, (short) 0);

					} else {

						mEqualizer.setBandLevel((short) 0, (short) 900);
						mEqualizer.setBandLevel((short) 1, (short) 700);
						mEqualizer.setBandLevel((short) 2, (short) 0);
						mEqualizer.setBandLevel((short) 3, (short) 0);
						mEqualizer.setBandLevel((short) 4, (short) 0);
					}
					short band0 = mEqualizer
							.getBandLevel((short) 0);
					short band1 = mEqualizer
							.getBandLevel((short) 1);
					short band2 = mEqualizer
							.getBandLevel((short) 2);
					short band3 = mEqualizer
							.getBandLevel((short) 3);
					short band4 = mEqualizer
							.getBandLevel((short) 4);
					short band5 = 0;
					if (band5Found == 5) {
						band5 = mEqualizer
								.getBandLevel((short) 5);
					}

					bar60.setProgress(maxEQLevel + band0);
					bar230.setProgress(maxEQLevel + band1);
					bar910.setProgress(maxEQLevel + band2);
					bar3600.setProgress(maxEQLevel + band3);
					bar14000.setProgress(maxEQLevel + band4);
					if (band5Found == 5) {
						bar16000.setProgress(maxEQLevel + band5);
					}

					disableSeekBars();
				} else if (eq.equals("Custom 1")
						|| eq.equals("Benutzerdefiniert 1")) {
					// The flag is set before the sliders move, so the listener callbacks during
					// the restore write the same values back into slot 1.
					custom1 = true;
					custom2 = false;
					custom3 = false;

					// The loaded default is maxEQLevel, so this branch is skipped only when the
					// first slider was stored as 0; the sliders are then centred, and because
					// custom1 is already true the listeners save those centred values into slot 1.
					if (custom1seekBar1 != 0) {
						// Band level = saved progress - maxEQLevel; a saved 1800 with max 1500
						// gives 300 mB, the same value the listener computes as -1500 + 1800 for a
						// range of -1500 to 1500.
						mEqualizer.setBandLevel((short) 0,
								(short) (custom1seekBar1 - maxEQLevel));
						mEqualizer.setBandLevel((short) 1,
								(short) (custom1seekBar2 - maxEQLevel));
						mEqualizer.setBandLevel((short) 2,
								(short) (custom1seekBar3 - maxEQLevel));
						mEqualizer.setBandLevel((short) 3,
								(short) (custom1seekBar4 - maxEQLevel));
						mEqualizer.setBandLevel((short) 4,
								(short) (custom1seekBar5 - maxEQLevel));
						if (band5Found == 5) {
							mEqualizer
									.setBandLevel(
											(short) 5,
											(short) (custom1seekBar6 - maxEQLevel));
						}

						bar60.setProgress(custom1seekBar1);
						bar230.setProgress(custom1seekBar2);
						bar910.setProgress(custom1seekBar3);
						bar3600.setProgress(custom1seekBar4);
						bar14000.setProgress(custom1seekBar5);
						if (band5Found == 5) {
							bar16000.setProgress(custom1seekBar6);
						}
					} else {

						bar60.setProgress(maxEQLevel);
						bar230.setProgress(maxEQLevel);
						bar910.setProgress(maxEQLevel);
						bar3600.setProgress(maxEQLevel);
						bar14000.setProgress(maxEQLevel);
						if (band5Found == 5) {
							bar16000.setProgress(maxEQLevel);
						}
					}
					// Custom presets leave the sliders unlocked so that edits are saved into the
					// active slot.
					enableSeekBars();
				} else if (eq.equals("Custom 2")
						|| eq.equals("Benutzerdefiniert 2")) {
					// Same restore as slot 1, with the second set of stored positions and custom2
					// as the active slot.
					custom2 = true;
					custom1 = false;
					custom3 = false;

					if (custom2seekBar1 != 0) {
						mEqualizer.setBandLevel((short) 0,
								(short) (custom2seekBar1 - maxEQLevel));
						mEqualizer.setBandLevel((short) 1,
								(short) (custom2seekBar2 - maxEQLevel));
						mEqualizer.setBandLevel((short) 2,
								(short) (custom2seekBar3 - maxEQLevel));
						mEqualizer.setBandLevel((short) 3,
								(short) (custom2seekBar4 - maxEQLevel));
						mEqualizer.setBandLevel((short) 4,
								(short) (custom2seekBar5 - maxEQLevel));
						if (band5Found == 5) {
							mEqualizer
									.setBandLevel(
											(short) 5,
											(short) (custom2seekBar6 - maxEQLevel));
						}

						bar60.setProgress(custom2seekBar1);
						bar230.setProgress(custom2seekBar2);
						bar910.setProgress(custom2seekBar3);
						bar3600.setProgress(custom2seekBar4);
						bar14000.setProgress(custom2seekBar5);
						if (band5Found == 5) {
							bar16000.setProgress(custom2seekBar6);
						}
					} else {

						bar60.setProgress(maxEQLevel);
						bar230.setProgress(maxEQLevel);
						bar910.setProgress(maxEQLevel);
						bar3600.setProgress(maxEQLevel);
						bar14000.setProgress(maxEQLevel);
						if (band5Found == 5) {
							bar16000.setProgress(maxEQLevel);
						}
					}
					enableSeekBars();
				} else if (eq.equals("Custom 3")
						|| eq.equals("Benutzerdefiniert 3")) {
					// Same restore as slot 1, with the third set of stored positions and custom3
					// as the active slot.
					custom3 = true;
					custom2 = false;
					custom1 = false;

					if (custom3seekBar1 != 0) {
						mEqualizer.setBandLevel((short) 0,
								(short) (custom3seekBar1 - maxEQLevel));
						mEqualizer.setBandLevel((short) 1,
								(short) (custom3seekBar2 - maxEQLevel));
						mEqualizer.setBandLevel((short) 2,
								(short) (custom3seekBar3 - maxEQLevel));
						mEqualizer.setBandLevel((short) 3,
								(short) (custom3seekBar4 - maxEQLevel));
						mEqualizer.setBandLevel((short) 4,
								(short) (custom3seekBar5 - maxEQLevel));
						if (band5Found == 5) {
							mEqualizer
									.setBandLevel(
											(short) 5,
											(short) (custom3seekBar6 - maxEQLevel));
						}

						bar60.setProgress(custom3seekBar1);
						bar230.setProgress(custom3seekBar2);
						bar910.setProgress(custom3seekBar3);
						bar3600.setProgress(custom3seekBar4);
						bar14000.setProgress(custom3seekBar5);
						if (band5Found == 5) {
							bar16000.setProgress(custom3seekBar6);
						}
					} else {

						bar60.setProgress(maxEQLevel);
						bar230.setProgress(maxEQLevel);
						bar910.setProgress(maxEQLevel);
						bar3600.setProgress(maxEQLevel);
						bar14000.setProgress(maxEQLevel);
						if (band5Found == 5) {
							bar16000.setProgress(maxEQLevel);
						}
					}
					enableSeekBars();
				}
			} else {
				// No player loaded: the sliders and all three transport buttons are disabled.
				Toast.makeText(this, R.string.nofileloaded,
						Toast.LENGTH_SHORT).show();
				disableSeekBars();
				play.setEnabled(false);
				next.setEnabled(false);
				previous.setEnabled(false);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do Nothing
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a change made in the settings takes effect when returning to
		// this screen.
		boolean portrait = getPreferences.getBoolean("checkboxPortrait", false);
		if(portrait){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		/**
		 * Enable Visualizer
		 */
		if (called && startEqualizer.isChecked()) {
			// The visualizer is switched back on only while the equalizer switch is checked, since
			// onPause turns it off.
			if (!mVisualizer.getEnabled()) {
				mVisualizer.setEnabled(true);
			}
		}

	}

	public void unBindService() {
		// Releases the binding made in onStart through the same connection object.
		unbindService(mConnection);
		Log.d(TAG, "unBindService done context =>  serviceConnection => "
				+ mConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * Disable Visualizer
		 */
		if (called && mVisualizer.getEnabled()) {
			mVisualizer.setEnabled(false);
		}
	}

	/**
	 * Prepares the built-in equalizer: it takes the service's Equalizer, starts the visualizer,
	 * labels ranges and centre frequencies, sizes each slider to max minus min and installs the
	 * level listeners. With the DSP app running it only starts the visualizer.
	 */
	private void setupEqualizerFxAndUI() {

		if (startEqualizer.isChecked() && !MusicService.dspRunning) {

			if (mService != null) {
				if (mService.getPlayer()) {

					if (!mService.checkEqualizer()) {
						mService.setEqualizer();
					}

					// Take the Equalizer attached to the service's player
					mEqualizer = mService.getEqualizer();
					// Creates a new Visualizer on the service's audio session, so the enable call
					// on the next line always has an object.
					setupVisualizerFxAndUI();
					mVisualizer.setEnabled(true);

					/**
					 * Setup the seekbar
					 */
					final short minEQLevel = mEqualizer
							.getBandLevelRange()[0];
					final short maxEQLevel = mEqualizer
							.getBandLevelRange()[1];

					final short band5 = (short) (mEqualizer
							.getNumberOfBands() - 1);

					tvminus15_60.setText(minEQLevel / 100 + " dB");
					tvplus15_60.setText(maxEQLevel / 100 + " dB");
					tvminus15_230.setText(minEQLevel / 100 + " dB");
					tvplus15_230.setText(maxEQLevel / 100 + " dB");
					tvminus15_910.setText(minEQLevel / 100 + " dB");
					tvplus15_910.setText(maxEQLevel / 100 + " dB");
					tvminus15_3600.setText(minEQLevel / 100 + " dB");
					tvplus15_3600.setText(maxEQLevel / 100 + " dB");
					tvminus15_14000.setText(minEQLevel / 100 + " dB");
					tvplus15_14000.setText(maxEQLevel / 100 + " dB");
					if (band5 == 5) {
						// Only true is ever stored here, so once six bands have been seen the flag
						// stays set across runs.
						saveSixthBand(true);
						lastSeekbar.setVisibility(View.VISIBLE);
						freqTextView16000.setVisibility(View.VISIBLE);
						tvminus15_16000.setText(minEQLevel / 100 + " dB");
						tvplus15_16000.setText(maxEQLevel / 100 + " dB");
					}

					// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz: 60000 shows
					// as "60 Hz".
					freqTextView60.setText((mEqualizer
							.getCenterFreq((short) 0) / 1000)
							+ " Hz");
					freqTextView230.setText((mEqualizer
							.getCenterFreq((short) 1) / 1000)
							+ " Hz");
					freqTextView910.setText((mEqualizer
							.getCenterFreq((short) 2) / 1000)
							+ " Hz");
					freqTextView3600.setText((mEqualizer
							.getCenterFreq((short) 3) / 1000)
							+ " Hz");
					freqTextView14000.setText((mEqualizer
							.getCenterFreq((short) 4) / 1000)
							+ " Hz");

					if (band5 == 5) {
						freqTextView16000.setText((mEqualizer
								.getCenterFreq(band5) / 1000)
								+ " Hz");
					}
					/* seek bar setup */
					bar60.setMax(maxEQLevel - minEQLevel);
					bar60.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Each change fetches the equalizer from the service again and sets
							// level = minEQLevel + progress, e.g. -1500 + 2100 = 600 mB, shown as
							// "6dB".
							mEqualizer = mService.getEqualizer();
							mEqualizer.setBandLevel((short) 0,
									(short) (minEQLevel + progress));
							// Only the active custom slot stores the move; built-in presets clear
							// all flags, so their slider moves are not saved.
							if (custom1) {
								custom1seekBar1 = progress;
								savePlayFile("custom1seekBar1", progress);
							} else if (custom2) {
								custom2seekBar1 = progress;
								savePlayFile("custom2seekBar1", progress);
							} else if (custom3) {
								custom3seekBar1 = progress;
								savePlayFile("custom3seekBar1", progress);
							}
							freqTextView60.setText((mEqualizer
									.getCenterFreq((short) 0) / 1000)
									+ " Hz "
									+ (mEqualizer.getBandLevel((short) 0) / 100)
									+ "dB");
						}
					});
					bar230.setMax(maxEQLevel - minEQLevel);
					// Same mapping for band 1, which updates its label before the slot is saved.
					bar230.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							mEqualizer = mService.getEqualizer();
							mEqualizer.setBandLevel((short) 1,
									(short) (minEQLevel + progress));
							freqTextView230.setText((mEqualizer
									.getCenterFreq((short) 1) / 1000)
									+ " Hz "
									+ (mEqualizer.getBandLevel((short) 1) / 100)
									+ "dB");
							if (custom1) {
								custom1seekBar2 = progress;
								savePlayFile("custom1seekBar2", progress);
							} else if (custom2) {
								custom2seekBar2 = progress;
								savePlayFile("custom2seekBar2", progress);
							} else if (custom3) {
								custom3seekBar2 = progress;
								savePlayFile("custom3seekBar2", progress);
							}
						}
					});

					bar910.setMax(maxEQLevel - minEQLevel);
					// Same mapping for band 2 into the third position of the active custom slot.
					bar910.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							mEqualizer = mService.getEqualizer();
							mEqualizer.setBandLevel((short) 2,
									(short) (minEQLevel + progress));
							freqTextView910.setText((mEqualizer
									.getCenterFreq((short) 2) / 1000)
									+ " Hz "
									+ (mEqualizer.getBandLevel((short) 2) / 100)
									+ "dB");
							if (custom1) {
								custom1seekBar3 = progress;
								savePlayFile("custom1seekBar3", progress);
							} else if (custom2) {
								custom2seekBar3 = progress;
								savePlayFile("custom2seekBar3", progress);
							} else if (custom3) {
								custom3seekBar3 = progress;
								savePlayFile("custom3seekBar3", progress);
							}
						}
					});

					bar3600.setMax(maxEQLevel - minEQLevel);
					// Same mapping for band 3 into the fourth position of the active custom slot.
					bar3600.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							mEqualizer = mService.getEqualizer();
							mEqualizer.setBandLevel((short) 3,
									(short) (minEQLevel + progress));
							freqTextView3600.setText((mEqualizer
									.getCenterFreq((short) 3) / 1000)
									+ " Hz "
									+ (mEqualizer.getBandLevel((short) 3) / 100)
									+ "dB");
							if (custom1) {
								custom1seekBar4 = progress;
								savePlayFile("custom1seekBar4", progress);
							} else if (custom2) {
								custom2seekBar4 = progress;
								savePlayFile("custom2seekBar4", progress);
							} else if (custom3) {
								custom3seekBar4 = progress;
								savePlayFile("custom3seekBar4", progress);
							}
						}
					});

					bar14000.setMax(maxEQLevel - minEQLevel);
					// Same mapping for band 4 into the fifth position of the active custom slot.
					bar14000.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							mEqualizer = mService.getEqualizer();
							mEqualizer.setBandLevel((short) 4,
									(short) (minEQLevel + progress));
							freqTextView14000.setText((mEqualizer
									.getCenterFreq((short) 4) / 1000)
									+ " Hz "
									+ (mEqualizer.getBandLevel((short) 4) / 100)
									+ "dB");
							if (custom1) {
								custom1seekBar5 = progress;
								savePlayFile("custom1seekBar5", progress);
							} else if (custom2) {
								custom2seekBar5 = progress;
								savePlayFile("custom2seekBar5", progress);
							} else if (custom3) {
								custom3seekBar5 = progress;
								savePlayFile("custom3seekBar5", progress);
							}
						}
					});
					// The sixth slider gets a range and a listener only on six-band equalizers;
					// the captured band5 index is 5 there.
					if (band5 == 5) {
						bar16000.setMax(maxEQLevel - minEQLevel);
						bar16000.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								mEqualizer = mService.getEqualizer();
								mEqualizer.setBandLevel(band5,
										(short) (minEQLevel + progress));
								freqTextView16000.setText((mEqualizer
										.getCenterFreq(band5) / 1000)
										+ " Hz "
										+ (mEqualizer.getBandLevel(band5) / 100)
										+ "dB");
								if (custom1) {
									custom1seekBar6 = progress;
									savePlayFile("custom1seekBar6",
											progress);
								} else if (custom2) {
									custom2seekBar6 = progress;
									savePlayFile("custom2seekBar6",
											progress);
								} else if (custom3) {
									custom3seekBar6 = progress;
									savePlayFile("custom3seekBar6",
											progress);
								}
							}
						});
					}

				} else {
					// Logged when the service has no player, leaving sliders, labels and the
					// visualizer unset.
					Log.d(TAG, "not");
				}
			}
		}

		else if (startEqualizer.isChecked()) {
			/**
			 * Start Visualizer, if dsp Manager is on
			 */
			setupVisualizerFxAndUI();
			// called stays false when setupVisualizerFxAndUI found no player and created nothing,
			// so nothing is enabled then.
			if (called) {
				mVisualizer.setEnabled(true);
			}
		}
	}

	/**
	 * Attaches the waveform view to the service's audio session; without a player nothing is
	 * attached.
	 */
	private void setupVisualizerFxAndUI() {

		// Create the Visualizer object and attach it to our media player.
		if (mService != null) {
			if (mService.getPlayer()) {
				// A new Visualizer is created on every call, attached to the service's audio
				// session, and the earlier one is let go; called marks that mVisualizer may be
				// used elsewhere.
				if (called) {
					mVisualizer.release();
				}
				// Uses the audio session id from the service, so the capture follows the service's
				// player.
				mVisualizer = new Visualizer(mService.getAudioId());
				called = true;
				// Uses the largest size from getCaptureSizeRange, so each waveform callback
				// carries a buffer of that many bytes.
				mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				// Callbacks run at half the maximum capture rate in milliHertz, waveform only with
				// FFT off, and each buffer goes to mVisualizerView for drawing.
				mVisualizer
						.setDataCaptureListener(
								new Visualizer.OnDataCaptureListener() {
									public void onWaveFormDataCapture(
											Visualizer visualizer, byte[] bytes,
											int samplingRate) {
										mVisualizerView.updateVisualizer(bytes);
									}

									public void onFftDataCapture(
											Visualizer visualizer, byte[] bytes,
											int samplingRate) {
									}
								}, Visualizer.getMaxCaptureRate() / 2, true, false);
			}
		}
	}
}
