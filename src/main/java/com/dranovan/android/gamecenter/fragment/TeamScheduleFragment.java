/*
 * Shows one team's schedule: a header with name, logo, season and record, and a list with one row
 * per game. onCreate reads the team id and sport from the arguments and builds an ImageLoader on
 * the app-wide Volley queue and image cache. onCreateView finds the views. onActivityCreated then
 * starts the download, because the response handler writes into those views. Each response is
 * parsed into ScheduleItem objects, which ScheduleAdapter renders. A tap on a row hands the
 * opponent's id to the host activity.
 */
package com.dranovan.android.gamecenter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dranovan.android.gamecenter.GameCenterApp;
import com.dranovan.android.gamecenter.ImageLruCache;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.Util;
import com.dranovan.android.gamecenter.analytics.Beacon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamScheduleFragment extends Fragment {
    public static final String EXTRA_TEAM_ID = "teamId";
    public static final String EXTRA_SPORT = "sport";
    private static final String TAG = "TeamScheduleFragment";

    /**
     * Used when the arguments lack a sport or team id.
     */
    private static final String DEFAULT_SCHEDULE_SPORT = "ncaaf";
    private static final String DEFAULT_SCHEDULE_TEAM_ID = "/sport/football/team:33";

    /**
     * The %s is filled with the team name from the response and sent as the analytics screen name.
     */
    private static final String SCREEN_NAME = "Schedules / %s";

    // Populated from the fragment arguments; used to build the schedule request and for game
    // item clicks.
    String teamId;
    String sport;

    ListView list;
    TextView emptyView;
    TextView teamName;
    ImageView teamLogo;
    TextView seasonName;
    TextView teamRecord;

    ImageLoader imageLoader;
    RequestQueue requestQueue;
    ImageLruCache bitmapCache;


    /**
     * The host activity must implement this, because the row click handler casts getActivity() to
     * it. This fragment always passes false for isTablet.
     */
    public interface OnScheduleClickListener {
        public void onScheduleClick(boolean isTablet, String sport, String opponentId);
    }

    /**
     * One game row. gameTime is already formatted text and may span two lines. homeScore and
     * awayScore are -1 when the response has no score.
     */
    public static class ScheduleItem {
        String opponentIconUrl;
        String opponentName;
        String opponentId;
        String opponentRecord;
        String gameTime;
        boolean isAtHome;
        int homeScore;
        int awayScore;
    }

    public TeamScheduleFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate, because args is used without a null check.
        Bundle args = getArguments();

        if (args.containsKey(EXTRA_TEAM_ID)) {
            teamId = args.getString(EXTRA_TEAM_ID);
        } else {
            teamId = DEFAULT_SCHEDULE_TEAM_ID;
        }

        if (args.containsKey(EXTRA_SPORT)) {
            sport = args.getString(EXTRA_SPORT);
        } else {
            sport = DEFAULT_SCHEDULE_SPORT;
        }

        // The queue and cache come from the Application object, so they are shared with the rest
        // of the app rather than owned by this fragment.
        requestQueue = ((GameCenterApp) getActivity().getApplication()).requestQueue;
        bitmapCache = ((GameCenterApp) getActivity().getApplication()).imageCache;
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View root = inflater.inflate(R.layout.team_schedule_fragment, container, false);

        emptyView = (TextView) root.findViewById(R.id.emptyView);

        list = (ListView) root.findViewById(R.id.scheduleList);

        teamName = (TextView) root.findViewById(R.id.teamName);
        teamLogo = (ImageView) root.findViewById(R.id.teamLogo);
        seasonName = (TextView) root.findViewById(R.id.sportSeason);
        teamRecord = (TextView) root.findViewById(R.id.teamRecord);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's ScheduleItem, so the cast holds once
                // ScheduleAdapter is set.
                ScheduleItem schedule = (ScheduleItem) parent.getItemAtPosition(position);
                ((OnScheduleClickListener) getActivity()).onScheduleClick(false, sport, schedule.opponentId);
            }
        });

        // Runs here rather than in onCreate because the response handler writes to views found in
        // onCreateView.
        updateSchedule();
    }

    public void updateSchedule() {
        // sport and teamId are concatenated without URL encoding. With the defaults the query ends
        // in s=ncaaf&t=/sport/football/team:33.
        String jsonUrl = "https://api.example/sports_api.php?m=getTeamSchedule&s=" + sport + "&t=" + teamId;
        JsonObjectRequest scheduleRequest = new JsonObjectRequest(jsonUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                List<ScheduleItem> schedule;
                // On a JSONException the list keeps its old contents. Header views set before the
                // failing key stay updated.
                try {
                    schedule = parseSchedule(result);
                } catch (JSONException ex) {
                    Log.e(TAG, "unable to parse json schedule data: " + ex);
                    return;
                }

                // The first response creates the adapter, and later calls to updateSchedule swap
                // its data. If the fragment is detached when the first response arrives, no
                // adapter is created.
                ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
                if (adapter == null) {
                    if (getActivity() != null) {
                        adapter = new ScheduleAdapter(getActivity(), schedule);
                        list.setAdapter(adapter);
                    }
                } else {
                    adapter.swapData(schedule);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "unable to download json schedule data: " + error.toString());
                emptyView.setText("Unable to load team schedule.  Check your internet connection and try again.");
            }
        });

        requestQueue.add(scheduleRequest);
    }

    /**
     * Besides building the game list, this fills the header views, starts the logo download and
     * records the analytics screen, so it must run after onCreateView. Any missing required key
     * throws and aborts the whole parse, including data, name, season, icon and games, and, for
     * each game, atHome, opponentId, opponentName, opponentIcon, opponentWins and opponentLosses.
     */
    private List<ScheduleItem> parseSchedule(JSONObject result) throws JSONException {
        SimpleDateFormat inputDateFormatter = Util.getInputDateFormatter();
        // Games marked timeTbd use the formatter built with false. All other games use the one
        // built with true.
        SimpleDateFormat outputDateFormatter = Util.getMultilineOutputDateFormatter(true);
        SimpleDateFormat outputDateFormatterWithDay = Util.getMultilineOutputDateFormatter(false);

        List<ScheduleItem> schedule = new ArrayList<ScheduleItem>();

        JSONObject data = result.getJSONObject("data");

        if (getActivity() != null) {
            String screenName = String.format(SCREEN_NAME, data.getString("name"));
            Beacon.trackScreen(getActivity().getApplication(), screenName);
        }

        teamName.setText(data.getString("name"));

        // Missing won or lost counts as 0, and tied is only appended when present. For example,
        // won 7 and lost 2 give "7-2", and adding tied 1 gives "7-2-1".
        int wins = 0;
        if (data.has("won")) wins = data.getInt("won");

        int losses = 0;
        if (data.has("lost")) losses = data.getInt("lost");

        String record = wins + "-" + losses;

        if (data.has("tied")) {
            record = record + "-" + data.getInt("tied");
        }
        teamRecord.setText(record);

        JSONObject season = data.getJSONObject("season");
        seasonName.setText(season.getString("name"));

        // The icon drawable is shown while the logo loads and also if the load fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(teamLogo, R.drawable.icon, R.drawable.icon);
        imageLoader.get(data.getString("icon"), listener);

        JSONArray games = data.getJSONArray("games");

        for(int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            ScheduleItem scheduleItem = new ScheduleItem();

            boolean hasTimeTbd = false;
            // timeTbd is optional and defaults to false.
            if (game.has("timeTbd")) hasTimeTbd = game.getBoolean("timeTbd");

            String startDate = game.getString("startDate");
            
            // A bad date only affects this game: it becomes "TBD" instead of aborting the whole
            // parse.
            try {
	            if (hasTimeTbd) {
	                scheduleItem.gameTime = Util.convertDate(inputDateFormatter, outputDateFormatterWithDay, startDate);
	                // A second line marks the time as undecided under the formatted date.
	                scheduleItem.gameTime += "\nTBD";
	            } else {
	                scheduleItem.gameTime = Util.convertDate(inputDateFormatter, outputDateFormatter, startDate);
	            }
            } catch (ParseException e) {
            	Log.e(TAG, "game start date parse error: " + startDate);
            	scheduleItem.gameTime = "TBD";
            }

            scheduleItem.isAtHome = game.getBoolean("atHome");
            scheduleItem.opponentId = game.getString("opponentId");
            scheduleItem.opponentName = game.getString("opponentName");
            scheduleItem.opponentIconUrl = game.getString("opponentIcon");

            // isNull is true both for a missing key and for a JSON null, so ties are appended only
            // when a value is present. For example, 5, 3 and 1 give "5-3-1".
            scheduleItem.opponentRecord = game.getInt("opponentWins") + "-" + game.getInt("opponentLosses");
            if (!game.isNull("opponentTies")) {
            	scheduleItem.opponentRecord += "-" + game.getInt("opponentTies");
            }

            // -1 marks an unplayed game. getView shows a score only when both values are 0 or
            // more.
            if (game.isNull("homeScore")) {
            	scheduleItem.homeScore = -1;
            } else {
            	scheduleItem.homeScore = game.getInt("homeScore");
            }

            if (game.isNull("awayScore")) {
            	scheduleItem.awayScore = -1;
            } else {
            	scheduleItem.awayScore = game.getInt("awayScore");
            }

            schedule.add(scheduleItem);
        }

        return schedule;
    }

    /**
     * A non-static inner class, so it uses the fragment's imageLoader and getActivity().
     */
    public class ScheduleAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<ScheduleItem> data;

        public ScheduleAdapter(Context context, List<ScheduleItem> data) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        /**
         * The list reference is replaced even when the fragment is detached. In that case no
         * change notification is posted. notifyDataSetChanged is sent through runOnUiThread.
         */
        public void swapData(List<ScheduleItem> data) {
            this.data = data;
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing here relies on item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleItem game = (ScheduleItem) getItem(position);
            ViewHandler viewHandler;

            // New rows get a ViewHandler stored as the view's tag. Recycled rows reuse it and
            // cancel their pending icon request, so an earlier row's image cannot land on this
            // reused view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.schedule_game_item, parent, false);
                viewHandler = new ViewHandler();

                viewHandler.opponentIcon =  (ImageView) convertView.findViewById(R.id.opponentIcon);
                viewHandler.opponentName = (TextView) convertView.findViewById(R.id.opponentName);
                viewHandler.opponentRecord = (TextView) convertView.findViewById(R.id.opponentRecord);
                viewHandler.gameTime = (TextView) convertView.findViewById(R.id.gameTime);
                viewHandler.finalScore = (TextView) convertView.findViewById(R.id.score);

                convertView.setTag(viewHandler);
            } else {
                viewHandler = (ViewHandler) convertView.getTag();
                if (viewHandler.image != null) viewHandler.image.cancelRequest();
            }

            String opponentLabel;
            // Away games are prefixed with "@ ".
            if (game.isAtHome) {
            	opponentLabel = game.opponentName;
            } else {
            	opponentLabel = "@ " + game.opponentName;
            }
            viewHandler.opponentName.setText(opponentLabel);

            String opponentRecordLabel = "(" + game.opponentRecord + ")";
            viewHandler.opponentRecord.setText(opponentRecordLabel);

            // Games that haven't started don't have scores listed.  We only want to hide gameTime when
            // a game's over and has a final score.
            if (game.homeScore >= 0 && game.awayScore >= 0) {
            	String finalScoreLabel = game.homeScore + "-" + game.awayScore;

            	int finalScoreColor = 0xFF22AA22;
            	String result;
            	if (game.homeScore == game.awayScore) {
            		result = "T";
            		finalScoreColor = 0xFF666666;
            	} else if ((game.homeScore > game.awayScore && game.isAtHome) || (game.awayScore > game.homeScore && !game.isAtHome)) {
            		result = "W";
            	} else {
            		result = "L";
            		finalScoreColor = 0xFFAA2222;
            	}
            	finalScoreLabel += "  " + result;

            	viewHandler.finalScore.setText(finalScoreLabel);
            	viewHandler.finalScore.setTextColor(finalScoreColor);

                // Both visibilities are set in each branch because recycled rows may carry either
                // state from a previous game.
                viewHandler.gameTime.setVisibility(View.GONE);
            	viewHandler.finalScore.setVisibility(View.VISIBLE);
            } else {
                viewHandler.gameTime.setText(game.gameTime);

                viewHandler.gameTime.setVisibility(View.VISIBLE);
            	viewHandler.finalScore.setVisibility(View.GONE);
            }

            // The returned container is stored so the request can be cancelled when this row view
            // is reused.
            if (game.opponentIconUrl != null) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHandler.opponentIcon, R.drawable.icon, R.drawable.icon);
                viewHandler.image = imageLoader.get(game.opponentIconUrl, listener);
            }

            return convertView;
        }

        /**
         * Caches the row's child views and its current image request between getView calls on a
         * recycled view.
         */
        class ViewHandler {
            ImageView opponentIcon;
            TextView opponentName;
            TextView opponentRecord;
            TextView gameTime;
            TextView finalScore;
            ImageLoader.ImageContainer image;
        }
    }
}
