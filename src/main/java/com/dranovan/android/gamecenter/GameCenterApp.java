package com.dranovan.android.gamecenter;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application. It makes the app-wide Volley request queue and bitmap cache once, at start,
 * for every screen to share.
 */
public class GameCenterApp extends Application {

	public RequestQueue requestQueue;
	public ImageLruCache imageCache;

	@Override
	public void onCreate() {
		super.onCreate();

		requestQueue = Volley.newRequestQueue(this);
		// An eighth of the memory available to the app, in kilobytes.
		imageCache = new ImageLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
	}
}
