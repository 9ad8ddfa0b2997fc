/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a file through Playlist.PlaylistLoader and checks its age. An expand intent builds a new
 * Playlist from the current one plus string-array resources through Playlist.PlaylistExpander, and
 * a save intent writes the current Playlist. Each step records its PlaylistStatus both in a field
 * and in SharedPreferences, so the static query methods can report progress to other components.
 * Results reach callers as broadcasts, while the shared Playlist lives in a static field; cancel
 * intents are acted on in onStartCommand instead of waiting in the queue.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a local service for loading, expanding and saving Playlists
 * 
 * @see IntentService
 * 
 */
public class Audio198048_PlaylistManager extends IntentService
{

	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread; volatile
	 * makes those writes visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so after a save it refers to the writing loader;
	 * onDestroy and onStartCommand cancel through whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance and is shared within the package; load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * get the loaded or expanded Playlist
	 * 
	 * @see Playlist
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the current Playlist
	 * 
	 * @param playlist the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * returns the status last stored in the SharedPreferences, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		
		// With no prefs or no stored key the result stays UNKNOWN; setStatus only ever stores
		// name() values, which valueOf maps back to constants.
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from another
	 * component or after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a new PlaylistManager
	 * 
	 * @see android.app.IntentService
	 */
	public Audio198048_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Audio198048_PlaylistManager");

	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, when the loader field holds the writer;
		// an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();

	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load flow: status goes to LOADING, loadPlaylist then sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING, or leaves LOADING when the loader was cancelled, and one broadcast
			// reports the outcome.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra(
						PM_EXTRA_MAX_AGE_MILLISECONDS, MAX_AGE_MILLISECONDS);
				if (filename != null && !EMPTY_STRING.equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading, so a cancel that arrived during the read turns any
					// result, even a loaded Playlist, into a CANCELLED_LOADING error broadcast.
					boolean finished = cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());
					if (!finished)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent response = new Intent();
								response.setAction(ACTION_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so receivers can fetch
								// the Playlist with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								response.putExtra(PM_EXTRA_FILENAME, filename);
								sendBroadcast(response);
							}
						} else
						{
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
							response.putExtra(PM_EXTRA_STATUS, status.name());
							response.putExtra(PM_EXTRA_FILENAME, filename);
							sendBroadcast(response);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				
				// Read once into a local, so the rest of this branch works on one Playlist even if
				// the static field changes.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					final int filesResourceId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
					// Needs the flag and a non-empty filename; a null filename passes this test
					// and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !EMPTY_STRING.equals(filename) && intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null)
					{
						final Resources res = getResources();

						if (res != null)
						{
							// The expander is seeded with the current Playlist's id, title, base
							// URLs, label and description before expand receives the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResourceId); 
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);
								
								expander.allFilesBaseUrl = playlist.allFilesBaseUrl;
								expander.individualFilesBaseUrl = playlist.individualFilesBaseUrl;
								expander.label = playlist.label;
								expander.description = playlist.description;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expander cancellation is checked first, so a cancel overrides any built
					// result; only after that does a non-null result count as EXPANDED.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the unexpanded Playlist, so a later ACTION_SAVE writes the
							// expanded one.
							setCurrentPlaylist(expandedPlaylist);
							response.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(response);
						}
						
						if (saveAfterExpanding)
						{
							// Runs on the same worker thread after the expanded broadcast and
							// moves status to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current Playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current Playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PM_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand

			}

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent arrives, so a cancel takes effect while earlier
		// work is still busy on the worker thread; the intent is still queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf() without an id does not wait for queued intents; onDestroy then cancels
			// any loader or expander still active.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        
		if (loader != null)
		{
			try
			{
				// Taken before open, so time spent opening is not counted in the age.
				final long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageInMilliseconds = now - loader.timestamp;
					
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is STALE and never read; a negative age, from a timestamp
					// in the future, is stale too.
					if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds))
					{
						//Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !EMPTY_STRING.equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try {
					loader.write(this, filename);
	
					// SAVED and the broadcast follow only a write that threw no IOException.
					setStatus(PlaylistStatus.SAVED);
					
					saved = true;
					
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PM_EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e)
				{
					e.printStackTrace();
				}

			}		
		}
		
		// Bad arguments and IOException both end here, with one ERROR_SAVING error broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// Updates the field first, then persists synchronously with commit, so a status query made
		// right after sees the new value.
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status already set, so callers set the failure status first; filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(PM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static final String EMPTY_STRING = "";
	
	static final String SHARED_PREFS_NAME = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
	private static final long MAX_AGE_MILLISECONDS = ONE_DAY_IN_MILLISECONDS;

	
	static final String PM_EXTRA_FILENAME = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.FILENAME";
	static final String PM_EXTRA_PLAYLIST_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.PLAYLIST_ID";
	static final String PM_EXTRA_MAX_AGE_MILLISECONDS = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.MAX_AGE_MILLISECONDS";
	static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PM_EXTRA_FILES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.FILES_RES_ID";
	static final String PM_EXTRA_TITLES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.TITLES_RES_ID";
	static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PM_EXTRA_STATUS = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.STATUS";

	
	/**
	 * <code>ACTION_LOAD</code> allows the caller to load a Playlist from a file;
	 * the filename is given in the extra <code>PM_EXTRA_FILENAME</code> and an optional
	 * maximum age in <code>PM_EXTRA_MAX_AGE_MILLISECONDS</code> (default one day)
	 * 
	 * @see PlaylistStatus for further details regarding
	 * the <code>PlaylistStatus</code>
	 */
	static final String ACTION_LOAD = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.action.LOAD";
	/**
	 * <code>ACTION_EXPAND</code> expands the current Playlist with the tracks described
	 * by the string-array resources given in the *_RES_ID extras; the expanded Playlist
	 * becomes the current Playlist and is saved afterwards if
	 * <code>PM_EXTRA_SAVE_AFTER_EXPANDING</code> is set and a filename is given
	 * 		
	 * @see PlaylistStatus for further details regarding
	 * the <code>PlaylistStatus</code>
	 */
	static final String ACTION_EXPAND = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.action.EXPAND";
	/**
	 * Writes the current Playlist to the file named in PM_EXTRA_FILENAME and answers with
	 * ACTION_PLAYLIST_SAVED or ACTION_ERROR.
	 */
	static final String ACTION_SAVE = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.action.SAVE";
			

	/**
	 * Error broadcasts carry PM_EXTRA_STATUS with the PlaylistStatus name that explains the
	 * failure, such as CANCELLED_LOADING or ERROR_SAVING.
	 */
	static final String ACTION_ERROR = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Handled in onStartCommand; it sets a cancel flag that stays set for the life of this service
	 * instance.
	 */
	static final String ACTION_CANCEL = "com.callevio.machidelphinasa7biwadlxij.Audio198048.PlaylistManager.action.CANCEL";
}
