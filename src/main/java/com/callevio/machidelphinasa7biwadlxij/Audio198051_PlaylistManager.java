/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports progress two ways: through a status name kept in private SharedPreferences and through
 * broadcasts. onHandleIntent dispatches by action. LOAD reads a file through a PlaylistLoader,
 * applies a maximum-age check and stores the result as the static current playlist. EXPAND
 * rebuilds the current playlist from four string-array resources through a PlaylistExpander and
 * can then save it. SAVE writes the current playlist to a file. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a volatile flag and marks the active loader or
 * expander cancelled; the worker checks these flags after each long step.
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

public class Audio198051_PlaylistManager
    extends
        IntentService
{
    public static final String TAG = "PlaylistManager";
    /**
     * Private preferences file that holds only the status name under STATUS_KEY. updateStatus and
     * readStatus share it, so other components can read the status without binding to this
     * service.
     */
    private static final String PREFS_NAME =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG;
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Actions this service accepts. Every broadcast it sends adds CATEGORY_DEFAULT, so receivers'
     * filters must include that category.
     */
    public static final String ACTION_LOAD =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".action.LOAD";
    
    public static final String ACTION_SAVE =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".action.SAVE";
    
    public static final String ACTION_EXPAND =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".action.EXPAND";
    
    public static final String ACTION_CANCEL =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".action.CANCEL";
    
    public static final String BROADCAST_LOADED =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_EXPANDED =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_SAVED =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_NOT_LOADED =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_ERROR =
        "com.callevio.machidelphinasa7biwadlxij.Audio198051."+TAG+".broadcast.ERROR";
    
    /**
     * Extra keys leave out the Audio198051 segment that the action names carry, so senders and
     * receivers must use these constants rather than rebuild the strings.
     */
    static final String EXTRA_FILENAME =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.FILENAME";
    static final String EXTRA_STATUS =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.PLAYLIST_ID";
    /**
     * A long in milliseconds; a value of zero or below turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs are read with a default of 0, and the four arrays are fetched without a check,
     * so an EXPAND intent must supply every one of them.
     */
    static final String EXTRA_FILES_RES_ID =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.TITLES_RES_ID";
    static final String EXTRA_DESCS_RES_ID =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.callevio.machidelphinasa7biwadlxij."+TAG+".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Replaced on each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to updateStatus. broadcastError, the NOT_LOADED
     * broadcast and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The only assignment sets it to true, so after one cancel it stays true for this instance,
     * and any LOAD or EXPAND handled later ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    
    public Audio198051_PlaylistManager()
    {
        super("Audio198051_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and leaves the reason in
     * status. Example with maxAgeMillis = 86,400,000: a timestamp two hours old gives age
     * 7,200,000, so the file is read and the status is FRESH; one 25 hours old gives STALE and
     * null. A timestamp later than now gives a negative age and also counts as stale, unless
     * maxAgeMillis is 0 or below.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis)
    {
        Playlist playlist = null;
        
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // Taken before open, so the age is measured from when the request started rather
                // than after opening.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, path);
                // On cancel or failure nothing is read. A cancel leaves the status as the caller
                // set it, normally LOADING; a failure gives ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    if (playlistStore.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long age = now-playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistStore.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                        updateStatus(PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty path gives ERROR_SAVING plus an error broadcast. A
     * successful write gives SAVED plus BROADCAST_SAVED carrying the path.
     */
    private void savePlaylist(final Playlist playlist, final String path)
    {
        if (playlist == null || path == null || "".equals(path))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);
        
        // A fresh loader wraps the playlist for writing. onDestroy leaves it alone while the
        // status is SAVING, but a cancel in onStartCommand still marks it cancelled.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try
        {
            playlistStore.write(this, path);
            updateStatus(PlaylistStatus.SAVED);
            
            final Intent i = new Intent();
            i.setAction(BROADCAST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, path);
            sendBroadcast(i);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
    }
    
    /**
     * commit() writes synchronously on the worker thread, so once it returns, a readStatus call
     * from another component sees the new value.
     */
    private void updateStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name; the filename and the playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(i);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper c)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            s = PlaylistStatus.valueOf(
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(final ContextWrapper c)
    {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper c)
    {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper c)
    {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while saving, so a write in progress can finish when the
        // service is destroyed; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Set before the filename is checked, so a request without a filename briefly reads as
            // LOADING before ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            Playlist pl = null;
            
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                DateUtils.DAY_IN_MILLIS);
            
            if (filename == null || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            pl = loadPlaylist(filename, maxAge);
            
            // Checked after loading because a cancel can arrive on the main thread while
            // loadPlaylist runs. A playlist that was read is then dropped and CANCELLED_LOADING is
            // reported, and an expander cancelled during an earlier EXPAND also triggers this
            // path.
            if (cancelled ||
                (playlistStore != null && playlistStore.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (pl != null)
            {
                if (pl != null)
                {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(pl);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            }
            else
            {
                final Intent i = new Intent();
                i.setAction(BROADCAST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            boolean saveAfter = false;
            updateStatus(PlaylistStatus.EXPANDING);
            
            Playlist pl = null;
            String plid = null;
            
            pl = getCurrentPlaylist();
            if (pl == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept here because pl may later be replaced or set to null, and the error
            // broadcasts still need to name the playlist.
            plid = pl.id;
            
            final int filesId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsId =
                intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
            final int typesId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives null, which passes this test. If the save flag is true,
            // savePlaylist then receives null and reports ERROR_SAVING after EXPANDED has already
            // been broadcast.
            if (!"".equals(filename))
            {
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            
            
            if (cancelled)
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                pl = null;
                return;
            }
            else if (pl != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // The expander copies the current playlist's id, title, author, dates and
                    // description, so only the tracks change.
                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expander != null)
                    {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descs = res.getStringArray(descsId);
                        final String[] types = res.getStringArray(typesId);
                        
                        expander.author = pl.author;
                        expander.created = pl.created;
                        expander.description = pl.description;
                        expander.modified = pl.modified;
                        // build() produces the new playlist that replaces pl; the four arrays are
                        // passed in the expander's parameter order.
                        pl = expander.expand(
                            files,
                            titles,
                            descs,
                            types).build();
                    }
                    else
                        pl = null;
                }
                else
                    pl = null;
            }
            
            // A cancel during expand takes priority over a null result and is reported as
            // CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            if (pl == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            updateStatus(PlaylistStatus.EXPANDED);
            
            if (pl != null)
            {
                final Intent i = new Intent();
                i.setAction(BROADCAST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, as in LOAD, so receivers see the expanded playlist.
                setCurrentPlaylist(pl);
                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                sendBroadcast(i);
            }
            
            // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfter)
            {
                savePlaylist(pl, filename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
            // error broadcast.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as soon as each intent arrives, while onHandleIntent handles queued
     * intents one at a time. A CANCEL is therefore acted on here while earlier work is still
     * running. It is still passed to super, so it is queued and later reaches the empty CANCEL
     * branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // interrupt playlist commands
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop; onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
