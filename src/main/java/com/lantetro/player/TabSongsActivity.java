/*
 * Lists the device's songs from a SongLoader and plays the one the user taps. Each time the loader
 * delivers, getSongsList rebuilds three lists in the same song order: path, id and the adapter
 * rows. That shared order lets a row index, a path index and a data index name the same song. To
 * play a song, convertToFile turns data into Files, the shared PlayList singleton is filled, and
 * the MusicService bound in onStart is asked to play. Long-press actions first record the song's
 * file, folder and name in fields that the delete and rename dialogs read later.
 */
package com.lantetro.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantetro.player.logic.CustomListViewSongsAdapter;
import com.lantetro.player.logic.FileType;
import com.lantetro.player.logic.GetMp3Info;
import com.lantetro.player.logic.RowItemSongs;
import com.lantetro.player.logic.Song;
import com.lantetro.player.logic.SongLoader;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab fragment that is its own loader callback, list click listener and button listener, so every
 * callback below works on the same fields.
 */
public class TabSongsActivity extends Fragment implements LoaderManager.LoaderCallbacks<List<Song>>,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private View view;
	private ListView listView;
	private TextView myPath;
	private TextView fileCount;
	/**
	 * Absolute song paths in loader order, so index k is row k; getSongsList replaces the list on
	 * each load.
	 */
	private List<String> path = null;
	/**
	 * Song ids kept parallel to path, filled in the same loop.
	 */
	private List<Long> id = null;
	/**
	 * Files built from data by convertToFile, in data order, and handed to the play list as the
	 * queue.
	 */
	private List<File> songy;
	private FileType type;
	/**
	 * Last loader result; context actions and convertToFile index into it with row positions.
	 */
	private List<Song> data;

	private Intent intentMusic;
	private MusicService mService = null;
	/**
	 * Shared play-list singleton; this fragment writes its current file, queue and source flags
	 * before asking the service to play.
	 */
	private PlayList playList = PlayList.instance;
	private File playFileType;
	/**
	 * Row of the playing file as found by findFileInTheList, or -1 when it is not in the list.
	 */
	private int mp3Position;
	private List<RowItemSongs> rowItems;
	private CustomListViewSongsAdapter adapter;
	private GetMp3Info getInfo;
	private RowItemSongs item;
	private Drawable musicImage;
	private SharedPreferences getPreferences;
	private String theme;
	private Button go, scan, search;
	/**
	 * mContextSong, mContextFile, f, oldFile and textOfTheFile are set together in
	 * onContextItemSelected and read later by the delete, rename, details and ringtone actions.
	 */
	private Song mContextSong;
	private File mContextFile;
	private File f;
	private File oldFile;
	private String textOfTheFile;
	private File musicCache;
	/**
	 * bMenuS follows setUserVisibleHint and gates onContextItemSelected; screen and portrait hold
	 * the last values read by getPrefs.
	 */
	boolean screen, portrait, bMenuS;
	protected PowerManager.WakeLock mWakeLock;
	private InputMethodManager imm;
	/**
	 * Item ids for the long-press menu, matched in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 2;
	private static final int MENU_SEND = 3;
	private static final int MENU_DETAILS = 4;
	private static final int MENU_RENAME = 6;
	private static final int MENU_RINGTONE = 7;
	private static String TAG = "playerLantetro";
	boolean bookmarkJump = false;
	/**
	 * Loader id shared by initLoader and restartLoader, so a restart replaces the same loader.
	 */
	private static final int LOADER = 0;
	/**
	 * Row last long-pressed, saved in onCreateContextMenu because onContextItemSelected reads this
	 * field rather than the item's menu info.
	 */
	private int position;
	/**
	 * List mode preference: "1" shows the title only, "2" adds artist and size, "3" adds artist,
	 * album and size.
	 */
	private String simpleList;
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	boolean firstTime = true;

	/**
	 * Starts with an empty queue and the detailed list mode "2" until getPrefs or getSongsList
	 * reads the preference.
	 */
	public TabSongsActivity() {

		songy = new ArrayList<File>();
		simpleList = "2";

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader is started here, after onCreateView, so onLoadFinished always finds the list
		// view and count label in place.
		getLoaderManager().initLoader(LOADER, null, this);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The theme is read before initialize() runs, because initialize checks it for the theme
		// "1" divider.
		getPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		theme = getPreferences.getString("theme", "1");
		view = inflater.inflate(R.layout.tab_songs, container, false);
		initialize();
		// Cloud cache directory: <external
		// storage>/Android/data/com.lantetro.player/data/cloudcache. It is used to recognise cached
		// cloud tracks.
		musicCache = new File(sdcard + "/" + "Android" + "/" + "data" + "/" + "com.lantetro.player" + "/"
				+ "data" + "/" + "cloudcache");
		// Themes "2" to "5" restyle the three buttons; theme "1" only changes the list divider in
		// initialize, and any other value keeps the layout's own look.
		if (theme.contentEquals("2")) {
			go.setBackgroundResource(R.layout.custom_button_player_light);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			scan.setBackgroundResource(R.layout.custom_button_player_light);
			scan.setTextColor(Color.parseColor("#FCFCFC"));
			search.setBackgroundResource(R.layout.custom_button_player_light);
			search.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("3")) {
			go.setBackgroundResource(R.layout.custom_button_player_blue);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			scan.setBackgroundResource(R.layout.custom_button_player_blue);
			scan.setTextColor(Color.parseColor("#FCFCFC"));
			search.setBackgroundResource(R.layout.custom_button_player_blue);
			search.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("4")) {
			go.setBackgroundResource(R.layout.custom_button_player_green);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			scan.setBackgroundResource(R.layout.custom_button_player_green);
			scan.setTextColor(Color.parseColor("#FCFCFC"));
			search.setBackgroundResource(R.layout.custom_button_player_green);
			search.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("5")) {
			// The white theme also swaps the top icons and uses dark text so the buttons stay
			// readable on a white background.
			go.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.go_white, 0, 0);
			go.setBackgroundResource(R.layout.custom_button_player_white);
			go.setTextColor(Color.parseColor("#000000"));
			scan.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.scan_white, 0, 0);
			scan.setBackgroundResource(R.layout.custom_button_player_white);
			scan.setTextColor(Color.parseColor("#000000"));
			search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search_white, 0, 0);
			search.setBackgroundResource(R.layout.custom_button_player_white);
			search.setTextColor(Color.parseColor("#000000"));

		}

		return view;
	}

	@Override
	public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
		return new SongLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
		// Kept so that later row positions can index the same list the rows were built from.
		this.data = data;

		getSongsList(data);
	}

	@Override
	public void onLoaderReset(Loader<List<Song>> loader) {

	}

	/**
	 * Drops the current result and loads again; the new list arrives through onLoadFinished, which
	 * redraws the rows.
	 */
	public void refresh() {
		getLoaderManager().restartLoader(LOADER, null, this);
	}

	/**
	 * Needs data to be loaded; it keeps data's order, so the File at index k is the song shown in
	 * row k.
	 */
	public void convertToFile() {

		songy.clear();

		for (int i = 0; i < data.size(); i++) {
			songy.add(new File(data.get(i).mPath));
		}
		Log.d(TAG, "List retrieved");
	}

	/**
	 * Runs on every resume, so changed settings take effect when the user returns from the
	 * settings screen.
	 */
	private void getPrefs() {
		// Get the xml/preferences.xml preferences

		portrait = getPreferences.getBoolean("checkboxPortrait", false);
		if (portrait) {

			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		}
		screen = getPreferences.getBoolean("screenCheck", false);
		// A held lock is released before the setting is checked, so turning the option off frees
		// the screen and turning it on never leaves two locks held.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (screen) {
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			// A dim-screen lock keeps the screen on while this tab is resumed; onPause and
			// onDestroy release it.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");
		}

		// Get simple or detailed list setting
		simpleList = getPreferences.getString("listMode", "2");

	}

	/**
	 * Builds the long-press menu only for readable regular files; for any other path the menu
	 * stays empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}
		// The row is saved in a field for onContextItemSelected, which looks up both data and path
		// with it.
		position = info.position;
		File file = new File(path.get(info.position));

		if (file.isFile()) {
			if (!file.canRead())
				return;
			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.music);
			menu.add(0, MENU_SEND, 0, R.string.send);
			menu.add(0, MENU_DELETE, 0, R.string.delete);
			menu.add(0, MENU_RENAME, 0, R.string.rename);
			menu.add(0, MENU_RINGTONE, 0, R.string.ringtone);
			menu.add(0, MENU_DETAILS, 0, R.string.details);

		}

	}

	/**
	 * Menu selections are sent to every attached fragment, so this flag lets only the visible tab
	 * act on them.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			bMenuS = true;
		} else {
			bMenuS = false;
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Hidden tabs pass the item on through super, which lets another fragment handle it.
		if (bMenuS) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// data and path are indexed with the same row, so they must come from the same load;
			// getSongsList builds path from data in the same order.
			mContextSong = data.get(position);
			mContextFile = new File(path.get(position));
			// The parent folder and the name are kept so that rename can build its new file in the
			// same folder and delete can rebuild the target.
			f = mContextFile.getParentFile();
			oldFile = new File(f, mContextFile.getName());
			this.textOfTheFile = mContextFile.getName();

			switch (item.getItemId()) {

			case MENU_DELETE:
				// Delete asks for confirmation first; the actual removal happens in
				// MyDialogFragment's OK handler.
				new MyDialogFragment(getActivity()).show(getFragmentManager(), "MyDialog");

				return true;

			case MENU_SEND:
				send(mContextFile);
				return true;

			case MENU_RENAME:
				new RenameDialogFragment(getActivity()).show(getFragmentManager(), "MyDialog");

				return true;

			case MENU_DETAILS:
				details(mContextFile);
				return true;

			case MENU_RINGTONE:
				// The ringtone change also waits for OK, which calls setRingtone on the saved
				// context file.
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)

						.setTitle(getString(R.string.setringtone))

						.setMessage(getString(R.string.set) + " " + mContextFile.getName() + " "
								+ getString(R.string.setasringtonee)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								setRingtone();
							}

						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

				return true;

			}
			// Item ids not matched above are still reported as handled while this tab is visible.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Adds a new MediaStore audio row for the context file that is flagged as a ringtone and not
	 * as music, then makes that row's URI the default ringtone.
	 */
	public void setRingtone() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, mContextFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, mContextFile.getName());
		values.put(MediaStore.MediaColumns.SIZE, mContextFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, mContextFile.getName());
		values.put(MediaStore.Audio.Media.DURATION, 230);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(mContextFile.getAbsolutePath());
		// The URI returned by insert identifies the new row and is what RingtoneManager stores as
		// the default.
		Uri newUri = getActivity().getContentResolver().insert(uri, values);

		RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getActivity(), mContextFile.getName() + getString(R.string.setasringtone), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows name, size, type and tags. For "song.mp3" the title is "song" and the type "mp3"; a
	 * name with no dot is shown whole with an empty type.
	 */
	private void details(File aFile) {

		String name = aFile.getName().toString();
		int lastIndex = name.lastIndexOf(".");
		String mp3Title = lastIndex == -1 ? name : name.substring(0, lastIndex);
		String type = lastIndex == -1 ? "" : name.substring(lastIndex + 1, name.length());
		String s = getFileSize(aFile.length());
		// Artist, year and album come from the loaded Song, while genre, bitrate and length are
		// read from the file by GetMp3Info.
		String artist = mContextSong.mArtistName;
		String year = mContextSong.mYear;
		String album = mContextSong.mAlbumName;
		String genre = getInfo.getGenre(aFile);
		// The bitrate string is parsed and divided by 1000, so "320000" is shown as "320 kbps"; a
		// string that is not a whole number makes parseInt throw.
		String bit = Integer.toString(Integer.parseInt(getInfo.getBitRate(aFile)) / 1000);
		String length = getInfo.getLength(aFile);

		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.music)

		.setTitle(getString(R.string.details))

		.setMessage(

		getString(R.string.titlee) + " " + mp3Title + "\n\n" + getString(R.string.size) + " " + s + "\n\n"
				+ getString(R.string.type) + " " + type + "\n\n" + getString(R.string.artist) + " " + artist + "\n\n"
				+ getString(R.string.year) + " " + year + "\n\n" + getString(R.string.album) + " " + album + "\n\n"
				+ getString(R.string.genre) + " " + genre + "\n\n" + getString(R.string.bitrate) + " " + bit + " kbps"
				+ "\n\n" + getString(R.string.length) + " " + length).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}

		}).show();

	}

	/**
	 * Deletes on a worker thread under a progress dialog, then dismisses it and reloads the list
	 * on the UI thread.
	 */
	private void delete(final File file) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
		progress.show();
		Runnable myRun = new Runnable() {
			public void run() {
				Looper.myLooper();
				// The new worker thread has no Looper of its own, so prepare() gives it one.
				Looper.prepare();
				file.delete();
				// Dialogs and the loader may only be touched on the main thread, so both steps are
				// posted there.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						refresh();
					}
				});

			}
		};

		Thread T = new Thread(myRun);
		T.start();

	}

	/**
	 * Shares the file as a stream with a wildcard type, so any app that accepts a shared stream
	 * can be chosen.
	 */
	private void send(File file) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("*/*");
		Uri uri = Uri.fromFile(file);
		i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		startActivity(i);
	}

	/**
	 * Must run after the view is inflated and the theme is read, since it looks up views and
	 * checks the theme.
	 */
	public void initialize() {
		listView = (ListView) view.findViewById(R.id.lvSongs);
		myPath = (TextView) view.findViewById(R.id.pathSongs);
		fileCount = (TextView) view.findViewById(R.id.fileCountSongs);
		go = (Button) view.findViewById(R.id.bNowPlaying);
		scan = (Button) view.findViewById(R.id.bRefreshSongs);
		search = (Button) view.findViewById(R.id.bSearchSongs);

		type = new FileType();
		path = new ArrayList<String>();

		musicImage = getResources().getDrawable(R.drawable.music);
		listView.setOnCreateContextMenuListener(this);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		go.setOnClickListener(this);
		scan.setOnClickListener(this);
		search.setOnClickListener(this);
		rowItems = new ArrayList<RowItemSongs>();
		// The adapter starts empty and is set at once; getSongsList later replaces it with one
		// built from the loaded rows.
		adapter = new CustomListViewSongsAdapter(getActivity(), R.layout.row_songs, rowItems);
		adapter.clear();
		listView.setAdapter(adapter);
		getInfo = new GetMp3Info(getActivity());

		if (theme.contentEquals("1")) {
			listView.setDivider(this.getResources().getDrawable(R.color.IcsBrownDarker));
			listView.setDividerHeight(1);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bNowPlaying:

			// Marks the playing song's row. Cloud sources and files in the cloud cache are not in
			// path, so those only clear the mark and show a toast.
			playFileType = playList.playFile();
			if (playFileType != null) {
				if (playList.getDropbox() || playList.getDrive() || playList.getLan()) {

					adapter.clearMusicSelection();
					Toast.makeText(getActivity(), "Cloud playing", Toast.LENGTH_SHORT).show();

					break;
				}
				if (playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
					adapter.clearMusicSelection();
					Toast.makeText(getActivity(), "Cloud playing", Toast.LENGTH_SHORT).show();
					break;

				}

				// A file missing from path gives -1, and that clears the mark without lighting a
				// row.
				mp3Position = findFileInTheList(playFileType);

				adapter.clearMusicSelection();
				adapter.setNewMusicSelection(mp3Position, true);
				listView.setSelection(mp3Position);
			} else

			{
				CharSequence text = getString(R.string.nofileloaded);
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
				toast.show();

			}
			break;
		// Clears the rows and the queue, then starts the rescan 400 ms later through a Handler on
		// the main thread, so the toast appears first.
		case R.id.bRefreshSongs:

			Toast.makeText(getActivity(), "Scanning music", Toast.LENGTH_SHORT).show();
			adapter.clear();
			songy = new ArrayList<File>();

			new Handler().postDelayed(new Runnable() {

				public void run() {
					getAllFiles();

				}
			}, 400);

			break;
		// Request code 444 is matched in onActivityResult to read the chosen song.
		case R.id.bSearchSongs:
			Intent i = new Intent(getActivity(), SearchSongActivity.class);
			startActivityForResult(i, 444);

			break;

		}

	}

	/**
	 * The search screen returns the chosen song's path in the "dir" extra; the song is marked and
	 * played the same way as a tapped row.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 444 && resultCode == getActivity().RESULT_OK) {
			// get the file's absolute path
			String ret = data.getStringExtra("dir");
			File extre = new File(ret);
			playFileType = extre;
			mp3Position = findFileInTheList(playFileType);

			adapter.clearMusicSelection();
			adapter.setNewMusicSelection(mp3Position, true);
			listView.setSelection(mp3Position);

			// The queue is rebuilt from data before it is handed over, so the play list gets the
			// whole loaded list in row order.
			convertToFile();

			playList.current = playFileType;
			playList.songy = songy;
			// Clearing the cloud flags marks this as local playback, which the now-playing button
			// and getSongsList check.
			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;
			// mService stays null until the bind from onStart connects; before that the play list
			// is filled but no play request is sent.
			if (mService != null) {
				mService.processPlayNowRequest();
			}

		}
	}

	/**
	 * A worker thread restarts the loader, then the rows are redrawn on the UI thread from the
	 * data held at that moment; the new load later redraws them again through onLoadFinished.
	 */
	public void getAllFiles() {

		Runnable myRun = new Runnable() {

			public void run() {

				Looper.myLooper();
				Looper.prepare();
				refresh();
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						getSongsList(data);
						Toast.makeText(getActivity(), "Your music has been scanned", Toast.LENGTH_SHORT).show();

					}
				});

			}
		};

		Thread T = new Thread(myRun);
		T.start();

	}

	public void onResume() {
		super.onResume();

		getPrefs();
	}

	@Override
	public void onPause() {
		// The lock is released on pause; getPrefs in onResume takes a new one if the setting is
		// still on.
		super.onPause();
		// The screen may turn off once the app is left; onResume takes the lock again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Unbinds from the music service and stops it when the fragment is destroyed.
		unBindService();

		// The lock is released when it is still held, as onPause does.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d(TAG, "WakeLock and screen off");
		}

	}

	public void unBindService() {

		// Pairs with the bind in onStart; intentMusic is the same intent used there.
		getActivity().unbindService(mConnection);

		getActivity().stopService(intentMusic);

		Log.d(TAG, "unBindService done context =>  serviceConnection => " + mConnection);

	}

	/**
	 * Returns the index in path whose string equals the file's absolute path. It returns -1, which
	 * lights no row, when no entry matches and 1 when the file is null.
	 */
	public int findFileInTheList(File file) {

		// Starts at -1 so a file that matches no entry returns -1.
		int i = -1;
		if (file != null) {
			for (int k = 0; k < path.size(); k++) {

				if (path.get(k).toString().equals(file.getAbsolutePath())) {
					i = k;
					break;
				}
			}
		} else {
			i = 1;
			return i;
		}
		return i;
	}

	/**
	 * Binding is asynchronous: mService is set only once mConnection's onServiceConnected runs,
	 * which is why the play requests check it for null.
	 */
	public void onStart() {
		super.onStart();
		intentMusic = new Intent(getActivity(), MusicService.class);

		getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Rebuilds path, id and the rows in data's order, so the adapter row, the path index and the
	 * data index agree. A null list restarts the loader instead.
	 */
	public void getSongsList(List<Song> data) {

		if (data != null) {

			path = new ArrayList<String>();
			id = new ArrayList<Long>();
			int sCount = data.size();

			// The count label shows the number of loaded songs, for example "42 Songs".
			if (!(sCount == 0)) {
				String musicCount = String.valueOf(sCount);

				fileCount.setText(musicCount + " Songs");
			} else {
				fileCount.setText("0 Songs");
			}
			rowItems = new ArrayList<RowItemSongs>();
			// The list mode is read again here, so a change in settings applies on the next load.
			simpleList = getPreferences.getString("listMode", "2");
			for (Song song : data) {

				if (simpleList.contentEquals("1")) {
					item = new RowItemSongs(musicImage, song.mSongName, "", "");
					rowItems.add(item);
				} else if (simpleList.contentEquals("2")) {

					// Modes "2" and "3" show the file size, read from disk for each song.
					File file = new File(song.mPath);
					String size = getFileSize(file.length());
					item = new RowItemSongs(musicImage, song.mSongName, song.mArtistName, size);
					rowItems.add(item);
				} else if (simpleList.contentEquals("3")) {

					File file = new File(song.mPath);
					String size = getFileSize(file.length());
					item = new RowItemSongs(musicImage, song.mSongName, song.mArtistName + " " + song.mAlbumName, size);
					rowItems.add(item);

				}

				// Path and id are filled once for each song, whichever list mode was used.
				path.add(song.mPath);
				id.add(Long.valueOf(song.mSongId));
			}

			// A new adapter wraps the new rows; the click listener and fast scroll are set here,
			// once rows exist.
			adapter = new CustomListViewSongsAdapter(getActivity(), R.layout.row_songs, rowItems);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFastScrollEnabled(true);
			// After a reload the playing local song is marked again and scrolled to; cloud
			// playback leaves the list unmarked.
			playFileType = playList.playFile();
			if (playFileType != null) {
				if (playList.getDropbox() || playList.getDrive() || playList.getLan()) {

					return;

				}

				mp3Position = findFileInTheList(playFileType);

				adapter.clearMusicSelection();
				adapter.setNewMusicSelection(mp3Position, true);
				listView.setSelection(mp3Position);
			}
		} else

		{
			refresh();
		}

	}

	/**
	 * Formats a byte count with binary units. For example 512 gives "512 B", 1536 gives "1.5 KB"
	 * and 3500000 gives "3.34 MB".
	 */
	public String getFileSize(double s) {
		String type = "";
		double i = 0;
		String fi;
		if (s < 1024) {

			i = s;
			type = "B";
		}

		else if (s < 1048576) {

			i = s / 1024;
			type = "KB";
		}

		else if (s < 1073741824) {

			i = s / (1024 * 1024);
			type = "MB";
		}

		// "#.##" keeps at most two decimals and drops trailing zeros, so 5242880 bytes gives "5
		// MB".
		DecimalFormat df = new DecimalFormat("#.##");
		fi = df.format(i);

		String size = fi + " " + type;
		return size;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		File file = new File(path.get(position));
		String t = type.getType(file.getName());
		if (t.equals("mp3"))

		{
			mp3Position = position;
			playFileType = file;

			adapter.clearMusicSelection();
			adapter.setNewMusicSelection(position, true);

			// The queue is rebuilt from data so the service gets the whole list, with the tapped
			// file as current.
			convertToFile();

			playList.current = file;
			playList.songy = songy;
			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;
			if (mService != null) {
				mService.processPlayNowRequest();
			}
		}
	}

	private void rename(File oldFile, File newFile) {
		// renameTo reports success as a boolean, and the toast shows which way it went; the list
		// is not reloaded here.
		if (oldFile.renameTo(newFile)) {
			Toast.makeText(getActivity(), R.string.filerenamed, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.errorrenaming, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inner dialog that reads the outer fields f, oldFile and textOfTheFile, so it must be shown
	 * after onContextItemSelected has set them.
	 */
	class MyDialogFragment extends DialogFragment {
		Context mContext;

		public MyDialogFragment(Context context) {
			mContext = context;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			// textOfTheFile is the long-pressed file's name, so the title names the file being
			// deleted.
			alertDialogBuilder.setTitle(getString(R.string.deleteA) + " " + textOfTheFile);
			alertDialogBuilder.setMessage(getString(R.string.areyousure));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The file to delete is built from the pressed song's folder f plus its
					// name. A directory goes through delete() on a background
					// thread; a plain file is removed at once.
					File file = new File(f, oldFile.getName().toString());

					if (file.isDirectory()) {

						delete(file);
					} else if (!file.delete()) {

						Toast.makeText(getActivity(), "Delete operation failed", Toast.LENGTH_SHORT).show();
						return;
					}
					// After a removal the list is rescanned so the deleted song disappears; a
					// failed plain delete returns early without a rescan.
					getAllFiles();

					Toast.makeText(getActivity(),
							oldFile.getName().toString() + " " + getString(R.string.bookmarkDel), Toast.LENGTH_SHORT)
							.show();

				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			return alertDialogBuilder.create();
		}

	}

	/**
	 * Rename dialog that, like the delete dialog, depends on the fields set in
	 * onContextItemSelected.
	 */
	class RenameDialogFragment extends DialogFragment {
		Context mContext;

		public RenameDialogFragment(Context context) {
			super();
			mContext = context;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// load the view here
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_folder, null);
			final EditText et2 = (EditText) view.findViewById(R.id.foldername);
			// preselect the name without its extension and open the keyboard

			et2.setText(textOfTheFile);
			// Selects the name up to its last dot, so "song.mp3" preselects "song" and typing
			// keeps the extension; a name without a dot is selected whole.
			et2.setSelection(0, textOfTheFile.lastIndexOf(".") == -1 ? textOfTheFile.length() : textOfTheFile.lastIndexOf("."));

			// toggleSoftInput flips the keyboard's state: it opens here, and the OK and Cancel
			// handlers flip it again to close it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			et2.requestFocus();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			alertDialogBuilder.setTitle(getString(R.string.rename));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setView(view);

			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {

					// The new name is used exactly as typed, in the same folder f, so the
					// extension survives only if the user keeps it.
					File newFile = new File(f, et2.getText().toString());

					rename(oldFile, newFile);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}

			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {

					dialog.dismiss();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			});

			return alertDialogBuilder.create();

		}

	}

	/**
	 * Casts the binder to MusicService's local binder to reach the service object, and sets
	 * mService back to null when the connection drops, so play requests stop.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {

			MusicService.LocalBinder b = (MusicService.LocalBinder) binder;
			mService = b.getService();

		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

}
