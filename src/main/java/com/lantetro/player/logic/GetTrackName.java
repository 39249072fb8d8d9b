/*
 * Builds the short labels shown for the current track, for local files, Dropbox entries and Drive
 * files alike. Titles come from the file name or the remote title. The "n/total artist - album"
 * line joins the track's position with its artist and album. For local files those come from
 * GetMp3Info tags; for remote ones the remote name is used for both. The position is found by a
 * linear search of the play list. Every method is static and keeps no state.
 */
package com.lantetro.player.logic;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class is Designed For Returning Track Name
 *
 * 
 */

public class GetTrackName {

	/* Return Title Of Song */
	public static String getTitle(File file){
		String title = "";
		if (file != null) {
			// The last dot starts the extension: "a.b.mp3" gives "a.b", a name with no dot is kept
			// whole, and ".mp3" gives the empty string.
			int extensionPosition = file.getName().lastIndexOf('.');
			if (extensionPosition < 0) {
				extensionPosition = file.getName().length();
			}
			title = file.getName().substring(0, extensionPosition);
		}
		return title;
	}
	
	/* Get Artist and Album */
	public static String getArtistAndAlbum(Context context, List<File> songy, File playFileType){
		int size = 0, currentPlayingNumber = 0;
		String text;
		GetMp3Info getMp3Info = new GetMp3Info(context);
		// Each tag getter opens the file separately; a null file fails inside the getter's own
		// try, so the text falls back to "Unknown Artist" and "Unknown Album".
		String artist = getMp3Info.getArtist(playFileType);
		String album = getMp3Info.getAlbum(playFileType);
		if (songy != null && playFileType != null) {
			size = songy.size();
			currentPlayingNumber = findFileInTheList(songy, playFileType);
		}
		// The position is shown one-based: the third of ten songs gives "3/10 Artist - Album", and
		// a null list or file gives "1/0 ...".
		text = (currentPlayingNumber + 1) + "/" + size+ " " + artist +  " - " + album;
		return text;
	}
	
	/* Find Current Selected File In The Files List */
	public static int findFileInTheList(List<File> songy, File playFileType){
		int returnValue = 0;
		if(playFileType != null){
			for (int j = 0; j < songy.size(); j++) {
				// File.toString() returns the path as the File was built, so entries match only if
				// they were made from absolute paths; with no match the result stays 0, the first
				// position.
				if (songy.get(j).toString() .equals( playFileType.getAbsolutePath() ) ) {
					returnValue = j;
					break;
				} 
			}
		}
		return returnValue;
	}
	
	/* Return Title Of Song for Dropbox*/
	public static String getTitleDropbox(DropboxAPI.Entry file){
		return file.fileName();
	}
	
	/* Get Artist and Album for Dropbox*/
	public static String getArtistAndAlbumDropbox(Context context, ArrayList<DropboxAPI.Entry> songy, DropboxAPI.Entry playFileType){
		
		int size = 0, currentPlayingNumber = 0;
		String text;

		// Dropbox entries carry no tags here, so the file name fills both the artist and the album
		// slot.
		String artist = playFileType.fileName();
		String album = playFileType.fileName();
		if (songy != null && playFileType != null) {
			size = songy.size();
			currentPlayingNumber = findFileInTheListDropbox(songy, playFileType);
		}
		text = (currentPlayingNumber + 1) + "/" + size+ " " + artist +  " - " + album;
		return text;
	}
	
	/* Find Current Selected File In The Files List */
	public static int findFileInTheListDropbox(ArrayList<DropboxAPI.Entry> songy, DropboxAPI.Entry playFileType){
		// Unlike the local search, a miss gives -1, which the label then shows as "0/total".
		int returnValue = -1;
		if(playFileType != null){
			for (int j = 0; j < songy.size(); j++) {
				// Entries match by file name alone, so of two entries with the same name in
				// different folders, the first one wins.
				if (songy.get(j).fileName() .equals( playFileType.fileName() ) ) {
					returnValue = j;
					break;
				} 
			}
		} 
		return returnValue;
	}
	
	/* Return Title Of Song for Drive*/
	public static String getTitleDrive(com.google.api.services.drive.model.File file){
		return file.getTitle();
	}
	
	/* Get Artist and Album for Drive*/
	public static String getArtistAndAlbumDrive(Context context,
			ArrayList<com.google.api.services.drive.model.File> songy,
			com.google.api.services.drive.model.File playFileType){
		
		int size = 0, currentPlayingNumber = 0;
		String text;

		String artist = playFileType.getTitle();
		String album = playFileType.getTitle();
		if (songy != null && playFileType != null) {
			size = songy.size();
			currentPlayingNumber = findFileInTheListDrive(songy, playFileType);
		}
		text = (currentPlayingNumber + 1) + "/" + size+ " " + artist +  " - " + album;
		return text;
	}
	
	/* Find Current Selected File In The Files List */
	public static int findFileInTheListDrive(ArrayList<com.google.api.services.drive.model.File> songy,
			com.google.api.services.drive.model.File playFileType){
		int returnValue = -1;
		if(playFileType != null){
			for (int j = 0; j < songy.size(); j++) {
				// Drive files match by title, so the first entry with an equal title is taken.
				if (songy.get(j).getTitle() .equals( playFileType.getTitle() ) ) {
					returnValue = j;
					break;
				} 
			}
		} 
		return returnValue;
	}
}
