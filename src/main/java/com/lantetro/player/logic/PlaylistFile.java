package com.lantetro.player.logic;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class PlaylistFile {
	
	/* Declare Variables */
	private ArrayList<String> songs = new ArrayList<String>();
	
	/**
	 * The path is fixed when the object is built, under the app's folder on external storage.
	 */
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
    private File dir = new File( sdcard + "/" + "Android" + "/" + "data" + "/" + 
    		"com.lantetro.player" + "/" + "data");
    
    private File file = new File(dir,  "songs.txt");
	
	/* Read Raw File */
	public ArrayList<String> readRaw() throws FileNotFoundException, IOException{

		// Throws FileNotFoundException when the playlist was never written or has been deleted.
		FileReader fileReader = new FileReader(file);

		BufferedReader br = new BufferedReader(fileReader);
		String test;
		while ((test = br.readLine()) != null){
			    // Lines append to the instance list, so a second call on the same object returns
			    // every line twice.
			    songs.add(test);
		}
		br.close();
		return songs;
	}
	
	public void deleteFile(){
			if(file.exists()){
				file.delete();
			}
	}
	
	public void writeFile(List<String> array) throws FileNotFoundException, IOException{
		
		// Opens in append mode; call deleteFile first to replace the contents instead of adding to
		// them. The folder is made on the first save.
		dir.mkdirs();
		PrintWriter pw = new PrintWriter(new FileWriter(file, true));
		
		for(int i=0; i<array.size(); i++){
			pw.println(array.get(i).toString());
		}
		
		// PrintWriter keeps write errors to itself; one is thrown on here.
		boolean failed = pw.checkError();
		pw.close();
		if (failed) {
			throw new IOException("Writing " + file + " failed");
		}
		
	}
}
