/*
 * Wraps the platform RemoteControlClient behind the lock-screen controls. The client is built once
 * on the media-button intent; playback state, enabled buttons and metadata are all set through it,
 * and RemoteControlHelper reaches the wrapped client to register it with the audio manager.
 */
package com.lantetro.player.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen controls: wraps the platform RemoteControlClient built on the media-button intent.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

	private final RemoteControlClient mClient;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		mClient = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Package-private, so only code in this package, such as RemoteControlHelper, gets the raw
	 * client.
	 */
	RemoteControlClient getActualRemoteControlClient() {
		return mClient;
	}

	public void setPlaybackState(int state) {
		mClient.setPlaybackState(state);
	}

	public void setTransportControlFlags(int flags) {
		mClient.setTransportControlFlags(flags);
	}

	/**
	 * With startEmpty true, earlier metadata is dropped; nothing is published until apply.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mClient.editMetadata(startEmpty));
	}

	/** Chained puts of the title and art, published by apply(). */
	public static class MetadataEditorCompat {
		private final RemoteControlClient.MetadataEditor mEditor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			mEditor = editor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			mEditor.putString(key, value);
			// Returns itself so the puts can be chained.
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			mEditor.apply();
		}
	}
}
