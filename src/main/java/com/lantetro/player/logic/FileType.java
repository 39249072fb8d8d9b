package com.lantetro.player.logic;

public class FileType {

	/**
	 * Returns "mp3" for any listed audio extension, "image" for listed image ones, and ""
	 * otherwise; a null path throws.
	 */
	public String getType(String filePath) {
		String type = "";
		if (filePath.toLowerCase().endsWith(".mp3")
				|| filePath.toLowerCase().endsWith(".wma")
				|| filePath.toLowerCase().endsWith(".wav")
				|| filePath.toLowerCase().endsWith(".aac")
				|| filePath.toLowerCase().endsWith(".m4a")
				|| filePath.toLowerCase().endsWith(".flac")
				|| filePath.toLowerCase().endsWith(".ogg")
				|| filePath.toLowerCase().endsWith(".amr")
				|| filePath.toLowerCase().endsWith(".midi")) {

			type = "mp3";

		} else if (filePath.endsWith(".png") || filePath.endsWith(".gif")
				|| filePath.endsWith(".pamp") || filePath.endsWith(".jpg")
				|| filePath.endsWith(".jpeg") || filePath.endsWith(".bmp")) {
			type = "image";
		}
		return type;
	}
}
