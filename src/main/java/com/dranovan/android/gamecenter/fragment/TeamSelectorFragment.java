/*
 * Shows the user's selected teams as a tappable list and opens a stats page for the tapped entry
 * in a Custom Tab. onCreate reads the type argument, loads all teams and expands them through
 * generateTeamList, and onViewCreated hands that list to the nested adapter. A local broadcast
 * with action "teamsUpdated" rebuilds the list and pushes it into the adapter through swapData.
 * The receiver and the Custom Tabs service binding are both set up in onStart and released in
 * onStop, so they are live only while the fragment is started.
 */
package com.dranovan.android.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.model.Team;

import java.util.ArrayList;
import java.util.List;

public class TeamSelectorFragment extends Fragment {

    /**
     * Argument key for the mode string read in onCreate.
     */
    public static final String EXTRA_TYPE = "com.dranovan.android.gamecenter.TeamSelectorFragment";
    private static final String TAG = "TeamSelectorFragment";

    BroadcastReceiver broadcastReceiver;
    public View layout;
    public ListView list;
    /**
     * teams holds every team from Team.getTeams, and teamList is the display list derived from it;
     * generateTeamList also writes teamList as a side effect.
     */
    public List<Team> teamList;
    public List<Team> teams;
    /**
     * "standings" selects standings and poll pages and adds the two Top 25 rows; any other value
     * selects team pages.
     */
    String type = null;
    TeamSelectorAdapter adapter = null;
    CustomTabsSession mSession;
    CustomTabsClient mCustomTabsClient;
    /**
     * Records whether bindCustomTabsService succeeded, so onStop unbinds only a connection that
     * was actually made.
     */
    boolean customTabsBound;

    /**
     * Receives the bound browser's client, which is then asked to warm up and to open a session.
     */
    CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            mCustomTabsClient = client;
            // Lets the browser start its process early so the first launchUrl opens faster.
            client.warmup(0L);
            mSession = client.newSession(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCustomTabsClient = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Keeps this instance and its fields across configuration changes, so onCreate is not
        // rerun when the view is rebuilt.
        setRetainInstance(true);

        if (this.getArguments() != null) {
            this.type = this.getArguments().getString(EXTRA_TYPE);
        } else {
            // Without arguments the fragment falls back to team pages.
            this.type = "schedules";
        }

        Context context = getContext();

        this.teams = Team.getTeams(getContext());
        teamList = generateTeamList(this.teams, this.type, context);

        // Rebuilds the display list from freshly loaded teams whenever the teams dialog broadcasts
        // an update.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                teams = Team.getTeams(context);
                teamList = generateTeamList(teams, type, context);

                // The adapter exists only after onViewCreated, so a broadcast arriving earlier
                // just refreshes teamList.
                if (adapter != null) {
                    adapter.swapData(teamList);
                }
            }
        };
    }

    /**
     * Walks the teams in order and skips unselected ones. Each of the three college names becomes
     * two new Team entries whose codes get "_basketball" and "_football" suffixes. The two
     * single-sport names are added as they are, and any other name is dropped. For example, with
     * one college and one single-sport team selected and type "standings", the result is college
     * basketball, college football, the single-sport team, Top 25 Football and Top 25 Basketball,
     * which is five rows.
     */
    private List<Team> generateTeamList(List<Team> teams, String type, Context context) {
        // Assigns the field as well as the returned list, so callers see the new list either way.
        teamList = new ArrayList<Team>();
        boolean hasSplitTeams = false;

        for (Team team : teams) {
            if (!team.isSelected()) {
                continue;
            }

            if (team.name.equals("Utah")) {
                hasSplitTeams = true;
                Team b = new Team(context, team.code + "_basketball");
                b.name = "Utah Basketball";
                teamList.add(b);

                Team f = new Team(context, team.code + "_football");
                f.name = "Utah Football";
                teamList.add(f);
            } else if (team.name.equals("BYU")) {
                hasSplitTeams = true;
                Team b = new Team(context, team.code + "_basketball");
                b.name = "BYU Basketball";
                teamList.add(b);

                Team f = new Team(context, team.code + "_football");
                f.name = "BYU Football";
                teamList.add(f);
            } else if (team.name.equals("Real Salt Lake")) {
                teamList.add(team);
            } else if (team.name.equals("USU")) {
                hasSplitTeams = true;
                Team b = new Team(context, team.code + "_basketball");
                b.name = "USU Basketball";
                teamList.add(b);

                Team f = new Team(context, team.code + "_football");
                f.name = "USU Football";
                teamList.add(f);
            } else if (team.name.equals("Utah Jazz")) {
                teamList.add(team);
            }
        }

        // The poll rows are added only in standings mode, and only when at least one college team
        // was split.
        if(type.equals("standings") && hasSplitTeams) {
            Team ft = new Team(context, "top25_football");
            ft.name = "Top 25 Football";
            teamList.add(ft);

            Team bt = new Team(context, "top25_basketball");
            bt.name = "Top 25 Basketball";
            teamList.add(bt);
        }

        return teamList;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart so no updates arrive while the fragment is
        // stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        // Drops the client before unbinding; the connection callbacks reassign it on the next
        // bind.
        mCustomTabsClient = null;
        if (customTabsBound) {
            getContext().unbindService(connection);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.teamselector_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.teams_dialog, null, false);
        this.list = (ListView) layout.findViewById(R.id.list);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A freshly inflated ListView has no adapter, so a new adapter wrapping the current
        // teamList is attached each time the view is created.
        if (this.list.getAdapter() == null) {
            this.adapter = new TeamSelectorAdapter(getActivity(), this.teamList);
            this.list.setAdapter(this.adapter);
        }

        this.list = (ListView) view.findViewById(R.id.list);

        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold Team objects produced by generateTeamList, so the lookup below matches
                // on their display names.
                Team team = (Team) parent.getItemAtPosition(position);

                String url = null;
                // anything other than standings opens the team pages
                switch(type) {
                    default:
                        // Team-page targets keyed by display name; a name with no case leaves url
                        // null.
                        switch (team.name) {
                            case "Utah Football":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaaf/93";
                                break;
                            case "Utah Basketball":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaab/2341";
                                break;
                            case "BYU Football":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaaf/33";
                                break;
                            case "BYU Basketball":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaab/2385";
                                break;
                            case "USU Football":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaaf/100";
                                break;
                            case "USU Basketball":
                                url = "https://www.dranovan.com/sports/stats/teams/ncaab/2435";
                                break;
                            case "Real Salt Lake":
                                url = "https://www.dranovan.com/sports/stats/teams/mls/226";
                                break;
                            case "Utah Jazz":
                                url = "https://www.dranovan.com/sports/stats/teams/nba/404031";
                                break;
                        }
                        break;
                    // College entries point to an anchor on the shared standings page for their
                    // sport, and the Top 25 rows point to the poll pages.
                    case "standings":
                        switch (team.name) {
                            case "Utah Football":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaaf#11";
                                break;
                            case "Utah Basketball":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaab#134";
                                break;
                            case "BYU Football":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaaf#8";
                                break;
                            case "BYU Basketball":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaab#142";
                                break;
                            case "USU Football":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaaf#10";
                                break;
                            case "USU Basketball":
                                url = "https://www.dranovan.com/sports/stats/standings/ncaab#130";
                                break;
                            case "Real Salt Lake":
                                url = "https://www.dranovan.com/sports/stats/standings/mls";
                                break;
                            case "Utah Jazz":
                                url = "https://www.dranovan.com/sports/stats/standings/nba";
                                break;
                            case "Top 25 Football":
                                url = "https://www.dranovan.com/sports/stats/polls/ncaaf";
                                break;
                            case "Top 25 Basketball":
                                url = "https://www.dranovan.com/sports/stats/polls/ncaab";
                                break;
                        }
                        break;
                }

                // Styles the tab with the app's primary and accent colours and shows the page
                // title.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                builder.enableUrlBarHiding();
                builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorAccent));
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    customTabsIntent.intent.putExtra(
                            Intent.EXTRA_REFERRER,
                            Uri.parse(Intent.URI_ANDROID_APP_SCHEME + "//" + getContext().getPackageName()));
                    Bundle extras = new Bundle();
                    extras.putString("hideHeader", "yes");
                    // The "com.android.browser.headers" extra carries a Bundle of extra HTTP
                    // request headers for the browser to send.
                    customTabsIntent.intent.putExtra("com.android.browser.headers", extras);
                }

                customTabsIntent.launchUrl(getContext(), Uri.parse(url));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only for the in-process "teamsUpdated" action sent through
        // LocalBroadcastManager.
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("teamsUpdated");
        lbManager.registerReceiver(broadcastReceiver, intentFilter);

        // The bound service is reported through the connection above. onStop clears the client
        // reference and unbinds.
        String browser = CustomTabsClient.getPackageName(this.getContext(), null);
        // getPackageName returns a browser package that supports Custom Tabs, or null when there
        // is none; binding is attempted only for a non-null package.
        customTabsBound = browser != null && CustomTabsClient.bindCustomTabsService(this.getContext(), browser, connection);
    }

    /**
     * List adapter that displays the derived team rows without checkboxes.
     */
    public class TeamSelectorAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Team> data;

        public TeamSelectorAdapter(Context context, List<Team> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        /**
         * Replaces the contents of the adapter's own list in place rather than swapping the
         * reference, then posts the change notice to the UI thread, where notifyDataSetChanged
         * must run.
         */
        public void swapData(List<Team> data) {
            this.data.clear();
            this.data.addAll(data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public boolean hasStableIds() {
            // All item ids are 0, so ids cannot be reported as stable.
            return false;
        }

        @Override
        public int getCount() {
            if(data == null) {
                return 0;
            }

            return data.size();
        }

        @Override
        public Object getItem(int i) {
            // An index at or past the end yields null instead of throwing.
            if(data != null && data.size() > i) {
                return data.get(i);
            }

            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Team o = (Team) getItem(i);

            // Recycled rows are reused; only new rows are inflated.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.team_item, viewGroup, false);
            }

            ImageView image = convertView.findViewById(R.id.teamLogo);
            TextView name = convertView.findViewById(R.id.teamName);
            CheckBox selected = convertView.findViewById(R.id.teamCheckBox);
            // The shared row layout has a checkbox, but this list only navigates, so it is hidden.
            selected.setVisibility(View.GONE);

            if (o != null) {
                // Logos are matched by substring so both sport variants of a school share one
                // logo. The pro basketball name also contains the first college name, so it is
                // excluded here and handled further down.
                if (o.name.contains("Utah") && !o.name.contains("Jazz")) {
                    image.setImageResource(R.drawable.utah);
                } else if (o.name.contains("BYU")) {
                    image.setImageResource(R.drawable.byu);
                } else if (o.name.equals("Real Salt Lake")) {
                    image.setImageResource(R.drawable.real_salt_lake);
                } else if (o.name.contains("USU")) {
                    image.setImageResource(R.drawable.utah_state);
                } else if (o.name.equals("Utah Jazz")) {
                    image.setImageResource(R.drawable.jazz);
                } else if (o.name.contains("Top 25")) {
                    image.setImageResource(R.drawable.ncaa);
                }

                name.setText(o.name);
            }

            return convertView;
        }
    }
}
