/*
 * Shows the preference screen and keeps the music-folder list, a text file with one folder path
 * per line, in step with the "musicFolders" summary. A folder picked in DirectoryChooserDialog is
 * appended unless already listed, and the clear preference deletes the whole file. After each
 * change showMusicFolders rereads the file, so the summary shows what is on disk.
 */
package com.lantetro.player;

import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantetro.player.logic.DirectoryChooserDialog;
import com.lantetro.player.logic.ReadMusicFolders;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * The settings (res/xml/preferences.xml), and the music folders: each chosen folder is one line of
 * musicFoldersData.txt, which the folders and songs tabs read.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Lives under the app's folder on external storage; its parent folder is created on the first
	 * append.
	 */
	private File musicFolder = new File(Environment.getExternalStorageDirectory().getPath()
			+ "/Android/data/com.lantetro.player/data", "musicFoldersData.txt");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the preference views are themed.
		FolderPlayerActivity.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		showMusicFolders();

		findPreference("musicFolders").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new DirectoryChooserDialog(SettingsActivity.this,
						new DirectoryChooserDialog.ChosenDirectoryListener() {
							public void onChosenDir(String chosenDir) {
								addMusicFolder(chosenDir);
							}
						}).chooseDirectory("");
				return true;
			}
		});
		findPreference("musicFoldersClear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// After the delete, showMusicFolders falls back to the default summary when
				// readRaw gives null or an empty list.
				musicFolder.delete();
				showMusicFolders();
				return true;
			}
		});
	}

	void addMusicFolder(String folder) {
		List<String> folders = ReadMusicFolders.readRaw(musicFolder);
		// Exact string match against the stored lines keeps a folder from being listed twice.
		if (folders != null && folders.contains(folder)) {
			return;
		}
		try {
			musicFolder.getParentFile().mkdirs();
			// Opened in append mode, so earlier folders are kept and the new one becomes the last
			// line.
			PrintWriter pw = new PrintWriter(new FileWriter(musicFolder, true));
			pw.println(folder);
			pw.close();
		} catch (IOException e) {
			// On a write failure a toast is shown, and the summary is still refreshed from what
			// the file holds.
			Toast.makeText(this, R.string.filenotfound, Toast.LENGTH_SHORT).show();
		}
		showMusicFolders();
	}

	@SuppressWarnings("deprecation")
	private void showMusicFolders() {
		List<String> folders = ReadMusicFolders.readRaw(musicFolder);
		// Null or empty shows the default summary text; otherwise one folder per line.
		findPreference("musicFolders").setSummary(folders == null || folders.isEmpty()
				? getString(R.string.music_folders_summary) : android.text.TextUtils.join("\n", folders));
	}
}
