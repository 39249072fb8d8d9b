/*
 * Wraps the Dropbox session and file access used by the cloud tab and DownloaderService.
 * buildSession restores the access token pair that storeKeys saved in the "dropbox" preferences,
 * so a session built after storeKeys needs no new login. fileCountDropbox counts songs among
 * listed entries, and download streams one remote file into a local path, reporting 0 or -1 rather
 * than throwing.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DropboxUtil {
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Used only to classify entry names in fileCountDropbox.
	 */
	FileType type;
	Context context;

	public DropboxUtil(Context contex) {
		context = contex;
		type = new FileType();
	}

	/**
	 * A session with the access token pair saved by storeKeys, or an unlinked one when none is
	 * saved.
	 */
	public AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
		String key = prefs.getString("key", null);
		String secret = prefs.getString("secret", null);
		// Both values must be present; with either one missing the session is built unlinked.
		if (key != null && secret != null) {
			return new AndroidAuthSession(appKeyPair, ACCESS_TYPE, new AccessTokenPair(key, secret));
		}
		return new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
	}

	public void storeKeys(String key, String secret) {
		SharedPreferences.Editor editor = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit();
		editor.putString("key", key);
		editor.putString("secret", secret);
		// commit writes synchronously, so a buildSession right after sees the new pair.
		editor.commit();
	}

	/** Counts the entries whose names FileType reports as audio. */
	public int fileCountDropbox(List<Entry> pathDropboxList) {
		int count = 0;
		for (int i = 0; i < pathDropboxList.size(); i++) {
			// getType is compared against "mp3", so only names it labels that way are counted.
			if (type.getType(pathDropboxList.get(i).fileName()).equals("mp3")) {
				count++;
			}
		}
		return count;
	}

	/** Copies the Dropbox file at path into the local file target; 0 on success, -1 on failure. */
	public int download(DropboxAPI<AndroidAuthSession> api, String path, String target) {
		try {
			FileOutputStream out = new FileOutputStream(target);
			try {
				api.getFile(path, null, out, null);
			} finally {
				// The stream is closed even when getFile throws; a failed copy can leave partial
				// data at target, which DownloaderService deletes along with its part file.
				out.close();
			}
			return 0;
		} catch (DropboxException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
