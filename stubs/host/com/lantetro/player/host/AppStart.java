/*
 * Starts the app in its host, Robolectric, as a device would: the host's part from Host, then
 * FolderPlayerActivity. It prints what each tab shows, plays the first song of the sample folder
 * and writes a PNG of each tab to target/tab-N.png. Run: mvn -q test -Dtest=AppStart
 */
package com.lantetro.player.host;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.player.FolderPlayerActivity;
import com.lantetro.player.R;
import com.lantetro.player.service.PlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.start(app);
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("homePath", Host.sampleFolder().getAbsolutePath()).commit();
		FolderPlayerActivity activity = Robolectric.buildActivity(FolderPlayerActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();

		ListView folders = (ListView) activity.findViewById(R.id.listView1);
		folders.performItemClick(null, 1, 1);
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		System.out.println("Playing: " + PlayList.instance.playFile());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int tab = 0; tab < 4; tab++) {
			pager.setCurrentItem(tab, false);
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			System.out.println("== Tab " + (tab + 1) + ": " + pager.getAdapter().getPageTitle(tab));
			View root = activity.getWindow().getDecorView();
			print(root);
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/tab-" + (tab + 1) + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	/** Prints the visible texts of the page shown, a list row a line. */
	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.getLeft() == pager.getScrollX()) {
					print(page);
				}
			}
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				StringBuilder line = new StringBuilder("  |");
				collect(row, line);
				System.out.println(line);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
	}

	private void collect(View view, StringBuilder line) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), line);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(' ').append(((TextView) view).getText()).append(" |");
		}
	}
}
