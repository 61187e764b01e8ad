/*
 * Tests the team chooser dialog opened from MainActivity's options menu and how the rest of the
 * screen follows a saved choice. Each test resets the LocalBroadcastManager singleton and reads
 * the default preferences. It opens the dialog through the Teams menu item, taps checkbox rows and
 * presses Update or Cancel. It then compares the checkboxes, the stored use_team_ preferences, the
 * selector rows and, in the first test, the News page titles against stubs/data.json filtered by
 * route and date.
 */
package com.dranovan.android.gamecenter.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamsFragmentTest {

    /**
     * In the order the dialog lists its rows, which lets checks() and stored() be compared
     * position by position.
     */
    static final String[] CODES = {"utah", "byu", "rsl", "usu", "jazz"};
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubServer();
        // LocalBroadcastManager's singleton outlives a test's application, and receivers get its
        // context, whose preferences are the earlier test's: start each test with a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static instance makes the next getInstance build a manager bound to this
        // test's application.
        instance.set(null, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks the Teams item of the menu shown with the Schedules or Standings page. */
    static TeamsFragment openTeams(MainActivity activity) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_teams));
        // Idling commits the dialog fragment so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return (TeamsFragment) activity.getSupportFragmentManager().findFragmentByTag("teamsDialog");
    }

    static List<Boolean> checks(ListView list) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            checks.add(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.teamCheckBox)).isChecked());
        }
        return checks;
    }

    static void tap(ListView list, int... positions) {
        for (int i : positions) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
    }

    List<Boolean> stored() {
        List<Boolean> stored = new ArrayList<>();
        for (String code : CODES) {
            // A missing key reads as true, matching the default that every team is selected.
            stored.add(prefs.getBoolean("use_team_" + code, true));
        }
        return stored;
    }

    /** Titles of data.json's stories on the given routes, up to the stub's today. */
    static Set<String> storyTitles(String... routes) throws Exception {
        // Read from a path relative to the directory the tests run in.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"));
        JSONArray stories = data.getJSONArray("stories");
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject s = stories.getJSONObject(i);
            // Keeps a story when its route was asked for and its updated string does not sort
            // after the stub's today string.
            if (asList(routes).contains(s.getString("route")) && s.getString("updated").compareTo(data.getString("today")) <= 0) {
                titles.add(s.getString("title"));
            }
        }
        return titles;
    }

    static Set<String> newsTitles(ListView list) {
        Set<String> titles = new HashSet<>();
        // The adapter may still be null before the first reply, which yields an empty set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void updateStoresTheChoiceAndTheNewsSchedulesAndStandingsFollowIt() throws Exception {
        // Jazz is turned off before the activity exists, so the dialog opens with the last box
        // unchecked.
        prefs.edit().putBoolean("use_team_jazz", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Schedules current, so News, Schedules and Standings are all live pages.
        TeamSelectorFragment standings = (TeamSelectorFragment) TeamSelectorFragmentTest.page(activity, 2);
        TeamSelectorFragment schedules = (TeamSelectorFragment) TeamSelectorFragmentTest.page(activity, 1);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Page 0 is already built as the neighbour of the current page, so instantiateItem hands
        // back its fragment.
        ListView news = ((QueueListFragment) pager.getAdapter().instantiateItem(pager, 0)).listView;
        TestSupport.waitFor("first stories", () -> !newsTitles(news).isEmpty());

        TeamsFragment teams = openTeams(activity);
        AlertDialog dialog = (AlertDialog) teams.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(asList(true, true, true, true, false), checks(teams.list));
        // Taps flip Utah, RSL and USU off and Jazz on, giving false, true, false, false, true.
        tap(teams.list, 0, 2, 3, 4);
        assertEquals(asList(false, true, false, false, true), checks(teams.list));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the saved choice reach the pages before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(asList(false, true, false, false, true), stored());
        List<String> rows = asList("BYU Basketball/byu", "BYU Football/byu", "Utah Jazz/jazz");
        // The selector fragments fetched before Update refresh their rows in place.
        assertEquals(rows, TeamSelectorFragmentTest.rows(schedules.list));
        List<String> standingRows = new ArrayList<>(rows);
        standingRows.addAll(asList("Top 25 Football/ncaa", "Top 25 Basketball/ncaa"));
        assertEquals(standingRows, TeamSelectorFragmentTest.rows(standings.list));
        Set<String> wanted = storyTitles("/sports/byu", "/sports/utah-jazz");
        // News reloads from the stub, so the titles are awaited rather than checked at once.
        TestSupport.waitFor("BYU and Jazz stories only", () -> newsTitles(news).equals(wanted));
    }

    @Test
    public void updateIsOffWhileNoTeamIsCheckedAndCancelDropsTheChanges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TeamSelectorFragmentTest.page(activity, 2);
        TeamsFragment teams = openTeams(activity);
        AlertDialog dialog = (AlertDialog) teams.getDialog();

        // Unchecking all five disables Update, and checking one again enables it.
        tap(teams.list, 0, 1, 2, 3, 4);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        tap(teams.list, 2);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(asList(true, true, true, true, true), stored());
        // Reopening the dialog shows the stored choice, not the cancelled taps.
        assertEquals(asList(true, true, true, true, true), checks(openTeams(activity).list));
    }
}
