/*
 * Tests EqualizerActivity and the lyrics menu while a sample song plays: setUp starts MusicService
 * through Host, shows the sample folder and taps Alpha.wav. openEqualizer clicks the main screen's
 * button and builds the equalizer from the intent that click started, so the activity gets the
 * same intent a real launch would. Checks span the service's Equalizer band levels and the
 * equalizer and bass preference files, plus how DSP Manager or the lyrics app being installed
 * changes what is offered.
 */
package com.lantetro.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;
import com.musixmatch.lyrics.musiXmatchLyricsConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	private MusicService service;
	private FolderPlayerActivity main;

	@Before
	public void setUp() throws Exception {
		service = Host.start(app());
		prefs().edit().putString("homePath", Host.sampleFolder().getAbsolutePath()).commit();
		main = launch();
		tap((ListView) main.findViewById(R.id.listView1), "Alpha.wav");
	}

	private ActivityController<EqualizerActivity> openEqualizer() {
		main.findViewById(R.id.bOpenEqualizer).performClick();
		ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return controller;
	}

	/**
	 * Registers the package with Robolectric's package manager, so lookups by that name find it
	 * installed.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	@Test
	public void presetsSlidersBassVolumeAndButtonsWorkAndReachTheNextSong() throws Exception {
		ActivityController<EqualizerActivity> controller = openEqualizer();
		EqualizerActivity eq = controller.get();
		assertEquals(app().getString(R.string.eqdialog), dialogMessage());
		eq.findViewById(R.id.switchStart).performClick();
		assertEquals("Equalizer on", ((TextView) eq.findViewById(R.id.tvEqualizer)).getText().toString());

		Spinner presets = (Spinner) eq.findViewById(R.id.spinner1);
		// Position 4 is the Rock preset, which sets band 0 to 500 and band 2 to -200.
		presets.setSelection(4);
		idle();
		assertEquals("Rock", app().getSharedPreferences("equalizer", 0).getString("preset", null));
		assertEquals(500, service.getEqualizer().getBandLevel((short) 0));
		assertEquals(-200, service.getEqualizer().getBandLevel((short) 2));

		// Going to 0 first means selecting 6 is a real change; position 6 is the custom preset,
		// whose sliders are enabled and stored under custom keys.
		presets.setSelection(0);
		idle();
		presets.setSelection(6);
		idle();
		SeekBar band60 = (SeekBar) eq.findViewById(R.id.sb60);
		assertTrue(band60.isEnabled());
		// The custom slider value is stored as raw progress, so 2100 comes back as 2100.
		shadowOf(band60).getOnSeekBarChangeListener().onProgressChanged(band60, 2100, true);
		assertEquals(2100, app().getSharedPreferences("equalizer", 0).getInt("custom1seekBar1", 0));
		assertTrue(((TextView) eq.findViewById(R.id.tv60hz)).getText().toString().endsWith(" Hz 6dB"));
		// Choosing 3 and then 6 again resets the custom sliders to the progress equal to the upper
		// range bound, and band 2 is expected at level 0.
		presets.setSelection(3);
		idle();
		presets.setSelection(6);
		idle();
		int centre = service.getEqualizer().getBandLevelRange()[1];
		assertEquals(centre, ((SeekBar) eq.findViewById(R.id.sb910)).getProgress());
		assertEquals(0, service.getEqualizer().getBandLevel((short) 2));

		SeekBar bass = (SeekBar) eq.findViewById(R.id.seekBarbassBoost);
		// Bass progress runs to 1000, so 750 shows as 75 %, and the raw value goes to the bass
		// preferences.
		shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 750, true);
		assertEquals("Bass 75 %", ((TextView) eq.findViewById(R.id.tvBassText)).getText().toString());
		assertEquals(750, app().getSharedPreferences("bass", 0).getInt("bass", 0));
		SeekBar volume = (SeekBar) eq.findViewById(R.id.seekBarVolume);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, ((android.widget.LinearLayout) eq.findViewById(R.id.vizualizer)).getChildCount());

		eq.findViewById(R.id.bnextSongE).performClick();
		Host.runStartedServices(app());
		idle();
		assertEquals("Beta.wav", PlayList.instance.playFile().getName());
		// The next song keeps the custom levels: a band level is its progress plus the range's
		// lower bound.
		assertEquals(2100 + service.getEqualizer().getBandLevelRange()[0], service.getEqualizer().getBandLevel((short) 0));
		assertEquals(0, service.getEqualizer().getBandLevel((short) 2));
		controller.pause().stop().destroy();

		// Reopening restores both the custom preset and its stored slider value from preferences.
		EqualizerActivity again = openEqualizer().get();
		assertEquals(6, ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(2100, ((SeekBar) again.findViewById(R.id.sb60)).getProgress());
	}

	@Test
	public void turningTheEqualizerOnAgainLetsGoOfTheEarlierVisualizer() {
		EqualizerActivity eq = openEqualizer().get();
		// Turning the switch on, off and on again creates a new Visualizer and has to release the
		// first one.
		eq.findViewById(R.id.switchStart).performClick();
		android.media.audiofx.Visualizer first = org.robolectric.util.ReflectionHelpers.getField(eq, "mVisualizer");
		eq.findViewById(R.id.switchStart).performClick();
		eq.findViewById(R.id.switchStart).performClick();
		assertNotSame(first, org.robolectric.util.ReflectionHelpers.getField(eq, "mVisualizer"));
		try {
			// A released Visualizer throws IllegalStateException, which is what proves the release
			// here.
			first.getEnabled();
			fail("the first visualizer still holds the session");
		} catch (IllegalStateException released) {
		}
	}

	@Test
	public void withDspManagerRunningAndNoPlayerTheEqualizerOpens() {
		install("com.bel.android.dspmanager");
		// The eqType and eqUser settings are stored before Beta plays.
		app().getSharedPreferences("eqType", 0).edit().putBoolean("eqType", true).commit();
		app().getSharedPreferences("equalizer", 0).edit().putBoolean("eqUser", true).putString("preset", "Flat").commit();
		// Beta fails on the device twice, which leaves the service without a player.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
			org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(Host.SONG_MS, 0);
			info.scheduleErrorAtOffset(100, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tap((ListView) main.findViewById(R.id.listView1), "Beta.wav");
		// Two seconds gives both failures time to happen before the checks.
		after(2000);
		assertTrue(MusicService.dspRunning);
		assertFalse(service.getPlayer());
		EqualizerActivity eq = openEqualizer().get();
		assertTrue(((android.widget.ToggleButton) eq.findViewById(R.id.switchStart)).isChecked());
		// Destroying the service clears the DSP flag.
		Host.service.destroy();
		assertFalse(MusicService.dspRunning);
	}

	@Test
	public void theSavedPresetReachesPlaybackAfterARestart() {
		// The saved preset has to be applied by the restarted service, not carried over from the
		// old one.
		app().getSharedPreferences("equalizer", 0).edit().putBoolean("eqUser", true).putString("preset", "Pop").commit();
		main.finish();
		MusicService fresh = Host.restart(app());
		FolderPlayerActivity activity = launch();
		tap((ListView) activity.findViewById(R.id.listView1), "Gamma.wav");
		// Pop is the opposite of Rock: -200 on band 0 and 500 on band 2.
		assertEquals(-200, fresh.getEqualizer().getBandLevel((short) 0));
		assertEquals(500, fresh.getEqualizer().getBandLevel((short) 2));
	}

	@Test
	public void dspManagerIsOfferedWhenInstalled() {
		install("com.bel.android.dspmanager");
		EqualizerActivity eq = openEqualizer().get();
		// With DSP Manager installed, switching the equalizer on offers it in a dialog instead.
		eq.findViewById(R.id.switchStart).performClick();
		assertEquals(app().getString(R.string.dspinstalled), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void lyricsAskTheLyricsAppForThePlayingSong() {
		// The package, its service and a bind intent filter are all registered so that binding to
		// the lyrics service can succeed.
		install(musiXmatchLyricsConnector.LYRICS_PACKAGE);
		ComponentName lyrics = new ComponentName(musiXmatchLyricsConnector.LYRICS_PACKAGE, "LyricsService");
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(lyrics);
		shadowOf(app().getPackageManager()).addIntentFilterForService(lyrics, new IntentFilter(musiXmatchLyricsConnector.ACTION_BIND));

		// The first click only starts the binding and shows a toast; the idle lets the bind finish
		// so the second click can ask for the lyrics.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals(app().getString(R.string.startlirics), ShadowToast.getTextOfLatestToast());
		idle();
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
		Intent asked = shadowOf(app()).getNextStartedActivity();
		assertEquals(musiXmatchLyricsConnector.ACTION_SHOW_LYRICS, asked.getAction());
		// Artist and title come from the playing song's tags, not from its file name.
		assertEquals("Artist Alpha", asked.getStringExtra("artist"));
		assertEquals("Alpha", asked.getStringExtra("title"));
	}

	@Test
	public void lyricsOfferTheLyricsAppWhenItIsMissing() {
		// Without the lyrics app, the menu opens a dialog offering it, and ok starts a store view
		// of its page.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals(app().getString(R.string.missing), shadowOf(dialog()).getTitle().toString());
		ok();
		assertEquals("market://details?id=com.musixmatch.android.lyrify", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
