/*
 * Holds one playable entry with a URL, a title and a duration, and passes it between components as
 * a Parcelable.
 */
package com.dranovan.android.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {
	public String url;
	public String title;
	public int duration;

	/**
	 * Marks a duration with no fixed length.
	 */
	public static final int DURATION_INDEFINITE = -1;

	public PlaylistItem(String url, String title, int duration) {
		this.url = url;
		this.title = title;
		this.duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(url);
		dest.writeString(title);
		// Fields are written in the order url, title, duration, and the Parcel constructor must
		// read them back in that same order.
		dest.writeInt(duration);

	}

	public PlaylistItem(Parcel in) {

		url = in.readString();
		title = in.readString();
		duration = in.readInt();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PlaylistItem createFromParcel(Parcel in) {
			return new PlaylistItem(in);
		}

		public PlaylistItem[] newArray(int size) {
			return new PlaylistItem[size];
		}
	};

}
