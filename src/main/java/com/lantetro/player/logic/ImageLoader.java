package com.lantetro.player.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.lantetro.player.R;
import com.lantetro.player.service.PlayList;

import java.io.File;

/**
 * Gives the cover art of the song that is playing: the picture embedded in the file, else the
 * default art.
 */
public class ImageLoader {

	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** Never null, so callers can read its size. */
	public Bitmap getCoverArt() {
		// Nothing chosen yet or a file since removed falls through to the default art.
		File file = PlayList.instance.playFile();
		if (file != null && file.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Unreadable or unsupported files throw here; the catch below then falls back to
				// the default art.
				retriever.setDataSource(file.getAbsolutePath());
				byte[] art = retriever.getEmbeddedPicture();
				if (art != null) {
					// decodeByteArray gives null for data it cannot decode, which also ends at the
					// default art.
					Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
					if (bitmap != null) {
						return bitmap;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Released in finally, so the retriever is freed on the early return as well.
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.music);
	}
}
