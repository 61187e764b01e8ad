/*
 * Checks how a story page renders. A story bundle passed through the headline click becomes HTML
 * loaded with a fixed base URL. In that HTML the title is escaped, the image URL is switched to
 * https, the date is reformatted and the body's numeric character references are decoded. The
 * second test shows that a story page started without arguments still shows its error heading
 * after being recreated.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.activity.ContentActivity;
import com.dranovan.android.gamecenter.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class RSSContentFragmentTest extends ScreenTestBase {

    @Test
    public void showsTheStoryAsHtml() {
        Bundle story = new Bundle();
        story.putString(RSSContentFragment.EXTRA_TITLE, "Utes & Cougars prepare");
        story.putString(RSSContentFragment.EXTRA_CREATOR, "By Dana Whitaker");
        // The UTC time 18:05 must appear as 6:05 PM, so the page uses a 12-hour clock and drops
        // the seconds.
        story.putString(RSSContentFragment.EXTRA_PUB_DATE, "Wed, 16 Dec 2026 18:05:00 UTC");
        // The body's numeric references are expected to come out as the single em dash in the last
        // expected part below.
        story.putString(RSSContentFragment.EXTRA_BODY, "<p>Bowl week &#226;&#128;&#148; day one.</p>");
        // An http image URL; the expected src below shows it switched to https.
        story.putString(RSSContentFragment.EXTRA_IMAGE, "http://img.newsapp.example/stories/311.png");
        MainActivity main = startMain();
        main.onHeadlineClick(false, story);
        WebView web = startedPage(main).findViewById(R.id.webview);

        LoadDataWithBaseURL html = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL lets relative links in the body resolve against that site.
        assertEquals("https://www.newsapp.example/", html.baseUrl);
        for (String part : new String[] {"src=\"https://img.newsapp.example/stories/311.png\"",
                "<h1>Utes &amp; Cougars prepare</h1>", "<b>By Dana Whitaker</b>",
                "<b>Wed, 16 Dec 2026 6:05 PM</b>", "<p>Bowl week \u2014 day one.</p>"}) {
            // Each part is checked as a substring, with the whole HTML in the failure message.
            assertTrue(part + " in " + html.data, html.data.contains(part));
        }
    }

    @Test
    public void aStoryPageWithoutArgumentsKeepsItsTextWhenRecreated() {
        ActivityController<ContentActivity> page = Robolectric.buildActivity(ContentActivity.class, new Intent("story")).setup();
        // recreate destroys the activity and builds it again from saved state, so the error text
        // is checked after that rebuild and not only after the first creation.
        page.recreate();
        WebView web = page.get().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Unable to load story</h1>"));
    }
}
