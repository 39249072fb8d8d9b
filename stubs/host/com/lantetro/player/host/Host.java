/*
 * The host's part of a run under Robolectric, which stands in for the device: sample songs on the
 * external storage with the tags a device's retriever would read, a duration for every song the
 * media player opens, the media-store stand-in, and the real MusicService, whose binder bindService
 * hands to the app as the device would.
 */
package com.lantetro.player.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.lantetro.player.FolderPlayerActivity;
import com.lantetro.player.TabPlayerActivity;
import com.lantetro.player.service.DownloaderService;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

	/** Every song the media player opens lasts this long. */
	public static final int SONG_MS = 180000;

	public static MediaStoreStandIn mediaStore;
	public static ServiceController<MusicService> service;

	private Host() {
	}

	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Music/Sample holds Alpha (1 KB), Beta (3 KB) and Gamma (2 KB); Music/Other holds Delta. */
	public static File sampleFolder() {
		return new File(storage(), "Music/Sample");
	}

	/** Makes the sample songs, the media store and the service; the app can then be started. */
	public static MusicService start(Application app) throws IOException {
		// One storage folder for every run: the app keeps its path in static fields, as a device's
		// never changes.
		File storage = new File("target/sdcard").getAbsoluteFile();
		delete(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

		writeSong(sampleFolder(), "Alpha", 1);
		writeSong(sampleFolder(), "Beta", 3);
		writeSong(sampleFolder(), "Gamma", 2);
		writeSong(new File(storage(), "Music/Other"), "Delta", 1);

		// Every source lasts 180 s, unlike on Android, where the player reads the length from the
		// file; a 1 KB song here holds about 0.12 s of sound.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		mediaStore.scan(storage());
		startCloud(app);
		return restart(app);
	}

	public static DropboxStandIn dropbox;
	public static DriveStandIn drive;
	public static final String GOOGLE_ACCOUNT = "listener@example.com";

	/** Dropbox holds Music/Cloud (One, Two, Three) and an empty Podcasts; Drive holds Music/Drive (Four, Five). */
	private static void startCloud(Application app) throws IOException {
		File dropboxRoot = new File("target/dropbox").getAbsoluteFile();
		File driveRoot = new File("target/drive").getAbsoluteFile();
		delete(dropboxRoot);
		delete(driveRoot);
		File cloud = new File(dropboxRoot, "Music/Cloud");
		writeSong(cloud, "One", 2);
		writeSong(cloud, "Two", 1);
		writeSong(cloud, "Three", 3);
		new File(dropboxRoot, "Podcasts").mkdirs();
		writeSong(new File(driveRoot, "Music/Drive"), "Four", 1);
		writeSong(new File(driveRoot, "Music/Drive"), "Five", 2);
		if (dropbox == null) {
			dropbox = new DropboxStandIn(dropboxRoot);
			drive = new DriveStandIn(driveRoot);
		}
		System.setProperty("dropbox.server", dropbox.url());
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("driveRootUrl", drive.url()).commit();
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(
				new android.accounts.Account(GOOGLE_ACCOUNT, "com.google"));
	}

	/** A new process on the same storage: the shared queue and flags anew, and a new MusicService. */
	public static MusicService restart(Application app) {
		PlayList.instance = new PlayList();
		TabPlayerActivity.active = false;
		FolderPlayerActivity.active = false;
		service = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.get().onBind(null));
		return service.get();
	}

	/** The service's media player, as the device's sound system sees it. */
	public static android.media.MediaPlayer playerOf(MusicService musicService) {
		return org.robolectric.util.ReflectionHelpers.getField(musicService, "mPlayer");
	}

	/** Hands the intents that startService recorded to the services, as the device does. */
	public static void runStartedServices(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(MusicService.class.getName())) {
				// startId is always 1 here, while Android gives each start of a service a new
				// number.
				service.get().onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** A short silent WAV file of kilobytes KB, with the tags the retriever gives for it. */
	public static File writeSong(File folder, String title, int kilobytes) throws IOException {
		folder.mkdirs();
		File file = new File(folder, title + ".wav");
		int samples = kilobytes * 1024 - 44;
		FileOutputStream out = new FileOutputStream(file);
		out.write("RIFF".getBytes());
		writeInt(out, 36 + samples, 4);
		out.write("WAVEfmt ".getBytes());
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, 8000, 4);
		writeInt(out, 8000, 4);
		writeInt(out, 1, 2);
		writeInt(out, 8, 2);
		out.write("data".getBytes());
		writeInt(out, samples, 4);
		byte[] silence = new byte[samples];
		java.util.Arrays.fill(silence, (byte) 128);
		out.write(silence);
		out.close();

		String path = file.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + title);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, folder.getName());
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
		// The duration is 180 s whatever the file holds, while Android's retriever reads it from
		// the file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(SONG_MS));
		return file;
	}

	/** Deletes a file or a whole folder; true when it is gone. */
	static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	private static void writeInt(FileOutputStream out, int value, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}
}
