/*
 * Shows a tab that browses Dropbox and Google Drive folders, lists their folders and mp3 files,
 * and hands a chosen track to the bound MusicService through the shared PlayList singleton. The
 * tab opens on an account list built from the "cloud" preferences and the bookmark file. A row
 * click opens a folder, and from then on the text of myPath ("Dropbox…", "Drive…", or empty for
 * the account list) decides how clicks, context menus and Back presses are read. Network work runs
 * in BackgroundWork tasks whose onPostExecute rebuilds the list, while pathDropbox and pathDrive
 * keep the listed entries in row order so that a list position finds its entry. Parent stacks let
 * myOnKeyDown walk back up, and saved preferences for the last folder and the last played file let
 * initialize reopen them on the next start.
 */
package com.lantetro.player;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantetro.player.logic.CustomListViewCloudAdapter;
import com.lantetro.player.logic.DirectoryChooserDialog;
import com.lantetro.player.logic.DirectoryChooserDialog.ChosenDirectoryListener;
import com.lantetro.player.logic.DriveUtil;
import com.lantetro.player.logic.DropboxUtil;
import com.lantetro.player.logic.FileType;
import com.lantetro.player.logic.GetTrackName;
import com.lantetro.player.logic.RowItemCloud;
import com.lantetro.player.logic.Song;
import com.lantetro.player.service.DownloaderService;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.MusicService.LocalBinder;
import com.lantetro.player.service.MusicService.ProgressClient;
import com.lantetro.player.service.PlayList;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment for the cloud tab. It is its own list-click, button-click and service progress
 * listener, so events from the list, from the two buttons and from MusicService all arrive here.
 */
public class TabCloudActivity extends Fragment implements OnItemClickListener,
		OnClickListener, ProgressClient {

	// Song variables
	private int position;
	/**
	 * Row index of the track to highlight. It is set from a clicked row or from a search in the
	 * current listing, where -1 means no match.
	 */
	private int mp3Position;
	String currentDirectoryLan;
	String currentDirectoryDrive;
	private List<Song> data;
	private Bitmap mBitmapToSave;
	String user;

	// Data structure
	private PlayList playList = PlayList.instance;
	/**
	 * Folder under external storage that holds the bookmark file and the temporary file that
	 * deleteFromFile writes.
	 */
	File dir;
	/**
	 * Bookmark file made of line pairs: a label such as "Dropbox Rock", then its Dropbox path or
	 * Drive folder ID.
	 */
	File dataStored;
	/**
	 * Set when a Drive folder is opened by ID from a bookmark or from the saved last folder.
	 * getGoogleList then pushes bookmarkDriveID on the Back stack once and clears the flag.
	 */
	private boolean bookmarkDrive;
	private String bookmarkDriveID;
	/**
	 * True while this tab is the one on screen; onContextItemSelected only acts on items then.
	 */
	boolean bMenuS;
	
	// theme
	private Drawable musicImage;
	private Drawable dropboxIcon;
	private Drawable driveIcon;
	private Drawable folderIcon;
	private Drawable lanIcon;
	private Button go;
	private Button add;

	// Service
	private MusicService mService = null;
	private static String TAG = "playerLantetro";
	/**
	 * Bound in onStart and unbound in unBindService. mService stays null until the connection
	 * arrives, which is why each use of it below checks for null first.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			LocalBinder binder = (LocalBinder) service;
			mService = binder.getService();
			// Registering as the progress client lets the service call turnOnProgress and
			// turnOffProgress to drive the activity's spinner.
			mService.setServiceClientProgress(TabCloudActivity.this);

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;

		}

	};

	// Drive
	private GoogleAccountCredential credential;
	private Drive service;

	// Dropbox
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * Rebuilt from the stored keys each time a Dropbox folder is opened, and from the app key pair
	 * when a new Dropbox login starts in onClick.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;

	// Last played cloud file
	String lastPlayingFile;
	/**
	 * Which cloud the last played file came from ("dropbox", "drive" or "lan"), read in
	 * initialize; null when nothing was saved.
	 */
	String typeCloud;
	boolean bookmarkJump = false;
	boolean firstTime = true;

	// List mode and navigation state
	private String simpleList = "2";
	/**
	 * Entries of the shown Dropbox folder in row order, folders and mp3 files only, so index i is
	 * row i for clicks and context menus.
	 */
	private ArrayList<Entry> pathDropbox = new ArrayList<Entry>();
	/**
	 * The mp3 entries of the shown Dropbox folder, published to PlayList as the Dropbox queue.
	 */
	private ArrayList<Entry> songyDropbox = new ArrayList<Entry>();
	/**
	 * Label of the shown Drive folder, built as "/Name/Sub" from clicked titles. myPath shows
	 * "Drive" plus this text, and Back trims off the last "/name" part.
	 */
	private String ParentDrive = "";
	/**
	 * Dropbox counterpart, shown as "Dropbox" plus this text. When a folder is opened by its path,
	 * this is set to the path itself, such as "/Music/Rock".
	 */
	private String ParentDropbox = "";
	private String ParentLan = "";
	/**
	 * Back stack of Dropbox paths. myOnKeyDown removes the current path and opens the last path
	 * left, or "/" when none remain.
	 */
	private List<String> storeParentIDsDropbox = new ArrayList<String>();

	// Variable declaration (constants)
	private static final int LOADER = 0;
	/**
	 * Task kinds passed to BackgroundWork, which switches on the value in onPreExecute,
	 * doInBackground and onPostExecute.
	 */
	private static final int DELETE_DROPBOX = 1;
	private static final int DOWNLOAD_DROPBOX = 2;
	private static final int RENAME_DROPBOX = 3;
	private static final int RETRIEVE_DROPBOX_URL = 4;
	private static final int RETRIEVE_DROPBOX_FILES = 5;
	private static final int LAN_GET_FILES = 6;
	private static final int DELETE_LAN = 7;
	private static final int DOWNLOAD_LAN = 8;
	private static final int RENAME_LAN = 9;
	private static final int DRIVE_GET_FILES = 16;
	private static final int DELETE_DRIVE = 17;
	private static final int DOWNLOAD_DRIVE = 18;
	private static final int RENAME_DRIVE = 19;
	private static final int RETRIEVE_DRIVE_URL = 20;
	private static final int RETRIEVE_LAN_URL = 21;

	// Context
	private static final int MENU_DELETE = 2;
	/**
	 * Context menu item ids, read back in onContextItemSelected; MENU_DELETE above belongs to the
	 * same range.
	 */
	private static final int MENU_DOWNLOAD = 3;
	private static final int MENU_RENAME = 4;
	private static final int MENU_BOOKMARK = 5;

	// Preferences
	private SharedPreferences getPreferences;
	private String theme;
	boolean portrait;
	boolean screen;

	// Views
	private ListView listView;
	private CustomListViewCloudAdapter adapter;
	private List<RowItemCloud> rowItems;
	private NetworkInfo netInfo;
	private ConnectivityManager conMng;
	private TextView myPath;
	private TextView fileCount;
	private View view;
	boolean added = false;

	// Dynamic variables
	static boolean asyncTask = false;
	/**
	 * External storage root under which the cache, bookmark and data folders are built.
	 */
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	/**
	 * True after initialize restores a cloud track that was playing. The first listing then
	 * rebuilds the song queue, restores the current file by name and asks the service for album
	 * data, and then clears this flag.
	 */
	boolean startup = false;
	private InputMethodManager imm;
	private Intent intentMusic;
	private FileType type;
	FileType fileType;
	DropboxUtil dropbox;
	DriveUtil drive;
	private Entry clickEntryFile;
	private File playFileType;
	private com.google.api.services.drive.model.File playFileTypeDrive;
	private com.google.api.services.drive.model.File mContextFileDrive;
	private Entry mContextFileDropbox;
	private Entry playFileTypeDropbox;
	private com.google.api.services.drive.model.File fileOnClick;
	/**
	 * Cache folder for downloaded tracks. A track whose file already exists here plays without a
	 * new download.
	 */
	File musicCache;
	protected WakeLock mWakeLock;

	@Override
	public void onPause() {
		super.onPause();
		// The screen may turn off once the app is left; onResume takes the lock again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		        // Preferences are read before initialize runs, because it tests theme for the list
		        // divider, and getPrefs and the list builders read listMode from this same object.
		        getPreferences = PreferenceManager
						.getDefaultSharedPreferences(this.getActivity()
								.getBaseContext());
				theme = getPreferences.getString("theme", "1");
				view = inflater.inflate(R.layout.tab_cloud, container, false);
	// Created with mkdirs, so the cache folder and the data folder above it exist before playback
	// or bookmarks use them.
	musicCache = new File(sdcard + "/" + "Android" + "/" + "data" + "/"
				+ "com.lantetro.player" + "/" + "data" + "/" + "cloudcache");
		if (!musicCache.exists()) {
			musicCache.mkdirs();
		}
		
		// bookmark storage
		dir = new File(sdcard + "/" + "Android" + "/" + "data" + "/"
				+ "com.lantetro.player" + "/" + "data");
		dataStored = new File(dir, "bookmarkCloud.txt");

		// create .nomedia
		File f = new File(musicCache.getAbsolutePath() + "/" + ".nomedia");
		// An empty .nomedia file tells the Android media scanner to skip this folder, which keeps
		// cached tracks out of media libraries.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// initialize must run before the theme block, because it looks up the go and add buttons
		// that the block restyles.
		initialize();
		// theme
		if (theme.contentEquals("2") == true) {
			// Themes "2" to "5" restyle the two buttons. Theme "1", the default, keeps the
			// layout's look and only gets a list divider in initialize.
			go.setBackgroundResource(R.layout.custom_button_player_light);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			add.setBackgroundResource(R.layout.custom_button_player_light);
			add.setTextColor(Color.parseColor("#FCFCFC"));
		} else if (theme.contentEquals("3") == true) {
			go.setBackgroundResource(R.layout.custom_button_player_blue);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			add.setBackgroundResource(R.layout.custom_button_player_blue);
			add.setTextColor(Color.parseColor("#FCFCFC"));
		} else if (theme.contentEquals("4") == true) {
			go.setBackgroundResource(R.layout.custom_button_player_green);
			go.setTextColor(Color.parseColor("#FCFCFC"));
			add.setBackgroundResource(R.layout.custom_button_player_green);
			add.setTextColor(Color.parseColor("#FCFCFC"));
		} else if (theme.contentEquals("5") == true) {
			go.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.go_white, 0, 0);
			go.setBackgroundResource(R.layout.custom_button_player_white);
			go.setTextColor(Color.parseColor("#000000"));
			add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.add_black, 0, 0);
			add.setBackgroundResource(R.layout.custom_button_player_white);
			add.setTextColor(Color.parseColor("#000000"));
		}

		// Shown only while the first-visit flag is still set.
		showCloudHelpDialog();
		
		return view;
	}


	/**
	 * Shows the cloud intro dialog only while the "isFull" flag in the "full" preferences is true.
	 * The flag defaults to true and is set false right after the dialog appears, so later visits
	 * skip it.
	 */
	private void showCloudHelpDialog() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"full", Context.MODE_PRIVATE);

		boolean full = settings.getBoolean("isFull", true);
		if (full == true) {

			AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.cloud)
			.setMessage(R.string.cloudMessage)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
			
			// The dialog's message view exists only after show(), which is why its text size is
			// changed after the dialog is displayed.
			TextView textView = (TextView)dialog.findViewById(android.R.id.message);
			textView.setTextSize(14);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isFull", false);
			editor.commit();

		}

	}

	/**
	 * Applies the display preferences on each resume: the orientation lock, the keep-screen-on
	 * wake lock and the list mode.
	 */
	private void getPrefs() {

		// Get the xml/preferences.xml preferences
		portrait = getPreferences.getBoolean("checkboxPortrait", false);
		if (portrait == true) {
			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		screen = getPreferences.getBoolean("screenCheck", false);
		// Any held lock is released before a new one may be taken. Repeated resumes therefore hold
		// at most one lock, and turning the setting off lets the screen dim.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (screen == true) {
			// keep the screen on while this tab is alive
			final PowerManager pm = (PowerManager) this.getActivity()
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");
		}
		// view
		simpleList = getPreferences.getString("listMode", "2");
	}

	/**
	 * Builds the long-press menu from the entry under the row. Folders get bookmark, rename and
	 * delete; mp3 files get download, rename and delete; rows on the account list get delete only.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}
		// Also kept in the field, but onContextItemSelected reads the position from the item's own
		// menu info instead.
		position = info.position;
		// The label prefix tells which list is shown, and the matching list holds its entries in
		// row order.
		if (myPath.getText().toString().startsWith("Dropbox")) {
			Entry fileD = pathDropbox.get(position);
			if (fileD.isDir == true) {
				menu.setHeaderTitle(fileD.fileName());
				menu.setHeaderIcon(folderIcon);
				menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			} else {
				menu.setHeaderTitle(fileD.fileName());
				menu.setHeaderIcon(musicImage);
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);

			}

		} else if (myPath.getText().toString().startsWith("Drive")) {
			com.google.api.services.drive.model.File fileD = pathDrive
					.get(position);
			if (fileD.getMimeType().equals("application/vnd.google-apps.folder")) {
				menu.setHeaderTitle(fileD.getTitle());
				menu.setHeaderIcon(folderIcon);
				menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			} else {
				menu.setHeaderTitle(fileD.getTitle());
				menu.setHeaderIcon(musicImage);
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);

			}

		} else  {

			// On the account list the row's title comes from mContextCloud, which setCloudList
			// fills in the same order as the rows.
			String fileD = mContextCloud.get(position);
			menu.setHeaderTitle(fileD);
			if (fileD.startsWith("Dropbox")) {
				menu.setHeaderIcon(dropboxIcon);
			} else if (fileD.startsWith("Drive")) {
				menu.setHeaderIcon(driveIcon);
			}else if (fileD.startsWith("Lan")) {
				menu.setHeaderIcon(folderIcon);
			}
			menu.add(0, MENU_DELETE, 0, R.string.delete);
		}

	}

	    
	/**
	 * Records whether this tab is on screen, for onContextItemSelected.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
	    super.setUserVisibleHint(isVisibleToUser);
	      
	    if (isVisibleToUser) {
	        bMenuS = true;
	    } else 
	    {
	        bMenuS = false;
	    }
	}
	
	/**
	 * A context item is offered to each fragment in turn, so only the visible tab acts on it and
	 * the others pass it to the superclass. The chosen entry is stored in a field because the
	 * dialogs and BackgroundWork read it later.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
	    if ( bMenuS ) 
	    {
	        AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
	        AdapterView.AdapterContextMenuInfo info = menuInfo;
			int position = info.position;
			// The entry is picked before the switch so that every case below, and the tasks it
			// starts, work on the long-pressed file.
			if (myPath.getText().toString().startsWith("Dropbox")) {
				mContextFileDropbox = pathDropbox.get(position);
			} else if (myPath.getText().toString().startsWith("Drive")) {
				mContextFileDrive = pathDrive.get(position);
			}
			
			switch (item.getItemId()) {

			// delete
			case MENU_DELETE:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					new AlertDialog.Builder(TabCloudActivity.this.getActivity())
							.setTitle("Delete " + mContextFileDropbox.fileName())
							.setIcon(android.R.drawable.ic_dialog_alert)

							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											new BackgroundWork(DELETE_DROPBOX)
													.execute();
										}
									}).show();
				} else if (myPath.getText().toString().startsWith("Drive")) {
					new AlertDialog.Builder(this.getActivity())
							.setTitle("Delete " + mContextFileDrive.getTitle())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											new BackgroundWork(DELETE_DRIVE)
													.execute();
										}
									}).show();
				} else  {
					// On the account list the name and description are read at the same position.
					// An account row has its own name as its description; a bookmark row has its
					// path or folder ID.
					final String fileD = mContextCloud.get(position);
					final String fileDesc = mContextCloudDesc.get(position);
					new AlertDialog.Builder(getActivity())
							.setTitle("Delete " + fileD)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A name that is exactly "Dropbox", "Drive" or "Lan"
											// is an account row. It is stored as two keys in the
											// "cloud" preferences that setCloudList reads, and
											// removing both makes the row disappear on the refresh
											// below.
											if (fileD.equals("Dropbox")) {
												SharedPreferences settings = getActivity()
														.getSharedPreferences(
																"cloud", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.remove("Dropbox");
												editor.remove("Dropboxid");
												editor.commit();
											} else if (fileD.equals("Drive")) {
												SharedPreferences settings = getActivity()
														.getSharedPreferences(
																"cloud", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.remove("Drive");
												editor.remove("Driveid");
												editor.commit();
											} else if (fileD.equals("Lan")) {
												SharedPreferences settings = getActivity()
														.getSharedPreferences(
																"cloud", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.remove("Lan");
												editor.remove("Lanid");
												editor.commit();
											} else if (fileD
													.startsWith("Dropbox")) {
												// A bookmark is removed by deleting its own name
												// line and path line.
												deleteFromFile(fileD, fileDesc);
											} else if (fileD.startsWith("Drive")) {
												deleteFromFile(fileD, fileDesc);
											} else if (fileD.startsWith("Lan")) {
												deleteFromFile(fileD, fileDesc);
											}
											// Rebuilds the account list so the deleted row
											// disappears.
											setCloudList();

										}
									}).show();

				}
				return true;

			// Download
			case MENU_DOWNLOAD:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// The chosen folder is stored in selectedFile before the task starts, because
					// doInBackground builds the target path from it.
					DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
							getActivity(),
							new ChosenDirectoryListener() {
								@Override
								public void onChosenDir(String chosenDir) {
									selectedFile = chosenDir;
									new BackgroundWork(DOWNLOAD_DROPBOX)
											.execute();
								}
							});
					directoryChooserDialog.setNewFolderEnabled(false);
					// m_chosenDir is the folder the chooser opens at first.
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				}else if (myPath.getText().toString().startsWith("Lan")) {
					DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
							getActivity(),
							new ChosenDirectoryListener() {
								@Override
								public void onChosenDir(String chosenDir) {
									selectedFile = chosenDir;
									new BackgroundWork(DOWNLOAD_LAN)
											.execute();
								}
							});
					directoryChooserDialog.setNewFolderEnabled(false);
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				}else if (myPath.getText().toString().startsWith("Drive")) {
					DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
							getActivity(),
							new ChosenDirectoryListener() {
								@Override
								public void onChosenDir(String chosenDir) {
									selectedFile = chosenDir;
									new BackgroundWork(DOWNLOAD_DRIVE)
											.execute();
								}
							});
					directoryChooserDialog.setNewFolderEnabled(false);
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				}
				return true;

			// Rename
			case MENU_RENAME:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// The text box starts with the current name. The same renameDropboxFile field
					// carries the new name for both the Dropbox and the Drive rename task.
					final View view = LayoutInflater.from(getActivity())
							.inflate(R.layout.dialog_new_folder, null);
					final EditText et2 = (EditText) view
							.findViewById(R.id.foldername);
					et2.setText(mContextFileDropbox.fileName());
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.rename)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setView(view)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										
											// Both buttons toggle the soft keyboard so that it
											// closes together with the dialog.
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											renameDropboxFile = et2.getText()
													.toString();
											new BackgroundWork(RENAME_DROPBOX).execute();
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}
									}).show();
				} else if (myPath.getText().toString().startsWith("Drive")) {
					final View view = LayoutInflater.from(getActivity())
							.inflate(R.layout.dialog_new_folder, null);
					final EditText et2 = (EditText) view
							.findViewById(R.id.foldername);
					et2.setText(mContextFileDrive.getTitle());

					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.rename)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setView(view)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											renameDropboxFile = et2.getText()
													.toString();
											new BackgroundWork(RENAME_DRIVE).execute();
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);

										}
									}).show();
				}
				return true;

			// Bookmark
			case MENU_BOOKMARK:
				// A bookmark stores a label prefixed with the cloud's name, plus where to open it:
				// the Dropbox path or the Drive folder ID. setCloudList picks the row icon by that
				// prefix.
				if (myPath.getText().toString().startsWith("Dropbox")) {
					bookmarkFolder("Dropbox " + mContextFileDropbox.fileName(),
							mContextFileDropbox.path);
				} else if (myPath.getText().toString().startsWith("Drive")) {
					bookmarkFolder("Drive " + mContextFileDrive.getTitle(),
							mContextFileDrive.getId());
				}
				return true;

			}
			
		} else {
			return super.onContextItemSelected(item);
		}
		return true;

	}

	/**
	 * Adds a folder to the bookmark list shown under the accounts.
	 */
	private void bookmarkFolder(String name, String id) {

		writeFile(name, id);

	}

	/**
	 * Appends the label and the location as two lines, keeping the name-then-path pairs that
	 * readRaw, setCloudList and deleteFromFile expect.
	 */
	private void writeFile(String name, String path) {

		PrintWriter pw;
		try {
			// The true flag opens the file in append mode, so earlier bookmarks stay; FileWriter
			// creates the file if it is missing.
			pw = new PrintWriter(new FileWriter(dataStored, true));

			pw.println(name);
			pw.println(path);
			pw.flush();
			pw.close();
			Toast.makeText(getActivity(), R.string.bookmarkadded,
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.filenotfound,
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets up the tab after its layout is inflated. It restores the last-played state into
	 * PlayList, finds the views and icons, and reopens the last folder when one was saved and a
	 * network is up; otherwise it shows the account list.
	 */
	public void initialize() {

		// last played cloud file
		SharedPreferences settings = getActivity().getSharedPreferences("cloudlastplayed", Context.MODE_PRIVATE);
		
		// Only the cloud named by the saved type gets its PlayList flag. The saved boolean says
		// whether a track from that cloud was playing.
		typeCloud = settings.getString("cloudlastplayedtype", null);
		if (typeCloud != null) {
			boolean cloud = settings.getBoolean("cloudlastplayed", false);
			if (typeCloud.equals("dropbox")) {
				lastPlayingFile = settings.getString("lastPlayingFile", null);
				playList.dropbox = cloud;
				// A restored track counts as already cached, and startup makes the first listing
				// find it again by name.
				if (cloud == true) {
					startup = true;
					playList.currentCacheFile = true;
				}
			}else if (typeCloud.equals("drive")) {
				lastPlayingFile = settings.getString("lastPlayingFile", null);
				playList.drive = cloud;
				if (cloud == true) {
					startup = true;
					playList.currentCacheFile = true;
				}
			}else if (typeCloud.equals("lan")) {
				lastPlayingFile = settings.getString("lastPlayingFile", null);
				playList.lan = cloud;
				if (cloud == true) {
					startup = true;
					playList.currentCacheFile = true;
				}
			}
		}

		// Two FileType instances are used: fileType filters the rows in the list builders, and
		// type filters the song queues.
		fileType = new FileType();

		// initialize elements
		listView = (ListView) view.findViewById(R.id.lvSongsCloud);
		myPath = (TextView) view.findViewById(R.id.pathSongs);
		fileCount = (TextView) view.findViewById(R.id.fileCountSongs);
		go = (Button) view.findViewById(R.id.bNowPlaying);
		add = (Button) view.findViewById(R.id.bAddCloud);

		type = new FileType();

		// get icons
		musicImage = getResources().getDrawable(R.drawable.music);
		dropboxIcon = getResources().getDrawable(R.drawable.dropbox);
		driveIcon = getResources().getDrawable(R.drawable.drive);
		folderIcon = getResources().getDrawable(R.drawable.directory);
		lanIcon = getResources().getDrawable(R.drawable.lan);

		// context menu
		listView.setOnCreateContextMenuListener(this);

		// initialize imm
		imm = (InputMethodManager) this.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		go.setOnClickListener(this);
		add.setOnClickListener(this);

		// The list starts empty and is filled either by setCloudList or by a folder listing below.
		rowItems = new ArrayList<RowItemCloud>();
		adapter = new CustomListViewCloudAdapter(this.getActivity(), R.layout.row_songs,
				rowItems);

		// initialize DropboxUtil and DriveUtil
		dropbox = new DropboxUtil(this.getActivity());
		// Helper for the saved Google account, Drive file counts and Drive file operations.
		drive = new DriveUtil(this.getActivity());

		conMng = (ConnectivityManager) this.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// The list stays empty while a restored folder loads in the background.
		adapter.clear();

		listView.setAdapter(adapter);

		if (theme.contentEquals("1") == true) {
			listView.setDivider(getResources().getDrawable(
					R.color.IcsBrownDarker));
			listView.setDividerHeight(1);
		}

		// get last cloud path
		SharedPreferences settingsPath = this.getActivity().getSharedPreferences("cloudLastpath",
				Context.MODE_PRIVATE);
		// Written by saveCloudLastPath and cleared by setCloudList, so a value exists only when
		// the app last closed inside a folder.
		String path = settingsPath.getString("cloudLastpath", null);
		if (path != null) {
			// getActiveNetworkInfo returns null when no network is active, which is treated as
			// offline.
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {

				// typeCloud decides how the saved path is read: as a Dropbox path or as a Drive
				// folder ID. With no saved type, the account list is shown.
				if (typeCloud != null) {
					if (typeCloud.equals("dropbox")) {
						storeParentIDsDropbox.clear();
						AndroidAuthSession session = dropbox.buildSession();
						mDBApi = new DropboxAPI<AndroidAuthSession>(session);
						added = false;
						dropBoxPath = path;
						// The root keeps an empty label, so the label reads "Dropbox"; any other
						// path becomes the label itself.
						if (dropBoxPath.equals("/") == false) {
							ParentDropbox = dropBoxPath;
						}
						/* Add the parents to the array,so we can navigate
						with the back button */
						String sub = dropBoxPath;
						// Pushes the path and then each parent, deepest first, stopping when the
						// cut leaves "". For "/Music/Rock" the stack becomes "/Music/Rock",
						// "/Music"; for "/" it holds only "/".
						while (sub.equals("") == false) {
							storeParentIDsDropbox.add(sub);
							sub = sub.substring(0, sub.lastIndexOf("/"));
						}
						new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();

					} else if (typeCloud.equals("drive")) {
						// The Google account name saved by DriveUtil, used to rebuild the
						// credential without showing the picker.
						String account = this
								.getActivity()
								.getSharedPreferences("drive",
										Context.MODE_PRIVATE).getString("drive",
										"");
						credential = GoogleAccountCredential.usingOAuth2(this
								.getActivity(), Arrays
								.asList(DriveScopes.DRIVE));
						credential.setSelectedAccountName(account);
						service = DriveUtil.getDriveService(credential);

						// The folder ID is pushed on the Back stack by getGoogleList once the
						// listing arrives.
						bookmarkDrive = true;
						bookmarkDriveID = path;
						q = "'" + path + "' in parents"
								+ " and trashed=false";
						new BackgroundWork(DRIVE_GET_FILES).execute();
						// This clear runs on the UI thread right after execute and before
						// onPostExecute, so getGoogleList pushes onto an empty stack.
						storeParentIDs.clear();
					}
				} else {
					// get preferences Cloud
					setCloudList();
				}
			} else {
				Toast.makeText(this.getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// get preferences Cloud
			setCloudList();
		}
		
	}

	/**
	 * Opens the Drive folder that holds the playing file and highlights the file. A worker thread
	 * asks the Drive API for the file's parents, then the UI thread lists the first parent with
	 * highlightMp3 set.
	 */
	public void getDriveParent() {

		// Look up the parent folder in a separate thread
		Runnable myRun = new Runnable() {

			public void run() {
					// The worker thread prepares its own Looper before making the blocking network
					// call.
					Looper.myLooper();
				    Looper.prepare();
				
				try {
					parents = service.parents()
							.list(playList.getDrivePlayFile().getId()).execute();
				} catch (IOException e) {
					e.printStackTrace();
					// Without the parent there is no folder to open.
					return;
				}
				
				// View changes and task starts are handed back to the UI thread.
				getActivity().runOnUiThread(new java.lang.Runnable() {
					// EXECUTES IN UI THREAD

					public void run() {

				// This runs only after a lookup that succeeded.
				String FileID = parents.getItems().get(0).getId();

				if (myPath.getText().toString().equals("")) {
					highlightMp3 = true;
					q = "'" + FileID + "' in parents"
							+ " and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();
				}else{
					highlightMp3 = true;
					q = "'" + FileID + "' in parents" + " and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();

				}
					}
				});
			}
		};
		Thread T = new Thread(myRun);
		T.start();

	}
	
	/**
	 * Opens a Dropbox folder as a bookmark does: the label, the Back stack and the saved last
	 * folder follow it.
	 */
	private void openDropboxFolder(String description) {
		storeParentIDsDropbox.clear();
		AndroidAuthSession session = dropbox.buildSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		added = false;
		dropBoxPath = description;
		// The label starts empty, so the root reads as plain "Dropbox".
		ParentDropbox = "";

		if (description.equals("/") == false) {
			/* Add the parents to the array,so we can navigate
			with the back button */
			ParentDropbox = dropBoxPath;
			String sub = dropBoxPath;
			while (sub.equals("") == false) {
				storeParentIDsDropbox.add(sub);
				sub = sub.substring(0, sub.lastIndexOf("/"));
			}
			// The saved path lets initialize reopen this folder on the next start.
			saveCloudLastPath(description);
		} else {
			saveCloudLastPath("/");
		}
		new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
	}

	/**
	 * Jumps the list to the playing track. For Dropbox, the track's folder is compared with the
	 * shown one: if it is already shown the row is highlighted in place; otherwise the folder is
	 * opened with highlightMp3 set, so the new listing highlights it. For Drive, getDriveParent
	 * finds the folder.
	 */
	public void getMusicSelection() {

		netInfo = conMng.getActiveNetworkInfo();
		if (netInfo != null) {

			if (playList.getDropboxPlayFile() != null
					&& playList.getDropbox() == true) {

				// The parent path ends in "/", as "/Music/Cloud/" or "/"; the folder is opened by
				// its path without that slash, as a bookmark names it.
				String d = playList.getDropboxPlayFile().parentPath();
				// For a parent path of "/Music/Cloud/" the folder is "/Music/Cloud"; the
				// one-character root "/" stays "/".
				String folder = d.length() > 1 ? d.substring(0, d.length() - 1) : d;

				String path = myPath.getText().toString();

				if (!path.startsWith("Dropbox")) {
					highlightMp3 = true;
					openDropboxFolder(folder);
				} else {
					// The path text less its "Dropbox" prefix is the shown folder.
					String sub = path.substring("Dropbox".length(),
							path.length());
					// With the label "Dropbox/Music/Cloud", sub is "/Music/Cloud", and adding "/"
					// gives the parent path, so the track's folder is the one shown. At the root,
					// the label "Dropbox" gives "" plus "/", which is "/".
					if ((sub + "/").equals(d)) {
						// The code treats -1 as no match in the listing and then clears any
						// highlight.
						mp3Position = GetTrackName.findFileInTheListDropbox(
								pathDropbox, playList.getDropboxPlayFile());
						if (mp3Position != -1) {
							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);
							listView.setSelection(mp3Position);
						} else {
							adapter.clearMusicSelection();
						}
					} else {
						highlightMp3 = true;
						openDropboxFolder(folder);
					}
				}

			} else if (playList.getDrivePlayFile() != null
					&& playList.getDrive() == true) {

				getDriveParent();

			} else {
				Toast.makeText(getActivity(), R.string.nofileloaded,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles the two buttons. Add asks which cloud to link; now playing jumps to the playing
	 * track.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bAddCloud:

			// The account list is shown first, so a newly linked account appears on it.
			setCloudList();
			final CharSequence[] items = { "DropBox", "Google Drive" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(R.string.add);
			builder.setItems(items, new DialogInterface.OnClickListener() {

				// Index 1 is Google Drive, whose account picker answers in onActivityResult. Index
				// 0 is Dropbox, whose login screen returns to this fragment through onResume.
				public void onClick(DialogInterface dialog, int item) {
					// Do something with the selection
					if (item == 1) {

						netInfo = conMng.getActiveNetworkInfo();
						if (netInfo != null) {
							credential = GoogleAccountCredential
									.usingOAuth2(getActivity(),
											Arrays.asList(DriveScopes.DRIVE));

							startActivityForResult(
									credential.newChooseAccountIntent(),
									REQUEST_ACCOUNT_PICKER);
						} else {
							Toast.makeText(getActivity(),
									"No internet connection",
									Toast.LENGTH_SHORT).show();
						}

					} else if (item == 0) {

						netInfo = conMng.getActiveNetworkInfo();
						if (netInfo != null) {
							AppKeyPair appKeys = new AppKeyPair(APP_KEY,
									APP_SECRET);
							AndroidAuthSession session = new AndroidAuthSession(
									appKeys, ACCESS_TYPE);
							mDBApi = new DropboxAPI<AndroidAuthSession>(session);
							// Tells onResume that a Dropbox login was started, so it finishes the
							// authentication when the app comes back.
							added = true;
							mDBApi.getSession().startAuthentication(
									getActivity());
						} else {
							Toast.makeText(getActivity(),
									"No internet connection",
									Toast.LENGTH_SHORT).show();
						}

					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;

		case R.id.bNowPlaying:
			getMusicSelection();

			break;

		default:
			break;

		}
	}

	/**
	 * Runs on every return to the tab, including the return from the Dropbox login screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Resume preferences
		getPrefs();

		// Dropbox
		if (added) {
			if (mDBApi != null) {
				if (mDBApi.getSession().authenticationSuccessful()) {
					try {
						// Required to complete auth, sets the access token on
						// the session
						mDBApi.getSession().finishAuthentication();

						AccessTokenPair tokens = mDBApi.getSession()
								.getAccessTokenPair();

						// DropboxUtil stores the keys so that later sessions can be rebuilt with
						// buildSession without a new login.
						dropbox.storeKeys(tokens.key, tokens.secret);
						// The account is added with "/" as its location, so a click on it opens
						// the Dropbox root.
						addCloudToSharedPrefs("Dropbox", "/");
						setCloudList();

					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				}
			}
		}
		// Reset on every resume, so a login is finished at most once and a cancelled login leaves
		// nothing pending.
		added = false;

	}

	/**
	 * Stores an account row as two keys: the name under itself, and the location under the name
	 * plus "id". For "Drive" and "/" that gives "Drive"="Drive" and "Driveid"="/".
	 */
	public void addCloudToSharedPrefs(String nameOftheCloud,
			String accountName) {
		SharedPreferences prefs = getActivity().getSharedPreferences("cloud",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(nameOftheCloud, nameOftheCloud);
		edit.putString(nameOftheCloud + "id", accountName);
		edit.commit();
	}

	/**
	 * saveCloud runs first, while myPath still holds the open cloud's label, because it picks the
	 * saved type from that label.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		saveCloud(getActivity());
		unBindService();

		// The lock is released when it is still held, as onPause does.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d(TAG, "WakeLock and screen off");
		}

	}

	// **********************Song*********************//

	// last playling files
	public void saveCloud(Context context) {

		// The old state is wiped first. A label that is neither Dropbox nor Drive therefore leaves
		// no saved type, and initialize then restores nothing.
		SharedPreferences settings = context.getSharedPreferences("cloudlastplayed", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

		SharedPreferences.Editor editor1 = settings.edit();

		// The saved type follows the shown list, and the playing flag comes from PlayList. The
		// file is stored by name only, so a restore matches it by name in the listed folder.
		if (myPath.getText().toString().startsWith("Dropbox")) {
			editor1.putBoolean("cloudlastplayed", playList.getDropbox());
			editor1.putString("cloudlastplayedtype", "dropbox");
			if (playList.getDropboxPlayFile() != null) {
				editor1.putString("lastPlayingFile", playList
						.getDropboxPlayFile().fileName());
			}
		} else if (myPath.getText().toString().startsWith("Drive")) {
			editor1.putBoolean("cloudlastplayed", playList.getDrive());
			editor1.putString("cloudlastplayedtype", "drive");
			if (playList.getDrivePlayFile() != null) {
				editor1.putString("lastPlayingFile", playList
						.getDrivePlayFile().getTitle());
			}
		}

		editor1.commit();
	}

	/**
	 * Unbinds from MusicService and also stops it.
	 */
	public void unBindService() {
       
		getActivity().unbindService(mConnection);
		 getActivity().stopService(intentMusic);
		Log.d(TAG, "unBindService done context => " + " serviceConnection => "
				+ mConnection);
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; mService is set once onServiceConnected
		// arrives.
		intentMusic = new Intent(getActivity(), MusicService.class);
		getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
	}

	// **********************Cloud*********************//
	public void setCloudList() {
		// Rebuilds the account list: account rows from the "cloud" preferences first, then
		// bookmark pairs from the file. mContextCloud and mContextCloudDesc are filled in the same
		// order as the rows, for the context menu.
		adapter.clear();
		mContextCloud.clear();
		mContextCloudDesc.clear();
		SharedPreferences prefs = getActivity().getSharedPreferences("cloud",
				Context.MODE_PRIVATE);

		String dropbox = prefs.getString("Dropbox", null);
		String dropboxID = prefs.getString("Dropboxid", null);
		String drive = prefs.getString("Drive", null);
		String driveID = prefs.getString("Driveid", null);
		String lan = prefs.getString("Lan", null);
		String lanID = prefs.getString("Lanid", null);

		rowItems = new ArrayList<RowItemCloud>();

		// Each account row shows its stored id as the detail text, and onItemClick reads it back
		// as the folder to open.
		if (dropbox != null) {
			item = new RowItemCloud(dropboxIcon, "Dropbox", dropboxID, "");
			rowItems.add(item);
			mContextCloud.add("Dropbox");
			mContextCloudDesc.add("Dropbox");
		}
		// The context-list entry is "Drive", as the row label, which the delete handler and the
		// menu icon test for.
		if (drive != null) {
			item = new RowItemCloud(driveIcon, "Drive", driveID, "");
			rowItems.add(item);
			mContextCloud.add("Drive");
			mContextCloudDesc.add("Drive");
		}

		if (lan != null) {
			item = new RowItemCloud(lanIcon, "Lan", lanID, "");
			rowItems.add(item);
			mContextCloud.add("Lan");
			mContextCloudDesc.add("Lan");
		}

		// pull all cloud library
		if (dataStored.exists()) {
			String title;
			String desc;

			// read the raw file and do the work
			readRaw();

			// populate list
			int size = array.size();
			// readRaw leaves a null after the last line, so the loop stops one entry short and
			// reads two entries per pass. For the lines "Dropbox Rock", "/Rock", "Drive Jazz" and
			// a folder ID, the array has size 5: pass one reads indices 0 and 1, pass two reads 2
			// and 3, and then i reaches 4 and the loop ends.
			for (int i = 0; i < size - 1; i++) {
				title = array.get(i).toString();
				desc = array.get(++i).toString();
				// The icon is chosen from the label text: "Drive" anywhere in it, then "Dropbox",
				// and any other label gets the LAN icon.
				if (title.contains("Drive")) {
					item = new RowItemCloud(driveIcon, title, desc, "");
				} else if (title.contains("Dropbox")) {
					item = new RowItemCloud(dropboxIcon, title, desc, "");
				} else  {
					item = new RowItemCloud(lanIcon, title, desc, "");
				} 
				rowItems.add(item);
				mContextCloud.add(title);
				mContextCloudDesc.add(desc);

			}
		}

		// The account list starts the folder labels and the Back stacks afresh.
		ParentDropbox = "";
		ParentDrive = "";
		storeParentIDsDropbox.clear();
		storeParentIDs.clear();
		// An empty label marks the account list; only in that state does onItemClick read rows by
		// their text.
		myPath.setText("");
		fileCount.setText("");
		adapter = new CustomListViewCloudAdapter(this.getActivity(), R.layout.row_cloud,
				rowItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		listView.setFastScrollEnabled(true);

		// Clearing the saved folder means a restart from here opens on the account list.
		SharedPreferences settings = getActivity().getSharedPreferences("cloudLastpath",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Reads a click according to the shown list. On the account list, the row's name and detail
	 * text pick a cloud and where to open it. Inside a folder, the entry at the same index in
	 * pathDropbox or pathDrive is either a folder to open or a track to play.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		if (myPath.getText().equals("")) {
			TextView c = (TextView) v.findViewById(R.id.rowtextCloud);
			TextView d = (TextView) v.findViewById(R.id.detailCloud);

			String name = c.getText().toString();
			String description = d.getText().toString();

			// Names are tested by prefix, so account rows and bookmark rows such as "Drive Rock"
			// take the same path. The detail text is "/" for an account and the saved location for
			// a bookmark.
			if (name.equals("Drive") || name.startsWith("Drive")) {
				netInfo = conMng.getActiveNetworkInfo();
				if (netInfo != null) {
					String account = this
							.getActivity()
							.getSharedPreferences("drive", Context.MODE_PRIVATE)
							.getString("drive", "");
					credential = GoogleAccountCredential.usingOAuth2(this
							.getActivity(), Arrays.asList(DriveScopes.DRIVE));
					credential.setSelectedAccountName(account);
					service = DriveUtil.getDriveService(credential);

					// A Drive account opens the root through the "root" alias. A bookmark opens
					// its folder ID, which is pushed on the Back stack when the listing arrives.
					if (description.equals("/")) {
						q = "'root' in parents" + " and trashed=false";
						saveCloudLastPath("root");
						new BackgroundWork(DRIVE_GET_FILES).execute();
					} else {
						saveCloudLastPath(description);
						bookmarkDrive = true;
						bookmarkDriveID = description;
						q = "'" + description + "' in parents"
								+ " and trashed=false";
						new BackgroundWork(DRIVE_GET_FILES).execute();
						
					}
					// This runs on the UI thread before the listing returns, so getGoogleList
					// pushes onto an empty stack.
					storeParentIDs.clear();
				} else {
					Toast.makeText(getActivity(), "No internet connection",
							Toast.LENGTH_SHORT).show();
				}
			} else if (name.equals("Dropbox") || name.startsWith("Dropbox")) {
				netInfo = conMng.getActiveNetworkInfo();
				if (netInfo != null) {
					openDropboxFolder(description);
				} else {
					Toast.makeText(getActivity(), "No internet connection",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (myPath.getText().toString().startsWith("Dropbox")) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {

				clickEntryFile = pathDropbox.get(position);

				if (clickEntryFile.isDir) {
					// Entering a folder saves it, extends the label by the folder's name, and
					// pushes its path on the Back stack before listing it.
					saveCloudLastPath(clickEntryFile.path);
					ParentDropbox = ParentDropbox + "/"
							+ clickEntryFile.fileName();
					dropBoxPath = clickEntryFile.path;

					storeParentIDsDropbox.add(dropBoxPath);

					new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				} else {

					// A track click publishes the folder's mp3 list as the queue, highlights the
					// row at once, and then fetches a playable source.
					mp3Position = position;
					updateSongListDropbox();
					playFileTypeDropbox = clickEntryFile;

					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(position, true);

					new BackgroundWork(RETRIEVE_DROPBOX_URL).execute();

				}
			} else {
				Toast.makeText(getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}

		} else if (myPath.getText().toString().startsWith("Drive")) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {

				fileOnClick = pathDrive.get(position);

				if (fileOnClick.getMimeType().equals(
						"application/vnd.google-apps.folder")) {

					// Drive folders are tracked by ID: the ID is saved, pushed on the Back stack
					// and used in the query, while the title only extends the label.
					saveCloudLastPath(fileOnClick.getId());
					String FileID = fileOnClick.getId();

					ParentDriveID = fileOnClick.getId();
					storeParentIDs.add(ParentDriveID);

					ParentDrive = ParentDrive + "/" + fileOnClick.getTitle();

					// For ID abc the query is "'abc' in parents and trashed=false", which lists
					// that folder's children that are not in the trash.
					q = "'" + FileID + "' in parents" + " and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();

				} else {

					mp3Position = position;
					updateSongListDrive();
					playFileTypeDrive = fileOnClick;
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(position, true);

					new BackgroundWork(RETRIEVE_DRIVE_URL).execute();

				}
			} else {
				Toast.makeText(getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	// **********************Drive************************//

	// Authorization
	static final int REQUEST_ACCOUNT_PICKER = 1;
	/**
	 * Request codes routed through onActivityResult.
	 */
	static final int REQUEST_AUTHORIZATION = 2;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
	private static final int REQUEST_CODE_RESOLUTION = 3;

	/**
	 * Finishes the two Google steps. A picked account is saved, added to the account list and its
	 * root is listed. A granted authorization repeats the root listing, and a refused one reopens
	 * the picker.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == this.getActivity().RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = DriveUtil.getDriveService(credential);
					drive.saveGoogleAccount(getActivity(), accountName);
					// Saved with "/" as its location, so a click on the account opens the root.
					addCloudToSharedPrefs("Drive", "/");
					setCloudList();

					q = "'root' in parents" + " and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == this.getActivity().RESULT_OK) {
				q = "'root' in parents" + " and trashed=false";
				new BackgroundWork(DRIVE_GET_FILES).execute();
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;

		}
	}

	/**
	 * Saves the open folder under "cloudLastpath": a Dropbox path, or a Drive folder ID or "root".
	 * initialize reads it together with the saved cloud type to reopen the folder.
	 */
	public void saveCloudLastPath(String path) {
		SharedPreferences settings = getActivity().getSharedPreferences("cloudLastpath",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cloudLastpath", path);
		editor.commit();
	}

	// cloud path
	private String dropBoxPath = "/";
	/**
	 * Raw listing of the current Dropbox folder. retrieveAllDropboxFiles fills it on the worker
	 * thread, and setDropboxList turns it into rows on the UI thread.
	 */
	ArrayList<Entry> listOfDropboxEntries = new ArrayList<Entry>();
	ArrayList<Entry> selectedDropboxFiles = new ArrayList<Entry>();

	/**
	 * Turns listOfDropboxEntries into rows, keeping folders and the files that FileType calls
	 * "mp3". listMode "1" shows names only; "2" and "3" also show the size (or "<DIR>") and the
	 * date. After the loop it sets the label, the count and a new adapter.
	 */
	public void setDropboxList() {

		if (listOfDropboxEntries != null) {
			if (listOfDropboxEntries.size() != 0) {
				// pathDropbox is rebuilt alongside the rows so that both stay in the same order.
				pathDropbox.clear();
				rowItems = new ArrayList<RowItemCloud>();

				for (int i = 0; i < listOfDropboxEntries.size(); i++) {
					Entry file = listOfDropboxEntries.get(i);
					String viewValues;
					viewValues = getPreferences.getString("listMode", "2");
					if (file.isDir == true) {

						String a = file.fileName();
						if (viewValues.contentEquals("2") == true) {
							// The date keeps the text before its last space, so "Sat, 21 Aug 2010
							// 22:31:20 +0000" becomes "Sat, 21 Aug 2010 22:31:20".
							String modified = file.modified.toString()
									.substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItemCloud(folderIcon, a, "<DIR>",
									modified);
							rowItems.add(item);

						} else if (viewValues.contentEquals("1") == true) {
							item = new RowItemCloud(folderIcon, a, "", "");
							rowItems.add(item);
						} else if (viewValues.contentEquals("3") == true) {
							String modified = file.modified.toString()
									.substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItemCloud(folderIcon, a, "<DIR>",
									modified);
							rowItems.add(item);
						}

						// pathDropbox must stay in the same order as rowItems. Context menus
						// and clicks look an entry up by list position.
						pathDropbox.add(file);

					} else {
						String a = file.fileName();
						// only mp3 files are listed
						if (fileType.getType(file.fileName()).equals("mp3")) {

							if (viewValues.contentEquals("2") == true) {
								String size = file.size;
								String modified = file.modified.toString()
										.substring(
												0,
												file.modified.toString()
														.lastIndexOf(" "));

								item = new RowItemCloud(musicImage, a, size,
										modified);
								rowItems.add(item);
							} else if (viewValues.contentEquals("1") == true) {
								item = new RowItemCloud(musicImage, a, "", "");
								rowItems.add(item);
							} else if (viewValues.contentEquals("3") == true) {
								String size = file.size;
								String modified = file.modified.toString()
										.substring(
												0,
												file.modified.toString()
														.lastIndexOf(" "));

								item = new RowItemCloud(musicImage, a, size,
										modified);
								rowItems.add(item);
							}

							pathDropbox.add(file);

						}
					}
				}
				// The label is "Dropbox" plus ParentDropbox, such as "Dropbox/Music".
				myPath.setText("Dropbox" + ParentDropbox);

				// The count is taken over all listed entries, before the mp3 filter.
				fileCount.setText(String.valueOf(dropbox
						.fileCountDropbox(listOfDropboxEntries)) + " files");
				adapter = new CustomListViewCloudAdapter(this.getActivity(),
						R.layout.row_cloud, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);

				// On the first listing after a restore, the queue and the current file are rebuilt
				// and the service is asked for the album data.
				if (playList.getDropbox() == true && startup == true) {
					updateSongListDropbox();
					if (mService != null) {
						mService.listenerAlbum.getAlbum();
					}

				}
				startup = false;

			} else {
				// An empty folder shows no rows.
				pathDropbox.clear();
				adapter.clear();
				myPath.setText("Dropbox" + ParentDropbox);
				fileCount.setText("0 files");
				showToast("Couldn't retrieve data. List is empty");
			}
		}
	}

	/**
	 * Fills listOfDropboxEntries with the non-deleted children of path, asking for at most 1000
	 * entries with the listing flag set. A Dropbox error leaves the list empty, and setDropboxList
	 * then shows an empty folder.
	 */
	public void retrieveAllDropboxFiles(DropboxAPI<AndroidAuthSession> mDBApi,
			String path) {

		listOfDropboxEntries.clear();
		Entry existingEntry;

		try {
			existingEntry = mDBApi.metadata(path, 1000, null, true, null);
			java.util.Iterator<Entry> contents = existingEntry.contents
					.iterator();

			while (contents.hasNext()) {
				Entry ent = contents.next();
				if (ent.isDeleted == false)
					listOfDropboxEntries.add(ent);
			}

		} catch (DropboxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the mp3 entries of pathDropbox as PlayList's Dropbox queue. During a restore it
	 * also finds the last played file by name; when names repeat, the last match in the list wins.
	 */
	public void updateSongListDropbox() {

		songyDropbox.clear();

		for (int i = 0; i < pathDropbox.size(); i++) {
			Entry file = pathDropbox.get(i);
			if (type.getType(file.fileName()).equals("mp3")) {
				songyDropbox.add(file);
			}
		}
		playList.songyDropbox = songyDropbox;

		if (playList.getDropbox() == true && startup == true) {

			for (int i = 0; i < songyDropbox.size(); i++) {
				Entry file = songyDropbox.get(i);
				if (lastPlayingFile != null) {
					if (lastPlayingFile.equals(file.fileName())) {
						playFileTypeDropbox = file;
						playList.currentDropbox = playFileTypeDropbox;
					}
				}
			}
		}
	}

	/**
	 * Formats a byte count in steps of 1024 with up to two decimals: 512 gives "512 B", 1536 gives
	 * "1.5 KB" and 2621440 gives "2.5 MB". A value of 1024³ or more matches no branch, so fileS
	 * stays 0 and type stays empty, giving "0 ".
	 */
	public String getFileSize(double fileSize) {

		double fileS = 0;
		String type = "";

		if (fileSize < 1024) {
			fileS = fileSize;
			type = "B";
		} else if (fileSize < (1024 * 1024)) {
			fileS = fileSize / 1024;
			type = "KB";
		} else if (fileSize < (1024 * 1024 * 1024)) {
			fileS = fileSize / 1024 / 1024;
			type = "MB";
		}

		// Format the value with at most two decimals
		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);

		String size = fi + " " + type;
		return size;

	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		error.show();
	}

	// Listener Context back button
	public boolean myOnKeyDown() {

		// Handles Back inside a listing. It returns true when it acted and false when the account
		// list is shown. At a cloud's root it brings back the account list.
		if (myPath.getText().equals("Dropbox")) {
			setCloudList();
			return true;
		}

		if (myPath.getText().toString().startsWith("Dropbox")) {
			// Example, starting from the root: after opening "/Music" and then "/Music/Rock", the
			// stack is "/Music", "/Music/Rock". Back removes "/Music/Rock" and lists "/Music", and
			// the label "/Music/Rock" is cut at its last "/" to "/Music".
			storeParentIDsDropbox.remove(dropBoxPath);
			if (storeParentIDsDropbox.size() == 0) {
				dropBoxPath = "/";
			} else {
				dropBoxPath = storeParentIDsDropbox.get(storeParentIDsDropbox
						.size() - 1);
			}
			ParentDropbox = ParentDropbox.substring(0,
					ParentDropbox.lastIndexOf("/"));
			new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
			return true;
		}else if (myPath.getText().equals("Lan")) {
			setCloudList();
			return true;
		}

		else if (myPath.getText().toString().equals("Drive")) {
			setCloudList();
			return true;
		}

		else if (myPath.getText().toString().startsWith("Drive")) {

			// Drive Back works the same way on folder IDs and falls back to "root" when the stack
			// empties. The label "/Music/Rock" becomes "/Music".
			storeParentIDs.remove(ParentDriveID);
			if (storeParentIDs.size() == 0) {
				ParentDriveID = "root";
			} else {
				ParentDriveID = storeParentIDs.get(storeParentIDs.size() - 1);
			}

			ParentDrive = ParentDrive.substring(0, ParentDrive.lastIndexOf("/"));
			q = "'" + ParentDriveID + "' in parents" + " and trashed=false";
			new BackgroundWork(DRIVE_GET_FILES).execute();
			return true;
		}

		return false;
	}

	// ************************Read File*********************//
	private ArrayList<String> array = new ArrayList<String>();

	/**
	 * Loads the bookmark file into array, one entry per line.
	 */
	private void readRaw() {

		array.clear();
		InputStream is = null;
		try {
			is = new FileInputStream(dataStored);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 8192);

		String test;
		try {
			// Each readLine result is added before it is tested, so the array ends with a null;
			// setCloudList stops one entry short to skip it.
			do {

				test = br.readLine();
				array.add(test);

			} while (test != null);

			isr.close();
			is.close();
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Rewrites the bookmark file without the given line
	public void deleteFromFile(String line, String path) {
		// Copies the bookmark file to a temporary file, leaving out the first name-and-path pair
		// whose lines both match after trimming, and then replaces the bookmark file with the
		// copy.
		File tempFile = new File(dir, "myTempFile.txt");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(dataStored));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(tempFile));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String lineToRemove = line;
		String currentLine;
		boolean removed = false;

		try {
			while ((currentLine = br.readLine()) != null) {
				// Lines go in pairs, a name and its path; only the first pair that matches both
				// is left out.
				String pathLine = br.readLine();
				if (!removed && currentLine.trim().equals(lineToRemove) && pathLine != null
						&& pathLine.trim().equals(path)) {
					removed = true;
					continue;
				}
				pw.println(currentLine);
				if (pathLine != null)
					pw.println(pathLine);
				pw.flush();

			}
			pw.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The old file is deleted before the rename so the copy can take its name.
		dataStored.delete();
		tempFile.renameTo(dataStored);

	}

	// ************************Async*********************//

	private ArrayList<String> mContextCloud = new ArrayList<String>();
	private ArrayList<String> mContextCloudDesc = new ArrayList<String>();

	/**
	 * New name typed in the rename dialog, read by both the Dropbox and the Drive rename task.
	 */
	String renameDropboxFile;
	/**
	 * Local folder picked for a download, set by the directory chooser.
	 */
	String selectedFile = "";
	String m_chosenDir = "";
	/**
	 * When set, the next Drive or Dropbox listing highlights the playing track and scrolls to it.
	 */
	boolean highlightMp3 = false;
	String lanPath = null;
	/**
	 * Drive listing filled on the worker thread and handed to getGoogleList.
	 */
	private List<com.google.api.services.drive.model.File> resultDriveFiles = new ArrayList<com.google.api.services.drive.model.File>();
	/**
	 * Drive entries of the shown folder in row order, folders and mp3 files only.
	 */
	private ArrayList<com.google.api.services.drive.model.File> pathDrive = new ArrayList<com.google.api.services.drive.model.File>();
	private RowItemCloud item;
	/**
	 * Drive query for the next DRIVE_GET_FILES task, always of the form "'id' in parents and
	 * trashed=false".
	 */
	private String q;
	/**
	 * ID of the shown Drive folder; Back removes it from storeParentIDs.
	 */
	private String ParentDriveID = "";
	/**
	 * Back stack of Drive folder IDs; "root" is included when the first listed file sits in the
	 * root.
	 */
	private List<String> storeParentIDs = new ArrayList<String>();
	/**
	 * The mp3 entries of the shown Drive folder, published to PlayList.
	 */
	private ArrayList<com.google.api.services.drive.model.File> songyDrive = new ArrayList<com.google.api.services.drive.model.File>();
	String password = "";
	/**
	 * Result of the parent lookup in getDriveParent, written on its worker thread and read on the
	 * UI thread.
	 */
	ParentList parents = null;
	/**
	 * Runs one network operation off the UI thread, chosen by the type given to the constructor.
	 * onPreExecute shows a spinner or a dialog, doInBackground calls Dropbox or Drive and records
	 * the outcome in the result fields, and onPostExecute reports it and refreshes the listing.
	 */
	private class BackgroundWork extends
			AsyncTask<String, Void, ArrayList<String>> {

		/**
		 * Result codes set in doInBackground and read in onPostExecute, where 0 means success. The
		 * Dropbox calls here set -1 on failure; the Drive codes come from DriveUtil.
		 */
		int copy_rtn;
		int delete_rtn;
		private ProgressDialog pr_dialog;
		int rename_rtn;
		private int type;

		private BackgroundWork(int type) {
			this.type = type;
		}

		protected void onPreExecute() {
			Context mContext = TabCloudActivity.this.getActivity();
			switch (type) {
			case DELETE_DROPBOX:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case DOWNLOAD_DROPBOX:
				pr_dialog = ProgressDialog.show(mContext, "Please wait",
						"Downloading...", true, true);
				// The user cannot dismiss this dialog; onPostExecute dismisses it.
				pr_dialog.setCancelable(false);
				break;
			case LAN_GET_FILES:
				TabCloudActivity.this.getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DELETE_LAN:
				TabCloudActivity.this.getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DOWNLOAD_LAN:
				pr_dialog = ProgressDialog.show(mContext, "Please wait",
						"Downloading...", true, true);
				pr_dialog.setCancelable(false);
				break;
			case RENAME_LAN:
				TabCloudActivity.this.getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case RENAME_DROPBOX:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case RETRIEVE_DROPBOX_URL:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case DRIVE_GET_FILES:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case RETRIEVE_DROPBOX_FILES:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case DELETE_DRIVE:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case DOWNLOAD_DRIVE:
				pr_dialog = ProgressDialog.show(mContext, "Please wait",
						"Downloading...", true, true);
				break;
			case RENAME_DRIVE:
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
				break;
			case RETRIEVE_DRIVE_URL:
				// Playback is paused before a new Drive track is prepared.
				if (mService != null) {
					mService.pausePlayer();
				}
				break;
			case RETRIEVE_LAN_URL:
				if (mService != null) {
					mService.pausePlayer();
				}
				break;

			}

		}

		protected ArrayList<String> doInBackground(String... params) {
			// Static flag marking that a task is running; onPostExecute clears it.
			asyncTask = true;
			switch (type) {
			case DELETE_DROPBOX:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					if (mContextFileDropbox.isDir) {

						try {
							// A folder is deleted by its path with a trailing "/".
							mDBApi.delete(mContextFileDropbox.path + "/");
							delete_rtn = 0;

						} catch (DropboxException e) {
							e.printStackTrace();
							delete_rtn = -1;
						}

					} else {

						try {
							mDBApi.delete(mContextFileDropbox.path);
							delete_rtn = 0;

						} catch (DropboxException e) {
							e.printStackTrace();
							delete_rtn = -1;
						}

					}

				}

				break;
			case DOWNLOAD_DROPBOX:
				if (myPath.getText().toString().startsWith("Dropbox")) {

					// The file is saved in the chosen folder under its Dropbox name, and
					// DropboxUtil's return code decides the toast.
					copy_rtn = dropbox.download(mDBApi, mContextFileDropbox.path, selectedFile
							+ "/" + mContextFileDropbox.fileName());
				}
				break;
			case RENAME_DROPBOX:
				if (myPath.getText().toString().startsWith("Dropbox")) {

					try {
						// The move target is built from the file's own folder, whose path ends
						// in "/", so a rename keeps the file in its folder.
						mDBApi.move(mContextFileDropbox.path, mContextFileDropbox.parentPath()
								+ renameDropboxFile);
						rename_rtn = 0;

					} catch (DropboxException e) {
						e.printStackTrace();
						rename_rtn = -1;
					}

				}
				break;
			case DRIVE_GET_FILES:
				try {
					// An IOException here leaves resultDriveFiles as it was, so onPostExecute
					// shows the previous listing again.
					resultDriveFiles = retrieveAllFiles(service, q);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case DELETE_DRIVE:

				if (myPath.getText().toString().startsWith("Drive")) {
					delete_rtn = DriveUtil.deleteFileDrive(service,
							mContextFileDrive.getId());
				}

				break;
			case DOWNLOAD_DRIVE:
				if (myPath.getText().toString().startsWith("Drive")) {
					try {
						// The stream is written to a file named after the Drive title inside the
						// chosen folder. Any exception, including a failed open, counts as a
						// failure.
						File cp_file = new File(selectedFile,
								mContextFileDrive.getTitle());
						InputStream is = DriveUtil.download(service,
								mContextFileDrive);
						OutputStream os = new FileOutputStream(cp_file);
						try {
							copy_rtn = DriveUtil.downloadFile(is, os);
						} finally {
							os.close();
							if (is != null) {
								is.close();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						copy_rtn = -1;
					}
				}
				break;
			case RENAME_DRIVE:
				if (myPath.getText().toString().startsWith("Drive")) {
					rename_rtn = DriveUtil.renameFileDrive(service,
							mContextFileDrive.getId(), renameDropboxFile);
				}
				break;
			case RETRIEVE_DRIVE_URL:
				// For Drive only the cache file is resolved here; onPostExecute starts a download
				// when the file is missing.
				playFileType = new File(musicCache.getAbsolutePath() + "/"
						+ playFileTypeDrive.getTitle());
				break;
			case RETRIEVE_DROPBOX_URL:
				playFileType = new File(musicCache.getAbsolutePath() + "/"
						+ playFileTypeDropbox.fileName());
				// A Dropbox track that is missing from the cache gets a media link, which is
				// stored in PlayList.
				if (playFileType.exists() == false) {

					try {
						DropboxLink dropboxMediaLink = mDBApi.media(
								playFileTypeDropbox.path, false);
						playList.dropboxMediaLink = dropboxMediaLink;
					} catch (DropboxException e) {
						e.printStackTrace();
						// No link: onPostExecute plays nothing.
						playList.dropboxMediaLink = null;
					}

				}
				break;
			case RETRIEVE_DROPBOX_FILES:
				// Lists dropBoxPath, which the caller set before starting the task.
				retrieveAllDropboxFiles(mDBApi, dropBoxPath);
				break;
			}

			return null;

		}

		/**
		 * Runs on the UI thread. Delete and rename tasks start a new listing of the same folder so
		 * the change shows.
		 */
		protected void onPostExecute(final ArrayList<String> file) {
			asyncTask = false;
			switch (type) {
			case DELETE_DROPBOX:
				if (delete_rtn == 0) {
					showToast("Delete successfull !");
				} else {
					showToast("Delete operation failed");
				}

				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();

				break;
			case DOWNLOAD_DROPBOX:
				if (copy_rtn == 0) {
					showToast("File successfully downloaded");
				} else {
					showToast("Download operation failed");
				}
				pr_dialog.dismiss();
				break;
			case RENAME_DROPBOX:

				if (rename_rtn == 0) {
					showToast("File successfully renamed");
				} else {
					showToast("Rename operation failed");
				}

				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();

				break;

			case DRIVE_GET_FILES:
				getGoogleList(resultDriveFiles);
				// Set by getMusicSelection or getDriveParent. The playing file's row is looked up
				// in the new listing, and -1 clears the highlight.
				if (highlightMp3) {
					mp3Position = GetTrackName.findFileInTheListDrive(
							pathDrive, playList.getDrivePlayFile());
					if (mp3Position != -1) {
						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);
					} else {
						adapter.clearMusicSelection();
					}
				}
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
				break;
			case DELETE_DRIVE:
				if (delete_rtn == 0) {
					showToast("Delete successfull !");
				} else {
					showToast("Delete operation failed");
				}
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(DRIVE_GET_FILES).execute();
				break;
			case DOWNLOAD_DRIVE:
				if (copy_rtn == 0) {
					showToast("File successfully downloaded");
				} else {
					showToast("Download operation failed");
				}
				pr_dialog.dismiss();
				break;
			case RENAME_DRIVE:

				if (rename_rtn == 0) {
					showToast("File successfully renamed");
				} else {
					showToast("Rename operation failed");
				}

				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(DRIVE_GET_FILES).execute();

				break;

			case RETRIEVE_DRIVE_URL:

				// Marks Drive as the playing cloud and publishes the track and the queue. A track
				// missing from the cache is fetched by DownloaderService; a cached one is played
				// at once.
				playList.drive = true;
				playList.dropbox = false;
				playList.lan = false;
				playList.current = playFileType;
				playList.currentDrive = playFileTypeDrive;
				playList.songyDrive = songyDrive;
				if (playFileType.exists() == false) {
					playList.currentCacheFile  = false;
					Intent download = new Intent(
							TabCloudActivity.this.getActivity(),
							DownloaderService.class);
					download.setAction("com.lantetro.player.action.download_drive");
					TabCloudActivity.this.getActivity().startService(download);

				} else {
					playList.currentCacheFile  = true;
					if (mService != null) {
						mService.processPlayNowRequest();
					}
				}
				break;
			case RETRIEVE_DROPBOX_URL:
				// With no cached file and no media link there is nothing to play, so only the
				// error is shown.
				if (playFileType.exists() == false && playList.dropboxMediaLink == null) {
					showToast(getString(R.string.errorfile));
					TabCloudActivity.this.getActivity().setProgressBarIndeterminateVisibility(false);
					break;
				}
				playList.dropbox = true;
				playList.drive = false;
				playList.lan = false;
				playList.current = playFileType;
				
				playList.currentDropbox = playFileTypeDropbox;
				playList.songyDropbox = songyDropbox;
				// A missing track is handed to DownloaderService, and the play request below is
				// sent in both cases.
				if (playFileType.exists() == false) {
					playList.currentCacheFile  = false;
					Intent download = new Intent(
							TabCloudActivity.this.getActivity(),
							DownloaderService.class);
					download.setAction("com.lantetro.player.action.download_dropbox");
					TabCloudActivity.this.getActivity().startService(download);

				} else {
					playList.currentCacheFile  = true;
					TabCloudActivity.this.getActivity().setProgressBarIndeterminateVisibility(false);
				}
				if (mService != null) {
					mService.processPlayNowRequest();
				}
				break;
			case RETRIEVE_DROPBOX_FILES:
				// setDropboxList runs before the highlight search because it rebuilds pathDropbox
				// and the adapter that the search uses.
				setDropboxList();
				if (highlightMp3) {
					mp3Position = GetTrackName.findFileInTheListDropbox(
							pathDropbox, playList.getDropboxPlayFile());
					if (mp3Position != -1) {
						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);
					} else {
						adapter.clearMusicSelection();
					}
				}
				TabCloudActivity.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);

				break;

			}
		}
	}

	/**
	 * Collects every page of a Drive file query. Each page's items are added and its next page
	 * token is set, and the loop stops when the token is null or empty. A recoverable auth error
	 * opens Google's consent screen, answered in onActivityResult with REQUEST_AUTHORIZATION. Any
	 * other IOException clears the token and ends the loop with the items gathered so far.
	 */
	public List<com.google.api.services.drive.model.File> retrieveAllFiles(
			Drive service, String q) throws IOException {

		List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		com.google.api.services.drive.Drive.Files.List request = service
				.files().list().setQ(q);

		do {
			try {
				FileList files = request.execute();

				result.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} catch (UserRecoverableAuthIOException e) {
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IOException e) {
				System.out.println("An error occurred: " + e);
				request.setPageToken(null);
			}

		} while (request.getPageToken() != null
				&& request.getPageToken().length() > 0);

		return result;

	}

	/**
	 * Turns a Drive listing into rows in the same way as setDropboxList: folders are found by the
	 * Drive folder MIME type, files are kept when FileType calls them "mp3", and pathDrive is kept
	 * in row order. It then pushes the Back stack entries, sets the label and count, and rebuilds
	 * the queue on a restore.
	 */
	public void getGoogleList(List<com.google.api.services.drive.model.File> files) {

		// A null list shows the toast, while an empty list shows no rows.
		if (files != null) {
			if (files.size() != 0) {
				rowItems = new ArrayList<RowItemCloud>();
				pathDrive.clear();
				for (int i = 0; i < files.size(); i++) {
					com.google.api.services.drive.model.File file = files.get(i);
					String viewValues;
					viewValues = getPreferences.getString("listMode", "2");
					if (file.getMimeType().equals(
							"application/vnd.google-apps.folder")) {

						String a = file.getTitle();
						if (viewValues.contentEquals("2") == true) {
							// RFC 3339 dates such as "2013-05-01T10:20:30.000Z" are cut before the
							// last "T", giving "2013-05-01".
							String modified = file.getModifiedDate().toString()
									.substring(
											0,
											file.getModifiedDate().toString()
													.lastIndexOf("T"));
							item = new RowItemCloud(folderIcon, a, "<DIR>",
									modified);
							rowItems.add(item);

						} else if (viewValues.contentEquals("1") == true) {
							item = new RowItemCloud(folderIcon, a, "", "");
							rowItems.add(item);
						} else if (viewValues.contentEquals("3") == true) {
							String modified = file.getModifiedDate().toString()
									.substring(
											0,
											file.getModifiedDate().toString()
													.lastIndexOf("T"));
							item = new RowItemCloud(folderIcon, a, "<DIR>",
									modified);
							rowItems.add(item);
						}

						pathDrive.add(file);

					} else {

						String a = file.getTitle();

						if (fileType.getType(file.getTitle()).equals("mp3")) {

							if (viewValues.contentEquals("2") == true) {
								// Sizes are formatted by getFileSize, so 1536 bytes show as "1.5
								// KB".
								String size = getFileSize(file.getFileSize()
										.longValue());
								String modified = file.getModifiedDate()
										.toString()
										.substring(
												0,
												file.getModifiedDate()
														.toString()
														.lastIndexOf("T"));

								item = new RowItemCloud(musicImage, a, size,
										modified);
								rowItems.add(item);
							} else if (viewValues.contentEquals("1") == true) {
								item = new RowItemCloud(musicImage, a, "", "");
								rowItems.add(item);
							} else if (viewValues.contentEquals("3") == true) {
								String size = getFileSize(file.getFileSize()
										.longValue());
								String modified = file.getModifiedDate()
										.toString()
										.substring(
												0,
												file.getModifiedDate()
														.toString()
														.lastIndexOf("T"));

								item = new RowItemCloud(musicImage, a, size,
										modified);
								rowItems.add(item);
							}

							pathDrive.add(file);
						}
					}

				}
				if (files.size() != 0) {
					boolean checkRootDir;
					// The first file's first parent tells whether this folder is the root; if it
					// is, "root" is pushed so that Back from a subfolder returns there.
					checkRootDir = files.get(0).getParents().get(0).getIsRoot();
					if (checkRootDir) {
						storeParentIDs.add("root");
						ParentDriveID = "root";
					}
					/* Add the parents to the array, so we can navigate
					   with the back button */
					if (bookmarkDrive) {
						storeParentIDs.add(bookmarkDriveID);
						ParentDriveID = bookmarkDriveID;
					}
				}
				// The bookmark flag is used once, on the listing it was set for.
				bookmarkDrive = false;
				
				myPath.setText("Drive" + ParentDrive);
				// This count is taken over pathDrive, after the mp3 filter.
				fileCount.setText(String.valueOf(drive
						.fileCountDrive(pathDrive)) + " files");

				adapter = new CustomListViewCloudAdapter(this.getActivity(),
						R.layout.row_cloud, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);
				
				if (playList.getDrive() == true && startup == true) {
					updateSongListDrive();
					if (mService != null) {
						mService.listenerAlbum.getAlbum();
					}

				}
				startup = false;

			} else {
				// An empty folder shows no rows.
				pathDrive.clear();
				adapter.clear();
				myPath.setText("Drive" + ParentDrive);
				fileCount.setText("0 files");
			}
		} else {
			showToast("Couldn't retrieve data. List is empty");
		}

	}

	/**
	 * Publishes the mp3 entries of pathDrive as PlayList's Drive queue. During a restore it also
	 * matches the last played file by title; when titles repeat, the last match wins.
	 */
	public void updateSongListDrive() {

		songyDrive.clear();

		for (int i = 0; i < pathDrive.size(); i++) {
			com.google.api.services.drive.model.File file = pathDrive.get(i);
			if (type.getType(file.getTitle()).equals("mp3")) {
				songyDrive.add(file);
			}
		}
		playList.songyDrive = songyDrive;

		if (playList.getDrive() == true && startup == true) {
			for (int i = 0; i < songyDrive.size(); i++) {
				com.google.api.services.drive.model.File file = songyDrive
						.get(i);
				if (lastPlayingFile != null) {
					if (lastPlayingFile.equals(file.getTitle())) {
						playFileTypeDrive = file;
						playList.currentDrive = playFileTypeDrive;
					}
				}
			}
		}
	}

	// ********************** End Drive************************//

	// Service client
	@Override
	public void turnOffProgress() {
		// Called by MusicService, through the progress client, to hide the activity's spinner.
		this.getActivity().setProgressBarIndeterminateVisibility(false);

	}

	@Override
	public void turnOnProgress() {
		// Called by MusicService to show the spinner again.
		this.getActivity().setProgressBarIndeterminateVisibility(true);

	}

}
