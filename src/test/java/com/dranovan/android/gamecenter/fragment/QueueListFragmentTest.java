/*
 * Tests the News tab's story list against the stub server: row content, image loading, reload from
 * the menu and by pull-to-refresh, and a tapped story opening as a view intent.
 * newsPageWithStories takes the first pager fragment and waits for its first stories. Tests tell
 * that a reload happened by comparing the stories reference. The failure test stops the server
 * around one reload and restarts it in finally.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QueueListFragmentTest extends ScreenTestBase {

    @Test
    public void listsStoriesFetchesAgainAndOpensATappedStory() throws Exception {
        MainActivity main = startMain();
        QueueListFragment news = newsPageWithStories(main);

        assertEquals(12, news.listView.getAdapter().getCount()); // the five teams' routes only
        View row = news.listView.getAdapter().getView(0, null, news.listView);
        assertEquals("Jazz lead Nuggets in rematch", text(row, R.id.title));
        assertEquals("By Morgan Price", text(row, R.id.author));
        assertEquals("Wed, 16 Dec 11:55 PM", text(row, R.id.date));
        ImageView image = row.findViewById(R.id.image);
        // The image loads asynchronously, so the test polls for the drawable instead of checking
        // it at once.
        TestSupport.waitFor("story image", () -> image.getDrawable() != null);

        // A reload is detected by identity: a new stories object replaces this one, so the old
        // reference is kept for comparison.
        Object first = news.stories;
        shadowOf(main).clickMenuItem(R.id.menu_reload);
        // The spinner shows as soon as the menu reload starts and is off again once the new
        // stories are in.
        assertTrue(news.swipeView.isRefreshing());
        TestSupport.waitFor("reload", () -> news.stories != first);
        assertFalse(news.swipeView.isRefreshing());

        Object second = news.stories;
        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection to fire a refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(news.swipeView)).onRefresh();
        TestSupport.waitFor("pull-to-refresh", () -> news.stories != second);

        // The 351 passed as the item id reappears in the URL that is opened.
        news.listView.performItemClick(row, 0, 351);
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.newsapp.example/351/jazz-lead-nuggets-in-third", tab.getDataString());
    }

    /** Needs the stub started by this JVM: it fails at stopStubServer while a shared stub runs. */
    @Test
    public void aFailedReloadShowsTheToastAndKeepsTheShownRowsOpening() throws Exception {
        MainActivity main = startMain();
        QueueListFragment news = newsPageWithStories(main);
        View row = news.listView.getAdapter().getView(0, null, news.listView);

        // With the server stopped the reload fails, while the row drawn earlier stays on screen.
        TestSupport.stopStubServer();
        try {
            shadowOf(main).clickMenuItem(R.id.menu_reload);
            TestSupport.waitFor("toast", () -> "Unable to download RSS feed".equals(ShadowToast.getTextOfLatestToast()));
            // The row drawn from the first stories still opens the same link after the failed
            // reload, so the failure kept the shown data.
            news.listView.performItemClick(row, 0, 351);
            Intent tab = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals("https://www.newsapp.example/351/jazz-lead-nuggets-in-third", tab.getDataString());
        } finally {
            // Restarted in finally so later tests in this JVM find a server whatever the asserts
            // above did.
            TestSupport.startStubServer();
        }
    }

    /** The News tab's page, once its first stories have arrived from the stub. */
    private static QueueListFragment newsPageWithStories(MainActivity main) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Position 0 is the News tab, so the cast is expected to succeed.
        QueueListFragment news = (QueueListFragment) pager.getAdapter().instantiateItem(pager, 0);
        TestSupport.waitFor("stories", () -> news.stories != null);
        return news;
    }
}
