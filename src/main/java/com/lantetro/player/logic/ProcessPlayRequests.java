/*
 * Steps through a play list to the next or previous track, wrapping around at both ends. There is
 * one pair of methods each for local files, Dropbox entries and Drive files. Every method finds
 * the current track with indexOf, which compares by equals, then reads its neighbour by index;
 * none keeps state.
 */
package com.lantetro.player.logic;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProcessPlayRequests {
	
	/* Process Next SDCARD Requests */
	
	public static File nextRequest(File playFileType, List<File> songy){
		int size = songy.size();
    	int position = songy.indexOf(playFileType);
    	File nextFile;
    
    	// Going past the end wraps to the first entry: with 5 songs, position 4 gives index 0. A
    	// track not in the list has position -1 and also lands on index 0, while an empty list
    	// throws IndexOutOfBoundsException from get(0).
    	if(position + 1 >= size){
    		nextFile = songy.get(0);
    	} else {
    		nextFile = songy.get(position + 1);
    	}
		return nextFile;
	}
	
	/* Process Previous SDCARD Requests */
	
	public static File previousRequest(File playFileType, List<File> songy){
		int size = songy.size();
    	int position = songy.indexOf(playFileType);
	    File nextFile;
	   
	    // Going before the start wraps to the last entry: position 0 gives index size - 1, and a
	    // track not found, at -1, also gets the last one.
	    if(position - 1 < 0){
	    	nextFile = songy.get(size -1);
	    } else {
	        nextFile = songy.get(position - 1);
	    }
	    return nextFile;
	}
	
	/* Process Next Dropbox Requests */
	
	public static DropboxAPI.Entry nextRequestDropbox(DropboxAPI.Entry playFileType, ArrayList<DropboxAPI.Entry> songy){
		int size = songy.size();
    	int position = songy.indexOf(playFileType);
    	DropboxAPI.Entry nextFile;
    
    	if(position + 1 >= size){
    		nextFile = songy.get(0);
    	} else {
    		nextFile = songy.get(position + 1);
    	}
		return nextFile;
	}
	
	/* Process Previous Dropbox Requests */
	
	public static DropboxAPI.Entry previousRequestDropbox(DropboxAPI.Entry playFileType, ArrayList<DropboxAPI.Entry> songy){
		int size = songy.size();
    	int position = songy.indexOf(playFileType);
	    DropboxAPI.Entry nextFile;
	   
	    if(position - 1 < 0){
	    	nextFile = songy.get(size -1);
	    } else {
	        nextFile = songy.get(position - 1);
	    }
	    return nextFile;
	}
	
	/* Process Next Drive Requests */
	
	public static com.google.api.services.drive.model.File nextRequestDrive(com.google.api.services.drive.model.File playFileType,
			ArrayList<com.google.api.services.drive.model.File> songy){
		int size = songy.size();
    	// The Drive methods follow the same wrap-around rules as the local ones above.
    	int position = songy.indexOf(playFileType);
    	com.google.api.services.drive.model.File nextFile;
    
    	if(position + 1 >= size){
    		nextFile = songy.get(0);
    	} else {
    		nextFile = songy.get(position + 1);
    	}
		return nextFile;
	}
	
	/* Process Previous Drive Requests */
	
	public static com.google.api.services.drive.model.File previousRequestDrive(com.google.api.services.drive.model.File playFileType,
			ArrayList<com.google.api.services.drive.model.File> songy){
		int size = songy.size();
    	int position = songy.indexOf(playFileType);
	    com.google.api.services.drive.model.File nextFile;
	   
	    if(position - 1 < 0){
	    	nextFile = songy.get(size -1);
	    } else {
	        nextFile = songy.get(position - 1);
	    }
	    return nextFile;
	}
}
