/*
 * Holds one immutable track description and lets it travel inside intents as a Parcelable.
 * AudioScreen hands an AudioItem to SoundboardService through an extra. writeToParcel and CREATOR
 * must agree on the order of the five strings.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The path is its entry of the playlist's files, the url where it is
 * played from.
 */
public final class AudioItem implements Parcelable
{
	public final String title;
	public final String description;
	public final String path;
	public final String url;
	public final String type;

	public AudioItem(String title, String description, String path, String url, String type)
	{
		this.title = title;
		this.description = description;
		this.path = path;
		this.url = url;
		this.type = type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the constructor's parameter order used by CREATOR.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(path);
		dest.writeString(url);
		dest.writeString(type);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so each readString fills the parameter in
			// the position it was written from.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
