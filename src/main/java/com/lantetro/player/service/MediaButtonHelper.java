package com.lantetro.player.service;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver the one that gets the media buttons.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
			ComponentName receiver) {
		// The receiver is given by component name, e.g. MusicIntentReceiver, and then gets the
		// ACTION_MEDIA_BUTTON broadcasts.
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
