package com.dranovan.android.gamecenter;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranovan.android.gamecenter.service.AudioStreamingService;

import java.util.Locale;

/**
 * Polls the streaming service's player on the main thread while started, and shows its position
 * and duration on a seek bar and two labels. Polling leaves the controls alone while the user
 * drags the seek bar.
 */
public class MediaMonitorHandler extends Handler {

	private static final int MSG_UPDATE = 1;
	private static final int UPDATE_INTERVAL_MS = 500;

	SeekBar seekBar;
	TextView positionLabel;
	TextView durationLabel;
	AudioStreamingService service;
	boolean isSeeking;

	public MediaMonitorHandler() {
		super(Looper.getMainLooper());
	}

	public void setControls(SeekBar seekBar, TextView positionLabel, TextView durationLabel) {
		this.seekBar = seekBar;
		this.positionLabel = positionLabel;
		this.durationLabel = durationLabel;
	}

	public void startUpdates(AudioStreamingService service) {
		this.service = service;
		removeMessages(MSG_UPDATE);
		sendEmptyMessage(MSG_UPDATE);
	}

	public void stopUpdates() {
		removeMessages(MSG_UPDATE);
		service = null;
	}

	public void setIsSeeking(boolean isSeeking) {
		this.isSeeking = isSeeking;
	}

	@Override
	public void handleMessage(Message msg) {
		if (service == null) {
			return;
		}

		// The player reports a position and duration only once prepared, that is while playing or
		// paused.
		int state = service.getCurrentState();
		if (!isSeeking && (state == AudioStreamingService.STATE_PLAYING || state == AudioStreamingService.STATE_PAUSED)) {
			MediaPlayer player = service.getPlayer();
			int duration = player.getDuration();
			int position = player.getCurrentPosition();
			// A live stream has no duration, so its bar stays empty.
			seekBar.setMax(Math.max(duration, 0));
			seekBar.setProgress(position);
			positionLabel.setText(formatTime(position));
			durationLabel.setText(duration > 0 ? formatTime(duration) : "");
		}

		sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_INTERVAL_MS);
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from an hour up; 65000 gives "1:05".
	 */
	public String formatTime(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
