/*
 * Lets the user type part of a song title, lists the matching media-store songs, and returns the
 * tapped song's file path as the result. onClick fills the shown titles and the paths list
 * together, and onListItemClick reads paths at the tapped position, so the two lists must stay in
 * step.
 */
package com.lantetro.player;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds songs in the media store by a part of their title; the chosen song's absolute path goes
 * back to the caller as "dir".
 */
public class SearchSongActivity extends ListActivity implements View.OnClickListener {

	private EditText searchText;
	/**
	 * The DATA path for each row of the shown list, in the same order; cleared on every search.
	 */
	private List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FolderPlayerActivity.applyTheme(this);
		setContentView(R.layout.search_song);
		searchText = (EditText) findViewById(R.id.searchText);
		findViewById(R.id.bSearch).setOnClickListener(this);
	}

	public void onClick(View v) {
		String text = searchText.getText().toString().trim();
		// Blank or whitespace-only input queries nothing and keeps the old list.
		if (text.length() == 0) {
			Toast.makeText(this, R.string.search_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> titles = new ArrayList<String>();
		paths.clear();
		// The text is wrapped in % so it may match anywhere in the title, and the rows come sorted
		// by title.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.TITLE + " like ?", new String[] { "%" + text + "%" },
				MediaStore.Audio.Media.TITLE);
		// A null cursor is treated as no matches.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				titles.add(cursor.getString(0));
				paths.add(cursor.getString(1));
			}
			cursor.close();
		}
		// An empty result still installs an empty adapter, which clears earlier rows.
		if (titles.isEmpty()) {
			Toast.makeText(this, R.string.nosongs, Toast.LENGTH_SHORT).show();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("dir", paths.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
