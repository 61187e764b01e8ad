/*
 * Plays a playlist through a bound AudioStreamingService and shows the current and next titles, a
 * seek bar with position and duration labels, and one play/pause button. The playlist comes from
 * the launching intent, either as a list extra or a single media link, and otherwise from the
 * service once bound. onStart binds the service and registers for its state broadcasts, and onStop
 * undoes both; in between, MediaMonitorHandler drives the seek bar and labels. start() hands the
 * playlist to the service from its first item, together with a PendingIntent that targets this
 * activity.
 */
package com.dranovan.android.gamecenter.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranovan.android.gamecenter.MediaMonitorHandler;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.model.PlaylistItem;
import com.dranovan.android.gamecenter.service.AudioStreamingService;

import java.util.ArrayList;

public class MediaPlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "MediaPlayerActivity";
    public static final String EXTRA_PLAYLIST = "playlist";

    AudioStreamingService mService;
    boolean isBound = false;
    /**
     * Pending seek target from a drag. -1 means none, and onStopTrackingTouch applies the target
     * and clears it.
     */
    int seekTo = -1;

    ArrayList<PlaylistItem> playlist;
    TextView itemTitle, nextTitle, nextTitleLabel;
    SeekBar seekBar;
    TextView positionLabel;
    TextView durationLabel;
    ImageButton playButton;

    /**
     * Gets its seek bar and labels in onCreate, before onStart binds, so the controls are in place
     * when startUpdates runs on connect.
     */
    MediaMonitorHandler handler = new MediaMonitorHandler();

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioStreamingService.AudioStreamingBinder binder = (AudioStreamingService.AudioStreamingBinder) service;
            mService = binder.getService();

            // If the intent supplied no playlist, this screen takes whatever playlist the service
            // already holds.
            if (playlist == null) {
                playlist = mService.getPlaylist();
            }
            isBound = true;

            //Reset the service unless it is already playing or paused on this playlist
            if (!((mService.getCurrentState() == AudioStreamingService.STATE_PLAYING
                    || mService.getCurrentState() == AudioStreamingService.STATE_PAUSED)
                    && playlist.get(0).url.equals(mService.getPlaylist().get(0).url))) {
                // Only the first item's url is compared, so two playlists that begin with the same
                // item count as the same and playback carries on.
                mService.pause(true);
                mService.stop(true);
            }

            // The icon shows what the next tap does: pause while playing, play while paused.
            if (mService.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_av_pause);
                playButton.setEnabled(true);

                updateAudioTitles();
            } else if (mService.getCurrentState() == AudioStreamingService.STATE_PAUSED) {
                // A paused service keeps its track and position until the button resumes it.
                playButton.setImageResource(R.drawable.ic_av_play);
                playButton.setEnabled(true);

                updateAudioTitles();
            } else {
                // Disabled until a playing-state broadcast re-enables it with the pause icon.
                playButton.setImageResource(R.drawable.ic_av_stop);
                playButton.setEnabled(false);

                // Nothing was playing or paused on this playlist, so playback starts at once from
                // its first item.
                start();
            }

            // Updates start after every one of the three branches above.
            handler.startUpdates(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this only when the connection is lost unexpectedly, not on
            // unbindService, so onStop stops the updates itself.
            isBound = false;
            handler.stopUpdates();
        }
    };

    BroadcastReceiver playerReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
          // A missing extra reads as 0; only the playing state changes the UI.
          int state = intent.getIntExtra("state", 0);

          // Before the bind completes there is no service to read the titles from.
          if (state == AudioStreamingService.STATE_PLAYING && mService != null) {
              updateAudioTitles();

              playButton.setImageResource(R.drawable.ic_av_pause);
              playButton.setEnabled(true);
          }
      }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent thisIntent = getIntent();
        if (thisIntent.hasExtra(EXTRA_PLAYLIST)) {
            playlist = thisIntent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
        } else if (thisIntent.getData() != null) {
            // A media link, as WebFragment sends it, plays as a one-item playlist.
            playlist = new ArrayList<>();
            // The link's last path segment serves as the title.
            playlist.add(new PlaylistItem(thisIntent.getData().toString(),
                    thisIntent.getData().getLastPathSegment(), PlaylistItem.DURATION_INDEFINITE));
        }

        setContentView(R.layout.mediaplayer);
        itemTitle = (TextView) findViewById(R.id.title);
        nextTitle = (TextView) findViewById(R.id.upNext);
        nextTitleLabel = (TextView) findViewById(R.id.upNextLabel);
        seekBar = (SeekBar) findViewById(R.id.scrubBar);
        positionLabel = (TextView) findViewById(R.id.positionLabel);
        durationLabel = (TextView) findViewById(R.id.durationLabel);
        playButton = (ImageButton) findViewById(R.id.playButton);

        handler.setControls(seekBar, positionLabel, durationLabel);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the service connects are ignored. After that there are three cases:
                // if the service has not started, the playlist starts; if it is playing, it
                // pauses; if it is started but not playing, it resumes.
                if (!isBound) {
                    return;
                }

                if(!mService.isStarted()){
                    start();
                    playButton.setImageResource(R.drawable.ic_av_pause);
                    playButton.setEnabled(true);
                } else if(mService.isPlaying()){
                    mService.pause();
                    playButton.setImageResource(R.drawable.ic_av_play);
                    playButton.setEnabled(true);
                } else{
                    mService.play();
                    playButton.setImageResource(R.drawable.ic_av_pause);
                    playButton.setEnabled(true);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Bind to service
        Intent intent = new Intent(this, AudioStreamingService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // through mConnection, not within this call.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        //Listen for broadcasted updates
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // This action string must equal the one the service broadcasts with.
        IntentFilter intentFilter = new IntentFilter("com.dranovan.android.gamecenter.service.AudioStreamingService.audiostatechange");

        broadcastManager.registerReceiver(playerReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The service is used only once connected.
        if (isBound) {
            // A paused session ends when the screen stops, while one that is still playing keeps
            // running in the service.
            handler.stopUpdates();

            if (mService.isStarted() && !mService.isPlaying()) {
                //Stop the service if it's started but not playing
                mService.stop();
            }

            isBound = false;
        }
        // onStart always binds. Unbinding also cancels a bind that is still pending.
        unbindService(mConnection);

        // Paired with the registration in onStart, so the receiver runs only between onStart and
        // onStop.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playerReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code arrives with fromUser false and is ignored here, so only user drags
        // move the label and set seekTo.
        if (!fromUser) {
            return;
        }

        // Before binding, or before the service has started, a drag records no target, so
        // releasing it seeks nothing.
        if (!isBound || !mService.isStarted()) {
            return;
        }

        // The seek waits until release. Dragging to 90000 only updates the label and stores seekTo
        // = 90000; onStopTrackingTouch then calls seekTo(90000) once and resets the field to -1.
        positionLabel.setText(handler.formatTime(progress));
        seekTo = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Don't update automatically while seeking
        handler.setIsSeeking(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Resume autoupdates
        handler.setIsSeeking(false);

        //Move position based on where the user stopped sliding
        if (seekTo != -1) {
            mService.getPlayer().seekTo(seekTo);
            seekTo = -1;
        }
    }

    public void start() {
        // NEW_TASK allows the activity to be launched from outside an activity context, and
        // SINGLE_TOP reuses an instance already on top instead of stacking another.
        Intent activityIntent = new Intent(this, MediaPlayerActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, PendingIntent.getActivity returns the existing
        // PendingIntent for an equal intent. The action counts toward that equality and extras do
        // not, so a timestamped action makes each call produce a new one.
        activityIntent.setAction("cachebust=" + System.currentTimeMillis());

        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);

        Intent playIntent = new Intent();
        playIntent.setClass(this, AudioStreamingService.class);
        playIntent.putExtra("playlist", playlist);
        // Playback always begins at position 0 of the playlist.
        playIntent.putExtra("playlistPosition", 0);
        playIntent.putExtra("pendingIntent", notifyPendingIntent);

        startService(playIntent);
    }

    private void updateAudioTitles() {
        itemTitle.setText(mService.getSongTitle());

        String nextSong = mService.getNextSongTitle();
        // When there is no next song, both the label and the title are hidden instead of keeping
        // old text.
        if (nextSong != null) {
            nextTitle.setText(nextSong);
            nextTitle.setVisibility(View.VISIBLE);
            nextTitleLabel.setVisibility(View.VISIBLE);
        } else {
            nextTitle.setVisibility(View.GONE);
            nextTitleLabel.setVisibility(View.GONE);
        }
    }
}
