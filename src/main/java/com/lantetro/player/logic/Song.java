/*
 * Holds one track's media store row as public fields and gives it value equality. equals and
 * hashCode both use the id, name, artist, album and duration, so the year and path never decide
 * whether two songs are equal. Because both use the same fields, they stay consistent for hash
 * sets and maps. toString returns the song name.
 */
package com.lantetro.player.logic;

import android.text.TextUtils;

public class Song {
	
	/* Declare Variables */
	public long mSongId;
	public String mSongName;
	public String mArtistName;
	public String mAlbumName;
	/**
	 * SongLoader sets this to -1, because its query reads no duration.
	 */
	public int mDuration;
	public String mYear;
	public String mPath;
	
	/* Constructor */
	public Song(long songId, String songName, String artistName, String albumName, int duration, String year, String path) {
		mSongId = songId;
		mSongName = songName;
		mArtistName = artistName;
		mAlbumName = albumName;
		mDuration = duration;
		mYear = year;
		mPath = path;
	}
	
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mAlbumName == null) ? 0 : mAlbumName.hashCode());
        result = prime * result
                + ((mArtistName == null) ? 0 : mArtistName.hashCode());
        result = prime * result + mDuration;
        // The cast keeps only the id's low 32 bits, so ids that differ only above them hash alike,
        // while equals still tells them apart.
        result = prime * result + (int) mSongId;
        result = prime * result
                + ((mSongName == null) ? 0 : mSongName.hashCode());
        return result;
    }
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Song other = (Song) obj;
        if (mSongId != other.mSongId) {
            return false;
        }
        // TextUtils.equals counts two nulls as equal, which matches hashCode's use of 0 for a null
        // field.
        if (!TextUtils.equals(mAlbumName, other.mAlbumName)) {
            return false;
        }
        if (!TextUtils.equals(mArtistName, other.mArtistName)) {
            return false;
        }
        if (mDuration != other.mDuration) {
            return false;
        }
        if (!TextUtils.equals(mSongName, other.mSongName)) {
            return false;
        }
        return true;
    }
	
	@Override
	public String toString(){
		return mSongName;
	}
	
}
