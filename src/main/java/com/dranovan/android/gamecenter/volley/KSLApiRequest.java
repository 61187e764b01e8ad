/*
 * A Volley request that posts a bundle to BASE_URL plus the given path. Volley calls getParams to
 * form-encode the body and parseNetworkResponse on a worker thread to turn the reply into JSON. It
 * then calls deliverResponse on the main thread to pass the JSON to the listener.
 */
package com.dranovan.android.gamecenter.volley;

import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the bundle's string values as form fields to the member API at the given path, and hands
 * back the JSON reply.
 */
public class KSLApiRequest extends Request<JSONObject> {

	public static final String BASE_URL = "https://api.example";

	private final Bundle data;
	private final Response.Listener<JSONObject> listener;

	public KSLApiRequest(String path, Bundle data, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, BASE_URL + path, errorListener);
		this.data = data;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		for (String key : data.keySet()) {
			// Only string values come through as text; getString gives null for a key that holds
			// any other type.
			params.put(key, data.getString(key));
		}
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header and falls back to UTF-8 when the
			// header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			// An unknown charset or malformed JSON goes to the error listener as a ParseError,
			// never to the listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
