/*
 * Robolectric tests for the folder tab of FolderPlayerActivity: browsing storage, the music-folder
 * filter, sorting, the folder-list view mode, long-press file and folder actions, bookmarks and
 * opening a file from another app. setUp starts the MusicService through Host and keeps the sample
 * folder, so each test starts with a running service. Each test launches the activity, reads the
 * rows of listView1 and the path and count labels, taps rows, and then checks the files on disk,
 * the saved data files or the PlayList singleton.
 */
package com.lantetro.player;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersTabTest {

	/**
	 * Values handed to longPress to choose the action from a row's context menu; each is tested
	 * below on a file row, a folder row or both.
	 */
	private static final int DELETE = 2, SEND = 3, DETAILS = 4, BOOKMARK = 5, RENAME = 6, RINGTONE = 7, ADD_TO_LIST = 8;

	private MusicService service;
	private File sample;

	@Before
	public void setUp() throws Exception {
		service = Host.start(app());
		sample = Host.sampleFolder();
	}

	/**
	 * Casts the start tab so that longPress can run a context action against it.
	 */
	private TabStartActivity folders(FolderPlayerActivity activity) {
		return (TabStartActivity) activity.tab(FolderPlayerActivity.TAB_START);
	}

	@Test
	public void browseOpensTheRootGoesIntoFoldersAndBackUp() {
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(Host.storage().getAbsolutePath(), text(activity, R.id.path));
		// At the storage root the list starts with the "../" row and shows only Android and Music,
		// so the expected rows come from the folders Host creates.
		assertEquals(Arrays.asList("../", "Android", "Music"), rows(list));

		tap(list, "Music");
		assertEquals(Arrays.asList("../", "Other", "Sample"), rows(list));
		// Music holds only folders, so its count is "0 Songs"; Sample's three wav files give "3
		// Songs", and folder rows and "../" are not counted.
		assertEquals("0 Songs", text(activity, R.id.fileCount));
		tap(list, "Sample");
		assertEquals(Arrays.asList("../", "Alpha.wav", "Beta.wav", "Gamma.wav"), rows(list));
		assertEquals("3 Songs", text(activity, R.id.fileCount));

		// "../" leaves Sample for Music, and Back then climbs one more level to the root without
		// closing the activity.
		tap(list, "../");
		assertEquals(new File(Host.storage(), "Music").getAbsolutePath(), text(activity, R.id.path));
		activity.onBackPressed();
		assertEquals(Host.storage().getAbsolutePath(), text(activity, R.id.path));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void browseStartsAtTheHomeFolderElseAtThePlayingSongsFolder() {
		// With no homePath set, the tab opens the folder of the current PlayList song, which here
		// is Music/Other.
		PlayList.instance.current = new File(new File(Host.storage(), "Music/Other"), "Delta.wav");
		assertEquals(new File(Host.storage(), "Music/Other").getAbsolutePath(), text(launch(), R.id.path));

		// Once homePath is saved it wins over the playing song's folder.
		prefs().edit().putString("homePath", sample.getAbsolutePath()).commit();
		assertEquals(sample.getAbsolutePath(), text(launch(), R.id.path));
	}

	@Test
	public void browseShowsOnlyTheMusicFoldersAndThePathToThem() throws Exception {
		// Podcasts is created but is not one of the chosen music folders, so it should not appear
		// at the root.
		new File(Host.storage(), "Podcasts").mkdirs();
		File rock = new File(Host.storage(), "Tunes/Rock");
		new File(rock, "Live").mkdirs();
		// Rockabilly begins with the same letters as Rock but is not listed, so the filter matches
		// whole folder paths rather than text prefixes.
		new File(Host.storage(), "Tunes/Rockabilly").mkdirs();
		dataDir().mkdirs();
		// musicFoldersData.txt holds one absolute path per line; here it names Tunes/Rock and the
		// sample folder.
		Files.write(new File(dataDir(), "musicFoldersData.txt").toPath(),
				(rock.getAbsolutePath() + "\n" + sample.getAbsolutePath() + "\n").getBytes());
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// Only folders that lead to a chosen music folder are shown, so the root lists Music and
		// Tunes but not Android or Podcasts.
		assertEquals(Arrays.asList("../", "Music", "Tunes"), rows(list));
		tap(list, "Music");
		assertEquals(Arrays.asList("../", "Sample"), rows(list));
		tap(list, "../");
		tap(list, "Tunes");
		assertEquals(Arrays.asList("../", "Rock"), rows(list));
		tap(list, "Rock");
		// Live lies below the chosen Rock folder, so it is listed even though it is not named in
		// the file.
		assertEquals(Arrays.asList("../", "Live"), rows(list));
	}

	@Test
	public void sortOrdersFolderRowsAndTheQueue() throws Exception {
		// With Sortlist set to "4" the expected order puts the folder Zeta first and then Beta,
		// Gamma, Alpha, so folders stay ahead of songs in this order.
		prefs().edit().putString("homePath", sample.getAbsolutePath()).putString("Sortlist", "4").commit();
		new File(sample, "Zeta").mkdirs();
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("../", "Zeta", "Beta.wav", "Gamma.wav", "Alpha.wav"), rows(list));
		tap(list, "Alpha.wav");
		// The queue built from the tap keeps the same order as the rows, Beta, Gamma, Alpha,
		// rather than name order.
		assertEquals(Arrays.asList(new File(sample, "Beta.wav"), new File(sample, "Gamma.wav"), new File(sample, "Alpha.wav")),
				PlayList.instance.getList());
	}

	@Test
	public void folderListListsMusicFoldersOpensOneAndReturns() {
		// With viewMode "2" the tab starts as a flat list of music folders with no "../" row and
		// no path.
		prefs().edit().putString("viewMode", "2").commit();
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("Other", "Sample"), rows(list));
		// The count label counts folders in this mode: Other and Sample give "2 Folders".
		assertEquals("2 Folders", text(activity, R.id.fileCount));

		tap(list, "Sample");
		assertEquals(Arrays.asList("../", "Alpha.wav", "Beta.wav", "Gamma.wav"), rows(list));
		// Back from inside a folder returns to the folder list and clears the path label, so the
		// activity stays open.
		activity.onBackPressed();
		assertEquals(Arrays.asList("Other", "Sample"), rows(list));
		assertEquals("", text(activity, R.id.path));
	}

	@Test
	public void folderListBookmarksAndDeletesThePressedFolder() throws Exception {
		prefs().edit().putString("viewMode", "2").commit();
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		longPress(folders(activity), list, "Other", BOOKMARK);
		// Bookmarking writes the folder's absolute path into bookmarkData.txt in the data folder.
		assertTrue(new String(Files.readAllBytes(new File(dataDir(), "bookmarkData.txt").toPath()))
				.contains(new File(Host.storage(), "Music/Other").getAbsolutePath()));

		longPress(folders(activity), list, "Other", DELETE);
		ok();
		// The folder is deleted only after the dialog is confirmed and the list refreshes later,
		// so the test waits until one row is left before checking the disk.
		waitFor(() -> rows(list).size() == 1);
		assertFalse(new File(Host.storage(), "Music/Other").exists());
		assertEquals(Arrays.asList("Sample"), rows(list));

		new File(sample, "Live").mkdirs();
		tap(list, "Sample");
		// Deleting a song inside Sample removes its row and leaves "../" and the other two songs.
		longPress(folders(activity), list, "Alpha.wav", DELETE);
		ok();
		assertEquals(Arrays.asList("../", "Beta.wav", "Gamma.wav"), rows(list));
		longPress(folders(activity), list, "Beta.wav", RENAME);
		((android.widget.EditText) dialog().findViewById(R.id.foldername)).setText("Omega.wav");
		ok();
		assertEquals(Arrays.asList("../", "Gamma.wav", "Omega.wav"), rows(list));
	}

	@Test
	public void playFromAFolderQueuesItsSongsHighlightsAndGoFindsIt() throws Exception {
		prefs().edit().putString("homePath", sample.getAbsolutePath()).commit();
		// A one-byte "._Gamma.wav" file is written next to Gamma; the count stays at "3 Songs", so
		// such files are neither counted nor queued.
		Files.write(new File(sample, "._Gamma.wav").toPath(), new byte[1]);
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals("3 Songs", text(activity, R.id.fileCount));
		tap(list, "Gamma.wav");
		// Tapping Gamma plays it and queues the whole folder in name order, Alpha, Beta, Gamma,
		// not only the tapped song.
		assertEquals(new File(sample, "Gamma.wav"), PlayList.instance.playFile());
		assertEquals(Arrays.asList(new File(sample, "Alpha.wav"), new File(sample, "Beta.wav"), new File(sample, "Gamma.wav")),
				PlayList.instance.getList());
		assertEquals(MusicService.State.Playing, service.mState);

		tap(list, "../");
		// After leaving the folder, the Go button returns to the playing song's folder.
		activity.findViewById(R.id.bGo).performClick();
		assertEquals(sample.getAbsolutePath(), text(activity, R.id.path));
		// Row 3 is Gamma, since row 0 is "../" followed by Alpha, Beta and Gamma, so the playing
		// song is the checked row.
		assertTrue(((com.lantetro.player.logic.CustomListViewAdapter) list.getAdapter()).isMusicPositionChecked(3));
	}

	@Test
	public void fileActionsDeleteRenameSendRingtoneAddAndDetails() throws Exception {
		prefs().edit().putString("homePath", sample.getAbsolutePath()).commit();
		FolderPlayerActivity activity = launch();
		TabStartActivity tab = folders(activity);
		ListView list = (ListView) activity.findViewById(R.id.listView1);

		longPress(tab, list, "Alpha.wav", DETAILS);
		// The details dialog shows the tag artist, bitrate, length, parent folder name and size in
		// KB of the chosen file.
		assertTrue(dialogMessage(), dialogMessage().contains("Artist Alpha") && dialogMessage().contains("64 kbps")
				&& dialogMessage().contains("3:00 min")
				&& dialogMessage().contains("Sample") && dialogMessage().contains("1 KB"));

		longPress(tab, list, "Alpha.wav", SEND);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(new File(sample, "Alpha.wav")), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(tab, list, "Beta.wav", RINGTONE);
		ok();
		// The system RINGTONE setting holds a content Uri; querying it for rows flagged
		// IS_RINGTONE and taking the last row should give Beta's path in the DATA column.
		Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
		android.database.Cursor row = activity.getContentResolver().query(ringtone, null,
				MediaStore.Audio.Media.IS_RINGTONE + " = 1", null, null);
		assertTrue(row.moveToLast());
		assertEquals(new File(sample, "Beta.wav").getAbsolutePath(), row.getString(row.getColumnIndex(MediaStore.Audio.Media.DATA)));
		row.close();

		ListView songs = (ListView) activity.findViewById(R.id.lvSongs);
		// The songs tab fills later, so the test waits for its four entries, the three in Sample
		// plus Delta, before tapping Delta to start a queue from there.
		waitFor(() -> songs.getAdapter().getCount() == 4);
		tap(songs, "Delta");
		// Add to list appends Beta after the four songs queued from the songs tab, so the queue
		// grows to 5 with Beta at index 4.
		longPress(tab, list, "Beta.wav", ADD_TO_LIST);
		assertEquals(5, PlayList.instance.getList().size());
		assertEquals(new File(sample, "Beta.wav"), PlayList.instance.getList().get(4));

		longPress(tab, list, "Gamma.wav", RENAME);
		((android.widget.EditText) dialog().findViewById(R.id.foldername)).setText("Omega.wav");
		ok();
		assertTrue(new File(sample, "Omega.wav").exists());
		// Renaming Gamma to Omega both renames the file and re-sorts the rows.
		assertEquals(Arrays.asList("../", "Alpha.wav", "Beta.wav", "Omega.wav"), rows(list));

		longPress(tab, list, "Beta.wav", DELETE);
		ok();
		assertFalse(new File(sample, "Beta.wav").exists());
		assertEquals(Arrays.asList("../", "Alpha.wav", "Omega.wav"), rows(list));
	}

	@Test
	public void folderDetailsGiveSizeAndSongCount() {
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		tap(list, "Music");
		// Here the DETAILS action is used on a folder row rather than a file row.
		longPress(folders(activity), list, "Sample", DETAILS);
		try {
			// The folder size and song count fill in after the dialog opens, so the test waits for
			// a dialog whose message contains "Songs:".
			waitFor(() -> dialog() != null && shadowOf(dialog()).getMessage() != null
					&& dialogMessage().contains("Songs:"));
		} catch (InterruptedException e) {
			// waitFor can throw InterruptedException and this test declares no exceptions, so the
			// wait is wrapped and the exception is turned into a test failure.
			throw new AssertionError(e);
		}
		// The sample folder's three short wav files add up to "0.01 MB", and the folder holds
		// three songs.
		assertTrue(dialogMessage(), dialogMessage().contains("0.01 MB") && dialogMessage().contains("Songs: 3"));
	}

	@Test
	public void bookmarksJumpListsTheRootOpensAndDeletesOne() throws Exception {
		FolderPlayerActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		tap(list, "Music");
		longPress(folders(activity), list, "Sample", BOOKMARK);

		// The Jump button starts BookmarksActivity for a result, and the test then builds that
		// activity from the intent that was sent.
		activity.findViewById(R.id.bJump).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult jump = shadowOf(activity).getNextStartedActivityForResult();
		BookmarksActivity bookmarks = org.robolectric.Robolectric.buildActivity(BookmarksActivity.class, jump.intent).setup().get();
		ListView marks = bookmarks.getListView();
		// The list starts with the Sdcard entry, followed by the one bookmark made above.
		assertEquals(Arrays.asList("Sdcard", "Sample"), rows(marks));

		// Choosing a bookmark returns its path in the "dirpath" extra, which is handed back to the
		// main activity as an OK result.
		shadowOf(marks).performItemClick(1);
		Intent chosen = shadowOf(bookmarks).getResultIntent();
		assertEquals(sample.getAbsolutePath(), chosen.getStringExtra("dirpath"));
		shadowOf(activity).receiveResult(jump.intent, android.app.Activity.RESULT_OK, chosen);
		idle();
		assertEquals(sample.getAbsolutePath(), text(activity, R.id.path));

		File rockLive = new File(Host.storage(), "Tunes/Rock/Live"), jazzLive = new File(Host.storage(), "Tunes/Jazz/Live");
		rockLive.mkdirs();
		jazzLive.mkdirs();
		// From Sample, two "../" taps reach the root, then Tunes and Rock lead to the folder that
		// holds the first Live.
		for (String folder : new String[] { "../", "../", "Tunes", "Rock" }) {
			tap(list, folder);
		}
		longPress(folders(activity), list, "Live", BOOKMARK);
		tap(list, "../");
		tap(list, "Jazz");
		longPress(folders(activity), list, "Live", BOOKMARK);
		BookmarksActivity again = org.robolectric.Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ListView rows = again.getListView();
		// Two bookmarks can share the name Live, since each row stands for a different path.
		assertEquals(Arrays.asList("Sdcard", "Sample", "Live", "Live"), rows(rows));
		again.onContextItemSelected(menuItem(again, rows, "Sample", android.view.Menu.FIRST + 1));
		// Of the two Live rows, the first one (Rock/Live) is removed by this delete, and the saved
		// file keeps the Jazz one.
		again.onContextItemSelected(menuItem(again, rows, "Live", android.view.Menu.FIRST + 1));
		assertEquals(Arrays.asList("Sdcard", "Live"), rows(rows));
		// bookmarkData.txt stores each bookmark as a name line followed by a path line; Sdcard is
		// saved against the storage root.
		assertEquals(Arrays.asList("Sdcard", Host.storage().getAbsolutePath(), "Live", jazzLive.getAbsolutePath()),
				Files.readAllLines(new File(dataDir(), "bookmarkData.txt").toPath()));
		// A new BookmarksActivity reads the same file and shows the same two rows, so the deletes
		// were saved.
		assertEquals(Arrays.asList("Sdcard", "Live"),
				rows(org.robolectric.Robolectric.buildActivity(BookmarksActivity.class).setup().get().getListView()));
	}

	@Test
	public void aMissingBookmarkedFolderFallsBackToTheRoot() {
		FolderPlayerActivity activity = launch();
		activity.findViewById(R.id.bJump).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult jump = shadowOf(activity).getNextStartedActivityForResult();
		// The returned path names a folder that does not exist.
		shadowOf(activity).receiveResult(jump.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("dirpath", new File(Host.storage(), "Gone").getAbsolutePath()));
		idle();
		assertEquals(Host.storage().getAbsolutePath(), text(activity, R.id.path));
		// Instead of opening the missing folder, the tab stays at the storage root and shows the
		// directoryexists toast.
		assertEquals(app().getString(R.string.directoryexists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openWithPlaysTheFileInItsFolder() {
		File gamma = new File(sample, "Gamma.wav");
		// An ACTION_VIEW intent with an audio file Uri plays that file, queues its folder's three
		// songs and opens the tab at that folder.
		FolderPlayerActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gamma), "audio/*")
				.setClass(app(), FolderPlayerActivity.class));
		assertEquals(sample.getAbsolutePath(), text(activity, R.id.path));
		assertEquals(gamma, PlayList.instance.playFile());
		assertEquals(3, PlayList.instance.getList().size());
		assertEquals(MusicService.State.Playing, service.mState);
	}
}
