/*
 * Runs an Android service that owns one audio download cache and answers most AudioCache calls by
 * forwarding them to an inner AudioCacheMap, falling back to empty defaults once that map is gone.
 * Downloads, saving and loading are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through intents. Their results come back as broadcasts to three inner
 * receivers registered in onCreate, which update item status and re-announce the outcome under
 * AudioCache broadcast actions. Switching caches is done in order: the current cache is saved
 * first, and the pending load starts only once that save reports back.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

	// dependencies
	private AudioCache cache;
	
	/**
	 * Name of the cache file whose load last completed; while it is empty, switchCache loads
	 * directly instead of saving first, and onDestroy has nothing to save.
	 */
	private String loadedName = "";
	/**
	 * Cache file waiting to be loaded once the save now in progress reports back; it is cleared as
	 * soon as that load is started.
	 */
	private String pendingLoadName = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the save in progress; saveCache drops a second request for the same name, and
	 * the saver receiver ignores any result carrying a different name.
	 */
	private String savingName;
	private boolean saving;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename of the load in progress; the loader receiver acts only on results carrying this
	 * name, so a result for a superseded request is dropped.
	 */
	private String loadingName;
	private boolean loading;
	
	// internal
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	
	
	/**
	 * Creates the map eagerly, so the delegating methods work before onCreate; onCreate replaces
	 * it only if it is null or the shared EMPTY instance.
	 */
	public AudioCacheService() {
		
		super();
		cache = new AudioCacheMap();
	}
	
	
	
	
	// methods
	private AudioCache.StatusListener listener;
	/**
	 * Only stores the outside listener: the inner map's own listener, installed in onCreate and
	 * again after each load, reads this field on every status change, so it may be set before or
	 * after a load.
	 */
	@Override
	public final void setListener (AudioCache.StatusListener listener) {
		
		this.listener = listener;
	}
	/**
	 * Like the other setters below, this does nothing after onDestroy has set the cache to null.
	 */
	@Override
	public final void setProgress (String id, int at) {

		if (cache != null)
			cache.setProgress(id, at);
	}
	@Override
	public final void setStatusAt (String id, int at, CacheItem.Status newStatus) {

		if (cache != null)
			cache.setStatusAt(id, at, newStatus);
	}
	@Override
	public final void setStatus (String id, CacheItem.Status newStatus) {

		if (cache != null)
			cache.setStatus(id, newStatus);
	}
	@Override
	public final void setFilePath (String id, String path) {

		if (cache != null)
			cache.setFilePath(id, path);
	}
	@Override
	public final void setDownloaded (String id, boolean downloaded) {

		if (cache != null)
			cache.setDownloaded(id, downloaded);
	}
	/**
	 * These getters return "", false, CacheItem.empty() or Status.NONE when the cache is null, so
	 * callers never receive null from the service itself.
	 */
	@Override
	public final String getAudioCacheDir() { return cache != null ? cache.getAudioCacheDir() : ""; }
	
	@Override
	public final boolean contains (String id) { return cache != null ? cache.contains(id) : false; }
	@Override
	public final CacheItem getItem (String id) { return cache != null ? cache.getItem(id) : CacheItem.empty(); }
	@Override
	public final boolean isCached (String id) { return cache != null ? cache.isCached(id) : false; }
	@Override
	public final CacheItem.Status getStatus (String id) { return cache != null ? cache.getStatus(id) : CacheItem.Status.NONE; }
	@Override
	public final String getFilePath (String id) { return cache != null ? cache.getFilePath(id) : ""; }
	@Override
	public final String getFileName (String id) { return cache != null ? cache.getFileName(id) : ""; }
	@Override
	public final String generateFilePath (String id) { return cache != null ? cache.generateFilePath(id) : ""; }

	/**
	 * Returns true when the file is already on disk or a download was handed to FileDownloader.
	 * Returns false for a null or empty URI, a null cache, or unavailable storage.
	 */
	public final boolean download (String fromURI, boolean overwrite, boolean autoplay) {

		if (cache == null || fromURI == null || fromURI.length() <= 0)
			return false;
		// Reuse needs overwrite to be false, the entry to be cached and the file to still exist; a
		// cached entry whose file was removed falls through to a fresh download.
		if (!overwrite && cache.isCached(fromURI)) {
			String toPath = cache.getFilePath(fromURI);
			File file = new File(toPath);
			if (file.exists()) {
				// The item is forced to READY and ALREADY_IN_CACHE carries the same extras as a
				// finished download, so listeners can treat both cases the same way, including
				// autoplay.
				cache.setStatus(fromURI, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", fromURI);
				intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH", toPath);
				intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		if (StorageHelper.isStorageAvailable()) {
			// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves the
			// item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
			cache.setStatus(fromURI, CacheItem.Status.QUEUED);
			File dir = new File(cache.getAudioCacheDir());
			// The result of mkdirs is not checked; it is false both on failure and when the
			// directory already exists.
			dir.mkdirs();
			// The generated path is stored on the item first, so the TO_PATH extra below reads
			// back the same path the cache will report later.
			String filePath = cache.generateFilePath(fromURI);
			cache.setFilePath(fromURI, filePath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", fromURI);
			intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH", cache.getFilePath(fromURI));
			intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.OVERWRITE", false);

			ArrayList<String> blacklistedMimeTypes = new ArrayList<String>();
			blacklistedMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.callevio.machidelphinasa7biwadlxij.extra.UNACCEPTABLE_MIME_TYPES", blacklistedMimeTypes);

			startService(intent);
			return true;
		}
		return false;
	}
	/**
	 * Generic error with an empty FILE extra and no message, used when no item-specific detail is
	 * available.
	 */
	final void broadcastError() {
		
		Intent intent = new Intent();
		intent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILE", "");
		sendBroadcast(intent);
	}
	final void broadcastCancelled (String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	/**
	 * The status travels as the enum constant's name, so receivers can rebuild it with
	 * CacheItem.Status.valueOf.
	 */
	final void broadcastStatus (String id, CacheItem.Status newStatus) {
		
		Intent intent = new Intent();
		intent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.STATUS", newStatus.name());
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILE", id);
		sendBroadcast(intent);
	}
	/**
	 * Starts AudioCacheLoader; its result arrives in AudioCacheLoaderReceiver, matched by
	 * loadingName. A request for the name already loading is dropped, while a different name
	 * overwrites loadingName, so a late result for the earlier file is ignored.
	 */
	final void loadCache (String filename) {
		
		if (filename == null || filename.length() <= 0)
			return;
		if (cache == null)
			return;
		if (filename.equals(loadingName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
		loading = true;
		loadingName = filename;
		startService(intent);
		// A direct load of the pending name satisfies the pending request, so it must not run
		// again after a later save.
		if (filename.equals(pendingLoadName))
			pendingLoadName = "";
	}
	/**
	 * Hands the current map to AudioCacheSaver as an extra. The cast requires cache to be an
	 * AudioCacheMap, which holds because the constructor, onCreate and the loader receiver only
	 * ever store AudioCacheMap instances.
	 */
	final void saveCache (String filename) {
		
		if (filename == null || filename.length() <= 0)
			return;
		if (cache == null)
			return;
		if (filename.equals(savingName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
		saving = true;
		savingName = filename;
		startService(intent);
	}

	/**
	 * Example: with loadedName "a.dat", switchCache("b.dat") sets pendingLoadName to "b.dat" and
	 * saves "a.dat"; when the saver reports back, the receiver loads "b.dat". With nothing loaded,
	 * the load starts at once. Asking for the name already loaded only clears the pending name.
	 * pendingName must not be null.
	 */
	public final void switchCache (String pendingName) {
		
		if (pendingName.length() <= 0)
			return;
		if (loadedName == null || loadedName.length() == 0)
			loadCache(pendingName);
		else {
			if (!pendingName.equals(loadedName)) {
				pendingLoadName = pendingName;
				saveCache(loadedName);
			}
			else
				pendingLoadName = "";
		}
	}

	/**
	 * Only an item in DOWNLOADING status sends a CANCEL intent to FileDownloader, keyed by its
	 * URI; the status changes later, when FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String id) {

		if (cache != null && id != null && id.length() > 0) {
			CacheItem.Status status = cache.getStatus(id);
			if (status == CacheItem.Status.QUEUED) {
			}
			else if (status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.callevio.machidelphinasa7biwadlxij.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", id);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns false only when a precondition fails: no cache, empty id, no storage, or an item
	 * that is not cached. Otherwise it returns true before the asynchronous delete has finished,
	 * and the outcome arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String id) {

		if (cache != null && id != null && id.length() > 0 && StorageHelper.isStorageAvailable() && cache.isCached(id)) {
			final String filePath = cache.getFilePath(id);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// The callback captures id and filePath, so the broadcast reports the path
					// that was actually deleted even if the item changes in the meantime.
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback(){
						@Override
						public final void onComplete (boolean result) {

							if (result)
								broadcastDeleted(id, filePath);
							else
								broadcastError(id, getString(R.string.unable_to_delete_file, filePath));
						}
					});
					task.execute(filePath);
				}
				else {
					// The file is already gone, so the entry is only reset to not-downloaded and
					// READY; no DELETED broadcast is sent in this case.
					cache.setDownloaded(id, false);
					cache.setStatus(id, CacheItem.Status.READY);
				}
			}
		}
		else
			return false;
		return true;
	}

	/**
	 * Runs from the delete callback. It resets the entry before broadcasting, so a receiver that
	 * queries the cache sees the item as no longer downloaded.
	 */
	final void broadcastDeleted(String id, String filePath) {

		cache.setDownloaded(id, false);
		cache.setStatus(id, CacheItem.Status.READY);
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory("android.intent.category.DEFAULT");
		deletedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", id);
		deletedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH", filePath);
		sendBroadcast(deletedIntent);
	}

	/**
	 * Error for a specific item, carrying both the message and the item id in the FILE extra.
	 */
	final void broadcastError(String id, String message) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILE", id);
		sendBroadcast(errorIntent);
	}
	
	
	
	
	// inherited methods
	@Override
	public IBinder onBind (Intent intent) {
		
		// Bound clients receive a ServiceBinder that wraps this instance, so they can call the
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		
		// cache may have already been created (we're a singleton service, not an IntentService)
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// The listener lives on the map itself, so every replacement map needs one; each status
		// change becomes a STATUS_CHANGE broadcast and is also passed to the outside listener if
		// one is set.
		cache.setListener(new AudioCache.StatusListener(){
			
				@Override
				public final void onStatusChanged (String id, CacheItem.Status newStatus) {
					
					broadcastStatus(id, newStatus);
					if (listener != null)
						listener.onStatusChanged(id, newStatus);
				}
			});

		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, receiverFilter);
		}
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, receiverFilter);
				// The saving and loading state is reset here because no result can reach an
				// unregistered receiver.
				saving = false;
				savingName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, receiverFilter);
				loading = false;
				loadingName = "";
			}
		}
	}

	/**
	 * From Tiramisu (API 33) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out
	 * of these receivers; older releases use the two-argument call.
	 */
	private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Dispatches on the intent action; the intent must carry an action, because getAction() is
	 * dereferenced without a null check.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startID) {
		
		final String action = intent.getAction();
		// START only brings the service up so that it stays started; there is nothing else to do.
		if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.START")) {
		
		}
		else if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.SAVE_CACHE")) {
						
			String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
			// Saving and loading both fall back to the same default filename, so a plain
			// SAVE_CACHE followed by a plain LOAD_CACHE round-trips.
			if (filename == null || filename.length() == 0)
				filename = "com.callevio.machidelphinasa7biwadlxij_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.LOAD_CACHE")) {
						
			String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.callevio.machidelphinasa7biwadlxij_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.SET_ITEM")) {
		}		
		else if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.DOWNLOAD")) {
						
			String fromURI = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.callevio.machidelphinasa7biwadlxij.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUTOPLAY", false);
			// The boolean result is discarded here; failures surface only as the missing QUEUED
			// status or as later broadcasts.
			download(fromURI, overwrite, autoplay);
		}
		else if (action.equals("com.callevio.machidelphinasa7biwadlxij.AudioCache.action.DELETE")) {
				
			String id = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
			deleteItem(id);
		}
		// With START_NOT_STICKY, a service killed by the system is not recreated until a new start
		// request arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind (Intent intent) {
		
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}
	
	@Override
	public void onDestroy() {
		
		// The receivers are unregistered before the final save, so that save's SAVED or ERROR
		// broadcast is no longer handled here.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingName = "";
		}
		// savingName was cleared just above, so this save is not dropped as a duplicate; it
		// returns at once if nothing was ever loaded.
		saveCache(loadedName);
		if (cache != null) {
			cache.setListener(null);
		}
		// Once this is null, every delegating method falls back to its default value.
		cache = null;
	}
	
	
	
	
	// listeners
	public class FileDownloaderReceiver extends BroadcastReceiver {

	    /**
	     * Every branch ignores broadcasts without a URI or for a URI the current map does not
	     * hold, for example one belonging to a cache that has since been replaced by a load.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				String fromURI = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;
				if (!cache.contains(fromURI))
					return;
				
				String toPath = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH");
				// Moving the item to DOWNLOADING fires a STATUS_CHANGE through the map listener;
				// the DOWNLOADING broadcast below adds the target path.
				cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory("android.intent.category.DEFAULT");
				downloadingIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", fromURI);
				downloadingIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH", toPath);
				sendBroadcast(downloadingIntent);
			}

			// announce that a new audio file has been downloaded
			if ("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.DOWNLOADED".equals(action)) { 
				
				String fromURI = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;
				if (!cache.contains(fromURI))
					return;

				String toPath = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH");
				// The downloaded flag is set before the status, so a listener reacting to
				// DOWNLOADED already finds the item marked as downloaded.
				cache.setDownloaded(fromURI, true);
				cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
				// The autoplay flag returns unchanged from the original download request, passed
				// through the downloader's extras.
				boolean autoplay = intent.getBooleanExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUTOPLAY", false);

				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.DOWNLOADED");
				downloadedIntent.addCategory("android.intent.category.DEFAULT");
				downloadedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI", fromURI);
				downloadedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.TO_PATH", toPath);
				downloadedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloadedIntent);
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromURI = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;
				if (!cache.contains(fromURI))
					return;
					
				// Only the status changes here; any partially written file at the item's path is
				// left to the downloader.
				cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String fromURI = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;
				if (!cache.contains(fromURI))
					return;

				cache.setStatus(fromURI, CacheItem.Status.ERROR);
				String msg = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.ERROR_MESSAGE");
				// A message from the downloader is forwarded together with the item id; without
				// one, only the generic error with an empty FILE is sent.
				if (msg != null && msg.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.ERROR");
					errorIntent.addCategory("android.intent.category.DEFAULT");
					errorIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.ERROR_MESSAGE", msg);
					errorIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILE", fromURI);
					sendBroadcast(errorIntent);
				}
				else
					broadcastError();
			}
		}
	}
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		/**
		 * Results are accepted only when their filename matches loadingName; on a mismatch the
		 * state is left untouched.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.LOADED".equals(action)) { 
				
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(loadingName))
					return;
				loadedName = filename;
				// The loaded map replaces the live cache entirely, so any item state held only in
				// memory and not saved is lost at this point.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUDIO_CACHE");
				if (filename.equals(pendingLoadName))
					pendingLoadName = "";

				// The new map has no listener, so it is installed again here; otherwise status
				// changes would stop producing broadcasts and callbacks.
				cache.setListener(new AudioCache.StatusListener(){
					
						@Override
						public final void onStatusChanged (String id, CacheItem.Status newStatus) {
							
							broadcastStatus(id, newStatus);
							if (listener != null)
								listener.onStatusChanged(id, newStatus);
						}
					});
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.LOADED");
				finishedIntent.addCategory("android.intent.category.DEFAULT");
				finishedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
				sendBroadcast(finishedIntent);
				// The loading state is cleared after the LOADED broadcast, so a receiver that
				// calls back into the service during that broadcast still sees the load as
				// running.
				loading = false;
				loadingName = "";
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(loadingName))
					return;
					
				// On cancel or error, loadedName and the current cache stay as they were.
				broadcastCancelled(filename);
				loading = false;
				loadingName = "";
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(loadingName))
					return;

				broadcastError();
				loading = false;
				loadingName = "";
			}
		}
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		/**
		 * Whether the save succeeds, is cancelled or fails, any pending load is started
		 * afterwards, so a failed save never blocks a cache switch.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(savingName))
					return;
					
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCache.broadcast.SAVED");
				finishedIntent.addCategory("android.intent.category.DEFAULT");
				finishedIntent.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
				sendBroadcast(finishedIntent);
				
				saving = false;
				savingName = "";
			
				// savingName was cleared just before, so a later save of the same name is not
				// mistaken for this one.
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(savingName))
					return;

				broadcastCancelled(filename);

				saving = false;
				savingName = "";
			
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
				if (filename == null || !filename.equals(savingName))
					return;

				// Only the generic error is sent, so listeners cannot tell which save failed from
				// this broadcast.
				broadcastError();

				saving = false;
				savingName = "";
			
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
		}
	}
}
