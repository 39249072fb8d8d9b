package com.lantetro.player.service;

/**
 * Told by AudioFocusHelper when the audio focus is gained or lost.
 */
public interface MusicFocusable {

	/**
	 * Called on AUDIOFOCUS_GAIN, which can follow an earlier loss.
	 */
	public void onGainedAudioFocus();

	/** canDuck: playing on at a low volume is allowed. */
	public void onLostAudioFocus(boolean canDuck);
}
