/*
 * Exercises the Pickem web page on the fourth pager page after a signed-in account is set up. The
 * test adds an account with a member id and persistent token in its user data, marks it active and
 * calls onPickemLogin. It then checks the first load's URL and headers and the reloads from the
 * menu and on return after the page went stale. It also checks how the WebViewClient routes
 * ordinary, audio and outside links, and that reload is refused with a toast when there is no
 * active network.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.account.KSLAccount;
import com.dranovan.android.gamecenter.activity.MainActivity;
import com.dranovan.android.gamecenter.activity.MediaPlayerActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebFragmentTest extends ScreenTestBase {

    /** The signed-in Pickem tab: a WebFragment given the member id and token. */
    @Test
    public void loadsWithHeadersReloadsRoutesLinksAndWarnsOffline() throws Exception {
        Bundle member = new Bundle();
        member.putString("email", "pat.fan@example.com");
        member.putString("id", "100");
        member.putString("persistent", "token100");
        // The controller is kept so the lifecycle can be cycled later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The bundle becomes the account's user data, from which the id and token are read.
        AccountManager.get(main).addAccountExplicitly(new Account("pat.fan@example.com", KSLAccount.ACCOUNT_TYPE), null, member);
        KSLAccount.setActiveAccount(main, "pat.fan@example.com");
        main.onPickemLogin();
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(3);
        idle();
        // Page 3 is the Pickem WebFragment once the login is handled.
        WebFragment page = (WebFragment) pager.getAdapter().instantiateItem(pager, 3);
        WebView web = page.getWebView();
        ShadowWebView shadow = shadowOf(web);

        assertEquals("https://www.sports-news.example/?nid=259&hdr=no", shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // The member id and token from the account's user data both go out as request headers.
        assertEquals("100 token100", headers.get("memberId") + " " + headers.get("persistent"));

        shadowOf(main).clickMenuItem(R.id.menu_reload);
        assertEquals(1, shadow.getReloadInvocations());
        // Back on the start page more than ten minutes after it loaded: it loads again.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // Winding lastReloaded back by 600001 ms, one millisecond past ten minutes, makes the page
        // stale, so the resume triggers the second reload.
        page.lastReloaded -= 600001;
        controller.pause().stop().restart().resume();
        assertEquals(2, shadow.getReloadInvocations());

        WebViewClient client = shadow.getWebViewClient();
        // A same-site page returns false: the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.dranovan.com/podcasts/jazz_notes"));
        assertNull(shadowOf(main).getNextStartedActivity());
        String mp3 = "https://www.dranovan.com/podcasts/jazz_notes/rematch-with-denver.mp3";
        // An mp3 link starts MediaPlayerActivity with the link as its data.
        client.shouldOverrideUrlLoading(web, mp3);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(mp3, player.getDataString());
        // A link on another host returns true and is handed off as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/story"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://elsewhere.example/story", outside.getAction() + " " + outside.getDataString());

        // A null active network means no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.menu_reload);
        // The count stays at 2, since the reload is refused and a toast is shown instead.
        assertEquals(2, shadow.getReloadInvocations());
        assertEquals("No wireless connection, unable to load page", ShadowToast.getTextOfLatestToast());
    }
}
