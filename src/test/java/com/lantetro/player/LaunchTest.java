/*
 * One Robolectric test covering the basic start-up path: the service is started, homePath is set
 * to the sample folder, FolderPlayerActivity is set up, and after the main looper is drained the
 * folder listing is checked and one song row is clicked so that playback can be checked.
 */
package com.lantetro.player;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lantetro.player.host.Host;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void startsListsTheSampleFolderAndPlaysATappedSong() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MusicService service = Host.start(app);
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("homePath", Host.sampleFolder().getAbsolutePath()).commit();

		ActivityController<FolderPlayerActivity> controller = Robolectric.buildActivity(FolderPlayerActivity.class).setup();
		// Listing and playback finish through posted main-thread work, so the looper is drained
		// before any check.
		shadowOf(getMainLooper()).idle();
		FolderPlayerActivity activity = controller.get();

		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(Host.sampleFolder().getAbsolutePath(), ((TextView) activity.findViewById(R.id.path)).getText().toString());
		assertEquals("3 Songs", ((TextView) activity.findViewById(R.id.fileCount)).getText().toString());
		// Four rows: "../" plus the three songs counted in fileCount.
		assertEquals(4, list.getAdapter().getCount());

		// Position 2 follows "../" and Alpha, so the click picks Beta.wav.
		list.performItemClick(null, 2, 2);
		shadowOf(getMainLooper()).idle();

		assertEquals(new File(Host.sampleFolder(), "Beta.wav"), PlayList.instance.playFile());
		assertEquals(MusicService.State.Playing, service.mState);
	}
}
