/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService. It keeps the latest playlist in a static field and writes a status name to shared
 * preferences, so other components can query progress through the static methods without binding.
 * Each step writes its status before it broadcasts, so error and not-loaded broadcasts carry the
 * status of the step that ended. Cancel requests are caught in onStartCommand on the main thread,
 * which sets the volatile flags that the worker reads after a load or expand step.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Interface to access playlist-related services.
 * <p>
 * {@link Audio198052_PlaylistManager}'s getters returns the cached value of a {@link Playlist}, and the setter of a {@link Playlist} caches its 
 * value. Specific actions relating to a {@link Playlist} can be initiated through the {@link android.content.Context#startService(Intent)} call.
 * Asynchronous long-lived operations such as loading and expanding are performed via sending broadcasts. Some lightweight operations use regular 
 * blocking methods such as {@link #isLoading(ContextWrapper)}.
 * </p>
 */
public class Audio198052_PlaylistManager extends IntentService
{		
	/**
	 * A statically-cached version of the current playlist available to the calling code.
	 * May be <b><code>null</code></b> under certain circumstances.
	 */
	private static Playlist  currentPlaylist;
	
	/**
	 * Prefix for the action names, the log tag and the preferences file; extra keys use their own
	 * prefix below.
	 */
	private static final String  PKG = 
		"com.callevio.machidelphinasa7biwadlxij.Audio198052";
	private static final String  TAG = 
		PKG + ".PlaylistManager";
	
	public static final String  ACTION_CANCEL =
		PKG + ".PlaylistManager.action.CANCEL";
	public static final String  ACTION_EXPAND =
		PKG + ".PlaylistManager.action.EXPAND";
	public static final String  ACTION_LOAD =
		PKG + ".PlaylistManager.action.LOAD";
	public static final String  ACTION_SAVE =
		PKG + ".PlaylistManager.action.SAVE";
	
	/**
	 * Every broadcast sent here adds Intent.CATEGORY_DEFAULT, so receivers must match both the
	 * action string and that category.
	 */
	public static final String  BROADCAST_ERROR =
		TAG + ".broadcast.ERROR";
	public static final String  BROADCAST_PLAYLIST_EXPANDED =
		TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_PLAYLIST_LOADED =
		TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED =
		TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_PLAYLIST_SAVED =
		TAG + ".broadcast.PLAYLIST_SAVED";
	
	private static final String  EXTRA_PREFIX =
		"com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.";
	
	public static final String  EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String  EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String  EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String  EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String  EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String  EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String  EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistExpander  expander;
	private volatile boolean  cancelled;
	
	private static final String  SHARED_PREFS_NAME = 
		PKG + ".PlaylistManager";
	private static final String  SHARED_PREFS_STATUS = 
		"STATUS";

	/**
	 * In-memory copy of the last status passed to setStatus; error broadcasts and onDestroy read
	 * this field rather than preferences.
	 */
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
	
	public Audio198052_PlaylistManager() {
		super("Audio198052_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the read playlist only when the file opens, is not cancelled or failed, and is fresh
	 * enough; otherwise it returns null with the status set. With maxAgeMilliSecs of 86400000 and
	 * a file timestamp two days old, age is 172800000, which exceeds the limit, so the status is
	 * STALE. A limit of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist  playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the request started.
				long  now = System.currentTimeMillis();
				loader.open(this, filename);
				
				// On cancel or failure null is returned. A cancel leaves the status as set before
				// loading (LOADING); a failure gives ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long  age = now - loader.timestamp;
					
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if ((maxAgeMilliSecs > 0)
						&& ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist= loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return  playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		SharedPreferences  prefs = 
			context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS))
				status = PlaylistStatus.valueOf
					(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return  status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success the status moves from SAVING to SAVED and the filename goes out with
	 * the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel or onDestroy during the write acts on this
			// writer.
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent  savedBcast = new Intent();
					if (savedBcast != null) {
						savedBcast.setAction(BROADCAST_PLAYLIST_SAVED);
						savedBcast.addCategory(Intent.CATEGORY_DEFAULT);
						savedBcast.putExtra
							(com.callevio.machidelphinasa7biwadlxij.Audio198052_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(savedBcast);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences  prefs;
		
		this.status = status;
		prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor  editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first; a null filename or id is
	 * left out of the extras.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent  errBcastIntent = new Intent();
		if (errBcastIntent != null) {
			errBcastIntent.setAction(BROADCAST_ERROR);
			errBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errBcastIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				errBcastIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null)
				errBcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			sendBroadcast(errBcastIntent);
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	/**
	 * EXPANDING also counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus  status = getStatus(context);
		return 
			   (PlaylistStatus.LOADING == status)
			|| (PlaylistStatus.EXPANDING == status)
		;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus  status = getStatus(context);
		return 
			   (PlaylistStatus.SAVING == status)
			|| (PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * While SAVING, the loader is left alone so the write can finish; in any other state a loader
	 * that is still loading or saving is marked CANCELLED. A running or pending expander is
	 * cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING == status) {
			/* Skip the loading/playlist-stopping. */;
		} else {
			if (loader != null)
				if ((loader.isLoading()) || (loader.isSaving())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
		}
		
		if (expander != null)
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String  action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoading reports true during the read; a cancelled read leaves
				// LOADING in place until CANCELLED_LOADING is set below.
				setStatus(PlaylistStatus.LOADING);
				
				final String  filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long  upToDateCriteria = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS
					)
				;
				Playlist  playlist = null;
				
				if ((filename!= null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, upToDateCriteria);
					// The expander checked here may be left from an earlier expand request, since
					// the field persists between intents.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						Intent  bcastIntent = new Intent();
						if (bcastIntent != null) {
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					} else {
						Intent  bcastIntent = new Intent();
						if (bcastIntent != null) {
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why no playlist came back.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist  playlist;
				
				// Expansion starts from the cached playlist and takes its id, title and metadata;
				// with no cached playlist it ends at ERROR_EXPANDING with no id.
				playlist= currentPlaylist;
				if (playlist != null) {
					String  playlistId= playlist.id;
					Playlist  expanded = null;
					
					// Each resource id defaults to 0 when the extra is missing, and
					// Resources.getStringArray throws NotFoundException for an id it cannot
					// resolve.
					final int  filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int  titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int  descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int  trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String  expandedPlaylistFilename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean  saveExpandedPlaylist = 
						(   (!"".equals(expandedPlaylistFilename))
						 && (intent.getBooleanExtra
						 		(EXTRA_SAVE_AFTER_EXPANDING, false)))
					;
					
					// A cancel that arrived before expansion returns early, so no expander is
					// created and nothing is broadcast beyond the error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources  resources = getResources();
						
						if (resources != null) {
							expander= new Playlist.PlaylistExpander
								(
									playlist.id,
									playlist.title
								)
							;
							
							if (expander != null) {
								String[]  files, titles, descriptions, trackTypes;
								
								files= resources.getStringArray(filesResId);
								titles= resources.getStringArray(titlesResId);
								descriptions=
									resources.getStringArray(descriptionsResId)
								;
								trackTypes= 
									resources.getStringArray(trackTypesResId)
								;
								
								// Copied onto the expander before expand so that the built
								// playlist keeps the source's metadata.
								expander.description = playlist.description;
								expander.creator = playlist.creator;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expanded= 
									expander.expand
										(files, titles, descriptions, trackTypes)
									.build()
								;
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expanded != null) {
						// On success the cached playlist is replaced before the broadcast, and an
						// optional save then moves the status on from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						Intent  expandedBcastIntent = new Intent();
						if (expandedBcastIntent != null) {
							expandedBcastIntent.setAction
								(BROADCAST_PLAYLIST_EXPANDED);
							expandedBcastIntent.addCategory
								(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedBcastIntent.putExtra
								(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(expandedBcastIntent);
						}
						if (saveExpandedPlaylist)
							savePlaylist(expanded, expandedPlaylistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is cached; a null cache or a null or empty filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String  filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand.  Do nothing here. */;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier request. The cancel intent is still handed to super, so it
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) 
				&& (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (loader != null) {
				loader.state =
					Playlist.PlaylistLoader.LoadState.CANCELLED
				;
			}
			
			if (expander != null) expander.cancel();

			// Asks the service to stop; onDestroy then cancels any loader or expander still
			// running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
