/*
 * Holds a playlist's metadata and its ordered AudioItem tracks, and round-trips them through JSON.
 * PlaylistLoader writes that JSON plus a timestamp to a private app file and reads it back,
 * stepping through LoadState as it goes. open stops reading when its public volatile state becomes
 * CANCELLED. PlaylistExpander builds tracks from parallel arrays, resolving each file against
 * individualFilesBaseUrl, and build hands out the playlist only after expansion reached DONE.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks.
 */
public class Playlist
{
	public final String id;
	public final String title;

	public String description;
	public String label;
	public String allFilesBaseUrl;
	public String individualFilesBaseUrl;
	public String imageUrl;
	public String author;
	public String category;
	public String creator;
	public String location;
	public String annotation;
	public String info;
	public String created;
	public String modified;
	public String artwork;

	/**
	 * Order is kept through toJson and fromJson.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks)
		{
			// JSONObject.put drops a key whose value is null, so unset fields are absent from the
			// file and optString reads them back as null.
			items.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("path", item.path).put("url", item.url).put("type", item.type));
		}
		return new JSONObject().put("id", id).put("title", title).put("description", description)
				.put("label", label).put("allFilesBaseUrl", allFilesBaseUrl)
				.put("individualFilesBaseUrl", individualFilesBaseUrl).put("imageUrl", imageUrl)
				.put("author", author).put("category", category).put("creator", creator)
				.put("location", location).put("annotation", annotation).put("info", info)
				.put("created", created).put("modified", modified).put("artwork", artwork)
				.put("tracks", items);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		// getString makes id mandatory, and a missing id throws JSONException, which open turns
		// into FAILED; title may be absent and becomes null.
		Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
		playlist.description = json.optString("description", null);
		playlist.label = json.optString("label", null);
		playlist.allFilesBaseUrl = json.optString("allFilesBaseUrl", null);
		playlist.individualFilesBaseUrl = json.optString("individualFilesBaseUrl", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.author = json.optString("author", null);
		playlist.category = json.optString("category", null);
		playlist.creator = json.optString("creator", null);
		playlist.location = json.optString("location", null);
		playlist.annotation = json.optString("annotation", null);
		playlist.info = json.optString("info", null);
		playlist.created = json.optString("created", null);
		playlist.modified = json.optString("modified", null);
		playlist.artwork = json.optString("artwork", null);
		// tracks is required too; an empty array gives a playlist with no tracks.
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			playlist.tracks.add(new AudioItem(item.optString("title", null), item.optString("description", null),
					item.optString("path", null), item.optString("url", null), item.optString("type", null)));
		}
		return playlist;
	}

	/**
	 * Reads and writes a playlist file in the app's private files, together with the time it was
	 * written.
	 */
	public static final class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so that a state set from another thread, such as CANCELLED, is seen by the read
		 * loop in open.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// when the file was written, in milliseconds since the epoch
		public long timestamp;
		/**
		 * Null after the no-argument constructor until open succeeds; write serializes whatever is
		 * held here.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that is no playlist
		 * leaves the loader failed; a cancelled loader reads nothing.
		 */
		public void open(Context context, String filename) throws IOException
		{
			// A cancelled loader stays cancelled: open neither reads nor changes its state.
			if (state == LoadState.CANCELLED)
				return;
			state = LoadState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try
			{
				byte[] buffer = new byte[8192];
				// Reading stops early once state becomes CANCELLED, and the partial bytes are then
				// discarded.
				for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; )
					bytes.write(buffer, 0, n);
			}
			finally
			{
				in.close();
			}
			if (state == LoadState.CANCELLED)
				return;
			try
			{
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp is required, so a file without it fails even when the playlist part is
				// complete.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				// Only malformed or incomplete JSON lands here; read errors reach the caller as
				// IOException.
				state = LoadState.FAILED;
			}
		}

		public Playlist read(Context context)
		{
			return playlist;
		}

		public void write(Context context, String filename) throws IOException
		{
			state = LoadState.SAVING;
			// The same timestamp is stored both in the file and in this loader.
			timestamp = System.currentTimeMillis();
			byte[] bytes;
			try
			{
				bytes = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(bytes);
			}
			finally
			{
				out.close();
			}
			state = LoadState.DONE;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			// Running covers LOADING and SAVING; DONE, FAILED and CANCELLED all count as ended.
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
	}

	/**
	 * Builds the expanded playlist from four parallel string arrays, one AudioItem per file.
	 */
	public static final class PlaylistExpander extends Playlist
	{
		/**
		 * Uses the loader's enum; volatile so a cancel from another thread is seen by the expand
		 * loop.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(String id, String title)
		{
			super(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancelled expander stays cancelled and comes back unchanged.
			if (state == PlaylistLoader.LoadState.CANCELLED)
				return this;
			state = PlaylistLoader.LoadState.LOADING;
			// The arrays must line up: three files with two titles fail before any track is added.
			if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length)
			{
				state = PlaylistLoader.LoadState.FAILED;
				return this;
			}
			// A cancel during the loop keeps the tracks added so far, but build then returns null.
			for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++)
			{
				String url = files[i];
				if (individualFilesBaseUrl != null && individualFilesBaseUrl.length() > 0)
				{
					try
					{
						// Resolved by java.net.URL rules: a base ending in "dir/" with file
						// "b.mp3" gives "dir/b.mp3"; without the trailing slash the base's last
						// segment is replaced.
						url = new URL(new URL(individualFilesBaseUrl), files[i]).toString();
					}
					catch (MalformedURLException e)
					{
						// A malformed base or file falls back to the raw file name as the url.
						url = files[i];
					}
				}
				// path keeps the raw file name, while url holds the resolved one.
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], url, trackTypes[i]));
			}
			if (state != PlaylistLoader.LoadState.CANCELLED)
				state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		/**
		 * The expanded playlist, or null when the arrays did not line up or expanding was
		 * cancelled.
		 */
		public Playlist build()
		{
			// PENDING and LOADING also give null, so build is meant to be called after expand.
			return state == PlaylistLoader.LoadState.DONE ? this : null;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.LOADING;
		}
	}
}
