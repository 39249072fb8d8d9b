/*
 * Tests how the player answers home-screen widgets, media-button broadcasts, headset plugs, audio
 * focus changes and phone calls. setUp starts MusicService through Host and points homePath at the
 * Host sample folder, so the main list shows Alpha.wav and the songs that follow it. Each control
 * reaches the service through an intent, so every step runs the main looper, then
 * Host.runStartedServices, then the looper again before it checks PlayList or service.mState.
 */
package com.lantetro.player;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;
import com.lantetro.player.widget.MusicWidget;
import com.lantetro.player.widget.MusicWidgetLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private MusicService service;

	@Before
	public void setUp() throws Exception {
		service = Host.start(app());
		// The home path is stored before any activity is built, so the first list shows the sample
		// songs.
		prefs().edit().putString("homePath", Host.sampleFolder().getAbsolutePath()).commit();
	}

	/**
	 * Only called once a song is loaded; before that, playFile() is null, as the media-key test
	 * checks.
	 */
	private String playing() {
		return PlayList.instance.playFile().getName();
	}

	private static String widgetText(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetsShowTheSongTheirButtonsReachTheServiceAndTheLastFileSurvives() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int large = widgets.createWidget(MusicWidgetLarge.class, R.layout.widgetlarge);
		// Both widgets get the widgetlarge layout, so the same view ids are looked up in each.
		int small = widgets.createWidget(MusicWidget.class, R.layout.widgetlarge);
		FolderPlayerActivity activity = launch();
		tap((ListView) activity.findViewById(R.id.listView1), "Alpha.wav");
		for (int id : new int[] { large, small }) {
			View widget = widgets.getViewFor(id);
			assertEquals("Alpha", widgetText(widget, R.id.titleWidgetMedium));
			// The subtitle shows the song's position out of the sample folder's three songs, then
			// its artist.
			assertEquals("1/3 Artist Alpha - Sample", widgetText(widget, R.id.titleWidgetArtistMedium));
			assertEquals(R.drawable.pause, shadowOf(((ImageView) widget.findViewById(R.id.bPlayFileWidgetMedium)).getDrawable()).getCreatedFromResId());
			assertNotNull(((ImageView) widget.findViewById(R.id.ivAlbumWidgetMedium)).getDrawable());
		}

		// Widget buttons send intents to the service, which only take effect once the started
		// services have been run.
		widgets.getViewFor(small).findViewById(R.id.bnextSongWidgetMedium).performClick();
		idle();
		Host.runStartedServices(app());
		idle();
		assertEquals("Beta.wav", playing());
		widgets.getViewFor(large).findViewById(R.id.bPreviousSongWidgetMedium).performClick();
		idle();
		Host.runStartedServices(app());
		idle();
		assertEquals("Alpha.wav", playing());
		widgets.getViewFor(large).findViewById(R.id.bPlayFileWidgetMedium).performClick();
		idle();
		Host.runStartedServices(app());
		idle();
		// The play button toggles, so a click while playing pauses, and the widget swaps its icon
		// to play.
		assertEquals(MusicService.State.Paused, service.mState);
		assertEquals(R.drawable.play, shadowOf(((ImageView) widgets.getViewFor(large).findViewById(R.id.bPlayFileWidgetMedium)).getDrawable()).getCreatedFromResId());

		widgets.getViewFor(large).findViewById(R.id.titleWidgetMedium).performClick();
		idle();
		assertEquals(FolderPlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// After the activity is finished and Host restarted, an update alone has to restore the
		// last song's title from saved state.
		activity.finish();
		idle();
		Host.restart(app());
		new MusicWidgetLarge().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[] { large });
		assertEquals("Alpha", widgetText(widgets.getViewFor(large), R.id.titleWidgetMedium));
		// With no service state after the restart, the next button opens the activity instead of
		// moving on.
		widgets.getViewFor(large).findViewById(R.id.bnextSongWidgetMedium).performClick();
		idle();
		assertEquals(FolderPlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sends an explicit key-down media button broadcast to MusicIntentReceiver, then runs the
	 * services it starts so the key takes effect.
	 */
	private static void pressMediaKey(int key) {
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setComponent(new ComponentName(app(), com.lantetro.player.service.MusicIntentReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		idle();
		Host.runStartedServices(app());
		idle();
	}

	@Test
	public void mediaKeysReachTheService() {
		FolderPlayerActivity activity = launch();
		// Next and previous move through the list; the headset hook toggles play, which leaves the
		// song paused at the end.
		int[] keys = { KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_HEADSETHOOK };
		// Before any song is loaded the keys play nothing.
		for (int key : keys) {
			pressMediaKey(key);
		}
		assertNull(PlayList.instance.playFile());
		tap((ListView) activity.findViewById(R.id.listView1), "Alpha.wav");
		for (int key : keys) {
			pressMediaKey(key);
			if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
				assertEquals("Beta.wav", playing());
			} else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				assertEquals("Alpha.wav", playing());
			}
		}
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void headsetCallsAndAudioFocusFollowTheirSettings() {
		// All four settings are on, so plugging, unplugging, focus changes and calls each act on
		// playback.
		prefs().edit().putBoolean("pauseHeadset", true).putBoolean("resumeHeadset", true)
				.putBoolean("audioFocusLost", true).putBoolean("audioFocus", true).commit();
		ActivityController<FolderPlayerActivity> controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		idle();
		FolderPlayerActivity activity = controller.get();
		tap((ListView) activity.findViewById(R.id.listView1), "Alpha.wav");
		// Sticky broadcasts keep the last plug state; state 1 means plugged and 0 unplugged.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals(MusicService.State.Playing, service.mState);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertEquals(MusicService.State.Paused, service.mState);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals(MusicService.State.Playing, service.mState);
		// A user pause must hold even across an activity pause and resume, when the plug settings
		// might otherwise resume it.
		activity.findViewById(R.id.bPlayFile).performClick();
		after(300);
		controller.pause().resume();
		idle();
		assertEquals(MusicService.State.Paused, service.mState);
		activity.findViewById(R.id.bPlayFile).performClick();
		after(300);

		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss keeps the state at Playing while the player itself stops, so that
		// regaining focus can resume it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(MusicService.State.Playing, service.mState);
		// This holds either when no player exists or when it is not playing.
		assertFalse(service.getPlayer() && isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(isPlaying());

		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void withoutTheSettingsUnplugAndFocusLossLeavePlaybackAlone() {
		FolderPlayerActivity activity = launch();
		tap((ListView) activity.findViewById(R.id.listView1), "Alpha.wav");
		// With the settings off, neither a plug change nor a full focus loss pauses the song.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(MusicService.State.Playing, service.mState);
		assertTrue(isPlaying());
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(MusicService.State.Playing, service.mState);
		activity.findViewById(R.id.bPlayFile).performClick();
		// The play button still pauses, which shows that the player was really playing all along.
		after(300);
		assertFalse(isPlaying());
	}

	private boolean isPlaying() {
		return Host.playerOf(service).isPlaying();
	}
}
