/*
 * Hosts one web page in a WebView inside a retained fragment and shows a loading panel while pages
 * load. onActivityCreated configures the view and reads the start URL and optional header values
 * from the fragment arguments, or else from the activity intent. It loads the page only when no
 * saved WebView state was restored and the device is online. The inner WebViewClient keeps the two
 * allowed domains in the view, hands media files to MediaPlayerActivity and sends every other link
 * to outside apps. onPageFinished records the time and URL, which onStart uses to reload a stale
 * start page, and the host activity must be an AdActivity.
 */
package com.dranovan.android.gamecenter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.Util;
import com.dranovan.android.gamecenter.activity.AdActivity;
import com.dranovan.android.gamecenter.activity.MediaPlayerActivity;
import com.dranovan.android.gamecenter.analytics.Beacon;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that shows a web page in a <code>WebView</code>. The instance is
 * retained, and the web view state is saved in onStop and restored in
 * onActivityCreated.
 */
public class WebFragment extends Fragment {

	/**
	 * These keys are read from the fragment arguments or, when there are none, from the hosting
	 * activity's intent; onSaveInstanceState also writes both.
	 */
	public static final String EXTRA_BASE_URL = "com.dranovan.android.gamecenter.WebFragment.baseUrl";
	public static final String EXTRA_URL = "com.dranovan.android.gamecenter.WebFragment.url";

	View panel;

	String baseUrl = null;
	String passedUrl;
	/**
	 * URL of the last finished page, set by onPageFinished; onStart compares it with passedUrl so
	 * that only the start page is reloaded when it is stale.
	 */
	String currentUrl = null;
	/**
	 * Set in onStop and used once in onActivityCreated; the retained instance keeps it across
	 * activity re-creation, and a non-null value there skips the initial loadUrl.
	 */
	Bundle webViewSavedState = null;

	WebView webview;

	/**
	 * Sent as request headers named memberId and persistent, but only on the first load and only
	 * when both arguments are present.
	 */
	private String memberId;
	private String persistent;
	
	public static final String EXTRA_BASE = "com.dranovan.android.gamecenter.WebFragment";

	public static final String EXTRA_MEMBER_ID = "memberId";

	public static final String EXTRA_PERSISTENT = "persistent";

	public static final String EXTRA_TRACKER_HEIR = "trackerHeir";

	private String trackerHeir;

	private static final String TAG = "WebFragment";
	
	/**
	 * Time in milliseconds of the last finished page load; -1 means no page has finished yet,
	 * which turns off the stale-page reload in onStart.
	 */
	long lastReloaded = -1;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Retained fields such as webViewSavedState and lastReloaded survive activity re-creation,
		// while onCreateView still inflates a new WebView each time.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.web, container, false);

		// Find fragment's sub-views by their Id
		panel = rootView.findViewById(R.id.loading_panel);
		webview = (WebView) rootView.findViewById(R.id.webview);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		configureWebView(webview);
		// KSLWebViewClient looks up the loading panel through the activity, so it must be built
		// once the fragment's layout is in the activity's view hierarchy, not in onCreate.
		webview.setWebViewClient(new KSLWebViewClient(getActivity()));
		webview.requestFocus(View.FOCUS_DOWN);

		CookieManager.getInstance().setAcceptCookie(true);
		// Before Lollipop, cookies go through CookieSyncManager, which must be created before it
		// can sync.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(getActivity()).sync();
		}

		// State is restored before the arguments are read, so a restored page keeps its own
		// history while the URL fields are still refreshed from the arguments.
		if (webViewSavedState != null)
			webview.restoreState(webViewSavedState);

		if (getArguments() != null) {
			baseUrl = getArguments().getString(EXTRA_BASE_URL);
			passedUrl = getArguments().getString(EXTRA_URL);
			if(getArguments().containsKey(EXTRA_MEMBER_ID)){
				memberId = getArguments().getString(EXTRA_MEMBER_ID);
			}
			if(getArguments().containsKey(EXTRA_PERSISTENT)){
				persistent = getArguments().getString(EXTRA_PERSISTENT);
			}
		} else {
			// No arguments: take the URLs from the hosting activity's intent.
			baseUrl = getActivity().getIntent().getStringExtra(EXTRA_BASE_URL);
			passedUrl = getActivity().getIntent().getStringExtra(EXTRA_URL);
		}

		if (webViewSavedState == null) {
			if (Util.isOnline(getActivity())){
				// Example: memberId "42" and persistent "abc" go out as headers with those names,
				// and the headers are passed to this loadUrl call only.
				if(memberId != null && persistent != null){
					Map<String,String> additionalHttpHeaders = new HashMap<String,String>();
					additionalHttpHeaders.put(EXTRA_MEMBER_ID, memberId);
					additionalHttpHeaders.put(EXTRA_PERSISTENT, persistent);
					
					this.webview.loadUrl(passedUrl,additionalHttpHeaders);
				} else {
					this.webview.loadUrl(passedUrl);
				}
			}
			else
				Toast.makeText(getActivity(),
						"No wireless connection, unable to load page",
						Toast.LENGTH_SHORT).show();
		}

		// Reset our 'saved' state now that we have used it.
		webViewSavedState = null;

	}

	@Override
	public void onStart() {
		super.onStart();

		// Worked example: a page that finished at time T reloads on an onStart after T plus 600000
		// ms only if lastReloaded is set and the view is still on passedUrl; a redirect or a
		// followed link changes currentUrl and skips the reload.
		Date date = new Date();
		// Reload the page if it was last loaded more than ten minutes ago.
		if (date.getTime() > lastReloaded + 600000L && lastReloaded >= 0 && currentUrl != null && currentUrl.equals(passedUrl)) {
			if (Util.isOnline(getActivity())){
				webview.reload();
				panel.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(getActivity(),
						"No wireless connection, unable to load page",
						Toast.LENGTH_SHORT).show();
			}
			
		}
		
		// Hardware volume keys then adjust the music stream while this screen is shown.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (getActivity() != null) {
			// Each start records SCREEN_NAME as a screen view, and then the host activity is cast
			// to AdActivity to hide its ad, so hosting this fragment in any other activity throws
			// ClassCastException.
			Beacon.trackScreen(getActivity().getApplication(),
					SCREEN_NAME);
		}
		
		((AdActivity) getActivity()). hideAd();
		
	}

	private static final String SCREEN_NAME = "Other / External web page";
	
	@Override
	public void onStop() {
		super.onStop();

		// A fresh bundle on each stop holds only the latest WebView state, which onActivityCreated
		// restores if the view is re-created.
		webViewSavedState = new Bundle();
		webview.saveState(webViewSavedState);
	}

	/**
	 * Save all appropriate fragment state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Save the state of the WebView if it has been created
		if (webview != null) {
			// The WebView state and the two URLs go into the same bundle as the superclass state.
			webview.saveState(outState);
		}

		outState.putString(EXTRA_BASE_URL, baseUrl);
		outState.putString(EXTRA_URL, passedUrl);

		super.onSaveInstanceState(outState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView webview) {

		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);

		// A progress of 100 hides the panel here, alongside onPageFinished in the client, so
		// whichever callback fires first removes it.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				if (progress == 100) {
					panel.setVisibility(View.GONE);
				}

			}

			/**
			 * Consumes all JavaScript console messages.
			 */
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}

			/**
			 * Consumes JavaScript alerts without showing them.
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return true;
			}
		});

		// File access lets the WebView load file: URLs.
		webview.getSettings().setAllowFileAccess(true);

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.web, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Reload shows the loading panel at once, and onPageFinished or a progress of 100 hides it
		// again; offline, only a toast appears and the current page stays.
		case R.id.menu_reload:
			if (Util.isOnline(getActivity())) {
				webview.reload();
				panel.setVisibility(View.VISIBLE);
			} else
				Toast.makeText(getActivity(),
						"No wireless connection, unable to load page",
						Toast.LENGTH_SHORT).show();
			return true;

				// Any other item goes to the superclass.
				default:
					return super.onOptionsItemSelected(item);

		}

	}

	/**
	 * Decides for each link whether the WebView loads it and drives the loading panel; its
	 * callbacks also update lastReloaded and currentUrl in the enclosing fragment.
	 */
	private class KSLWebViewClient extends WebViewClient {

		Context ctx;
		View panel;

		public KSLWebViewClient(Context context) {
			super();

			this.ctx = context;

			// The context must be an Activity whose view hierarchy already holds
			// R.id.loading_panel, because the cast and the lookup run here; this panel reference
			// is separate from the fragment's own panel field.
			this.panel = ((Activity) ctx).findViewById(R.id.loading_panel);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Return value rule: false lets the WebView load the URL itself, while true means the
			// link was handled here and the WebView does nothing.
			super.shouldOverrideUrlLoading(view, url);
			
			if (url == null)
				return false;

			Uri uri = Uri.parse(url);

			if (uri == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,
							"no activity found to handle ACTION_VIEW of " + url);
				}
				return true;
			}

			// For example, mailto: and tel: URIs parse with a null host; if no app handles them,
			// the error is only logged and true is still returned.
			String host = uri.getHost();
			if (host == null) {

				// Not a web URL; let another app handle it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,
							"no activity found to handle ACTION_VIEW of " + url);
				}
				return true;
			}
			
			// The leading dot in endsWith keeps look-alike hosts such as "notdranovan.com" from
			// matching. Only these domains and their subdomains stay in the WebView.
			if (host.equals("dranovan.com") || host.endsWith(".dranovan.com")
					|| host.equals("bonnint.net") || host.endsWith(".bonnint.net")) {

				// An .mp4 or .mp3 last path segment starts MediaPlayerActivity instead. Returning
				// true keeps the WebView from loading the same URL.
				if (uri.getLastPathSegment() != null
						&& (uri.getLastPathSegment().endsWith(".mp4") || uri
								.getLastPathSegment().endsWith(".mp3"))) {
					// Worked example: a last path segment of clip.mp4 on an allowed host opens
					// MediaPlayerActivity with the full URI as data; the match is case-sensitive,
					// so clip.MP4 stays in the WebView.
					Intent intent = new Intent(ctx, MediaPlayerActivity.class);
					intent.setData(uri);
					startActivity(intent);
					return true;
				}
				else if (host.endsWith("www.dranovan.com")) {
					return false;
				}
				else{
					// Any other path on an allowed host loads in the WebView.
					return false;
				}
			}
			else{

				// Other hosts open in another app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// If no app can open the link, only an error is logged, and the WebView still does
				// not load it because true is returned below.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,
							"no activity found to handle ACTION_VIEW of " + url);
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Shown on every page start, including redirects and links kept in the view.
			panel.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			panel.setVisibility(View.GONE);
			
			// The finish time and final URL recorded here drive onStart's ten-minute reload, and
			// currentUrl reflects any redirect.
			lastReloaded = new Date().getTime();
			currentUrl = url;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Each failed load shows a toast through the activity context held by this client.
			Toast.makeText(ctx, "Unable to load page", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * True if the web view has history to go back to.
	 */
	public boolean canGoBack() {
		return webview.canGoBack();
	}

	/**
	 * Callers should check canGoBack first, since this only forwards to the WebView.
	 */
	public void goBack() {
		webview.goBack();
	}

	/**
	 * Reloads passedUrl only when online, and without the memberId and persistent headers used by
	 * the first load.
	 */
	public void returnHome() {
		if (Util.isOnline(getActivity()))
			webview.loadUrl(passedUrl);
	}

	public WebView getWebView() {
		return this.webview;
	}
}
