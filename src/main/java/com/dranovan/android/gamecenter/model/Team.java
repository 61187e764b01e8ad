/*
 * Builds a team from its code by looking up name, short name, node and mask in parallel arrays in
 * Constants. Whether the user selected the team is stored in the default SharedPreferences under a
 * key derived from the code. getTeams creates one Team per array entry, and isSelected treats a
 * missing preference as selected and writes that default back.
 */
package com.dranovan.android.gamecenter.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dranovan.android.gamecenter.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object for a user selectable team. 
 * 
 * The primary key is the team code.
 *
 */
public class Team {

	private static final String PREF_TEAM_PREFIX = "use_team";

	public static final String TAG = "Team";

	public String code;
	public String name;
	public String shortName;
	public String node;

	private SharedPreferences prefs;

	public int mask;
	
	public static final String ACTION_TEAMS_UPDATED = "teamsUpdated";

	public Team(Context context, String code) {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		this.code = code;

		// Look up the rest of the values in Constants by the team code.
		int i = -1;
		// Example: if TEAM_CODES[2] equals code, the other fields come from index 2 of each
		// Constants array; with no match, name, shortName and node stay null and mask stays 0, and
		// with duplicate codes the last index wins.
		for (int j=0; j < Constants.TEAM_CODES.length; j++) {
			if (code.equals(Constants.TEAM_CODES[j]))
				i = j;
		}
		
		if (i >= 0) {
			name = Constants.TEAM_NAMES[i];
			shortName = Constants.TEAM_SHORT_NAMES[i];
			node = Constants.TEAM_NODES[i];
			mask = Constants.TEAM_MASKS[i];
		}
		
		

	}

	public static List<Team> getTeams(Context context) {
		ArrayList<Team> teams = new ArrayList<Team>();

		// The loop runs over TEAM_NAMES but indexes TEAM_CODES, so both arrays must have the same
		// length.
		for (int i = 0; i < Constants. TEAM_NAMES.length; i++) {
			teams.add(new Team(context, Constants.TEAM_CODES[i]));
		}

		return teams;
	}
	
	public void toggleSelected() {
		setSelected(!isSelected());
	}

	public boolean isSelected() {
		boolean result = true;
		
		// The first read of an unseen team stores true, so later reads and toggles find an
		// explicit value.
		String code = getPreferenceName();
		
		if (prefs.contains(code))
			result = prefs.getBoolean(code, true);
		else
			setSelected(result);

		return result;
	}

	public void setSelected(boolean selected) {

		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(getPreferenceName(), selected);

		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// an immediate isSelected already sees the new value.
		editor.apply();
	}
	
	public String getNode() {
		return node;
	}

	private String getPreferenceName() {
		// Example: code "ABC" gives the key use_team_ABC.
		return PREF_TEAM_PREFIX + "_" + code;
	}
}
