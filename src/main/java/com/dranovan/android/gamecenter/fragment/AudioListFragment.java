/*
 * Shows a list of sports audio: one fixed live radio entry, followed by podcast feeds fetched as
 * JSON through the app's shared Volley queue. onViewCreated calls updateFeeds, whose listener
 * turns the reply into AudioItem rows through parseFeeds and then either installs an
 * AudioListAdapter or swaps that adapter's data. The ListView state saved by onSaveInstanceState
 * and read back in onCreate is restored only when the first adapter is installed. Taps on a
 * clickable feed title open the podcast through MainActivity, and taps on a segment box build a
 * playlist from the feed's files and start MediaPlayerActivity.
 */
package com.dranovan.android.gamecenter.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dranovan.android.gamecenter.GameCenterApp;
import com.dranovan.android.gamecenter.ImageLruCache;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.activity.MainActivity;
import com.dranovan.android.gamecenter.activity.MediaPlayerActivity;
import com.dranovan.android.gamecenter.adapter.BasicAdapter;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.model.PlaylistItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "AudioListFragment";
    /**
     * Bundle key for the ListView's own saved state, which holds things such as scroll position.
     */
    private static final String LISTVIEW_STATE = "ListViewState";
    private static final String SCREEN_NAME = "Streaming / List";

    private ListView list;
    /**
     * Read in onCreate and applied once the first adapter is set, because an empty ListView has no
     * rows to restore onto.
     */
    private Parcelable listState;

    RequestQueue requestQueue;
    ImageLoader imageLoader;
    ImageLruCache bitmapCache;
    /**
     * Set after the first screen-view event, so later visibility changes send no more events.
     */
    boolean firedTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue and the bitmap cache belong to the application object and are shared with
        // other screens. This cast needs the application class to be GameCenterApp.
        requestQueue = ((GameCenterApp)getActivity().getApplication()).requestQueue;
        bitmapCache = ((GameCenterApp)getActivity().getApplication()).imageCache;
        imageLoader = new ImageLoader(requestQueue, bitmapCache);

        // The bundle is null on a first creation, so listState then stays null.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LISTVIEW_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_list, container, false);
        list = (ListView) root.findViewById(R.id.list);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view is inflated again each time it is recreated, so the new ListView has no adapter
        // and the reply takes the install branch again.
        list.setOnItemClickListener(this);
        updateFeeds();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // list is still null if the view was never created, and then no state is stored.
        if (list != null) {
            outState.putParcelable(LISTVIEW_STATE, list.onSaveInstanceState());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached, when getActivity() is null. In that
        // case the event waits for a later call.
        if (isVisibleToUser && !firedTracker && getActivity() != null) {
            Beacon.trackScreen(getActivity().getApplication(), SCREEN_NAME);
            firedTracker = true;
        }
    }

    private void updateFeeds() {
        String url;
        // The preference defaults to true, which requests sortByDate=1. False requests
        // sortByDate=0.
        boolean sortByDate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("podcastSortByDate", true);
        if (sortByDate) {
            url = "https://api.podcasts.example/news/v2/podcast/" + "getFeedsByCategory?categories[]=sports&sortByDate=1";
        } else {
            url = "https://api.podcasts.example/news/v2/podcast/" + "getFeedsByCategory?categories[]=sports&sortByDate=0";
        }

        // A GET with no request body. Volley delivers both callbacks on the main thread, so the
        // list can be touched directly.
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        List<AudioItem> feeds;

                        // A reply that fails to parse is dropped, and the rows already shown stay
                        // in place.
                        try {
                            feeds = parseFeeds(jsonObject);
                        } catch(JSONException e) {
                            e.printStackTrace();
                            return;
                        }


                        // A reply that arrives after the user left this screen has no activity to
                        // show it in.
                        if (getActivity() == null) {
                            return;
                        }

                        // The adapter is null on the first reply for this view. Later replies
                        // reuse it.
                        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
                        if (adapter == null) {
                            adapter = new AudioListAdapter(getActivity(), feeds);
                            list.setAdapter(adapter);
                            if (listState != null) {
                                list.onRestoreInstanceState(listState);
                            }
                        } else {
                            // Replaces the rows in place. The scroll state is not applied again
                            // here.
                            adapter.swapData(feeds);
                        }
                    }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are only logged, and the list keeps whatever it showed before.
                volleyError.printStackTrace();
            }
        });

        requestQueue.add(jor);

    }

    private List<AudioItem> parseFeeds(JSONObject jsonObject) throws JSONException {
        List<AudioItem> feeds = new ArrayList<>();

        // Live streams are added first, so they always sit above the podcasts.
        for(AudioItem listItem : StreamFactory.getLiveStreams()) {
            feeds.add(listItem);
        }

        // A missing "response" array throws out of this method, and the listener then discards the
        // whole reply.
        JSONArray podcastList = jsonObject.getJSONArray("response");
        for (int j=0; j< podcastList.length();j++) {
            JSONObject podcast = podcastList.getJSONObject(j);
            AudioItem feed = new AudioItem(podcast.getString("title"));
            feed.shortname = podcast.getString("shortname");
            feed.image = podcast.getString("imageUrl");
            // org.json's getString returns the text "null" for a JSON null, so that text is turned
            // back into a real null.
            if (feed.image != null && feed.image.equals("null")) {
                feed.image = null;
            }

            try {
                // isNull is true both for a missing key and for a JSON null. Either way the feed
                // is skipped by the else branch.
                if (!podcast.isNull("latestSegment")) {
                    JSONObject segment = podcast.getJSONObject("latestSegment");

                    String segmentTitle = segment.has("title") ? segment.getString("title") : null;
                    if (segmentTitle != null && segmentTitle.equals("null")) {
                        segmentTitle = null;
                    }

                    AudioFile file = new AudioFile(segmentTitle);
                    file.fileUrl = segment.has("audioUrl") ? segment.getString("audioUrl") : null;
                    if (file.fileUrl != null && file.fileUrl.equals("null")) {
                        file.fileUrl = null;
                    }

                    // A missing or null pubDate becomes "0", which later formats as the day of the
                    // Unix epoch.
                    file.pubDate = segment.has("pubDate") ? segment.getString("pubDate") : "0";
                    if (file.pubDate != null && file.pubDate.equals("null")) {
                        file.pubDate = "0";
                    }
                    // pubDate is taken as seconds and multiplied by 1000 to get milliseconds. For
                    // example, "90" becomes 90000 ms.
                    Date date = new Date(Long.parseLong(file.pubDate, 10) * 1000);
                    // Locale.US keeps the month abbreviation in English whatever the device
                    // language.
                    file.pubDate = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);

                    file.description = segment.has("description") ? segment.getString("description") : null;
                    if (file.description != null && file.description.equals("null")) {
                        file.description = null;
                    }

                    // Each feed carries only its latest segment, so files holds at most one entry
                    // here.
                    feed.files.add(file);
                } else {
                    // feeds without a latest segment are left out
                    continue;
                }
            } catch (JSONException e) {
                // If this is thrown before files.add, the feed is still added below, but with an
                // empty files list.
                e.printStackTrace();
            }

            feeds.add(feed);
        }

        return feeds;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returns the adapter's AudioItem at the tapped position.
        AudioItem feed = (AudioItem) list.getItemAtPosition(position);

        if (feed.shortname != null) {
            // The first file's stream flag picks the route. A podcast opens its feed screen, while
            // a live stream goes straight to the player.
            if (!feed.files.get(0).stream) {
                ((MainActivity) getActivity()).onPodcastClick(feed.shortname, false);
            } else {
                // Every file in the feed becomes one playlist entry, in list order.
                ArrayList<PlaylistItem> playlist = new ArrayList<>();
                for(AudioFile file : feed.files) {
                    PlaylistItem p = new PlaylistItem(file.fileUrl, file.title, 0);
                    playlist.add(p);
                }

                Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                intent.putExtra("playlist", playlist);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds AudioItem rows to item_audio_item views. Clicks are handled by listeners on the title
     * and the segment box rather than by the row itself.
     */
    class AudioListAdapter extends BasicAdapter<AudioItem> {

        List<AudioItem> items;
        Activity activity;
        LayoutInflater inflater;

        public AudioListAdapter(Activity activity, List<AudioItem> items) {
            super(activity, items);
            this.activity = activity;
            this.items = items;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so the list does not treat rows as selectable.
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids are not stable across data swaps.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            // A recycled view already carries its Holder, so findViewById runs only once per
            // inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_audio_item, parent, false);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            AudioItem feed = (AudioItem) getItem(position);

            AudioFile file = null;
            // files can be empty when a segment failed to parse. file then stays null and the
            // segment views are left unchanged.
            if (feed.files.size() > 0) {
                file = feed.files.get(0);
            }


            holder.feedTitle.setText(feed.title);
            // Only the live stream entry sets isClickable to false, so its header takes no taps.
            if (feed.isClickable) {
                holder.feedTitle.setTag(feed);
                holder.feedTitle.setOnClickListener(headerClickListener);
                holder.feedTitle.setClickable(true);
            } else {
                holder.feedTitle.setClickable(false);
            }

            if (file != null) {
                holder.segmentDate.setText(file.pubDate);
                if (file.title != null) {
                    holder.segmentTitle.setText(file.title);
                    holder.segmentTitle.setVisibility(View.VISIBLE);
                    // The listener reads the feed back from this tag, so the tag must be set for
                    // each bind of a recycled row.
                    holder.segmentBox.setTag(feed);
                    holder.segmentBox.setOnClickListener(segmentClickListener);
                } else {
                    holder.segmentTitle.setVisibility(View.GONE);
                    holder.segmentTitle.setClickable(false);
                    // A recycled row may still hold another feed's listener.
                    holder.segmentBox.setOnClickListener(null);
                }
            }


            return view;
        }

        /**
         * Shared by all rows. The feed to open comes from the tag set in getView, and the host
         * activity must be a MainActivity.
         */
        View.OnClickListener headerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioItem feed = (AudioItem) view.getTag();
                ((MainActivity) getActivity()).onPodcastClick(feed.shortname, false);
            }
        };

        /**
         * Shared by all rows. It builds a playlist from every file of the tagged feed and hands it
         * to the player.
         */
        View.OnClickListener segmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioItem feed = (AudioItem) view.getTag();

                ArrayList<PlaylistItem> playlist = new ArrayList<>();
                for(AudioFile file : feed.files) {
                    PlaylistItem p = new PlaylistItem(file.fileUrl, file.title, 0);
                    playlist.add(p);
                }

                Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                intent.putExtra("playlist", playlist);
                startActivity(intent);
            }
        };


    }

    /**
     * Caches the child views of one row, so binding a recycled row skips repeated view lookups.
     */
    private static class Holder {
        public final TextView feedTitle;
        public final View segmentBox;
        public final TextView segmentTitle;
        public final TextView segmentDate;

        public Holder(View v) {
            feedTitle = (TextView) v.findViewById(R.id.feedTitle);
            segmentBox = v.findViewById(R.id.segmentBox);
            segmentTitle = (TextView) v.findViewById(R.id.segmentTitle);
            segmentDate = (TextView) v.findViewById(R.id.segmentDate);
        }
    }

    /**
     * One list row: a feed title plus the audio files shown under it.
     */
    public static class AudioItem {
        String title;
        String image;
        /**
         * True by default. StreamFactory sets it to false for the live entry so that its header
         * cannot be tapped.
         */
        boolean isClickable = true;
        String shortname;
        List<AudioFile> files = new ArrayList<>();

        public AudioItem(String title) {
            this.title = title;
        }
    }

    public static class AudioFile {
        String title;
        String fileUrl;
        String description;
        String pubDate;
        /**
         * True only for live streams. onItemClick uses it to decide between the player and the
         * feed screen.
         */
        boolean stream = false;

        public AudioFile(String title) {
            this.title = title;
        }
    }

    /**
     * Builds the fixed live stream entries that parseFeeds puts ahead of the fetched feeds.
     */
    static class StreamFactory {

        public static ArrayList<AudioItem> getLiveStreams() {
            ArrayList<AudioItem> list = new ArrayList<>();

            AudioItem stream = new AudioItem("Live Audio Streams");
            stream.shortname = "ksl_newsradio";
            stream.image = "http://static.media.example/graphics/radio-logo-640x360.png";
            stream.isClickable = false;

            AudioFile file = new AudioFile("City Talk Radio");
            file.fileUrl = "http://stream.radio.example:80/TALKAM_SC";
            // Holds label text rather than a date. getView shows it in the date slot unchanged.
            file.pubDate = "Always available";
            file.stream = true;
            stream.files.add(file);

            list.add(stream);
            return list;
        }
    }

}
