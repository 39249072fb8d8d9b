/*
 * Shows the device's songs as a browsable list in a tab and drives playback through a bound
 * MusicService and the shared PlayList. The "viewMode" preference picks hierarchy browsing with
 * getDirectory ("1"), or ("2") a list of music folders followed by one folder's songs. Each
 * listing rebuilds path and rowItems side by side, so a row index finds its file in path. Play
 * actions set PlayList fields and then call processPlayNowRequest. Next, previous, shuffle and
 * repeat choose between the local queue and Dropbox or Drive lists, which BackgroundWork fetches
 * into a cache folder. The queue is saved in onDestroy and restored in initialize.
 */
package com.lantetro.player;

import android.app.Activity;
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.lantetro.player.logic.CompareFiles;
import com.lantetro.player.logic.CustomListViewAdapter;
import com.lantetro.player.logic.DropboxUtil;
import com.lantetro.player.logic.FileType;
import com.lantetro.player.logic.GetExternalStorage;
import com.lantetro.player.logic.GetMp3Info;
import com.lantetro.player.logic.ProcessPlayRequests;
import com.lantetro.player.logic.ReadMusicFolders;
import com.lantetro.player.logic.RowItem;
import com.lantetro.player.service.DownloaderService;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Acts as the list's item click handler, as the client MusicService is given in
 * onServiceConnected, and as the click handler of the two buttons.
 */
public class TabStartActivity extends Fragment implements AdapterView.OnItemClickListener,
		MusicService.ExampleServiceClient, View.OnClickListener {

	private TextView myPath;
	private Button go;
	private Button jump;
	private String listOption;
	/**
	 * File paths in the same order as the rows of the current listing, so index i is what row i
	 * opens. In hierarchy mode index 0 is the parent folder behind the "../" row, and that entry
	 * is absent at "/". In a list-mode folder, index 0 is the placeholder "back".
	 */
	private List<String> path = null;
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	private List<String> directories = new ArrayList<String>();
	private ListView listView;
	private TextView fileCount;
	private Drawable musicImage;
	private Drawable backImage;
	private Drawable folderImage;
	private CustomListViewAdapter adapter;
	private List<RowItem> rowItems;
	private View view;
	private RowItem item;
	private ConnectivityManager conMng;
	private NetworkInfo netInfo;

	private FileType type;
	private CompareFiles compare;
	/**
	 * Folder whose contents are on screen, set by getDirectory and getDirectoryList. countSongs,
	 * rename, the delete reload and the back key all read it.
	 */
	private File f;
	private File[] files;
	private GetMp3Info getInfo;
	private File dataStored;
	/**
	 * Text file naming the music folders the hierarchy view is limited to;
	 * ReadMusicFolders.readRaw turns it into foldersToLoad.
	 */
	File musicFolder;
	/**
	 * Running total for the recursive countFiles. Callers set it to 0 first, otherwise counts from
	 * earlier calls add up.
	 */
	private int countFiles = 0;
	private MusicService mService = null;
	private Intent intentMusic;
	/**
	 * Row picked in the context menu. The delete and rename dialogs read it, together with oldFile
	 * and textOfTheFile, after onContextItemSelected has set all three.
	 */
	private File mContextFile;
	private File oldFile;
	private String textOfTheFile;
	private InputMethodManager imm;
	/**
	 * Context item callbacks reach every fragment of the activity, so only the fragment the user
	 * sees acts on them.
	 */
	private boolean bMenu;
	private Drive service;
	private int position;

	DropboxUtil dropbox;

	/**
	 * Shared play state; the service is asked to play only after its fields have been set here.
	 */
	private PlayList playList = PlayList.instance;
	/**
	 * Local play queue. It is restored from preferences in initialize. After a song is picked, it
	 * is rebuilt from the shown folder and handed to playList as the same list object.
	 */
	private List<File> songy = new ArrayList<File>();
	/**
	 * History of the songs picked by shuffleSongs, walked backwards by backShuffleSongs;
	 * playNextSong clears it.
	 */
	private List<File> shuffleSongs = new ArrayList<File>();
	/**
	 * Music folders of the list-mode overview. sortList keeps them in the order of path and
	 * rowItems, so findFileInTheListOp indexes match rows.
	 */
	private List<File> listOp = new ArrayList<File>();
	private List<String> musicDirectories = new ArrayList<String>();

	private SharedPreferences getPreferences;
	/**
	 * Song treated as current: either a local file, or for a cloud song its file name under
	 * musicCache, which may not exist yet.
	 */
	private File playFileType;
	private com.google.api.services.drive.model.File playFileTypeDrive;
	private DropboxAPI.Entry playFileTypeDropbox;

	/**
	 * Context menu item ids; their values only have to differ from each other.
	 */
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_SEND = Menu.FIRST + 2;
	private static final int MENU_BOOKMARK = Menu.FIRST + 4;
	private static final int MENU_DETAILS = Menu.FIRST + 3;
	private static final int MENU_RENAME = Menu.FIRST + 5;
	private static final int MENU_RINGTONE = Menu.FIRST + 6;
	private static final int MENU_ADD_TO_LIST = Menu.FIRST + 7;

	boolean portrait;
	boolean screen;
	protected PowerManager.WakeLock mWakeLock;
	private String theme;
	private static String TAG = "playerLantetro";
	/**
	 * True until the first getDirectory listing finishes; only that listing may highlight the
	 * saved song by itself.
	 */
	boolean firstTime = true;
	private boolean homeDirectory = false;
	private String homeDir;
	private String playBackOption;
	/**
	 * Row style from "listMode": "1" shows the name only, "2" adds the file size, and "3" adds
	 * artist and size for songs.
	 */
	private String simpleList = "2";
	private ArrayList<DropboxAPI.Entry> songyDropbox = new ArrayList<DropboxAPI.Entry>();

	private DropboxAPI<AndroidAuthSession> mDBApi;
	int copy_rtn = 0;

	private ArrayList<com.google.api.services.drive.model.File> songyDrive = new ArrayList<com.google.api.services.drive.model.File>();
	private ArrayList<String> foldersToLoad = new ArrayList<String>();
	/**
	 * Folder for downloaded cloud songs; a playing file whose path starts with it is handled as
	 * cloud playback.
	 */
	File musicCache;

	private String size;
	private int count;
	private int mp3Position;
	/**
	 * Every ancestor folder of the chosen music folders, so getDirectory can show the way down to
	 * them. For "/sdcard/Music/Rock" it holds "/sdcard/Music", "/sdcard" and "/".
	 */
	List<String> array = new ArrayList<String>();
	/**
	 * Set in onResume when the activity was opened with a file; onServiceConnected then plays that
	 * file once the service is bound.
	 */
	boolean getIntent = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Preferences are read before inflating because initialize and the button styling below
		// depend on theme.
		getPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());
		theme = getPreferences.getString("theme", "1");

		view = inflater.inflate(R.layout.tab_start, container, false);

		// initialize needs the inflated view to find its widgets. getPrefs must run before
		// listOption is read below.
		initialize();
		getPrefs();

		musicCache = new File(sdcard + "/" + "Android" + "/" + "data" + "/"
				+ "com.lantetro.player" + "/" + "data" + "/" + "cloudcache");

		// Themes "2" to "5" restyle the two buttons; "1" keeps the layout's look and gets a list
		// divider in initialize.
		if (theme.contentEquals("2")) {
			jump.setBackgroundResource(R.layout.custom_button_player_light);
			jump.setTextColor(Color.parseColor("#FCFCFC"));

			go.setBackgroundResource(R.layout.custom_button_player_light);
			go.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("3")) {

			jump.setBackgroundResource(R.layout.custom_button_player_blue);
			jump.setTextColor(Color.parseColor("#FCFCFC"));

			go.setBackgroundResource(R.layout.custom_button_player_blue);
			go.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("4")) {

			jump.setBackgroundResource(R.layout.custom_button_player_green);
			jump.setTextColor(Color.parseColor("#FCFCFC"));

			go.setBackgroundResource(R.layout.custom_button_player_green);
			go.setTextColor(Color.parseColor("#FCFCFC"));

		} else if (theme.contentEquals("5")) {

			jump.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jump_white, 0, 0);

			jump.setBackgroundResource(R.layout.custom_button_player_white);
			jump.setTextColor(Color.parseColor("#000000"));

			go.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.go_white, 0, 0);
			
			go.setBackgroundResource(R.layout.custom_button_player_white);
			go.setTextColor(Color.parseColor("#000000"));

		}

		File dir = new File(sdcard + "/" + "Android" + "/" + "data" + "/"
				+ "com.lantetro.player" + "/" + "data");

		dataStored = new File(dir, "bookmarkData.txt");
		musicFolder = new File(dir, "musicFoldersData.txt");

		// Only on a first run, when neither the data folder nor the bookmark file exists, is the
		// folder created and the storage root written as the first bookmark.
		if (!dir.exists() && !dataStored.exists()) {

			dir.mkdirs();
			writeFile("Sdcard", sdcard);

		}

		// This may give null. The null check below then leaves array unchanged, and getDirectory
		// shows every folder.
		foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
		
		if (foldersToLoad != null) {

			// Collects each ancestor of each chosen folder once, walking up with getParentFile
			// until the root.
			for (int in = 0; in < foldersToLoad.size(); in++) {

				File file2 = new File(foldersToLoad.get(in));

				while (file2.getParentFile() != null) {

					file2 = file2.getParentFile();

					if (!array.contains(file2.getAbsolutePath())) {

						array.add(file2.getAbsolutePath());
					}
				}
			}

		}

		// Hierarchy mode opens the saved home folder if it exists. Otherwise it opens the folder
		// of the song being played, unless that song lives in the cloud cache, and failing that
		// the storage root.
		if (listOption.contentEquals("1")) {

			String homeDir = getPreferences.getString("homePath", "");
			File exists = new File(homeDir);

			if (!homeDir.isEmpty() && exists.exists()) {

				if (exists.exists()) {

					getDirectory(homeDir);

				} else {

					playFileType = playList.playFile();

					if (playFileType != null && playFileType.exists()
							&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {

						getDirectory(playFileType.getParent());

					} else {

						getDirectory(sdcard);

					}

				}

			} else {

				playFileType = playList.playFile();

				if (playFileType != null && playFileType.exists() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {

					getDirectory(playFileType.getParent());

				} else {

					getDirectory(sdcard);

				}

			}
		} else {

			// List mode starts at the overview of music folders.
			getDirList();

		}

		return view;
	}

	/**
	 * Applies the display preferences and caches the view options the listings read. It runs in
	 * onCreateView and again in onResume, so changes made in a settings screen take effect on
	 * return.
	 */
	private void getPrefs() {

		portrait = getPreferences.getBoolean("checkboxPortrait", false);

		if (portrait) {

			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else {

			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);

		}

		screen = getPreferences.getBoolean("screenCheck", false);
		// A lock from an earlier call is released first, so repeated calls never hold two locks.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		if (screen) {

			PowerManager pm = (PowerManager) this.getActivity()
					.getSystemService(Context.POWER_SERVICE);
			// Keeps the screen on while this fragment lives; onDestroy releases the lock.
			mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");

		}

		// homeDirectory is true only for a non-empty home path that exists on disk; getDirList
		// then keeps only folders under it.
		listOption = getPreferences.getString("viewMode", "1");
		homeDir = getPreferences.getString("homePath", "");
		File exists = new File(homeDir);
		
		if (!homeDir.isEmpty() && exists.exists()) {

			homeDirectory = true;

		} else {

			homeDirectory = false;

		}
		
		simpleList = getPreferences.getString("listMode", "2");
	
		playBackOption = getPreferences.getString("playBackOptionFolder", "1");

	}

	/**
	 * Chooses menu items by what the long-pressed row is. Folders get bookmark, delete, add to
	 * list and details; readable files also get send, rename and ringtone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;

		try {

			info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		} catch (ClassCastException e) {

			e.printStackTrace();
			return;

		}

		// Kept in a field; the chosen menu item later reads its own position from its menu info.
		position = info.position;
		File file = new File(path.get(info.position));

		// A folder row below the top of the list, while the shown folder is not the root.
		if (file.isDirectory()
				&& position != 0
				&& !myPath.getText().toString().equals("/")) {
			
			boolean hierarchyOp = listOption.contentEquals("2");
			
			if (hierarchyOp) {
				
				menu.setHeaderTitle(file.getName());
				menu.setHeaderIcon(R.drawable.directory);
				menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.bookmark);
				menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
				menu.add(Menu.NONE, MENU_ADD_TO_LIST, Menu.NONE,
						R.string.add_to_list);
				menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.details);
				
			} else {
				
				menu.setHeaderTitle(file.getName());
				menu.setHeaderIcon(R.drawable.directory);
				menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.bookmark);
				menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
				menu.add(Menu.NONE, MENU_ADD_TO_LIST, Menu.NONE,
						R.string.add_to_list);
				menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.details);
				
			}
			
		} else if (file.isDirectory() && listOption.contentEquals("2")) {

			// In list mode, row 0 of the overview is itself a music folder, so it gets the folder
			// menu too.
			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.directory);
			menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.bookmark);
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_ADD_TO_LIST, Menu.NONE,
					R.string.add_to_list);
			menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.details);

		} else if (file.isDirectory()
				&& position != 0
				&& myPath.getText().toString().equals("/")) {

			// At "/" no folder menu is offered. A dialog says the folder cannot be read, and no
			// items are added.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getActivity());
			builder.setIcon(R.drawable.directory);
			builder.setTitle(getString(R.string.folder_read));
			builder.setMessage(getString(R.string.folder_read));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();

		} else if (file.isFile() && file.canRead()) {

			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.music);
			menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.send);
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.rename);
			menu.add(Menu.NONE, MENU_RINGTONE, Menu.NONE, R.string.ringtone);
			menu.add(Menu.NONE, MENU_ADD_TO_LIST, Menu.NONE,
					R.string.add_to_list);
			menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.details);

		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {

			bMenu = true;
		} else {

			bMenu = false;
		}
	}

	/**
	 * Runs the chosen context item for the row saved in its menu info. Each handled item returns
	 * true; when the fragment is not visible, the call goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		if (bMenu) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// oldFile joins the entry's name to the shown folder f, and rename moves the entry
			// from there.
			mContextFile = new File(path.get(info.position));
			oldFile = new File(f, mContextFile.getName());
			textOfTheFile = mContextFile.getName();

			switch (item.getItemId()) {

			case MENU_BOOKMARK:

				bookmarkFolder(mContextFile);
				return true;

			case MENU_DELETE:

				// The dialog deletes only after the user confirms.
				new MyDialogFragment(this.getActivity()).show(
						getFragmentManager(), "MyDialog");
				return true;

			case MENU_RENAME:

				new RenameDialogFragment(this.getActivity()).show(
						getFragmentManager(), "MyDialog");
				return true;

			case MENU_SEND:

				send(mContextFile);
				return true;

			case MENU_DETAILS:

				if (mContextFile.isDirectory()) {

					if (mContextFile.canRead()
							&& !myPath.getText().toString().equals("/")) {

						// The counter is reset because countFiles adds to it and never clears it.
						countFiles = 0;
						detailsThread(mContextFile);

					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this.getActivity());
						builder.setIcon(R.drawable.directory);
						builder.setTitle(getString(R.string.folder_read));
						builder.setMessage(getString(R.string.folder_read));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
						builder.show();

					}
				} else {

					details(mContextFile);

				}
				return true;

			case MENU_RINGTONE:

				new AlertDialog.Builder(this.getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.setringtone))
						.setMessage(
								getString(R.string.set) + " "
										+ mContextFile.getName() + " "
										+ getString(R.string.setasringtonee))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								setRingtone();

							}

						})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}

								}).create().show();
				return true;

			case MENU_ADD_TO_LIST:

				if (mContextFile.isDirectory()) {

					// Adds the folder's songs in sorted order; false means the folder is gone.
					boolean check = addToCurrentPlayingList(mContextFile
							.getAbsolutePath());

					if (check == true) {

						Toast.makeText(
								this.getActivity(),
								mContextFile.getName()
										+ " "
										+ getString(R.string.toast_add_to_list),
								Toast.LENGTH_LONG).show();

					} else {

						Toast.makeText(this.getActivity(),
								getString(R.string.toast_error_to_list),
								Toast.LENGTH_SHORT).show();

					}

				} else {

					// A single file is appended to the shared queue as is, without a type check.
					playList.songy.add(mContextFile);
					Toast.makeText(
							this.getActivity(),
							mContextFile.getName()
									+ " "
									+ getString(R.string.toast_add_to_list),
							Toast.LENGTH_LONG).show();

				}

				return true;

			default:

				return true;

			}

		} else {

			handled = super.onContextItemSelected(item);

		}

		return handled;

	}

	/**
	 * Appends the mp3 files of a folder to the shared queue, sorted by the "Sortlist" preference
	 * so they come in the order the listings show. In hierarchy mode it recurses depth first into
	 * readable subfolders; in list mode it takes only the folder's own files. Returns true once
	 * the folder could be listed, even when no song was added.
	 */
	public boolean addToCurrentPlayingList(String dirPath) {

		boolean check = false;
		File f = new File(dirPath);

		if (f != null && f.exists()) {

			File[] files = f.listFiles();

			if (files == null) {

			} else {

				// Each value from "1" to "6" picks one CompareFiles comparator; any other value
				// keeps the listFiles order.
				String sortValues = getPreferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {
					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {
					Arrays.sort(files, compare.filecomparatorNameD);

				} else if (sortValues.contentEquals("3")) {
					Arrays.sort(files, compare.filecomparatorSizeA);

				} else if (sortValues.contentEquals("4")) {
					Arrays.sort(files, compare.filecomparatorSizeD);

				} else if (sortValues.contentEquals("5")) {
					Arrays.sort(files, compare.filecomparatorDateA);

				} else if (sortValues.contentEquals("6")) {
					Arrays.sort(files, compare.filecomparatorDateD);

				}

				for (int i = 0; i < files.length; i++) {

					File file = files[i];

					// Hidden and unreadable entries are skipped at every level.
					if (!file.isHidden() && file.canRead()) {

						if (listOption.contentEquals("1")) {

							if (file.isDirectory()) {

								addToCurrentPlayingList(file.getAbsolutePath());

							} else {
								if (type.getType(file.getName()).equals("mp3")) {
									playList.songy.add(file);
								}
							}

						} else if (type.getType(file.getName()).equals("mp3")) {

							playList.songy.add(file);
						}
					}
				}
				check = true;

			}
		} else {

			check = false;
		}
		return check;
	}

	/**
	 * Registers the pressed file in MediaStore as a ringtone and makes the new row the default
	 * ringtone. SIZE comes from the file itself.
	 */
	public void setRingtone() {

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA,
				mContextFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, mContextFile.getName());
		// SIZE is the file's own; DURATION is a fixed value, not read from the file.
		values.put(MediaStore.MediaColumns.SIZE, mContextFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, mContextFile.getName());
		values.put(MediaStore.Audio.Media.DURATION, 230);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// The content Uri is chosen by the file's path, so internal and external storage each get
		// their own table.
		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(mContextFile.getAbsolutePath());

		Uri newUri = this.getActivity().getContentResolver()
				.insert(uri, values);

		RingtoneManager.setActualDefaultRingtoneUri(this.getActivity(),
				RingtoneManager.TYPE_RINGTONE, newUri);

		Toast.makeText(
				this.getActivity(),
				mContextFile.getName() + getString(R.string.setasringtone),
				Toast.LENGTH_SHORT).show();

	}

	private void bookmarkFolder(File aFile) {

		String folderName = aFile.getName().toString();
		// The bookmark path is the pressed folder's own path, so it is right in the folder list
		// overview too, where no current directory is shown.
		String direPath = aFile.getAbsolutePath();

		writeFile(folderName, direPath);

	}

	/**
	 * Appends the name line and then the path line, so the bookmark file is a list of name and
	 * path pairs. Append mode keeps earlier bookmarks. Only a FileNotFoundException shows an error
	 * toast.
	 */
	private void writeFile(String name, String path) {

		try {

			PrintWriter pw = new PrintWriter(new FileWriter(dataStored, true));
			pw.println(name);
			pw.println(path);
			pw.flush();
			pw.close();
			Toast.makeText(this.getActivity(), R.string.bookmarkadded,
					Toast.LENGTH_SHORT).show();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			Toast.makeText(this.getActivity(), R.string.filenotfound,
					Toast.LENGTH_SHORT).show();

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Computes a folder's size and song count off the main thread behind a progress dialog, then
	 * shows them. The results travel in the fields size and count. Posting with runOnUiThread only
	 * after both are set keeps the dialog from reading old values.
	 */
	public void detailsThread(final File dir) {

		final ProgressDialog progress = ProgressDialog.show(this.getActivity(),
				"", getString(R.string.loading));
		progress.show();

		Runnable myRun = new Runnable() {

			public void run() {

				// Each call starts a new thread, so prepare runs once per thread.
				Looper.myLooper();
				Looper.prepare();

				size = dirSize(dir);
				count = countFiles(dir);

				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						progress.dismiss();
						detailsDir(dir);

					}

				});

			}

		};

		Thread T = new Thread(myRun);
		T.start();

	}

	/**
	 * Adds up the lengths of all files below dir using an explicit stack instead of recursion,
	 * then formats the total in megabytes. Files of 1,048,576 and 524,288 bytes give 1.5, shown as
	 * "1.5 MB". The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 2.0
	 * shows as "2 MB".
	 */
	private static String dirSize(File dir) {

		long result = 0;

		Stack<File> dirlist = new Stack<File>();
		dirlist.clear();
		dirlist.push(dir);

		while (!dirlist.isEmpty()) {

			File dirCurrent = dirlist.pop();
			File[] fileList = dirCurrent.listFiles();

			// listFiles returns null for unreadable directories, which add nothing.
			if (fileList == null)
				continue;
			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory())

					dirlist.push(fileList[i]);

				else

					result += fileList[i].length();

			}

		}

		double fileS = result / 1024.0 / 1024.0;
		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);
		String size = fi.toString() + " " + "MB";

		return size;

	}

	/**
	 * Shows the size and count that detailsThread left in the fields.
	 */
	private void detailsDir(File aFile) {

		String name = aFile.getName().toString();
		String musicCount = String.valueOf(count);
		String details = getString(R.string.name) + " " + name + "\n\n"
				+ getString(R.string.size) + " " + size + "\n\n"
				+ getString(R.string.songss) + " " + musicCount;

		new AlertDialog.Builder(this.getActivity())
				.setIcon(R.drawable.directory)
				.setTitle(getString(R.string.details)).setMessage(details)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					}
					
				})
				.show();

	}

	/**
	 * Counts mp3 files below f, recursing into every subfolder. The total lives in the field
	 * countFiles, so the return values of inner calls are ignored and the caller must zero the
	 * field first. From 0, a folder with 2 songs and a subfolder with 3 returns 5.
	 */
	public int countFiles(File f) {

		File[] files = f.listFiles();
		// A folder that cannot be listed adds no songs.
		if (files == null) {
			return countFiles;
		}

		for (int i = 0; i < files.length; i++) {

			File file = files[i];

			if (file.isDirectory()) {

				countFiles(file);

			} else if (type.getType(file.getName()).equals("mp3")) {

				countFiles++;

			}

		}

		return countFiles;

	}

	/**
	 * Builds a details dialog from the file name and the tags GetMp3Info reads. The name splits at
	 * its last dot, so "live.set.mp3" gives title "live.set" and type "mp3". The bit rate is
	 * divided by 1000, so "192000" shows as 192 kbps.
	 */
	private void details(File aFile) {

		String name = aFile.getName().toString();
		int index = name.lastIndexOf(".");
		String mp3Title = name.substring(0, index);
		String type = name.substring(index + 1, name.length());
		String s = getFileSize(aFile.length());
		String artist = getInfo.getArtist(aFile);
		String year = getInfo.getYear(aFile);
		String album = getInfo.getAlbum(aFile);
		String genre = getInfo.getGenre(aFile);
		String bit = Integer.toString(Integer
				.parseInt(getInfo.getBitRate(aFile)) / 1000);
		String length = getInfo.getLength(aFile);

		new AlertDialog.Builder(this.getActivity())
				.setIcon(R.drawable.music)
				.setTitle(getString(R.string.details))
				.setMessage(
						getString(R.string.titlee) + " " + mp3Title + "\n\n"
								+ getString(R.string.size) + " " + s + "\n\n"
								+ getString(R.string.type) + " " + type + "\n\n"
								+ getString(R.string.artist) + " " + artist
								+ "\n\n" + getString(R.string.year) + " " + year
								+ "\n\n" + getString(R.string.album) + " "
								+ album + "\n\n" + getString(R.string.genre)
								+ " " + genre + "\n\n"
								+ getString(R.string.bitrate) + " " + bit
								+ " kbps" + "\n\n"
								+ getString(R.string.length) + " " + length)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					}
					
				})
				.show();

	}

	/**
	 * Deletes a file or folder tree on a worker thread, then reloads on the main thread. An empty
	 * path label means the list-mode overview, which is rebuilt; otherwise the folder f is listed
	 * again.
	 */
	private void delete(final File file) {

		final ProgressDialog progress = ProgressDialog.show(this.getActivity(),
				"", getString(R.string.loading));
		progress.show();

		Runnable myRun = new Runnable() {

			public void run() {

				Looper.myLooper();
				Looper.prepare();

				if (file.isDirectory()) {

					deleteDirectory(file);

				} else {

					file.delete();

				}

				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						progress.dismiss();
						if (myPath.getText().toString().equals("")) {
							getDirList();
						} else {
							String currentDirectory = f.toString();
							getDirectory(currentDirectory);
						}

					}

				});

			}

		};

		Thread T = new Thread(myRun);
		T.start();

	}

	/**
	 * Deletes children depth first and then dir itself, since a folder must be empty before it can
	 * be removed. A folder that cannot be listed returns true at once without being deleted.
	 * Otherwise the result is only that of removing dir, whatever happened to its children.
	 */
	public static boolean deleteDirectory(File dir) {

		if (dir.exists()) {

			File[] files = dir.listFiles();

			if (files == null) {

				return true;

			}

			for (int i = 0; i < files.length; i++) {

				if (files[i].isDirectory()) {

					deleteDirectory(files[i]);

				} else {

					files[i].delete();

				}

			}

		}

		return (dir.delete());

	}

	private void send(File file) {

		Intent i = new Intent("android.intent.action.SEND");
		i.setType("*/*");
		Uri uri = Uri.fromFile(file);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(i);

	}

	/**
	 * Rebuilds musicDirectories on every call before returning it.
	 */
	public List<String> getMusicDirectories() {

		findMusicDirectories();
		return musicDirectories;

	}

	/**
	 * Finds every folder that may hold songs. MediaStore rows whose path starts with the storage
	 * root (LIKE with a trailing "%") add each song's ancestors, so "/sdcard/Music/a.mp3" adds
	 * "/sdcard/Music", "/sdcard" and "/". Duplicates are then removed. Last, one mount from
	 * GetExternalStorage is scanned on disk and its song folders are added.
	 */
	public void findMusicDirectories() {

		String selection = MediaStore.Audio.Media.DATA + " like ?";
		String[] projection = { MediaStore.Audio.Media.DATA };
		String[] selectionArgs = { sdcard + "%" };
		Cursor cursor = this.getActivity()
				.getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
						selection, selectionArgs, null);
		List<String> songs = new ArrayList<String>();

		while (cursor.moveToNext()) {

			songs.add(cursor.getString(0));

		}
		cursor.close();

		if (songs != null) {

			ArrayList<String> ancestors = new ArrayList<String>();

			for (int i = 0; i < songs.size(); i++) {

				File file = new File(songs.get(i).toString());

				while (file.getParentFile() != null) {

					file = file.getParentFile();
					ancestors.add(file.getAbsolutePath());

				}
			}

			musicDirectories = removeDuplicates(ancestors);

		}

		List<String> externalStorage = GetExternalStorage.getExternalMounts();

		String external = "";
		// The loop leaves external holding the last entry, so only that mount is scanned.
		for (int i = 0; i < externalStorage.size(); i++) {

			external = externalStorage.get(i);

		}

		if (new File(external).exists()) {

			getAllMusicFromExternalSD(new File(external));
		}
	}

	/**
	 * Walks root recursively and adds the parent folder of each mp3 file to musicDirectories.
	 * Duplicates are removed after each listed folder, so the list keeps one entry per folder.
	 */
	public void getAllMusicFromExternalSD(File root) {

		if (root != null) {

			File[] list = root.listFiles();

			if (list != null) {

				for (File f : list) {

					if (f.isDirectory()) {

						getAllMusicFromExternalSD(f);

					} else {

						if (type.getType(f.getName()).equals("mp3")) {
							
							musicDirectories.add(f.getParent());
							getAllMusicFromExternalSD(f);
						}
					}
				}

				musicDirectories = removeDuplicates(musicDirectories);

			}

		}

	}

	/**
	 * Removes duplicates in place through a HashSet, so the order of al is lost; the same list
	 * object is returned.
	 */
	public List<String> removeDuplicates(List<String> al) {

		HashSet hs = new HashSet();
		hs.addAll(al);
		al.clear();
		al.addAll(hs);

		return al;

	}

	/**
	 * One-time setup after inflating. It restores the last cloud source flag, finds the widgets
	 * and sets listeners, creates the helpers, and restores the saved queue and the last played
	 * file. theme must already be read.
	 */
	public void initialize() {

		SharedPreferences settings = this.getActivity()
				.getSharedPreferences("cloudlastplayed", Context.MODE_PRIVATE);
		String typeCloud = settings.getString("cloudlastplayedtype", null);

		// Only the flag named by "cloudlastplayedtype" is restored, using the "cloudlastplayed"
		// value.
		if (typeCloud != null) {

			boolean cloud = settings.getBoolean("cloudlastplayed", false);

			if (typeCloud.equals("dropbox")) {

				playList.dropbox = cloud;

			} else if (typeCloud.equals("drive")) {

				playList.drive = cloud;

			} else if (typeCloud.equals("lan")) {

				playList.lan = cloud;

			}
		}

		conMng = (ConnectivityManager) this.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		listView = (ListView) view.findViewById(R.id.listView1);
		myPath = (TextView) view.findViewById(R.id.path);
		fileCount = (TextView) view.findViewById(R.id.fileCount);
		jump = (Button) view.findViewById(R.id.bJump);
		go = (Button) view.findViewById(R.id.bGo);
		type = new FileType();
		compare = new CompareFiles();
		path = new ArrayList<String>();
		musicImage = this.getResources().getDrawable(
				R.drawable.music);
		backImage = this.getResources().getDrawable(R.drawable.back);
		folderImage = this.getResources().getDrawable(
				R.drawable.directory);
		// Long presses on rows reach this fragment's onCreateContextMenu.
		listView.setOnCreateContextMenuListener(this);
		imm = (InputMethodManager) this.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		jump.setOnClickListener(this);
		go.setOnClickListener(this);

		// The saved queue is turned back into files and shared with playList; files gone from disk
		// are dropped.
		List<String> songsList = readList(this.getActivity(), "songs");

		if (songsList != null) {

			convertToFile(songsList);

		}

		loadPlayFile(this.getActivity());
		getInfo = new GetMp3Info(this.getActivity());

		if (theme.contentEquals("1")) {

			listView.setDivider(this.getResources().getDrawable(
					R.color.IcsBrownDarker));
			listView.setDividerHeight(1);

		}

		dropbox = new DropboxUtil(this.getActivity());

	}

	/**
	 * Restores the last played file from the "playfile" preferences; with no saved value,
	 * playFileType keeps what it had.
	 */
	public void loadPlayFile(final Context context) {

		final SharedPreferences settings = context.getSharedPreferences("playfile", Context.MODE_PRIVATE);
		final String playFile = settings.getString("file", null);

		if (playFile != null) {
			
			playFileType = new File(playFile);
			
		}

	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bJump:

			// Bookmarks only work in hierarchy mode; the result comes back to onActivityResult
			// with request code 1.
			if (listOption.contentEquals("1")) {

				Intent i = new Intent(this.getActivity(), BookmarksActivity.class);
				startActivityForResult(i, 1);

			} else {

				Toast.makeText(this.getActivity(), R.string.hierarchyoption,
						Toast.LENGTH_SHORT).show();

			}
			
			break;

		case R.id.bGo:

			// The current song is fetched from playList before highlighting, since the service may
			// have moved on.
			playFileType = playList.playFile();
			getMusicSelection();			

			break;

		}

	}

	/**
	 * Scrolls to and highlights the playing local song, opening its folder first when another
	 * folder is shown. The folder is cut at the last "/", so "/sdcard/Music/a.mp3" gives
	 * "/sdcard/Music". Cloud songs only get a toast, and with no song a "no file" toast shows.
	 */
	public void getMusicSelection() {

		if (playFileType != null && !playList.getDropbox() && !playList.getDrive() && !playList.getLan() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {

			if (playFileType != null) {

				String d = playFileType.getAbsolutePath().toString();
				int lastIn = d.lastIndexOf("/");
				String a = d.substring(0, lastIn);

				if (myPath.getText().toString().equals(a)) {

					// findFileInTheList searches path, so the index matches the row; -1 clears any
					// old highlight instead.
					mp3Position = findFileInTheList(playFileType);

					if (mp3Position != -1) {

						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);

					} else {

						adapter.clearMusicSelection();

					}
				} else {

					File f = new File(a);

					// The folder opens in the current mode's view, or that mode's start view if
					// the folder is gone.
					if (listOption.contentEquals("1")) {

						if (f != null && f.exists()) {

							getDirectory(a);

						} else {

							getDirectory(sdcard);

						}
					} else {

						if (f != null && f.exists()) {

							getDirectoryList(a);

						} else {

							getDirList();

						}
					}

					mp3Position = findFileInTheList(playFileType);

					if (mp3Position != -1) {

						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);

					} else {

						adapter.clearMusicSelection();

					}
				}

			} else {

				Toast.makeText(this.getActivity(), R.string.nofileloaded,
						Toast.LENGTH_SHORT).show();

			}

		} else if (playList.getDropbox() || playList.getDrive() || (playList.getLan() && playFileType != null) || (playFileType != null && playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			Toast.makeText(this.getActivity(), "Cloud playing",
					Toast.LENGTH_SHORT).show();

		} else {

			Toast.makeText(this.getActivity(), R.string.nofileloaded,
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * After each listing, highlights the playing local song, or the row of the folder that leads
	 * to it. playFolders holds the song's ancestors nearest first, so for "/a/b/c.mp3" it is
	 * "/a/b", "/a", "/". Each loop breaks at the first hit, so the nearest folder wins.
	 */
	public void getMusicSelectionDir() {

		if (playFileType != null && !playList.getDropbox() && !playList.getDrive() && !playList.getLan() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {

			List<String> playFolders = new ArrayList<String>();
			String d = playFileType.getAbsolutePath().toString();
			int lastIn = d.lastIndexOf("/");
			String a = d.substring(0, lastIn);

			File file = playFileType;

			while (file.getParentFile() != null) {

				file = file.getParentFile();

				playFolders.add(file.getAbsolutePath());
			}

			for (int i = 0; i < playFolders.size(); i++) {

				String folder = playFolders.get(i);

				// In hierarchy mode, something happens only when the shown folder is one of the
				// ancestors.
				if (listOption.contentEquals("1")) {

					if (myPath.getText().toString().equals(folder)) {

						// The shown folder holds the song itself.
						if (myPath.getText().toString().equals(a)) {

							mp3Position = findFileInTheList(playFileType);

							if (mp3Position != -1) {

								adapter.clearMusicSelection();
								adapter.setNewMusicSelection(mp3Position, true);
								listView.setSelection(mp3Position);

							}

							break;

						} else {

							// Highlight the subfolder that leads to the playing file
							for (int in = 0; in < playFolders.size(); in++) {

								String folder1 = playFolders.get(in);

								File folderFile = new File(folder1);

								int mp3Position = findFileInTheList(folderFile);

								if (mp3Position != -1) {

									adapter.clearMusicSelection();
									adapter.setNewMusicSelection(mp3Position,
											true);
									listView.setSelection(mp3Position);

									break;
								}
							}
							break;
						}

					}

				} else {

					// In list mode, a shown folder that holds the song gets the song highlighted.
					// Otherwise, on the overview, listOp is searched for the nearest ancestor.
					if (myPath.getText().toString().equals(a)) {

						mp3Position = findFileInTheList(playFileType);

						if (mp3Position != -1) {

							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);
							listView.setSelection(mp3Position);

						}
						break;
					} else {

						int mp3Position = findFileInTheListOp(new File(folder));

						if (mp3Position != -1) {

							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);
							listView.setSelection(mp3Position);

							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Index of file in listOp, or -1. It equals the row index because sortList fills listOp and
	 * path in the same order.
	 */
	public int findFileInTheListOp(File file) {

		int count = -1;

		if (file != null) {

			for (int i = 0; i < listOp.size(); i++) {

				if (listOp.get(i).toString()
						.equals(file.getAbsolutePath())) {

					count = i;
					break;

				}
			}

		} else {

			count = -1;

		}

		return count;

	}

	/**
	 * Re-reads preferences and the chosen music folders each time the fragment returns. When
	 * FolderPlayerActivity.active is set, the start view is rebuilt as in onCreateView and the
	 * flag is cleared. An incoming Intent with file data is recorded for onServiceConnected.
	 */
	public void onResume() {

		super.onResume();

		getPrefs();

		foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
		
		if (foldersToLoad != null) {

			for (int in = 0; in < foldersToLoad.size(); in++) {

				File file2 = new File(foldersToLoad.get(in));

				// array only grows; the contains check keeps its entries unique across repeated
				// resumes.
				while (file2.getParentFile() != null) {

					file2 = file2.getParentFile();

					if (!array.contains(file2.getAbsolutePath())) {

						array.add(file2.getAbsolutePath());

					}
				}
			}

		}

		if (FolderPlayerActivity.active) {

			if (listOption.contentEquals("1")) {

				String homeDir = getPreferences.getString("homePath", "");
				File exists = new File(homeDir);

				if (!homeDir.isEmpty() && exists.exists()) {

					if (exists.exists()) {
						
						getDirectory(homeDir);

					} else {

						playFileType = playList.playFile();

						if (playFileType != null) {
							
							getDirectory(playFileType.getParent());

						} else {
							
							getDirectory(sdcard);
							
						}

					}

				} else {

					playFileType = playList.playFile();

					if (playFileType != null && playFileType.exists()) {

						getDirectory(playFileType.getParent());

					} else {

						getDirectory(sdcard);

					}
				}

			} else {

				getDirList();

			}

			FolderPlayerActivity.active = false;

		}

		Intent intent = getActivity().getIntent();

		if (intent != null && intent.getData() != null) {

			String name = intent.getData().getPath();

			playFileType = new File(name);

			// getIntent is set only for an existing file, so the folder onServiceConnected opens
			// exists.
			if (playFileType != null && playFileType.exists()) {

				getIntent = true;

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The screen may turn off once the app is left; onResume takes the lock again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Saves the current queue, then unbinds and stops the music service.
	 */
	public void onDestroy() {

		super.onDestroy();

		songy = playList.getList();

		if (songy != null) {

			convertToString();

		}

		unBindService();

		// The lock is released when it is still held, as onPause does.
		if (mWakeLock != null && mWakeLock.isHeld()) {

			mWakeLock.release();
			Log.d(TAG, "WakeLock and screen off");

		}

	}

	/**
	 * Both unbinds and stops MusicService, so playback ends with this fragment.
	 */
	public void unBindService() {

		this.getActivity().unbindService(mConnection);
		this.getActivity().stopService(intentMusic);
		Log.d(TAG, "unBindService done " + "context" + " =>  "
				+ "serviceConnection" + " => " + mConnection);

	}

	/**
	 * Saves the queue as absolute paths, leaving out files that no longer exist.
	 */
	public void convertToString() {

		List<String> data = new ArrayList<String>(songy.size());

		for (int i = 0; i < songy.size(); i++) {

			File f = new File(songy.get(i).getAbsolutePath());

			if (f.exists() && f != null) {

				data.add(f.getAbsolutePath());

			}
		}

		writeList(this.getActivity(), data, "songs");

	}

	/**
	 * Stores the list under keys "<prefix>_0", "<prefix>_1" and so on, with its length under
	 * "<prefix>_size". Old keys are removed first because the new list may be shorter. With an old
	 * size of 5 and a new size of 3, songs_0 to songs_4 are removed and songs_0 to songs_2
	 * written, so no songs_3 is left behind.
	 */
	public void writeList(final Context context, final List<String> list,
			final String prefix) {

		final SharedPreferences prefs = this.getActivity()
				.getSharedPreferences("listOfSongs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		final int size = prefs.getInt(prefix + "_size", 0);

		for (int i = 0; i < size; i++) {

			editor.remove(prefix + "_" + i);

		}

		for (int i = 0; i < list.size(); i++) {

			editor.putString(prefix + "_" + i, list.get(i));

		}

		editor.putInt(prefix + "_size", list.size());
		editor.commit();
		Log.d(TAG, "List added");

	}

	/**
	 * Adds each existing path to songy, then makes songy the shared queue as the same list object.
	 */
	public void convertToFile(final List<String> list) {

		for (int i = 0; i < list.size(); i++) {

			File f = new File(list.get(i).toString());

			if (f.exists() && f != null) {

				songy.add(f);

			}
		}

		playList.songy = songy;
		Log.d(TAG, "List retrieved");
	}

	/**
	 * Reads what writeList stored. With no saved size it returns an empty list, and a missing
	 * entry reads as null.
	 */
	public List<String> readList(final Context context, final String prefix) {

		final SharedPreferences prefs = context.getSharedPreferences(
				"listOfSongs", Context.MODE_PRIVATE);
		final int size = prefs.getInt(prefix + "_size", 0);
		final List<String> data = new ArrayList<String>(size);

		for (int i = 0; i < size; i++) {

			data.add(prefs.getString(prefix + "_" + i, null));

		}

		Log.d(TAG, "List retrieved");
		return data;

	}

	/**
	 * Starts the first song of the folder after the playing one in the list-mode overview,
	 * wrapping round. With three folders and the song in the third, the first folder is opened. In
	 * hierarchy mode only a toast shows.
	 */
	public void playNextDirectory() {

		if (listOption.contentEquals("2")) {

			if (listOp != null) {

				File file = null;
				int posOfFile;
				int size = listOp.size();

				for (int count = 0; count < size; count++) {

					// Folder paths are compared as strings. If the playing folder is not in
					// listOp, file stays null and nothing plays.
					if (listOp.get(count).toString()
							.equals(playFileType.getParent())) {

						posOfFile = count;

						if ((posOfFile + 1) >= size) {

							String position = listOp.get(0).toString();
							file = new File(position);

							break;

						} else {

							String position = listOp.get(count + 1).toString();
							file = new File(position);

							break;
						}
					}
				}

				if (file != null && file.exists()) {

					getDirectoryList(file.getAbsolutePath());

					// Row 0 of a folder listing is the back placeholder, so index 1 is the first
					// song in sort order.
					File f = new File(path.get(1));

					if (type.getType(f.getName()).equals("mp3")) {

						mp3Position = 1;
						updateSongList();
						sortSongs();
						playFileType = f;
						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						playList.current = f;
						playList.songy = songy;
						playList.dropbox = false;

						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}

				} else {

					return;

				}
			}

		} else {

			Toast.makeText(
					this.getActivity(),
					"Please enable List option instead of hierarchy to enable automatically playing next folder ",
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Index of file's absolute path in path, or -1; since path is in row order, it is also the row
	 * to highlight.
	 */
	public int findFileInTheList(File file) {

		int count = -1;

		if (file != null) {

			for (int i = 0; i < path.size(); i++) {

				if (path.get(i).toString()
						.equals(file.getAbsolutePath())) {

					count = i;
					break;

				}
			}

		} else {

			count = -1;

		}

		return count;

	}

	/**
	 * Binding creates the service if needed. mService stays null until onServiceConnected, so
	 * every play call checks it.
	 */
	public void onStart() {

		super.onStart();

		intentMusic = new Intent(this.getActivity(), MusicService.class);
		this.getActivity().bindService(intentMusic, mConnection,	Context.BIND_AUTO_CREATE);

	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
			mService.setServiceClient(TabStartActivity.this);

			// Plays the file from the Intent. Its folder is listed first, and findFileToPlay
			// starts the file when it appears there; an empty listing starts it directly.
			if (getIntent) {

				getDirectory(playFileType.getParent());
				findFileToPlay(playFileType);

				if (path.size() == 0 && mService != null) {

					playList.current = playFileType;
					mService.processPlayNowRequest();
				}
				getIntent = false;
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {

			mService = null;
		}
	};

	/**
	 * Counts non-hidden mp3 files directly in f, not in its subfolders.
	 */
	public int countSongs() {

		int count = 0;

		if (f != null) {

			File[] files = f.listFiles();

			if (files != null) {

				for (int i = 0; i < files.length; i++) {

					File file = files[i];

					if (!file.isDirectory() && !file.isHidden()) {
						if (type.getType(file.getName()).equals("mp3")) {

							count = count + 1;

						}
					} else {
						continue;
					}
				}
			}
		}

		return count;

	}

	/**
	 * Builds the hierarchy view of one folder. It adds a "../" row unless at "/", then readable,
	 * non-hidden subfolders and mp3 files in "Sortlist" order, filling path in lockstep. When
	 * music folders are chosen, only folders inside them or leading to them are shown. Last, it
	 * highlights the playing song or the folder that leads to it.
	 */
	public void getDirectory(String dirPath) {

		f = new File(dirPath);

		if (f.exists() && f != null) {

			myPath.setText(dirPath);
			files = f.listFiles();

			if (files != null) {

				path = new ArrayList<String>();

				// The count covers only songs directly in this folder.
				int count = countSongs();

				if (count != 0) {

					String musicCount = String.valueOf(count);
					fileCount.setText(musicCount + " Songs");

				} else {

					fileCount.setText("0 Songs");

				}

				String sortValues = getPreferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {

					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {

					Arrays.sort(files, compare.filecomparatorNameD);

				} else if (sortValues.contentEquals("3")) {

					Arrays.sort(files, compare.filecomparatorSizeA);

				} else if (sortValues.contentEquals("4")) {

					Arrays.sort(files, compare.filecomparatorSizeD);

				} else if (sortValues.contentEquals("5")) {

					Arrays.sort(files, compare.filecomparatorDateA);

				} else if (sortValues.contentEquals("6")) {

					Arrays.sort(files, compare.filecomparatorDateD);

				}
				rowItems = new ArrayList<RowItem>();
				item = new RowItem(backImage, "../", "", "");

				// At the root there is no parent row, so path starts with the first entry.
				if (!dirPath.equals("/")) {
					
					rowItems.add(item);
					path.add(f.getParent());
					
					
				}

				// Read again here, so a list style changed in settings applies even when getPrefs
				// has not run.
				simpleList = getPreferences.getString("listMode", "2");

				for (int i = 0; i < files.length; i++) {

					File file = files[i];

					if (!file.isHidden() && file.canRead()) {

						if (file.isDirectory()) {

							// With no chosen music folders, every subfolder is listed.
							if (foldersToLoad == null || foldersToLoad.size() == 0) {

								if (simpleList.contentEquals("1")) {

									item = new RowItem(folderImage,
											file.getName(), "", "");
									rowItems.add(item);
									

								} else if (simpleList.contentEquals("2")) {

									item = new RowItem(folderImage,
											file.getName(), "<DIR>", "");
									rowItems.add(item);
									

								} else if (simpleList.contentEquals("3")) {

									item = new RowItem(folderImage,
											file.getName(), "<DIR>", "");
									rowItems.add(item);
									

								}
								
								path.add(file.getPath());

								// Reset so that a following details count starts from zero.
								countFiles = 0;
							} else {

								// Only show folders inside, or leading to, the chosen music folders
								for (int in = 0; in < foldersToLoad.size(); in++) {

									// Adding "/" to both sides matches whole folder names:
									// "/sdcard/Music2/" does not start with "/sdcard/Music/",
									// while "/sdcard/Music/Rock/" does.
									final String file1 = foldersToLoad.get(in);

									// The chosen folder and what lies below it; a row already
									// listed is not added again.
									if ((file.getAbsolutePath() + "/").startsWith(file1 + "/")
											&& !path.contains(file.getPath())) {

										if (simpleList.contentEquals("1")) {

											item = new RowItem(folderImage,
													file.getName(), "", "");
											rowItems.add(item);
											

										} else if (simpleList.contentEquals("2")) {

											item = new RowItem(folderImage,
													file.getName(), "<DIR>", "");
											rowItems.add(item);
											

										} else if (simpleList.contentEquals("3")) {

											item = new RowItem(folderImage,
													file.getName(), "<DIR>", "");
											rowItems.add(item);
											

										}
										
										path.add(file.getPath());

										countFiles = 0;
									}

									// Ancestors of the chosen folders are listed too, so the user
									// can reach them; the path check keeps a folder from being
									// added twice.
									if (array != null) {

										for (int ini = 0; ini < array.size(); ini++) {

											if (file.getAbsolutePath()
													.equals(array.get(ini)) && !path.contains(file.getPath())) {

												if (simpleList
														.contentEquals("1")) {

													item = new RowItem(
															folderImage,
															file.getName(), "",
															"");
													rowItems.add(item);
													

												} else if (simpleList
														.contentEquals("2")) {

													item = new RowItem(
															folderImage,
															file.getName(),
															"<DIR>", "");
													rowItems.add(item);
													

												} else if (simpleList
														.contentEquals("3")) {

													item = new RowItem(
															folderImage,
															file.getName(),
															"<DIR>", "");
													rowItems.add(item);
													

												}
												
												path.add(file.getPath());
												countFiles = 0;

											}

										}

									}

								}

							}

						} else if (type.getType(file.getName()).equals("mp3")) {

							if (simpleList.contentEquals("1")) {

								item = new RowItem(musicImage, file.getName(), "", "");
								rowItems.add(item);
								

							} else if (simpleList.contentEquals("2")) {

								String size = getFileSize(file.length());

								item = new RowItem(musicImage, file.getName(),	"", size);
								rowItems.add(item);
								

							} else if (simpleList.contentEquals("3")) {

								String size = getFileSize(file.length());
								String artist = getInfo.getArtist(file);

								item = new RowItem(musicImage, file.getName(), artist, size);
								rowItems.add(item);
							

							}

							// The path is added after the row in each case, so the two lists stay
							// aligned.
							path.add(file.getPath());
						}
					}
				}

				// A new adapter each time replaces the old rows and the old highlight.
				adapter = new CustomListViewAdapter(getActivity(), R.layout.row, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);

				String homeDir = getPreferences.getString("homePath", "");
				File exists = new File(homeDir);

				// Only on the first listing, with no usable home folder and a non-empty queue, is
				// the saved song highlighted here.
				if ((homeDir.isEmpty() || !exists.exists()) && firstTime && songy.size() != 0) {

					mp3Position = findFileInTheList(playFileType);

					if (mp3Position != -1) {

						adapter.setNewMusicSelection(mp3Position, true);

					}
				}

				firstTime = false;

				getMusicSelectionDir();

			}
		}
	}

	/**
	 * Sorts the list-mode folders by the "Sortlist" preference and rebuilds listOp, path and rows
	 * in that one order, so a row index finds its folder in all three. When listOp is empty it
	 * does nothing and the old list stays shown.
	 */
	public void sortList() {

		if (listOp.size() == 0) {
			
			return;
			
		} else {

			path = new ArrayList<String>();
			rowItems = new ArrayList<RowItem>();

			String sortValues = getPreferences.getString("Sortlist", "1");
			File[] songFiles = new File[listOp.size()];

			for (int i = 0; i < listOp.size(); i++) {

				songFiles[i] = listOp.get(i);
			}

			if (sortValues.contentEquals("1")) {

				Arrays.sort(songFiles, compare.filecomparatorNameA);

			} else if (sortValues.contentEquals("2")) {

				Arrays.sort(songFiles, compare.filecomparatorNameD);

			} else if (sortValues.contentEquals("3")) {

				Arrays.sort(songFiles, compare.filecomparatorSizeA);

			} else if (sortValues.contentEquals("4")) {

				Arrays.sort(songFiles, compare.filecomparatorSizeD);

			} else if (sortValues.contentEquals("5")) {

				Arrays.sort(songFiles, compare.filecomparatorDateA);

			} else if (sortValues.contentEquals("6")) {

				Arrays.sort(songFiles, compare.filecomparatorDateD);
			}

			listOp.clear();
			for (int i = 0; i < songFiles.length; i++) {

				listOp.add(songFiles[i]);
				path.add(songFiles[i].getPath());

				// Style "1" shows only the folder name; the other styles add the full path under
				// it.
				if (simpleList.contentEquals("1")) {

					item = new RowItem(folderImage, songFiles[i].getName(), "", "");
					rowItems.add(item);
					

				} else {

					item = new RowItem(folderImage, songFiles[i].getName(),
							songFiles[i].getAbsolutePath(), "");
					rowItems.add(item);
					

				}
			}

			adapter = new CustomListViewAdapter(getActivity(), R.layout.row, rowItems);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFastScrollEnabled(true);
			getMusicSelectionDir();

		}

	}

	/**
	 * Equals listOp.size(), or 0 when listOp is null.
	 */
	public int countDirs() {

		int count = 0;

		if (listOp != null) {

			for (int i = 0; i < listOp.size(); i++) {

				count = count + 1;

			}

		} else {

			count = 0;

		}

		return count;

	}

	/**
	 * Builds the list-mode overview. From the folders findMusicDirectories gives, it keeps each
	 * one that directly holds an mp3 file, then sorts and shows them. An empty path label marks
	 * this view for the back key, clicks and delete.
	 */
	public void getDirList() {

		listOp.clear();
		directories = getMusicDirectories();

		if (directories != null) {

			if (directories.size() != 0) {

				for (int i = 0; i < directories.size(); i++) {

					File file1 = new File(directories.get(i).toString());
					File[] list = file1.listFiles();
					// A folder that cannot be listed, or is gone, holds no songs to show.
					if (list == null) {
						continue;
					}

					for (int in = 0; in < list.length; in++) {

						File file = list[in];

						// With a home folder set, only files whose path string starts with the
						// home path count.
						if (homeDirectory) {

							if (file.getAbsolutePath().startsWith(homeDir)) {

								if (type.getType(file.getName()).equals("mp3")) {

									// The first song found is enough; break moves on to the next
									// folder, so each folder is added once.
									listOp.add(file1);

									break;
								}
							}
						} else {

							if (type.getType(file.getName()).equals("mp3")) {

								listOp.add(file1);

								break;

							}
						}
					}
				}

				int count = countDirs();

				// When no folder is found, the count text keeps its last value.
				if (count != 0) {

					String folderCount = String.valueOf(count);
					fileCount.setText(folderCount + " Folders");

				}

				// The empty label is what the other methods test to know the overview is shown;
				// sortList then fills the rows.
				myPath.setText("");
				sortList();
			}

		} else {

			Toast.makeText(this.getActivity(), R.string.nosongs,
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Lists the songs of one folder in list mode: a back row, then readable, non-hidden mp3 files
	 * in "Sortlist" order. Subfolders are not shown. The "back" entry pads path so row indexes
	 * line up; onItemClick handles row 0 before path is read.
	 */
	public void getDirectoryList(String dirPath) {

		f = new File(dirPath);

		if (f != null && f.exists()) {

			myPath.setText(dirPath);
			files = f.listFiles();

			if (files != null) {

				path = new ArrayList<String>();

				int count = countSongs();

				if (count != 0) {

					String musicCount = String.valueOf(count);
					fileCount.setText(musicCount + " Songs");

				} else {

					fileCount.setText("0 Songs");
				}

				String sortValues = getPreferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {

					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {

					Arrays.sort(files, compare.filecomparatorNameD);

				} else if (sortValues.contentEquals("3")) {

					Arrays.sort(files, compare.filecomparatorSizeA);

				} else if (sortValues.contentEquals("4")) {

					Arrays.sort(files, compare.filecomparatorSizeD);

				} else if (sortValues.contentEquals("5")) {

					Arrays.sort(files, compare.filecomparatorDateA);

				} else if (sortValues.contentEquals("6")) {

					Arrays.sort(files, compare.filecomparatorDateD);

				}

				rowItems = new ArrayList<RowItem>();
				item = new RowItem(backImage, "../", "", "");
				rowItems.add(item);
				
				path.add("back");

				for (int i = 0; i < files.length; i++) {

					File file = files[i];

					if (!file.isHidden() && file.canRead()) {

						if (file.isFile()) {

							if (type.getType(file.getName()).equals("mp3")) {

								if (simpleList.contentEquals("1")) {

									item = new RowItem(musicImage, file.getName(), "", "");
									rowItems.add(item);
									

								} else if (simpleList.contentEquals("2")) {

									String size = getFileSize(file.length());

									item = new RowItem(musicImage, file.getName(),	"", size);
									rowItems.add(item);
								

								} else if (simpleList.contentEquals("3")) {

									String size = getFileSize(file.length());
									String artist = getInfo.getArtist(file);

									item = new RowItem(musicImage, file.getName(), artist, size);
									rowItems.add(item);
								

								}

								path.add(file.getPath());

							}

						}

					}

				}

				adapter = new CustomListViewAdapter(getActivity(), R.layout.row, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);
				getMusicSelectionDir();

			}
		}
	}

	/**
	 * Formats a byte count in B, KB or MB, whichever keeps the number below 1024. For example, 800
	 * gives "800 B", 1536 gives "1.5 KB" and 5,242,880 gives "5 MB". At most two decimals are
	 * kept.
	 */
	public String getFileSize(double fileSize) {

		double fileS = 0;
		String type = "";

		if (fileSize < 1024) {

			fileS = fileSize;
			type = "B";

		} else if (fileSize < 1024 * 1024) {

			fileS = fileSize / 1024;
			type = "KB";

		} else if (fileSize < 1024 * 1024 * 1024) {

			fileS = fileSize / 1024 / 1024;
			type = "MB";

		}

		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);
		String size = fi.toString() + " " + type;

		return size;

	}

	/**
	 * Sorts the queue in place by the "Sortlist" preference, so play order matches the listing.
	 */
	public void sortSongs() {

		String sortValues = getPreferences.getString("Sortlist", "1");

		File[] songFiles = new File[songy.size()];

		for (int i = 0; i < songy.size(); i++) {

			songFiles[i] = songy.get(i);

		}

		if (sortValues.contentEquals("1")) {

			Arrays.sort(songFiles, compare.filecomparatorNameA);

		} else if (sortValues.contentEquals("2")) {

			Arrays.sort(songFiles, compare.filecomparatorNameD);

		} else if (sortValues.contentEquals("3")) {

			Arrays.sort(songFiles, compare.filecomparatorSizeA);

		} else if (sortValues.contentEquals("4")) {

			Arrays.sort(songFiles, compare.filecomparatorSizeD);

		} else if (sortValues.contentEquals("5")) {

			Arrays.sort(songFiles, compare.filecomparatorDateA);

		} else if (sortValues.contentEquals("6")) {

			Arrays.sort(songFiles, compare.filecomparatorDateD);

		}

		songy.clear();
		for (int i = 0; i < songFiles.length; i++) {

			songy.add(songFiles[i]);

		}

	}

	/**
	 * Refills the queue with the non-hidden mp3 files of the folder named in the path label. The
	 * label must hold a listable folder path.
	 */
	public void updateSongList() {

		songy.clear();
		File home = new File(myPath.getText().toString());
		File[] list = home.listFiles();

		for (int i = 0; i < list.length; i++) {

			File file = list[i];

			if (!file.isHidden() && type.getType(file.getName()).equals("mp3")) {

				songy.add(file);

			}
		}
	}

	/**
	 * In list mode, row 0 of an opened folder goes back to the overview. Every other row opens the
	 * entry at the same index of path.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (listOption.contentEquals("2")) {

			if (position == 0 && !myPath.getText().equals("")) {

				getDirList();

			} else {
				File file = new File(path.get(position));
				checkDirectory(file, position);
			}

		} else {

			File file = new File(path.get(position));
			checkDirectory(file, position);
		}
	}

	/**
	 * Readable folders open in the current mode's view and unreadable ones are ignored; files go
	 * to openInOtherApp.
	 */
	public void checkDirectory(File file, int position) {

		if (file.isDirectory()) {

			if (file.canRead()) {

				if (listOption.contentEquals("1")) {

					getDirectory(file.getAbsolutePath());

				} else {

					getDirectoryList(file.getAbsolutePath());

				}
			}

		} else {

			openInOtherApp(file, position);

		}
	}

	/**
	 * Plays an mp3 here. The queue becomes the shown folder's songs, sorted like the listing, and
	 * the row at pos is highlighted. Cloud flags are cleared, then the service is asked to play
	 * playList.current. Other file types do nothing.
	 */
	public void openInOtherApp(File file, int pos) {

		if (type.getType(file.getName()).equals("mp3")) {

			mp3Position = pos;
			updateSongList();
			sortSongs();
			playFileType = file;
			adapter.clearMusicSelection();
			adapter.setNewMusicSelection(pos, true);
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

	/**
	 * Back key handling; returns true when it changed the view and false when the activity should
	 * handle the key. Hierarchy mode goes up one folder until "/"; list mode returns from a folder
	 * to the overview.
	 */
	public boolean myOnKeyDown() {

		boolean ret = false;

		if (listOption.contentEquals("1")) {

			if ((f != null) && (!f.getAbsolutePath().equals("/"))) {

				getDirectory(f.getParent());
				ret = true;

				Log.i(TAG, "OnKeyDown succesfull");

			}

		} else {

			if (myPath.getText().equals("")) {

				ret = false;

			} else {

				getDirList();
				ret = true;

			}
		}

		return ret;

	}

	/**
	 * Confirms a delete of the entry saved in mContextFile. As an inner class, it reads the
	 * fragment's fields and reloads its listing.
	 */
	class MyDialogFragment extends DialogFragment {

		Context mContext;

		public MyDialogFragment(Context context) {

			mContext = context;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					mContext);
			alertDialogBuilder.setTitle(getString(R.string.deleteA) + " "
					+ textOfTheFile);
			alertDialogBuilder.setMessage(getString(R.string.areyousure));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The pressed entry itself, also in the folder list overview where no path is
					// shown. Directories are removed in the background and files right away.
					File file = mContextFile;

					if (file.isDirectory()) {

						delete(file);

					} else {

						file.delete();

					}
					// Reloads in the view that was shown.
					checkDirectory(new File(myPath.getText().toString()), 0);
					Toast.makeText(
							getActivity(),
							oldFile.getName().toString() + " "
									+ getString(R.string.bookmarkDel),
							Toast.LENGTH_SHORT).show();
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();

				}
			});
			return alertDialogBuilder.create();

		}

	}

	/**
	 * Asks for a new name for the pressed entry; the renamed file stays in the shown folder f.
	 */
	class RenameDialogFragment extends DialogFragment {

		Context mContext;

		public RenameDialogFragment(Context context) {

			mContext = context;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_new_folder, null);
			final EditText et2 = (EditText) view.findViewById(R.id.foldername);
			et2.setText(textOfTheFile);
			// Preselects the name up to its extension, so "song.mp3" selects "song". A name
			// without a dot is selected whole.
			et2.setSelection(0, textOfTheFile.lastIndexOf(".") == -1 ? textOfTheFile.length() : textOfTheFile.lastIndexOf("."));
			// The keyboard is toggled on here and toggled again by either button to hide it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			et2.requestFocus();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					mContext);
			alertDialogBuilder.setTitle(getString(R.string.rename));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setView(view);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					File newFile = new File(f, et2.getText().toString());
					rename(oldFile, newFile);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}

			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}

			});
			return alertDialogBuilder.create();

		}

	}

	/**
	 * renameTo reports failure with false, which gives the error toast and no reload.
	 */
	private void rename(File oldFile, File newFile) {

		if (oldFile.renameTo(newFile)) {

			// Reloads in the view that was shown.
			checkDirectory(new File(myPath.getText().toString()), 0);
			Toast.makeText(this.getActivity(), R.string.filerenamed,
					Toast.LENGTH_SHORT).show();

		} else {

			Toast.makeText(this.getActivity(), R.string.errorrenaming,
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * The chosen song comes back to onActivityResult under request code 444.
	 */
	public void searchSong(Context context) {

		Intent i = new Intent(context, SearchSongActivity.class);
		startActivityForResult(i, 444);

	}

	/**
	 * Plays file if it is in the current listing, with the same steps as openInOtherApp, and also
	 * scrolls to its row.
	 */
	public void findFileToPlay(File file) {

		if (file != null) {

			for (int i = 0; i < path.size(); i++) {

				if (path.get(i).toString()
						.equals(file.getAbsolutePath())) {

					mp3Position = findFileInTheList(file);

					updateSongList();
					sortSongs();
					playFileType = file;
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(mp3Position, true);
					listView.setSelection(mp3Position);
					playList.current = file;
					playList.songy = songy;
					playList.dropbox = false;

					if (mService != null) {

						mService.processPlayNowRequest();

					}
				}
			}
		}
	}

	/**
	 * Request 444 is a search result whose "dir" extra is a song: its folder is opened and the
	 * song played. Other codes come from the bookmarks screen; its "dirpath" folder opens, or the
	 * storage root if that folder is gone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 444) {
			
			if (resultCode == Activity.RESULT_OK) {
				
				final String extraData = data.getStringExtra("dir");

				File extre = new File(extraData);
				String parent = extre.getParent();

				getDirectory(parent);
				findFileToPlay(extre);
				
			}
			
		} else {
			
			if (resultCode == Activity.RESULT_OK) {
				
				final String extraData = data.getStringExtra("dirpath");
				File extre = new File(extraData);
				
				if (extre.exists()) {
					
					getDirectory(extraData);
					
				} else {
					
					getDirectory(sdcard);
					Toast.makeText(this.getActivity(), R.string.directoryexists, Toast.LENGTH_SHORT).show();
					
				}
			}
		}
	}

	/**
	 * Moves to the song after the current one. When Dropbox or Drive is flagged, the next entry of
	 * that cloud list is played from the cache if present; otherwise BackgroundWork fetches it.
	 * Local songs use the shared queue, and the "playBackOptionFolder" preference decides what
	 * happens at its end.
	 */
	public void playNextSong() {

		playFileType = playList.playFile();

		// Cloud playback: a cloud source is active or the file comes from the cloud cache
		if (playList.getDropbox() || playList.getDrive() || playList.getLan()
				|| (playFileType != null && playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			if (playList.getDropbox()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = false;
					playList.dropbox = true;
					playList.lan = false;

					playFileTypeDropbox = playList.getDropboxPlayFile();
					songyDropbox = playList.getDropboxList();

					if (playFileTypeDropbox != null && songyDropbox != null) {

						int size = songyDropbox.size();

						if (size != 0) {

							// nextRequestDropbox returns the following entry; index 0 afterwards
							// means the list wrapped round.
							playFileTypeDropbox = ProcessPlayRequests.nextRequestDropbox(playFileTypeDropbox, songyDropbox);

							if (playFileTypeDropbox != null) {

								// The cache name is the cloud file name, so a cached copy is found
								// by path alone.
								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDropbox.fileName());

								if (songyDropbox.indexOf(playFileTypeDropbox) == 0) {

									// Option "3" pauses at the end of the list instead of
									// wrapping.
									if (playBackOption.contentEquals("3")) {

										Toast.makeText(
												getActivity(),
												"List finished",
												Toast.LENGTH_SHORT).show();

										if (mService != null) {

											mService.pausePlayer();

										}

									} else {

										// With no cached copy yet, BackgroundWork type 1 gets a
										// link and starts the download.
										if (!playFileType.exists()) {

											new BackgroundWork(1).execute();

										} else {

											playList.current = playFileType;
											playList.currentCacheFile = true;
											playList.currentDropbox = playFileTypeDropbox;

											if (mService != null) {

												mService.processPlayNowRequest();

											}
										}
									}

								} else {

									if (!playFileType.exists()) {

										new BackgroundWork(1).execute();

									} else {

										playList.current = playFileType;
										playList.currentCacheFile = true;
										playList.currentDropbox = playFileTypeDropbox;

										if (mService != null) {

											mService.processPlayNowRequest();

										}

									}
								}
							}

						} else {

							Toast.makeText(getActivity(), "List is empty",
									Toast.LENGTH_SHORT).show();

						}

					}

				} else {

					Toast.makeText(getActivity(), "No internet connection",
							Toast.LENGTH_SHORT).show();

				}

			} else if (playList.getDrive()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = true;
					playList.dropbox = false;
					playList.lan = false;

					playFileTypeDrive = playList.getDrivePlayFile();
					songyDrive = playList.getDriveList();

					if (playFileTypeDrive != null && songyDrive != null) {

						int size = songyDrive.size();

						if (size != 0) {

							playFileTypeDrive = ProcessPlayRequests.nextRequestDrive(playFileTypeDrive, songyDrive);

							if (playFileTypeDrive != null) {

								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDrive.getTitle());

								if (songyDrive.indexOf(playFileTypeDrive) == 0) {

									if (playBackOption.contentEquals("3")) {

										Toast.makeText(getActivity(), "List finished",
												Toast.LENGTH_SHORT).show();

										if (mService != null) {

											mService.pausePlayer();

										}

									} else {

										if (!playFileType.exists()) {

											new BackgroundWork(2).execute();

										} else {

											playList.current = playFileType;
											playList.currentCacheFile = true;
											playList.currentDrive = playFileTypeDrive;

											if (mService != null) {

												mService.processPlayNowRequest();

											}
										}
									}

								} else {

									if (!playFileType.exists()) {

										new BackgroundWork(2).execute();

									} else {

										playList.current = playFileType;
										playList.currentCacheFile = true;
										playList.currentDrive = playFileTypeDrive;

										if (mService != null) {

											mService.processPlayNowRequest();

										}
									}
								}
							}
						} else {

							Toast.makeText(getActivity(), "List is empty",
									Toast.LENGTH_SHORT).show();

						}
					}
				} else {

					Toast.makeText(getActivity(), "No internet connection",	Toast.LENGTH_SHORT)
							.show();

				}
			} 
		} else {

			songy = playList.getList();

			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;
			
			if (playFileType != null && songy != null) {
				
				int size = songy.size();

				if (size != 0) {

					// A normal next starts a fresh shuffle history.
					shuffleSongs.clear();

					playFileType = ProcessPlayRequests.nextRequest(playFileType, songy);

					if (playFileType != null) {

						// Index 0 after nextRequest means the end of the queue was passed. Option
						// "2" moves on to the next music folder, "3" pauses, and any other value
						// loops round.
						if (songy.indexOf(playFileType) == 0) {

							if (playBackOption.contentEquals("2")) {

								playNextDirectory();

							} else if (playBackOption.contentEquals("3")) {

								Toast.makeText(getActivity(), "List finished", Toast.LENGTH_SHORT)
										.show();

								if (mService != null) {

									mService.pausePlayer();

								}
							} else {

								// getMusicSelection reads playFileType, which already holds the
								// next song, so the highlight moves before playback starts.
								getMusicSelection();
								playList.current = playFileType;

								if (mService != null) {

									mService.processPlayNowRequest();

								}

							}
						} else {

							getMusicSelection();
							playList.current = playFileType;

							if (mService != null) {

								mService.processPlayNowRequest();

							}

						}
					}

				} else {

					Toast.makeText(getActivity(), "List is empty",Toast.LENGTH_SHORT).show();

				}
				
			} 
			
		}
	}

	/**
	 * Moves to the song before the current one, like playNextSong but without end-of-list
	 * handling. previousRequest and its cloud forms choose the entry.
	 */
	public void playPreviousSong() {
		
		playFileType = playList.playFile();
		
		// Cloud playback: a cloud source is active or the file comes from the cloud cache
		if (playList.getDropbox() || playList.getDrive() || playList.getLan()
				|| (playFileType != null && playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			if (playList.getDropbox()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = false;
					playList.dropbox = true;
					playList.lan = false;

					playFileTypeDropbox = playList.getDropboxPlayFile();
					songyDropbox = playList.getDropboxList();

					if (playFileTypeDropbox != null && songyDropbox != null) {

						int size = songyDropbox.size();

						if (size != 0) {

							playFileTypeDropbox = ProcessPlayRequests.previousRequestDropbox(playFileTypeDropbox, songyDropbox);

							if (playFileTypeDropbox != null) {

								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDropbox.fileName());

								if (!playFileType.exists()) {

									new BackgroundWork(1).execute();

								} else {

									playList.current = playFileType;
									playList.currentCacheFile = true;
									playList.currentDropbox = playFileTypeDropbox;

									if (mService != null) {

										mService.processPlayNowRequest();

									}

								}
							}
						} else {

							Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();

						}
					}

				} else {

					Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();

				}

			} else if (playList.getDrive()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = true;
					playList.dropbox = false;
					playList.lan = false;

					playFileTypeDrive = playList.getDrivePlayFile();
					songyDrive = playList.getDriveList();

					if (playFileTypeDrive != null && songyDrive != null) {

						int size = songyDrive.size();

						if (size != 0) {

							playFileTypeDrive = ProcessPlayRequests.previousRequestDrive(playFileTypeDrive, songyDrive);

							if (playFileTypeDrive != null) {

								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDrive.getTitle());

								if (!playFileType.exists()) {

									new BackgroundWork(2).execute();

								} else {

									playList.current = playFileType;
									playList.currentCacheFile = true;
									playList.currentDrive = playFileTypeDrive;

									if (mService != null) {

										mService.processPlayNowRequest();

									}
								}
							}
						} else {

							Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();

						}
					}

				} else {

					Toast.makeText(this.getActivity(),	"No internet connection", Toast.LENGTH_SHORT).show();

				}
			} 
		} else {

			songy = playList.getList();

			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;
			
			if (playFileType != null && songy != null) {
				
				int size = songy.size();

				if (size != 0) {

					playFileType = ProcessPlayRequests.previousRequest(playFileType, songy);

					if (playFileType != null) {

						getMusicSelection();
						playList.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}
					}
				} else {

					Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();

				}
				
			} 
			
		}
	}

	/**
	 * Plays a random song of the active list other than the current one, when the list has at
	 * least two. With one song, that song is picked again. Local picks are added to shuffleSongs
	 * so backShuffleSongs can step back.
	 */
	public void shuffleSongs() {
		
		playFileType = playList.playFile();
		
		// Cloud playback: a cloud source is active or the file comes from the cloud cache
		if (playList.getDropbox() || playList.getDrive() || playList.getLan()
				|| (playFileType != null && playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			if (playList.getDropbox()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = false;
					playList.dropbox = true;
					playList.lan = false;

					playFileTypeDropbox = playList.getDropboxPlayFile();
					songyDropbox = playList.getDropboxList();

					if (songyDropbox != null) {

						int size = songyDropbox.size();

						if (size != 0) {

							Random generator = new Random();
							int randomNum = generator.nextInt(size);
							DropboxAPI.Entry randomSong = songyDropbox.get(randomNum);

							// Draws again until the name differs from the current one; with size 1
							// the loop is skipped.
							while (size > 1 && randomSong.fileName().equals(playFileTypeDropbox.fileName())) {

								randomNum = generator.nextInt(size);
								randomSong = songyDropbox.get(randomNum);

							}

							playFileTypeDropbox = randomSong;

							if (playFileTypeDropbox == null) {

								playFileTypeDropbox = songyDropbox.get(0);

							}

							if (playFileTypeDropbox != null) {

								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDropbox.fileName());

								if (!playFileType.exists()) {

									new BackgroundWork(1).execute();

								} else {

									playList.current = playFileType;
									playList.currentDropbox = playFileTypeDropbox;
									playList.currentCacheFile = true;

									if (mService != null) {

										mService.processPlayNowRequest();

									}
								}

							}

						} else {

							Toast.makeText(this.getActivity(), "List is empty", Toast.LENGTH_SHORT).show();

						}
					}

				} else {

					Toast.makeText(this.getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();

				}

			} else if (playList.getDrive()) {

				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {

					playList.drive = true;
					playList.dropbox = false;
					playList.lan = false;

					playFileTypeDrive = playList.getDrivePlayFile();
					songyDrive = playList.getDriveList();

					if (songyDrive != null) {

						int size = songyDrive.size();

						if (size != 0) {

							Random generator = new Random();
							int randomNum = generator.nextInt(size);
							com.google.api.services.drive.model.File randomSong = songyDrive.get(randomNum);

							while (size > 1 && randomSong.getTitle().equals(playFileTypeDrive.getTitle())) {

								randomNum = generator.nextInt(size);
								randomSong = songyDrive.get(randomNum);

							}

							playFileTypeDrive = randomSong;

							if (playFileTypeDrive == null) {

								playFileTypeDrive = songyDrive.get(0);

							}

							if (playFileTypeDrive != null) {

								playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDrive.getTitle());

								if (!playFileType.exists()) {

									new BackgroundWork(2).execute();

								} else {

									playList.current = playFileType;
									playList.currentDrive = playFileTypeDrive;
									playList.currentCacheFile = true;

									if (mService != null) {

										mService.processPlayNowRequest();

									}
								}

							}
						} else {

							Toast.makeText(this.getActivity(), "List is empty", Toast.LENGTH_SHORT).show();

						}
					}
				} else {

					Toast.makeText(getActivity(), "No internet connection",Toast.LENGTH_SHORT).show();

				}
			} 
		} else {

			songy = playList.getList();

			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;

			if (songy != null) {

				int size = songy.size();

				if (size != 0) {

					Random generator = new Random();
					int randomNum = generator.nextInt(size);
					File randomSong = new File(songy.get(randomNum).toString());

					// File equality compares paths, so the current song is matched by its path.
					while (size > 1 && randomSong.equals(playFileType)) {
						
						randomNum = generator.nextInt(size);
						randomSong = new File(songy.get(randomNum).toString());

					}

					playFileType = randomSong;

					if (playFileType == null) {

						playFileType = new File(songy.get(0).toString());

					}

					shuffleSongs.add(playFileType);

					if (playFileType != null) {

						getMusicSelection();
						playList.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}
					}

				} else {

					Toast.makeText(this.getActivity(), "List is empty", Toast.LENGTH_SHORT)
					.show();

				}
			} 
		}
	}

	/**
	 * Steps back through the local shuffle history; cloud songs use playPreviousSong instead.
	 */
	public void backShuffleSongs() {

		playFileType = playList.playFile();

		// Only local playback keeps a shuffle history
		if (!playList.getDropbox() && !playList.getDrive() && !playList.getLan()
				&& (playFileType == null || !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			songy = playList.getList();

			playList.drive = false;
			playList.dropbox = false;
			playList.lan = false;

			if (playFileType != null) {

				// Removes the current song's last entry from the history, so the last remaining
				// entry is the one played before it. If the history is empty afterwards, the
				// current song is replayed.
				int last = shuffleSongs.lastIndexOf(playFileType);
				if (last != -1) shuffleSongs.remove(last);
				int size = shuffleSongs.size();

				if (size != 0) {

					playFileType = shuffleSongs.get(size - 1);

					if (playFileType != null) {

						getMusicSelection();
						playList.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}

				} else if (playFileType != null) {

					getMusicSelection();
					playList.current = playFileType;

					if (mService != null) {

						mService.processPlayNowRequest();

					}
				}
			} 
		} else {
			// A cloud song goes to the previous song of its cloud folder, as without shuffle.
			playPreviousSong();
		}
	}

	/**
	 * Starts the current song again. For a cloud song the cache file is played if present. If it
	 * is not, currentCacheFile is set false and current is left unchanged before the request goes
	 * to the service.
	 */
	public void repeatSong() {

		playFileType = playList.playFile();
		
		// Cloud playback: a cloud source is active or the file comes from the cloud cache
		if (playList.getDropbox() || playList.getDrive() || playList.getLan()
				|| (playFileType != null && playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath()))) {

			if (playList.getDropbox()) {

				playList.dropbox = true;
				playList.drive = false;
				playList.lan = false;
				playFileTypeDropbox = playList.getDropboxPlayFile();

				if (playFileTypeDropbox != null) {

					playFileType = new File(musicCache.getAbsolutePath() + "/" + playFileTypeDropbox.fileName());

					if (!playFileType.exists()) {

						playList.currentCacheFile = false;

					} else {

						playList.current = playFileType;
						playList.currentCacheFile = true;
						
					}

					playList.currentDropbox = playFileTypeDropbox;

					if (mService != null) {

						mService.processPlayNowRequest();

					}
				}

			} else if (playList.getDrive()) {

				playList.dropbox = false;
				playList.drive = true;
				playList.lan = false;

				playFileTypeDrive = playList.getDrivePlayFile();

				if (playFileTypeDrive != null) {

					playFileType = new File(musicCache.getAbsolutePath()
							+ "/" + playFileTypeDrive.getTitle());

					if (!playFileType.exists()) {

						playList.currentCacheFile = false;

					} else {

						playList.current = playFileType;
						playList.currentCacheFile = true;
					
						
					}

					playList.currentDrive = playFileTypeDrive;

					if (mService != null) {

						mService.processPlayNowRequest();

					}
				}

			}

		} else {

			if (playFileType != null) {

				playList.current = playFileType;
				playList.dropbox = false;
				playList.drive = false;
				playList.lan = false;

				if (mService != null) {

					mService.processPlayNowRequest();

				}

			}
		}
	}

	/**
	 * Fetches a cloud song off the main thread. Type 1 is Dropbox: a media link is requested; when
	 * one arrives, playback is requested and a download into the cache starts. Type 2 is Drive:
	 * only the download service is started, with the activity's progress spinner shown meanwhile.
	 */
	private class BackgroundWork extends
			AsyncTask<String, Void, ArrayList<String>> {

		int copy_rtn = 0;
		private int type;

		private BackgroundWork(int type) {

			this.type = type;

		}

		protected void onPreExecute() {

			switch (type) {

			case 1:

				
				AndroidAuthSession session = dropbox.buildSession();

				// The API object is created once and reused by later tasks.
				if (mDBApi == null) {

					mDBApi = new DropboxAPI<AndroidAuthSession>(session);

				}

				// The entry being fetched is recorded in playList before the album listener is
				// called.
				playList.currentDropbox = playFileTypeDropbox;

				if (mService != null) {

					mService.listenerAlbum.getAlbum();

				}

				break;

			case 2:

				
				playList.currentDrive = playFileTypeDrive;

				if (mService != null) {

					mService.listenerAlbum.getAlbum();

				}

				// The indeterminate spinner stays visible until onPostExecute hides it.
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;

			}
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {

			switch (type) {

			case 1:

				try {

					// The link is stored in playList as it is; a DropboxException sets it to null
					// instead.
					final DropboxAPI.DropboxLink dbMediaLink = mDBApi.media(playFileTypeDropbox.path, false);
					playList.dropboxMediaLink = dbMediaLink;
					break;

				} catch (DropboxException e1) {

					e1.printStackTrace();
					// No link: onPostExecute plays nothing.
					playList.dropboxMediaLink = null;
					break;

				}

			default:

				break;
			}

			return null;
		}

		/**
		 * Runs on the main thread after doInBackground has returned.
		 */
		protected void onPostExecute(ArrayList<String> file) {

			switch (type) {

			case 1:
				if (playList.dropboxMediaLink == null) {
					Toast.makeText(getActivity(), R.string.errorfile, Toast.LENGTH_SHORT).show();
					break;
				}
				// The cache file does not exist yet, so currentCacheFile is false while
				// DownloaderService fetches the copy.
				playList.currentCacheFile = false;
				playList.current = playFileType;
				
				final Intent downloadDropbox = new Intent(TabStartActivity.this.getActivity(), DownloaderService.class);
				downloadDropbox.setAction("com.lantetro.player.action.download_dropbox");
				getActivity().startService(downloadDropbox);

				if (mService != null) {

					mService.listenerAlbum.getAlbum();
					mService.processPlayNowRequest();

				}

				break;

			case 2:

				// For Drive, current is set to the cache path before the download service starts.
				playList.current = playFileType;

				final Intent downloadDrive = new Intent(TabStartActivity.this.getActivity(), DownloaderService.class);
				downloadDrive.setAction("com.lantetro.player.action.download_drive");
				getActivity().startService(downloadDrive);
				getActivity().setProgressBarIndeterminateVisibility(false);

				break;
			}

		}
	}
}
