package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import com.android.volley.RequestQueue.*;
import com.dranovan.android.gamecenter.*;
import com.dranovan.android.gamecenter.activity.*;
import java.time.*;
import java.util.concurrent.atomic.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

public class ScoreSummaryFragmentTest extends ScreenTestBase {

    @Test
    public void showsTheWeeksGamesPollsWhileShownAndOpensABoxScore() throws Exception {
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
        assertGame(list.getAdapter().getView(4, null, list), "Phoenix Suns - Utah Jazz -  Dec 19 at 2:00 AM");

        assertEquals(1, fetches.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, fetches.get());

        list.performItemClick(first, 0, 0);
        WebView boxScore = startedPage(main).findViewById(R.id.webview);
        assertEquals("https://www.sports-news.example/index.php?sid=25556737&nid=1078&page=_sport_basketball_team:2341",
                shadowOf(boxScore).getLastLoadedUrl());

        controller.pause().stop(); // no longer shown: no more fetches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, fetches.get());
    }

    private static void assertGame(View row, String expected) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.teamNameA, R.id.scoreA, R.id.teamNameB, R.id.scoreB, R.id.timeLeft, R.id.gameTime}) {
            shown.append(shown.length() > 0 ? " " : "").append(text(row, id));
        }
        assertEquals(expected, shown.toString());
    }
}
