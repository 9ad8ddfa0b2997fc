/*
 * Runs the same checks against four activity classes built on AudioScreen. Each is paired, in a
 * Screen entry, with a playlist manager from PlaylistManagersTest.MANAGERS, the field that holds
 * its error message, and the text its track-info dialog is expected to show. A test sets the
 * current playlist through the manager, launches the activity with Robolectric, lets SystemPart
 * run the pending work, and then works with the ListView that is the first child of the content
 * view. The cases cover loading the playlist on first launch, tapping a track, long-pressing for
 * tag info, and the preferences menu item.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Shares the URL with PlaybackTest, so both classes register media info for the same location.
     */
    static final String BELL = PlaybackTest.BELL;
    /**
     * Registered in longPressShowsTrackInfo to throw during metadata retrieval, so that track
     * drives the error toast.
     */
    static final String BROKEN = "https://audio.example.com/soundboard/broken.mp3";

    /** A screen, its manager, the field that keeps its error, and the info it shows for a tagged and an untagged track. */
    static final class Screen {
        final Class<? extends AudioScreen> activity;
        final PlaylistManagersTest.Manager manager;
        /**
         * The name of a declared field on the activity, read by reflection after a failed tap.
         */
        final String errorField;
        /**
         * The expected dialog lines, joined by "\n": tagged is for the track with metadata,
         * untagged is for the one without a location.
         */
        final String tagged;
        final String untagged;

        Screen(Class<? extends AudioScreen> activity, int manager, String errorField, String tagged, String untagged) {
            this.activity = activity;
            // An index into PlaylistManagersTest.MANAGERS; the screens here use indexes 1 to 4.
            this.manager = PlaylistManagersTest.MANAGERS[manager];
            this.errorField = errorField;
            this.tagged = tagged;
            this.untagged = untagged;
        }
    }

    /**
     * The tagged texts combine the tags registered in longPressShowsTrackInfo (Ringer, Bells,
     * Peal, 1999) with item fields. For example, the first screen shows title, artist, album and
     * genre followed by the file name, and the second shows the year and the description instead.
     */
    static final Screen[] SCREENS = {
        new Screen(Audio198049.class, 1, "lastErrorMessage", "Bell\nRinger\nBells\nPeal\nbell.mp3", "Silent\nsilent.mp3"),
        new Screen(Audio198050.class, 2, "errorMessage", "Bell\nRinger\nBells\n1999\nOne stroke", "Silent\nNo sound"),
        new Screen(Audio198051.class, 3, "errorMessage", "Bell\nRinger\nBells\nPeal\n" + BELL, "Silent"),
        new Screen(Audio198052.class, 4, "statusMessage", "Bell\nRinger\nBells\n1999\nOne stroke", "Silent\nNo sound"),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart();

    private AudioScreen launch(Screen screen) {
        AudioScreen activity = Robolectric.buildActivity(screen.activity).setup().get();
        // Work started while the activity is set up is run to completion before the test looks at
        // the screen.
        system.run();
        return activity;
    }

    private static ListView list(AudioScreen activity) {
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> shown(AudioScreen activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            // The adapter items are plain strings, which are the titles being compared.
            titles.add((String) list(activity).getAdapter().getItem(i));
        }
        return titles;
    }

    private static void current(Screen screen, AudioItem... items) {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.addAll(Arrays.asList(items));
        screen.manager.setCurrent.accept(playlist);
    }

    @Test
    public void firstLaunchExpandsAndSavesThenLaunchesLoad() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        for (Screen screen : SCREENS) {
            // Clearing the current playlist and deleting PLAYLIST_FILE makes the launch start from
            // R.array.playlist_titles. The test then expects status SAVED and the file written to
            // disk.
            screen.manager.setCurrent.accept(null);
            app.deleteFile(AudioScreen.PLAYLIST_FILE);
            assertEquals(titles, shown(launch(screen)));
            assertSame(PlaylistStatus.SAVED, screen.manager.status.apply(app));
            assertTrue(app.getFileStreamPath(AudioScreen.PLAYLIST_FILE).exists());

            // The second launch finds the file written by the first one and reports FRESH, while
            // still showing the same titles.
            screen.manager.setCurrent.accept(null);
            assertEquals(titles, shown(launch(screen)));
            assertSame(PlaylistStatus.FRESH, screen.manager.status.apply(app));
        }
    }

    @Test
    public void tapPlaysTheTrackOrKeepsTheError() throws Exception {
        // A 10 second duration with no preparation delay lets ShadowMediaPlayer prepare and start
        // BELL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (Screen screen : SCREENS) {
            current(screen, new AudioItem("Bell", "One stroke", "bell.mp3", BELL, "audio/mpeg"),
                    new AudioItem("Silent", "No sound", "silent.mp3", null, "audio/mpeg"));
            AudioScreen activity = launch(screen);
            // Clearing the broadcasts first makes the last broadcast after the click come from
            // this tap.
            shadowOf(app).clearBroadcastIntents();
            list(activity).performItemClick(null, 0, 0);
            system.run();
            Intent state = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
            assertEquals("Bell", ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);

            shadowOf(app).clearBroadcastIntents();
            list(activity).performItemClick(null, 1, 1);
            system.run();
            // A track with a null location sets the screen's error field and sends no broadcast at
            // all.
            assertEquals("Silent has no location", screen.activity.getDeclaredField(screen.errorField).get(activity));
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        }
    }

    /** Long-presses the track and waits until dialog 3, shown meanwhile, is removed. */
    private void longPress(AudioScreen activity, int position) throws Exception {
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, position);
        // Dialog 3 must already be a ProgressDialog right after the long press, before the
        // background lookup finishes.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof android.app.ProgressDialog);
        SystemPart.waitFor(() -> shadowOf(activity).getDialogById(3) == null);
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        // keys and tags are paired by index, so the artist is Ringer, the album Bells, the genre
        // Peal, and the year 1999.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Ringer", "Bells", "Peal", "1999"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(BELL, keys[i], tags[i]);
        }
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BROKEN), new IllegalArgumentException());
        for (Screen screen : SCREENS) {
            current(screen, new AudioItem("Bell", "One stroke", "bell.mp3", BELL, "audio/mpeg"),
                    new AudioItem("Silent", "No sound", "silent.mp3", null, "audio/mpeg"),
                    new AudioItem("Broken", "Unreadable", "broken.mp3", BROKEN, "audio/mpeg"));
            AudioScreen activity = launch(screen);
            // Position 0 is the tagged BELL track and position 1 is the track without a location.
            // The broken track is handled separately below because it shows a toast instead of a
            // dialog.
            for (int position = 0; position < 2; position++) {
                longPress(activity, position);
                Dialog info = shadowOf(activity).getDialogById(2);
                assertTrue(info.isShowing());
                assertEquals(position == 0 ? screen.tagged : screen.untagged,
                        ((TextView) info.findViewById(android.R.id.message)).getText().toString());
                // The item waiting for its info is cleared once the dialog is shown.
                assertNull(activity.pendingInfoItem);
                info.dismiss();
            }
            // The toast history is reset, so the latest toast can only come from this press.
            ShadowToast.reset();
            longPress(activity, 2);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void menuOpensPreferences() {
        for (Screen screen : SCREENS) {
            AudioScreen activity = launch(screen);
            // Menu item 1 starts PodcastPreferences; the assertion reads the next activity started
            // by this screen.
            shadowOf(activity).clickMenuItem(1);
            assertEquals(PodcastPreferences.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
