package com.dranovan.android.gamecenter;

import android.os.Bundle;

import standin.ads.AdSize;

/**
 * App-wide constants. The TEAM_ arrays are parallel: entry i of each describes one selectable
 * team, and every array has the same length.
 */
public class Constants {

	public static final String[] TEAM_CODES = {"utah", "byu", "rsl", "usu", "jazz"};

	public static final String[] TEAM_NAMES = {"Utah", "BYU", "Real Salt Lake", "USU", "Utah Jazz"};

	public static final String[] TEAM_SHORT_NAMES = {"Utes", "Cougars", "RSL", "Aggies", "Jazz"};

	/**
	 * News routes of each team, sent in the stories query.
	 */
	public static final String[] TEAM_NODES = {"/sports/utah", "/sports/byu", "/sports/real-salt-lake",
			"/sports/usu", "/sports/utah-jazz"};

	/**
	 * One bit each; the sports API takes the OR of the selected teams' masks.
	 */
	public static final int[] TEAM_MASKS = {1, 2, 4, 8, 16};

	public static final AdSize DEFAULT_AD_SIZE = AdSize.BANNER;

	public static final Bundle DEFAULT_AD_EXTRAS = new Bundle();
}
