/*
 * Tests the team selector lists on the Schedules and Standings pages of MainActivity's pager, and
 * the Custom Tabs binding the screen keeps. Static helpers show a pager page, list each row's name
 * with the resource entry name of its logo, and tap every row collecting the opened URLs;
 * TeamsFragmentTest reuses them. ALL_ROWS is the full team list when every team is selected, and
 * the Standings page adds two Top 25 rows after it. A stub ICustomTabsService registered through
 * the shadow package manager lets a test watch the bind and unbind across the activity lifecycle.
 */
package com.dranovan.android.gamecenter.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TeamSelectorFragmentTest {

    /**
     * Stripped from each opened URL so the expectations show only the path below it.
     */
    static final String SITE = "https://www.dranovan.com/sports/stats/";

    @Before
    public void setUp() throws Exception {
        // Unlike ScreenTestBase, these tests leave the default time zone alone.
        TestSupport.startStubServer();
    }

    /** Shows pager page i and returns its fragment. */
    static Object page(MainActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(i);
        // Idling lets the pager build the selected page before instantiateItem is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        return pager.getAdapter().instantiateItem(pager, i);
    }

    /** Each row as "name/logo drawable". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // getCreatedFromResId gives the resource id the drawable was loaded from, and
            // getResourceEntryName turns it into a name such as utah, so the check does not hang
            // on numeric ids.
            int logo = shadowOf(((ImageView) row.findViewById(R.id.teamLogo)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.teamName)).getText() + "/"
                    + list.getResources().getResourceEntryName(logo));
        }
        return rows;
    }

    /** Taps every row and returns the opened URLs, less the site prefix. */
    static List<String> tapAll(MainActivity activity, ListView list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            // Each tap is expected to start an ACTION_VIEW intent; reading it right after the tap
            // pairs each URL with its row.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // For example, tapping Utah Football yields teams/ncaaf/93 once the site prefix is
            // removed.
            urls.add(intent.getDataString().replace(SITE, ""));
        }
        return urls;
    }

    /**
     * Rows group by school, basketball before football, with pro teams placed among them in this
     * fixed order.
     */
    static final List<String> ALL_ROWS = asList("Utah Basketball/utah", "Utah Football/utah",
            "BYU Basketball/byu", "BYU Football/byu", "Real Salt Lake/real_salt_lake",
            "USU Basketball/utah_state", "USU Football/utah_state", "Utah Jazz/jazz");

    @Test
    public void schedulesTabListsTheSelectedTeamsAndOpensTheirPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((TeamSelectorFragment) page(activity, 1)).list;

        assertEquals(ALL_ROWS, rows(list));
        // Each row opens a team page named by sport code and number, in the same order as the
        // rows.
        assertEquals(asList("teams/ncaab/2341", "teams/ncaaf/93", "teams/ncaab/2385", "teams/ncaaf/33",
                "teams/mls/226", "teams/ncaab/2435", "teams/ncaaf/100", "teams/nba/404031"), tapAll(activity, list));
    }

    @Test
    public void standingsTabAddsTheTop25RowsAndOpensStandingsPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((TeamSelectorFragment) page(activity, 2)).list;

        List<String> expected = new ArrayList<>(ALL_ROWS);
        expected.addAll(asList("Top 25 Football/ncaa", "Top 25 Basketball/ncaa"));
        assertEquals(expected, rows(list));
        // College standings carry a section after '#', pro standings do not, and the two Top 25
        // rows open poll pages.
        assertEquals(asList("standings/ncaab#134", "standings/ncaaf#11", "standings/ncaab#142", "standings/ncaaf#8",
                "standings/mls", "standings/ncaab#130", "standings/ncaaf#10", "standings/nba",
                "polls/ncaaf", "polls/ncaab"), tapAll(activity, list));
    }

    /** The device's browser, which opens web links and serves Custom Tabs. */
    static class Browser extends ICustomTabsService.Stub {
        public boolean warmup(long flags) { return true; }
        public boolean newSession(ICustomTabsCallback callback) { return true; }
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> others) { return true; }
        public Bundle extraCommand(String name, Bundle args) { return null; }
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) { return false; }
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri origin) { return false; }
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) { return 0; }
        public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) { return false; }
    }

    @Test
    public void theBrowsersCustomTabsServiceIsBoundWhileTheScreenIsStarted() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a browser activity that handles http view intents and a service for the Custom
        // Tabs action, then has the shadow application return Browser when that action and package
        // are bound.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, links);
        String action = "android.support.customtabs.action.CustomTabsService";
        pm.addServiceIfNotPresent(browser);
        pm.addIntentFilterForService(browser, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(browser.getPackageName()), browser, new Browser());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Shows the Schedules page, whose screen binds the browser's service.
        page(controller.get(), 1);
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Stopping the activity unbinds the service, and restarting binds it again.
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void standingsHasNoTop25RowsWithoutACollegeTeam() {
        // With the three college teams off, only the pro teams remain, and Standings then has no
        // Top 25 rows; commit writes before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_team_utah", false).putBoolean("use_team_byu", false)
                .putBoolean("use_team_usu", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(asList("Real Salt Lake/real_salt_lake", "Utah Jazz/jazz"),
                rows(((TeamSelectorFragment) page(activity, 2)).list));
    }
}
