/*
 * Shared setup for the screen tests. Each test starts the stub server and runs with the default
 * time zone set to UTC, so shown game times are the same on every machine. The zone read at
 * construction is put back afterward. Static helpers start MainActivity, build the ContentActivity
 * a screen launched, run queued main-looper tasks, and read a TextView's text by id.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.activity.ContentActivity;
import com.dranovan.android.gamecenter.activity.MainActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the screen tests share: the stub server and dates shown in UTC. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startStubInUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.startStubServer();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The ContentActivity built from the intent that the given screen started last. */
    static ContentActivity startedPage(Activity from) {
        // Consumes the next started intent from the shadow, so each call pairs with one launch.
        return Robolectric.buildActivity(ContentActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static void idle() {
        // Runs only the tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        // The view under that id must be a TextView, or the cast fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
