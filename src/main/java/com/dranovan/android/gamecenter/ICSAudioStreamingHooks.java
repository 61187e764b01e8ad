/*
 * Connects playback to the platform's remote controls. connect registers the media-button receiver
 * and, on its first call, a RemoteControlClient whose pending broadcast targets that same
 * receiver; it then marks the client as playing, with play/pause and stop buttons and the given
 * title. setNotificationBitmap adds artwork to that client, and disconnect marks it stopped and
 * unregisters both. The client field links the calls: artwork sent before connect, or after
 * disconnect, is ignored.
 */
package com.dranovan.android.gamecenter;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

/**
 * Hooks playback into the platform's remote controls while audio plays: media buttons are routed
 * to the given receiver, and a remote control client shows the title and artwork.
 */
public class ICSAudioStreamingHooks {

	Context context;
	AudioManager audioManager;
	ComponentName mediaButtonReceiver;
	RemoteControlClient remoteControlClient;

	public ICSAudioStreamingHooks(Context context, ComponentName mediaButtonReceiver) {
		this.context = context;
		this.mediaButtonReceiver = mediaButtonReceiver;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void connect(String title) {
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

		// The client is built once and reused until disconnect clears it, so a repeated connect
		// only refreshes its state and title.
		if (remoteControlClient == null) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mediaButtonReceiver);
			remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0));
			audioManager.registerRemoteControlClient(remoteControlClient);
		}

		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
		// Passing true clears the earlier metadata, so a previous title's artwork is dropped and
		// must be set again after each connect.
		remoteControlClient.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
				.apply();
	}

	/**
	 * Shows the bitmap as the artwork of the current title; null leaves none.
	 */
	public void setNotificationBitmap(Bitmap bitmap) {
		if (remoteControlClient == null || bitmap == null) {
			return;
		}
		// Passing false keeps the title that connect set and adds the artwork to it.
		remoteControlClient.editMetadata(false)
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
				.apply();
	}

	public void disconnect() {
		if (remoteControlClient != null) {
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			audioManager.unregisterRemoteControlClient(remoteControlClient);
			// Clearing the field lets the next connect build and register a fresh client.
			remoteControlClient = null;
		}
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
	}
}
