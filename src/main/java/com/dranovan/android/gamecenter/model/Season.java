/*
 * Plain holder for one team's win, tie and loss counts.
 */
package com.dranovan.android.gamecenter.model;

public class Season {

	String team;
	int wins;
	int ties;
	int losses;
}
