/*
 * Stand-in for the device's media store (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), which the
 * Robolectric host does not have: a content provider that indexes the audio files under the
 * folders it is given, with the tags the retriever reads from them, into SQLite, answers the app's
 * queries (projection, selection with arguments, sort order) and takes the ringtone insert.
 */
package com.lantetro.player.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.lantetro.player.logic.FileType;

import java.io.File;

/**
 * Keeps an SQLite table of audio rows that scan fills and that the ContentProvider calls read and
 * change, each acting on that one table whatever the Uri.
 */
public class MediaStoreStandIn extends ContentProvider {

	private static final String TABLE = "audio";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media-stand-in.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Media.DATA + " TEXT UNIQUE, " + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, "
						+ Media.ALBUM + " TEXT, " + Media.ALBUM_ID + " INTEGER DEFAULT 0, " + Media.YEAR + " TEXT, "
						+ Media.SIZE + " INTEGER, " + Media.DATE_ADDED + " INTEGER, " + Media.DURATION + " INTEGER, "
						+ Media.MIME_TYPE + " TEXT, " + Media.IS_MUSIC + " INTEGER DEFAULT 1, "
						+ Media.IS_RINGTONE + " INTEGER DEFAULT 0, " + Media.IS_NOTIFICATION + " INTEGER DEFAULT 0, "
						+ Media.IS_ALARM + " INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Indexes every audio file under folder, as the device's scanner would; returns the count. */
	public int scan(File folder) {
		int count = 0;
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				count += scan(file);
			} else if (new FileType().getType(file.getName()).equals("mp3")) {
				String name = file.getName();
				MediaMetadataRetriever tags = new MediaMetadataRetriever();
				tags.setDataSource(file.getAbsolutePath());
				String title = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String duration = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				ContentValues values = new ContentValues();
				values.put(Media.DATA, file.getAbsolutePath());
				values.put(Media.TITLE, title != null ? title : name.substring(0, name.lastIndexOf('.')));
				values.put(Media.ARTIST, tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
				values.put(Media.ALBUM, tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
				values.put(Media.YEAR, tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
				values.put(Media.DURATION, duration == null ? null : Long.valueOf(duration));
				try {
					tags.release();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
				values.put(Media.SIZE, file.length());
				values.put(Media.DATE_ADDED, file.lastModified() / 1000);
				values.put(Media.MIME_TYPE, "audio/*");
				helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				count++;
			}
		}
		return count;
	}

	/** Like a device's store, it forgets the songs whose files have been deleted or moved. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor all = helper.getReadableDatabase().query(TABLE, new String[] { Media.DATA }, null, null, null, null, null);
		while (all.moveToNext()) {
			if (!new File(all.getString(0)).exists()) {
				delete(uri, Media.DATA + " = ?", new String[] { all.getString(0) });
			}
		}
		all.close();
		// The uri is ignored here, so a content URI ending in a row ID still returns every
		// matching row, unlike the device's store, which limits the result to that row.
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/audio";
	}
}
