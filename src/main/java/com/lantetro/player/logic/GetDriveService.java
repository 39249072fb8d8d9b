/*
 * Builds a Drive client for the account name that DriveUtil.saveGoogleAccount stored under
 * "drive", or returns null when no name is saved. The credential requests the full DRIVE scope and
 * is kept in a static field that each successful call replaces. The client comes from
 * DriveUtil.getDriveService, so the driveRootUrl setting applies.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;

public class GetDriveService {

	private static GoogleAccountCredential credential;

	public static com.google.api.services.drive.Drive getDriveSer(Context con) {
		com.google.api.services.drive.Drive 	service	 = null;
		String name;
		SharedPreferences pre = con
				.getSharedPreferences("drive", Context.MODE_PRIVATE);

		name = pre.getString("drive", null);
		if (name != null) {
			credential = GoogleAccountCredential.usingOAuth2(con,
					Arrays.asList(DriveScopes.DRIVE));
			credential.setSelectedAccountName(name);
			service = DriveUtil.getDriveService(credential);
		}
		return service;
	}

	/**
	 * Unlike DriveUtil.getDriveService, this builder ignores the driveRootUrl setting and always
	 * uses the library's default server.
	 */
	public static com.google.api.services.drive.Drive getDriveService(
			GoogleAccountCredential credential) {
		return new com.google.api.services.drive.Drive.Builder(
				AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				credential).build();
	}
}
