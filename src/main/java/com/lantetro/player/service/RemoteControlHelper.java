/*
 * Registers and unregisters the lock-screen client with the audio manager; both pass the wrapped
 * client through, so unregistering needs the same instance that was registered.
 */
package com.lantetro.player.service;

import android.media.AudioManager;

/**
 * Registers the lock-screen controls with the audio manager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager,
			RemoteControlClientCompat client) {
		audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager,
			RemoteControlClientCompat client) {
		audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
	}
}
