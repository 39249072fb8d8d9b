package com.lantetro.player;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lantetro.player.host.Host;
import com.lantetro.player.logic.CustomListViewSongsAdapter;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

	/**
	 * Item ids handed to longPress to choose a song action from the pressed row's menu.
	 */
	private static final int DELETE = 2, SEND = 3, DETAILS = 4, RENAME = 6, RINGTONE = 7;

	private MusicService service;
	private File sample;

	@Before
	public void setUp() throws Exception {
		// Host.start wipes and rewrites target/sdcard and replaces PlayList.instance, so songs
		// renamed or deleted by an earlier test come back.
		service = Host.start(app());
		sample = Host.sampleFolder();
	}

	/**
	 * The tab fills its list after launch, so rows must be awaited before they are read or tapped.
	 */
	private ListView songs(FolderPlayerActivity activity) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.lvSongs);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void libraryListsTheMediaStorePlaysFromATappedSongAndRefreshes() throws Exception {
		FolderPlayerActivity activity = launch();
		ListView list = songs(activity);
		// All four songs from both folders appear, ordered by title rather than by folder.
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), rows(list));
		assertEquals("4 Songs", text(activity, R.id.fileCountSongs));

		tap(list, "Delta");
		// Tapping a song in the library queues the whole library, all four songs, not just Delta's
		// folder.
		assertEquals(new File(Host.storage(), "Music/Other/Delta.wav"), PlayList.instance.playFile());
		assertEquals(4, PlayList.instance.getList().size());
		assertEquals(MusicService.State.Playing, service.mState);

		((CustomListViewSongsAdapter) list.getAdapter()).clearMusicSelection();
		// The selection is cleared first, so the check below proves Now Playing marks Delta again,
		// at index 2 of [Alpha, Beta, Delta, Gamma].
		activity.findViewById(R.id.bNowPlaying).performClick();
		assertTrue(((CustomListViewSongsAdapter) list.getAdapter()).isMusicPositionChecked(2));

		// Epsilon lands in the store only after this scan, and in the list only after the refresh
		// click.
		Host.mediaStore.scan(Host.writeSong(sample, "Epsilon", 1).getParentFile());
		activity.findViewById(R.id.bRefreshSongs).performClick();
		waitFor(() -> rows((ListView) activity.findViewById(R.id.lvSongs)).size() == 5);
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Epsilon", "Gamma"), rows((ListView) activity.findViewById(R.id.lvSongs)));
		// Refreshing the list leaves the playing queue at its old four songs.
		assertEquals(4, PlayList.instance.getList().size());
	}

	@Test
	public void libraryKeepsToTheMusicFoldersAndShowsTheListMode() throws Exception {
		// Zeta sits in Music/Sampler, whose path begins with the listed Music/Sample, so its
		// absence below shows folders are not matched as bare string prefixes.
		Host.mediaStore.scan(Host.writeSong(new File(Host.storage(), "Music/Sampler"), "Zeta", 1).getParentFile());
		dataDir().mkdirs();
		// Only Music/Sample is listed as a music folder, which leaves out Delta in Music/Other.
		Files.write(new File(dataDir(), "musicFoldersData.txt").toPath(), (sample.getAbsolutePath() + "\n").getBytes());
		prefs().edit().putString("listMode", "3").putString("homePath", new File(Host.storage(), "Music/Other").getAbsolutePath()).commit();
		FolderPlayerActivity activity = launch();
		ListView list = songs(activity);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(list));
		// The description joins the artist tag "Artist Alpha" and the album tag, which
		// Host.writeSong sets to the folder name "Sample".
		assertEquals("Artist Alpha Sample", ((com.lantetro.player.logic.RowItem) list.getAdapter().getItem(0)).getDesc());

		// The folders tab opens at homePath Music/Other, so this plays Delta, a song outside the
		// library list.
		tap((ListView) activity.findViewById(R.id.listView1), "Delta.wav");
		activity.findViewById(R.id.bNowPlaying).performClick();
		// No row is marked because the playing song is not among the listed rows.
		assertFalse(((CustomListViewSongsAdapter) list.getAdapter()).isMusicPositionChecked(0));
	}

	@Test
	public void searchFindsBySubstringAndTheChosenSongPlays() throws Exception {
		FolderPlayerActivity activity = launch();
		songs(activity);
		activity.findViewById(R.id.bSearchSongs).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Robolectric only records the start request, so the search activity is built from that
		// intent by hand.
		SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class, started.intent).setup().get();

		search.findViewById(R.id.bSearch).performClick();
		// An empty query gives a toast instead of a search.
		assertEquals(app().getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.searchText)).setText("amm");
		// "amm" lies inside "Gamma" only, so a single match shows that the search matches
		// substrings, not prefixes.
		search.findViewById(R.id.bSearch).performClick();
		assertEquals(1, search.getListView().getAdapter().getCount());
		shadowOf(search.getListView()).performItemClick(0);
		Intent result = shadowOf(search).getResultIntent();
		// The "dir" extra carries the chosen song's full file path.
		assertEquals(new File(sample, "Gamma.wav").getAbsolutePath(), result.getStringExtra("dir"));

		// The result is fed back by hand, and idling the looper lets the activity start playback.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(new File(sample, "Gamma.wav"), PlayList.instance.playFile());
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void searchFromTheMenuOpensTheSongsFolderOnTheFoldersTab() {
		FolderPlayerActivity activity = launch();
		// The next lines check that this menu item starts SearchSongActivity.
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 3);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SearchSongActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("dir", new File(sample, "Beta.wav").getAbsolutePath()));
		idle();
		// Picking a song from the menu's search moves the folders tab to the song's folder.
		assertEquals(sample.getAbsolutePath(), text(activity, R.id.path));
		assertEquals(new File(sample, "Beta.wav"), PlayList.instance.playFile());
	}

	@Test
	public void songActionsActOnThePressedSong() throws Exception {
		FolderPlayerActivity activity = launch();
		TabSongsActivity tab = (TabSongsActivity) activity.tab(FolderPlayerActivity.TAB_SONGS);
		// The songs tab is marked as the visible page before long presses reach it.
		tab.setUserVisibleHint(true);
		ListView list = songs(activity);

		longPress(tab, list, "Alpha", DETAILS);
		// Every value checked comes from Host.writeSong's tags: album "Sample", bitrate 64000
		// shown as 64 kbps, artist and year 2013.
		assertTrue(dialogMessage(), dialogMessage().contains("Sample") && dialogMessage().contains("64 kbps")
				&& dialogMessage().contains("Artist Alpha") && dialogMessage().contains("2013"));

		longPress(tab, list, "Alpha", SEND);
		assertEquals(android.net.Uri.fromFile(new File(sample, "Alpha.wav")),
				shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(tab, list, "Alpha", RINGTONE);
		ok();
		assertNotNull(android.provider.Settings.System.getString(activity.getContentResolver(),
				android.provider.Settings.System.RINGTONE));

		longPress(tab, list, "Gamma", RENAME);
		((EditText) dialog().findViewById(R.id.foldername)).setText("Omega.wav");
		ok();
		assertTrue(new File(sample, "Omega.wav").exists());
		assertFalse(new File(sample, "Gamma.wav").exists());

		longPress(tab, list, "Delta", DELETE);
		ok();
		assertFalse(new File(Host.storage(), "Music/Other/Delta.wav").exists());
		// The deleted row leaves the list some time after the file is gone, so it is awaited.
		waitFor(() -> !rows((ListView) activity.findViewById(R.id.lvSongs)).contains("Delta"));
		// Alpha is a ringtone now and Omega is not scanned yet: neither is music in the store.
		assertEquals(Arrays.asList("Beta"), rows((ListView) activity.findViewById(R.id.lvSongs)));
	}
}
