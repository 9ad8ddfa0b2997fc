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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. The
 * status is kept in shared preferences so other components can read it through the static getters.
 * A cancel request is acted on in onStartCommand, on the main thread, before it is queued.
 */
public class Audio198050_PlaylistManager extends IntentService {

	/** Extra name for the name of the playlist to load or save. */
	public static final String FILENAME = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.FILENAME";

	/** Extra name for the resource ID of the string array of file names to
	 *  expand a playlist with. */
	public static final String FILES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.FILES_RES_ID";

	/** Extra name for the resource ID of the string array of titles
	 *  to expand a playlist with. */
	public static final String TITLES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra name for the resource ID of the string array of descriptions
	 *  to expand a playlist with. */
	public static final String DESCRIPTIONS_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra name for the resource ID of the string array of track types
	 *  to expand a playlist with. */
	public static final String TRACK_TYPES_RES_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra name for a flag that indicates whether an expanded playlist
	  * should be saved or not. */
	public static final String SAVE_AFTER_EXPANDING = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra name for the maximum age (in milliseconds) of the playlist being
	  * loaded. */
	public static final String MAX_AGE_MILLISECS = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra name for the ID of a playlist. */
	public static final String PLAYLIST_ID = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra name for the current status. */
	public static final String STATUS = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.STATUS";


	// Internal actions that can be issued to the loader service.
	static final String ACTION_EXPAND = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.action.CANCEL";

	/** The broadcast sent when a playlist has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** The broadcast sent when a playlist has NOT been loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** The broadcast sent when a playlist has been successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** The broadcast sent when a playlist has been successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** The broadcast sent when an error occurred. */
	public static final String BROADCAST_ERROR = "com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager.broadcast.ERROR";


	/**
	 * Static, so the playlist outlives this service instance. It is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request on the main thread and checked by the load and expand handlers on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Status
	 * becomes STALE, NOT_FOUND or ERROR_LOADING, but stays unchanged when the loader is cancelled
	 * without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		// Kept in a field so a cancel or onDestroy on the main thread can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A maxAge of zero or less turns the check off. A timestamp in the future
						// (negative age) counts as stale. Example: maxAge 86,400,000 with a
						// timestamp 25 hours old gives an age of 90,000,000, so the playlist is
						// STALE.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							result = null;
							this.setStatus(PlaylistStatus.STALE);
						} else {
							// Load was successful
							result = loader.read(this);
							this.setStatus(PlaylistStatus.FRESH);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				result = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING. Its error broadcast carries no
	 * FILENAME when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field while saving. onDestroy leaves a loader alone while the status
			// is SAVING, so a write is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					// Send a broadcast to indicate that the playlist has been
					// saved.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Indicate which playlist was saved.
					broadcast.putExtra(FILENAME, fileName);
					this.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fileName, null);
				}
			}
		}
	}

	// Keeps the status in memory and persists it in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the in-memory status, so callers must set the status before broadcasting.
		broadcast.putExtra(STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(FILENAME, fileName);
		}
		if (id != null) {
			broadcast.putExtra(PLAYLIST_ID, id);
		}
		this.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.callevio.machidelphinasa7biwadlxij.Audio198050.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, and also as saving, because an expand may be followed by a
	 * save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	
	public Audio198050_PlaylistManager() {
		super("Audio198050_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels only work still pending or running. A save in progress is not cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		String fileName;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] files, titles, descriptions, trackTypes;
		boolean saveAfterExpanding;
		long maxAge;
		String basePath;
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(FILENAME);
				// The default is 86,400 × 1,000 = 86,400,000 ms, one day. It fits in an int before
				// widening to long.
				maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load, so a cancel that arrives during
					// loading discards the result.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Send a broadcast to indicate that the playlist
							// has been (re)loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Indicate which playlist was loaded.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(FILENAME, fileName);
							this.sendBroadcast(broadcast);
						}
					} else {
						// Load failed, so send a broadcast to indicate that
						// no playlist was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Indicate what the status was and which playlist
						// load failed.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, fileName);
						this.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Audio198050_PlaylistManager.getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					basePath = current.id;
					// A missing extra gives 0. 0 is not a valid resource ID, so getStringArray
					// would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(FILENAME);
					// An empty name turns saving off. A null name with the flag set still reaches
					// savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(fileName)) ? false :
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									current.id, current.title
							);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander activeExpander = expander;
								// Carries the current playlist's metadata over into the expanded
								// playlist.
								activeExpander.creator = current.creator;
								activeExpander.location = current.location;
								activeExpander.annotation = current.annotation;
								activeExpander.info = current.info;
								playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes precedence over any playlist it returned.
					if (expander == null || !expander.isCancelled()) {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePath);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// Send a broadcast to indicate that the
								// playlist has been expanded.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Indicate which playlist was expanded.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(PLAYLIST_ID, playlist.id);
								this.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Save the expanded playlist.
								savePlaylist(playlist, fileName);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePath);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(FILENAME);
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can reach a loader or expander the worker thread is busy
		// with. The intent still goes to super and is queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
