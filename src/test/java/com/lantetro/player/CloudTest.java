/*
 * Robolectric tests drive the cloud tab of FolderPlayerActivity against Dropbox and Drive accounts
 * served by the Host harness, whose files live under target/dropbox and target/drive. setUp starts
 * the music service through Host and then builds the activity, so every test begins on the cloud
 * tab with no accounts. The helpers add accounts through the add-cloud dialog, move through
 * folders by tapping rows or pressing Back, and check the path label and the row names. The
 * playback tests also read PlayList state and the cloudcache folder, and they run the started
 * services so that cloud songs get copied there.
 */
package com.lantetro.player;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lantetro.player.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * Action codes handed to longPress to choose an entry in a row's long-press menu.
	 */
	private static final int DELETE = 2, DOWNLOAD = 3, RENAME = 4, BOOKMARK = 5;

	private MusicService service;
	private ActivityController<FolderPlayerActivity> controller;
	private FolderPlayerActivity activity;
	private TabCloudActivity cloud;
	private ListView list;
	/**
	 * Dropbox content root: byte checks read the original songs here, and tests delete from it to
	 * make a song vanish.
	 */
	private final File dropbox = new File("target/dropbox").getAbsoluteFile();
	/**
	 * Folder on Host storage that cloud songs are copied into; it is set only after Host.start so
	 * that it sits under that run's storage.
	 */
	private File cache;

	@Before
	public void setUp() throws Exception {
		// The service is started before the activity is built, which lets tests read
		// service.mState directly.
		service = Host.start(app());
		cache = new File(Host.storage(), "Android/data/com.lantetro.player/data/cloudcache");
		start();
	}

	/**
	 * Tests call this again to get a fresh launch, so controller, activity, cloud and list are all
	 * reassigned and the helpers always reach the newest instance.
	 */
	private void start() {
		controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		idle();
		activity = controller.get();
		cloud = (TabCloudActivity) activity.tab(FolderPlayerActivity.TAB_CLOUD);
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(FolderPlayerActivity.TAB_CLOUD, false);
		idle();
		// The list is looked up only after the idle, once the cloud tab's views exist.
		list = (ListView) activity.findViewById(R.id.lvSongsCloud);
	}

	/**
	 * An empty string means the account list at the top, which is what back("") waits for.
	 */
	private String path() {
		return ((android.widget.TextView) cloud.getView().findViewById(R.id.pathSongs)).getText().toString();
	}

	/**
	 * The assert runs after the wait so that a wait that gave up still fails with the expected and
	 * actual paths.
	 */
	private void open(String row, String expectedPath) throws InterruptedException {
		tap(list, row);
		waitFor(() -> path().equals(expectedPath));
		assertEquals(expectedPath, path());
	}

	private void back(String expectedPath) throws InterruptedException {
		activity.onBackPressed();
		waitFor(() -> path().equals(expectedPath));
		assertEquals(expectedPath, path());
	}

	/**
	 * Item 0 of the add dialog is Dropbox; the pause and resume cycle runs before the tests check
	 * for the Dropbox row.
	 */
	private void addDropbox() {
		cloud.getView().findViewById(R.id.bAddCloud).performClick();
		shadowOf(dialog()).clickOnItem(0);
		controller.pause().resume();
		idle();
	}

	/**
	 * Item 1 is Drive, which starts an account chooser for a result; answering it with
	 * Host.GOOGLE_ACCOUNT adds the account, and the tab then opens the Drive root.
	 */
	private void addDrive() throws InterruptedException {
		cloud.getView().findViewById(R.id.bAddCloud).performClick();
		shadowOf(dialog()).clickOnItem(1);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Host.GOOGLE_ACCOUNT));
		waitFor(() -> path().equals("Drive"));
	}

	/**
	 * The condition never holds, so the wait only gives the services' background copies time to
	 * finish.
	 */
	private void runServices() throws InterruptedException {
		idle();
		Host.runStartedServices(app());
		waitFor(() -> false);
	}

	@Test
	public void accountsAreAddedListedAndDeletedAndTheHelpShowsOnce() throws Exception {
		// The help message is shown on the very first launch, before any account exists.
		assertEquals(app().getString(R.string.cloudMessage), dialogMessage());
		addDropbox();
		assertEquals(Arrays.asList("Dropbox"), rows(list));
		addDrive();
		// Right after adding Drive, the tab already shows the Drive root, so the only row is its
		// Music folder.
		assertEquals(Arrays.asList("Music"), rows(list));
		back("");
		assertEquals(Arrays.asList("Dropbox", "Drive"), rows(list));

		// Deleting needs the confirming ok; each delete removes only the row that was
		// long-pressed.
		longPress(cloud, list, "Drive", DELETE);
		ok();
		assertEquals(Arrays.asList("Dropbox"), rows(list));
		longPress(cloud, list, "Dropbox", DELETE);
		ok();
		assertEquals(Arrays.asList(), rows(list));

		// Reset clears the dialogs recorded so far, so the null check sees only what the new
		// launch shows.
		ShadowAlertDialog.reset();
		start();
		assertNull(dialog());
	}

	@Test
	public void browseDropboxAndDriveFoldersAndBack() throws Exception {
		addDropbox();
		open("Dropbox", "Dropbox");
		assertEquals(Arrays.asList("Music", "Podcasts"), rows(list));
		open("Music", "Dropbox/Music");
		open("Cloud", "Dropbox/Music/Cloud");
		// Rows come out sorted by name, and the count label agrees with them.
		assertEquals(Arrays.asList("One.wav", "Three.wav", "Two.wav"), rows(list));
		assertEquals("3 files", ((android.widget.TextView) cloud.getView().findViewById(R.id.fileCountSongs)).getText().toString());
		back("Dropbox/Music");
		back("Dropbox");
		open("Podcasts", "Dropbox/Podcasts");
		// An empty folder lists no rows but can still be entered and left.
		assertEquals(Arrays.asList(), rows(list));
		back("Dropbox");
		open("Music", "Dropbox/Music");
		// Once the add-cloud dialog is dismissed, the next tap expects a Dropbox account row, so
		// the list is back at the accounts.
		cloud.getView().findViewById(R.id.bAddCloud).performClick();
		dialog().dismiss();
		open("Dropbox", "Dropbox");
		back("");

		addDrive();
		open("Music", "Drive/Music");
		open("Drive", "Drive/Music/Drive");
		assertEquals(Arrays.asList("Five.wav", "Four.wav"), rows(list));
		back("Drive/Music");
		back("Drive");
	}

	@Test
	public void aCloudSongPlaysFromItsLinkIsCachedAndTheQueueStaysInItsFolder() throws Exception {
		addDropbox();
		open("Dropbox", "Dropbox");
		open("Music", "Dropbox/Music");
		open("Cloud", "Dropbox/Music/Cloud");
		// A Dropbox song starts at once: it plays from a stream link while no cached copy exists
		// yet.
		tap(list, "One.wav");
		waitFor(() -> service.mState == MusicService.State.Playing);
		assertTrue(PlayList.instance.getDropbox());
		assertFalse(PlayList.instance.getCurrentCacheFile());
		assertTrue(PlayList.instance.getLink().url.startsWith(Host.dropbox.url() + "/stream/"));
		// After the services run, the cached copy matches the source byte for byte.
		runServices();
		assertArrayEquals(Files.readAllBytes(new File(dropbox, "Music/Cloud/One.wav").toPath()),
				Files.readAllBytes(new File(cache, "One.wav").toPath()));

		// With names sorted as One, Three, Two, next moves from One.wav to Three.wav.
		activity.findViewById(R.id.bnextSong).performClick();
		waitFor(() -> PlayList.instance.getDropboxPlayFile().fileName().equals("Three.wav"));
		runServices();
		assertTrue(new File(cache, "Three.wav").exists());
		// Previous then returns to One.wav, which now plays from its cache file rather than from a
		// link.
		activity.findViewById(R.id.bShuffle).performClick();
		activity.findViewById(R.id.bPreviousSong).performClick();
		waitFor(() -> PlayList.instance.getDropboxPlayFile().fileName().equals("One.wav"));
		assertTrue(PlayList.instance.getCurrentCacheFile());
		assertEquals(new File(cache, "One.wav"), PlayList.instance.playFile());
		assertEquals(MusicService.State.Playing, service.mState);

		back("Dropbox/Music");
		back("Dropbox");
		back("");
		// Now playing jumps from the top back to the playing song's folder and checks row 0, which
		// is One.wav.
		cloud.getView().findViewById(R.id.bNowPlaying).performClick();
		waitFor(() -> path().equals("Dropbox/Music/Cloud"));
		assertEquals("Dropbox/Music/Cloud", path());
		assertTrue(((com.lantetro.player.logic.CustomListViewCloudAdapter) list.getAdapter()).isMusicPositionChecked(0));
		back("Dropbox/Music");

		back("Dropbox");
		back("");
		// Now playing still finds the Dropbox folder even though adding Drive moved the tab into
		// Drive.
		addDrive();
		cloud.getView().findViewById(R.id.bNowPlaying).performClick();
		waitFor(() -> path().equals("Dropbox/Music/Cloud"));
		assertEquals("Dropbox/Music/Cloud", path());
		assertTrue(((com.lantetro.player.logic.CustomListViewCloudAdapter) list.getAdapter()).isMusicPositionChecked(0));
		// A song gone from Dropbox gets no link and is not played.
		activity.findViewById(R.id.bShuffle).performClick();
		// Both the cached copy and the source are removed, so neither a cache file nor a link can
		// serve Three.wav.
		new File(cache, "Three.wav").delete();
		new File(dropbox, "Music/Cloud/Three.wav").delete();
		activity.findViewById(R.id.bnextSong).performClick();
		waitFor(() -> app().getString(R.string.errorfile).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app().getString(R.string.errorfile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDriveSongPlaysOnceCopied() throws Exception {
		addDrive();
		open("Music", "Drive/Music");
		open("Drive", "Drive/Music/Drive");
		// A Drive song is not streamed: the service stays stopped until the copy into the cache is
		// done.
		tap(list, "Four.wav");
		waitFor(() -> PlayList.instance.getDrive());
		assertEquals(MusicService.State.Stopped, service.mState);
		runServices();
		waitFor(() -> service.mState == MusicService.State.Playing);
		assertEquals(new File(cache, "Four.wav"), PlayList.instance.playFile());
		assertTrue(PlayList.instance.getCurrentCacheFile());
		assertArrayEquals(Files.readAllBytes(new File("target/drive/Music/Drive/Four.wav").toPath()),
				Files.readAllBytes(new File(cache, "Four.wav").toPath()));

		// The song is gone from Drive: Now playing finds no parent and keeps the folder shown.
		new File("target/drive/Music/Drive/Four.wav").delete();
		cloud.getView().findViewById(R.id.bNowPlaying).performClick();
		// This only gives Now playing time to act; the check that follows expects the folder to be
		// unchanged.
		waitFor(() -> false);
		assertEquals("Drive/Music/Drive", path());
	}

	@Test
	public void theScreenLockIsLetGoWhenTheAppIsLeft() {
		// The setting has to be stored before start so that the new tabs take their wake locks.
		prefs().edit().putBoolean("screenCheck", true).commit();
		start();
		TabStartActivity folders = (TabStartActivity) activity.tab(FolderPlayerActivity.TAB_START);
		TabSongsActivity songs = (TabSongsActivity) activity.tab(FolderPlayerActivity.TAB_SONGS);
		// The wake locks of all three tabs follow the activity: held while resumed, let go on
		// pause, and taken again on resume.
		assertTrue(cloud.mWakeLock.isHeld() && folders.mWakeLock.isHeld() && songs.mWakeLock.isHeld());
		controller.pause();
		assertFalse(cloud.mWakeLock.isHeld() || folders.mWakeLock.isHeld() || songs.mWakeLock.isHeld());
		controller.resume();
		assertTrue(cloud.mWakeLock.isHeld() && folders.mWakeLock.isHeld() && songs.mWakeLock.isHeld());
		controller.pause().stop().destroy();
	}

	@Test
	public void theLastCloudFolderReopensAtStart() throws Exception {
		addDropbox();
		open("Dropbox", "Dropbox");
		open("Music", "Dropbox/Music");
		// Destroying the activity and restarting Host before start makes the next launch a cold
		// one that has to read back the last folder.
		controller.pause().stop().destroy();
		Host.restart(app());
		start();
		waitFor(() -> path().equals("Dropbox/Music"));
		assertEquals(Arrays.asList("Cloud"), rows(list));

		addDrive();
		open("Music", "Drive/Music");
		controller.pause().stop().destroy();
		Host.restart(app());
		start();
		// For Drive, the reopened folder lists Music's contents, yet tapping Drive gives the path
		// Drive/Drive, and Back shows those same rows under the label Drive.
		waitFor(() -> rows(list).equals(Arrays.asList("Drive")));
		open("Drive", "Drive/Drive");
		back("Drive");
		assertEquals(Arrays.asList("Drive"), rows(list));
	}

	@Test
	public void fileActionsDownloadRenameDeleteAndBookmark() throws Exception {
		// A second folder named Music makes the two bookmarks share the label Dropbox Music.
		new File(dropbox, "Podcasts/Music").mkdirs();
		addDropbox();
		open("Dropbox", "Dropbox");
		longPress(cloud, list, "Music", BOOKMARK);
		open("Podcasts", "Dropbox/Podcasts");
		longPress(cloud, list, "Music", BOOKMARK);
		back("Dropbox");
		open("Music", "Dropbox/Music");
		open("Cloud", "Dropbox/Music/Cloud");

		longPress(cloud, list, "Two.wav", DOWNLOAD);
		// The target folder is picked by finding Music among the dialog's items, not by a fixed
		// position.
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Music"));
		idle();
		ok();
		File copy = new File(Host.storage(), "Music/Two.wav");
		// Each sample song is 1024 bytes, so this length means the download has finished.
		waitFor(() -> copy.length() == 1024);
		assertArrayEquals(Files.readAllBytes(new File(dropbox, "Music/Cloud/Two.wav").toPath()), Files.readAllBytes(copy.toPath()));

		longPress(cloud, list, "Two.wav", RENAME);
		((EditText) dialog().findViewById(R.id.foldername)).setText("Zwei.wav");
		ok();
		waitFor(() -> rows(list).contains("Zwei.wav"));
		assertTrue(new File(dropbox, "Music/Cloud/Zwei.wav").exists());

		longPress(cloud, list, "One.wav", DELETE);
		ok();
		waitFor(() -> rows(list).size() == 2);
		assertFalse(new File(dropbox, "Music/Cloud/One.wav").exists());
		assertEquals(Arrays.asList("Three.wav", "Zwei.wav"), rows(list));

		back("Dropbox/Music");
		back("Dropbox");
		back("");
		// Both bookmarks show up under the accounts at the top, next to the Dropbox account.
		assertEquals(Arrays.asList("Dropbox", "Dropbox Music", "Dropbox Music"), rows(list));
		longPress(cloud, list, "Dropbox Music", DELETE);
		ok();
		// Rows are checked again after a fresh start, so the bookmark's removal has to survive a
		// relaunch; the bookmark that remains opens Podcasts/Music.
		start();
		assertEquals(Arrays.asList("Dropbox", "Dropbox Music"), rows(list));
		open("Dropbox Music", "Dropbox/Podcasts/Music");
		assertEquals(Arrays.asList(), rows(list));

		File drive = new File("target/drive/Music/Drive");
		addDrive();
		open("Music", "Drive/Music");
		open("Drive", "Drive/Music/Drive");
		// A folder at the download target's path makes the Drive download fail with the toast
		// checked below.
		new File(Host.storage(), "Music/Four.wav").mkdirs();
		longPress(cloud, list, "Four.wav", DOWNLOAD);
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Music"));
		idle();
		ok();
		waitFor(() -> "Download operation failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Download operation failed", ShadowToast.getTextOfLatestToast());
		longPress(cloud, list, "Four.wav", RENAME);
		((EditText) dialog().findViewById(R.id.foldername)).setText("Vier.wav");
		ok();
		waitFor(() -> rows(list).contains("Vier.wav"));
		assertTrue(new File(drive, "Vier.wav").exists());
		// Each song is deleted on its own and checked both in the list and on disk before the next
		// one, which leaves the folder empty.
		for (String song : new String[] { "Five.wav", "Vier.wav" }) {
			longPress(cloud, list, song, DELETE);
			ok();
			waitFor(() -> !rows(list).contains(song));
			assertFalse(new File(drive, song).exists());
		}
		assertEquals(Arrays.asList(), rows(list));
	}
}
