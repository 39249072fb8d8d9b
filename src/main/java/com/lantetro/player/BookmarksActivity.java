/*
 * Lists saved bookmarks from a text file under external storage, where each bookmark takes two
 * lines: a title and then a path. onCreate applies the theme preference, reads the file through
 * readRaw into array, and pairs consecutive lines into RowItems for the adapter. Tapping a row
 * returns its path to the calling activity and finishes. The context menu removes a row from the
 * adapter and then from the file through deleteFromFile, so list positions must stay in step with
 * line pairs in the file. onResume reapplies the portrait setting each time the screen comes back.
 */
package com.lantetro.player;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import com.lantetro.player.logic.CustomListViewAdapter;
import com.lantetro.player.logic.RowItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BookmarksActivity extends ListActivity {

	public static String filename = "MySharedString";
	private List<RowItem> rowItems;
	private CustomListViewAdapter adapter;
	/**
	 * Item id for the single context menu entry; onContextItemSelected matches on it.
	 */
	private static final int MENU_DELETE = Menu.FIRST + 1;
	/**
	 * Raw file lines filled by readRaw, in file order, ending with the null that marks end of
	 * stream.
	 */
	private ArrayList<String> array = new ArrayList<String>();
	private File dir, file;
	private String sdcard;
	private Drawable image;
	private RowItem itemBook;
	// For Preferences
	private SharedPreferences getPreferences;
	String theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get the Preferences!
		getPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		theme = getPreferences.getString("theme", "1");

		// Change the view
		if (theme.contentEquals("1")) {
			this.setTheme(R.style.BlackTheme);
			this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		}
		else if (theme.contentEquals("2")) {
			this.setTheme(R.style.LightTheme);
		}
		else if (theme.contentEquals("3")) {
			this.setTheme(R.style.BlueTheme);
		}
		else if (theme.contentEquals("4")) {
			this.setTheme(R.style.GreenTheme);
		}
		else if (theme.contentEquals("5")) {
			this.setTheme(R.style.WhiteTheme);
		}

		setContentView(R.layout.bookmarks);
		sdcard = Environment.getExternalStorageDirectory().getPath();
		image = getResources().getDrawable(R.drawable.directory);
		rowItems = new ArrayList<RowItem>();

		// Get the file to read from, check if exists
		dir = new File(sdcard + "/" + "Android" + "/" + "data" + "/" + "com.lantetro.player" + "/" + "data");
		// The file is read only if it exists; otherwise the list starts empty and the adapter
		// still gets an empty rowItems.
		file = new File(dir, "bookmarkData.txt");
		if (file.exists()) {
			// Create the rows
			readRaw();
			int size = array.size();
			// Because of the trailing null, 4 file lines give size 5. The loop then builds rows
			// from (0,1) and (2,3) and stops at i = 4, so the null is never used.
			for (int i = 0; i < size - 1; i++) {
				itemBook = new RowItem(image, array.get(i).toString(), array.get(i + 1).toString(), "");
				// Combined with the loop's i++, this steps two lines per row: the title at i and
				// the path at i + 1.
				i = i + 1;
				rowItems.add(itemBook);
			}
		}

		adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);
		setListAdapter(adapter);

		// Registering the activity as the list's context menu listener is what makes a long press
		// reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);

		if (theme.contentEquals("1")) {
			// Set dividers lines! ICS style
			getListView().setDivider(this.getResources().getDrawable(R.color.IcsBrownDarker));
			getListView().setDividerHeight(1);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		// The setting is read in onResume rather than onCreate, so a change made elsewhere takes
		// effect when the user returns here.
		boolean portrait = getPreferences.getBoolean("checkboxPortrait", false);
		if (portrait == true) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

	}

	// Read the bookmark lines from the file
	private void readRaw() {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 8192); // 2nd arg is buffer size
		// Read String line by line
		String test;
		try {
			// The do-while adds each value before checking it, so the final null from readLine is
			// stored too.
			do {
				test = br.readLine();
				array.add(test);
			}
			while (test != null);
			isr.close();
			is.close();
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Clicking a bookmark returns its path to the caller
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		RowItem selectedValue = adapter.getItem(position);
		// Desc holds the path line and title holds the name line, matching the order they were
		// paired in onCreate.
		String description = selectedValue.getDesc();
		String name = selectedValue.getTitle();
		// Save the explorer path!
		Intent intent = new Intent();
		// The caller gets the path under the "dirpath" key through onActivityResult, together with
		// RESULT_OK.
		intent.putExtra("dirpath", description);
		setResult(RESULT_OK, intent);
		Toast.makeText(BookmarksActivity.this, name, Toast.LENGTH_SHORT).show();
		finish();

	}

	// Needed for deleting the bookmarks again
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.delete);
		menu.setHeaderIcon(R.drawable.directory);
		menu.add(0, MENU_DELETE, 0, R.string.delete);

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		super.onContextItemSelected(item);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case MENU_DELETE:
				// The row is removed from the list first, then its title line and path line are
				// stripped from the file.
				adapter.remove(adapter.getItem(info.position));
				// The adapter row is removed first. Its position still identifies the right line
				// pair, since both the list and the file were in the same order before this
				// delete.
				deleteFromFile(info.position);
				Toast.makeText(BookmarksActivity.this, R.string.bookmarkDel, Toast.LENGTH_SHORT).show();
		}
		return true;

	}

	/**
	 * Copies every line except the row's title and path lines into a temp file, then replaces the
	 * original with it. Row position holds lines 2 * position and 2 * position + 1, as onCreate
	 * pairs them.
	 */
	public void deleteFromFile(int position) {

		File inputFile = new File(dir, "bookmarkData.txt");
		File tempFile = new File(dir, "myTempFile.txt");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(inputFile));
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(tempFile));
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}

		String currentLine;
		int lineNumber = 0;

		try {
			while ((currentLine = br.readLine()) != null) {
				if (lineNumber++ / 2 == position)
					continue;
				pw.println(currentLine);
				pw.flush();
			}
			pw.close();
			br.close();

		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// The original is deleted first so that renaming the temp file to the same name can take
		// its place.
		inputFile.delete();
		tempFile.renameTo(inputFile);
	}

}
