/*
 * Checks the team schedule page as MainActivity opens it. open() calls the activity's schedule
 * click handler, builds the ContentActivity from the intent it queued, finds the schedule fragment
 * in the content container and waits for its adapter. The tests then read the header fields and
 * rows. assertGame decides from visibility whether a row shows a final score or a game time, and
 * requires exactly one of the two to be visible.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.ContentActivity;
import com.dranovan.android.gamecenter.activity.MainActivity;

import org.junit.Test;

public class TeamScheduleFragmentTest extends ScreenTestBase {

    @Test
    public void showsTheTeamsGamesAndOpensAnOpponentsSchedule() throws Exception {
        TeamScheduleFragment utah = open("ncaaf", "/sport/football/team:93");
        // Name, record and season joined by pipes, so one assertion covers the whole header.
        assertEquals("Utah Football|2-0|2026 Season", utah.teamName.getText() + "|" + utah.teamRecord.getText()
                + "|" + utah.seasonName.getText());
        assertEquals(3, utah.list.getAdapter().getCount());
        // A home game has no "@" prefix; the score text ends with the result letter.
        assertGame(utah, 0, "BYU Football (1-2) 28-21  W");
        assertGame(utah, 1, "@ Colorado Football (0-2) 17-31  W");
        // An unplayed game shows its date and time on two lines in gameTime instead of a score.
        assertGame(utah, 2, "@ Boise State Football (1-1) Dec 20\n7:30 PM");

        utah.list.performItemClick(utah.list.getAdapter().getView(0, null, utah.list), 0, 0);
        // The intent is read from the ContentActivity hosting the fragment, not from MainActivity.
        Intent opponent = shadowOf(utah.getActivity()).getNextStartedActivity();
        assertEquals("schedule", opponent.getAction());
        // The extra keys come from the fragment's constants; the summary test reads the same keys
        // as literals.
        assertEquals("ncaaf", opponent.getStringExtra(TeamScheduleFragment.EXTRA_SPORT));
        assertEquals("/sport/football/team:33", opponent.getStringExtra(TeamScheduleFragment.EXTRA_TEAM_ID));
    }

    @Test
    public void showsTiesLossesAndTbdTimes() throws Exception {
        TeamScheduleFragment rsl = open("mls", "/sport/soccer/team:226");
        assertEquals("1-2-1", rsl.teamRecord.getText().toString());
        // A soccer record has three parts, and a drawn game shows T.
        assertGame(rsl, 0, "LA Galaxy (1-0-1) 2-2  T");
        assertGame(rsl, 1, "@ Seattle Sounders (1-1) 1-0  L");
        // A second page for another team, whose fourth row has no set kickoff and so shows TBD.
        assertGame(open("ncaaf", "/sport/football/team:33"), 3, "@ Colorado Football (0-2) Dec 27\nTBD");
    }

    /** The schedule page as MainActivity opens it, once its reply is shown. */
    private static TeamScheduleFragment open(String sport, String teamId) throws Exception {
        MainActivity main = startMain();
        main.onScheduleClick(false, sport, teamId);
        ContentActivity page = startedPage(main);
        TeamScheduleFragment schedule = (TeamScheduleFragment) page.getSupportFragmentManager().findFragmentById(R.id.content);
        TestSupport.waitFor("team schedule", () -> schedule.list.getAdapter() != null);
        return schedule;
    }

    /** Opponent, record, then the score or else the time, whichever the row shows. */
    private static void assertGame(TeamScheduleFragment schedule, int position, String expected) {
        // A null convertView makes getView inflate a fresh row on each call.
        View row = schedule.list.getAdapter().getView(position, null, schedule.list);
        boolean played = row.findViewById(R.id.score).getVisibility() == View.VISIBLE;
        // A row must show either the score or the time, never both or neither.
        assertNotEquals(played, row.findViewById(R.id.gameTime).getVisibility() == View.VISIBLE);
        assertEquals(expected, text(row, R.id.opponentName) + " " + text(row, R.id.opponentRecord) + " "
                + text(row, played ? R.id.score : R.id.gameTime));
    }
}
