/*
 * Robolectric tests for playback: the now-playing controls, preparation and error handling, the
 * refresh task of the player tab, next and end-of-list rules, shuffle, repeat and stop-after-one,
 * the sleep timer, the notification and widgets, and saving and resuming state across a service
 * restart. setUp starts the service and sets homePath to the sample folder, so each launch opens
 * on Alpha, Beta and Gamma. Tests drive the UI or broadcasts, let time pass on the main looper
 * with idle or after, then read service.mState and the PlayList singleton.
 */
package com.lantetro.player;

import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private MusicService service;
	private File sample;

	@Before
	public void setUp() throws Exception {
		service = Host.start(app());
		sample = Host.sampleFolder();
		prefs().edit().putString("homePath", sample.getAbsolutePath()).commit();
	}

	/**
	 * Launches the activity and taps the song in the folder list, which starts playback and queues
	 * the folder.
	 */
	private FolderPlayerActivity play(String song) {
		FolderPlayerActivity activity = launch();
		tap((ListView) activity.findViewById(R.id.listView1), song);
		return activity;
	}

	/**
	 * Calls the completion callback directly as if the song had ended, then drains the main looper
	 * so that the next-song logic runs.
	 */
	private void complete() {
		service.onCompletion(null);
		idle();
	}

	private String playing() {
		return PlayList.instance.playFile().getName();
	}

	/**
	 * Sends a down, a move to the midpoint and an up at x 50 with 10 ms between them; for example,
	 * 100 to 400 moves through 250.
	 */
	private void drag(View view, float fromY, float toY) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void nowPlayingShowsTheSongAndItsControlsActOnTheService() {
		FolderPlayerActivity activity = launch();
		activity.findViewById(R.id.bnextSong).performClick();
		after(500);
		// With nothing loaded, Next only shows the nofileloaded toast.
		assertEquals(app().getString(R.string.nofileloaded), ShadowToast.getTextOfLatestToast());

		tap((ListView) activity.findViewById(R.id.listView1), "Alpha.wav");
		after(200);
		assertEquals("Alpha", text(activity, R.id.musicName));
		// The filler text reads position/count, bitrate and type; Alpha is song 1 of the 3 queued
		// from Sample.
		assertEquals("1/3 64 kbps wav", text(activity, R.id.filler));
		assertEquals("3:00", text(activity, R.id.musicTotalTime));
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivAlbum)).getDrawable()).getBitmap());

		// The play button toggles between Paused and Playing on the service.
		activity.findViewById(R.id.bPlayFile).performClick();
		after(300);
		assertEquals(MusicService.State.Paused, service.mState);
		activity.findViewById(R.id.bPlayFile).performClick();
		after(300);
		assertEquals(MusicService.State.Playing, service.mState);

		activity.findViewById(R.id.bnextSong).performClick();
		after(500);
		assertEquals("Beta.wav", playing());
		assertEquals("2/3 64 kbps wav", text(activity, R.id.filler));
		activity.findViewById(R.id.bPreviousSong).performClick();
		after(500);
		assertEquals("Alpha.wav", playing());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.musicSeekBar);
		// A user-driven seek-bar change to 60000 becomes the service position in milliseconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		idle();
		assertEquals(60000, service.getPosition());

		View art = activity.findViewById(R.id.ivAlbum);
		// Dragging the album art down moves to the next song, and dragging it up returns to the
		// previous one.
		drag(art, 100, 400);
		after(500);
		assertEquals("Beta.wav", playing());
		drag(art, 400, 100);
		after(500);
		assertEquals("Alpha.wav", playing());

		// The open-player button shows a dialog with the title and artist tags of the current
		// song.
		activity.findViewById(R.id.bOpenPlayer).performClick();
		assertTrue(dialogMessage(), dialogMessage().contains("Title: Alpha") && dialogMessage().contains("Artist: Artist Alpha"));
	}

	@Test
	public void aPauseWhilePreparingHoldsAndAFailingSongIsTriedOnce() {
		// The device's player: preparing takes a second, a wrong call is an error, Beta fails at once.
		int[] betaOpened = { 0 };
		// EMULATE makes a call made in the wrong player state raise an error, as it would on a
		// device.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Every source gets Host.SONG_MS as its length and takes 1000 ms to prepare.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.SONG_MS, 1000);
			// Beta's first nine openings report an error 100 ms in, so every retry the service
			// makes within the test also fails and can be counted.
			if (source.equals(org.robolectric.shadows.util.DataSource.toDataSource(new File(sample, "Beta.wav").getAbsolutePath())) && ++betaOpened[0] < 10) {
				info.scheduleErrorAtOffset(100, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			return info;
		});
		FolderPlayerActivity activity = play("Alpha.wav");
		// Just after the tap, Alpha is still within its one-second preparation.
		assertEquals(MusicService.State.Preparing, service.mState);
		activity.findViewById(R.id.bPlayFile).performClick();
		after(2000);
		// A pause pressed while preparing is kept: once preparation ends, the state is Paused and
		// the player is not running.
		assertEquals(MusicService.State.Paused, service.mState);
		assertFalse(Host.playerOf(service).isPlaying());
		activity.findViewById(R.id.bPlayFile).performClick();
		after(2000);
		assertEquals(MusicService.State.Playing, service.mState);

		tap((ListView) activity.findViewById(R.id.listView1), "Beta.wav");
		after(5000);
		// Beta is opened twice, first as the tapped song and then for a single retry, after which
		// the service gives up in Stopped.
		assertEquals(2, betaOpened[0]);
		assertEquals(MusicService.State.Stopped, service.mState);
	}

	/** The refresh chains of the player tab that wait on the main thread. */
	private static int updaters() throws ClassNotFoundException {
		// Updater is a nested class of TabPlayerActivity, so it is looked up by its binary name
		// with the $ separator.
		Class<?> updater = Class.forName(TabPlayerActivity.class.getName() + "$Updater");
		int count = 0;
		// Walks the main looper's pending messages as a linked list, from the queue's mMessages
		// head through each next field, and counts those whose callback is an Updater.
		for (android.os.Message m = org.robolectric.util.ReflectionHelpers.getField(android.os.Looper.getMainLooper().getQueue(), "mMessages");
				m != null; m = org.robolectric.util.ReflectionHelpers.getField(m, "next")) {
			count += updater.isInstance(m.getCallback()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void thePlayerTabKeepsOneRefreshAndLetsGoOfItAndOfCallsWhenGone() throws Exception {
		ActivityController<FolderPlayerActivity> controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		// A full stop and restart cycle must not leave a second refresh chain queued.
		controller.pause().stop().start().resume();
		idle();
		assertEquals(1, updaters());
		controller.pause().stop().destroy();
		assertEquals(0, updaters());
		// After destroy, no phone-state listener may still be registered with the TelephonyManager
		// shadow.
		java.util.Map<?, ?> listeners = org.robolectric.util.ReflectionHelpers.getField(
				shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE)), "phoneStateRegistrations");
		assertTrue(listeners.toString(), listeners.isEmpty());
	}

	@Test
	public void nextWrapsAroundAndTheEndOfListOptionsRestartOrStop() {
		play("Gamma.wav");
		// Gamma is the last of three songs, so completion wraps round to Alpha and keeps playing.
		complete();
		assertEquals("Alpha.wav", playing());
		assertEquals(MusicService.State.Playing, service.mState);

		// With playBackOptionFolder "3", the end of the list pauses and shows "List finished"
		// instead of wrapping.
		prefs().edit().putString("playBackOptionFolder", "3").commit();
		FolderPlayerActivity activity = play("Gamma.wav");
		complete();
		assertEquals(MusicService.State.Paused, service.mState);
		assertEquals("List finished", ShadowToast.getTextOfLatestToast());
		// Previous still works after the list has finished, going from Gamma back to Beta.
		activity.findViewById(R.id.bPreviousSong).performClick();
		after(500);
		assertEquals("Beta.wav", playing());
	}

	@Test
	public void theNextFolderOptionGoesOnInTheNextListedFolder() {
		// homePath is removed, so the launch does not open inside Sample and the folder list shown
		// comes from viewMode "2".
		prefs().edit().putString("viewMode", "2").putString("playBackOptionFolder", "2").remove("homePath").commit();
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		tap(list, "Other");
		tap(list, "Delta.wav");
		complete();
		// With playBackOptionFolder "2", finishing Delta, the only song in Other, starts the first
		// song of Sample and the tab follows to that folder.
		assertEquals(new File(sample, "Alpha.wav"), PlayList.instance.playFile());
		assertEquals(sample.getAbsolutePath(), text(activity, R.id.path));
	}

	@Test
	public void shuffleNeverRepeatsASongAndPreviousWalksBackItsHistory() {
		FolderPlayerActivity activity = play("Alpha.wav");
		activity.findViewById(R.id.bShuffle).performClick();
		// The shuffle toggle is stored in its own "shuffle" preference file.
		assertTrue(app().getSharedPreferences("shuffle", 0).getBoolean("shuffle", false));
		List<String> picks = new ArrayList<String>();
		// Twelve completions are enough to show that shuffle never plays the same song twice in a
		// row, even with only three songs.
		for (int i = 0; i < 12; i++) {
			String before = playing();
			complete();
			assertNotEquals(before, playing());
			picks.add(playing());
		}
		activity.findViewById(R.id.bPreviousSong).performClick();
		after(500);
		// picks.get(11) is the current song, so the first Previous returns to picks.get(10) and
		// the second to picks.get(9), going back through the shuffle history.
		assertEquals(picks.get(10), playing());
		activity.findViewById(R.id.bPreviousSong).performClick();
		after(500);
		assertEquals(picks.get(9), playing());
	}

	@Test
	public void repeatAndStopAfterOneSongAreKept() {
		org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
		// A large and a small widget are registered so the test can check that both get the paused
		// icon later.
		int large = widgets.createWidget(com.lantetro.player.widget.MusicWidgetLarge.class, R.layout.widgetlarge);
		int small = widgets.createWidget(com.lantetro.player.widget.MusicWidget.class, R.layout.widgetlarge);
		FolderPlayerActivity activity = play("Beta.wav");
		// With the bStopPlaying toggle on, completion replays Beta instead of moving on.
		activity.findViewById(R.id.bStopPlaying).performClick();
		complete();
		assertEquals("Beta.wav", playing());
		assertEquals(MusicService.State.Playing, service.mState);

		FolderPlayerActivity again = launch();
		// The toggles are restored on a fresh launch: repeat is still on and shuffle is still off.
		assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.bStopPlaying)).isChecked());
		assertFalse(((android.widget.ToggleButton) again.findViewById(R.id.bShuffle)).isChecked());

		// stopAfterOneSong takes effect at the next completion: Beta stays the current song but
		// the service pauses.
		prefs().edit().putBoolean("stopAfterOneSong", true).commit();
		complete();
		assertEquals(MusicService.State.Paused, service.mState);
		assertEquals("Beta.wav", playing());
		// The remote views of the last foreground notification are inflated so that the play
		// button's icon resource can be read back.
		View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
		assertEquals(R.drawable.playnot, shadowOf(((ImageView) shown.findViewById(R.id.bPlayFileNot)).getDrawable()).getCreatedFromResId());
		for (int id : new int[] { large, small }) {
			assertEquals(R.drawable.play, shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.bPlayFileWidgetMedium))
					.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void sleepTimerCountsDownPausesAndClosesOrIsCancelled() {
		FolderPlayerActivity activity = play("Alpha.wav");
		// Menu.FIRST + 1 opens the sleep-timer list; its first choice shows the remaining time in
		// the filler line.
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("Sleep timer: 14:59 left", text(activity, R.id.filler));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bStopSleep).getVisibility());
		TabPlayerActivity player = (TabPlayerActivity) activity.tab(FolderPlayerActivity.TAB_PLAYER);
		// The first timer's wake lock is kept so the test can check that picking a second timer
		// releases it and holds a new one.
		android.os.PowerManager.WakeLock first = player.wl;
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertFalse(first.isHeld());
		assertTrue(player.wl.isHeld());
		// Cancelling releases the lock and hides the stop button, and within three seconds the
		// filler line shows song info again.
		activity.findViewById(R.id.bStopSleep).performClick();
		assertFalse(player.wl.isHeld());
		assertEquals(View.GONE, activity.findViewById(R.id.bStopSleep).getVisibility());
		after(3000);
		assertEquals("1/3 64 kbps wav", text(activity, R.id.filler));

		((TabPlayerActivity) activity.tab(FolderPlayerActivity.TAB_PLAYER)).startRepeatingTask(3);
		after(1500);
		assertEquals(MusicService.State.Playing, service.mState);
		after(1500);
		assertEquals(MusicService.State.Paused, service.mState);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theNotificationShowsTheSongAndItsButtonsReachTheService() {
		play("Alpha.wav");
		Notification notification = shadowOf(service).getLastForegroundNotification();
		View shown = notification.contentView.apply(app(), new FrameLayout(app()));
		assertEquals("Alpha", ((TextView) shown.findViewById(R.id.titleNot)).getText().toString());
		// The second line joins position/count, artist and folder name, "1/3 Artist Alpha -
		// Sample".
		assertEquals("1/3 Artist Alpha - Sample", ((TextView) shown.findViewById(R.id.titleArtistNot)).getText().toString());

		// Each notification action is sent as an app broadcast and has reached the service once
		// the looper is drained.
		app().sendBroadcast(new Intent(MusicService.ACTION_NEXT));
		idle();
		assertEquals("Beta.wav", playing());
		app().sendBroadcast(new Intent(MusicService.ACTION_PREVIOUS));
		idle();
		assertEquals("Alpha.wav", playing());
		// ACTION_PLAY toggles, so the first send pauses and the second resumes.
		app().sendBroadcast(new Intent(MusicService.ACTION_PLAY));
		idle();
		assertEquals(MusicService.State.Paused, service.mState);
		app().sendBroadcast(new Intent(MusicService.ACTION_PLAY));
		idle();
		assertEquals(MusicService.State.Playing, service.mState);
		app().sendBroadcast(new Intent(MusicService.ACTION_STOP));
		idle();
		assertEquals(MusicService.State.Paused, service.mState);
		// Stop pauses the service and removes the foreground notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void leavingSavesTheSongPositionAndQueueAndTheNextStartResumes() {
		ActivityController<FolderPlayerActivity> controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		idle();
		tap((ListView) controller.get().findViewById(R.id.listView1), "Beta.wav");
		// The position is set just before the activity is destroyed so that it is saved along with
		// the song and the queue.
		service.setPosition(60000);
		idle();
		controller.pause().stop().destroy();

		// Host.restart gives a new service instance that has to rebuild its state from what was
		// saved.
		MusicService next = Host.restart(app());
		prefs().edit().putBoolean("resumePlayback", true).commit();
		ActivityController<FolderPlayerActivity> again = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		idle();
		FolderPlayerActivity activity = again.get();
		assertEquals(new File(sample, "Beta.wav"), PlayList.instance.playFile());
		assertEquals(3, PlayList.instance.getList().size());
		assertEquals(MusicService.State.Playing, next.mState);
		// With resumePlayback on, the saved song, the three-song queue and a position of at least
		// 60000 ms come back and play at once.
		assertTrue(next.getPosition() >= 60000);
		assertEquals("Beta", text(activity, R.id.musicName));
		again.pause().stop().destroy();

		MusicService third = Host.restart(app());
		prefs().edit().putBoolean("resumePlayback", false).commit();
		tap((ListView) launch().findViewById(R.id.listView1), "Alpha.wav");
		assertEquals("Alpha.wav", playing());
		// With resumePlayback off, tapping a song starts it from the beginning rather than from
		// the saved 60000 ms.
		assertTrue(third.getPosition() < 60000);
	}
}
