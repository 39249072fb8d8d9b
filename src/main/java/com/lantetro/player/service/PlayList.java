package com.lantetro.player.service;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue shared by the service, the tabs and the widgets: the current song and its list, for
 * local files, Dropbox and Drive. The flags tell which source plays; currentCacheFile tells that
 * the cloud song is played from its cached copy in current.
 */
public class PlayList {

	/**
	 * One shared instance; every field is public and set directly by its users.
	 */
	public static PlayList instance = new PlayList();

	public MusicService service;

	/**
	 * The local song, or for a cloud song the path of its cache file.
	 */
	public File current;
	public List<File> songy = new ArrayList<File>();

	/**
	 * Tell which source is playing: dropbox, drive or lan.
	 */
	public boolean dropbox;
	public boolean drive;
	public boolean lan;
	/**
	 * Set by DownloaderService once a Drive song's copy is complete and still chosen.
	 */
	public boolean currentCacheFile;

	public DropboxAPI.Entry currentDropbox;
	public ArrayList<DropboxAPI.Entry> songyDropbox;
	/**
	 * The link a Dropbox song plays from while it is copied.
	 */
	public DropboxAPI.DropboxLink dropboxMediaLink;

	public com.google.api.services.drive.model.File currentDrive;
	public ArrayList<com.google.api.services.drive.model.File> songyDrive;

	public String lanUrl;

	public File playFile() {
		return current;
	}

	public List<File> getList() {
		return songy;
	}

	public boolean getDropbox() {
		return dropbox;
	}

	public boolean getDrive() {
		return drive;
	}

	public boolean getLan() {
		return lan;
	}

	public boolean getCurrentCacheFile() {
		return currentCacheFile;
	}

	public DropboxAPI.Entry getDropboxPlayFile() {
		return currentDropbox;
	}

	public ArrayList<DropboxAPI.Entry> getDropboxList() {
		return songyDropbox;
	}

	public DropboxAPI.DropboxLink getLink() {
		return dropboxMediaLink;
	}

	public com.google.api.services.drive.model.File getDrivePlayFile() {
		return currentDrive;
	}

	public ArrayList<com.google.api.services.drive.model.File> getDriveList() {
		return songyDrive;
	}

	public String getDriveUrl() {
		// Null when no Drive song is chosen.
		return currentDrive == null ? null : currentDrive.getDownloadUrl();
	}

	public String getLanUrl() {
		return lanUrl;
	}
}
