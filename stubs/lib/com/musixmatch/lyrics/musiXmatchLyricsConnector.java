/*
 * Stand-in for the musiXmatch lyrics plug-in's connector library, which no registry serves. It
 * binds to the lyrics app's service and asks that app to show a song's lyrics.
 */
package com.musixmatch.lyrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class musiXmatchLyricsConnector {

	public static final String LYRICS_PACKAGE = "com.musixmatch.android.lyrify";
	public static final String ACTION_BIND = "com.musixmatch.lyrics.action.BIND";
	public static final String ACTION_SHOW_LYRICS = "com.musixmatch.lyrics.action.SHOW_LYRICS";

	private final Context context;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	public musiXmatchLyricsConnector(Context context) {
		this.context = context;
	}

	public boolean getIsBound() {
		return bound;
	}

	/** Binds when the lyrics app offers its service; bound turns true once it answers. */
	public void doBindService() {
		Intent intent = new Intent(ACTION_BIND).setPackage(LYRICS_PACKAGE);
		if (context.getPackageManager().resolveService(intent, 0) != null) {
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void doUnbindService() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}

	public void startLyricsActivity(String artist, String title) throws RemoteException {
		if (!bound) {
			throw new RemoteException("The lyrics service is not bound");
		}
		Intent intent = new Intent(ACTION_SHOW_LYRICS).setPackage(LYRICS_PACKAGE)
				.putExtra("artist", artist).putExtra("title", title)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
