/*
 * Turns media-button broadcasts into MusicService start commands, one action per key press.
 */
package com.lantetro.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons (headset, lock screen, Bluetooth) and sends the matching action to
 * MusicService.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press arrives as a down and an up event; acting only on down keeps one press from
		// toggling twice.
		if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String action;
		switch (keyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		// The headset hook and the play-pause key both toggle.
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			action = MusicService.ACTION_PLAY_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			action = MusicService.ACTION_PLAY;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		// Stop is mapped to pause.
		case KeyEvent.KEYCODE_MEDIA_STOP:
			action = MusicService.ACTION_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action = MusicService.ACTION_NEXT;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			action = MusicService.ACTION_PREVIOUS;
			break;
		default:
			// Other keys are ignored and no service is started.
			return;
		}
		context.startService(new Intent(context, MusicService.class).setAction(action));
	}
}
