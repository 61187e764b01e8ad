/*
 * Drives the schedule summary screen from MainActivity against the stub server and checks its rows
 * and taps. The test opens the summary through the activity's click handler and idles the main
 * looper so the fragment transaction commits. It waits for the adapter that arrives with the stub
 * reply, then reads rows built by getView. It taps two of them and reads the intent each tap
 * queued through Robolectric's activity shadow.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import org.junit.Test;

public class ScheduleSummaryFragmentTest extends ScreenTestBase {

    @Test
    public void listsEachTeamsNextGameAndOpensItsSchedule() throws Exception {
        MainActivity main = startMain();
        main.onScheduleSummaryClick(false);
        // Without this idle the fragment added by onScheduleSummaryClick is not attached yet, and
        // findFragmentByTag would return null.
        idle();
        ListView list = ((ScheduleSummaryFragment) main.getSupportFragmentManager().findFragmentByTag("scheduleSummary")).list;
        // The adapter is only set once the reply is parsed; waitFor keeps checking until the
        // condition holds.
        TestSupport.waitFor("schedule summary", () -> list.getAdapter() != null);

        assertEquals(8, list.getAdapter().getCount());
        View utah = list.getAdapter().getView(0, null, list);
        assertRow(utah, "Utah Football", "at Boise State Football", "Dec 20 at 7:30 PM");
        assertRow(list.getAdapter().getView(2, null, list), "BYU Football", "at Colorado Football", "Dec 27 at TBD");
        assertRow(list.getAdapter().getView(3, null, list), "BYU Basketball", "vs USU Basketball", "Dec 19 at 3:00 AM");

        // Real Salt Lake has no next game: faded, and a tap does nothing.
        View rsl = list.getAdapter().getView(4, null, list);
        assertEquals(0.4f, rsl.findViewById(R.id.teamNameA).getAlpha(), 0.001f);
        // Tapping a row with no next game must queue no intent, so getNextStartedActivity returns
        // null.
        list.performItemClick(rsl, 4, 4);
        assertNull(shadowOf(main).getNextStartedActivity());

        list.performItemClick(utah, 0, 0);
        Intent schedule = shadowOf(main).getNextStartedActivity();
        assertEquals("schedule", schedule.getAction());
        assertEquals("ncaaf", schedule.getStringExtra("sport"));
        // The team id travels in its full path form, not as a bare number.
        assertEquals("/sport/football/team:93", schedule.getStringExtra("teamId"));
    }

    /**
     * Joins the three texts with pipes so a failure shows every field at once, and requires full
     * alpha, the opposite of the faded row.
     */
    private static void assertRow(View row, String team, String opponent, String time) {
        assertEquals(team + "|" + opponent + "|" + time,
                text(row, R.id.teamNameA) + "|" + text(row, R.id.teamNameB) + "|" + text(row, R.id.gameTime));
        assertEquals(1f, row.findViewById(R.id.teamNameA).getAlpha(), 0.001f);
    }
}
