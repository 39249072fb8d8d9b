/*
 * Test helpers that drive the app under Robolectric the way a user would. launch builds and
 * resumes the main activity, and idle, after and waitFor run queued main-looper work. tap,
 * longPress and ok act on lists and dialogs and then idle, so a test can assert right after them.
 * rows reads titles from any list whose adapter holds RowItem objects.
 */
package com.lantetro.player;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lantetro.player.logic.RowItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does and works its screens; the host's part comes from Host. */
final class App {

	private App() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static File dataDir() {
		// The same relative path SettingsActivity uses for its folder-list file, here under
		// Host.storage().
		return new File(com.lantetro.player.host.Host.storage(), "Android/data/com.lantetro.player/data");
	}

	static FolderPlayerActivity launch() {
		return launch(new Intent(app(), FolderPlayerActivity.class));
	}

	static FolderPlayerActivity launch(Intent intent) {
		// setup takes the activity through create, start, resume and visible; the idle then runs
		// whatever those steps posted.
		FolderPlayerActivity activity = Robolectric.buildActivity(FolderPlayerActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the main thread's work of the next millis milliseconds. */
	static void after(int millis) {
		// Advances the paused main looper's clock and runs the tasks that fall due within that
		// span.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Idles the main thread until done holds, for work the app does on its own threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds, each sleeping 10 ms of real time and advancing the looper 10 ms,
		// about two seconds in all; if done never holds it returns without failing, so the test's
		// own assert must catch that.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		}
	}

	static String text(FolderPlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item is cast to RowItem, so a list of other item types throws
			// ClassCastException.
			titles.add(((RowItem) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	static void tap(ListView list, String title) {
		int position = rows(list).indexOf(title);
		// A row view is built so the click listener receives one, and the position doubles as the
		// id; a title not in the list gives position -1.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** A long press on the row titled title: the menu that owner builds for it, and its item itemId there. */
	static MenuItem menuItem(View.OnCreateContextMenuListener owner, ListView list, String title, int itemId) {
		int position = rows(list).indexOf(title);
		// The menu info carries the row's position as a real long press would, so items created
		// from this menu report it.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		menu.setCurrentMenuInfo(info);
		owner.onCreateContextMenu(menu, list, info);
		MenuItem item = menu.findItem(itemId);
		// Fails with the title and id when the owner added no such item for this row.
		org.junit.Assert.assertNotNull(title + ": no menu item " + itemId, item);
		return item;
	}

	static void longPress(Fragment fragment, ListView list, String title, int itemId) {
		fragment.onContextItemSelected(menuItem(fragment, list, title, itemId));
		idle();
	}

	static AlertDialog dialog() {
		// The dialog shown most recently, or null if none was shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void ok() {
		// Presses the positive button of that latest dialog and runs the work it posts.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
