/*
 * Drives the audio player screen together with its streaming service in simulated time. media
 * gives each URL a length. startPlayer binds one service instance to the activity and hands it the
 * activity's start intent, and idle moves the main looper's clock so that playback, label polling
 * and track changes happen. Tests cover a two-item playlist, reopening from the notification, time
 * formatting, taps in the audio list and mp3 links in a web page. A test must register its URLs
 * with media before calling startPlayer.
 */
package com.dranovan.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranovan.android.gamecenter.MediaMonitorHandler;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.model.PlaylistItem;
import com.dranovan.android.gamecenter.service.AudioStreamingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    /**
     * Playback URLs; a test registers the ones it plays with media before starting the player.
     */
    static final String STREAM = "http://stream.radio.example:80/TALKAM_SC";
    static final String JAZZ = "https://www.dranovan.com/podcasts/jazz_notes/rematch-with-denver.mp3";
    static final String COUGARS = "https://www.dranovan.com/podcasts/cougar_weekly/bowl-bound.mp3";

    /**
     * The service from the most recent startPlayer call; tests read its player, state and current
     * URL through it.
     */
    AudioStreamingService service;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the audio-list test here waits on data fetched while the server
        // runs.
        TestSupport.startStubServer();
    }

    /** The device's media: each URL's duration in ms, prepared 10 ms after prepareAsync. */
    static void media(String url, int duration) {
        // The info is keyed by the exact URL string, so the duration applies only when the service
        // sets that same string as its data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    /**
     * Starts the player screen with the intent as the system would: the service it binds is created
     * and bound, and the playlist start it sends reaches the service's onStartCommand.
     */
    MediaPlayerActivity startPlayer(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate only; onStartCommand is delivered later with the
        // activity's own start intent.
        ServiceController<AudioStreamingService> controller = Robolectric.buildService(AudioStreamingService.class).create();
        service = controller.get();
        // The binder of this same service instance is registered for the component, so the
        // activity's bindService connects to the object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioStreamingService.class), service.onBind(intent));
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // Runs the bind callbacks and any work posted during setup without advancing the clock.
        idle(0);
        // Robolectric lists the bind first; the system starts the service only with startService.
        List<Intent> sent = shadowOf(app).getAllStartedServices();
        // The last started-service intent is the activity's startService call, and passing it to
        // startCommand stands in for the system delivering it.
        controller.withIntent(sent.get(sent.size() - 1)).startCommand(0, 1);
        // 20 ms covers the 10 ms prepare delay set in media, so playback has begun when the caller
        // gets the activity.
        idle(20);
        return activity;
    }

    static void idle(long ms) {
        // idleFor advances the fake clock and runs every task due by then, including player
        // completions and position polls; idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(MediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsThePlaylistWithControlsThatFollowThePlayer() {
        // A 60 s track followed by a 30 s track; the timeline below is traced against these two
        // lengths.
        media(JAZZ, 60000);
        media(COUGARS, 30000);
        ArrayList<PlaylistItem> playlist = new ArrayList<>(Arrays.asList(
                new PlaylistItem(JAZZ, "Rematch with Denver", 0), new PlaylistItem(COUGARS, "Bowl bound", 0)));
        MediaPlayerActivity activity = startPlayer(new Intent(RuntimeEnvironment.getApplication(),
                MediaPlayerActivity.class).putExtra("playlist", playlist));

        assertTrue(service.getPlayer().isPlaying());
        assertEquals("Rematch with Denver", text(activity, R.id.title));
        assertEquals("Bowl bound", text(activity, R.id.upNext));
        // After about 2.5 s of play the label reads 0:02 because formatTime drops the partial
        // second, and the bar's max equals the 60000 ms duration.
        idle(2500);
        SeekBar seekBar = activity.findViewById(R.id.scrubBar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("0:02", text(activity, R.id.positionLabel));
        assertEquals("1:00", text(activity, R.id.durationLabel));

        View button = activity.findViewById(R.id.playButton);
        // Each click toggles playback: the first one pauses the player and the second resumes it.
        button.performClick();
        assertFalse(service.getPlayer().isPlaying());
        button.performClick();
        assertTrue(service.getPlayer().isPlaying());

        // A drag: the label follows the finger, polling leaves the bar alone, the release seeks.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onProgressChanged(seekBar, 30000, true);
        // The asserts after this 1 s idle show that, while tracking, the position poll leaves both
        // the bar at 30000 and the label set by the drag.
        idle(1000);
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(activity, R.id.positionLabel));
        drag.onStopTrackingTouch(seekBar);
        // The seek happens only on release; this idle runs what onStopTrackingTouch posted.
        idle(0);
        assertEquals(30000, service.getPlayer().getCurrentPosition());
        // 1.5 s after the seek to 30000 the position is 31500 ms, which formats as 0:31.
        idle(1500);
        assertEquals("0:31", text(activity, R.id.positionLabel));

        // At about 31.5 s into the 60 s track, 30 s more passes its end, so the service moves on
        // to the second item.
        idle(30000);
        assertEquals(COUGARS, service.getSongUrl());
        assertTrue(service.getPlayer().isPlaying());
        assertEquals("Bowl bound", text(activity, R.id.title));
        // With the last item playing there is no next title, so the up-next view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.upNext).getVisibility());
        // About 1.5 s of the 30 s second track had played, so 31 s more ends the playlist and the
        // service stops.
        idle(31000);
        assertEquals(AudioStreamingService.STATE_STOPPED, service.getCurrentState());
    }

    @Test
    public void reopeningThePlayerKeepsALaterOrPausedTrack() {
        media(JAZZ, 60000);
        media(COUGARS, 30000);
        ArrayList<PlaylistItem> playlist = new ArrayList<>(Arrays.asList(
                new PlaylistItem(JAZZ, "Rematch with Denver", 0), new PlaylistItem(COUGARS, "Bowl bound", 0)));
        startPlayer(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtra("playlist", playlist));
        // 65 s passes the end of the 60 s first track, so the second track is playing when the
        // notification is read.
        idle(65000);
        // The notification's pending intent is unwrapped to its saved Intent, which is what a tap
        // on the notification would deliver.
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();

        // The asserts show that reopening with the notification's intent keeps the current later
        // track rather than restarting the playlist.
        MediaPlayerActivity again = Robolectric.buildActivity(MediaPlayerActivity.class, fromNotification).setup().get();
        idle(0);
        assertTrue(service.getPlayer().isPlaying());
        assertEquals(COUGARS, service.getSongUrl());
        assertEquals("Bowl bound", text(again, R.id.title));

        again.findViewById(R.id.playButton).performClick();
        // The paused position is kept so the reopened screen can be shown to neither restart nor
        // seek the track.
        int position = service.getPlayer().getCurrentPosition();
        MediaPlayerActivity paused = Robolectric.buildActivity(MediaPlayerActivity.class, fromNotification).setup().get();
        idle(0);
        assertEquals(AudioStreamingService.STATE_PAUSED, service.getCurrentState());
        assertEquals(position, service.getPlayer().getCurrentPosition());
        assertTrue(paused.findViewById(R.id.playButton).isEnabled());
    }

    @Test
    public void formatsTimesAsMinutesOrHours() {
        MediaMonitorHandler handler = new MediaMonitorHandler();
        // Milliseconds are cut down to whole seconds, so 65999 gives 1:05. Minutes are unpadded
        // below an hour, and from one hour an hours field is added: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("0:00", handler.formatTime(0));
        assertEquals("1:05", handler.formatTime(65999));
        assertEquals("59:59", handler.formatTime(3599000));
        assertEquals("1:02:05", handler.formatTime(3725000));
    }

    @Test
    public void aStreamOrSegmentTapInTheAudioListPlaysIt() throws Exception {
        media(STREAM, 3600000); // the shadow ends a stream of unknown (-1) duration at once
        media(JAZZ, 60000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the audio list in the main activity's content area.
        main.onStreamClick(false);
        idle(0);
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.list);
        // The podcast rows arrive from a fetch, so the test polls until the list has more than one
        // row.
        TestSupport.waitFor("podcasts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        String[][] rows = {{STREAM, "City Talk Radio"}, {JAZZ, "Rematch with Denver"}};
        for (int i = 0; i < rows.length; i++) {
            // Clicking a row's segment box starts the player activity, and startPlayer then builds
            // a fresh service and activity for each row.
            list.getAdapter().getView(i, null, list).findViewById(R.id.segmentBox).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            MediaPlayerActivity activity = startPlayer(intent);
            assertEquals(rows[i][0], service.getSongUrl());
            assertTrue(service.getPlayer().isPlaying());
            assertEquals(rows[i][1], text(activity, R.id.title));
        }
    }

    @Test
    public void anMp3LinkOnTheSiteOpensThePlayerAndPlaysIt() {
        String link = "https://www.dranovan.com/podcasts/x/episode.mp3";
        media(link, 60000);
        // A podcast page in the content activity; its web view client decides which links leave
        // the page.
        Intent podcast = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .setAction("podcast").putExtra("shortname", "jazz_notes");
        ContentActivity page = Robolectric.buildActivity(ContentActivity.class, podcast).setup().get();
        WebView web = page.findViewById(R.id.webview);

        // true means the web view does not load the mp3 itself, and the client instead starts an
        // activity whose data is the link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse(link), intent.getData());
        MediaPlayerActivity activity = startPlayer(intent);
        assertEquals(link, service.getSongUrl());
        assertTrue(service.getPlayer().isPlaying());
        // No title was supplied, so the title shown is the last path segment of the URL.
        assertEquals("episode.mp3", text(activity, R.id.title));
    }
}
