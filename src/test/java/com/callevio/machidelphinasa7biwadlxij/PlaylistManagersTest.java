/*
 * Drives each playlist manager service through Robolectric by starting intents with SystemPart,
 * then checks the broadcast each manager sends back, its stored status and its current playlist.
 * The Manager table lets one loop run the same steps against every service, since the services
 * differ only in number, class and the name of their status getter. send clears recorded
 * broadcasts, starts the intent, runs services until idle and returns the last broadcast, so each
 * check sees only what that intent caused. The current playlist is reached through static getters
 * and setters on each manager class, so steps set it before acting. The last two tests call
 * Playlist's loader and expander directly.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix for every extra key put on or read from intents; action and broadcast names come from
     * Manager.name instead, because those differ per manager.
     */
    static final String EXTRA = "com.callevio.machidelphinasa7biwadlxij.PlaylistManager.extra.";

    /** One manager service, as its callers reach it. */
    static final class Manager {
        /**
         * Appended to the Audio1980 prefix in name, so 48 gives a name containing Audio198048; it
         * also names each manager's save file, such as playlist48.
         */
        final int number;
        final Class<?> service;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the stored status through a context. The getter is passed in because its name
         * differs between managers: getStoredStatus, getStatus or readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(int number, Class<?> service, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.number = number;
            this.service = service;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * For number 49, kind "action" and what "LOAD", this returns the package name followed by
         * Audio198049.PlaylistManager.action.LOAD.
         */
        String name(String kind, String what) {
            return "com.callevio.machidelphinasa7biwadlxij.Audio1980" + number + ".PlaylistManager." + kind + "." + what;
        }
    }

    /**
     * Every test step in the loops runs against these entries in order. All entries share one
     * application and its files.
     */
    static final Manager[] MANAGERS = {
        new Manager(48, Audio198048_PlaylistManager.class, Audio198048_PlaylistManager::getCurrentPlaylist,
                Audio198048_PlaylistManager::setCurrentPlaylist, Audio198048_PlaylistManager::getStoredStatus),
        new Manager(49, Audio198049_PlaylistManager.class, Audio198049_PlaylistManager::getCurrentPlaylist,
                Audio198049_PlaylistManager::setCurrentPlaylist, Audio198049_PlaylistManager::getStatus),
        new Manager(50, Audio198050_PlaylistManager.class, Audio198050_PlaylistManager::getCurrentPlaylist,
                Audio198050_PlaylistManager::setCurrentPlaylist, Audio198050_PlaylistManager::getStatus),
        new Manager(51, Audio198051_PlaylistManager.class, Audio198051_PlaylistManager::getCurrentPlaylist,
                Audio198051_PlaylistManager::setCurrentPlaylist, Audio198051_PlaylistManager::readStatus),
        new Manager(52, Audio198052_PlaylistManager.class, Audio198052_PlaylistManager::getCurrentPlaylist,
                Audio198052_PlaylistManager::setCurrentPlaylist, Audio198052_PlaylistManager::getStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so the services this creates and its start-id
     * counter don't carry over between tests.
     */
    private final SystemPart system = new SystemPart();

    /** Starts the intent and gives the last broadcast it led to. */
    private Intent send(Intent intent) {
        // Clearing first leaves only the broadcasts caused by this intent. If none was sent, the
        // get below throws and the test fails.
        shadowOf(app).clearBroadcastIntents();
        system.start(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Asks the manager to build a playlist from the app's file, description and track-type arrays
     * with the given titles array, then save it as saveAs. Passing the play-mode values array as
     * titles is how the first test gets ERROR_EXPANDING.
     */
    private Intent expandIntent(Manager manager, int titles, String saveAs) {
        return new Intent(manager.name("action", "EXPAND"), null, app, manager.service)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", saveAs)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is how many milliseconds old a saved file may be. Both extra spellings go on every
     * load so one intent suits all managers.
     */
    private Intent load(Manager manager, String filename, long maxAge) {
        return send(new Intent(manager.name("action", "LOAD"), null, app, manager.service)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                // 48 names its max-age extra MAX_AGE_MILLISECONDS
                .putExtra(EXTRA + "MAX_AGE_MILLISECONDS", maxAge));
    }

    /**
     * Saves whatever playlist is current. With none current, the manager answers ERROR_SAVING.
     */
    private Intent save(Manager manager, String filename) {
        return send(new Intent(manager.name("action", "SAVE"), null, app, manager.service)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    /** The broadcast is the manager's one named, with the status given (if any). */
    private static void assertBroadcast(Manager manager, String what, PlaylistStatus status, Intent broadcast) {
        // A null status skips the extra check. Success broadcasts are checked this way.
        assertEquals(manager.name("broadcast", what), broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * Reduces a playlist to its track titles so it can be compared with the titles resource array
     * in one assertEquals.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new java.util.ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandSaveAndLoadTheAppPlaylist() throws Exception {
        List<String> expected = java.util.Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        for (Manager manager : MANAGERS) {
            String file = "playlist" + manager.number;
            // Expanding needs a current playlist. With none, even the app's own titles give
            // ERROR_EXPANDING, the stored status keeps it, and a save has nothing to write.
            manager.setCurrent.accept(null);
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING, send(expandIntent(manager, R.array.playlist_titles, file)));
            assertSame(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING, save(manager, file));

            // Even with a current playlist, the wrong titles array still makes expansion fail.
            manager.setCurrent.accept(new Playlist("app", "App playlist"));
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING, send(expandIntent(manager, R.array.play_mode_values, file)));

            // expanded, made current, then saved
            shadowOf(app).clearBroadcastIntents();
            // Started directly rather than through send because two broadcasts are expected in
            // order, expanded then saved.
            system.start(expandIntent(manager, R.array.playlist_titles, file));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertBroadcast(manager, "PLAYLIST_EXPANDED", null, sent.get(0));
            assertBroadcast(manager, "PLAYLIST_SAVED", null, sent.get(1));
            assertSame(PlaylistStatus.SAVED, manager.status.apply(app));
            // The expanded playlist becomes current. Track 1's url equals files[1], which shows
            // that files and titles are paired by index.
            Playlist expanded = manager.current.get();
            assertEquals(expected, titles(expanded));
            assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).url);

            // Clearing the current playlist first shows that the load itself brings back the
            // tracks and the title of the playlist that was current at expansion.
            manager.setCurrent.accept(null);
            assertBroadcast(manager, "PLAYLIST_LOADED", null, load(manager, file, 60000));
            assertSame(PlaylistStatus.FRESH, manager.status.apply(app));
            assertEquals(expected, titles(manager.current.get()));
            assertEquals("App playlist", manager.current.get().title);

            // After 5 ms the file is older than a 1 ms max age, so that load is STALE, while a max
            // age of 0 still loads it.
            Thread.sleep(5);
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(manager, file, 1));
            assertBroadcast(manager, "PLAYLIST_LOADED", null, load(manager, file, 0));
            // A missing file gives NOT_FOUND, but an empty filename gives an ERROR broadcast with
            // ERROR_LOADING, which the stored status keeps.
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load(manager, "missing", 60000));
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_LOADING, load(manager, "", 60000));
            assertSame(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));

            // The file is deleted first, so its existence afterwards proves that save rewrote it.
            // A null filename fails with ERROR_SAVING.
            app.deleteFile(file);
            assertBroadcast(manager, "PLAYLIST_SAVED", null, save(manager, file));
            assertTrue(app.getFileStreamPath(file).exists());
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING, save(manager, null));
        }
    }

    @Test
    public void cancelEndsTheNextLoadAndExpand() {
        for (Manager manager : MANAGERS) {
            // A playlist is saved so the load below has a file to find; the save's own result
            // isn't checked.
            manager.setCurrent.accept(new Playlist("app", "App playlist"));
            save(manager, "cancelled");
            // One CANCEL ends both jobs that follow: the load gives CANCELLED_LOADING, then the
            // expand gives CANCELLED_EXPANDING.
            system.start(new Intent(manager.name("action", "CANCEL"), null, app, manager.service));
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING, load(manager, "cancelled", 0));
            assertSame(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));

            shadowOf(app).clearBroadcastIntents();
            system.start(expandIntent(manager, R.array.playlist_titles, "cancelled"));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast means nothing was saved after the cancelled expand.
            assertEquals(1, sent.size());
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, sent.get(0));
            assertSame(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        }
    }

    @Test
    public void loadRefusesFutureUnreadableAndCancelledFiles() throws Exception {
        Manager manager = MANAGERS[0];
        manager.setCurrent.accept(null);
        try (FileOutputStream out = app.openFileOutput("future", 0)) {
            // A playlist in the JSON shape the loader reads (timestamp, id, tracks), with a
            // timestamp one hour (3,600,000 ms) ahead. It is refused as STALE even with a 60 s max
            // age.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() + 3600000) + ",\"id\":\"a\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(manager, "future", 60000));
        try (FileOutputStream out = app.openFileOutput("garbage", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Text that isn't a playlist gives NOT_LOADED with ERROR_LOADING for every manager and
        // leaves the current playlist null.
        for (Manager each : MANAGERS) {
            each.setCurrent.accept(null);
            assertBroadcast(each, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, load(each, "garbage", 60000));
            assertSame(PlaylistStatus.ERROR_LOADING, each.status.apply(app));
            assertNull(each.current.get());
        }

        // Opening garbage sets the loader's failed flag. A loader already in the CANCELLED state
        // stays cancelled through open, and read returns null.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "garbage");
        assertTrue(loader.hasFailed());
        loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.open(app, "future");
        assertTrue(loader.isCancelled());
        assertNull(loader.read(app));
    }

    @Test
    public void expanderBuildsNothingWhenCancelledOrUneven() {
        String[] two = {"a", "b"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // build gives null when the four arrays differ in length; here the last one has a single
        // entry.
        assertNull(expander.expand(two, two, two, new String[] {"a"}).build());
        expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        // A cancelled expander builds nothing and adds no tracks.
        assertNull(expander.expand(two, two, two, two).build());
        assertEquals(0, expander.tracks.size());
        expander = new Playlist.PlaylistExpander("id", "title");
        // With a base URL set, each file name is appended to it, so file "a" becomes the base
        // followed by "a".
        expander.individualFilesBaseUrl = "https://host.example/dir/";
        assertEquals("https://host.example/dir/a", expander.expand(two, two, two, two).build().tracks.get(0).url);
    }
}
