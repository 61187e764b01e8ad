/*
 * Shows the week's games and scores for the user's selected teams and refreshes them every five
 * seconds while the fragment is started. onStart posts updateRunnable, which calls updateScores
 * and reposts itself, and onStop removes it so polling stops while the screen is stopped.
 * updateScores ORs the selected teams' masks into the request, parseScoreSummary turns the JSON
 * reply into SummaryItem rows and also sets the week label, and SummaryAdapter renders each row
 * with both teams' logos and scores. Tapping a row forwards its sport and reference team id to
 * MainActivity, and a screen-view beacon is sent at most once per instance.
 */
package com.dranovan.android.gamecenter.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dranovan.android.gamecenter.Constants;
import com.dranovan.android.gamecenter.GameCenterApp;
import com.dranovan.android.gamecenter.ImageLruCache;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.Util;
import com.dranovan.android.gamecenter.activity.MainActivity;
import com.dranovan.android.gamecenter.adapter.BasicAdapter;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.model.Team;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreSummaryFragment extends Fragment {
    private static final String TAG = "ScoreSummaryFragment";
    private static final String SCREEN_NAME = "Scores / List";

    /**
     * Delay between refreshes; it is multiplied by 1000 for postDelayed, so 5 gives 5000 ms.
     */
    private static final int UPDATE_FREQUENCY_SECONDS = 5;

    ListView list;
    TextView emptyView;
    TextView weekView;

    boolean firedTracker;

    RequestQueue requestQueue;
    ImageLruCache bitmapCache;
    ImageLoader imageLoader;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * updateRunnable runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Each run queues one request and then schedules the next run, so requests go out every five
     * seconds whether or not earlier ones have answered.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateScores();
            handler.postDelayed(this, UPDATE_FREQUENCY_SECONDS * 1000);
        }
    };

    /**
     * One game row: team A is the home side and team B the away side. A score is -1 when the API
     * sends null or omits it, and referenceTeamId is what a tap passes on.
     */
    static class SummaryItem {
        String sport;

        String referenceTeamId;

        String teamIdA;
        String teamNameA;
        String teamLogoA;
        int scoreA;

        String teamIdB;
        String teamNameB;
        String teamLogoB;
        int scoreB;

        /**
         * Formatted start time, or "" if the API's value fails to parse.
         */
        String startTime;
        String period;
        String timeLeft;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shares the application's request queue and bitmap cache; getActivity() is expected to be
        // non-null here.
        requestQueue = ((GameCenterApp) getActivity().getApplication()).requestQueue;
        bitmapCache = ((GameCenterApp) getActivity().getApplication()).imageCache;
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.score_summary_fragment, container, false);

        emptyView = (TextView) root.findViewById(R.id.emptyView);

        list = (ListView) root.findViewById(R.id.list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is passed on to MainActivity unchanged: its sport and reference
                // team id.
                SummaryItem item = (SummaryItem) parent.getItemAtPosition(position);

                ((MainActivity) getActivity()).onScoreClick(false, item.sport, item.referenceTeamId);
            }
        });

        list.setEmptyView(emptyView);

        // content arrives with the json response, so start with an empty adapter
        list.setAdapter(new SummaryAdapter(getActivity(), new ArrayList<SummaryItem>()));

        weekView = (TextView) root.findViewById(R.id.week);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // post runs the first refresh on the next turn of the looper instead of waiting five
        // seconds.
        handler.post(updateRunnable);

        // load ad for this screen
        ((MainActivity) getActivity()).loadAd("YOUR_SCORES_AD_UNIT_ID", Constants.DEFAULT_AD_SIZE, Constants.DEFAULT_AD_EXTRAS);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the pending run; a request already queued is not cancelled and may still answer
        // afterward.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // send screen tracking
        if(isVisibleToUser && !firedTracker && getActivity() != null) {
            Beacon.trackScreen(getActivity().getApplication(), SCREEN_NAME);
            firedTracker = true;
        }
    }

    /**
     * Builds the team mask the same way as the schedule screen, e.g. selected masks 2 and 8 give
     * t=10.
     */
    private void updateScores() {
        int teams = 0;
        for(Team team : Team.getTeams(getActivity())) {
            if(team.isSelected()) {
                teams = teams | team.mask;
            }
        }

        String url = "https://sports.example/sports_api.php?m=getScoreSummary&t=" + String.valueOf(teams);

        JsonObjectRequest jreq = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<SummaryItem> items;
                        try {
                            items = parseScoreSummary(response);
                        } catch(JSONException e) {
                            Log.e(TAG, "unable to parse json score summary data: " + e);
                            // On a parse failure the list keeps its previous rows, and this text
                            // is visible only while the list is empty.
                            emptyView.setText("Unable to load scores.  Please try again later.");
                            return;
                        }

                        // An empty result makes the ListView show emptyView, so this text is what
                        // the user sees.
                        if(items.size() == 0) {
                            emptyView.setText("No games this week.");
                        }

                        // An adapter is set in onCreateView, so each refresh normally replaces its
                        // rows through swapData; a new adapter is created only if none is present.
                        SummaryAdapter adapter = (SummaryAdapter) list.getAdapter();
                        if (adapter == null) {
                            adapter = new SummaryAdapter(getActivity(), items);
                            list.setAdapter(adapter);
                        } else {
                            adapter.swapData(items);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "unable to download json score summary data: " + error.toString());
                        emptyView.setText("Unable to load scores.  Check your internet connection and try again.");
                    }
                }
        );
        requestQueue.add(jreq);
    }

    /**
     * Writes data.week into weekView as a side effect, then builds one SummaryItem per element of
     * data.games, in order. A missing required key throws JSONException before anything is
     * returned, so the list keeps its old rows even though the week label may already have
     * changed.
     */
    private List<SummaryItem> parseScoreSummary(JSONObject response) throws JSONException {
        SimpleDateFormat dateInputFormat = Util.getInputDateFormatter();
        SimpleDateFormat dateOutputFormat = Util.getOutputDateFormatter(true);

        List<SummaryItem> result = new ArrayList<SummaryItem>();

        JSONObject data = response.getJSONObject("data");

        // optString yields "" when "week" is absent, so the label is cleared instead of failing.
        weekView.setText(data.optString("week"));

        JSONArray games = data.getJSONArray("games");
        for(int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);

            SummaryItem item = new SummaryItem();
            item.sport = game.getString("sport");
            item.referenceTeamId = game.getString("referenceId");

            item.teamIdA = game.getString("homeId");
            item.teamLogoA = game.getString("homeLogo");
            item.teamNameA = game.getString("homeName");
            // -1 marks a score not yet known; if either side is -1, the adapter shows "-" for
            // both.
            if(game.isNull("homeScore")) {
                item.scoreA = -1;
            } else {
                item.scoreA = game.getInt("homeScore");
            }

            item.teamIdB = game.getString("awayId");
            item.teamLogoB = game.getString("awayLogo");
            item.teamNameB = game.getString("awayName");
            if(game.isNull("awayScore")) {
                item.scoreB = -1;
            } else {
                item.scoreB = game.getInt("awayScore");
            }

            String startTimeFormatted = game.getString("startTime");
            try {
                // Reparses the API's start time and reformats it for display.
                item.startTime = dateOutputFormat.format(dateInputFormat.parse(startTimeFormatted));
            } catch(ParseException e) {
                Log.e(TAG, "unable to parse game start time: " + e);
                item.startTime = "";
            }

            // Kept as raw strings; the adapter interprets a timeLeft of "complete" and an empty or
            // "null" period.
            item.period = game.getString("period");
            item.timeLeft = game.getString("timeLeft");

            result.add(item);
        }

        return result;
    }

    class SummaryAdapter extends BasicAdapter<SummaryItem> {
        public SummaryAdapter(Activity activity, List<SummaryItem> items) {
            super(activity, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SummaryItem item = (SummaryItem) getItem(position);

            SummaryAdapter.ViewHandler holder;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.score_summary_item, parent, false);

                holder = new SummaryAdapter.ViewHandler();

                holder.teamLogoA = (ImageView) convertView.findViewById(R.id.teamLogoA);
                holder.teamNameA = (TextView) convertView.findViewById(R.id.teamNameA);
                holder.scoreA = (TextView) convertView.findViewById(R.id.scoreA);

                holder.teamLogoB = (ImageView) convertView.findViewById(R.id.teamLogoB);
                holder.teamNameB = (TextView) convertView.findViewById(R.id.teamNameB);
                holder.scoreB = (TextView) convertView.findViewById(R.id.scoreB);

                holder.timeLeft = (TextView) convertView.findViewById(R.id.timeLeft);
                holder.gameTime = (TextView) convertView.findViewById(R.id.gameTime);

                convertView.setTag(holder);
            } else {
                holder = (SummaryAdapter.ViewHandler) convertView.getTag();
                // Cancels both pending logo requests from the row's previous item, so stale images
                // don't land on this row.
                if(holder.imageA != null) {
                    holder.imageA.cancelRequest();
                }
                if(holder.imageB != null) {
                    holder.imageB.cancelRequest();
                }
            }

            holder.teamNameA.setText(item.teamNameA);
            holder.teamNameB.setText(item.teamNameB);

            // Example: home 3 and away null gives scoreB -1, so both fields show "-".
            if(item.scoreA != -1 && item.scoreB != -1) {
                holder.scoreA.setText(Integer.toString(item.scoreA));
                holder.scoreB.setText(Integer.toString(item.scoreB));
            } else {
                holder.scoreA.setText("-");
                holder.scoreB.setText("-");
            }

            // "complete" wins over any period and shows "Final"; otherwise a null, empty or "null"
            // period blanks the field; otherwise a period of "Q2" with "5:10" left shows "Q2,
            // 5:10".
            if(item.timeLeft.equals("complete")) {
                holder.timeLeft.setText("Final");
            } else if(item.period == null || item.period.equals("") || item.period.equals("null")) {
                holder.timeLeft.setText("");
            } else {
                holder.timeLeft.setText(item.period + ", " + item.timeLeft);
            }
            holder.gameTime.setText(item.startTime);

            // Both logos are requested on every bind, with the app icon shown while loading and on
            // failure; the containers are kept so a later reuse can cancel them.
            ImageLoader.ImageListener imageListenerA = ImageLoader.getImageListener(holder.teamLogoA, R.drawable.icon, R.drawable.icon);
            holder.imageA = imageLoader.get(item.teamLogoA, imageListenerA);

            ImageLoader.ImageListener imageListenerB = ImageLoader.getImageListener(holder.teamLogoB, R.drawable.icon, R.drawable.icon);
            holder.imageB = imageLoader.get(item.teamLogoB, imageListenerB);

            return convertView;
        }

        /**
         * Cached child views of one row plus its two pending logo requests; period is never
         * assigned by getView.
         */
        class ViewHandler {
            ImageView teamLogoA;
            TextView teamNameA;
            TextView scoreA;

            ImageView teamLogoB;
            TextView teamNameB;
            TextView scoreB;

            TextView period;
            TextView timeLeft;
            TextView gameTime;

            ImageLoader.ImageContainer imageA;
            ImageLoader.ImageContainer imageB;
        }
    }
}
