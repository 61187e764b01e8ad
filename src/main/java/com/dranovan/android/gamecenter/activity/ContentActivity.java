/*
 * Picks a page for the intent's action, gives it the intent's extras as arguments and puts it in
 * the ad layout's content area. Any other action, "score" included, gets a plain WebFragment. The
 * schedule listener opens a new instance of this screen with the "schedule" action for the clicked
 * team.
 */
package com.dranovan.android.gamecenter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.fragment.RSSContentFragment;
import com.dranovan.android.gamecenter.fragment.TeamScheduleFragment;
import com.dranovan.android.gamecenter.fragment.WebFragment;

/**
 * Shows one page in R.id.content, chosen by the intent's action: "story", "schedule", "score" or
 * "podcast". The intent's extras become the page's arguments.
 */
public class ContentActivity extends AdActivity implements TeamScheduleFragment.OnScheduleClickListener {

	private static final String PODCAST_URL = "https://www.sports-news.example/podcasts/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its page back from the fragment manager.
		if (savedInstanceState != null) {
			return;
		}

		Bundle args = getIntent().getExtras();
		String action = getIntent().getAction();
		Fragment page;
		if ("story".equals(action)) {
			page = new RSSContentFragment();
		} else if ("schedule".equals(action)) {
			page = new TeamScheduleFragment();
		} else if ("podcast".equals(action)) {
			// The podcast page loads PODCAST_URL plus the shortname extra, so a shortname of
			// "jazz" gives an address ending in podcasts/jazz.
			page = new WebFragment();
			args.putString(WebFragment.EXTRA_BASE_URL, "http://www.sports-news.example/");
			args.putString(WebFragment.EXTRA_URL, PODCAST_URL + args.getString("shortname"));
		} else {
			page = new WebFragment();
		}
		page.setArguments(args);

		getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commit();
	}

	@Override
	public void onScheduleClick(boolean isTablet, String sport, String teamId) {
		Intent intent = new Intent(this, ContentActivity.class);
		intent.setAction("schedule");
		intent.putExtra(TeamScheduleFragment.EXTRA_SPORT, sport);
		intent.putExtra(TeamScheduleFragment.EXTRA_TEAM_ID, teamId);

		startActivity(intent);
	}
}
