/*
 * Robolectric tests for the screens around the player: the About screen's links, the Settings
 * screen with its keys and their effects on the main activity, choosing and clearing music
 * folders, and the colour theme across the activities. setUp starts the service through Host; each
 * test launches activities with Robolectric and checks the intents they start, their views and
 * window state, or the files and preferences they write.
 */
package com.lantetro.player;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.widget.ListView;

import com.lantetro.player.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.start(app());
	}

	@Test
	public void aboutOffersTheLicenceTheStoreLinksAndFeedbackMail() {
		FolderPlayerActivity main = launch();
		// Menu.FIRST + 4 opens About; the test builds it from the intent that the menu started.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 4);
		Intent started = shadowOf(main).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();

		android.widget.TextView licence = (android.widget.TextView) about.findViewById(R.id.tvLicence);
		// The licence text carries a clickable URL span, and the test checks its target.
		assertEquals("http://www.apache.org/licenses/LICENSE-2.0",
				((android.text.Spanned) licence.getText()).getSpans(0, licence.length(), android.text.style.URLSpan.class)[0].getURL());
		String[] apps = { "com.lantetro.searchsdcard", "com.lantetro.explorer", "com.lantetro.jumpy" };
		int[] buttons = { R.id.bInstallASS, R.id.bInstallLantetro, R.id.bInstallFlappy };
		// Each of the three install buttons opens a market details page for its package id, in the
		// same order as the arrays.
		for (int i = 0; i < 3; i++) {
			about.findViewById(buttons[i]).performClick();
			assertEquals("market://details?id=" + apps[i], shadowOf(about).getNextStartedActivity().getDataString());
		}
		about.findViewById(R.id.bContactUs).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback goes through a chooser that wraps an ACTION_SEND with the subject "Feedback".
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsHoldEveryKeyAndTheFoldersTabReloadsAfterThem() {
		// screenCheck and lockCheck are on from the start, so the tabs hold wake locks and the
		// window gets the lock-screen flags.
		prefs().edit().putBoolean("screenCheck", true).putBoolean("lockCheck", true).commit();
		ActivityController<FolderPlayerActivity> controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		idle();
		FolderPlayerActivity main = controller.get();
		TabStartActivity start = (TabStartActivity) main.tab(FolderPlayerActivity.TAB_START);
		TabSongsActivity songs = (TabSongsActivity) main.tab(FolderPlayerActivity.TAB_SONGS);
		TabCloudActivity cloud = (TabCloudActivity) main.tab(FolderPlayerActivity.TAB_CLOUD);
		// The locks are captured before a pause/resume so the test can check that resuming
		// releases them and takes fresh ones.
		android.os.PowerManager.WakeLock[] held = { start.mWakeLock, songs.mWakeLock, cloud.mWakeLock };
		controller.pause().resume();
		for (android.os.PowerManager.WakeLock lock : held) {
			assertFalse(lock.isHeld());
		}
		// After the resume only the start and songs tabs hold new locks; the cloud tab's lock is
		// not checked here.
		assertTrue(start.mWakeLock.isHeld() && songs.mWakeLock.isHeld());
		// Menu.FIRST opens Settings, and FolderPlayerActivity.active is true while it is starting.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST);
		assertTrue(FolderPlayerActivity.active);
		Intent started = shadowOf(main).getNextStartedActivity();
		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		for (String key : new String[] { "theme", "viewMode", "listMode", "Sortlist", "sizeList", "homePath",
				"playBackOptionFolder", "checkboxPortrait", "screenCheck", "wakelock", "resumePlayback", "resumeHeadset",
				"pauseHeadset", "lockCheck", "trackCounter", "stopAfterOneSong", "audioFocus", "audioFocusLost" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// Sortlist offers six values, "1" to "6".
		assertArrayEquals(new CharSequence[] { "1", "2", "3", "4", "5", "6" },
				((android.preference.ListPreference) settings.findPreference("Sortlist")).getEntryValues());

		// The flags are masked so that only the two lock-related bits are compared; other window
		// flags can be set freely.
		int lockFlags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		assertEquals(lockFlags, main.getWindow().getAttributes().flags & lockFlags);
		// Turning both options off and changing viewMode takes effect on the next resume: the
		// flags are cleared, no tab holds a lock, and the folder list is reloaded.
		prefs().edit().putString("viewMode", "2").putBoolean("screenCheck", false).putBoolean("lockCheck", false).commit();
		controller.pause().resume();
		idle();
		assertEquals(0, main.getWindow().getAttributes().flags & lockFlags);
		assertFalse(start.mWakeLock.isHeld() || songs.mWakeLock.isHeld() || cloud.mWakeLock.isHeld());
		assertFalse(FolderPlayerActivity.active);
		assertEquals(Arrays.asList("Other", "Sample"), rows((ListView) main.findViewById(R.id.listView1)));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsChooseAndClearTheMusicFolders() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference folders = settings.findPreference("musicFolders");
		// Clicking the preference opens a folder picker; choosing Music and then Sample moves down
		// into them.
		folders.getOnPreferenceClickListener().onPreferenceClick(folders);
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Music"));
		idle();
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Sample"));
		idle();
		// Confirming writes the chosen folder as the only line of musicFoldersData.txt.
		ok();
		File list = new File(dataDir(), "musicFoldersData.txt");
		assertEquals(Arrays.asList(Host.sampleFolder().getAbsolutePath()), Files.readAllLines(list.toPath()));

		Preference clear = settings.findPreference("musicFoldersClear");
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// The clear preference deletes the whole file instead of writing it empty.
		assertFalse(list.exists());
	}

	@Test
	public void aThemeAppliesToEveryScreen() {
		// Theme "3" sets the player buttons to the blue drawable and every listed screen to one
		// window background colour.
		prefs().edit().putString("theme", "3").commit();
		FolderPlayerActivity main = launch();
		assertEquals(R.layout.custom_button_player_blue,
				shadowOf(main.findViewById(R.id.bJump).getBackground()).getCreatedFromResId());
		for (Class<? extends Activity> screen : Arrays.asList(FolderPlayerActivity.class, BookmarksActivity.class,
				AboutActivity.class, EqualizerActivity.class, SearchSongActivity.class, SettingsActivity.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			TypedValue background = new TypedValue();
			activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
			// The screen's simple name is used as the failure message, so a failing activity is
			// named in the report.
			assertEquals(screen.getSimpleName(), 0xFFB3D4F0, background.data);
		}
		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Settings also paints its decor view with that same colour.
		assertEquals(0xFFB3D4F0, ((android.graphics.drawable.ColorDrawable) settings.getWindow().getDecorView().getBackground()).getColor());
		ListView list = settings.getListView();
		// Row 1 of the settings list is the Theme entry, and its title has to be dark, with
		// luminance below 0.3, so it can be read on the light background.
		android.widget.TextView title = (android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.title);
		assertEquals("Theme", title.getText().toString());
		assertTrue(Integer.toHexString(title.getCurrentTextColor()), android.graphics.Color.luminance(title.getCurrentTextColor()) < 0.3f);
	}
}
