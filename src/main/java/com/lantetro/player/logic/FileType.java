package com.lantetro.player.logic;

public class FileType {

	/**
	 * Returns "mp3" for any listed audio extension, "image" for listed image ones, in any case,
	 * and "" otherwise; a null path throws.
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

		} else if (filePath.toLowerCase().endsWith(".png") || filePath.toLowerCase().endsWith(".gif")
				|| filePath.toLowerCase().endsWith(".pamp") || filePath.toLowerCase().endsWith(".jpg")
				|| filePath.toLowerCase().endsWith(".jpeg") || filePath.toLowerCase().endsWith(".bmp")) {
			type = "image";
		}
		return type;
	}
}
