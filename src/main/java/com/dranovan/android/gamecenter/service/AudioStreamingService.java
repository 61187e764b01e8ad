package com.dranovan.android.gamecenter.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dranovan.android.gamecenter.ICSAudioStreamingHooks;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.model.PlaylistItem;
import com.dranovan.android.gamecenter.receiver.RemoteControlReceiver;

import java.util.ArrayList;

/**
 * services audio player logic-
 * i.e. player preparation/ destruction, starting and stopping
 * this service can be bound to by client to get player, or started with a playlist
 * and optional notification options to launch a music notification
 *
 */
public class AudioStreamingService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
	
	//Constants
	private static final String TAG = "AudioStreamingService";
    private static final String PACKAGE = "com.dranovan.android.gamecenter.service.AudioStreamingService";
	public static final String ACTION_DDM_AUDIO_STATE_CHANGE = PACKAGE + ".audiostatechange";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_STATE_NAME = "stateName";
	public static final String ACTION_PLAY_AUDIO = PACKAGE + ".playAudio";
	public static final String ACTION_PAUSE_AUDIO = PACKAGE + ".pauseAudio";
	public static final String ACTION_STOP_AUDIO = PACKAGE + ".stopAudio";
	public static final String EXTRA_BITMAP_RESOURCE = "bitmapResource";
	public static final int STATE_READY = 0;
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_STOPPED = 3;
	public static final int STATE_STOPPING = 4;
	public static final int STATE_PAUSED = 5;
	public static final int STATE_ERROR = 6;
	/**
	 * This is indexed by the STATE_ constants, so its order must match codes 0 to 6.
	 */
	public static final String[] STATE_NAMES = {"Ready", "Buffering", "Playing", "Stopped", "Stopping", "Paused", "Error"};
	public static final String EXTRA_PLAYLIST = "playlist";
	public static final String EXTRA_PLAYLIST_POSITION = "playlistPosition";
	public static final String EXTRA_DRAWABLE = "drawable";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";
	
	
	/**
	 * This is the foreground notification id when the start intent has no EXTRA_ID.
	 * startForeground and updateNotification share it, so updates replace the same entry.
	 */
	private static final int DEFAULT_ID = 9721856;

	//Members
	MediaPlayer player;
	boolean isLoading;
	boolean isStarted;
	ArrayList<PlaylistItem> playlist;
	int activeItem;
	Bitmap streamBitmap;
	AudioManager audioManager;
	NotificationCompat.Builder builder;
	Notification notification;
	int bitmapResource;
	int notificationId;
	int notificationDrawable;
	CharSequence notificationText;
	NotificationCompat.Action stopAction;
    NotificationCompat.Action pauseAction;
	PendingIntent notificationIntent;
	int bufferPercentage;
	int currentState;
	ICSAudioStreamingHooks icsHooks;
	LocalBroadcastManager broadcastManager = null;
	
	
	/**
	 * AudioStreamingBinder class exposes binder
	 */
	public class AudioStreamingBinder extends Binder {  
		public AudioStreamingService getService() {
			return AudioStreamingService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		player = allocateNewPlayer();
		currentState = STATE_READY;
		broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STOP_AUDIO);
        intentFilter.addAction(ACTION_PAUSE_AUDIO);
        intentFilter.addAction(ACTION_PLAY_AUDIO);
		// Each action in this filter reaches the receiver below, which stops on the stop action
		// and calls play() for the others. The receiver is unregistered in onDestroy.
		broadcastManager.registerReceiver(receiver, intentFilter);
		// The component lets media button events be routed to RemoteControlReceiver.
		this.icsHooks = new ICSAudioStreamingHooks(this, new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName()));
	}
	
	/**
	 * audio service may either be started via an intent or bound remotely via clients
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		// stop service if no intent provided
		if (intent == null) {
			// A sticky service restarted by the system receives a null intent. With no playlist to
			// play, it stops instead.
			stopSelf();
			return START_STICKY;
		}

		// handle bound intent requests, which allow for remote clients to control service via intents
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(ACTION_STOP_AUDIO)) {
				stop();
				stopSelf();
				return START_STICKY;
			} else if (action.equals(ACTION_PAUSE_AUDIO)) {
                pause();
				return START_STICKY;
			} else if (action.equals(ACTION_PLAY_AUDIO)) {
                play();
				return START_STICKY;
			}
		}

		// This is set only by a playlist start, never by binding or by action intents, and
		// stop(false) does nothing while it is false.
		isStarted = true;
		
		// get playlist parcel
		ArrayList<PlaylistItem> list = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);

		playlist = list;
		// A null playlist or an out-of-range position makes play() fail inside its try block,
		// which ends in onAudioStop().
		activeItem = intent.getIntExtra(EXTRA_PLAYLIST_POSITION, 0);

		//get notification options
		notificationId = intent.getIntExtra(EXTRA_ID,DEFAULT_ID);
		notificationDrawable = intent.getIntExtra(EXTRA_DRAWABLE,0);
		notificationIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		bitmapResource = intent.getIntExtra(EXTRA_BITMAP_RESOURCE,0);
		if (bitmapResource != 0) {
			// Without a resource id, the bitmap from an earlier start is kept.
			streamBitmap = BitmapFactory.decodeResource(getResources(), bitmapResource);
		}

		// A new playlist replaces whatever plays, is paused or loads, so play() loads it instead
		// of toggling or ignoring the call.
		isLoading = false;
		if (currentState == STATE_PLAYING || currentState == STATE_PAUSED) {
			stop(true);
		}

		//play url if no action specified
        play();

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * unbinding service triggers stopping the service if not currently playing
	 */
	@Override
	public boolean onUnbind(Intent arg0) {
		super.onUnbind(arg0);
		// isLoading covers the prepareAsync window, when the player does not report playing yet.
		if (player == null || (!player.isPlaying() && !isLoading)) {
			stopSelf();
		}
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * kills service and cleans up player
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		broadcastManager.unregisterReceiver(receiver);
		if (player != null) {
			if (player.isPlaying() || isLoading) {
				player.stop();
				this.onAudioStop();
			}
			// A paused, stopped or idle player also holds its resources and wake lock.
			player.release();
		}
	}

	/**
	 * initializes and returns new media player object
	 * @return
	 */
	private MediaPlayer allocateNewPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// This keeps the CPU awake during playback with the screen off. It needs the WAKE_LOCK
		// permission.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		return mediaPlayer;
	}
	
	/**
	 * returns current media player managed by the service
	 * @return
	 */
	public MediaPlayer getPlayer() {
		return this.player;
	}

	/**
	 * notify state functions meant to be callbacks triggered when the state of the service changes
	 */
	public void onAudioStart() {
		startNotification();
	}

	public void onAudioBuffering() {
		updateNotification(R.string.audioStreamingServiceBuffering);
		this.notifyState(STATE_BUFFERING);
	}

	public void onAudioPlaying() {

		// attempt to get audiofocus
		this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		//register ics media controller for integrated remote control capabilities
		this.icsHooks.connect(this.getSongTitle());
		this.icsHooks.setNotificationBitmap(this.streamBitmap);

		updateNotification(R.string.audioStreamingServicePlaying);
		notifyState(STATE_PLAYING);
	}

	public void onAudioPaused() {

		// release ic media controller
		icsHooks.disconnect();

		// release focus
		this.audioManager.abandonAudioFocus(this);

		updateNotification(R.string.audioStreamingServicePaused);
		notifyState(STATE_PAUSED);
	}

	public void onAudioStop() {

		//release ics media controller
		this.icsHooks.disconnect();

		// release focus
		this.audioManager.abandonAudioFocus(this);

		stopNotification();
		notifyState(STATE_STOPPED);
	}
	
	public void onAudioError() {

		//release ics media controller
		this.icsHooks.disconnect();

		// abandon audio focus
		this.audioManager.abandonAudioFocus(this);

		stopNotification();
		notifyState(STATE_ERROR);
	}

	/**
	 * sets the active playlist index, restarting playback there if currently playing
	 * @param index
	 */
	public void setActiveItem(int index) {

		// The flag is captured before stop(), because onAudioStop sets STATE_STOPPED and
		// isPlaying() would then read false.
		boolean isPlaying = this.isPlaying();

		if (this.isPlaying()) {
			stop();
		}

		this.activeItem = index;
		
		if (isPlaying) {
			// A stream still loading is dropped: play() resets the player and loads this item.
			this.isLoading = false;
			play();
		}
	}
	
	/**
	 * toggles pause/resume, or begins buffering the url of the item at active index
	 */
	public void play() {

		// Calls are ignored while prepareAsync is in flight. onPrepared or onError clears the
		// flag.
		if (isLoading) {
			return;
		}

		// play() acts as a toggle: playing pauses, paused resumes, and any other state loads the
		// active item's URL again.
		if (currentState == STATE_PLAYING) {
			this.player.pause();
			onAudioPaused();
		} else if (currentState==STATE_PAUSED) {
			this.player.start();
			onAudioPlaying();
		} else {
			// reset() returns the player to idle, which setDataSource requires.
			this.player.reset();
			try {

				// start playing
				this.player.setDataSource(playlist.get(activeItem).url);
				this.player.prepareAsync();
				this.isLoading = true;
				// The builder must exist before onAudioBuffering, because updateNotification
				// returns false without one.
				onAudioStart();
				onAudioBuffering();

			} catch (Exception ex) {
				Log.e(TAG, "unable to play stream: " + ex);
				onAudioStop();

			}
		}
	}

	/**
	 * attempts to pause playback
	 */
	public void pause() {
		pause(false);
	}
	
	/**
	 * attemps to pause player
	 * @param force skips the loading and playing checks
	 */
	public void pause(boolean force) {
		
		//don't pause if loading unless forced
		if (this.isLoading && !force) {
			return;
		}

		//don't pause if not currently playing unless forced to
		if (!this.player.isPlaying() && !force) {
			return;
		}

		//don't pause if in process of stopping
		if (this.currentState == STATE_STOPPING) {
			return;
		}

		this.player.pause();
		this.onAudioPaused();
	}

	/**
	 * stops player from streaming content
	 */
	public void stop() {
		this.stop(false);
		
	}

	/**
	 * stops player from streaming content
	 * @param force skips conditions verification
	 */
	public void stop(boolean force) {
		
		//don't stop if not started or loading, unless forced
		if (!this.isStarted() || this.isLoading) {
			if (!force) {
				return;
			}
		}
		
		this.player.stop();
		// reset() after stop() returns the player to idle so the next play() can set a data
		// source.
		this.player.reset();

		this.onAudioStop();
	}

	/**
	 * lowers the volume of the player to provide ambient sound
	 */
	private void duckAudio() {
		// 0.15f is 15% volume on both channels.
		this.player.setVolume(0.15f,0.15f);
	}

	/**
	 * restores volume of player to full
	 */
	private void unduckAudio() {
		this.player.setVolume(1.0f, 1.0f);
	}

	/**
	 * tells whether player is currently playing or buffering
	 * @return
	 */
	public boolean isPlaying() {
        // Buffering counts as playing, so setActiveItem restarts a stream that is still loading.
        return this.currentState == STATE_PLAYING || this.currentState == STATE_BUFFERING;
	}
	
	/**
	 * tells whether player has been started
	 * @return
	 */
	public boolean isStarted() {
		return isStarted;
	}
	
	/**
	 * tells whether player is in a loading state
	 * @return
	 */
	public boolean isLoading() {
		return this.isLoading;
	}
	
	/**
	 * returns title of song currently playing
	 * @return
	 */
	public String getSongTitle() {
		if (this.playlist == null || this.playlist.size() == 0) {
			return null;
		}
		return this.playlist.get(this.activeItem).title;
	}
	
	/**
	 * returns url of song currently playing
	 * @return
	 */
	public String getSongUrl() {
		if (this.playlist == null || this.playlist.size() == 0) {
			return null;
		}
		return this.playlist.get(this.activeItem).url;
	}
	
	/**
	 * returns title of next song to play
	 * @return
	 */
	public String getNextSongTitle() {
		// With 3 items, activeItem 1 gives item 2's title and activeItem 2 gives null.
		if (this.playlist == null || this.playlist.size() <= this.activeItem + 1) {
			return null;
		}
		return this.playlist.get(this.activeItem + 1).title;
	}
	
	/**
	 * returns the playlist set as part of application state
	 * @return
	 */
	public ArrayList<PlaylistItem> getPlaylist() {
		return this.playlist;
	}
	
	/**
	 * returns the most buffer percentage the app has prepped for the stream
	 * @return
	 */
	public int getBufferPercentage() {
		return this.bufferPercentage;
	}
	
	/**
	 * returns the text currently set as the notification text
	 * @return
	 */
	public String getNotificationText() {
		if (this.notificationText == null) {
			return "";
		}
		return this.notificationText.toString();
	}
	
	/**
	 * returns the current state of the player
	 * @return
	 */
	public int getCurrentState() {
		return this.currentState;
	}
	
	/**
	 * broadcast state change action with state code and text values for state
	 * also assigns state
	 * @param value
	 */
	private void notifyState(int value) {
		Intent intent = new Intent(AudioStreamingService.ACTION_DDM_AUDIO_STATE_CHANGE);
		intent.putExtra(AudioStreamingService.EXTRA_STATE, value);
		// A value outside 0 to 6 throws here, before currentState is assigned.
		intent.putExtra(AudioStreamingService.EXTRA_STATE_NAME, STATE_NAMES[value]);
		if (this.broadcastManager != null) {
			broadcastManager.sendBroadcast(intent);
		}
		this.currentState = value;
	}
	
	/**
	 * prompt service to start notification, yes it will be persistent!
	 * @return
	 */
	@SuppressLint("NewApi")
	private boolean startNotification() {
		
		// start persistent notification
		this.builder = new NotificationCompat.Builder(this);
		this.builder.setSmallIcon(R.drawable.ic_av_play);
		this.builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_football));
		this.builder.setContentTitle(this.getSongTitle());
		this.builder.setContentIntent(notificationIntent);
		this.builder.setOngoing(true);

        //add stop button
        Intent stopServiceIntent = new Intent(this, AudioStreamingService.class);
        stopServiceIntent.setAction(ACTION_STOP_AUDIO);
        PendingIntent stopServicePendingIntent = PendingIntent
                .getService(this, 0, stopServiceIntent, 0);
        this.builder.addAction(R.drawable.ic_stat_av_stop, "Stop", stopServicePendingIntent);
		
		//show notification container
		this.notification = this.builder.getNotification();
		// getNotificationText returns "" until the first updateNotification.
		this.notificationText = null;
		// Foreground status keeps the service running during playback. The notification uses the
		// same id that updateNotification posts to.
		startForeground(this.notificationId, this.notification);
		
		return true;
	}

	/**
	 * updates the notification with the associated message resource from app
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean updateNotification(int messageResource) {
		// update persistent notification
		NotificationManager  notificationManager = (NotificationManager )this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (this.builder == null) {
			return false;
		}

		String message = getString(messageResource);
		this.builder.setContentText(message);
		this.notificationText = message;

		//show notification container
		notificationManager.notify(this.notificationId, this.builder.getNotification());

		return true;
	}
	
	/**
	 * stops the foreground notification and removes it
	 * @return
	 */
	@SuppressLint("NewApi")
	private boolean stopNotification() {
		this.notificationText = null;
		// true also removes the notification.
		stopForeground(true);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		this.isLoading = false;
		this.onAudioPlaying();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		this.bufferPercentage = percent;
	}

	public void onCompletion(MediaPlayer mp)
    {
        // Clearing this first lets the play() for the next item go ahead.
        isLoading = false;
		this.onAudioStop();

		// if no playlist set, give up
		if (this.playlist == null) {
			return;
		}

		//try to auto play next index
		if (this.playlist.size() - 1 > activeItem) {
			this.activeItem++;
			play();
		}

	}
	
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "onError what:"+what+" extra:"+extra);
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
        	Log.e(TAG, "onError() ERROR_UNKNOWN extra:"+extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
        	Log.e(TAG, "onError() SERVER_DIED extra:"+extra);
        }
        this.isLoading = false;
		// STATE_ERROR is broadcast first. stop(true) then calls onAudioStop, so the last state
		// broadcast is Stopped.
		this.onAudioError();
		// Forced, so the player is reset even when isStarted is false.
		this.stop(true);
        // Returning false makes MediaPlayer call onCompletion too, which may advance to the next
        // item.
        return false;
	}
	

	@Override
	public void onAudioFocusChange(int focusChange) {

		// Focus changes are ignored while idle or paused.
		if (!(this.isPlaying() || this.isLoading())) {
			return;
		}

		switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
		        this.unduckAudio();
		        break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            // stop() without force does nothing while loading or when the service was only
	            // bound.
	            this.stop();
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            this.duckAudio();
	            break;
	    }
		
	}

    private final IBinder mBinder = new AudioStreamingBinder();

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Stop stops. Play and pause broadcasts toggle through play(), which is how a media
			// button press pauses and resumes.
			if (ACTION_STOP_AUDIO.equals(intent.getAction())) {
				stop();
			} else {
				play();
			}
        }
    };
}
