package com.dranovan.android.gamecenter.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dranovan.android.gamecenter.R;

import standin.ads.AdSize;
import standin.ads.AdView;

/**
 * Base of the screens that show pages in R.id.content with an ad slot below them. The tab bar in
 * the same layout stays hidden unless a subclass shows it.
 */
public class AdActivity extends AppCompatActivity {

	ViewGroup adSlot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity);
		adSlot = (ViewGroup) findViewById(R.id.adSlot);
	}

	/**
	 * Shows an ad of the given unit in the ad slot, in place of any earlier one.
	 */
	public void loadAd(String adUnitId, AdSize adSize, Bundle extras) {
		AdView adView = new AdView(this, adSize);
		adView.setAdUnitId(adUnitId);
		adSlot.removeAllViews();
		adSlot.addView(adView);
		adView.loadAd(extras);
		adSlot.setVisibility(View.VISIBLE);
	}

	public void hideAd() {
		adSlot.setVisibility(View.GONE);
	}
}
