/*
 * Exercises the audio list opened from the main activity. It checks a live-stream row followed by
 * podcast rows fetched through Volley, ordering by date or by title according to a shared
 * preference, and reused row views. It also checks a feed-title tap that opens a web page and a
 * reply that arrives after the list was left. openList is the shared entry: it opens the screen
 * and waits until the adapter is set. The activity start, looper idling and started-page lookup
 * come from ScreenTestBase.
 */
package com.dranovan.android.gamecenter.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;
import com.dranovan.android.gamecenter.util.VolleyManager;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioListFragmentTest extends ScreenTestBase {

    @Test
    public void listsTheStreamThenPodcastsAndOpensAPodcastPage() throws Exception {
        MainActivity main = startMain();
        ListView list = openList(main);
        // The stream row comes first in both orderings; only the podcast rows after it are
        // re-sorted.
        assertEquals(asList("Live Audio Streams", "Jazz Notes", "Cougar Sports Weekly", "Aggie Insider", "Pitch Side RSL", "Wasatch Preps"),
                titles(list));
        View jazz = list.getAdapter().getView(1, null, list);
        assertEquals("Rematch with Denver", text(jazz, R.id.segmentTitle));
        assertEquals("Dec 16, 2026", text(jazz, R.id.segmentDate));
        // A segment without a title, drawn in the Jazz row's recycled view, plays nothing.
        assertFalse(list.getAdapter().getView(5, jazz, list).findViewById(R.id.segmentBox).performClick());
        // Rebinding the recycled view to row 1 makes the feed-title click below act on the Jazz
        // row and not on the untitled segment.
        jazz = list.getAdapter().getView(1, jazz, list);

        jazz.findViewById(R.id.feedTitle).performClick();
        WebView page = startedPage(main).findViewById(R.id.webview);
        assertEquals("https://www.sports-news.example/podcasts/jazz_notes", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void sortsByTitleWhenSortByDateIsOff() throws Exception {
        MainActivity main = startMain();
        // commit writes synchronously, so the preference is stored before openList builds the
        // list.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("podcastSortByDate", false).commit();
        assertEquals(asList("Live Audio Streams", "Aggie Insider", "Cougar Sports Weekly", "Jazz Notes", "Pitch Side RSL", "Wasatch Preps"),
                titles(openList(main)));
    }

    @Test
    public void aReplyAfterLeavingTheListIsDropped() throws Exception {
        MainActivity main = startMain();
        // A one-element array lets the listener lambda set a flag that the wait condition reads.
        boolean[] done = {false};
        VolleyManager.getRequestQueue(main).addRequestEventListener((request, event) ->
                done[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("getFeedsByCategory"));
        main.onStreamClick(false);
        idle();
        // Back leaves the list before the reply comes in; the test passes as long as handling the
        // late reply throws nothing.
        main.onBackPressed();
        TestSupport.waitFor("the podcasts reply, without a crash", () -> done[0]);
    }

    private static ListView openList(MainActivity main) throws Exception {
        main.onStreamClick(false);
        idle();
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.list);
        // It waits only for the adapter and not for a row count; callers check the rows
        // themselves.
        TestSupport.waitFor("podcasts", () -> list.getAdapter() != null);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are read from the adapter's items rather than from drawn views.
            titles.add(((AudioListFragment.AudioItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }
}
