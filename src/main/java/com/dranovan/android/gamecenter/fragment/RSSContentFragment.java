/*
 * Shows one story as a local HTML page in a WebView, taking its fields from the fragment
 * arguments, else from saved state, else from a fixed "Unable to load story" placeholder. Before
 * rendering it replaces four character-reference sequences in the body, switches the image link to
 * https, and reformats the publication date. buildHtml escapes every field except the body, which
 * is inserted as markup. onSaveInstanceState stores the same keys that onViewCreated reads back,
 * and each view creation sends a screen beacon named after the title.
 */
package com.dranovan.android.gamecenter.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSContentFragment extends Fragment {
    private static final String TAG = "RSSContentFragment";
    /**
     * Filled with the story title, so each story is tracked as its own screen.
     */
    private static final String SCREEN_NAME = "News / %s";

    public static final String EXTRA_IMAGE = "com.dranovan.android.gamecenter.image";
    public static final String EXTRA_TITLE = "com.dranovan.android.gamecenter.title";
    public static final String EXTRA_CREATOR = "com.dranovan.android.gamecenter.creator";
    public static final String EXTRA_PUB_DATE = "com.dranovan.android.gamecenter.pubDate";
    public static final String EXTRA_BODY = "com.dranovan.android.gamecenter.body";

    String image;
    String title;
    String creator;
    String pubDate;
    String formattedDate;
    String body;
    WebView webView;

    public RSSContentFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.rsscontent, container, false);

        webView = rootView.findViewById(R.id.webview);

        return rootView;
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments win over saved state, so a recreated fragment that still has its arguments
        // reads them again.
        if (getArguments() != null) {
            image = getArguments().getString(EXTRA_IMAGE);
            title = getArguments().getString(EXTRA_TITLE);
            creator = getArguments().getString(EXTRA_CREATOR);
            pubDate = getArguments().getString(EXTRA_PUB_DATE);
            body = getArguments().getString(EXTRA_BODY);
        } else if (savedInstanceState != null) {
            image = savedInstanceState.getString(EXTRA_IMAGE);
            title = savedInstanceState.getString(EXTRA_TITLE);
            creator = savedInstanceState.getString(EXTRA_CREATOR);
            pubDate = savedInstanceState.getString(EXTRA_PUB_DATE);
            body = savedInstanceState.getString(EXTRA_BODY);
        } else {
            image = null;
            title = "Unable to load story";
            creator = "";
            pubDate = "";
            body = "";
        }

        body = fixUnicode(body);
        if (image != null) {
            // Only an http link at the very start of the string on the image host is rewritten to
            // https; other links are left as they are.
            image = image.replaceFirst("^http://img\\.newsapp\\.example/", "https://img.newsapp.example/");
        }

        // The incoming text is expected with weekday, year, 24-hour time and a time zone; if
        // parsing fails, the raw text is shown as the date.
        SimpleDateFormat incoming = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
        SimpleDateFormat outgoing = new SimpleDateFormat("EEE, d MMM yyyy h:mm a", Locale.US);
        try {
            Date date = incoming.parse(pubDate);
            formattedDate = outgoing.format(date);
        } catch (ParseException e) {
            formattedDate = pubDate;
        }

        String content = buildHtml();
        // The base URL lets relative links and images inside the story body resolve against the
        // news site.
        webView.loadDataWithBaseURL("https://www.newsapp.example/", content, "text/html", "utf-8", null);

        String screenname = String.format(SCREEN_NAME, title);
        Beacon.trackScreen(getActivity().getApplication(), screenname);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated when the fragment is recreated without arguments.
        outState.putString(EXTRA_IMAGE, image);
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_CREATOR, creator);
        outState.putString(EXTRA_PUB_DATE, pubDate);
        outState.putString(EXTRA_BODY, body);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    private CharSequence buildStyle() {
        StringBuilder styles = new StringBuilder();
        styles.append("<style>\n");
        styles.append("body { margin: 0; padding: 0;}\n");
        styles.append("#content { margin: 8pt; padding: 0; line-height: 1.7em;}\n");
        styles.append("</style>\n");
        return styles;
    }
    private String buildHtml() {
        StringBuilder contentHtml = new StringBuilder();
        contentHtml.append("<html>\n");
        contentHtml.append("<head>\n");
        contentHtml.append(" <title>");
        contentHtml.append(encodeText(this.title));
        contentHtml.append("</title>\n");
        contentHtml.append(buildStyle());
        contentHtml.append("</head>\n");
        contentHtml.append("<body>\n");
        if (this.image != null) {
            // The image is escaped like the text fields, since it sits inside a quoted attribute.
            contentHtml.append("<img width=\"100%\" height=\"auto;\" src=\"");
            contentHtml.append(encodeText(this.image));
            contentHtml.append("\">\n");
        }
        contentHtml.append(" <div id=\"content\">\n");
        contentHtml.append(" <h1>");
        contentHtml.append(encodeText(this.title));
        contentHtml.append("</h1>\n");
        if (creator != null && creator.length() > 0) {
            contentHtml.append(" <b>");
            contentHtml.append(encodeText(this.creator));
            contentHtml.append("</b><br>\n");
        }
        contentHtml.append(" <b>");
        contentHtml.append(encodeText(this.formattedDate));
        contentHtml.append("</b><br>\n");
        // The body is story markup, so it is added without encodeText, unlike the other fields.
        contentHtml.append(body);
        contentHtml.append(" </div>\n");
        contentHtml.append("</body>\n");
        contentHtml.append("</html>\n");

        return contentHtml.toString();
    }

    private static String encodeText(String text) {
        // String.valueOf turns null into the text "null" before escaping, so a missing field shows
        // as that word instead of throwing.
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    private String fixUnicode(String data) {
        // Replaces four fixed character-reference sequences with an em dash, a right single quote
        // and left and right double quotes; any other sequence is left unchanged.
        return data.replace("&#226;&#128;&#148;","\u2014")
                .replace("&#226;&#128;&#153;","\u2019")
                .replace("&#226;&#128;&#156;","\u201c")
                .replace("&#226;&#128;&#157;","\u201d")
                ;
    }
}
