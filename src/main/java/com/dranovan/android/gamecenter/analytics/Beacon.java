/*
 * Sends one screen-view hit per call through the analytics tracker of the given application.
 */
package com.dranovan.android.gamecenter.analytics;

import android.app.Application;

import standin.analytics.Tracker;

/**
 * Reports screen views to analytics.
 */
public class Beacon {

	public static void trackScreen(Application application, String screenName) {
		Tracker.getInstance(application).sendScreenView(screenName);
	}
}
