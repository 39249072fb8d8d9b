/*
 * Reads a text file of folder paths, one per line, into a list. A missing file gives null and a
 * file that can't be opened gives an empty list. A read error keeps the lines read before it.
 */
package com.lantetro.player.logic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ReadMusicFolders {
	
	/* Read Raw File And Return ArrayList */
	public static ArrayList<String> readRaw(File file){
		
		ArrayList<String> foldersToLoad = new ArrayList<String>();
		if(file.exists()){
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				// A file that cannot be opened lists no folders.
				return foldersToLoad;
			}
			InputStreamReader isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr, 8192);
			try {
				String test;
				// Each line is kept as it is, blank lines included, with only the line ending
				// stripped.
				while ((test = br.readLine()) != null){
				    foldersToLoad.add(test);
				}
				isr.close();
				stream.close();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Null here, rather than an empty list, marks a file that doesn't exist; SongLoader
			// treats both the same.
			foldersToLoad = null;
		}
		return foldersToLoad;
	}
}
