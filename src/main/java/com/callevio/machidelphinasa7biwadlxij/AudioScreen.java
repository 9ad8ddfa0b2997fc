/*
 * Base activity that lists a playlist and plays or inspects its tracks. Subclasses supply the
 * playlist manager service, the in-memory current playlist and the callbacks. On create it either
 * shows the playlist already held or asks the manager to LOAD it. If that fails, it creates a
 * playlist and asks the manager to EXPAND the resource arrays and save them. A long press reads
 * tags on a background thread and hands the result back through runOnUiThread to the subclass
 * callbacks. Those callbacks use dropInfoDialog, endInfoRequest and infoText to swap dialog 3 for
 * dialog 2.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen that lists the tracks of its playlist manager's current playlist. It loads the app's
 * playlist file, or expands and saves the app's playlist when there is none; a tap plays a track
 * through SoundboardService, a long press shows its track info (dialog 3 while it is read, then
 * dialog 2).
 */
abstract class AudioScreen extends AppCompatActivity
{
	static final String PLAYLIST_FILE = "playlist.json";
	/**
	 * Common prefix for every extra sent to the playlist manager.
	 */
	private static final String EXTRA = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.";
	private static final int MENU_PREFERENCES = 1;

	// the text of the track info dialog, and the item whose info is being read
	String infoText;
	/**
	 * Must be set before dialog 3 is created, because onCreateDialog reads its title.
	 */
	AudioItem pendingInfoItem;

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> adapter;

	/**
	 * PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED both just
	 * refresh the list from the current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
			{
				// The new playlist is named after the app and stored before the EXPAND request is
				// started.
				setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
				startService(managerIntent("EXPAND")
						.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			}
			else
			{
				showTracks();
			}
		}
	};

	abstract Class<?> getPlaylistManager();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract AudioSource.AudioSourceListener newPlayListener(AudioItem item);

	abstract TrackInfoListener newTrackInfoListener(AudioItem item);

	abstract Runnable newNoTrackInfo(AudioItem item);

	abstract Runnable newTrackInfoFailed();

	// the manager's actions and broadcasts are named after this screen
	private String managerName(String kind, String what)
	{
		// For Audio198049 with kind "action" and what "LOAD", this builds
		// "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.action.LOAD". Each
		// subclass therefore has its own action and broadcast names.
		return "com.callevio.machidelphinasa7biwadlxij." + getClass().getSimpleName() + ".PlaylistManager." + kind + "." + what;
	}

	private Intent managerIntent(String action)
	{
		// The intent is explicit, targeting the subclass's manager class, and always names
		// PLAYLIST_FILE.
		return new Intent(managerName("action", action), null, this, getPlaylistManager())
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes tracks, which showTracks fills in step with the adapter.
				AudioItem item = tracks.get(position);
				new AudioSource(AudioScreen.this).load(item, newPlayListener(item));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning true consumes the long press.
				readTrackInfo(tracks.get(position));
				return true;
			}
		});
		setContentView(list);

		IntentFilter filter = new IntentFilter(managerName("broadcast", "PLAYLIST_LOADED"));
		filter.addAction(managerName("broadcast", "PLAYLIST_NOT_LOADED"));
		filter.addAction(managerName("broadcast", "PLAYLIST_EXPANDED"));
		// Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists that category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistReceiver, filter);
		// A playlist already in memory is shown at once, with no trip to the manager.
		if (getCurrentPlaylist() != null)
			showTracks();
		else
			startService(managerIntent("LOAD"));
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, so the receiver is removed before the activity
		// goes away.
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void showTracks()
	{
		Playlist playlist = getCurrentPlaylist();
		// Both lists are cleared together so that positions in the list view keep mapping to the
		// same AudioItem.
		tracks.clear();
		adapter.clear();
		if (playlist != null)
		{
			for (AudioItem item : playlist.tracks)
			{
				tracks.add(item);
				adapter.add(item.title);
			}
		}
	}

	// reads the item's tags off the UI thread, then hands them on on the UI thread
	private void readTrackInfo(final AudioItem item)
	{
		pendingInfoItem = item;
		// Shows the progress dialog immediately. The background thread later makes a subclass
		// callback remove it.
		showDialog(3);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null or empty url skips tag reading and takes the no-info path.
				if (item.url == null || item.url.length() == 0)
				{
					runOnUiThread(newNoTrackInfo(item));
					return;
				}
				try
				{
					// TrackDetails.read runs off the UI thread. Its result, which may be null,
					// goes back to the UI thread for the listener.
					final TrackDetails details = TrackDetails.read(item.url);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							newTrackInfoListener(item).onTrackInfo(details);
						}
					});
				}
				catch (IOException | RuntimeException e)
				{
					// A failed read only closes dialog 3 and shows a toast. It does not clear
					// pendingInfoItem.
					runOnUiThread(newTrackInfoFailed());
				}
			}
		}).start();
	}

	// the non-empty fields, one a line
	static String lines(String... fields)
	{
		// Null and empty fields are skipped. For example, ("A", null, "", "B") gives "A\nB".
		StringBuilder text = new StringBuilder();
		for (String field : fields)
		{
			if (field != null && field.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(field);
		}
		return text.toString();
	}

	// drops the old info dialog, so that dialog 2 is built anew from the new fields
	void dropInfoDialog()
	{
		// Managed dialogs are cached by id. Removing dialog 2 makes the next showDialog(2) call
		// onCreateDialog again with the current infoText.
		removeDialog(2);
	}

	// ends the pending info request
	void endInfoRequest()
	{
		pendingInfoItem = null;
	}

	// plays the loaded track through SoundboardService
	void streamAudio(AudioItem item, LoadedTrack track)
	{
		// Sends the item and the loaded track's location to SoundboardService with the PLAY
		// action.
		startService(new Intent("com.callevio.machidelphinasa7biwadlxij.soundboard.action.PLAY", null, this, SoundboardService.class)
				.putExtra(AudioService.EXTRA_CURRENT_ITEM, item)
				.putExtra(AudioService.EXTRA_LOCATION, track.location));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			// Dereferences pendingInfoItem, so dialog 3 may only be shown while a request is
			// pending.
			progress.setMessage(getString(R.string.reading_track_info, pendingInfoItem.title));
			return progress;
		}
		if (id == 2)
		{
			return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
		}
		// Any id other than 2 or 3 goes to the default handling.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_PREFERENCES)
		{
			// The preferences screen is opened from the Runnable handed to
			// InterstitialHelper.show, not directly.
			new InterstitialHelper().show(this, new Runnable()
			{
				@Override
				public void run()
				{
					startActivity(new Intent(AudioScreen.this, PodcastPreferences.class));
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
