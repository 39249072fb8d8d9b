/*
 * Loads the device's songs from the media store on a loader's background thread and turns each
 * cursor row into a Song. makeSongCursor reads the chosen music folders from a text file. If any
 * are listed, it runs one query per folder and joins the results; otherwise it queries all music
 * with a non-empty title. The sort order comes from the "Sortlist" preference. The constructor
 * stores the Context and the folder file in static fields that makeSongCursor and getOrder read,
 * so a SongLoader must be built before either static method is called.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongLoader extends WrappedAsyncTaskLoader<List<Song>> {

	/* Declare Variables */
    private Cursor mCursor;
    /**
     * Each loadInBackground call fills a new list, so a reload does not append to the last one.
     */
    private ArrayList<Song> mSongList = new ArrayList<Song>();
    /**
     * Being static, this holds the latest loader's context, shared by every instance and by
     * getOrder.
     */
    static Context context;
    List<String> array = new ArrayList<String>();
    static File musicFolder;
    
	private static ArrayList<String> foldersToLoad = new ArrayList<String>();
	
	private static String sdcard = Environment.getExternalStorageDirectory().getPath();

	/* Constructor */
    public SongLoader(Context context) {
        super(context);
        SongLoader.context = context;
        File dir = new File( sdcard + "/" + "Android" + "/" + "data" + "/" + 
        		"com.lantetro.player" + "/" + "data");
        SongLoader.musicFolder = new File(dir,  "musicFoldersData.txt");
    }

    @Override
    public List<Song> loadInBackground() {
        mSongList = new ArrayList<Song>();
        mCursor = makeSongCursor(getContext());
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // Column indices follow the projection order in makeSongCursor: id, title, artist,
                // album, year, then data path.
                long id = mCursor.getLong(0);
                String songName = mCursor.getString(1);
                String artistName = mCursor.getString(2);
                String albumName = mCursor.getString(3);
                String year = mCursor.getString(4);
                String path = mCursor.getString(5);
                
                // Duration is not queried, so it is left unknown
                Song song = new Song(id, songName, artistName, albumName, -1,
                		year, path);
                mSongList.add(song);
            } while (mCursor.moveToNext());
        }

        // The cursor is closed once its rows are copied, and the field is cleared, so no cursor
        // stays open between loads.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        return mSongList;
    }
		
    /* Build Song Cursor, Limited To The Chosen Music Folders If Any */
	public static final Cursor makeSongCursor(Context context) {
        final String songSortOrder = getOrder();
		// The folder file is read again on each call, so changes to it apply at the next load.
		foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
			if(foldersToLoad != null && foldersToLoad.size() != 0){
				Cursor c;
				int count_ids = foldersToLoad.size();
				Cursor[] cursors = new Cursor[count_ids];
				
				for (int i=0;i<count_ids;i++)
				{
					final String artistListSDCard = MediaStore.Audio.Media.DATA + " like ?";
					// The trailing "/%" takes the folder's songs and its subfolders' songs.
					String[] artistListSdcardArgs = new String[] {
							foldersToLoad.get(i)+"/%"
					};
					
					c = context.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] {
								MediaStore.Audio.Media._ID, 
								MediaStore.Audio.Media.TITLE, 
								MediaStore.Audio.Media.ARTIST, 
								MediaStore.Audio.Media.ALBUM,
								MediaStore.Audio.Media.YEAR, 
								MediaStore.Audio.Media.DATA, 
					            }, artistListSDCard, artistListSdcardArgs, songSortOrder);
					
					cursors[i] = c;
				}
		
		// MergeCursor lays the folder results end to end, so rows are sorted within each folder
		// but not across folders, and a song under two listed folders appears twice.
		return new MergeCursor(cursors);
		}
			
		final StringBuilder mSelection = new StringBuilder();
        // Only this path filters on IS_MUSIC and on a non-empty title; the folder path takes every
        // audio row under the listed folders.
        mSelection.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
        mSelection.append(" AND " + MediaStore.Audio.Media.TITLE + " != ''");
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATA, 
        }, mSelection.toString(), null, songSortOrder);
    }
	
	/* Shared Preferences Data */
	public static String getOrder(){
		String returnValue = MediaStore.Audio.Media.TITLE;
    	// A missing preference reads as "1", and any value outside 1 to 6 keeps the ascending
    	// title order.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    String sortValues  = settings.getString("Sortlist", "1");
	    // Paired values pick the same column, ascending and then descending, as the folders tab
	    // sorts.
	    if (sortValues.contentEquals("1")) {
	    	returnValue = MediaStore.Audio.Media.TITLE; 
	    } else if (sortValues.contentEquals("2")) {
	    	returnValue = MediaStore.Audio.Media.TITLE + " DESC"; 
	    } else if (sortValues.contentEquals("3")) {
	    	returnValue = MediaStore.Audio.Media.SIZE;
	    } else if (sortValues.contentEquals("4")) {
	    	returnValue = MediaStore.Audio.Media.SIZE + " DESC";
	    } else if (sortValues.contentEquals("5")) {
	    	returnValue = MediaStore.Audio.Media.DATE_ADDED; 
	    } else if (sortValues.contentEquals("6")) {
	    	returnValue = MediaStore.Audio.Media.DATE_ADDED + " DESC";
	    }
	    return returnValue;
	}
}
