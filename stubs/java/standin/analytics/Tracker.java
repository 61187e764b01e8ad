package standin.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it records each screen view it
 * is sent, in order, and logs it.
 */
public class Tracker {

	private static final String TAG = "Tracker";
	private static Tracker instance;

	private final List<String> screenViews = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized Tracker getInstance(Context context) {
		if (instance == null) {
			instance = new Tracker();
		}
		return instance;
	}

	public void sendScreenView(String screenName) {
		screenViews.add(screenName);
		Log.i(TAG, "screen view: " + screenName);
	}

	/**
	 * The screen names sent so far, oldest first.
	 */
	public List<String> getScreenViews() {
		return new ArrayList<String>(screenViews);
	}
}
