package com.dranovan.android.gamecenter.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.dranovan.android.gamecenter.GameCenterApp;

/**
 * Hands out the app-wide request queue that GameCenterApp makes at start.
 */
public class VolleyManager {

	public static RequestQueue getRequestQueue(Context context) {
		return ((GameCenterApp) context.getApplicationContext()).requestQueue;
	}
}
