/*
 * Builds the main activity through its full lifecycle and checks its starting layout. The tab bar
 * is visible with four tabs titled in order, and the pager sits on page 0 with the news list
 * fragment behind it.
 */
package com.dranovan.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.fragment.QueueListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsAndTheNewsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabBar);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());
        // Titles are compared by index, so both the order and the text of the tabs are fixed by
        // this array.
        String[] titles = {"News", "Schedules", "Standings", "Pickem"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Asks the adapter for the item at position 0, so the type check covers the first page
        // without switching tabs.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof QueueListFragment);
    }
}
