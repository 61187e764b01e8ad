/*
 * Shows a pull-to-refresh list of news stories for the user's selected teams and opens a tapped
 * story in a Custom Tab. ListLoader posts a query built from the selected team routes, parses the
 * JSON reply with Gson into Story objects and hands them to onLoadFinished. onLoadFinished fills
 * HomeListAdapter, records the load time in shared preferences and passes the story URLs to the
 * Custom Tabs session as launch hints. Reloads come from the refresh gesture, the reload menu
 * item, a "teamsUpdated" local broadcast, or onResume once the last successful load is more than a
 * day old. The Custom Tabs service is bound in onStart and unbound in onStop, and its connection
 * callbacks set the client and session.
 */
package com.dranovan.android.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranovan.android.gamecenter.Constants;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.activity.MainActivity;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.model.Team;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class QueueListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<QueueListFragment.Story>> {
    /**
     * Holds the wall-clock time in milliseconds of the last successful load, or 0 after a failed
     * one, so a failure makes the next onResume reload.
     */
    private static final String PREF_LAST_UPDATE = "rssListLastUpdate";
    private static final String TAG = "QueueListFragment";
    private static final String SCREEN_NAME = "News / List";
    private static final int LIST_TYPE_HEADLINE = 0;
    private static final int LIST_TYPE_SEASON = 1;
    private static final int LIST_TYPE_SCORE = 2;
    private static final int LIST_TYPE_COUNT = 3;

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long refreshTime = 1000 * 60 * 60 * 24;

    SharedPreferences prefs;
    BroadcastReceiver broadcastReceiver;

    CustomTabsClient mCustomTabsClient;
    CustomTabsSession mSession;
    /**
     * True only when bindCustomTabsService succeeded in onStart, so onStop unbinds only a
     * connection that was actually made.
     */
    boolean customTabsBound;

    ListView listView;
    SwipeRefreshLayout swipeView;

    private RequestOptions glideOptions = new RequestOptions().centerCrop();
    /**
     * The list last delivered by the loader, or null before the first successful load; it is the
     * same list given to the adapter, so a list position indexes it directly.
     */
    ArrayList<Story> stories;
    /**
     * Makes the screen-view beacon fire at most once per fragment instance.
     */
    boolean firedTracker;


    int bitmapWidth;
    int bitmapHeight;

    final public static String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    public static Gson getGson() {
        return new GsonBuilder().create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The filter sizes are stored as string resources, so Integer.valueOf throws
        // NumberFormatException if either is not a plain integer.
        bitmapWidth = Integer.valueOf(getResources().getString(R.string.largeImageFilterWidth));
        bitmapHeight = Integer.valueOf(getResources().getString(R.string.largeImageFilterHeight));


        // Restarting rather than initialising the loader discards its cached list, so a changed
        // team selection gets a fresh query with the new routes.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getLoaderManager().restartLoader(0, null, QueueListFragment.this);
            }
        };
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rss_list, container, false);
        listView = view.findViewById(R.id.list);
        swipeView = view.findViewById(R.id.swipeView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // stories may still be null here, in which case the adapter reports zero rows until
        // onLoadFinished fills it; initLoader reuses an existing loader with id 0, which
        // redelivers its cached list instead of fetching again.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new HomeListAdapter(getActivity(), stories));
            getLoaderManager().initLoader(0, null, this);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showContent(position);
            }
        });

        listView.setDivider(null);
        listView.setBackgroundColor(0xFFEAEAEA);
        listView.setCacheColorHint(0xFFEAEAEA);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter();
        // Same action the receiver reacts to by restarting the loader; registration here is paired
        // with unregistration in onStop.
        filter.addAction("teamsUpdated");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);

        ((MainActivity) getActivity()).loadAd("/0000/ad-unit-placeholder/News", Constants.DEFAULT_AD_SIZE, Constants.DEFAULT_AD_EXTRAS);

        // Warm up a connection so that our browser of choice can launch URLs
        // in the background. onStop unbinds it.
        String browser = CustomTabsClient.getPackageName(getContext(), null);
        // getPackageName returns null when no installed browser offers the Custom Tabs service,
        // and then no bind is attempted.
        customTabsBound = browser != null && CustomTabsClient.bindCustomTabsService(getContext(), browser, connection);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the last load is older than refreshTime, e.g. with a stored time of 0
        // (never loaded, or last load failed) the test is always true.
        if (System.currentTimeMillis() - refreshTime > getLastFeedUpdate()) {
            getLoaderManager().restartLoader(0, null, this);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        mCustomTabsClient = null;
        // The client is cleared before unbinding so onLoadFinished stops sending prefetch hints
        // while the fragment is stopped.
        if (customTabsBound) {
            getContext().unbindService(connection);
        }
        // Unregister since the fragment is being stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rsslist_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuItem = item.getItemId();
        if (menuItem == R.id.menu_reload) {
            // The menu path does not go through the swipe gesture, so the spinner is started by
            // hand; onLoadFinished stops it.
            swipeView.setRefreshing(true);
            refreshContent();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before the fragment is attached; with no activity the beacon is
            // skipped and firedTracker stays false, so the next visible call tries again.
            if (!firedTracker && getActivity() != null) {
                Beacon.trackScreen(getActivity().getApplication(), SCREEN_NAME);
                firedTracker = true;
            }
        }
    }

    @Override
    public Loader<ArrayList<Story>> onCreateLoader(int id, Bundle args) {
        return new QueueListFragment.ListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Story>> loader, ArrayList<Story> data) {
        swipeView.setRefreshing(false);
        if (data == null) {
            Toast.makeText(getActivity(), "Unable to download RSS feed", Toast.LENGTH_SHORT).show();
            // A null result comes from a failed download or a reply that could not be parsed;
            // resetting the timestamp to 0 makes the next onResume retry.
            setLastFeedUpdate(0);
        } else {
            // The adapter is normally present from onViewCreated, so swapData keeps it and only
            // replaces its list.
            this.stories = data;
            HomeListAdapter hla = (HomeListAdapter) listView.getAdapter();
            if (hla == null) {
                HomeListAdapter newhla = new HomeListAdapter(getActivity(), data);
                listView.setAdapter(newhla);
            } else {
                hla.swapData(data);
            }
            setLastFeedUpdate(System.currentTimeMillis());

            // Prefetch hints are sent only while the Custom Tabs service is connected; the session
            // is created in the connection callback.
            if (mCustomTabsClient != null) {
                ArrayList<Bundle> possiblyLikely = new ArrayList<>();
                Uri mostLikely = null;
                // The first story's URL becomes the most likely launch and every later URL goes
                // into its own bundle under the other-URLs key, e.g. three stories give one main
                // URL and two bundles.
                for (Story item : data) {
                    Uri storyUrl = Uri.parse(item.url);
                    if (mostLikely == null) {
                        mostLikely = storyUrl;
                    } else {
                        Bundle b = new Bundle();
                        b.putParcelable("android.support.customtabs.otherurls.URL", storyUrl);
                        possiblyLikely.add(b);
                    }
                }
                mSession.mayLaunchUrl(mostLikely, null, possiblyLikely);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Story>> loader) {

    }

    private void refreshContent() {
        if (getLoaderManager() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private long getLastFeedUpdate() {
        // Before onCreate has loaded preferences, 0 is returned, which onResume treats as stale.
        if (prefs == null) return 0;
        return prefs.getLong(PREF_LAST_UPDATE, 0);
    }

    private void setLastFeedUpdate(long timestamp) {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAST_UPDATE, timestamp);
        editor.apply();
    }

    private void showContent(int position) {
        // Clicks before the first successful load are ignored.
        if (stories == null) return;
        String contentUrl = stories.get(position).url;

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
        builder.enableUrlBarHiding();
        builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorAccent));
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        // On API 17 and later, extra headers ask the page to hide its header, and the app's own
        // package is sent as the referrer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Ask the page to hide its header and pass this app as the referrer
            Bundle headers = new Bundle();
            headers.putString("hideHeader", "yes");
            customTabsIntent.intent.putExtra("com.android.browser.headers", headers);
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getContext().getPackageName()));
        }
        customTabsIntent.launchUrl(getContext(), Uri.parse(contentUrl));
    }

    /**
     * Warming up and opening a session on connect lets onLoadFinished send URL hints; a disconnect
     * clears only the client, which stops those hints.
     */
    CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName className,
                CustomTabsClient client) {
            mCustomTabsClient = client;
            mCustomTabsClient.warmup(0L);
            mSession = mCustomTabsClient.newSession(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCustomTabsClient = null;
        }
    };

    /**
     * Background loader that fetches and parses the story list, keeping the last result in mData
     * so a restarted loader can hand it back at once without another request.
     */
    private static class ListLoader extends AsyncTaskLoader<ArrayList<Story>> {
        // We hold a reference to the Loader's data here.
        ArrayList<Story> mData;

        public ListLoader(Context ctx) {
            // Loaders may be used across multiple Activitys (assuming they aren't
            // bound to the LoaderManager), so NEVER hold a reference to the context
            // directly. Doing so will cause you to leak an entire Activity's context.
            // The superclass constructor will store a reference to the Application
            // Context instead, and can be retrieved with a call to getContext().
            super(ctx);
        }

        @Override
        public void deliverResult(ArrayList<Story> data) {
            // Keep the new data so it can be redelivered later.
            mData = data;

            if (isStarted()) {
                // If the Loader is in a started state, have the superclass deliver the
                // results to the client.
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Deliver any previously loaded data immediately.
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                // If the content has changed (or if the current data is
                // null), we force a new load.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        public void onCanceled(ArrayList<Story> data) {
            super.onCanceled(data);
        }

        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            super.onReset();
            onStopLoading();

            // At this point we can release the resources associated with 'mData'.
            if (mData != null) {
                mData = null;
            }
        }

        /* Runs on a worker thread */
        @Override
        public ArrayList<Story> loadInBackground() {
            // ArrayList.toString joins the quoted routes into a bracketed list, e.g. nodes /a and
            // /b give ["/a", "/b"], which is spliced into the query text.
            String routes = getRouteList().toString();
            ArrayList<Story> storyList = new ArrayList<>();
            String json = null;
            try {
                URL url = new URL("https://news-api.newsapp.example");
                //Define POST request:
                String query = "{\n" +
                        "  stories(routes: " + routes + ", count: 30) {\n" +
                        "    id\n" +
                        "    url\n" +
                        "    title\n" +
                        "    byline\n" +
                        "    image {\n" +
                        "      source\n" +
                        "    }\n" +
                        "    timestamps {\n" +
                        "      updated\n" +
                        "    }\n" +
                        "  }\n" +
                        "}";
                Map<String,String> param = new HashMap<String,String>();
                param.put("query", query);
                // The request body is a JSON object with one key, "query", whose value is the
                // query text.
                JSONObject jsonData = new JSONObject(param);

                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();
                //Send request
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Read the content into a buffer
                int scanned;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                // The body must be written and the writer closed before getInputStream, which
                // sends the request and waits for the reply.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8");
                outputStreamWriter.write(jsonData.toString());
                outputStreamWriter.flush();
                outputStreamWriter.close();
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                // Copies the reply in chunks of up to 8192 bytes until read returns -1 at end of
                // stream.
                while ((scanned = in.read(tmp)) != -1) {
                    bos.write(tmp, 0, scanned);
                }
                byte[] buf = bos.toByteArray();
                // Pull the strings out of the buffer
                in.close();
                urlConnection.disconnect();
                // The whole reply is collected first and then decoded as UTF-8 in one step, so
                // multi-byte characters split across chunk boundaries decode correctly.
                json = new String(buf, "UTF-8");
                Log.d(TAG, json);
                // A reply that does not parse, such as an error without a data object, gives
                // null as a failed download does, so the fragment reports it.
                try {
                    storyList = parseStoriesJSON(json, getContext());
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "couldn't parse stories: " + e);
                    return null;
                }

                Log.d(TAG, storyList.toString());
            } catch (IOException e) {
                Log.e(TAG,e.getMessage());
                // A failed download gives null, which the fragment reports.
                return null;
            }
            return storyList;
        }

        /**
         * Formats epoch milliseconds with a 12-hour clock and AM/PM marker in the US locale.
         */
        private static String parseDate(Long d) {
            return new SimpleDateFormat("EEE, dd MMM hh:mm a", Locale.US).format(d);
        }

        private static ArrayList<Story> parseStoriesJSON(String json, Context c) throws IOException {
            if (json == null) {
                throw new IOException("null json data");
            }
            // A reply without a data object or a stories array leaves a null field, and the loop
            // then throws a NullPointerException that loadInBackground catches as a
            // RuntimeException.
            Response story_response = getGson().fromJson(json, Response.class);

            ArrayList<Story> storyList = new ArrayList<>();
            for (Story s : story_response.data.stories) {
                // Each story is rewritten in place: the image gets a size filter parameter, the
                // relative path becomes an absolute site URL, and the timestamp gets a display
                // string.
                s.image.source += "?filter=" + c.getString(R.string.largeImageFilter);
                s.url = "https://www.newsapp.example" + s.url;
                // The reply gives updated in seconds while the formatter needs milliseconds, e.g.
                // 1700 seconds becomes 1,700,000 ms.
                s.timestamps.date = parseDate(s.timestamps.updated * 1000);
                storyList.add(s);
            }

            return storyList;
        }



        /**
         * Collects the node of each selected team, wrapped in double quotes, for splicing into the
         * query; teams with a null node are skipped.
         */
        private ArrayList getRouteList()
        {
            List<Team> teamList = Team.getTeams(getContext());
            ArrayList list = new ArrayList();
            for (Team team : teamList) {
                if (team.isSelected() && team.node != null) {
                    list.add("\"" + team.node + "\"");
                }
            }
            // With no usable selected team the query falls back to the single default route, so
            // the request always has at least one route.
            if (list.size() <= 0) {
                list.add("\"/sports\"");
            }
            return list;
        }

        /**
         * Gson target for the top level of the reply; its data field is null when the reply has no
         * data object.
         */
        public class Response {
            public Data data;
            public Response() {}
        }

        public class Data {
            public Story[] stories;
            public Data() {}
        }

        public class Image {
            public String source;
            public Image() {}
        }
    }

    /**
     * One story as Gson reads it; url, image.source and timestamps.date are changed by
     * parseStoriesJSON after parsing.
     */
    public class Story {
        public long id;
        public String url;
        public String title;
        public String byline;
        public ListLoader.Image image;
        public TimeObj timestamps;
        public Story() {}
    }

    /**
     * updated is the raw epoch-seconds value from the reply; date is filled in later by
     * parseStoriesJSON and shown in the row.
     */
    public class TimeObj {
        public long updated;
        public String date;
        public TimeObj() {}
    }

    public static class SeasonItem {
        String seasonText;
    }

    public static class ScoreItem {
        String teamA;
        String teamB;
        int scoreA;
        int scoreB;
        String timeLeft;
        String period;
    }

    public static class ListItem {
        int type;
        long id;
        Object data;
    }

    /**
     * Adapter that draws every row with the headline layout, using a holder kept in each row's tag
     * so recycled rows skip the findViewById lookups.
     */
    private class HomeListAdapter extends BaseAdapter {
        ArrayList<Story> data;
        private LayoutInflater mInflater;

        private int imageWidth;
        private int imageHeight;

        public HomeListAdapter(Context context, ArrayList<Story> content) {
            this.data = content;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageWidth = getResources().getDisplayMetrics().widthPixels;
            // The image is given the full screen width and a 16:9 height, e.g. 1080 px wide gives
            // 1080 * 9 / 16 = 607 px after integer division.
            imageHeight = imageWidth * 9 / 16;
        }

        // Use swap instead of setData so that we don't kill the existing adapter every update
        public void swapData(ArrayList<Story> data) {
            this.data = data;
            // notifyDataSetChanged is posted to the UI thread so the ListView is only told of the
            // change from the thread that draws it.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getHeadlineView((Story) getItem(position), position, convertView, parent);
        }

        public View getHeadlineView(Story headlineItem, int position, View convertView, ViewGroup parent) {
            ViewHandler holder = null;
            // Only a freshly inflated row needs its views looked up; a recycled row takes the
            // holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHandler();
                convertView = mInflater.inflate(R.layout.list_item_news, parent, false);
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.dateline = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHandler) convertView.getTag();
                if (holder.imageContainer != null) {
                    holder.imageContainer.cancelRequest();
                }
            }
            // The layout params are set on every bind, so recycled rows also keep the computed
            // 16:9 size.
            holder.image.getLayoutParams().height = imageHeight;
            holder.image.getLayoutParams().width = imageWidth;

            holder.title.setText(headlineItem.title);
            holder.author.setText(headlineItem.byline);
            holder.dateline.setText(headlineItem.timestamps.date);

            if (holder.image != null) {
                Glide.with(holder.image)
                        .load(headlineItem.image.source)
                        .apply(glideOptions)
                        .into(holder.image);
            }
            return convertView;
        }

        private View getSeasonView(ListItem item, int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_season, parent, false);
            }

            return convertView;
        }

        private View getScoreView(ListItem item, int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_score, parent, false);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            if (data == null)
                return 0;
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            if (data == null)
                return null;
            // Throws IndexOutOfBoundsException for a position beyond the list; the ListView only
            // asks for positions below getCount.
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (data == null)
                return 0;
            return data.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            return LIST_TYPE_COUNT;
        }

        /**
         * Row ids are the stories' server ids from getItemId, which stay the same for a story
         * across swaps.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Views of one headline row, looked up once and stored as the row's tag.
     */
    private static class ViewHandler {
        TextView title;
        TextView author;
        TextView dateline;
        ImageView image;
        ImageLoader.ImageContainer imageContainer;
    }

    public interface OnHeadlineClickListener {
        void onHeadlineClick(boolean isTablet, Bundle data);
    }

}
