/*
 * Reads one tag at a time from an audio file on disk and returns display-ready text, and also
 * looks up the media store's album id for a file path. Each tag getter opens its own
 * MediaMetadataRetriever on the file's absolute path, reads one key, and swaps a missing or empty
 * value for a fixed fallback. It then releases the retriever before returning, so the getters
 * share no state and can be called in any order. Reading several tags therefore opens the file
 * once per call. Only getAlbumID uses the stored Context, to query the content resolver.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** 
 * This Class is Designed to Return Mp3 Tag Information
 *
 * 
 */

public class GetMp3Info {
	
	//Context
	Context context;
	
	/**
	 * The context is kept only for getAlbumID's content resolver query; the tag getters never
	 * touch it.
	 */
	public GetMp3Info(Context context){
		this.context = context;
	}
	
	/** Return Title Of Mp3 */
	public String getTitle(File name){
		String title = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            // Any failure here or in the read, such as a missing or unreadable file or a null
            // File, is caught below and leaves the value at its start, so the fallback applies.
            metadata.setDataSource(name.getAbsolutePath());
            title = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Unlike the other getters, a missing title falls back to the empty string rather than to
        // an "Unknown" label.
        if( title == null || title.equals("") )
            title = "";

        // The retriever is released whether the read worked or not; release can itself throw
        // IOException, which is only printed.
        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return title;
	}
	
	/** Return Artist Of Mp3 */
	public String getArtist(File name){
		String artist = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());
            artist = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }catch(Exception e){
            e.printStackTrace();
        }

        if( artist == null || artist.equals("") )
            artist = "Unknown Artist";

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return artist;
	}
	
	/** Return Album Of Mp3 */
	public String getAlbum(File name){
		String album = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());
            album = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        }catch(Exception e){
            e.printStackTrace();
        }

        if( album == null || album.equals("") )
            album = "Unknown Album";

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return album;
	}
	
	/** Return Year Of Mp3 */
	public String getYear(File name){
		String year = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());
            year = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }catch(Exception e){
            e.printStackTrace();
        }

        if( year == null || year.equals("") )
            year = "Unknown Year";

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return year;
	}
	
	/** Return Bit Rate Of Mp3 */
	public String getBitRate(File name){
		String year = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());
            year = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        }catch(Exception e){
            e.printStackTrace();
        }

        // The fallback here is the number string "128000", in bits per second, rather than a label
        // as in the other getters.
        if( year == null || year.equals("") )
            year = "128000";

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return year;
	}
	
	/** Return Length Of Mp3 */
	public String getLength(File name){
		// This start value is what comes back when the duration is absent or can't be parsed,
		// since the exception skips every assignment below.
		String length = "Unknown Duration";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());

            // METADATA_KEY_DURATION is in milliseconds, so for example "3725000" divides to 3725
            // s; a null value makes parseLong throw NumberFormatException, which is caught below.
            long duration = Long
                    .parseLong(metadata
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            long hours = duration / 3600;
            long minutes = (duration - hours * 3600) / 60;
            // Continuing the example, 3725 s splits into 1 h, 2 min and 5 s; minutes after hours
            // and seconds take two digits, so it prints "1:02:05 min".
            long seconds = duration - (hours * 3600 + minutes * 60);

            // Under an hour the hours field is dropped: 185 s splits into 0 h, 3 min and 5 s and
            // prints "3:05 min".
            if( hours == 0 )
                length = String.format("%d:%02d min", minutes, seconds);
            else
                length = String.format("%d:%02d:%02d min", hours, minutes, seconds);
        }catch(Exception e){
            e.printStackTrace();
        }

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return length;
	}
	
	/** Return Genre Of Mp3 */
	public String getGenre(File name){
		String genre = "";

        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try{
            metadata.setDataSource(name.getAbsolutePath());
            genre = metadata
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        }catch(Exception e){
            e.printStackTrace();
        }

        if( genre == null || genre.equals("") )
            genre = "Unknown Genre";

        try { metadata.release(); } catch (IOException e) { e.printStackTrace(); }
		return genre;
	}
	
	/* Return AlbumID of MP3 */
	public long getAlbumID(File playFileType){
		// Columns to return.
	    String[] projection = new String[] {
	            MediaStore.Audio.Media.ALBUM_ID
	    };

	    // Filter info.
	    final String MEDIA_PEVA_QUERY = MediaStore.Audio.Media.DATA + " like ?";
	    // The file's full absolute path is the LIKE pattern, so the query looks for the row whose
	    // stored DATA path is this file's path.
	    String[] mediaArgs = new String[] {
	            playFileType.getAbsolutePath()
	    };
	    
	    // Gets the cursor object for all item matching mediaArgs selection.
	    Cursor cursor = context.getContentResolver().query(
	            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
	            , projection
	            , MEDIA_PEVA_QUERY
	            , mediaArgs
	            , null);
	    
	    // Return First item; a song the media store has not indexed yet has none, and gives -1.
	    long songId = -1;
	    // Only the first matching row is read.
	    if (cursor.moveToFirst()) {
	    	int column_index = cursor.getColumnIndex(projection[0]);
	    	songId = cursor.getLong(column_index);
	    }

	    // Logged at debug level under the "player" tag, including when nothing matched and the
	    // value is -1.
	    Log.d("player", "Song ID is "+songId);
	    // Close the cursor.
	    cursor.close();
	    return songId;
	}
	
}
