/*
 * Hosts a four-page tabbed pager for news, schedules, standings and pick'em, and routes clicks
 * from list fragments either to fragment swaps in the content container or to ContentActivity
 * launches tagged with an action string. The pick'em page depends on the signed-in account, and
 * onPickemLogin refreshes the adapter so that page is rebuilt as a WebFragment instead of the
 * login form. activeWebFragment records the latest pick'em WebFragment, so the Back key steps
 * through its page history before leaving the screen. Fragment swaps go on the back stack only
 * when isTablet is false.
 */
package com.dranovan.android.gamecenter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.account.KSLAccount;
import com.dranovan.android.gamecenter.fragment.AudioListFragment;
import com.dranovan.android.gamecenter.fragment.PickemLoginFragment;
import com.dranovan.android.gamecenter.fragment.QueueListFragment;
import com.dranovan.android.gamecenter.fragment.ScheduleSummaryFragment;
import com.dranovan.android.gamecenter.fragment.ScoreSummaryFragment;
import com.dranovan.android.gamecenter.fragment.TeamScheduleFragment;
import com.dranovan.android.gamecenter.fragment.TeamSelectorFragment;
import com.dranovan.android.gamecenter.fragment.TeamsFragment;
import com.dranovan.android.gamecenter.fragment.WebFragment;

public class MainActivity extends AdActivity implements QueueListFragment.OnHeadlineClickListener,
        TeamScheduleFragment.OnScheduleClickListener,
        PickemLoginFragment.OnPickemLogin {
    public static final String TAG = "MainActivity";

    ViewPager pager;
    /**
     * Set by onPickemClick and by the adapter's page 3 when a user is signed in, and read by
     * onKeyDown. Nothing here sets it back to null, so it keeps pointing at the last such
     * fragment.
     */
    WebFragment activeWebFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabBar);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabTextColors(getResources().getColorStateList(R.color.tab_text_color));
        tabLayout.setVisibility(View.VISIBLE);

        // The pager is built in code rather than inflated, so it needs an explicit id:
        // FragmentStatePagerAdapter adds its page fragments to the container with the pager's id
        // and restores their state by that id.
        pager = new ViewPager(this);
        pager.setId(R.id.viewPager);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        content.addView(pager, layoutParams);

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // setupWithViewPager creates one tab per page, labelled by getPageTitle, and keeps tab
        // selection and swiping in step.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The teams item is consumed here by opening the dialog; any other item falls through, and
        // the superclass result is returned.
        if (item.getItemId() == R.id.menu_teams) {
            showTeamsDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the active web fragment's history. Only when that fragment has nothing
        // left to go back to does the key reach the normal handling, which can close the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (activeWebFragment != null) && activeWebFragment.canGoBack()){
            activeWebFragment.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPickemLogin() {
        if (pager == null) {
            return;
        }

        // getItemPosition reports every page as gone, so this rebuilds all four pages. Page 3 then
        // reads the current account again and swaps the login form for the signed-in WebFragment.
        pager.getAdapter().notifyDataSetChanged();
    }

    public void onNewsClick(boolean isTablet) {

        QueueListFragment newsList = new QueueListFragment();

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        // The fragment's view goes into the same content container that holds the pager. On phones
        // the swap is added to the back stack so Back restores the previous screen; on tablets it
        // is not.
        fragTrans.replace(R.id.content, newsList);

        if (!isTablet) {
            fragTrans.addToBackStack(null);
        }

        fragTrans.commit();
    }

    @Override
    public void onHeadlineClick(boolean isTablet, Bundle args) {
        // isTablet is not consulted here; the story arguments from the list pass unchanged to
        // ContentActivity under the "story" action.
        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction("story");
        intent.putExtras(args);

        startActivity(intent);
    }

    public void onScheduleSummaryClick(boolean isTablet) {
        ScheduleSummaryFragment scheduleSummary = new ScheduleSummaryFragment();

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        // The tag lets this fragment be looked up again by name through the fragment manager.
        fragTrans.replace(R.id.content, scheduleSummary, "scheduleSummary");

        if (!isTablet) {
            fragTrans.addToBackStack(null);
        }

        fragTrans.commit();
    }

    @Override
    public void onScheduleClick(boolean isTablet, String sport, String teamId) {
        Bundle args = new Bundle();
        args.putString("sport", sport);
        args.putString("teamId", teamId);

        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction("schedule");
        intent.putExtras(args);

        startActivity(intent);
    }

    public void onScoreboardClick(boolean isTablet) {
        ScoreSummaryFragment scoreboards = new ScoreSummaryFragment();

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        fragTrans.replace(R.id.content, scoreboards, "scoreboards");

        if (!isTablet) {
            fragTrans.addToBackStack(null);
        }

        fragTrans.commit();
    }

    public void onScoreClick(boolean isTablet, String sport, String scoreUrl) {

        String baseUrl = "";

        // Only these four sport codes have a score page; any other sport returns without doing
        // anything. Each base ends in "page=", so the score path becomes the value of that
        // parameter.
        if (sport.equals("ncaaf")) {
            baseUrl = "https://www.sports-news.example/index.php?sid=16431637&nid=1078&page=";
        } else if (sport.equals("ncaab")) {
            baseUrl = "https://www.sports-news.example/index.php?sid=25556737&nid=1078&page=";
        } else if (sport.equals("nba")) {
            baseUrl = "https://www.sports-news.example/index.php?sid=25677191&nid=1078&page=";
        } else if (sport.equals("mls")) {
            baseUrl = "https://www.sports-news.example/index.php?sid=25677580&nid=1078&page=";
        } else {
            return;
        }

        // Slashes become underscores so the whole path fits in one query value: a scoreUrl of
        // "2015/week1/game7" gives page=2015_week1_game7.
        String fileName = scoreUrl.replace("/", "_");
        Bundle args = new Bundle();
        // The base url and the full page url travel under WebFragment's namespaced keys, and
        // ContentActivity receives them with the "score" action.
        args.putString("com.dranovan.android.gamecenter.WebFragment.baseUrl", "http://www.sports-news.example/");
        args.putString("com.dranovan.android.gamecenter.WebFragment.url", baseUrl + fileName);

        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction("score");
        intent.putExtras(args);

        startActivity(intent);
    }

    public void onStreamClick(boolean isTablet) {
        AudioListFragment streamList = new AudioListFragment();

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        fragTrans.replace(R.id.content, streamList);

        if (!isTablet) {
            fragTrans.addToBackStack(null);
        }

        fragTrans.commit();
    }

    public void onPickemClick(boolean isTablet) {
        // Builds the same pick'em page as tab 3 but without the member id and persistent token
        // extras. Recording it in activeWebFragment lets Back step through its history.
        WebFragment pickemWeb = new WebFragment();
        Bundle args = new Bundle();
        args.putString("com.dranovan.android.gamecenter.WebFragment.baseUrl", "http://www.sports-news.example/");
        args.putString("com.dranovan.android.gamecenter.WebFragment.url", "https://www.sports-news.example/?nid=259&hdr=no");
        pickemWeb.setArguments(args);
        activeWebFragment = pickemWeb;

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        fragTrans.replace(R.id.content, pickemWeb);

        if (!isTablet) {
            fragTrans.addToBackStack(null);
        }

        fragTrans.commit();
    }

    public void onPodcastClick(String shortName, boolean isTablet) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);

        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction("podcast");
        intent.putExtras(args);

        startActivity(intent);
    }

    public void showTeamsDialog() {
        TeamsFragment f = new TeamsFragment();
        f.show(getSupportFragmentManager(), "teamsDialog");
    }

    /**
     * Pages are created on demand. Off-screen pages may be destroyed with their state saved, and
     * getItem builds fresh ones when they come back, which is also when page 3 checks the account
     * again.
     */
    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // 0 marks "no title" because no resource id is 0, so any position outside 0 to 3 gets
            // a null title.
            int title = 0;

            switch(position) {
                case 0:
                    title = R.string.mainActivityNewsTab;
                    break;
                case 1:
                    title = R.string.mainActivitySchedulesTab;
                    break;
                case 2:
                    title = R.string.mainActivityStandingsTab;
                    break;
                case 3:
                    title = R.string.mainActivityPickemTab;
                    break;
            }

            if (title == 0) {
                return null;
            }

            return getResources().getString(title);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            switch(position) {
                case 0:
                    f = new QueueListFragment();
                    break;
                case 1:
                    // Tabs 1 and 2 use the same TeamSelectorFragment class and differ only in the
                    // mode string, "schedules" or "standings", stored under the fragment's
                    // namespaced key.
                    f = new TeamSelectorFragment();
                    Bundle args = new Bundle();
                    args.putString("com.dranovan.android.gamecenter.TeamSelectorFragment", "schedules");
                    f.setArguments(args);
                    break;
                case 2:
                    f = new TeamSelectorFragment();
                    Bundle sArgs = new Bundle();
                    sArgs.putString("com.dranovan.android.gamecenter.TeamSelectorFragment", "standings");
                    f.setArguments(sArgs);
                    break;
                case 3:
                    // The account is looked up each time this page is built. With no user the
                    // login form appears, and its onPickemLogin callback then triggers a rebuild
                    // that takes the other branch.
                    KSLAccount currentAccount = KSLAccount.getCurrentUser(MainActivity.this);
                    if (currentAccount == null) {
                        f = new PickemLoginFragment();
                    } else {
                        f = new WebFragment();
                        Bundle pickemArgs = new Bundle();
                        pickemArgs.putString("com.dranovan.android.gamecenter.WebFragment.baseUrl", "http://www.sports-news.example/");
                        pickemArgs.putString("com.dranovan.android.gamecenter.WebFragment.url", "https://www.sports-news.example/?nid=259&hdr=no");
                        // Unlike the fragment from onPickemClick, this one also carries the
                        // account's id and auth token.
                        pickemArgs.putString("memberId", currentAccount.getId());
                        pickemArgs.putString("persistent", currentAccount.getAuthToken());
                        f.setArguments(pickemArgs);
                        activeWebFragment = (WebFragment) f;
                    }
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // This count must match the cases in getPageTitle and getItem; a larger count would
            // reach positions where getItem returns null.
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            //Force reloading of the fragments within the view pager if the notifyDataSetChanged() method is called
            return POSITION_NONE;
        }
    }
}
