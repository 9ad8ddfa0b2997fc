/*
 * Runs as a background IntentService that loads, expands and saves one playlist, driven by the
 * ACTION_* intents and reporting each outcome as a BROADCAST_* intent. onHandleIntent handles one
 * intent at a time on the worker thread. LOAD goes through loadPlaylist; EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata; SAVE and
 * save-after-expand go through savePlaylist. The loaded or expanded playlist sits in a static
 * field shared across the process, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
 * Every status change is written to shared preferences, and cancellation arrives on the main
 * thread through onStartCommand, reaching the worker via volatile fields.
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

public class Audio198049_PlaylistManager extends IntentService {

	/**
	 * The loader of the current load or save, replaced on each one; onDestroy and onStartCommand
	 * set its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The expander of the current EXPAND, kept so a cancel from the main thread can reach it while
	 * expand() runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so this instance reports any later LOAD or
	 * EXPAND as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio198049_PlaylistManager() {
		super("Audio198049_PlaylistManager");
	}
	
	public static final String ACTION_LOAD = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.callevio.machidelphinasa7biwadlxij.Audio198049.PlaylistManager";	
	
	public static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS_KEY = "STATUS";

	public static final String PLAYLIST_MANAGER_EXTRA_KEY_PREFIX = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra";
	
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".STATUS";	
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_KEY_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * Process-wide playlist set after a successful LOAD or EXPAND and read by EXPAND and SAVE; it
	 * is not volatile and has no lock.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio198049_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Gets the status of the playlist manager.  The status is kept in shared preferences, regardless of whether the manager is running at the time.  
	 * 
	 * @param contextWrapper - The context. 
	 * @return The playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		// A missing key yields UNKNOWN; a stored string that is not an enum name makes valueOf
		// throw IllegalArgumentException.
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PLAYLIST_MANAGER_SHARED_PREFS_STATUS_KEY)) {
				_status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return _status;
	}
	
	
	/**
	 * Gets whether a playlist is being loaded.
	 * 
	 * @param contextWrapper - The context. 
	 * @return Whether a playlist is being loaded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return ( _status == PlaylistStatus.LOADING ) || ( _status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Gets whether a playlist is being saved.
	 * 
	 * @param contextWrapper - The context. 
	 * @return Whether a playlist is being saved.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);
		return ( _status == PlaylistStatus.SAVING ) || ( _status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Gets whether a playlist is being expanded.
	 * 
	 * @param contextWrapper - The context. 
	 * @return Whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);
		return _status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
	 * cancel seen on open, the status stays at whatever the caller set; a failure gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		
		if ( playlistFile != null ) {
			
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);
				
				// A cancelled open returns null without touching the status, so it stays at what
				// the caller set, such as LOADING.
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					if ( playlistFile.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
                // With the default one day (86,400,000 ms), a file written 25 hours ago has an age
                // of 90,000,000 ms and is STALE, so it is not read. A timestamp in the future
                // gives a negative age and is also STALE, and maxAgeMillis of 0 or less turns the
                // check off.
                long fileAgeMillis = nowMillis - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                	setStatus(PlaylistStatus.STALE);
                	
                } else {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
	}
	

	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if ( playlistFile != null ) {
				
				try {
					playlistFile.write(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
	                Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

	                intent.putExtra(EXTRA_FILENAME, filename);

	                sendBroadcast(intent);

					// Returning here keeps a successful write from reaching the error path below.
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus _status) {
		
		// The field is set first so broadcastError sent right after carries the new status even if
		// no preferences are returned.
		status = _status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS_KEY, _status.name());

				// commit writes synchronously, so getStatus called from another component sees the
				// new status once this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the status field as it is now, so every caller sets the status first and the receiver
	 * learns the cause from EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {

		// While SAVING the loader is left alone, so a write in progress is not marked cancelled;
		// otherwise a loader still loading or saving is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()) ) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// An expander that is pending or running is cancelled; one that has finished is left
		// untouched.
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				}

				else {
					
					Playlist playlist = loadPlaylist( filename, maxAgeMillis);

					// Cancellation is checked three ways: the service flag, the loader's state and
					// the expander's state; any one of them turns the result into
					// CANCELLED_LOADING.
					if ( ! cancelled && ! ( (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
				                Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast, so receivers can
								// read it through getCurrentPlaylist at once.
								setCurrentPlaylist( playlist );
								
				                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				                
				                sendBroadcast(broadcastIntent);
							}
						} else {
			                Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status tells why nothing loaded: STALE, NOT_FOUND or
			                // ERROR_LOADING. It can also still be LOADING after a cancelled open.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(broadcastIntent);
							
						}
					} else {
						// A cancelled load sends an error broadcast rather than NOT_LOADED, even
						// if the file was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so a setCurrentPlaylist call on another thread
				// cannot swap the source in the middle of an expand.
				Playlist $playlist = currentPlaylist;
				
				String playlistId = null;
				
				if ($playlist != null) {
					
					playlistId = $playlist.id;
		
					// A missing extra leaves 0, and getStringArray(0) throws
					// Resources.NotFoundException out of onHandleIntent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean isSaveAfterExpanding = ( ! "".equals(filename) ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist playlist = null;
					
					// A cancel received before this intent came up returns at once with
					// CANCELLED_EXPANDING and builds nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, $playlist.id);
		                return;
					} else if ($playlist != null ) {

						Resources resources = getResources();
						
						if (resources != null) { 

							// The new playlist keeps the source's id, title, description, image
							// URL, author and category; only the tracks come from the resources.
							expander = new Playlist.PlaylistExpander($playlist.id, $playlist.title);
							
							if (expander != null) {
								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = $playlist.description;
								expander.imageUrl = $playlist.imageUrl;
								expander.author = $playlist.author;
								expander.category = $playlist.category;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					
					// A cancel during expand() wins over any result, so even a built playlist is
					// dropped and not stored.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if ( playlist != null ) {
						
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							setCurrentPlaylist(playlist);
							
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                
			                sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if ( isSaveAfterExpanding ) {
							savePlaylist(playlist, filename);
						}
						
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
					}
					
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// The status is set here and again inside savePlaylist; a null current playlist
				// still ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if ( expander != null ) {
					expander.cancel();
				}
				
				// stopSelf asks the service to stop, which leads to onDestroy, where a running
				// loader or expander is cancelled again.
				stopSelf();
				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
