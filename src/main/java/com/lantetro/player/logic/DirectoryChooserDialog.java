package com.lantetro.player.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.lantetro.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that walks the folders of the storage: tapping a folder opens it, "../" goes up, and OK
 * hands the folder shown to the listener.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private Context context;
	private ChosenDirectoryListener listener;
	private boolean newFolderEnabled = true;
	private String currentDir;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setNewFolderEnabled(boolean enabled) {
		newFolderEnabled = enabled;
	}

	/** Opens the dialog on dir; "" or a path that is no folder opens the storage root. */
	public void chooseDirectory(String dir) {
		File folder = new File(dir);
		// The root is also used when dir names a file or a path that does not exist.
		if (dir.equals("") || !folder.isDirectory()) {
			folder = Environment.getExternalStorageDirectory();
		}
		currentDir = folder.getAbsolutePath();

		final List<String> names = new ArrayList<String>();
		// listFiles gives null for a folder that cannot be read; only "../" is offered then.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only readable, visible folders are listed; files are never shown.
				if (file.isDirectory() && file.canRead() && !file.isHidden()) {
					names.add(file.getName());
				}
			}
		}
		// Sorted before "../" is inserted, so "../" always stays first.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		final File parent = folder.getParentFile();
		// The root of the file system has no parent and so gets no "../".
		if (parent != null) {
			names.add(0, "../");
		}

		new AlertDialog.Builder(context).setTitle(currentDir)
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = names.get(which);
						// Each tap opens a new dialog on that folder, and currentDir is
						// overwritten by it.
						chooseDirectory(name.equals("../") ? parent.getAbsolutePath() : currentDir + "/" + name);
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reports the folder of the last dialog opened, as held in currentDir.
						listener.onChosenDir(currentDir);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
