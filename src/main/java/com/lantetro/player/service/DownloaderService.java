package com.lantetro.player.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.lantetro.player.logic.DriveUtil;
import com.lantetro.player.logic.DropboxUtil;
import com.lantetro.player.logic.GetDriveService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the cloud song that is playing into its cache file, playList.current, off the main
 * thread. The copy is written beside it and renamed when complete, so a cut copy is never taken
 * for a cached song. A Drive song starts playing once it is copied; a Dropbox song already plays
 * from its link.
 */
public class DownloaderService extends IntentService {

	public static final String ACTION_DOWNLOAD_DROPBOX = "com.lantetro.player.action.download_dropbox";
	public static final String ACTION_DOWNLOAD_DRIVE = "com.lantetro.player.action.download_drive";

	/**
	 * onHandleIntent runs on a worker thread; the service and its listeners are touched only
	 * through this main-thread handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DownloaderService() {
		super("DownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final PlayList playList = PlayList.instance;
		// Read once, so the end check can tell whether another song was chosen meanwhile.
		final File target = playList.current;
		if (intent == null || target == null) {
			return;
		}
		final String action = intent.getAction();
		// Kept to compare by identity with the playlist's entry when the copy ends.
		final com.google.api.services.drive.model.File driveFile = playList.currentDrive;
		// Written beside the cache file and renamed only when complete.
		File part = new File(target.getAbsolutePath() + ".part");

		runOnMain(new Runnable() {
			public void run() {
				if (playList.service != null && playList.service.listenerProgress != null) {
					playList.service.onProgress();
				}
			}
		});

		// Stays -1 for an unknown action, a missing entry or no Drive service.
		int result = -1;
		if (ACTION_DOWNLOAD_DROPBOX.equals(action) && playList.currentDropbox != null) {
			DropboxUtil dropbox = new DropboxUtil(this);
			AndroidAuthSession session = dropbox.buildSession();
			result = dropbox.download(new DropboxAPI<AndroidAuthSession>(session),
					playList.currentDropbox.path, part.getAbsolutePath());
		} else if (ACTION_DOWNLOAD_DRIVE.equals(action) && driveFile != null) {
			Drive service = GetDriveService.getDriveSer(this);
			InputStream in = service == null ? null : DriveUtil.download(service, driveFile);
			if (in != null) {
				try {
					FileOutputStream out = new FileOutputStream(part);
					result = DriveUtil.downloadFile(in, out);
					out.close();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = -1;
				}
			}
		}

		// A failed rename counts as a failed copy.
		final boolean copied = result == 0 && part.renameTo(target);
		if (!copied) {
			// A cut or unrenamed copy is removed so the next try starts from nothing.
			part.delete();
		}

		runOnMain(new Runnable() {
			public void run() {
				if (playList.service != null && playList.service.listenerProgress != null) {
					playList.service.offProgress();
				}
				// Drive waits for the copy; it plays only when the same song is still chosen.
				if (copied && ACTION_DOWNLOAD_DRIVE.equals(action) && playList.drive
						&& playList.currentDrive == driveFile && target.equals(playList.current)) {
					playList.currentCacheFile = true;
					if (playList.service != null) {
						playList.service.processPlayNowRequest();
					}
				}
			}
		});
	}

	private void runOnMain(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
