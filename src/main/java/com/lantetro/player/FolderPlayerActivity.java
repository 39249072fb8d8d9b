/*
 * Hosts the app's four tabs in a ViewPager and routes the back key and the options menu into them.
 * onCreate applies the stored theme, then builds a FragmentPagerAdapter whose positions follow the
 * TAB_ constants. The offscreen limit keeps every tab's fragment attached, so tab() can fetch any
 * of them by the tag the adapter gave it, and the back and menu handlers call straight into those
 * fragments. The static flag active is the state shared with the folders tab.
 */
package com.lantetro.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The app's start: a pager of the folders, songs, cloud and player tabs, all four kept alive, and
 * the options menu.
 */
public class FolderPlayerActivity extends FragmentActivity {

	/** Set when the settings are opened; the folders tab reloads on its next resume and clears it. */
	public static boolean active = false;

	/**
	 * Pager positions; getItem, the titles array and tab() all index by these, so their order must
	 * match.
	 */
	static final int TAB_START = 0, TAB_SONGS = 1, TAB_CLOUD = 2, TAB_PLAYER = 3;

	/**
	 * Menu ids count up from Menu.FIRST, and onOptionsItemSelected switches on them.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_SLEEP = Menu.FIRST + 1;
	private static final int MENU_LYRICS = Menu.FIRST + 2;
	private static final int MENU_SEARCH = Menu.FIRST + 3;
	private static final int MENU_ABOUT = Menu.FIRST + 4;

	private ViewPager pager;

	/** Sets the theme chosen in the settings; call before setContentView. */
	static void applyTheme(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing setting reads as "1", the black theme; a value outside 1 to 5 sets no theme
		// and leaves the manifest's.
		String theme = preferences.getString("theme", "1");
		if (theme.contentEquals("1")) {
			activity.setTheme(R.style.BlackTheme);
			// Only the black theme also paints the window background.
			activity.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		} else if (theme.contentEquals("2")) {
			activity.setTheme(R.style.LightTheme);
		} else if (theme.contentEquals("3")) {
			activity.setTheme(R.style.BlueTheme);
		} else if (theme.contentEquals("4")) {
			activity.setTheme(R.style.GreenTheme);
		} else if (theme.contentEquals("5")) {
			activity.setTheme(R.style.WhiteTheme);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated views pick it
		// up.
		applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pager = (ViewPager) findViewById(R.id.pager);
		// With four tabs, three offscreen pages keep every fragment alive, which tab() and the
		// menu rely on; a lower limit could let a tab be destroyed and tab() return null.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			private final int[] titles = { R.string.tab_folders, R.string.tab_songs,
					R.string.tab_cloud, R.string.tab_player };

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case TAB_START:
					return new TabStartActivity();
				case TAB_SONGS:
					return new TabSongsActivity();
				case TAB_CLOUD:
					return new TabCloudActivity();
				// TAB_PLAYER and any other position land here.
				default:
					return new TabPlayerActivity();
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
	}

	/** The fragment the pager holds at position. */
	Fragment tab(int position) {
		// FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager
		// id>:<position>, so this finds the live one; for example tab(3) gives the player tab.
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
	}

	/** Back first walks up the folders or cloud tab's folders, then leaves. */
	@Override
	public void onBackPressed() {
		int current = pager.getCurrentItem();
		// myOnKeyDown returns true when the tab used the key to go up a folder; only then is
		// leaving skipped.
		if (current == TAB_START && ((TabStartActivity) tab(TAB_START)).myOnKeyDown()) {
			return;
		}
		if (current == TAB_CLOUD && ((TabCloudActivity) tab(TAB_CLOUD)).myOnKeyDown()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, MENU_SLEEP, Menu.NONE, R.string.sleep_choose);
		menu.add(Menu.NONE, MENU_LYRICS, Menu.NONE, R.string.lyrics);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			// Set before the settings start so the folders tab sees it on its next resume.
			active = true;
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_SLEEP:
			// sleep_minutes lines up with sleep_names, so which picks the matching count; it is
			// passed on in seconds, for example 30 becomes 1800.
			final int[] minutes = getResources().getIntArray(R.array.sleep_minutes);
			new AlertDialog.Builder(this).setTitle(R.string.sleep_choose)
					.setItems(R.array.sleep_names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((TabPlayerActivity) tab(TAB_PLAYER)).startRepeatingTask(minutes[which] * 60);
						}
					}).show();
			return true;
		case MENU_LYRICS:
			((TabPlayerActivity) tab(TAB_PLAYER)).startLyrics(this);
			return true;
		case MENU_SEARCH:
			((TabStartActivity) tab(TAB_START)).searchSong(this);
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		// Ids not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
