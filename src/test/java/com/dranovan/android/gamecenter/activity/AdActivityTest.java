/*
 * Checks under Robolectric that the main screen's ad slot starts visible and holds an ad view with
 * the News ad unit. It then checks that opening the Pickem web page hides the slot and makes the
 * external-page screen the tracker's latest entry.
 */
package com.dranovan.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ads.AdView;
import standin.analytics.Tracker;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void screensLoadTheirAdUnitAndWebPagesHideTheAdAndReportTheScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup slot = main.findViewById(R.id.adSlot);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("/0000/ad-unit-placeholder/News", ((AdView) slot.getChildAt(0)).getAdUnitId());

        main.onPickemClick(false);
        // Idling the main looper runs whatever the click posted, so the slot and the tracker are
        // read after the page change has settled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, slot.getVisibility());
        // Only the last recorded screen is checked, so screens logged during setup do not affect
        // the result.
        List<String> screens = Tracker.getInstance(main).getScreenViews();
        assertEquals("Other / External web page", screens.get(screens.size() - 1));
    }
}
