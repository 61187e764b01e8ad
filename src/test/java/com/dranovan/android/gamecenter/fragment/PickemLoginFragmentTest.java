/*
 * Walks the Pickem tab from its sign-in prompt to the signed-in web page. The prompt's button
 * starts account setup, and the account test helpers sign in and return the result to the main
 * activity. The fourth pager page then holds a web fragment that loaded the Pickem URL with the
 * member id and token as headers. Finally the back key is shown to step the web view back instead
 * of closing the activity.
 */
package com.dranovan.android.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.account.KSLAccount;
import com.dranovan.android.gamecenter.activity.AccountActivitiesTest;
import com.dranovan.android.gamecenter.activity.AccountSetupActivity;
import com.dranovan.android.gamecenter.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PickemLoginFragmentTest {

    @Test
    public void signInTurnsTheTabIntoThePickemPageAndBackStepsThroughIt() throws Exception {
        TestSupport.startStubServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Page 3 is the Pickem tab; selecting it and idling makes the adapter create its page,
        // which the cast shows is the login prompt before sign-in.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        PickemLoginFragment prompt = (PickemLoginFragment) pager.getAdapter().instantiateItem(pager, 3);

        prompt.getView().findViewById(R.id.proceedButton).performClick();
        AccountSetupActivity setup = AccountActivitiesTest.open(main, AccountSetupActivity.class);
        AccountActivitiesTest.signIn(setup);
        // Once the result reaches the main activity, position 3 holds a web fragment, so the page
        // is looked up again below.
        AccountActivitiesTest.returnResult(main, setup);
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = ((WebFragment) pager.getAdapter().instantiateItem(pager, 3)).getWebView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://www.sports-news.example/?nid=259&hdr=no", shadow.getLastLoadedUrl());
        assertEquals("100", shadow.getLastAdditionalHttpHeaders().get("memberId"));
        // The persistent header must equal the token of the account read back as the current user.
        assertEquals(KSLAccount.getCurrentUser(main).getAuthToken(), shadow.getLastAdditionalHttpHeaders().get("persistent"));

        // canGoBack is forced true so onKeyDown takes the branch that goes back in the page.
        shadow.setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        // The back key was used by the web view, so the activity does not finish.
        assertFalse(main.isFinishing());
    }
}
