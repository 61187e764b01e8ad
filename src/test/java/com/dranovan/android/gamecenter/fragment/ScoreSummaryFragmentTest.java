/*
 * Checks the weekly scoreboard screen and its polling. A listener on the application's Volley
 * queue counts each queued request whose URL names the score summary. The test opens the
 * scoreboard through MainActivity, waits for the first reply, and checks the week label and rows.
 * It then advances the looper clock to see one refresh, taps a row to open the box score in a
 * ContentActivity web view, and finally pauses and stops the activity to show that polling ends
 * once the screen is hidden.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.volley.RequestQueue.RequestEvent;
import com.dranovan.android.gamecenter.GameCenterApp;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScoreSummaryFragmentTest extends ScreenTestBase {

    @Test
    public void showsTheWeeksGamesPollsWhileShownAndOpensABoxScore() throws Exception {
        // The controller is kept, not just the activity, because pause and stop are driven through
        // it at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AtomicInteger fetches = new AtomicInteger();
        ((GameCenterApp) main.getApplication()).requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestEvent.REQUEST_QUEUED && request.getUrl().contains("getScoreSummary")) {
                fetches.incrementAndGet();
            }
        });
        main.onScoreboardClick(false);
        idle();
        ScoreSummaryFragment scores = (ScoreSummaryFragment) main.getSupportFragmentManager().findFragmentByTag("scoreboards");
        ListView list = scores.list;
        TestSupport.waitFor("scores", () -> list.getAdapter().getCount() > 0);

        assertEquals("Week of Dec 14", scores.weekView.getText().toString());
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertGame(first, "Utah Basketball 81 Weber State Basketball 64 Final Dec 14 at 2:00 AM");
        assertGame(list.getAdapter().getView(3, null, list), "Utah Jazz 74 Denver Nuggets 71 3rd, 2:31 Dec 16 at 11:00 PM");
        // A game not yet started shows dashes for both scores and an empty time-left field, which
        // is why a double space comes before the time.
        assertGame(list.getAdapter().getView(4, null, list), "Phoenix Suns - Utah Jazz -  Dec 19 at 2:00 AM");

        assertEquals(1, fetches.get());
        // Advancing the main looper's clock by five seconds runs whatever timers fall due; here
        // that queues exactly one more fetch, taking the count from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, fetches.get());

        list.performItemClick(first, 0, 0);
        // startedPage consumes the intent the tap queued and builds the ContentActivity from it.
        WebView boxScore = startedPage(main).findViewById(R.id.webview);
        assertEquals("https://www.sports-news.example/index.php?sid=25556737&nid=1078&page=_sport_basketball_team:2341",
                shadowOf(boxScore).getLastLoadedUrl());

        // After stop, ten more seconds of looper time add no fetch, so polling is tied to the
        // screen being shown.
        controller.pause().stop(); // no longer shown: no more fetches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, fetches.get());
    }

    /**
     * Joins the six fields with single spaces in the order of the id array; an empty field still
     * gets its separator, which the expected strings rely on.
     */
    private static void assertGame(View row, String expected) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.teamNameA, R.id.scoreA, R.id.teamNameB, R.id.scoreB, R.id.timeLeft, R.id.gameTime}) {
            shown.append(shown.length() > 0 ? " " : "").append(text(row, id));
        }
        assertEquals(expected, shown.toString());
    }
}
