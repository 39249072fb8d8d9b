/*
 * Helpers for Google Drive: counting audio files in a listing, storing the chosen account name,
 * deleting, renaming and downloading files, and building the Drive client. The delete and rename
 * methods return 0 on success and -1 when the request throws an IOException. A download takes two
 * calls: download opens the file's content stream, or returns null when there is no download URL
 * or the request fails, and downloadFile then copies that stream to an output stream.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DriveUtil {
	private static final int BUFFER = 2048;
	FileType type;
	Context context;

	public DriveUtil(Context contex) {
		context = contex;
		type = new FileType();
	}

	/**
	 * Counts the entries whose title FileType classifies as "mp3", which covers every audio
	 * extension it lists, not only .mp3; a null title throws.
	 */
	public int fileCountDrive(List<File> pathDriveList) {
		int count = 0;
		for (int i = 0; i < pathDriveList.size(); i++) {
			File file = pathDriveList.get(i);
			if (type.getType(file.getTitle()).equals("mp3")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The name goes in preferences file "drive" under key "drive", which is where
	 * GetDriveService.getDriveSer reads it; commit writes synchronously.
	 */
	public void saveGoogleAccount(Context context, String name) {
		SharedPreferences settings = context.getSharedPreferences("drive",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("drive", name);
		editor.commit();
	}

	public static int deleteFileDrive(Drive service, String fileId) {
		try {
			service.files().delete(fileId).execute();
			return 0;
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
			return -1;
		}
	}

	public static InputStream download(Drive service, File file) {
		InputStream in = null;
		// The URL must be present and non-empty; otherwise no request is made and null is
		// returned.
		if (file.getDownloadUrl() != null
				&& file.getDownloadUrl().length() > 0) {
			try {
				HttpResponse resp = service
						.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl()))
						.execute();
				in = resp.getContent();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return in;
	}

	/**
	 * Copies the stream in 2048-byte chunks until read returns -1, then returns 0; a read or write
	 * that throws returns -1. Neither stream is closed here, so the caller must close both.
	 */
	public static int downloadFile(InputStream is, OutputStream os)
			throws IOException {
		int ret = 0;
		int len = 0;
		int totalSize = 0;
		byte[] buf = new byte[BUFFER];

		try {
			while (true) {
				len = is.read(buf);
				if (-1 == len) {
					return ret;
				}
				os.write(buf, 0, len);
				totalSize += len;
			}
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", e.getMessage());
			ret = -1;
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			ret = -1;
		}
		return ret;
	}

	public static int renameFileDrive(Drive service, String fileId,
			String newTitle) {
		try {

			File file = new File();
			file.setTitle(newTitle);

			Drive.Files.Patch patchRequest = service.files().patch(fileId, file);
			// Restricting the response fields to the title keeps the patch reply small; only the
			// title is changed, since the patch body sets nothing else.
			patchRequest.setFields("title");
			patchRequest.execute();
			return 0;
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
			return -1;
		}
	}

	/**
	 * The setting "driveRootUrl" points the client at another Drive server; unset, the library's
	 * own stays.
	 */
	public static Drive getDriveService(GoogleAccountCredential credential) {
		Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential);
		// The preferences are reached through the credential's context, so no separate Context
		// argument is needed.
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(credential.getContext())
				.getString("driveRootUrl", null);
		if (rootUrl != null) {
			builder.setRootUrl(rootUrl);
		}
		return builder.build();
	}
}
