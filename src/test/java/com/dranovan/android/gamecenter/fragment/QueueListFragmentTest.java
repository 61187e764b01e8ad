package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueListFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubServer();
        TestSupport.deviceWithoutCustomTabsService();
    }

    @Test
    public void showsTheSelectedTeamsStories() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);

        TestSupport.waitFor("stories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        android.view.View row = list.getAdapter().getView(0, null, list);
        System.out.println("ROW: " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.author)).getText() + " | " + ((TextView) row.findViewById(R.id.date)).getText());
        assertTrue(list.getAdapter().getCount() > 5);
    }
}
