/*
 * Tests AudioStreamingService's controls outside the player screen. Before each test the shadow
 * media player is given the episode's length and preparation delay, and the service is created and
 * started with a one-item playlist extra. Idling the looper for 20 ms then lets the player reach
 * playing. Tests drive the service through the foreground notification's Stop action, media-button
 * intents to RemoteControlReceiver, the local stop broadcast, a new playlist start command with
 * setActiveItem, and audio focus callbacks. They check the player, the service's state constant
 * and the shadow's foreground and self-stop flags.
 */
package com.dranovan.android.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.dranovan.android.gamecenter.model.PlaylistItem;
import com.dranovan.android.gamecenter.receiver.RemoteControlReceiver;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback controls outside the player screen, on the service as the player starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamingServiceTest {

    static final String URL = "https://www.dranovan.com/podcasts/jazz_notes/rematch-with-denver.mp3";

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioStreamingService> controller;
    AudioStreamingService service;

    /** The service started with a one-item playlist, as MediaPlayerActivity.start() does, still buffering. */
    @Before
    public void startService() {
        // MediaInfo gives a duration of 60000 ms and a preparation delay of 10 ms, so 20 ms of
        // looper time is enough to finish preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        playlist.add(new PlaylistItem(URL, "Rematch with Denver", 0));
        controller = Robolectric.buildService(AudioStreamingService.class,
                new Intent(app, AudioStreamingService.class).putExtra("playlist", playlist)).create().startCommand(0, 1);
        service = controller.get();
    }

    /**
     * idleFor advances the main looper's clock and runs tasks that fall due; idle(0) runs only
     * what is due now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void notificationStopEndsPlaybackAndTheService() {
        // 20 ms passes the 10 ms preparation, so playback has begun.
        idle(20);
        assertTrue(service.getPlayer().isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());

        // Sends the Stop action's saved intent back as a second start command, as tapping the
        // notification would.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(service.getPlayer().isPlaying());
        assertEquals(AudioStreamingService.STATE_STOPPED, service.getCurrentState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    static void pressMediaButton() {
        Context app = RuntimeEnvironment.getApplication();
        // A press is delivered as a down event then an up event, with the looper idled after each.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            idle(0);
        }
    }

    @Test
    public void aMediaButtonTogglesPlayAndPause() {
        idle(20);
        new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
        pressMediaButton();
        assertFalse(service.getPlayer().isPlaying());
        assertEquals(AudioStreamingService.STATE_PAUSED, service.getCurrentState());
        pressMediaButton();
        assertTrue(service.getPlayer().isPlaying());
        assertEquals(AudioStreamingService.STATE_PLAYING, service.getCurrentState());
    }

    @Test
    public void aStopBroadcastStopsAPausedPlayerAndDestroyReleasesIt() {
        idle(20);
        // One press pauses first, so the stop broadcast acts on a paused player.
        pressMediaButton();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioStreamingService.ACTION_STOP_AUDIO));
        idle(20);
        assertEquals(AudioStreamingService.STATE_STOPPED, service.getCurrentState());
        assertFalse(service.getPlayer().isPlaying());

        controller.destroy();
        // After destroy the player has been released, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.getPlayer()).getState());
    }

    @Test
    public void aNewPlaylistOrItemReplacesWhatPlaysOrLoads() {
        String cougars = "https://www.dranovan.com/podcasts/cougar_weekly/bowl-bound.mp3";
        String aggies = "https://www.dranovan.com/podcasts/aggie_insider/new-defensive-coordinator.mp3";
        // Both new sources get the same 60000 ms and 10 ms info so they can prepare.
        for (String url : new String[] {cougars, aggies}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        playlist.add(new PlaylistItem(cougars, "Bowl bound", 0));
        playlist.add(new PlaylistItem(aggies, "New defensive coordinator", 0));
        idle(20);

        // A new playlist on start id 2 replaces the playing item, and the service goes back to
        // buffering.
        controller.withIntent(new Intent(app, AudioStreamingService.class).putExtra("playlist", playlist)).startCommand(0, 2);
        assertEquals(AudioStreamingService.STATE_BUFFERING, service.getCurrentState());
        // The second item is chosen before preparation ends; after 20 ms that item's source is the
        // one playing.
        service.setActiveItem(1);
        idle(20);
        assertEquals(DataSource.toDataSource(aggies), shadowOf(service.getPlayer()).getDataSource());
        assertTrue(service.getPlayer().isPlaying());
    }

    @Test
    public void focusLossStopsDuckingLowersTheVolumeAndGainRestoresIt() {
        idle(20);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(service.getPlayer());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers both channels to 0.15.
        assertEquals(0.15f, player.getLeftVolume(), 0.001f);
        assertEquals(0.15f, player.getRightVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getLeftVolume(), 0.001f);
        assertTrue(service.getPlayer().isPlaying());

        // A permanent loss stops playback and takes the service out of the foreground.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.getPlayer().isPlaying());
        assertEquals(AudioStreamingService.STATE_STOPPED, service.getCurrentState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
