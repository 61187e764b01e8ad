package com.dranovan.android.gamecenter.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items. Subclasses inflate their rows with mInflater in getView.
 */
public abstract class BasicAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected Activity activity;
	List<T> data;

	public BasicAdapter(Activity activity, List<T> data) {
		this.activity = activity;
		this.data = data;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the items in place, so subclasses holding the same list see them too, and refreshes
	 * the list on the UI thread.
	 */
	public void swapData(List<T> data) {
		List<T> items = new ArrayList<T>(data);
		this.data.clear();
		this.data.addAll(items);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
