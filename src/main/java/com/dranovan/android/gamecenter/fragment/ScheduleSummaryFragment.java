/*
 * Shows one row per selected team with that team's next game, fetched as JSON over the
 * application's shared Volley queue. When the view is created, updateSchedule ORs the selected
 * teams' masks into one query value and queues a request. The reply is turned into SummaryItem
 * rows by parseScheduleSummary, and SummaryAdapter renders them, loading logos through an
 * ImageLoader built on the shared queue and bitmap cache. onCreate must run before updateSchedule
 * because it sets requestQueue and imageLoader. Tapping a row that has an opponent forwards its
 * sport and team id to MainActivity, and a screen-view beacon is sent at most once per fragment
 * instance.
 */
package com.dranovan.android.gamecenter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSummaryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ScheduleSummaryFragment";
    private static final String SCREEN_NAME = "Schedules / List";

    /**
     * Bound in onCreateView; emptyView is shown by the ListView while it has no rows, and it also
     * carries the download error message.
     */
    ListView list;
    TextView emptyView;

    RequestQueue requestQueue;
    ImageLruCache bitmapCache;
    ImageLoader imageLoader;

    /**
     * Set after the first screen-view beacon, so later visibility changes on this instance send no
     * second beacon.
     */
    boolean firedTracker;

    /**
     * One list row: team A is the selected team and team B its next opponent. teamIdB is null when
     * there is no game, and both the adapter and the click handler branch on that.
     */
    public static class SummaryItem {
        String sport;

        String teamIdA;
        String teamNameA;
        String teamLogoUrlA;

        String teamIdB;
        String teamNameB;
        String teamLogoUrlB;
        /**
         * Chooses the "vs" or "at" prefix shown before the opponent's name.
         */
        boolean teamAIsHome;

        /**
         * Display text: "TBA" with no game, a formatted date with "TBD" appended when the time is
         * open, or left null if the start date fails to parse.
         */
        String gameTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the application's queue and bitmap cache so requests and cached logos are shared
        // with other screens; getActivity() is expected to be non-null here.
        requestQueue = ((GameCenterApp) getActivity().getApplication()).requestQueue;
        bitmapCache = ((GameCenterApp) getActivity().getApplication()).imageCache;
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.schedule_summary_fragment, container, false);

        emptyView = (TextView) root.findViewById(R.id.emptyView);
        list = (ListView) root.findViewById(R.id.list);
        // The ListView shows emptyView whenever its adapter is missing or empty, which covers the
        // wait before the first reply.
        list.setEmptyView(emptyView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list.setOnItemClickListener(this);

        // Fetched once each time the view is created; this screen has no periodic refresh.
        updateSchedule();
    }

    @Override
    public void onStart() {
        super.onStart();

        // load ad for this screen
        ((MainActivity) getActivity()).loadAd("YOUR_SCHEDULES_AD_UNIT_ID", Constants.DEFAULT_AD_SIZE, Constants.DEFAULT_AD_EXTRAS);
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
     * Combines the selected teams into one bit mask, e.g. selected teams with masks 1 and 4 give
     * 5, which is sent as the t parameter; with none selected it sends 0.
     */
    private void updateSchedule() {
        int teams = 0;
        for(Team team : Team.getTeams(getActivity())) {
            if(team.isSelected()) {
                teams = teams | team.mask;
            }
        }

        String url = "https://sports.example/sports_api.php?m=getScheduleSummary&t=" + String.valueOf(teams);

        JsonObjectRequest jreq = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers this callback on the main thread, so the views can be
                        // changed directly.
                        List<SummaryItem> items;
                        try {
                            items = parseScheduleSummary(response);
                        } catch(JSONException e) {
                            Log.e(TAG, "unable to parse json schedule summary data: " + e);
                            // A parse failure leaves both the list and the empty-view text as they
                            // were.
                            return;
                        }

                        // A reply that arrives after the user left this screen has no activity to
                        // show it in.
                        if (getActivity() == null) {
                            return;
                        }

                        // Reuses the list's adapter if it already has one, replacing its rows
                        // through swapData; otherwise it creates one.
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
                        Log.e(TAG, "unable to download json schedule summary data: " + error.toString());
                        // Only the message changes; any rows already shown stay in place, and the
                        // text is visible only while the list is empty.
                        emptyView.setText("Unable to load schedules.  Check your internet connection and try again.");
                    }
                }
        );
        requestQueue.add(jreq);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SummaryItem item = (SummaryItem) parent.getItemAtPosition(position);

        if(item.teamIdB != null) {
            ((MainActivity) getActivity()).onScheduleClick(false, item.sport, item.teamIdA);
        }
    }

    /**
     * Builds one SummaryItem per element of the "data" array, in order. A missing required key
     * throws JSONException, which aborts the whole parse, so the caller gets no partial list.
     */
    private List<SummaryItem> parseScheduleSummary(JSONObject response) throws JSONException {
        // One formatter reads the API's start date; the other two are the output styles for a
        // known time and for a time still to be decided.
        SimpleDateFormat dateInputFormat = Util.getInputDateFormatter();
        SimpleDateFormat gameTimeOutputFormat = Util.getOutputDateFormatter(true);
        SimpleDateFormat gameTimeTbdOutputFormat = Util.getOutputDateFormatter(false);

        List<SummaryItem> result = new ArrayList<SummaryItem>();

        JSONArray teams = response.getJSONArray("data");
        for(int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);

            SummaryItem item = new SummaryItem();
            item.sport = team.getString("sport");

            item.teamIdA = team.getString("id");
            item.teamNameA = team.getString("name");
            item.teamLogoUrlA = team.getString("icon");

            // isNull is true both for a missing "game" key and for a JSON null.
            if(team.isNull("game")) {
                // if no game then fill teamB data with dummy values
                item.teamIdB = null;
                item.teamNameB = "TBA";
                item.teamLogoUrlB = null;
                item.teamAIsHome = true;
                item.gameTime = "TBA";
            } else {
                JSONObject game = team.getJSONObject("game");
                item.teamIdB = game.getString("opponentId");
                item.teamNameB = game.getString("opponentName");
                // Opponent logos are never filled in; the adapter loads only team A's logo.
                item.teamLogoUrlB = null;
                item.teamAIsHome = game.getBoolean("atHome");

                // "timeTbd" is optional and counts as false when absent.
                boolean timeTbd = game.has("timeTbd") ? game.getBoolean("timeTbd") : false;
                try {
                    Date startDate = dateInputFormat.parse(game.getString("startDate"));
                    if(timeTbd) {
                        item.gameTime = gameTimeTbdOutputFormat.format(startDate);
                        // The TBD formatter's output is followed directly by "TBD", with no
                        // separator added here.
                        item.gameTime += "TBD";
                    } else {
                        item.gameTime = gameTimeOutputFormat.format(startDate);
                    }
                } catch(ParseException e) {
                    Log.e(TAG, "unable to parse game start time: " + game.getString("startDate"));
                }
            }

            result.add(item);
        }

        return result;
    }

    /**
     * Renders rows with the view-holder pattern; getItem, mInflater and swapData come from
     * BasicAdapter.
     */
    class SummaryAdapter extends BasicAdapter<SummaryItem> {
        public SummaryAdapter(Activity activity, List<SummaryItem> items) {
            super(activity, items);
        }

        /**
         * setAlpha needs API 11, so the lint check is suppressed and each call is guarded by an
         * SDK version check.
         */
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SummaryItem item = (SummaryItem) getItem(position);

            SummaryAdapter.ViewHandler holder;
            // A new row is inflated once and its child views are cached in a holder stored as the
            // row's tag.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.schedule_summary_item, parent, false);

                holder = new SummaryAdapter.ViewHandler();

                holder.teamLogoA = (ImageView) convertView.findViewById(R.id.teamLogoA);
                holder.teamNameA = (TextView) convertView.findViewById(R.id.teamNameA);
                holder.teamNameB = (TextView) convertView.findViewById(R.id.teamNameB);
                holder.gameTime = (TextView) convertView.findViewById(R.id.gameTime);

                convertView.setTag(holder);
            } else {
                holder = (SummaryAdapter.ViewHandler) convertView.getTag();
                // A recycled row may still have a logo request pending for its previous item;
                // cancelling it keeps that image from landing on this row.
                if(holder.image != null) {
                    holder.image.cancelRequest();
                }
            }

            holder.teamNameA.setText(item.teamNameA);

            // Both branches set alpha and every visibility explicitly, because a recycled row may
            // carry the other branch's state.
            if(item.teamIdB != null) {
                // show team name at full opacity along with the opponent info
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.teamNameA.setAlpha(1);
                }

                holder.teamLogoA.setVisibility(View.VISIBLE);
                holder.teamNameB.setVisibility(View.VISIBLE);
                holder.gameTime.setVisibility(View.VISIBLE);

                if(item.teamAIsHome) {
                    holder.teamNameB.setText("vs " + item.teamNameB);
                } else {
                    holder.teamNameB.setText("at " + item.teamNameB);
                }
                holder.gameTime.setText(item.gameTime);

                // The app icon shows while the logo loads and if the load fails.
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.teamLogoA, R.drawable.icon, R.drawable.icon);
                // Kept so the next reuse of this row can cancel the request.
                holder.image = imageLoader.get(item.teamLogoUrlA, imageListener);
            } else {
                // fade out team name, downplay the fact that this team has no upcoming game
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.teamNameA.setAlpha(0.4f);
                }

                // No logo request is started on this branch, so holder.image keeps its earlier
                // container, which was already cancelled above if the row was recycled.
                holder.teamLogoA.setVisibility(View.GONE);
                holder.teamNameB.setVisibility(View.GONE);
                holder.gameTime.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Cached child views of one row plus its pending logo request.
         */
        class ViewHandler {
            ImageView teamLogoA;
            TextView teamNameA;
            TextView teamNameB;
            TextView gameTime;
            ImageLoader.ImageContainer image;
        }
    }
}
